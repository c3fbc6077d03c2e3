package com.evneto.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evneto.android.automaton.Action;
import com.evneto.android.automaton.FormAction;
import com.evneto.android.automaton.JavaScriptAction;
import com.evneto.android.widgets.LogWrapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Connectivity checks. The socket tests block for up to CONNECT_TIMEOUT, so they belong off the UI
 * thread.
 */
public class NetworkTester {

	private static final String TAG = "NetworkTester";
	/** Address and port that ReachGoogleTest connects to; a test points them at this machine. */
	public static byte[] GOOGLE_DNS_IP = { 8, 8, 8, 8 };
	public static int GOOGLE_DNS_PORT = 53;

	// milliseconds = 5s;
	private static final int CONNECT_TIMEOUT = 5000;

	/** Tests if there is an active, available and connected network */
	public static boolean BasicNetworkTest(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Reflects only the device's own network state, not whether any remote host can be
		// reached.
		return (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected());
	}

	/** Tests if google dns is reachable */
	public static boolean ReachGoogleTest() {
		boolean connected;
		try {
			// Port 53 is DNS. A TCP connect there tests reachability without sending a query.
			// getByAddress does no lookup, so it fails only on a wrong-length array.
			InetSocketAddress socketAddress = new InetSocketAddress(InetAddress.getByAddress(GOOGLE_DNS_IP), GOOGLE_DNS_PORT);
			connected = CanConnect(socketAddress);
		} catch (UnknownHostException x) {
			LogWrapper.e(TAG, "Couldn't reach Google!", x);
			connected = false;
		}
		return connected;
	}

	/** Tests if a bank server is reachable */
	public static boolean BankResponseTest(String url) {
		URL website;
		try {
			website = new URL(url);
		} catch (MalformedURLException e) {
			LogWrapper.e(TAG, "Couldn't connect to bank!", e);
			return false;
		}
		// A URL without an explicit port uses its protocol's default, for example 443 for https.
		int port = website.getPort() != -1 ? website.getPort() : website.getDefaultPort();
		// The host name is resolved here. If it cannot be resolved, connect throws and the test
		// returns false.
		InetSocketAddress socketAddress = new InetSocketAddress(website.getHost(), port);
		return CanConnect(socketAddress);
	}

	/** For JavaScript and form actions, tells whether the page DOM is ready; other actions always pass */
	public static boolean RealTimeoutTest(Action action) {
		if (action instanceof JavaScriptAction || action instanceof FormAction) {
			// Only JavaScript and form actions wait on the page, so every other action passes.
			return action.getWebClient().isDomReady();
		}
		return true;
	}

	/**
	 * Any IOException, such as a timeout, a refusal or an unresolved host, yields false. The
	 * socket is closed on every path.
	 */
	private static boolean CanConnect(InetSocketAddress socketAddress) {
		try {
			Socket socket = new Socket();
			try {
				socket.connect(socketAddress, CONNECT_TIMEOUT);
				return socket.isConnected();
			} finally {
				socket.close();
			}
		} catch (IOException e) {
			LogWrapper.e(TAG, "Couldn't connect to " + socketAddress, e);
			return false;
		}
	}

}
