package com.nortetia.flyme.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * Returns null when no network is active; both callers report false in that case.
	 */
	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo ni = getActiveNetworkInfo(context);
		return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
	};

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo network = getActiveNetworkInfo(context);
		return network != null ? network.isAvailable() : false;
	}
}
