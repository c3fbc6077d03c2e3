/*
 * Keyboard view that turns off the key preview popup as soon as it is built.
 */
package com.evneto.android.widgets;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class RutKeyboardView extends KeyboardView {

	public RutKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setPreviewEnabled(false);
	}
	
}
