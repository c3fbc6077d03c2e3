/*
 * Shows one form step of the app's current automaton and submits it. onCreate finds the FormAction
 * named by the extra, fills the messages table (title, warning, info, amount and destination) and
 * starts a field chain. In that chain setFormField asks each FormFieldDTO to create its cell, and
 * addFormField commits the cell as a fragment and moves on to the next field. The cells map filled
 * by putCell is read by next, which validates, checks the network, may offer to store credentials
 * and then calls doSendData. The toolbar mirrors the web client's URL, and on-screen key handlers
 * drive the focused cell.
 */
package com.evneto.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evneto.android.Constants;
import com.evneto.android.Evneto;
import com.evneto.android.NetworkTester;
import com.evneto.android.R;
import com.evneto.android.Util;
import com.evneto.android.automaton.Automaton;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.JavaScriptResult;
import com.evneto.android.automaton.dto.DataDTO;
import com.evneto.android.automaton.dto.FieldsDTO;
import com.evneto.android.automaton.dto.FormFieldDTO;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.widgets.AbstractCell;
import com.evneto.android.widgets.LogWrapper;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class FormActionActivity extends EvnetoActivity {
	private static final String TAG = FormActionActivity.class.getSimpleName();
	private TableLayout messagesTable;
	private TextView contextAmount;
	private TextView contextDestinatary;
	private FormAction action;
	private String actionName;
	ProgressBar progressBar;
	View progressStatus;
	TextView progressStatusMessage;
	View formTable;

	private LinearLayout rutKeyboard;
	private Automaton automaton;
	/**
	 * Set once next has passed validation and the network check, and never cleared in this class,
	 * so later next calls do nothing while this activity lives.
	 */
	private boolean formSubmitted = false;
	/**
	 * Created with the activity and used only by toggleRutKeyboard, to delay showing the keyboard
	 * and to cancel that delay.
	 */
	private Handler handler = new Handler();
	/**
	 * Keyed by cell id and created lazily by putCell; it stays null until the first cell
	 * registers, and next treats null as a form with no fields.
	 */
	private Map<String, AbstractCell> cells;
	private TextView bankDomain, bankProtocol, bankPath;
	private TextView acceptTermsView;
	public static final String HTTP = "http";
	public static final String HTTPS = "https";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this call comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_action);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		messagesTable = (TableLayout) findViewById(R.id.messagesTable);
		contextDestinatary = (TextView) findViewById(R.id.contextDestinatary);
		contextAmount = (TextView) findViewById(R.id.contextAmount);
		rutKeyboard = (LinearLayout) findViewById(R.id.rutKeyboard);
		actionName = (String) getExtraSerializable(Constants.EXTRA_ACTION_NAME);

		progressStatus = findViewById(R.id.progress_status);
		progressStatusMessage = (TextView) findViewById(R.id.progress_status_message);
		formTable = findViewById(R.id.formTable);

		LogWrapper.i(TAG, "onCreate");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		LayoutInflater inflater = LayoutInflater.from(this);
		View customNav = inflater.inflate(R.layout.browser_bar, null);
		toolbar.setNavigationIcon(R.drawable.abc_ic_clear_mtrl_alpha);
		// The browser bar is added to the toolbar before the bank TextViews are looked up below,
		// so those lookups find the views inside this bar.
		toolbar.addView(customNav, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		progressBar = (ProgressBar) findViewById(R.id.progress_horizontal);
		bankDomain = (TextView) findViewById(R.id.bankDomain);
		bankPath = (TextView) findViewById(R.id.bankPath);
		bankProtocol = (TextView) findViewById(R.id.bankProtocol);
		acceptTermsView = (TextView) findViewById(R.id.acceptTermsView);
		// Passing false also clears any delayed show still pending on the handler.
		toggleRutKeyboard(false);
		automaton = app.getCurrentAutomaton();

		// Without a current automaton, or one lacking an action of this name, nothing is built and
		// the user is sent home.
		if (automaton != null && automaton.getAction(actionName) != null) {
			LogWrapper.i(TAG, "automaton ok");
			action = (FormAction) automaton.getAction(actionName);
			messagesTable.removeAllViews();
			// This makes the accept-terms text visible; setFormFields, or on a restore the branch
			// below, decides its final visibility.
			hideProgressMessage();
			setTitle();
			setWarningMessage();
			setInfo();
			setContextMessage();
			setErrorMessage();
			// The formSetup flag is only written by onSaveInstanceState. Skipping setFormFields
			// here keeps the restored cell fragments from being added a second time.
			if (savedInstanceState != null && savedInstanceState.getBoolean("formSetup", false)) {
				// The cells are back, but the accept-terms text is set again as setFormFields sets it.
				acceptTermsView.setVisibility(action.getNotifyPreTransaction() ? View.VISIBLE : View.GONE);
				acceptTermsView.setText(Html.fromHtml(getString(R.string.acceptTermsText)));
			} else {
				setFormFields();
			}

		} else {
			LogWrapper.i(TAG, "no automaton going home");
			goHome();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (automaton != null) {
			// Runs each time the activity becomes visible, so the address bar shows the web
			// client's current URL.
			urlUpdated(automaton.getWebClient().getUrl());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogWrapper.i(TAG, "onPause");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogWrapper.i(TAG, "onSaveInstanceState");
		outState.putBoolean("formSetup", true);
		super.onSaveInstanceState(outState);
	}

	private void setTitle() {
		// The title is added first so it heads the messages table, and only when it is non-empty.
		if (action.getForm().getMessages() != null && action.getForm().getMessages().getTitle() != null && action.getForm().getMessages().getTitle().length() > 0) {
			TextView title = (TextView) getLayoutInflater().inflate(R.layout.form_title, messagesTable, false);
			title.setText(action.getForm().getMessages().getTitle());
			messagesTable.addView(title);
		}
	}

	private void setWarningMessage() {
		if (action.getParameters() != null && action.getParameters().hasWarning()) {
			View infoView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
			TextView message = (TextView) infoView.findViewById(R.id.infoMessage);
			message.setText(action.getParameters().getWarning());
			messagesTable.addView(infoView);
		}
	}

	private void setInfo() {
		if (action.getForm().getMessages() != null && action.getForm().getMessages().getInfo() != null && action.getForm().getMessages().getInfo().length() > 0) {
			if (action.getForm().getMessages().getInfoData() != null && action.getForm().getMessages().getInfoData().size() > 0) {
				// When info data exist, the info string is a format pattern whose values are read
				// from the page one entry at a time. Otherwise the text is shown as it is.
				fillInfoMessage(action.getForm().getMessages().getInfo(), new String[action.getForm().getMessages().getInfoData().size()], action.getForm().getMessages().getInfoData().listIterator());
			} else {
				View infoView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
				TextView message = (TextView) infoView.findViewById(R.id.infoMessage);
				message.setText(action.getForm().getMessages().getInfo());
				messagesTable.addView(infoView);
			}
		}
	}

	/**
	 * Handles one data entry per call: a script is run for it, and its callback stores the result
	 * and calls this method again. Once the iterator is empty, the message is formatted on the UI
	 * thread. For example, with info "%s to %s" and two entries, values[0] and values[1] come from
	 * the two scripts in turn. An entry with neither selector nor code leaves null, which %s
	 * prints as "null".
	 */
	private void fillInfoMessage(final String message, final String[] values, final ListIterator<DataDTO> dataIterator) {
		if (dataIterator.hasNext()) {
			String code;
			// The index is read before next() so it is this entry's own position in values.
			final int index = dataIterator.nextIndex();
			DataDTO data = dataIterator.next();
			if (data.getSelector() != null && data.getSelector().length() > 0) {
				if (data.getFrame() != null && data.getFrame().length() > 0) {
					// Selector and frame are escaped and single-quoted so they pass as JavaScript
					// string arguments to Evneto.findAll.
					code = String.format("\'%s\', \'%s\'", FormAction.escapeScriptString(data.getSelector()), FormAction.escapeScriptString(data.getFrame()));
				} else {
					code = String.format("\'%s\'", FormAction.escapeScriptString(data.getSelector()));
				}
				// The script joins the innerHTML of every match, turns &nbsp; into plain spaces
				// and returns the joined text.
				code = String.format("var label = ''; var items = Evneto.findAll(%s); for (var i = 0; i < items.length; i++) {label += items[i].innerHTML.replace(/&nbsp;/g,' ');}; return label;", code);
			} else if (data.getCode() != null && data.getCode().length() > 0) {
				code = data.getCode();
			} else {
				LogWrapper.w(TAG, "Coordinate without selector or code: " + index);
				values[index] = null;
				fillInfoMessage(message, values, dataIterator);
				return;
			}

			automaton.getWebClient().evaluateEvnetoJavascript(code, false, new JavaScriptResult() {

				@Override
				public void onResult() {
					// Storing by index keeps each value in its entry's place, even for entries
					// skipped with null.
					values[index] = getStringResult();
					fillInfoMessage(message, values, dataIterator);
				}
			});

		} else {
			// Posted to the UI thread because the chain can end inside a JavaScriptResult
			// callback, and that thread is not set by this class.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					View infoView = getLayoutInflater().inflate(R.layout.info_message, messagesTable, false);
					TextView msgView = (TextView) infoView.findViewById(R.id.infoMessage);
					// The cast makes the array spread into the format's varargs instead of
					// counting as one argument.
					msgView.setText(String.format(message, (Object[]) values));
					messagesTable.addView(infoView);
				}
			});
		}
	}

	private void setErrorMessage() {
		if (action.getParameters() != null && action.getParameters().hasError()) {
			// The error text is shown only as a toast, not as a row in the messages table.
			String message = action.getParameters().get("error");
			Evneto.upperToast(message);
		}
	}

	private void setFormFields() {
		FieldsDTO fields = action.getForm().getFields();
		if (fields != null && fields.size() > 0) {
			LogWrapper.i(TAG, "Going to set up " + fields.size() + " fields");
			// Only the first field is started here; each later field follows when addFormField
			// runs for the one before it.
			setFormField(fields.listIterator());
		} else {
			LogWrapper.w(TAG, "No fields found! Automaton " + app.getCurrentAutomaton().getObjectId());
		}
		// The same visibility rule is repeated in onCreate for the restore path, so a change here
		// must be made there too.
		if (action.getNotifyPreTransaction()) {
			LogWrapper.i(TAG, "SHOWING ACCEPT TERMS");
			acceptTermsView.setVisibility(View.VISIBLE);
			acceptTermsView.setText(Html.fromHtml(getString(R.string.acceptTermsText)));
		} else {
			LogWrapper.i(TAG, "HIDING ACCEPT TERMS");
			acceptTermsView.setVisibility(View.GONE);
		}
	}

	/**
	 * createCell is given the iterator and this activity so it can call addFormField to carry on.
	 * The chain stops once the iterator is empty.
	 */
	public void setFormField(ListIterator<FormFieldDTO> iterator) {
		if (iterator.hasNext()) {
			FormFieldDTO field = iterator.next();
			field.createCell(iterator, this);
		}
	}

	/**
	 * Each cell gets its own fragment commit before the next field is started, so cells are added
	 * to formTable in list order.
	 */
	public void addFormField(final AbstractCell cell, final ListIterator<FormFieldDTO> fieldIterator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				ft.add(R.id.formTable, cell);
				ft.commit();
				LogWrapper.i(TAG, "Added field " + cell.getCellId());
				setFormField(fieldIterator);
			}
		});
	}

	private void setContextMessage() {
		contextDestinatary.setText(automaton.getDestination());
		// The amount is shown through Util.formatCurrency, while the destination is shown as the
		// automaton returns it.
		contextAmount.setText(Util.formatCurrency(automaton.getAmount()));
	}

	/**
	 * Cells are checked in HashMap key order, not in on-screen order. The first invalid cell met
	 * gets the toast and the focus, and submission stops there.
	 */
	public synchronized void next() {
		if (!formSubmitted) {
			final Map<String, String[]> formValues = new HashMap<String, String[]>();
			if (cells != null) {
				for (String id : cells.keySet()) {
					if (cells.get(id).validate()) {
						formValues.put(id, cells.get(id).getValue());
					} else {
						Evneto.upperToast(R.string.formValidationError);
						cells.get(id).requestFocus();
						return;
					}
				}
			}
			// A failed network test returns before formSubmitted is set, so the user can try
			// again.
			if (!NetworkTester.BasicNetworkTest(app)) {
				Evneto.upperToast(R.string.noInternetConnection);
			} else {
				// The flag is set before the dialog opens, so further taps while it is showing are
				// ignored.
				formSubmitted = true;
				// The dialog appears only when all four conditions hold. It cannot be cancelled,
				// and each of its three buttons ends in doSendData; they differ only in what is
				// recorded about storing.
				if (app.isLoggedIn() && app.shouldAskToStoreCredentials() && !app.hasStoredCredentials(automaton.getBankId()) && action.isRememberValues()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setCancelable(false).setPositiveButton(R.string.yesPlease, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.storeCredentials(automaton.getBankId(), formValues);
							doSendData(formValues);
						}
					}).setNegativeButton(R.string.noThanks, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							app.dontStoreCredentials(automaton.getBankId());
							doSendData(formValues);
						}
					}).setNeutralButton(R.string.askMeLater, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							doSendData(formValues);
						}
					});
					alertDialogBuilder.setTitle(R.string.storePasswordLocallyTitle);
					alertDialogBuilder.setMessage(R.string.storePasswordLocallyMessage);
					alertDialogBuilder.show();
				} else {
					doSendData(formValues);
				}
			}
		}
	}

	/**
	 * The pre-transaction check runs first. A null result counts as success and sends the data,
	 * while a failed result or an exception runs the error action instead.
	 */
	public void doSendData(final Map<String, String[]> formValues) {
		action.checkAndNotifyPreTransaction(new ResultRunnable<AppResponse>() {

			@Override
			protected void onSuccess(AppResponse result) {
				if(result != null && !result.isSuccess()){
					app.createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, automaton, action.getParameters(), false).run();
				} else {
					action.sendFormData(formValues);
				}
			}

			@Override
			protected void onFailure(Throwable error) {
				app.createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError), R.drawable.ic_transfer_error, automaton, action.getParameters(), false).run();
			}
		});
	}

	public void toggleRutKeyboard(boolean state) {
		LogWrapper.d(TAG, "FOCUS toggle rut keyboard " + state);
		// Acts only when the requested state differs from the current one. Showing is delayed by
		// 500 ms, while hiding happens at once and drops a show still pending.
		if (!state) {
			handler.removeCallbacksAndMessages(null);
		}
		// While a delayed show is still pending the keyboard is not yet visible, so a second true
		// call posts another show; both set VISIBLE.
		if (state != (rutKeyboard.getVisibility() == View.VISIBLE)) {
			if (state) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						LogWrapper.d(TAG, "FOCUS toggle rut keyboard VISIBLE");
						rutKeyboard.setVisibility(View.VISIBLE);
					}
				}, 500);
			} else {
				LogWrapper.d(TAG, "FOCUS toggle rut keyboard GONE");
				rutKeyboard.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A cell whose id is already present replaces the earlier cell.
	 */
	public synchronized void putCell(AbstractCell cell) {
		if (cells == null) {
			cells = new HashMap<String, AbstractCell>();
		}
		cells.put(cell.getCellId(), cell);
	}

	public void urlUpdated(String url) {
		String[] components = url.split("\\/");
		StringBuffer path = new StringBuffer();
		for (int i = 3; i < components.length; i++) {
			path.append("/");
			path.append(components[i]);
		}
		// Any scheme starting with https is shown as secure; every other scheme is labelled http.
		if (components[0].toLowerCase(Locale.ENGLISH).startsWith(HTTPS)) {
			bankProtocol.setText(HTTPS);
			bankProtocol.setTextColor(getResources().getColor(R.color.secure));
			bankProtocol.setCompoundDrawablesWithIntrinsicBounds(R.drawable.secure_url, 0, 0, 0);
		} else {
			bankProtocol.setText(HTTP);
			bankProtocol.setTextColor(getResources().getColor(R.color.primary_dark_material_dark));
			bankProtocol.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		bankDomain.setText(components[2]);
		bankPath.setText(path.toString());
	}

	private void askStop() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setPositiveButton(R.string.stopPayment, new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stop goes to the automaton the app currently holds, and the running flag is
				// cleared before leaving. The cancel URL, when set, is passed to goHome.
				app.getCurrentAutomaton().stop();
				app.setRunningAutomaton(false);
				if (automaton.getCancelUrl() != null) {
					goHome(automaton.getCancelUrl());
				} else {
					goHome();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.stopPaymentNoThanks, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// NADA
			}
		});
		alertDialogBuilder.setMessage(R.string.stopPaymentQuestion);
		AlertDialog dialog = alertDialogBuilder.create();
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		// Back never closes the form directly; it only opens the stop confirmation.
		askStop();
	}

	public synchronized void textKey(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		// The pressed key's label is appended to every focused cell, which in practice is the one
		// holding focus.
		for (String cellId : cells.keySet()) {
			if (cells.get(cellId).isFocused()) {
				cells.get(cellId).addText(((Button) v).getText());
			}
		}
	}

	public synchronized void backSpace(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		for (String cellId : cells.keySet()) {
			if (cells.get(cellId).isFocused()) {
				cells.get(cellId).backSpace();
			}
		}
	}

	public synchronized void nextInput(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		for (String cellId : cells.keySet()) {
			if (cells.get(cellId).isFocused()) {
				// The search starts from the focused cell's field view and moves downward; if
				// nothing is found, focus stays where it is.
				View nextInput = cells.get(cellId).getFieldView().focusSearch(View.FOCUS_DOWN);
				if (nextInput != null) {
					nextInput.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(nextInput, InputMethodManager.SHOW_IMPLICIT);
				}
				// The newly focused cell may come later in the loop: it must not move on again.
				break;
			}
		}
	}

	/**
	 * Opens the automaton's appendix in a dialog. The client loads followed links inside that same
	 * WebView instead of handing them to another app.
	 */
	public synchronized void showTerms(View v) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		WebView wv = new WebView(this);
		wv.loadUrl(automaton.getAppendix());
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		alert.setView(wv);
		alert.setNegativeButton(R.string.okLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		alert.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one action is added, and its id routes it to next in onOptionsItemSelected.
		MenuItem nextItem = menu.add(Menu.NONE, R.id.next, Menu.NONE, R.string.okLabel);
		MenuItemCompat.setShowAsAction(nextItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		switch (item.getItemId()) {
		// The home id belongs to the navigation icon set in onCreate, which asks to stop just as
		// back does.
		case android.R.id.home:
			askStop();
			break;
		case R.id.next:
			next();
			break;
		default:
			retval = super.onOptionsItemSelected(item);
			break;
		}
		return retval;
	}

	/**
	 * hideProgressMessage undoes this, but it always makes the accept-terms text visible, whatever
	 * the action's setting.
	 */
	public void showProgressMessage(String message) {
		progressStatusMessage.setText(message);
		formTable.setVisibility(View.GONE);
		messagesTable.setVisibility(View.GONE);
		acceptTermsView.setVisibility(View.GONE);
		progressStatus.setVisibility(View.VISIBLE);
	}

	private void hideProgressMessage() {
		progressStatus.setVisibility(View.GONE);
		formTable.setVisibility(View.VISIBLE);
		messagesTable.setVisibility(View.VISIBLE);
		acceptTermsView.setVisibility(View.VISIBLE);
	}

	public void setProgressBarProgress(int newProgress) {
		// The percentage is scaled to the bar's maximum; for example, max 1000 and 50 give 500.
		int progress = (int) (progressBar.getMax() * (newProgress / 100.0));
		LogWrapper.d(TAG, "PROGRESS IN BAR " + progressBar.getMax() + " -- " + newProgress + " -- " + progress);
		// With the default max of 100, a finished load (100) is shown as 0, so the bar empties
		// instead of staying full.
		if (progress == 100) {
			progress = 0;
		}
		progressBar.setProgress(progress);
	}
}
