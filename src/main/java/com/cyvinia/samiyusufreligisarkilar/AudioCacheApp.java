/*
 * Stores the application context in a static field when the process starts; getContext returns
 * null until onCreate has run.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the code that is handed none: NetworkUtil and AudioCacheMap.
 */
public class AudioCacheApp extends Application {
	
	private static Context context;
	
	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}
	
	static Context getContext() {
		return context;
	}
}
