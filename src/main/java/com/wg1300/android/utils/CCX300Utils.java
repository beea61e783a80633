/*
 * Screen-size helpers that classify large displays and restrict smaller ones to portrait.
 */
package com.wg1300.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

public class CCX300Utils {

	public static boolean isScreenXLarge(Context context) {        
        // A masked size of 3 or more, SCREENLAYOUT_SIZE_LARGE or SCREENLAYOUT_SIZE_XLARGE, returns
        // true.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)>= 3;
	}
    
	public static void setPortraitOrientationEnabled(Activity activity) {
		// Large and xlarge screens keep their current requested orientation.
		if(CCX300Utils.isScreenXLarge(activity)) {
        } else {
        	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
	}
}
