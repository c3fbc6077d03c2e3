package com.evneto.android.widgets;

import android.util.Log;

/**
 * Static front for android.util.Log used by the whole app. A null message is logged as "null",
 * since android.util.Log rejects it. The two-argument methods are public and static because
 * KHWebChromeClient looks them up by reflection and invokes them with a null target.
 */
public class LogWrapper {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
