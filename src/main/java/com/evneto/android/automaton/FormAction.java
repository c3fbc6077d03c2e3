/*
 * Runs a form step: it either replays remembered answers into a script, or shows the form screen
 * and waits for input. doAction first tries to fill every field from stored values; if all are
 * found it runs a pre-transaction check and then sendFormData, otherwise it opens
 * FormActionActivity and broadcasts the parameters. sendFormData fills placeholders in
 * useFormValuesCode, stores the values as global parameters and evaluates the script; when the
 * script returns, it restarts the timer and reports the action done.
 */
package com.evneto.android.automaton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.automaton.dto.FormDTO;
import com.evneto.android.automaton.dto.FormFieldDTO;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.widgets.LogWrapper;

import java.util.HashMap;
import java.util.Map;

public class FormAction extends Action {
	
	private static final String TAG = FormAction.class.getSimpleName();
	
	private FormDTO form;
	private String useFormValuesCode;
	private boolean rememberValues;
	
	public FormAction(Context base) {
		super(base);
	}
	
	public FormDTO getForm() {
		return form;
	}

	public void setForm(FormDTO form) {
		this.form = form;
	}

	public String getUseFormValuesCode() {
		return useFormValuesCode;
	}

	public void setUseFormValuesCode(String useFormValuesCode) {
		this.useFormValuesCode = useFormValuesCode;
	}

	public boolean isRememberValues() {
		return rememberValues;
	}

	public void setRememberValues(boolean rememberValues) {
		this.rememberValues = rememberValues;
	}

	@Override
	public void doAction(final Parameters params) {
		setParameters(params);
		
		// The timer stays stopped while input is awaited; only the script callback in sendFormData
		// restarts it.
		getAutomaton().stopTimer();
		
		getEvnetoApplication().setWaitingForInput(true);
		// Replay is tried only when values are remembered, the last step reported no error or
		// warning, and the form has at least one field.
		if (rememberValues && !params.hasError() && !params.hasWarning() && form.getFields().size() > 0) {
			//We try to get the form values from already stored values
			boolean hasAllValues = true;
			
			Evneto ap = getEvnetoApplication();
			
			final Map<String, String[]> formValues = new HashMap<String, String[]>();
			
			// Each field is looked up first among the automaton's persistent values, then in the
			// global parameters; the first field found in neither ends the loop. With fields user
			// and pin where only pin is missing, the loop breaks and the form is shown.
			loop_for: for (FormFieldDTO f: form.getFields()) {
				LogWrapper.d(TAG, "FORM VALUE: " + f.getId());
				if (getAutomaton().getPersistantValue(f.getId()) != null) {
					formValues.put(f.getId(), new String[] {getAutomaton().getPersistantValue(f.getId())});
					continue;
				} else if (ap.getGlobalParameters().containsKey(f.getId())) {
					formValues.put(f.getId(), ap.getGlobalParameters().get(f.getId()));
					continue;
				} else {
					hasAllValues = false;
					break loop_for;
				}
			}
			
			if (hasAllValues) {
				//We have all the form values, just let's send them
				checkAndNotifyPreTransaction(new ResultRunnable<AppResponse>() {
					
					@Override
					protected void onSuccess(AppResponse result) {
						// A null response counts as success.
						if (result != null && !result.isSuccess()) {
							getEvnetoApplication().createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, getAutomaton(), getParameters(), false).run();
						} else {
							sendFormData(formValues);
						}
					}
					
					@Override
					public void onFailure(Throwable error) {
						getEvnetoApplication().createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, getAutomaton(), getParameters(), false).run();
					}
					
				});
				
				return;
			}
			
		} 
		
		// An error or warning with remembered values drops the stored credentials for the
		// automaton's bank before the form is shown.
		if (rememberValues && (params.hasError() || params.hasWarning())) {
			getEvnetoApplication().removeStoredCredentials(getAutomaton().getBankId());
		}
			
		Runnable action = new Runnable() {
			
			@Override
			public void run() {
				Evneto.hideProgressDialog();
				
				Activity currentActivity = getCurrentActivity();
				Intent intent = new Intent(currentActivity, FormActionActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(Constants.EXTRA_ACTION_NAME, getName());
				currentActivity.startActivity(intent);
				
				Intent broadcastIntent = new Intent(Evneto.KH_FORM_INPUT_REQUIRED);
				broadcastIntent.putExtra("params", params);
				
				sendBroadcast(broadcastIntent);
			}
			
		};
		// After an error, if a conciliation request was sent, the screen runnable is handed to
		// notifyCancelConciliation instead of running now.
		if (params.hasError() && getEvnetoApplication().isRequestForConciliationSent()) {
			getEvnetoApplication().notifyCancelConciliation(action);
		} else {
			action.run();
		}
	}
	
	public void sendFormData(Map<String, String[]> formValues) {
		getEvnetoApplication().setWaitingForInput(false);
		Evneto.showProgressMessage(getLabel());
		String code = new String(useFormValuesCode);
		for (String k: formValues.keySet()) {
			String[] values = formValues.get(k);
			// One value replaces :id:, while several replace :id-0:, :id-1: and so on, so field
			// pin with value 1234 turns :pin: into 1234. An empty array replaces nothing but is
			// still stored globally.
			if (values.length == 1) {
				code = code.replace(String.format(":%s:", k), escapeScriptString(values[0]));
			} else if (values.length > 1) {
				for (int i = 0; i < values.length; i++) {
					code = code.replace(String.format(":%s-%d:", k, i), escapeScriptString(values[i]));
				}
			}
			
			getEvnetoApplication().getGlobalParameters().put(k, values);
		}
		
		getWebClient().evaluateEvnetoJavascript(code, false, new JavaScriptResult() {

			@Override
			public void onResult() {
				getAutomaton().startTimer();
				getAutomaton().actionDone(FormAction.this);
			}

		});
	}

	public static String escapeScriptString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

}
