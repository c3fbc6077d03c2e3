/*
 * Holds one automaton run: named actions, the current one, the global tests each action falls back
 * to, and payment details for the run. start runs an action on the UI thread and arms a 90-second
 * timeout. When a test succeeds, the action calls saveTrace and changeAction. changeAction either
 * starts the next action or, for a terminal name, stops the run and reports it to the application.
 * Each started action restarts the timeout, so the timeout limits one action, not the whole run.
 */
package com.evneto.android.automaton;

import android.content.Context;
import android.content.Intent;

import com.evneto.android.Evneto;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.response.UpdatePosResponse;
import com.evneto.android.widgets.LogWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Automaton extends EvnetoContextWrapper {

    private static final String SEPARATOR_STEP = "*----*----*----*----*";
    /**
     * Joins the type, state and uuid of one trace entry in debugging output.
     */
    private static final String SEPARATOR_DATA = "*====*====*====*====*";
    private static final String TAG = "Automaton";
    /**
     * startTimer turns this into 90000 ms.
     */
    private static final long TIMEOUT_SECONDS = 90;
    private Long id;
    private String type;
    private String bankName;
    private Long bankId;
    private String objectId;
    private String userAgent;
    private String destination;
    private Integer amount;
    private Map<String, Action> actions;
    private Action currentAction;
    private List<Test> globalTests;
    private Parameters parameters;
    private WebClient webClient;
    /**
     * Shared by every countdown; stopTimer cancels only the task, so this Timer stays usable.
     */
    private Timer timer = new Timer();
    private TimerTask alertCountdown;
    /**
     * One map per successful test, with keys automaton, state and uuid, in the order the tests
     * passed.
     */
    private List<Map<String, String>> traceList = new ArrayList<Map<String, String>>();
    private Map<String, String> persistantValues = new HashMap<String, String>();
    private Class _backActivity;
    private UpdatePosResponse _appendixInfo;
    private boolean _paymentStartedInApp;
    private String _appendix;
    private String _returnUrl;
    private String _cancelUrl;

    public Automaton(Context base) {
        super(base);
    }

    public Long getBankId() {
        return bankId;
    }

    public void setBankId(Long bankId) {
        this.bankId = bankId;
    }

    public String getPersistantValue(String key) {
        return persistantValues.get(key);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public Map<String, Action> getActions() {
        return actions;
    }

    public void setActions(Map<String, Action> actions) {
        this.actions = actions;
    }

    public Action getCurrentAction() {
        return currentAction;
    }

    public Action getAction(String name) {
        return this.actions.get(name);
    }

    public void setCurrentAction(Action currentAction) {
        this.currentAction = currentAction;
    }


    public List<Test> getGlobalTests() {
        return globalTests;
    }

    public void setGlobalTests(List<Test> globalTests) {
        this.globalTests = globalTests;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    public WebClient getWebClient() {
        return webClient;
    }

    public void setWebClient(WebClient webClient) {
        this.webClient = webClient;
    }


    /**
     * Logs the payment event and ignores its outcome. The rest runs on the UI thread. A name
     * missing from actions leaves the current action, timer and page untouched.
     */
    public void start(final String actionName, final Parameters params) {
        getEvnetoApplication().getRestClient().logPaymentEvent(getObjectId(), getType(), actionName, new ResultRunnable<Void>() {

            @Override
            protected void onSuccess(Void result) {}

            @Override
            protected void onFailure(Throwable error) {}
        });
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Automaton.this.actions.containsKey(actionName)) {
                    // currentAction must be set before doAction, because test passes only run
                    // while their action is current. The timeout restarts and the last alert is
                    // cleared before the new step begins.
                    Automaton.this.getWebClient().setAutomaton(Automaton.this);
                    Automaton.this.currentAction = Automaton.this.actions.get(actionName);
                    LogWrapper.i(TAG, "Starting " + Automaton.this.currentAction.toString());
                    Intent intent = new Intent(Evneto.KH_STARTED_ACTION);
                    intent.putExtra("params", params);
                    sendBroadcast(intent);
                    Automaton.this.startTimer();
                    Automaton.this.webClient.clearLastAlert();
                    Automaton.this.currentAction.doAction(params);
                }
            }
        });
    }

    /**
     * Blanks the page and cancels both timers on the UI thread; it does not notify the
     * application.
     */
    public void stop() {
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getEvnetoApplication().getTimelineTracker().stopTimer();
                stopTimer();
                getWebClient().loadUrl("about:blank");
                LogWrapper.i(TAG,"Automaton execution stopped!");
            }
        });

    }

    /**
     * succeeded, abort and automaton-create-destinatary end the run and report the name and params
     * to the application; any other name is started as the next action. The timeout is cancelled
     * first in either case.
     */
    public void changeAction(final String actionName, final Parameters params) {
        stopTimer();
        if (actionName.equals("succeeded") || actionName.equals("abort") || actionName.equals("automaton-create-destinatary")) {
            stop();
            LogWrapper.i(TAG,"Automaton execution finished");
            getEvnetoApplication().automatonStopped(this, actionName, params);
        } else {
            start(actionName, params);
        }
    }
    /**
     * Schedules a non-forced pass only when this is the application's current running automaton
     * and the action's testImmediatly is true; null counts as false.
     */
    public void actionDone(Action action){
        Evneto evneto = getEvnetoApplication();
        Automaton currentAutomaton = evneto.getCurrentAutomaton();
        if (evneto!=null&&currentAutomaton!=null&&action!=null&&evneto.isRunningAutomaton()&&equals(currentAutomaton)&&action.getTestImmediatly()!=null&&action.getTestImmediatly()){
            action.scheduleTests();
        }
    }
    /**
     * Cancels the pending countdown first, so this automaton has at most one armed timeout.
     */
    public void startTimer() {
        stopTimer();
        alertCountdown = new TimerTask() {
            @Override
            public void run() {
                Automaton.this.doTimeout();
            }
        };
        timer.schedule(alertCountdown, TIMEOUT_SECONDS * 1000);
    }

    public void stopTimer() {
        if (alertCountdown != null) {
            alertCountdown.cancel();
            alertCountdown = null;
        }
    }

    /**
     * Runs on the Timer thread and reports "timeout" with the current action's parameters.
     */
    public void doTimeout() {
        LogWrapper.i(TAG, "Timeout reached!");
        getEvnetoApplication().automatonStopped(this, "timeout", currentAction.getParameters());
    }

    public void saveTrace(String nextAction, String uuid) {
        Map<String, String> trace = new HashMap<String, String>();
        trace.put("automaton", getType());
        trace.put("state", nextAction);
        trace.put("uuid", uuid);
        traceList.add(trace);
    }

    /**
     * In debugging mode, every entry but the first is preceded by SEPARATOR_STEP, and fields are
     * joined by SEPARATOR_DATA. Two entries give type, state1, uuid1, then the step separator,
     * then type, state2, uuid2. Otherwise each entry becomes a line type:state without the uuid,
     * followed by error:message when error is non-empty. Debugging mode ignores error.
     */
    public String getTrace(boolean debugging, String error) {
        StringBuilder trace = new StringBuilder();
        if (debugging) {
            ListIterator<Map<String, String>> iterator = traceList.listIterator();
            while (iterator.hasNext()) {
                // hasPrevious is false only before the first next call, which skips a leading
                // separator.
                if (iterator.hasPrevious()) {
                    trace.append(SEPARATOR_STEP);
                }
                Map<String, String> traceData = iterator.next();
                trace.append(traceData.get("automaton") + SEPARATOR_DATA + traceData.get("state") + SEPARATOR_DATA + traceData.get("uuid"));
            }
        } else {
            for (Map<String, String> traceData : traceList) {
                trace.append(traceData.get("automaton") + ":" + traceData.get("state") + "\n");
            }
            if (error != null && error.length() >= 1)
                trace.append("error:" + error);
        }
        return trace.toString();
    }
    public void setBackActivity(Class backActivity) {
        _backActivity = backActivity;
    }

    public Class getBackActivity() {
        return _backActivity;
    }
    /**
     * Sets only destination and amount; the actions, tests and all other fields stay null.
     */
    public static Automaton getEmpty(Context context){
        Automaton automaton = new Automaton(context);
        automaton.setDestination("");
        automaton.setAmount(0);
        return automaton;
    }
    public void setAppendixInfo(UpdatePosResponse appendixInfo){
        _appendixInfo = appendixInfo;
    }

    public UpdatePosResponse getAppendixInfo(){
        return _appendixInfo;
    }

    public boolean isPaymentStartedInApp() {
        return _paymentStartedInApp;
    }

    public void setPaymentStartedInApp(boolean paymentStartedInApp) {
        _paymentStartedInApp = paymentStartedInApp;
    }

    public String getAppendix() {
        return _appendix;
    }

    public void setAppendix(String appendix) {
        _appendix = appendix;
    }

    public void setPersistantValues(Map<String, String> persistantValues){
        this.persistantValues = persistantValues;
    }

    public void setReturnUrl(String url) {
        _returnUrl = url;
    }
    public void setCancelUrl(String url) {
        _cancelUrl = url;
    }
    public String getReturnUrl() {
        return _returnUrl;
    }
    public String getCancelUrl() {
        return _cancelUrl;
    }
}
