/*
 * Drives a hidden WebView for an automaton: it loads pages, injects the bundled action script with
 * the automaton's parameters, and runs snippets whose results come back through callbacks. The
 * constructor loads a first document; its first page-finish marks the client as set up and swaps
 * in the main WebViewClient. Calls that need the page (loadUrl, setLastAlert,
 * evaluateEvnetoJavascript) re-post themselves on the UI handler until setup is done, and
 * evaluation also waits for a DOM-ready flag. The page reports that flag and parameter changes
 * back through methods exposed to JavaScript under a random bridge name.
 */
package com.evneto.android.automaton;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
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

@TargetApi(Build.VERSION_CODES.KITKAT)
public class WebClientKitkat extends EvnetoContextWrapper implements WebClient {

    private static final String TAG = WebClientKitkat.class.getSimpleName();
    /**
     * Created once in the constructor; every page load and script evaluation goes through this
     * single view.
     */
    private final WebView _webView;
    /**
     * StringBuffer appends are synchronized, so console messages can be added from callbacks while
     * getConsoleLog reads a snapshot.
     */
    private final StringBuffer _consoleMessages;
    private Automaton _automaton;
    /**
     * Volatile because setDomReady is invoked from the JavaScript bridge, which runs off the UI
     * thread, while the UI-thread retry loop reads the flag.
     */
    private volatile boolean _domReady;
    /**
     * Becomes true on the first onPageFinished after construction and is never reset.
     */
    private boolean _settedUp;

    /**
     * Created lazily by getUiHandler.
     */
    Handler uiHandler;

    public WebClientKitkat(Activity currentActivity) {
        super(currentActivity);
        LogWrapper.d(TAG, "NEW WEBCLIENT KITKAT");
        _consoleMessages = new StringBuffer();
        CookieSyncManager.createInstance(currentActivity);
        _webView = new WebView(currentActivity);
        _webView.setWebChromeClient(new KHWebChromeClient(this));

        _webView.getSettings().setLoadsImagesAutomatically(false);
        _webView.getSettings().setBlockNetworkImage(true);
        _webView.getSettings().setBuiltInZoomControls(false);
        _webView.getSettings().setGeolocationEnabled(false);
        _webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        _webView.getSettings().setAppCacheEnabled(true);
        _webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();

        // Dashes become underscores so the name is a valid JavaScript identifier. For example, a
        // UUID like 1a2b-3c gives web_client_1a2b_3c. A random suffix keeps the bridge name
        // unpredictable to page scripts.
        _objectName = "web_client_" + UUID.randomUUID().toString().replace("-", "_");
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.addJavascriptInterface(this, _objectName);
        // This temporary client only marks setup on the first finished load and then hands over to
        // webViewClient. That field is already assigned because instance initializers run before
        // the constructor body.
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogWrapper.i(TAG, "WebClientKitkat is set!");
                _settedUp = true;
                _webView.setWebViewClient(webViewClient);
            }
        });
        // This load exists only to trigger the first onPageFinished, which flips _settedUp.
        _webView.loadData("", "text/html", null);
    }

    public void injectEvnetoJavascript() {
        // Cleared before injection so evaluations wait until the injected poller reports readiness
        // again.
        _domReady = false;
        getUiHandler().post(new Runnable() {
            public void run() {
                try {
                    LogWrapper.i(TAG, "Injecting Evneto Javascript");
                    StringBuilder toExecute = new StringBuilder();
                    toExecute.append(readRawResource(R.raw.actions));
                    toExecute.append("\n");

                    // Parameter values are escaped because each one is placed inside a
                    // single-quoted JavaScript literal.
                    StringBuilder parametersCode = new StringBuilder("console.log('params'); var EvnetoAutomaton = {}; EvnetoAutomaton.params = {};\n");
                    for (Map.Entry<String, String> parameter : _automaton.getParameters().entrySet()) {
                        parametersCode.append(String.format("EvnetoAutomaton.params['%s'] = '%s';\n", escapeJs(parameter.getKey()), escapeJs(parameter.getValue())));
                    }
                    parametersCode.append("EvnetoAutomaton.getParam = function(paramName) { return EvnetoAutomaton.params[paramName]; };\n");
                    // The generated setParam updates the page copy and also forwards the value to
                    // the Java setParam through the bridge object.
                    parametersCode.append(String.format("EvnetoAutomaton.setParam = function(paramName, paramValue) {EvnetoAutomaton.params[paramName] = paramValue; %s.setParam(paramName, paramValue);};\n", _objectName));

                    toExecute.append(parametersCode.toString() + "\n");

                    // Polls document.readyState every 50ms and calls setDomReady(true) once it
                    // matches loaded, complete or interactive, then stops the timer.
                    toExecute.append(String.format("(function() {var DOMLoadTimer = setInterval(function () { if (/loaded|complete|interactive/i.test(document.readyState)) {%s.setDomReady(true);clearInterval(DOMLoadTimer);}},50);} )()\n", _objectName));
                    _webView.evaluateJavascript(toExecute.toString(), null);
                    LogWrapper.i(TAG, "Injected evneto javascript");
                } catch (Throwable e) {
                    LogWrapper.e(TAG, "Could't inject Evneto Javascript", e);
                }
            }
        });

    }

    /**
     * Runs code as the body of a function, so it must use return to produce a value. It retries
     * every 400ms until setup is done and, unless forceEval, until the DOM is ready. It checks
     * that the Evneto object exists, injecting it first if not, and then delivers the JSON-encoded
     * result to javaScriptResult on the UI thread.
     */
    public void evaluateEvnetoJavascript(final String code, final boolean forceEval, final JavaScriptResult javaScriptResult) {
        // Checked on every retry too, so pending retry loops end once the automaton stops.
        if(!getEvnetoApplication().isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        // && binds tighter than ||, so forceEval skips only the DOM-ready wait and never the setup
        // wait.
        if (!isSetup() ||  !_domReady && !forceEval) {
            LogWrapper.i(TAG, "WebClientKitkat not set yet, retrying in 400ms");
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    evaluateEvnetoJavascript(code, forceEval, javaScriptResult);
                }
            }, 400);
            return;
        }
        getUiHandler().post(new Runnable() {
            public void run() {
                _webView.evaluateJavascript(getToEvalString("return typeof Evneto === 'undefined';"), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript returns the result JSON-encoded, so true arrives as
                        // the text true and Boolean.valueOf reads it case-insensitively.
                        if(Boolean.valueOf(value)) {
                            injectEvnetoJavascript();
                            LogWrapper.i(TAG, "Javascript just injected, retrying in 500ms");
                            getUiHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LogWrapper.i(TAG, "Evaluating after break " + code);
                                    // Checked again, since the injection may have failed.
                                    evaluateEvnetoJavascript(code, forceEval, javaScriptResult);
                                }
                            }, 500);
                        } else {
                            getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    LogWrapper.i(TAG, "Evaluating  " + code);
                                    // A snippet that throws yields the string 'undefined' from the
                                    // wrapper rather than a failed callback.
                                    _webView.evaluateJavascript(getToEvalString(code), new ValueCallback<String>() {
                                        @Override
                                        public void onReceiveValue(String value) {
                                            LogWrapper.i(TAG, "Returned " + value);
                                            javaScriptResult.setResultValue(value);
                                            javaScriptResult.onResult();
                                        }
                                    });
                                }});
                        }
                    }
                });
            }
        });

    }

    /**
     * Wraps code in an immediately invoked function so a top-level return works. For example,
     * return top === self; becomes (function() {try {\nreturn top === self;\n} catch (e)
     * {console.warn(e); return 'undefined';}})().
     */
    private String getToEvalString(String code) {
        return String.format("(function() {try {\n%s\n} catch (e) {console.warn(e); return 'undefined';}})()", code);
    }

    // Escapes a value so it can be placed inside a single-quoted javascript string
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and newlines are not
        // doubled again. For example, a\b' becomes a\\b\'.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    public void setAutomaton(Automaton automaton) {
        LogWrapper.d(TAG, "SET AUTOMATON: " + automaton.getType() + " " + automaton.getBankName());
        _automaton = automaton;
        // Without an automaton user agent, the WebView keeps whatever user agent it already has.
        if (automaton.getUserAgent() != null) {
            _webView.getSettings().setUserAgentString(automaton.getUserAgent());
        }
    }

    /**
     * Main client installed after setup; it blocks filtered requests and schedules the current
     * action's tests after each real page load.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            LogWrapper.e(TAG, "SSL ERROR " + error.getUrl() + " " + error.toString());
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view, url);
            // Finishing about:blank is only logged and triggers no tests.
            if (url.equals("about:blank")) {
                LogWrapper.i(TAG, "Finished loading " + url + " for " + _automaton.getCurrentAction().toString() + " and _automaton is stopped.");
                return;
            }

            if(getEvnetoApplication().getCurrentActivity() instanceof FormActionActivity) {
                ((FormActionActivity) getEvnetoApplication().getCurrentActivity()).urlUpdated(url);
            }
            // forceEval is true so the check runs before the DOM-ready flag is set again. Tests
            // are scheduled only when the page reports it is the top window.
            evaluateEvnetoJavascript("return top === self;", true, new JavaScriptResult() {
                //This function will be executed on UiThread
                @Override
                public void onResult() {
                    if (getBooleanResult()) {
                        LogWrapper.d(TAG, "Finished loading " + url + " for " + _automaton.getCurrentAction().toString());
                        // While the application waits for user input, neither the timeline marker
                        // nor the test scheduling happens.
                        if (!getEvnetoApplication().isWaitingForInput()) {
                            getEvnetoApplication().getTimelineTracker().addCustomTimeLineMarker("page-change", url);
                            _automaton.getCurrentAction().scheduleTests(true);
                        }
                    }
                }
            });
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            WebResourceResponse response;
            // A blocked URL gets an empty text/plain body, so the page sees an empty response
            // rather than a failed request. Other URLs go to the default behaviour, which loads
            // them normally.
            if(getEvnetoApplication().shouldInterceptUrl(url)) {
                LogWrapper.d(TAG, "Blocking " + url);
                response = getEmptyWebResourceResponse();
            } else {
                LogWrapper.d(TAG, "Allowing " + url);
                response = super.shouldInterceptRequest(view, url);
            }
            return response;
        }

        private WebResourceResponse getEmptyWebResourceResponse() {
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[]{}));
        }
    };

    @Override
    public void loadUrl(final String address) {
        if(!getEvnetoApplication().isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }

        LogWrapper.d(TAG, "LOADURL: " + address);
        // Loading before setup would race the initial document, so the call is re-posted every
        // 300ms until _settedUp is true.
        if (!isSetup()) {
            LogWrapper.i(TAG, "WebClientKitkat not set yet, retrying in 300ms");
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadUrl(address);
                }
            }, 300);
            return;
        }
        _webView.loadUrl(address);
    }

    @Override
    public void getAlertMessage(JavaScriptResult alert) {
        LogWrapper.d(TAG, "getAlertMessage");
        // Uses forceEval false, so it waits for the DOM-ready flag as well as for setup.
        evaluateEvnetoJavascript("return Evneto.getAlertMessage()", false, alert);
    }

    @Override
    public void getHtml(JavaScriptResult html) {
        LogWrapper.d(TAG, "getHtml");
        evaluateEvnetoJavascript("return Evneto.getHtml()", false, html);
    }

    @Override
    public String getConsoleLog() {
        LogWrapper.d(TAG, "getConsoleLog");
        return _consoleMessages.toString();
    }

    @Override
    public boolean isDomReady() {
        LogWrapper.d(TAG, "isDomReady");
        return _domReady;
    }

    @Override
    public String getUrl() {
        LogWrapper.d(TAG, "getUrl");
        return _webView.getUrl();
    }

    @Override
    public Appendable appendConsole(String javascriptMessage) {
        return _consoleMessages.append(javascriptMessage);
    }

    @Override
    public boolean isSetup() {
        return _settedUp;
    }

    @Override
    public Handler getUiHandler() {
        // new Handler() binds to the looper of the thread that first calls this, so the first call
        // has to come from the UI thread.
        if(uiHandler == null) {
            uiHandler = new Handler();
        }
        return uiHandler;
    }

    @Override
    public void clearLastAlert() {
        setLastAlert("");
    }

    @Override
    public void setLastAlert(final String message) {
        LogWrapper.i(TAG, "Setting last alert to: " + message);
        if(!getEvnetoApplication().isRunningAutomaton()) {
            LogWrapper.i(TAG, "Automaton not running");
            return;
        }
        if (!isSetup()) {
            LogWrapper.i(TAG, "WebClient not set yet, retrying lastAlert in 300ms");
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setLastAlert(message);
                }
            }, 300);
            return;
        }
        LogWrapper.i(TAG, "Setting Evneto.lastAlert");
        // The escaped message is used twice, once in the console log and once as the single
        // element of the Evneto.lastAlert array.
        String escapedMessage = escapeJs(message);
        // forceEval lets the alert be set before the DOM-ready flag returns; the result is
        // ignored.
        evaluateEvnetoJavascript(String.format("console.log('lastAlert: %s'); Evneto.lastAlert = ['%s'];", escapedMessage, escapedMessage), true, new JavaScriptResult() {
            //This function will be executed on UiThread
            public void onResult() {
                //Do nothing
            }
        });
    }

    /**
     * Assigned in the constructor and used both as the bridge name and inside the injected
     * scripts.
     */
    private String _objectName;

    /**
     * Exposed to page JavaScript; the injected readyState poller calls it.
     */
    @JavascriptInterface
    public void setDomReady(boolean ready) {
        LogWrapper.d(TAG, "DOM is ready " + ready);
        _domReady = ready;
    }

    /**
     * Exposed to page JavaScript and called by EvnetoAutomaton.setParam. Each value is stored as a
     * one-element array in the application's global parameters, replacing any earlier value for
     * that name.
     */
    @JavascriptInterface
    public void setParam(String paramName, String paramValue) {
        LogWrapper.d(TAG, "SETPARAM " + paramName + " = " + paramValue);
        getEvnetoApplication().getGlobalParameters().put(paramName, new String[]{paramValue});
    }
}
