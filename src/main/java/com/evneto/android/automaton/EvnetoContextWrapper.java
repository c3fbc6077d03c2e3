package com.evneto.android.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.evneto.android.Evneto;

public abstract class EvnetoContextWrapper extends ContextWrapper{

	public EvnetoContextWrapper(Context base) {
		super(base);
	}
	
	/**
	 * Assumes the application context is the Evneto application class. Otherwise the cast throws
	 * ClassCastException.
	 */
	protected Evneto getEvnetoApplication() {
		return (Evneto) getApplicationContext();
	}
	
	protected Activity getCurrentActivity() {
		return getEvnetoApplication().getCurrentActivity();
	}

}
