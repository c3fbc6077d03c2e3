/*
 * Routes page events into the app: console messages go both to the Android log and to the web
 * client's console buffer, alerts are recorded on the web client instead of being shown, and load
 * progress goes to the application's progress display.
 */
package com.evneto.android.automaton;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evneto.android.Evneto;
import com.evneto.android.widgets.LogWrapper;

import java.lang.reflect.Method;

class KHWebChromeClient extends WebChromeClient {
	
	private static final String TAG = KHWebChromeClient.class.getSimpleName();
	
	private WebClient webclient;
	
	public KHWebChromeClient(WebClient webclient) {
		this.webclient = webclient;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		try {
			Method method;
			// The log method is chosen by name from the message level: errors go to e, warnings to
			// w, debug to i, and every other level to d.
			switch (consoleMessage.messageLevel()) {
			case ERROR:
				method = LogWrapper.class.getMethod("e", String.class, String.class);
				break;
			case WARNING:
				method = LogWrapper.class.getMethod("w", String.class, String.class);
				break;
			case DEBUG:
				method = LogWrapper.class.getMethod("i", String.class, String.class);
				break;
			default:
				method = LogWrapper.class.getMethod("d", String.class, String.class);
				break;
			}

			method.invoke(null, TAG, "********************************************************************************");
			method.invoke(null, TAG, String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.messageLevel().toString()));
			method.invoke(null, TAG, "* " + consoleMessage.message());
			method.invoke(null, TAG, "********************************************************************************");
		} catch (Exception e) {
			LogWrapper.w(TAG, "Error invoking Android console");
		}
		
		webclient.appendConsole("********************************************************************************\n");
		webclient.appendConsole(String.format("* WEBPAGE CONSOLE: %s ( line %d ) %s\n", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.messageLevel().toString()));
		webclient.appendConsole(String.format("* %s \n", consoleMessage.message()));
		webclient.appendConsole("********************************************************************************\n");
		
		return true;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		webclient.setLastAlert(message);
		// Confirming at once lets the page script continue without a dialog, and returning true
		// tells WebView the alert was handled.
		result.confirm();
		return true;
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		
		LogWrapper.d(TAG, "PROGRESS " + newProgress);
		Evneto.updateProgress(newProgress);
	}
	
}
