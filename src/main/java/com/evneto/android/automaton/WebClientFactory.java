package com.evneto.android.automaton;

import android.app.Activity;
import android.os.Build;

public class WebClientFactory {
	
	public static WebClient getInstance(Activity activity) {
		// From KitKat up the KitKat client is used, below it the Jelly Bean one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return new WebClientKitkat(activity);
		} else {
			return new WebClientJellyBean(activity);
		}
	}

}
