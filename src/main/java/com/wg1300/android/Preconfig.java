/*
 * Shows the settings screen loaded from R.xml.config and provides static helpers that read and
 * write device settings in the app's default SharedPreferences. Clicking the smartConfig entry
 * opens Smartcfg and closes this screen. Launcher and Smartcfg read and write the keys mac_addr,
 * setting_dev_ip and setting_host_ip through these helpers.
 */
package com.wg1300.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preconfig extends PreferenceActivity {
	private Preference smartConfig;
	private Preference wifiConfig;
	
	/**
	 * Public and static; Launcher assigns its application context here before starting this
	 * screen.
	 */
	public static Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.config);

		smartConfig = getPreferenceManager().findPreference("smartConfig");

		// The listener is attached only if R.xml.config defines the smartConfig key.
		if (smartConfig != null) {
			smartConfig
					.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference arg0) {

							Intent confIntent = new Intent(Preconfig.this,
									Smartcfg.class);
							startActivity(confIntent);

							// Finishing this screen means leaving Smartcfg returns to Launcher,
							// not to these settings.
							Preconfig.this.finish();
							return true;
						}
					});
		}
		
	}

	public static String getMac(Context context) {
		final String strItem = "mac_addr";
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String serialStr = sp.getString(strItem, "");
		return serialStr;
	}

	public static void setMac(Context context, String str) {
		final String strItem = "mac_addr";
		saveString(context, strItem, str);
	}

	public static String getHostIp(Context con) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		// Falls back to a fixed default address when the key has never been written; getDeviceIp
		// does the same.
		String ip = sp.getString("setting_host_ip", "192.168.1.51");
		return ip;
	}

	public static String getDeviceIp(Context con) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		String ip = sp.getString("setting_dev_ip", "192.168.1.51");
		return ip;
	}

	public static boolean getTransparent(Context con) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
		boolean bTransparent = sp.getBoolean("transparent", false);
		return bTransparent;
	}

	public static void setDeviceIp(Context context, String ip) {
		saveString(context, "setting_dev_ip", ip);
	}

	public static void setHostIp(Context context, String ip) {
		saveString(context, "setting_host_ip", ip);
	}

	private static void saveString(Context context, String strItem, String strItemText) {
		SharedPreferences setting = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor save = setting.edit();
		save.putString(strItem, strItemText);
		// commit writes synchronously and blocks the calling thread until the value is stored.
		// Smartcfg calls setMac from a background task.
		save.commit();
	}

}
