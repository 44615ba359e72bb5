/*
 * Asks ConnectivityManager, reached through AudioCacheApp's stored context, whether the active
 * network is connected; this needs AudioCacheApp.onCreate to have run.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtil {
	
	/**
	 * True when the active network is connected.
	 */
	public static final boolean isNetworkAvailable() {
		final ConnectivityManager manager = (ConnectivityManager) AudioCacheApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}
}
