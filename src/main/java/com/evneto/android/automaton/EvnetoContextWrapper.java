package com.evneto.android.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.evneto.android.Evneto;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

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

	/**
	 * Reads a raw resource as text and closes its stream.
	 */
	protected String readRawResource(int id) throws IOException {
		InputStream stream = getResources().openRawResource(id);
		try {
			return IOUtils.toString(stream);
		} finally {
			stream.close();
		}
	}

}
