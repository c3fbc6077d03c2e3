/*
 * Acts as the process-wide application object and keeps a static reference to itself, so static
 * helpers can reach the current activity to show progress dialogs and toasts. It drives the
 * payment automaton lifecycle. fetchAndStartAutomaton downloads and parses the automatons and then
 * starts "do-payment", and automatonStopped reacts to abort, timeout and success. The notify
 * methods report each stage to the server through RestClient, sharing the currentAutomaton,
 * globalParameters and requestForConciliationSent state. It also fronts the session manager and
 * local store for user, merchant, payment and bill data, keeps per-user, per-bank encrypted
 * credentials in a private preferences file, and decides which URLs to intercept by matching three
 * regex lists in a fixed order.
 */
package com.evneto.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import com.evneto.android.activities.ExitActivity;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.auth.FacebookAuthHelper;
import com.evneto.android.automaton.Automaton;
import com.evneto.android.automaton.AutomatonDownloader;
import com.evneto.android.automaton.AutomatonParser;
import com.evneto.android.automaton.ErrorAction;
import com.evneto.android.automaton.Parameters;
import com.evneto.android.automaton.SuccessAction;
import com.evneto.android.automaton.URLAction;
import com.evneto.android.automaton.WebClientFactory;
import com.evneto.android.automaton.dto.BlockedResourceDTO;
import com.evneto.android.automaton.dto.BlockedResourcesDTO;
import com.evneto.android.automaton.dto.MandatoryResourceDTO;
import com.evneto.android.automaton.dto.MandatoryResourcesDTO;
import com.evneto.android.automaton.dto.OptionalResourceDTO;
import com.evneto.android.automaton.dto.OptionalResourcesDTO;
import com.evneto.android.domain.BillAbstract;
import com.evneto.android.domain.Merchant;
import com.evneto.android.domain.MerchantItem;
import com.evneto.android.domain.PaymentAbstract;
import com.evneto.android.domain.User;
import com.evneto.android.provider.EvnetoHelper;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.AppRunnable;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.response.UpdatePosResponse;
import com.evneto.android.widgets.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Evneto extends Application {

	/**
	 * Intent action strings broadcast by this class or used as preference file names;
	 * KH_FINISH_PROCESS is sent when an automaton run ends by abort, timeout, error or success.
	 */
	public static final String KH_STARTED_ACTION = "com.evneto.android.KH_STARTED_ACTION";
	/**
	 * Broadcast by getEvnetoUser, restricted to this package, when no user is stored for the
	 * current app token.
	 */
	public static final String KH_AUTHORIZATION_REQUIRED = "com.evneto.android.KH_AUTHORIZATION_REQUIRED";
	public static final String KH_FINISH_PROCESS = "com.evneto.android.KH_FINISH_PROCESS";
    public static final String KH_FORM_INPUT_REQUIRED = "com.evneto.android.KH_FORM_INPUT_REQUIRED";
	/**
	 * Name of the private preferences file that holds the stored credentials and the SEED entry
	 * used to encrypt them.
	 */
	public static final String KH_STORED_CREDENTIALS = "com.evneto.android.KH_STORED_CREDENTIALS";
	/**
	 * Name of the general private preferences file used for the first-run flag, home tab, push
	 * registration, default bank and CID.
	 */
	public static final String KH_SHARED_PREFERENCES = "com.evneto.android.KH_SHARED_PREFERENCES";
    public static final String PUSH_REGISTRATION_ID = "pushRegistrationId";

    // The maximum width to be used when showing an image.
	public static final int MAX_IMAGE_WIDTH = 730;

	public static final String PAYMENT_STATUS_PRE_CONCILIATION = "PRE_CONCILIATION";
    public static final String PAYMENT_STATUS_CONCILIATED = "CONCILIATED";
    public static final String PAYMENT_STATUS_CONCILIATING = "CONCILIATING";
    public static final String PAYMENT_STATUS_PENDING = "PENDING";
    public static final String PAYMENT_STATUS_DELETED = "DELETED";

    public static final String MERCHANT_TYPE_NON_COMMERCIAL = "NON_COMMERCIAL";
    public static final String MERCHANT_TYPE_COMMERCIAL = "COMMERCIAL";
    public static final String MERCHANT_TYPE_UNDEFINED = "UNDEFINED";

    public static final String PAYMENT_STATUS_DETAIL_NORMAL = "NORMAL";
    public static final String PAYMENT_STATUS_DETAIL_REJECTED_BY_CUSTOMER = "REJECTED_BY_CUSTOMER";
    public static final String PAYMENT_STATUS_DETAIL_MARKED_AS_ABUSE = "MARKED_AS_ABUSE";
    public static final String PAYMENT_STATUS_DETAIL_MARKED_PAYED_BY_MERCHANT = "MARKED_PAYED_BY_MERCHANT";

	private static final String TAG = "Evneto";

	/**
	 * Key inside the KH_STORED_CREDENTIALS file under which getCredentialsSeed persists the
	 * generated seed.
	 */
	public static final String SEED = "SEED";
	/**
	 * Key in KH_SHARED_PREFERENCES under which getCid persists its generated random UUID.
	 */
	private static final String CID = "CID";

	private static final String DEFAULT_BANK_ID = "DEFAULT_BANK_ID";
	private static final String PUSH_REGISTRATION_APP_VERSION = "pushRegistrationAppVersion";
	private static final String PREF_IS_FIRST_TIME = "isFirstTime";
	private static final String PREF_CURRENT_TAB = "currentTab";

	private Activity currentActivity;
	/**
	 * Parsed automatons keyed by type, such as "do-payment", "collect-data" or
	 * "create-destinatary"; stays null until the first successful parse, so startAutomatons must
	 * not run before that.
	 */
	private Map<String, Automaton> automatons;
	private Automaton currentAutomaton;
	/**
	 * Values gathered while an automaton runs; only the first element of each array is read here
	 * (notifyAccountData, getStorableCredential), and the map is cleared at the start of every
	 * fetch.
	 */
	private Map<String, String[]> globalParameters = new HashMap<String, String[]>();
	private RestClient restClient;
	private String automatonsSource;
	private Parameters debugParameters;
	private EvnetoSessionManager sessionManager;
	private EvnetoHelper evnetoHelper;

	private static Evneto evnetoInstance;

	/**
	 * Set once the pre-payment notice has gone to the server; it decides whether an abort must
	 * first send a cancel, and which failure message a timeout shows.
	 */
	private boolean requestForConciliationSent;

	/**
	 * Numeric text compared against the installed versionCode in mustUpdate; it is parsed with
	 * Integer.parseInt, so it must hold digits before a parse completes.
	 */
	private String minimunVersion;

	// true while an automaton is being executed
	private boolean _runningAutomaton = false;

	private boolean waitingForInput = false;

    private String _marketUrl;

	/**
	 * Cleared each time a parsed "do-payment" automaton is started, so it only covers the current
	 * run.
	 */
	private TimelineTracker timelineTracker = new TimelineTracker(this);

	private String finishCallback;

    /**
     * When true, a freshly parsed automaton is not started; the fraud-alert page is opened in its
     * place.
     */
    private boolean _suspicious;

	/**
	 * The platform creates one instance per process; storing it in evnetoInstance is what lets the
	 * static dialog and toast helpers below work.
	 */
	public Evneto(){
		super();
		evnetoInstance = this;
		sessionManager = new EvnetoSessionManager(this);
		evnetoHelper = new EvnetoHelper(this);
		restClient = new RestClient(this);
	}

	/**
	 * So that related activities (aggregated) share the same runnable progress dialog
	 */
	private ProgressDialog progressDialog;

	/**
	 * Regex lists consulted by shouldInterceptUrl; they start empty, so every URL is allowed until
	 * the set methods fill them.
	 */
	private List<String> blockedResources = new ArrayList<String>();
	private List<String> mandatoryResources = new ArrayList<String>();
	private List<String> optionalResources = new ArrayList<String>();

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public Map<String, Automaton> getAutomatons() {
		return automatons;
	}

	public void setAutomatons(Map<String, Automaton> automatons) {
		this.automatons = automatons;
	}

	public Automaton getCurrentAutomaton() {
		return currentAutomaton;
	}

	public void setCurrentAutomaton(Automaton currentAutomaton) {
		this.currentAutomaton = currentAutomaton;
	}

	public Map<String, String[]> getGlobalParameters() {
		return globalParameters;
	}

	public boolean isRequestForConciliationSent() {
		return requestForConciliationSent;
	}

	public void setRequestForConciliationSent(boolean requestForConciliationSent) {
		this.requestForConciliationSent = requestForConciliationSent;
	}

	public boolean isRunningAutomaton() {
		return _runningAutomaton;
	}

	public boolean isWaitingForInput() {
		return waitingForInput;
	}

	public void setWaitingForInput(boolean waitingForInput) {
		this.waitingForInput = waitingForInput;
	}

	public RestClient getRestClient() {
		return restClient;
	}

	public String getAutomatonsSource() {
		return automatonsSource;
	}

	public void setAutomatonsSource(String automatonsSource) {
		this.automatonsSource = automatonsSource;
	}

	public Parameters getDebugParameters() {
		return debugParameters;
	}

	public void setDebugParameters(Parameters debugParameters) {
		this.debugParameters = debugParameters;
	}

	public TimelineTracker getTimelineTracker() {
		return timelineTracker;
	}

	public String getFinishCallback() {
		return finishCallback;
	}

	public void setFinishCallback(String finishCallback) {
		this.finishCallback = finishCallback;
	}

	/**
	 * Prefers "do-payment" over "collect-data"; if neither key is present nothing starts and no
	 * state changes.
	 */
	public void startAutomatons(){
		if(automatons.containsKey("do-payment")){
			startAutomaton("do-payment");
		}
		else if(automatons.containsKey("collect-data")){
			startAutomaton("collect-data");
		}
	}

	/**
	 * The automaton is made current before start so callbacks that read getCurrentAutomaton see
	 * it; a type missing from the map gives a null automaton and a NullPointerException.
	 */
	private void startAutomaton(String type){
		Automaton automaton = automatons.get(type);
		setCurrentAutomaton(automaton);
		automaton.saveTrace("start", "change-automaton");
		automaton.start("start", null);
	}

	/**
	 * Shorthand with no back activity, no appendix info, payment not started in app and no return
	 * or cancel URLs.
	 */
	public void fetchAndStartAutomaton(String objectId){
		fetchAndStartAutomaton(objectId, null, null, false, null, null);
	}

	@SuppressWarnings("unchecked")
	public void fetchAndStartAutomaton(String objectId, final Class aggregatedBackActivity,
			final UpdatePosResponse appendixInfo, boolean paymentStartedInApp, String returnUrl,
			String cancelUrl){
		// Any run in progress is stopped first, so its callbacks stop firing while the new
		// automaton is fetched.
		if(isRunningAutomaton()){
			getCurrentAutomaton().stop();
			_runningAutomaton = false;
		}
		// Installs an empty placeholder so code reading the current automaton during the download
		// does not see the previous one or null.
		setCurrentAutomaton(Automaton.getEmpty(getBaseContext()));
		showProgressDialog(getString(R.string.downloadingAutomaton));
		// Values from the previous run must not leak into the new one, for example into
		// notifyAccountData.
		resetGlobalParameters();
		new AutomatonDownloader(getCurrentActivity()){
			@Override
			protected void onSuccess(Pair<String,String> result){
				// Download succeeded; the same dialog is reused with a new message for the parse
				// stage, and result.first and result.second are passed to the parser as its first
				// and third arguments.
				showProgressDialog(getString(R.string.parsingAutomaton));
				new AutomatonParser(getBaseContext()){
					@Override
					protected void onSuccess(Map<String, Automaton> automatons){
                        hideProgressDialog();
						Evneto evneto = getEvnetoApplication();
                        // Checks are ordered: suspicious first, then the version check, and only
                        // if both pass are the automatons installed and run.
                        if(_suspicious) {
                            // go to website to alert user about suspicious payment
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.fraudAlertUrl))));
                        } else if(mustUpdate()){
							// The dialog cannot be cancelled and has only the update button, so
							// the user cannot continue the payment on an old version.
							AlertDialog.Builder builder = new AlertDialog.Builder(getBaseContext());
							builder.setCancelable(false)
							.setPositiveButton(R.string.mustUpdateAppButton, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(getString(R.string.mustUpdateAppUrl)));
									startActivity(intent);
								}
							});
							builder.setTitle(R.string.mustUpdateAppTitle);
							builder.setMessage(R.string.mustUpdateAppMessage);
							builder.setIcon(R.drawable.ic_google_play);
							builder.show();
						}else {
							// State for a new run is reset here, after parsing, so a failed
							// download leaves _runningAutomaton false.
							evneto.setAutomatons(automatons);
							_runningAutomaton = true;
							waitingForInput = false;
							timelineTracker.clear();

							evneto.setRequestForConciliationSent(false);

							// try to get stored persistant values
							Automaton automaton = evneto.getAutomatons().
							get("do-payment");
							// Saved credentials for this automaton's bank are loaded before start,
							// so the first form can be prefilled; the result is an empty map when
							// logged out or nothing is stored.
							automaton.setPersistantValues(getStoredCredentials(automaton.getBankId()));

							evneto.startAutomaton("do-payment");
						}
					}

					@Override
					protected void onFailure(Throwable throwable) {
						LogWrapper.e(TAG, "Automaton parsing failed", throwable);
						// A parse failure takes the same exit path as a download failure.
						Evneto.this.handleAutomatonDownloadError();
					}
				}.parseAutomaton(result.first, WebClientFactory.getInstance(getCurrentActivity()),
						result.second, aggregatedBackActivity, appendixInfo, paymentStartedInApp,
						returnUrl, cancelUrl);
			}

			@Override
			protected void onFailure(Throwable throwable) {
				LogWrapper.e(TAG, "Automaton download failed", throwable);
				handleAutomatonDownloadError();
			}
		}.fetchAutomaton(objectId);
	}

	/**
	 * Dispatches on the name of the action that ended the automaton; names other than the four
	 * handled ones leave all state untouched.
	 */
	public void automatonStopped(final Automaton automaton, String actionName, final Parameters params){

		LogWrapper.d(TAG, "AUTOMATON STOPPED");

		final Evneto evneto = this;

		if(actionName.equals("abort")){

			LogWrapper.d(TAG, "AUTOMATON STOPPED - ABORT");

		    _runningAutomaton = false;

			Runnable finishActivitiesRunnable = new Runnable(){
				public void run() {
					evneto.sendBroadcast(new Intent(KH_FINISH_PROCESS));
				}
			};

			// If the server was already told about the payment, the finish broadcast only happens
			// after a cancel is acknowledged; when the cancel call fails, the finish runnable does
			// not run.
			if(requestForConciliationSent){
				notifyCancelConciliation(finishActivitiesRunnable);
			}
			else{
				finishActivitiesRunnable.run();
			}
		}
		else if(actionName.equals("timeout")){

			LogWrapper.d(TAG, "AUTOMATON STOPPED - TIMEOUT");

			_runningAutomaton = false;

			int titleResource = R.string.errorTitle;
			// Zero is only a starting value; every branch of the network test cascade below
			// assigns a string resource before it is used.
			int messageResource = 0;
			int iconResource = R.drawable.ic_transfer_error;

			//Timeout action

			//test network
			URLAction URLAction = (URLAction) currentAutomaton.getAction("start");

			// Tests run from the device outward, and the first failure picks the message. For
			// example, if the basic and general reachability tests pass but the start action's
			// address does not answer, the bank-response message is shown.
			if(!NetworkTester.BasicNetworkTest(evneto)){
				messageResource = R.string.basicNetworkTestFailureMessage;
			}
			else if(!NetworkTester.ReachGoogleTest()){
				messageResource = R.string.noInternetConnection;
			}
			else if(!NetworkTester.BankResponseTest(URLAction.getAddress())){
				messageResource = R.string.bankResponseTestFailureMessage;
			}
			else{
				if(!NetworkTester.RealTimeoutTest(currentAutomaton.getCurrentAction())){
					messageResource = R.string.realTimeoutTestFailureMessage;
				}
				else{
					// Reached only when every network test passed, so the failure is blamed on the
					// automaton itself; the message differs depending on whether the pre-payment
					// notice was already sent.
					if(isRequestForConciliationSent()){
						titleResource = R.string.automatonFailureAfterConciliationTitle;
						messageResource = R.string.automatonFailureAfterConciliationMessage;
						iconResource = R.drawable.ic_transfer_warning;
					}
					else{
						titleResource = R.string.automatonFailureTitle;
						messageResource = R.string.automatonFailureMessage;
					}

					LogWrapper.d(TAG, "AUTOMATON STOPPED - DUMP");

					// A dump is uploaded only in this case, where the network looked fine.
					getRestClient().uploadXmlDump("timeout", true);
				}
			}

			// The error action runs right away on the calling thread, with sendCancel false.
			createErrorAction(getString(titleResource), getString(messageResource),
					iconResource, automaton, params, false).run();

			sendBroadcast(new Intent(KH_FINISH_PROCESS));
		}
		else if(actionName.equals("succeeded")){

			// A finished sub-automaton for adding a destinatary hands control back to
			// "do-payment"; _runningAutomaton stays true because the payment continues.
			if(automaton.getType().equals("create-destinatary")){
				hideProgressDialog();
				startAutomaton("do-payment");
			}
			else if(automaton.getType().equals("collect-data")){

				// The success or error screen is chosen only after the server answers the
				// account-data call.
				_runningAutomaton = false;

				notifyAccountData(new ResultRunnable<Void>(){
					@Override
					protected void onSuccess(Void result) {
						createSuccessAction(automaton, params).run();
					}
					@Override
					protected void onFailure(Throwable throwable) {
						createErrorAction(getString(R.string.errorTitle), getString(R.string.dataError),
								R.drawable.ic_transfer_error, automaton, params, false).run();
					}
				});
			}
			else{

				_runningAutomaton = false;

				createSuccessAction(automaton, params).run();

				// The "delayed" flag must be exactly the string "true"; any other value, or a
				// missing key, is reported as a normal successful transfer.
				if(params.containsKey("delayed") && "true".equals(params.get("delayed"))){
					notifyDelayed();
					getRestClient().uploadXmlDump("transfer delayed", false);
				}
				else{
					notifyOk();
					getRestClient().uploadXmlDump("transfer ok", false);
				}
			}
		}
		else if(actionName.equals("automaton-create-destinatary")){
			// The payment automaton asks to create a destinatary first; the run flag stays set
			// while the sub-automaton runs.
			hideProgressDialog();
			startAutomaton("create-destinatary");
		}
	}

	/**
	 * Sends the pre-payment notice at most once per run: later calls skip the server and run the
	 * callback on the UI thread with a null result. Being synchronized with the other notify
	 * methods on this instance keeps the check and the flag update together.
	 */
	public synchronized void notifyPreTransaction(ResultRunnable<AppResponse> runnable){
		if(!requestForConciliationSent){
			restClient.notifyPrePayment(currentAutomaton.getObjectId(), runnable);
			requestForConciliationSent = true;
		}
		else{
			runnable.setResult(null);
			currentActivity.runOnUiThread(runnable);
		}
	}

	public synchronized void notifyOk(){
		// The server reply is ignored; both callbacks are empty.
		restClient.notifyOk(currentAutomaton.getObjectId(), new ResultRunnable<Void>(){
			@Override
			protected void onSuccess(Void result) {
			}
			@Override
			protected void onFailure(Throwable throwable) {
			}
		});
	}

	public synchronized void notifyDelayed(){
		restClient.notifyDelayed(currentAutomaton.getObjectId(), new ResultRunnable<Void>(){
			@Override
			protected void onSuccess(Void result) {
			}
			@Override
			protected void onFailure(Throwable throwable) {
			}
		});
	}

	public synchronized void notifyCancelConciliation(final Runnable runnable){
		// The flag is cleared and the caller's runnable is run only when the server confirms the
		// cancel.
		restClient.notifyCancelConciliation(currentAutomaton.getObjectId(), new ResultRunnable<Void>(){
			@Override
			public void onSuccess(Void result) {
				setRequestForConciliationSent(false);
				runnable.run();
			}
			@Override
			protected void onFailure(Throwable throwable) {
			}
		});
	}

	public synchronized void notifyAccountData(ResultRunnable<Void> runnable){

		// Each value stays null when its key was never collected; otherwise the first element of
		// the array is sent.
		String username = null;
		String accountNumber = null;
		String accountName = null;

		if(globalParameters.containsKey("username")){
			username = globalParameters.get("username")[0];
		}

		if(globalParameters.containsKey("account-number")){
			accountNumber = globalParameters.get("account-number")[0];
		}

		if(globalParameters.containsKey("account-name")){
			accountName = globalParameters.get("account-name")[0];
		}

		// The automaton's object id must be numeric text, because Long.parseLong throws on
		// anything else.
		restClient.notifyAccountData(Long.parseLong(currentAutomaton.getObjectId()),
				username, accountNumber, accountName, runnable);
	}

	public synchronized void resetGlobalParameters(){
		globalParameters.clear();
	}

	//create actions

	public Runnable createErrorAction(final String title, final String message,
			final int imageResource, final Automaton automaton, final Parameters params,
			final boolean sendCancel){
		// Nothing happens until run is called. It then shows the error, stops the automaton, and
		// broadcasts KH_FINISH_PROCESS in that order.
		return new Runnable(){
			public void run() {
				//Create the error action
				ErrorAction action = new ErrorAction(getBaseContext());
				action.setTitle(title);
				action.setMessage(message);
				action.setAutomaton(automaton);
				action.setImageResource(imageResource);
				action.setSendCancel(sendCancel);
				action.doAction(params);
				automaton.stop();
				sendBroadcast(new Intent(KH_FINISH_PROCESS));
			}
		};
	}

	private Runnable createSuccessAction(final Automaton automaton, final Parameters params){
		// Unlike the error runnable, this one does not call automaton.stop.
		return new Runnable(){
			public void run() {
				//Create the success action
				SuccessAction action = new SuccessAction(getBaseContext());
				action.setAutomaton(automaton);
				action.doAction(params);
				sendBroadcast(new Intent(KH_FINISH_PROCESS));
			}
		};
	}

	//progress dialog

	public synchronized static void showProgressDialog(final String message){
		// Does nothing when there is no instance or current activity; the dialog work is posted to
		// that activity's UI thread.
		if(evnetoInstance != null && evnetoInstance.getCurrentActivity() != null){
			evnetoInstance.getCurrentActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The first call creates a dialog bound to the activity current at that
					// moment; later calls reuse it, change the message, and reshow it if it was
					// hidden.
					if(evnetoInstance.getProgressDialog() == null){
						evnetoInstance.setProgressDialog(ProgressDialog.show(
								evnetoInstance.getCurrentActivity(), "", message));
					}
					else{
						evnetoInstance.getProgressDialog().setMessage(message);
						if(!evnetoInstance.getProgressDialog().isShowing()){
							evnetoInstance.getProgressDialog().show();
						}
					}
				}
			});
		}
	}

	public synchronized static void showProgressMessage(final String message){
		if(evnetoInstance != null && evnetoInstance.getCurrentActivity() != null){
			Activity currentActivity = evnetoInstance.getCurrentActivity();
			// Form activities show the text in their own layout, so no dialog is opened over them.
			if(currentActivity instanceof FormActionActivity){
				((FormActionActivity)currentActivity).showProgressMessage(message);
			}
			else{
				showProgressDialog(message);
			}
		}
	}

	public static void updateProgress(int progressPercentage){
		if(evnetoInstance != null && evnetoInstance.getCurrentActivity() != null){
			Activity currentActivity = evnetoInstance.getCurrentActivity();
			// Progress is shown only by form activities; for any other activity the call is
			// ignored.
			if(currentActivity instanceof FormActionActivity){
				((FormActionActivity)currentActivity).setProgressBarProgress(progressPercentage);
			}
		}
	}

	public static void hideProgressDialog(){
		// Unlike showProgressDialog there is no guard, so an instance and a current activity must
		// exist when this is called.
		evnetoInstance.getCurrentActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(evnetoInstance.getProgressDialog() != null
						&& evnetoInstance.getProgressDialog().isShowing()){
					evnetoInstance.getProgressDialog().dismiss();
				}
				// Dropping the reference means the next show creates a new dialog on whatever
				// activity is current then.
				evnetoInstance.setProgressDialog(null);
			}
		});
	}

	private void handleAutomatonDownloadError(){
		// Sends the user to the exit screen with a generic error and payment-started-in-app false,
		// then closes the current activity; currentActivity must be set.
		Intent intent = new Intent(currentActivity, ExitActivity.class);
		intent.putExtra(Constants.EXTRA_TITLE, getString(R.string.errorTitle));
		intent.putExtra(Constants.EXTRA_MESSAGE,
				getString(R.string.unableToInitPayment));
		intent.putExtra(Constants.EXTRA_IMAGE_RESOURCE, R.drawable.ic_transfer_error);
		intent.putExtra(Constants.EXTRA_PAYMENT_STARTED_IN_APP, false);
		hideProgressDialog();
		currentActivity.startActivity(intent);
		currentActivity.finish();
	}

	public static void toast(final String text){
		// Needs both the instance and a current activity, since neither is checked here.
		Toast toast = Toast.makeText(evnetoInstance.getCurrentActivity(), text, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void Toast(int id){
		toast(evnetoInstance.getString(id));
	}

	public static void upperToast(final String text){
		// Long duration, centred and shifted 50 pixels up from the centre.
		Toast toast = Toast.makeText(evnetoInstance.getCurrentActivity(), text, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, -50);
		toast.show();
	}

	public static void upperToast(int id){
		upperToast(evnetoInstance.getString(id));
	}

	public static void PleaseWait() {
		showProgressDialog(evnetoInstance.getString(R.string.sendAndWait));
	}

	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}

	public void setProgressDialog(ProgressDialog progressDialog) {
		this.progressDialog = progressDialog;
	}

	public void setMinimunVersion(final String minimunVersion) {
		this.minimunVersion = minimunVersion;
	}

	public String getMinimunVersion() {
		return minimunVersion;
	}

	/**
	 * Example: installed versionCode 41 and minimum "45" gives true, while minimum "41" gives
	 * false. If the package lookup fails, the result stays false.
	 */
	private boolean mustUpdate(){
		boolean must = false;
		PackageManager manager = getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(getPackageName(), 0);
			if(info.versionCode < Integer.parseInt(getMinimunVersion())){
				must = true;
			}
		} catch (NameNotFoundException e) {
		}
		return must;
	}

    /* Returns the current merchant id from the session.
     * */
    public Long getCurrentMerchantId() {
		return sessionManager.getCurrentMerchantId();
    }

    /* Returns the current merchant, or a new empty merchant (after logging out)
     * if it does not exist.
     * */
    public Merchant getCurrentMerchant() {
    	// The merchant is looked up by app token and current merchant id. A missing merchant logs
    	// the user out as a side effect, and an empty Merchant is returned rather than null.
    	Merchant merchant = evnetoHelper.getMerchant(sessionManager.getAppToken(), getCurrentMerchantId());
    	if (merchant == null) {
    		this.logout();
    		merchant = new Merchant();
    	}
		return merchant;
	}

	public void logout() {
        LogWrapper.d(TAG, "logging out");
		// The token is read before anything is cleared, because the calls below need it.
		final String appToken = evnetoInstance.getAppToken();
        if (appToken != null) {
            LogWrapper.d(TAG, "logging out no apptoken");
			// Local merchants are deleted and the server is asked to drop the token only when a
			// token exists; the server result is ignored.
			evnetoHelper.deleteMerchants(appToken);
			restClient.removeAppToken(appToken, new AppRunnable<AppResponse>(getCurrentActivity()) {
				@Override
				public void doSuccess(AppResponse result) {
				}
			});
		}

		FacebookAuthHelper.logout();

        // Sent even when no app token existed, using the stored push id, which is "" if none was
        // saved.
        restClient.updateNotificationToken(false, getPushRegistrationId(), new AppRunnable<AppResponse>(getCurrentActivity()) {
            @Override
            public void doSuccess(AppResponse result) {

            }
        });

		// The session is cleared last so the steps above still see the token.
		sessionManager.logout();
	}

	public boolean isLoggedIn(){
		return sessionManager.getAppToken() != null;
	}

	public User getEvnetoUser() {
		User user = evnetoHelper.getUser(sessionManager.getAppToken());
		// A missing user triggers the authorization broadcast and returns an empty User, so
		// callers get an object whose id may be null.
		if (user == null) {
			sendBroadcast(new Intent(KH_AUTHORIZATION_REQUIRED).setPackage(getPackageName()));
			user = new User();
		}
		return user;
	}

	public void updateUserAndMerchants(User user, List<Merchant> merchants){
		evnetoHelper.updateUser(sessionManager.getAppToken(), user);
		evnetoHelper.updateMerchants(sessionManager.getAppToken(), merchants);
	}

	public void updateUser(User user) {
		evnetoHelper.updateUser(sessionManager.getAppToken(), user);
	}

	public void updateMerchant(Merchant merchant) {
        List<Merchant> merchants = new LinkedList<Merchant>();
        merchants.add(merchant);
		evnetoHelper.updateMerchants(sessionManager.getAppToken(), merchants);
	}

	public List<MerchantItem> getMerchantItems() {
		return evnetoHelper.getMerchantItems(sessionManager.getAppToken(), getCurrentMerchantId());
	}

	public void setCurrentMerchantId(Long merchantId) {
        sessionManager.setCurrentMerchantId(merchantId);
	}

	public String createTemporalAppToken() {
		return sessionManager.createTemporalAppToken();
	}

	public String getAppToken() {
		return sessionManager.getAppToken();
	}

	public void setHasStartedMerchant(boolean value) {
		evnetoHelper.setMerchantStarted(sessionManager.getAppToken(), sessionManager.getCurrentMerchantId(), value);
	}

    public void updatePayments(Long lastInfoDate, List<PaymentAbstract> payments) {
		// Payments are written before the last-info date, both under the current user's id.
		Long userId = getEvnetoUser().getId();
		evnetoHelper.updatePayments(userId, payments);
		evnetoHelper.updatePaymentLastInfoDate(userId, lastInfoDate);
	}

	public Long getPaymentLastInfoDate() {
		return evnetoHelper.getPaymentLastInfoDate(getEvnetoUser().getId());
	}

	public List<PaymentAbstract> getPayments(boolean archived, boolean notPayed, int max, int offset, String subjectQuery) {
		Long userId = getEvnetoUser().getId();
		return evnetoHelper.getPayments(userId, archived, notPayed, max, offset, subjectQuery);
	}

	/**
	 * Uses the merchant id passed in, not the session's current merchant.
	 */
	public List<BillAbstract> getBills(boolean archived, Long merchantId, int max, int offset, String query) {
		return evnetoHelper.getBills(merchantId, archived, max, offset, query);
	}

	public Long getBillLastInfoDate(Long merchantId) {
		return evnetoHelper.getBillLastInfoDate(merchantId);
	}

	public void updateBills(Long lastInfoDate, Long merchantId, List<BillAbstract> bills) {
		evnetoHelper.updateBills(merchantId, bills);
		evnetoHelper.updateBillLastInfoDate(merchantId, lastInfoDate);
	}

    public void setMarketUrl(String url) {
		this._marketUrl = url;
	}

	public List<Long> getMerchantIds() {
		String appToken = sessionManager.getAppToken();
        // Returns an empty list when logged out, so callers never need to check for null.
        return appToken == null ? new LinkedList<Long>() : evnetoHelper.getMerchantIds(appToken);
    }

	public boolean isFirstTime() {
		// Returns true only on the very first call: the call itself writes false, so every later
		// call returns false.
		boolean first = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getBoolean(PREF_IS_FIRST_TIME, true);
		if (first) {
			Editor editor = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
			editor.putBoolean(PREF_IS_FIRST_TIME, false);
			editor.commit();
		}
		return first;
	}

	public void setAppToken(String token) {
		sessionManager.setAppToken(token);
	}

	public int getCurrentHomeTab(){
		// Defaults to 0 when no tab was saved.
		return getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getInt(PREF_CURRENT_TAB, 0);
	}

	public void setCurrentHomeTab(int tab){
		 Editor editor = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
	     editor.putInt(PREF_CURRENT_TAB, tab);
	     editor.commit();
	}

	/**
	 * Stores an encrypted empty JSON object. This makes hasStoredCredentials true while
	 * getStoredCredentials returns an empty map, which records that the user declined for this
	 * bank.
	 */
	public void dontStoreCredentials(Long bankId){
		if(this.isLoggedIn()){
			SharedPreferences credentials = getSharedPreferences(Evneto.KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
			Editor editor = credentials.edit();
			LogWrapper.d(TAG, "STORING EMPTY CREDENTIALS FOR BANK " + bankId);
			editor.putString(getCredentialsKey(bankId), getStorableCredential(new HashMap<String, String[]>()));
			editor.commit();
		}
	}

	/**
	 * Key format is user id, hyphen, bank id; for example, user 12 and bank 3 give "12-3". It is
	 * null when logged out, which is why every caller checks isLoggedIn first.
	 */
	private String getCredentialsKey(Long bankId){
		if(!this.isLoggedIn()){
			return null;
		}

		return this.getEvnetoUser().getId() + "-" + bankId;
	}

	public Map<String, String> getStoredCredentials(Long bankId) {
		Map<String, String> ret = new HashMap<String, String>();
		if(this.isLoggedIn()){
			SharedPreferences credentials = getSharedPreferences(KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
			String credentialString = credentials.getString(getCredentialsKey(bankId),
					null);
			if (credentialString != null) {
				// A value that cannot be decrypted with the current seed is deleted, so the next
				// call finds nothing and the result is an empty map.
				credentialString = SecurityUtils.decrypt(credentialString, getCredentialsSeed(), this);
				if (credentialString == null) {
					removeStoredCredentials(bankId);
				} else {
					populateCredentials(ret, credentialString);
				}
			}
		}
		return ret;
	}

	/**
	 * Only checks that an entry exists; it does not decrypt it, so an entry that cannot be
	 * decrypted still counts.
	 */
	public boolean hasStoredCredentials(Long bankId){
		if(!this.isLoggedIn()){
			return false;
		}

		SharedPreferences credentials = getSharedPreferences(KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
		String credentialString = credentials.getString(getCredentialsKey(bankId), null);
		return (credentialString != null);
	}

	public void removeStoredCredentials(Long bankId){
		if(this.isLoggedIn()){
			SharedPreferences credentials = getSharedPreferences(KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
			Editor editor = credentials.edit();
			editor.remove(getCredentialsKey(bankId));
			editor.commit();
		}
	}

	/**
	 * Overwrites any previous entry for this user and bank, keeping only the first value of each
	 * key.
	 */
	public void storeCredentials(Long bankId, Map<String, String[]> values){
		if(this.isLoggedIn()){
			SharedPreferences credentials = getSharedPreferences(KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
			Editor editor = credentials.edit();
			editor.putString(getCredentialsKey(bankId), getStorableCredential(values));
			editor.commit();
		}
	}

    /**
     * Builds one JSON string field per key from the first array element and then encrypts it with
     * the seed; for example, {"pin": ["1","2"]} is stored as {"pin":"1"}. A key that makes put
     * throw is logged and skipped.
     */
    private String getStorableCredential(Map<String, String[]> values) {
        JSONObject credentialJson = new JSONObject();
        for (String key : values.keySet()) {
            try {
                credentialJson.put(key, values.get(key)[0]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return SecurityUtils.encrypt(credentialJson.toString(), getCredentialsSeed(), this);
    }

    /**
     * Copies every JSON field into the map as a string; on malformed JSON the map keeps whatever
     * was copied before the exception.
     */
    private void populateCredentials(Map<String, String> ret, String credentialString) {
        JSONObject credentialJson = null;
		try {
			credentialJson = new JSONObject(credentialString);
			Iterator<String> fieldNames = credentialJson.keys();
            while (fieldNames.hasNext()) {
                String key = fieldNames.next();
                ret.put(key, credentialJson.getString(key));
            }
		} catch (JSONException e1) {
		}
    }

    /**
     * Generated once and persisted in the credentials file, then shared by every user and bank. A
     * UUID string is 36 ASCII characters, so one UUID already meets the 32-byte minimum and the
     * loop does not repeat.
     */
    private String getCredentialsSeed() {
        SharedPreferences credentials = getSharedPreferences(KH_STORED_CREDENTIALS, Context.MODE_PRIVATE);
        String seed = credentials.getString(SEED, null);
        if (seed == null) {
            seed = UUID.randomUUID().toString();
            while (seed.getBytes().length < 32) {
                seed += UUID.randomUUID().toString();
            }
            Editor editor = credentials.edit();
            editor.putString(SEED, seed);
            editor.commit();
        }
        return seed;
    }

    public boolean shouldAskToStoreCredentials() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the default preferences, not KH_SHARED_PREFERENCES, and defaults to asking.
        return prefs.getBoolean("pref_should_ask_to_store", true);
    }

    public void setRunningAutomaton(boolean runningAutomaton) {
        this._runningAutomaton = runningAutomaton;
    }

	public String getPushRegistrationId() {
		// Returns "" when nothing is registered.
		return getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(PUSH_REGISTRATION_ID, "");
	}

	public int getPushRegistrationAppVersion() {
		return getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getInt(PUSH_REGISTRATION_APP_VERSION, 0);
	}

	public void setPushRegistrationId(String pushRegistrationId, int intCurrentAppVersion) {
        // Id and app version are written in one commit, so they are always saved as a pair.
        SharedPreferences.Editor edit = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		edit.putString(PUSH_REGISTRATION_ID, pushRegistrationId);
		edit.putInt(PUSH_REGISTRATION_APP_VERSION, intCurrentAppVersion);
		edit.commit();
	}

	public Long getDefaultBankId(){
		// Returns -1 when no default bank has been chosen.
		return getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getLong(DEFAULT_BANK_ID, -1L);
	}

	public void setDefaultBankId(Long bankId){
		SharedPreferences.Editor edit = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
		edit.putLong(DEFAULT_BANK_ID, bankId);
		edit.commit();
	}

	public void archivePaymentAbstract(final String paymentExternalId){
		// The local record and the toast come first; the server call follows and its result is
		// ignored, so the local state does not wait on it.
		evnetoHelper.archivePaymentAbstract(paymentExternalId);
		toast(getString(R.string.paymentArchived));

		restClient.paymentArchive(paymentExternalId,
				new AppRunnable<AppResponse>(getCurrentActivity()) {
					@Override
					public void doSuccess(AppResponse result) {
					}
				});
	}

	public void unArchivePaymentAbstract(final String paymentExternalId){
		evnetoHelper.unArchivePaymentAbstract(paymentExternalId);
		toast(getString(R.string.paymentUnarchived));

		restClient.paymentUnarchive(paymentExternalId,
				new AppRunnable<AppResponse>(getCurrentActivity()) {
					@Override
					public void doSuccess(AppResponse result) {
					}
				});
	}

	public void archiveBillAbstract(final String billExternalId, Long merchantId){
		// Same order as for payments: local change, toast, then an unchecked server call with the
		// merchant id as text.
		evnetoHelper.archiveBillAbstract(billExternalId, merchantId);
		toast(getString(R.string.billArchived));

		restClient.billArchive(billExternalId, String.valueOf(merchantId),
				new AppRunnable<AppResponse>(getCurrentActivity()) {
					@Override
					public void doSuccess(AppResponse result) {
					}
				});
	}

	public void unArchiveBillAbstract(final String billExternalId, Long merchantId){
		evnetoHelper.unArchiveBillAbstract(billExternalId, merchantId);
		toast(getString(R.string.billUnarchived));

		restClient.billUnarchive(billExternalId, String.valueOf(merchantId),
				new AppRunnable<AppResponse>(getCurrentActivity()) {
					@Override
					public void doSuccess(AppResponse result) {
					}
				});
	}

	public void userResendEmailVerification(final String email, final AppRunnable<AppResponse> appRunnable) {
		restClient.userResendEmailVerification(email, appRunnable);
	}

	public void userAddEmail(final String email, final AppRunnable<AppResponse> appRunnable) {
		restClient.userAddEmail(email, appRunnable);
	}

	public void setEmailAsPrincipal(final String email, final AppRunnable<AppResponse> appRunnable) {
		restClient.userSetEmailAsPrincipal(email, appRunnable);
	}

	public void userDeleteEmail(final String email, final AppRunnable<AppResponse> appRunnable) {
		restClient.userDeleteEmail(email, appRunnable);
	}

	@SuppressWarnings("all")
	public void unassociateEmail(final String email, final AppRunnable<AppResponse> appRunnable) {
		restClient.unassociateEmail(email, appRunnable);
	}

	public void associateAccount(final String account, final String merchantId,
								 final AppRunnable<AppResponse> appRunnable) {
		restClient.associateAccount(account, merchantId, appRunnable);
	}

	public String getCid(){
		// An empty or missing value is treated as unset; a random UUID is then generated, saved,
		// and returned on every later call.
		String cid = getSharedPreferences(KH_SHARED_PREFERENCES, Context.MODE_PRIVATE)
				.getString(CID, "");
		if("".equals(cid)){
			cid = UUID.randomUUID().toString();
			SharedPreferences.Editor edit = getSharedPreferences(KH_SHARED_PREFERENCES,
					Context.MODE_PRIVATE).edit();
			edit.putString(CID, cid);
			edit.commit();
		}
		return cid;
	}

    public void setSuspicious(boolean value) {
        this._suspicious = value;
    }

	public void setBlockedResources(BlockedResourcesDTO blockedResources) {
		// Each set method replaces its whole list with the DTO values, so rules from an earlier
		// call do not remain.
		this.blockedResources = new ArrayList<String>();
		for (BlockedResourceDTO blockedResourceDTO : blockedResources) {
			this.blockedResources.add(blockedResourceDTO.getValue());
		}
	}

	public void setMandatoryResources(MandatoryResourcesDTO mandatoryResources)	{
		this.mandatoryResources = new ArrayList<String>();
		for (MandatoryResourceDTO mandatoryResourceDTO : mandatoryResources) {
			this.mandatoryResources.add(mandatoryResourceDTO.getValue());
		}
	}

	public void setOptionalResources(OptionalResourcesDTO optionalResources) {
		this.optionalResources = new ArrayList<String>();
		for (OptionalResourceDTO optionalResourceDTO : optionalResources) {
			this.optionalResources.add(optionalResourceDTO.getValue());
		}
	}

	/**
	 * Precedence is mandatory (allow), then optional (intercept), then blocked (intercept), else
	 * allow. matches() needs the whole URL to fit the pattern. For example, with mandatory
	 * ".*\.css" and blocked ".*", "a.css" is allowed and "a.png" is intercepted. Patterns are
	 * compiled again on every call.
	 */
	public boolean shouldInterceptUrl(String url) {
        // first, allow mandatory rules
		for (String mandatory : mandatoryResources) {
			Pattern p = Pattern.compile(mandatory);
			Matcher m = p.matcher(url);
			if (m.matches()) {
				LogWrapper.d(TAG, "ALLOWING BY RULE: " + mandatory + " URL: " + url);
				return false;
			}
		}

        // if it isn't mandatory, check if it's optional
		for (String optional : optionalResources) {
			Pattern p = Pattern.compile(optional);
			Matcher m = p.matcher(url);
			if (m.matches()) {
				LogWrapper.d(TAG, "BLOCKING BY RULE: " + optional + " URL: " + url);
				return true;
			}
		}

        // if it isn't mandatory nor optional, check if it is blocked
		for (String blocked : blockedResources) {
			Pattern p = Pattern.compile(blocked);
			Matcher m = p.matcher(url);
			if (m.matches()) {
				LogWrapper.d(TAG, "BLOCKING BY RULE: " + blocked + " URL: " + url);
				return true;
			}
		}

        // otherwise allow
        return false;
	}
}
