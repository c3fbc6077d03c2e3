/*
 * Operations the automaton needs from a web view wrapper: loading pages, injecting and evaluating
 * script through JavaScriptResult callbacks, tracking the last alert and the console log, and
 * reporting readiness.
 */
package com.evneto.android.automaton;

import android.os.Handler;

public interface WebClient {

	void injectEvnetoJavascript();
	void setAutomaton(Automaton automaton);
	void loadUrl(String url);
	Handler getUiHandler();
	void evaluateEvnetoJavascript(final String code, boolean force, JavaScriptResult javaScriptResult);
	void getAlertMessage(JavaScriptResult javaScriptResult);
	void clearLastAlert();
	void setLastAlert(String message);
	Appendable appendConsole(String string);
	String getUrl();
	String getConsoleLog();
	void getHtml(JavaScriptResult javaScriptResult);
	boolean isDomReady();
	boolean isSetup();

}
