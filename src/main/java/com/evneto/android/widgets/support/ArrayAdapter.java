package com.evneto.android.widgets.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.Collection;
import java.util.List;

/**
 * Base of the app's list adapters, in the manner of android.widget.ArrayAdapter (whose addAll
 * older platforms lack). It works on the list it is given, not a copy, and add, addAll and clear
 * notify the list at once. Subclasses inflate their own rows in getView.
 */
public abstract class ArrayAdapter<T> extends BaseAdapter {

	private Context _context;
	private List<T> _objects;
	private LayoutInflater _inflater;

	/**
	 * The resource is taken only to keep the form of android.widget.ArrayAdapter's constructor.
	 * The rows come from the subclasses' getView.
	 */
	public ArrayAdapter(Context context, int resource, List<T> objects) {
		_context = context;
		_objects = objects;
		_inflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return _context;
	}

	protected LayoutInflater getLayoutInflater() {
		return _inflater;
	}

	@Override
	public int getCount() {
		return _objects.size();
	}

	@Override
	public T getItem(int position) {
		return _objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(T object) {
		_objects.add(object);
		notifyDataSetChanged();
	}

	public void addAll(Collection<? extends T> collection) {
		_objects.addAll(collection);
		notifyDataSetChanged();
	}

	public void clear() {
		_objects.clear();
		notifyDataSetChanged();
	}
}
