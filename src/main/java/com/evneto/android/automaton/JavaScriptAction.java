/*
 * Runs a fixed script as one automaton step: it shows the progress label, waits one second through
 * a Handler, evaluates code in the web client and reports the action done when the script's result
 * arrives.
 */
package com.evneto.android.automaton;

import android.content.Context;
import android.os.Handler;

import com.evneto.android.Evneto;

public class JavaScriptAction extends Action {
	
	private String code;
	
	public JavaScriptAction(Context base) {
		super(base);
	}
	
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public void doAction(Parameters params) {
		setParameters(params);
		Evneto.showProgressMessage(getLabel());
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getWebClient().evaluateEvnetoJavascript(getCode(), false, new JavaScriptResult() {
					
					@Override
					public void onResult() {
						getAutomaton().actionDone(JavaScriptAction.this);
					}
					
				});
			}
		}, 1000);
	}

}
