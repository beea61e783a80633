/*
 * Static helpers for an activity's window, the display size in pixels taken from the resources'
 * DisplayMetrics, and a network check that counts any NetInfo code except 0 as available.
 */
package com.wg1300.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class UIHelper {

	// Called before setContentView: no title bar, full-screen window.
	public static void setFullScreen(Activity activity) {
		// requestWindowFeature throws an AndroidRuntimeException once content has been added, so
		// this call cannot come after setContentView.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static boolean IsNetAvailable(Context context) {
		return NetInfo.checkNetworkType(context) != 0;
	}
}
