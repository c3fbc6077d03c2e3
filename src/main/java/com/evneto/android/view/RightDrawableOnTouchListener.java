package com.evneto.android.view;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Calls onDrawableTouch when a touch ends on the right compound drawable of the TextView. Any
 * other touch is left to the view (onTouch returns false).
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {

	private TextView _view;

	public RightDrawableOnTouchListener(TextView view) {
		_view = view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The drawable is read at touch time, so a drawable set after this listener still counts.
		Drawable drawable = _view.getCompoundDrawables()[2];
		if (event.getAction() == MotionEvent.ACTION_UP && drawable != null) {
			int drawableLeft = _view.getWidth() - _view.getPaddingRight() - drawable.getBounds().width();
			if (event.getX() >= drawableLeft) {
				return onDrawableTouch(event);
			}
		}
		return false;
	}

	public abstract boolean onDrawableTouch(final MotionEvent event);
}
