/*
 * Reduces the active network reported by ConnectivityManager to a small code, which
 * UIHelper.IsNetAvailable only compares with 0.
 */
package com.wg1300.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetInfo {

	/**
	 * Type of the active network: 0 when none is connected, 4 Wi-Fi, 5 Ethernet, 6 any other.
	 */
	public static int checkNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, so both no network and
		// a network that is not yet connected give 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return 4;
		case ConnectivityManager.TYPE_ETHERNET:
			return 5;
		default:
			return 6;
		}
	}
}
