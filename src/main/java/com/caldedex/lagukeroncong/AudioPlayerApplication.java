/*
 * Hands NetworkUtil the application context once, before any activity or service starts.
 */
package com.caldedex.lagukeroncong;

import android.app.Application;

public class AudioPlayerApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtil.setContext(this);
	}
}
