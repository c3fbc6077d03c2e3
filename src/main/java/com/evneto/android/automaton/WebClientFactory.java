package com.evneto.android.automaton;

import android.app.Activity;
import android.os.Build;

public class WebClientFactory {
	
	public static WebClient getInstance(Activity activity) {
		// API level 19 is KitKat. From there up the KitKat client is used, below it the Jelly Bean
		// one.
		if (Build.VERSION.SDK_INT >= 19) {
			return new WebClientKitkat(activity);
		} else {
			return new WebClientJellyBean(activity);
		}
	}

}
