/*
 * Runs an automaton's page steps in a WebView it creates. The constructor configures the view and
 * loads an empty page, and the first time that page finishes the client is marked as set up and
 * the client that handles page loads and request blocking is swapped in. Script runs by loading
 * javascript: URLs. Answers come back through this object, which is exposed to the page under a
 * name unique to each instance, and each answer finds its waiting callback by hash code in a map
 * that resultsLock guards. Calls that arrive before setup, before the DOM ticker reports, or
 * before the injected script exists are retried on the UI handler after a short delay.
 */
package com.evneto.android.automaton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evneto.android.R;
import com.evneto.android.activities.FormActionActivity;
import com.evneto.android.widgets.LogWrapper;

import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.UUID;

/**
 * JavaScript execution and state management around a WebView.
 */
public class WebClientJellyBean extends EvnetoContextWrapper implements WebClient
{
    private static final String TAG="WebClientJellyBean";

    /**
     * Guards results, which gets an entry when an evaluation is queued and loses it in
     * setJavaScriptResult, a bridge method the WebView calls on its own thread rather than the UI
     * thread.
     */
    private Object resultsLock = new Object();
    /** A WebView for communicating to and from JavaScript. */
    private WebView webView;
    /** The Automaton driven by this client. */
    private Automaton automaton;
    /** Whether the WebView is setup yet or not. */
    private boolean isSetup = false;
    /** Whether the DOM is ready or not. */
    private volatile boolean domReady = false;
    /** A thread handler to ensure all automaton WebView calls and state settings happen on UI thread. */
    private Handler uiHandler = new Handler();
    /** Pending JavaScript result callbacks, keyed by their hash code. */
    private SparseArray<JavaScriptResult> results;
    /** Events on the WebView. */
    private WebViewClient webViewClient = new WebViewClient()
    {
        /** When a top frame has finished loading, records the page change and schedules the current action's tests. */
        @Override
        public void onPageFinished(WebView view, final String url)
        {
            super.onPageFinished(view, url);
            // Loading about:blank is treated as the stopped state: it is only logged, with no URL
            // update and no tests, though the log line still needs a current action.
            if (url.equals("about:blank"))
            {
                LogWrapper.i(TAG, "Finished loading " + url + " for " + automaton.getCurrentAction().toString() +
                        " and automaton is stopped.");
                return;
            }
            // The URL is passed on only when the foreground activity is a FormActionActivity;
            // other activities get nothing.
            if (getEvnetoApplication().getCurrentActivity() instanceof FormActionActivity)
            {
                ((FormActionActivity)getEvnetoApplication().getCurrentActivity()).urlUpdated(url);
            }
            //Only apply to top frames!
            evaluateEvnetoJavascript("return top === self", true, new JavaScriptResult()
            {
                @Override
                public void onResult()
                {
                    // The frame check was forced, so it runs once the client is set up without
                    // waiting for the DOM ticker; frame loads report false here and are ignored.
                    boolean isTop = getBooleanResult();
                    if (isTop)
                    {
                        LogWrapper.i(TAG, "Finished loading " + url + " for " + automaton.getCurrentAction().toString());
                        // While the application waits for user input, neither the page-change
                        // marker nor the test run happens, so such loads are only logged.
                        if (!getEvnetoApplication().isWaitingForInput())
                        {
                            getEvnetoApplication().getTimelineTracker().addCustomTimeLineMarker("page-change", url);
                            automaton.getCurrentAction().scheduleTests(true);
                        }
                    }
                }
            });
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            WebResourceResponse response;
            // Blocked URLs get an empty plain-text body in place of the network response; for the
            // rest the base WebViewClient returns null, which lets the WebView fetch the resource
            // itself.
            if (getEvnetoApplication().shouldInterceptUrl(url))
            {
                LogWrapper.d(TAG, "Blocking " + url);
                response = getEmptyWebResourceResponse();
            }
            else
            {
                LogWrapper.d(TAG, "Allowing " + url);
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private WebResourceResponse getEmptyWebResourceResponse()
        {
            // A new zero-length stream is built for each blocked request, since the WebView
            // consumes the stream it is given.
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
    };
    /**
     * Random for each instance; getName turns it into the global name used by the bridge and the
     * injected scripts, so several clients do not collide.
     */
    private String id;
    /**
     * Console text kept for the life of the client; appendConsole adds to it with no separator and
     * getConsoleLog returns all of it.
     */
    private StringBuffer consoleMessages = new StringBuffer();

    /**
     * Creates a new instance.
     *
     * @param base A context from which to base this context
     */
    public WebClientJellyBean(Activity base)
    {
        super(base);
        // The sync manager must exist before getInstance is called on it after the cookie clear
        // below.
        CookieSyncManager.createInstance(base);
        webView = new WebView(base);
        webView.setWebChromeClient(new KHWebChromeClient(this));
        // Images are neither loaded nor fetched from the network; the app cache is on and kept
        // under the application's cache directory.
        webView.getSettings().setLoadsImagesAutomatically(false);
        webView.getSettings().setBlockNetworkImage(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setGeolocationEnabled(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        // All cookies are removed and synced at construction, so a new client starts with no
        // earlier session; the cookie manager is process-wide, so this clears them for every
        // WebView in the app.
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        results = new SparseArray<JavaScriptResult>();
        // Set before setupWebView, because getName depends on it when the bridge is registered.
        id = UUID.randomUUID().toString();
        setupWebView();
    }

    /** Escapes a value for use inside a single-quoted JavaScript string literal. */
    private static String escapeJavascript(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added by the later replacements
        // are not doubled again; for example it's becomes it\'s and a newline becomes the two
        // characters \n. A null input returns null, which String.format later writes as the word
        // null.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    public void injectEvnetoJavascript()
    {
        LogWrapper.i(TAG, "Trying to inject Evneto Javascript");
        // Reset before posting, so from this call on, non-forced evaluations wait until the new
        // ticker reports readiness.
        domReady = false;
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    LogWrapper.i(TAG, "Injecting Evneto Javascript");
                    // The three loads run in order: the actions script, then the parameter object,
                    // then the readiness ticker.
                    webView.loadUrl(String.format("javascript:%s", readRawResource(R.raw.actions)));
                    StringBuilder parametersCode = new StringBuilder();
                    // EvnetoAutomaton is recreated each time, so an earlier injection's params are
                    // replaced by the automaton's current parameters.
                    parametersCode.append("console.log('params'); var EvnetoAutomaton = {}; EvnetoAutomaton.params = {};\n");
                    for (Map.Entry<String, String> parameter : automaton.getParameters().entrySet())
                    {
                        parametersCode.append(String.format("EvnetoAutomaton.params['%s'] = '%s';\n",
                                escapeJavascript(parameter.getKey()), escapeJavascript(parameter.getValue())));
                    }
                    parametersCode.append("EvnetoAutomaton.getParam = function(paramName) { return EvnetoAutomaton.params[paramName]; };");
                    // setParam in the page updates the local copy and forwards the pair through
                    // the bridge, where it lands in the application's global parameters.
                    parametersCode.append(String.format(
                            "EvnetoAutomaton.setParam = function(paramName, paramValue) {" +
                                    "EvnetoAutomaton.params[paramName] = paramValue; %s.setParam(paramName, paramValue);" +
                                    "}", getName()));
                    webView.loadUrl(String.format("javascript:%s", parametersCode.toString()));
                    LogWrapper.i(TAG, "Injecting DOMTicker");
                    // The ticker polls document.readyState every 50 ms; once it matches loaded,
                    // complete or interactive, it reports true through setDomReady and stops.
                    webView.loadUrl(String.format("javascript:(function() {" +
                            "var DOMLoadTimer = setInterval(" +
                            "function () {" +
                            "if (/loaded|complete|interactive/i.test(document.readyState)) {" +
                            "%s.setDomReady(true);" +
                            "clearInterval(DOMLoadTimer);" +
                            "}" +
                            "}," +
                            "50);" +
                            "} )()", getName()));
                    LogWrapper.i(TAG, "Injected DOMTicker");
                }
                catch (Throwable e)
                {
                    // A failure, such as reading the raw resource, is only logged; domReady then
                    // stays false, so non-forced evaluations keep retrying.
                    LogWrapper.e(TAG, "Could't inject Evneto Javascript", e);
                }
            }
        });
    }

    public WebView getWebView()
    {
        return webView;
    }

    /**
     * Only the field changes: the new view gets none of the settings, bridge or clients that the
     * constructor applied.
     */
    public void setWebView(WebView webView)
    {
        this.webView = webView;
    }

    public Automaton getAutomaton()
    {
        return automaton;
    }

    /**
     * Sets the automaton and applies its user agent to the WebView, if it has one.
     *
     * @param automaton the automaton to drive
     */
    @Override
    public void setAutomaton(Automaton automaton)
    {
        this.automaton = automaton;
        // A null user agent keeps the WebView's default.
        if (automaton.getUserAgent() != null)
        {
            webView.getSettings().setUserAgentString(automaton.getUserAgent());
        }
    }

    /** Setups default WebView preferences and client. */
    private void setupWebView()
    {
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered under getName; on newer platforms only methods marked
        // JavascriptInterface can be reached from the page.
        webView.addJavascriptInterface(this, getName());
        // The first page finish, from the empty page loaded below, marks the client as set up and
        // installs the real webViewClient, so that load never reaches test scheduling.
        WebViewClient empty = new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, final String url)
            {
                super.onPageFinished(view, url);
                LogWrapper.i(TAG, "WebClientJellyBean is set!");
                isSetup = true;
                webView.setWebViewClient(webViewClient);
            }
        };
        webView.setWebViewClient(empty);
        // An empty HTML page is loaded only to trigger that first finish; the registered bridge
        // becomes visible to script with this load.
        webView.loadData("", "text/html", null);
    }

    @Override
    public void loadUrl(final String address)
    {
        // Calls are dropped while no automaton runs; until setup, the call posts itself again
        // every 400 ms, and each retry checks running again, so stopping ends the loop.
        if (!getEvnetoApplication().isRunningAutomaton())
        {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        else if (!isSetup)
        {
            LogWrapper.i(TAG, "WebClientJellyBean not set yet, retrying in 400ms");
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadUrl(address);
                }
            }, 400);
        }
        else
        {
            webView.loadUrl(address);
        }
    }

    @Override
    public void evaluateEvnetoJavascript(final String code, final boolean force, final JavaScriptResult result)
    {
        if (!getEvnetoApplication().isRunningAutomaton())
        {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        else if (!isSetup || (!domReady && !force))
        {
            LogWrapper.i(TAG, "WebClientJellyBean not set yet, retrying in 300ms");
            uiHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    evaluateEvnetoJavascript(code, force, result);
                }
            }, 300);
            return;
        }

        // Before running the code, the page is asked whether the Evneto global is missing; if it
        // is, the scripts are injected and the whole call, checks included, is repeated after 500
        // ms.
        evaluateJavaScript("return typeof Evneto === 'undefined'", new JavaScriptResult()
        {
            @Override
            public void onResult()
            {
                if (getBooleanResult())
                {
                    injectEvnetoJavascript();
                    LogWrapper.i(TAG, "Javascript just injected, retrying in 500ms");
                    uiHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LogWrapper.i(TAG, "Evaluating after the break");
                            // Checked again, since the injection may have failed.
                            evaluateEvnetoJavascript(code, force, result);
                        }
                    }, 500);
                }
                else
                {
                    LogWrapper.i(TAG, "Evaluating with no break");
                    evaluateJavaScript(code, result);
                }
            }
        });
    }

    /**
     * Code runs in two round trips. First the page reports whether JSON.stringify exists, and
     * json2 is loaded if it does not; then the code runs and its stringified value is sent to the
     * caller's callback. Both callbacks are keyed by hashCode and stored before their script
     * loads, so the bridge can find them.
     */
    private void evaluateJavaScript(final String code, final JavaScriptResult result)
    {
        synchronized (resultsLock)
        {
            results.put(result.hashCode(), result);
        }
        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                JavaScriptResult stringifyResult = new JavaScriptResult()
                {
                    @Override
                    public void onResult()
                    {
                        // The answer arrives on the bridge thread, so the WebView work is posted
                        // back to the UI handler.
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if (!getBooleanResult())
                                {
                                    LogWrapper.i(TAG, "JSON.stringify not found! Injecting json2.js");
                                    try
                                    {
                                        webView.loadUrl(String.format("javascript:%s", readRawResource(R.raw.json2)));
                                    }
                                    catch (Throwable e)
                                    {
                                        LogWrapper.e(TAG, "Can't load custom JSON", e);
                                    }
                                }
                                // The code is wrapped as a function body so it may use return, and
                                // a thrown error is logged with console.warn and gives undefined.
                                // For example, return top === self sends {"result":true}, while
                                // undefined is dropped by JSON.stringify and sends {}.
                                webView.loadUrl(String.format("javascript:%s.setJavaScriptResult(%d, JSON.stringify({'result': (function() {try {\n%s\n} catch (e) {console.warn(e); return undefined;}})()}))",
                                        getName(), result.hashCode(), code));
                            }
                        });
                    }
                };
                synchronized (resultsLock)
                {
                    results.put(stringifyResult.hashCode(), stringifyResult);
                }
                // The reply is a string built in the page, either {result: true} or {result:
                // false}, depending on whether JSON.stringify is available.
                webView.loadUrl(String.format("javascript:%s.setJavaScriptResult(%d, " +
                                "'{result: ' + (typeof JSON !== 'undefined' && typeof JSON.stringify === 'function') + '}')",
                        getName(), stringifyResult.hashCode()));
            }
        });
    }

    @JavascriptInterface
    public void setJavaScriptResult(int resultIdentifier, String resultCode)
    {
        // The callback is taken out under the lock, so each stored callback fires at most once;
        // setResult and onResult then run on the bridge thread outside the lock.
        JavaScriptResult result;
        synchronized (resultsLock)
        {
            result = results.get(resultIdentifier);
            results.delete(resultIdentifier);
        }
        result.setResult(resultCode);
        result.onResult();
    }

    @Override
    public void getHtml(final JavaScriptResult result)
    {
        // This getter and the two below call functions of the injected Evneto script, and none is
        // forced, so each waits for the DOM ticker.
        evaluateEvnetoJavascript("return Evneto.getHtml()", false, result);
    }

    public void getJavascriptVariables(JavaScriptResult result)
    {
        evaluateEvnetoJavascript("return Evneto.getJavascriptVariables()", false, result);
    }

    @Override
    public void getAlertMessage(JavaScriptResult result)
    {
        evaluateEvnetoJavascript("return Evneto.getAlertMessage()", false, result);
    }

    private String getName()
    {
        // Hyphens become underscores so the name is a valid JavaScript identifier; for example, an
        // id of a-b gives web_client_a_b.
        return ("web_client_" + id).replace("-","_");
    }

    @Override
    public boolean isDomReady()
    {
        return domReady;
    }

    @Override
    public String getUrl()
    {
        // Reads the WebView's current URL, not the one last passed to loadUrl.
        return getWebView().getUrl();
    }

    @Override
    public Appendable appendConsole(String message)
    {
        return consoleMessages.append(message);
    }

    @Override
    public boolean isSetup()
    {
        return isSetup;
    }

    @Override
    public Handler getUiHandler()
    {
        return uiHandler;
    }

    @Override
    public void clearLastAlert()
    {
        // Clears by storing an empty message through setLastAlert, so the same running and setup
        // checks apply.
        setLastAlert("");
    }

    @Override
    public void setLastAlert(final String message)
    {
        LogWrapper.i(TAG, "Setting last alert to " + message);
        if (!getEvnetoApplication().isRunningAutomaton())
        {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        else if (!isSetup())
        {
            LogWrapper.i(TAG, "WebClient not set yet, retrying lastAlert in 300ms");
            getUiHandler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    setLastAlert(message);
                }
            }, 300);
            return;
        }
        else
        {
            // The message is escaped once and placed twice, in the console line and as the only
            // element of Evneto.lastAlert; for example, Don't becomes Don\'t. The evaluation is
            // forced to skip the DOM wait, and its callback is empty because only the side effect
            // matters.
            String escapedMessage = escapeJavascript(message);
            evaluateEvnetoJavascript(String.format("console.log('lastAlert: %s'); Evneto.lastAlert = ['%s'];", escapedMessage, escapedMessage), true,
                    new JavaScriptResult() {@Override public void onResult(){}});
        }
    }

    @JavascriptInterface
    public void setDomReady(boolean status)
    {
        LogWrapper.i(TAG, "DOM is ready now");
        // The value is stored as given, so a call with false makes non-forced evaluations wait
        // again.
        domReady = status;
    }

    @JavascriptInterface
    public void setParam(String param, String value)
    {
        LogWrapper.i(TAG, "Param set");
        // Each value is wrapped in a one-element array and replaces any earlier value under the
        // same name.
        getEvnetoApplication().getGlobalParameters().put(param, new String[]{value});
    }

    @Override
    public String getConsoleLog()
    {
        // Returns every message appended since construction; the buffer is never cleared.
        return consoleMessages.toString();
    }
}
