/*
 * Answers whether the device has a connected network, using an application context that setContext
 * must store before isAvailable is first called.
 */
package com.caldedex.lagukeroncong;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	private static Context appContext;

	private NetworkUtil() {
	}

	/**
	 * Called by the application in onCreate.
	 */
	static void setContext(Context context) {
		// Keeping the application context rather than the caller's avoids holding an activity in a
		// static field.
		appContext = context.getApplicationContext();
	}

	/**
	 * Whether a network is connected.
	 */
	public static boolean isAvailable() {
		ConnectivityManager manager =
			(ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		return info != null && info.isConnected();
	}
}
