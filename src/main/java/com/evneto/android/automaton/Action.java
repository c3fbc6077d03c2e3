/*
 * Runs one step of a web automaton, then repeatedly checks page tests to pick the next step. A
 * subclass performs the step in doAction. scheduleTests then queues a timed pass that evaluates
 * each test's JavaScript through the WebClient, first the action's own tests and then the
 * automaton's global tests. The first test that yields true records a trace and moves the
 * automaton to that test's next action. If no test succeeds, another pass is queued. The iterator,
 * the runningTests flag and the timer are shared between timer tasks and JavaScript result
 * callbacks.
 */
package com.evneto.android.automaton;

import android.content.Context;

import com.evneto.android.Evneto;
import com.evneto.android.R;
import com.evneto.android.response.AppResponse;
import com.evneto.android.response.ResultRunnable;
import com.evneto.android.widgets.LogWrapper;

import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

public abstract class Action extends EvnetoContextWrapper {

    private static final String TAG = "Action";
    private String name;
    private String label;
    private List<Test> tests;
    private Boolean testImmediatly;
    private Boolean notifyPreTransaction;
    private Automaton automaton;
    private WebClient webClient;
    private Parameters parameters;
    /**
     * Position in whichever list the current pass walks; null means no pass is active or it was
     * cut short, and result callbacks stop when they find null.
     */
    private ListIterator<Test> testIterator;
    private static Object testIteratorLock = new Object();
    private Timer testTimer = new Timer();
    /**
     * Set when a pass starts and cleared when a test succeeds or a check in doTest ends the pass;
     * after an unsuccessful pass it stays set through the forced reschedule.
     */
    private boolean runningTests = false;

    public Action(Context base) {
        super(base);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<Test> getTests() {
        return tests;
    }

    public void setTests(List<Test> tests) {
        this.tests = tests;
    }

    public Boolean getTestImmediatly() {
        return testImmediatly;
    }

    public void setTestImmediatly(Boolean testImmediatly) {
        this.testImmediatly = testImmediatly;
    }

    public Boolean getNotifyPreTransaction() {
        return notifyPreTransaction;
    }

    public void setNotifyPreTransaction(Boolean notifyPreTransaction) {
        this.notifyPreTransaction = notifyPreTransaction;
    }

    public Automaton getAutomaton() {
        return automaton;
    }

    public void setAutomaton(Automaton automaton) {
        this.automaton = automaton;
    }

    public WebClient getWebClient() {
        return webClient;
    }

    public void setWebClient(WebClient webClient) {
        this.webClient = webClient;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Performs this action's step; Automaton.start calls it on the UI thread after making this the
     * current action.
     */
    public abstract void doAction(Parameters params);

    private void setTestIterator(ListIterator<Test> testIterator) {
        synchronized (testIteratorLock) {
            this.testIterator = testIterator;
        }
    }

    private ListIterator<Test> getTestIterator() {
        synchronized (testIteratorLock) {
            return testIterator;
        }
    }

    /**
     * No hasNext check here: the first call of a pass follows a non-empty check, and later calls
     * follow hasMoreTests.
     */
    private Test getNextTest() {
        synchronized (testIteratorLock) {
            return testIterator != null ? testIterator.next() : null;
        }
    }

    private boolean hasMoreTests() {
        synchronized (testIteratorLock) {
            return testIterator != null ? testIterator.hasNext() : false;
        }
    }

    /**
     * Starts with the action's own tests, or goes straight to the global tests when it has none.
     */
    private void doTests() {
        runningTests = true;
        if (getTests().size() > 0) {
            setTestIterator(getTests().listIterator());
            doTest(false);
        } else {
            setTestIterator(null);
            doGlobalTests();
        }
    }

    /**
     * With no global tests, clears the iterator and forces a reschedule, which then queues the
     * next pass after 300 ms.
     */
    private void doGlobalTests() {
        LogWrapper.d(TAG, "Do global tests, action = " + getName() + ", current action = " + getAutomaton().getCurrentAction().getName());
        if (getAutomaton().getGlobalTests().size() > 0) {
            setTestIterator(getAutomaton().getGlobalTests().listIterator());
            doTest(true);
        } else {
            setTestIterator(null);
            scheduleTests(true);
        }
    }

    /**
     * Runs one test and continues from its result callback, so tests run one at a time in list
     * order; it gives up if the automaton stopped, this action is not current, or the iterator was
     * cleared.
     */
    private void doTest(final boolean global) {
        LogWrapper.d(TAG, "DO TEST global = " + global + " action = " + getName());
        if (getEvnetoApplication().isRunningAutomaton() && equals(getAutomaton().getCurrentAction()) && getTestIterator() != null) {
            final Test test = getNextTest();
            if (test == null) {
                runningTests = false;
                return;
            }
            getWebClient().evaluateEvnetoJavascript(test.getCode(), false, new JavaScriptResult() {
                @Override
                public void onResult() {
                    if (!getEvnetoApplication().isRunningAutomaton()) {
                        runningTests = false;
                        return;
                    }
                    if (getTestIterator()==null) {
                        runningTests = false;
                        return;
                    }
                    Boolean result = getBooleanResult();
                    LogWrapper.i(TAG, (global ? "Global test " : "Test ") + test.getUUID() + (result ? " succeeded" : " failed") + " for: " + Action.this.toString());
                    if (result) {
                        getAutomaton().saveTrace(test.getNextAction(), test.getUUID());
                        getAutomaton().changeAction(test.getNextAction(), test.getParams());
                        runningTests = false;
                    } else {
                        if (hasMoreTests()){
                            doTest(global);
                        }else {
                            // Own tests exhausted leads to the global tests; global tests
                            // exhausted forces a reschedule that clears the iterator, waits 100
                            // ms, then queues a pass 300 ms later.
                            if (getTestIterator()!=null){
                                if (global){
                                    scheduleTests(true);
                                    return;
                                }else {
                                    doGlobalTests();
                                    return;
                                }
                            }
                        }
                        runningTests = false;
                    }
                }
            });
        } else {
            runningTests = false;
        }
    }

    /**
     * Requests a pass without interrupting one that is running.
     */
    public void scheduleTests() {
        scheduleTests(false);
    }

    public void scheduleTests(boolean force) {
        // A cancelled Timer cannot schedule again, so a new one replaces it. Without force during a
        // pass, the pending timer is kept: between passes it holds the next pass.
        if (force || !runningTests) {
            testTimer.cancel();
            testTimer.purge();
            testTimer = new Timer();
        }
        LogWrapper.d(TAG, "Schedulling tests, forced = " + force);
        // During a pass, a forced call clears the iterator so any pending callback stops, then
        // retries after 100 ms; the retry finds the iterator null and queues a new pass. Without
        // force it stops here.
        if (runningTests) {
            if (force) {
                if (getTestIterator() != null) {
                    setTestIterator(null);
                    testTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            scheduleTests(true);
                        }
                    }, 100L);
                    return;
                }
            } else {
                return;
            }
        }

        // The pass starts only if the automaton is still running and this action is still current
        // when the timer fires.
        testTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getEvnetoApplication().isRunningAutomaton() && getAutomaton().getCurrentAction() != null && getAutomaton().getCurrentAction().equals(Action.this)) {
                    doTests();
                }
            }
        }, 300L);
    }

    /**
     * When the flag is set, shows a wait message and lets the application deliver the callback;
     * otherwise the callback gets a null result and runs on the current activity's UI thread.
     */
    public void checkAndNotifyPreTransaction(final ResultRunnable<AppResponse> callback) {
        if (notifyPreTransaction) {
            Evneto.showProgressMessage(getString(R.string.wait));
            getEvnetoApplication().notifyPreTransaction(callback);
        } else {
            callback.setResult(null);
            getEvnetoApplication().getCurrentActivity().runOnUiThread(callback);
        }
    }
    @Override
    public String toString(){
        // Gives class name, hex hash code and action name, e.g. Foo@1f2e3d#bar.
        return this.getClass().getSimpleName()+"@"+Integer.toHexString(this.hashCode())+"#"+getName();
    }

}
