/*
 * Loads an address in the web client as one automaton step. The load is started and the
 * pre-transaction check runs at once, without waiting for the page; a null or successful response
 * reports the action done, while a failed response or an error shows a data error.
 */
package com.evneto.android.automaton;

import android.content.Context;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.ResultRunnable;

public class URLAction extends Action {
	
	private String address;
	
	public URLAction(Context base) {
		super(base);
	}
	
	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public void doAction(Parameters params) {
		setParameters(params);
		
		Evneto.showProgressMessage(getLabel());
		getWebClient().loadUrl(address);
		
		checkAndNotifyPreTransaction(new ResultRunnable<AppResponse>() {
			
			@Override
			protected void onSuccess(AppResponse result) {
				// A null response counts as success.
				if (result != null && !result.isSuccess()) {
					getEvnetoApplication().createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, getAutomaton(), getParameters(), false).run();
				} else {
					getAutomaton().actionDone(URLAction.this);
				}
			}
			
			@Override
			protected void onFailure(Throwable error) {
				getEvnetoApplication().createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, getAutomaton(), getParameters(), false).run();
			}
			
		});
	}

}
