/*
 * Text cell whose field is filled through the activity's own keyboard instead of the system one.
 * Touching the field hides the system keyboard and focuses the field. Focus changes then switch
 * the window's soft input mode and ask a FormActionActivity to show or hide its custom keyboard.
 * Unlike TextCell, it always uses the text_field layout and has no password masking.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evneto.android.R;
import com.evneto.android.activities.FormActionActivity;

public class RutCell extends TextCell {
	
	private String TAG = RutCell.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.text_field, container, false);
		
		valueField = (EditText) view.findViewById(R.id.valueField);
				
		if (label != null) {
			valueField.setHint(label);
		}
		
		if (last) {
			valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
			valueField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						if (getActivity() instanceof FormActionActivity) {
							((FormActionActivity)getActivity()).next();
						}
					}
					
					return true;
				}
			});
		}
		
		// Returns true for every touch, so the EditText's own touch handling, including showing
		// the system keyboard, never runs, and focus is requested by hand on release instead.
		valueField.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public synchronized boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
				  getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							valueField.requestFocus();
						}
					});
				}

				return true;
			}
		});
		
		valueField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public synchronized void onFocusChange(View v, boolean hasFocus) {
				LogWrapper.d(TAG, "FOCUS onFocusChange View: " + v.toString() + " " + v.getClass().getSimpleName() + " hasFocus " + hasFocus);
				
				if (getActivity() instanceof FormActionActivity) {
					// Gaining focus keeps the system keyboard hidden while the custom one is
					// shown, and losing focus reverses both.
					getActivity().getWindow().setSoftInputMode(
			        hasFocus ? WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN :
			        	WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
					((FormActionActivity)getActivity()).toggleRutKeyboard(hasFocus);
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// requestFocus goes through the focus listener above, so a cell restored as focused brings
		// back the custom keyboard.
		if (focused) {
			valueField.requestFocus();
		}
	}
	
}
