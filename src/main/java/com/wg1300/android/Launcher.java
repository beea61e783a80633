/*
 * Shows the start screen with three buttons and starts a background device search through the
 * shared ServiceManager, once on create and again on each resume. Launcher registers itself as the
 * ServiceManager callback. When a searched device reports the MAC address that Smartcfg saved in
 * preferences, its IP is stored as the device IP through Preconfig. The local and remote buttons
 * each show one of two bottom pop-up windows, closing the other first, and the setup button opens
 * the Preconfig screen. Background tasks are started by posting a message to the handler rather
 * than directly.
 */
package com.wg1300.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.wg1300.android.utils.NetInfo;
import com.wg1300.android.utils.ServiceManager;
import com.wg1300.android.utils.ServiceManagerCallBack;
import com.wg1300.android.utils.UIHelper;

public class Launcher extends Activity implements ServiceManagerCallBack {

	private static final String TAG = "Launcher";
	private final int MSG_INIT_TASK = 1;
	private final int MSG_SEARCH_SOCKET = 2;

	private ProgressDialog progressDialog;

	private InitTask initTask;
	private Context context;

	private TextMsgWindow textMsgWindow;
	private TextMsgWindow1 textMsgWindow1;

	private Button btnLocal;
	private Button btnRemote;
	private Button btnSetup;
	private String macStr;

	/**
	 * Read once in onCreate through NetInfo; SearchSocket reads it on its worker thread to decide
	 * whether to search.
	 */
	private int nCurNetType;

	private SearchSocket searchSocket;

	private ServiceManager serviceManager;

	@Override
	public void onRecvData(byte[] inText, int nlen) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		UIHelper.setFullScreen(this);

		setContentView(R.layout.splash);

		context = this.getApplicationContext();

		initViews();
		initData();
		initListeners();
		// This runs after initData has already posted the search message. It still works because
		// the handler runs that message only after onCreate returns, and by then nCurNetType holds
		// the real type.
		nCurNetType = NetInfo.checkNetworkType(context);
	}

	/**
	 * Re-registers this activity as the ServiceManager callback, reloads the saved MAC in case
	 * Smartcfg changed it, and starts another search. On first start both onCreate and onResume
	 * post a search, so two SearchSocket tasks start. Any open pop-up is dismissed and dropped, so
	 * the next button press builds a new one.
	 */
	protected void onResume() {
		super.onResume();
		serviceManager = ServiceManager.getServiceManager(context);
		serviceManager.setServiceManagerCallBack(this);

		macStr = Preconfig.getMac(this);
		System.out.println("---macStr---" + macStr);

		Message msg = new Message();
		msg.what = MSG_SEARCH_SOCKET;
		handler.sendMessage(msg);

		if (textMsgWindow != null) {
			textMsgWindow.dismiss();
			textMsgWindow = null;
		}

		if (textMsgWindow1 != null) {
			textMsgWindow1.dismiss();
			textMsgWindow1 = null;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Both orientations reload the same layout. setContentView creates new buttons, so
		// initViews and initListeners must run again or the fields would point at detached views
		// with no listeners. initData is not repeated, so no new search starts here.
		int mCurrentOrientation = getResources().getConfiguration().orientation;

		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) {

			setContentView(R.layout.splash);
			initViews();
			initListeners();

		} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			setContentView(R.layout.splash);
			initViews();
			initListeners();

		}

		super.onConfigurationChanged(newConfig);
	}

	private void initViews() {

		btnLocal = (Button) this.findViewById(R.id.btnLocal);
		btnRemote = (Button) this.findViewById(R.id.btnRemote);
		btnSetup = (Button) this.findViewById(R.id.btnSetup);

		serviceManager = ServiceManager.getServiceManager(context);
		serviceManager.setServiceManagerCallBack(this);

	}

	private void initData() {

		macStr = Preconfig.getMac(this);
		System.out.println("---macStr---" + macStr);

		Message msg = new Message();
		msg.what = MSG_SEARCH_SOCKET;
		handler.sendMessage(msg);
	}

	private void initListeners() {

		btnLocal.setOnClickListener(btnLocal_Click);

		btnRemote.setOnClickListener(btnRemote_Click);

		btnSetup.setOnClickListener(btnSetup_Click);
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so the tasks it
	 * starts are executed from the UI thread, as AsyncTask requires.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_INIT_TASK:
				initTask = new InitTask();
				initTask.execute();
				break;

			case MSG_SEARCH_SOCKET:
				searchSocket = new SearchSocket();
				searchSocket.execute();

				break;
			default:
				break;
			}

		}
	};

	private View.OnClickListener btnLocal_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (textMsgWindow1 != null) {
				textMsgWindow1.dismiss();
				textMsgWindow1 = null;
			}

			// The window is built once at full screen size and reused until Back or the other
			// button drops it.
			if (textMsgWindow == null) {
				textMsgWindow = new TextMsgWindow(Launcher.this,
						UIHelper.getScreenWidth(context),
						UIHelper.getScreenHeight(context));
			}

			// 设置显示模式
			TextMsgWindow.nRemoteMode = 0;

			// Focus is enabled and applied before showing so the window can take key input. The
			// content view also needs focus in touch mode, or the Back key listener below never
			// fires.
			textMsgWindow.setFocusable(true);
			textMsgWindow.update();

			textMsgWindow.setAnimationStyle(R.style.popwindowAnimStyle);
			textMsgWindow.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);

			textMsgWindow.getContentView().setFocusable(true);
			textMsgWindow.getContentView().setFocusableInTouchMode(true);
			textMsgWindow.getContentView().setOnKeyListener(
					new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								// Nulling the field makes the next Local click create a fresh
								// window.
								textMsgWindow.dismiss();
								textMsgWindow = null;

								// return true后则后续其他该事件将不被执行
								return true;
							} else {
								return false;
							}
						}
					});

		}
	};

	private View.OnClickListener btnRemote_Click = new View.OnClickListener() {

		public void onClick(View v) {

			// Only one pop-up is open at a time, so the local window is closed before the remote
			// one is shown.
			if (textMsgWindow != null) {
				textMsgWindow.dismiss();
				textMsgWindow = null;
			}

			if (textMsgWindow1 == null) {
				textMsgWindow1 = new TextMsgWindow1(Launcher.this,
						UIHelper.getScreenWidth(context),
						UIHelper.getScreenHeight(context));
			}

			// nRemoteMode is static, so it applies to every TextMsgWindow1 instance and is set
			// again before each show.
			TextMsgWindow1.nRemoteMode = 1;

			textMsgWindow1.setFocusable(true);
			textMsgWindow1.update();

			textMsgWindow1.setAnimationStyle(R.style.popwindowAnimStyle);
			textMsgWindow1.showAtLocation(v.getRootView(), Gravity.BOTTOM, 0, 0);

			textMsgWindow1.getContentView().setFocusable(true);
			textMsgWindow1.getContentView().setFocusableInTouchMode(true);
			textMsgWindow1.getContentView().setOnKeyListener(
					new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								textMsgWindow1.dismiss();
								textMsgWindow1 = null;

								// return true后则后续其他该事件将不被执行
								return true;
							} else {
								return false;
							}
						}
					});

		}
	};

	private View.OnClickListener btnSetup_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent confIntent = new Intent(Launcher.this, Preconfig.class);
			// The static field is assigned before startActivity, so it is already set when
			// Preconfig starts; it gets the application context, not this activity.
			Preconfig.context = context;
			startActivity(confIntent);

		}
	};

	private class InitTask extends AsyncTask<String, Integer, byte[]> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected byte[] doInBackground(String... params) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			// This blocking exchange stays off the main thread. WifiInfo.getIpAddress gives the
			// phone's IPv4 address as an int.
			byte[] result = WProtocol.BroadcastFirstPackage(ipAddress);
			return result;
		}

		@Override
		protected void onPostExecute(byte[] result) {

			if (result != null) {
				// Bytes 3 to 6 of the reply become the four octets of the device address, so
				// result needs at least seven bytes. & 0xFF turns Java's signed byte into 0..255;
				// for example, byte -64 becomes 192.
				int nIp1 = result[3] & 0xFF;
				int nIp2 = result[4] & 0xFF;
				int nIp3 = result[5] & 0xFF;
				int nIp4 = result[6] & 0xFF;
				String strDeviceAddress = new StringBuilder(String.valueOf(nIp1))
						.append(".").append(nIp2).append(".").append(nIp3)
						.append(".").append(nIp4).toString();
				Preconfig.setDeviceIp(context, strDeviceAddress);
			}

		}

		@Override
		protected void onCancelled() {
		}
	}

	private class SearchSocket extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				// Only search on network types 4, 5 and 6
				if (nCurNetType == 4 || nCurNetType == 5 || nCurNetType == 6) {
					// The search runs on this worker thread. Any exception's message becomes the
					// result instead of reaching the caller.
					ServiceManager.search();
					result = "success";
				} else {
					result = "fail";
				}
			} catch (Exception e) {
				result = e.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed only if some code has set it; when it is null nothing
			// happens.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
	public void onReadLedState(String result, String ledStateStr,
			String diStateStr) {
	}

	@Override
	public void onControllState(String result, String stateStr) {
	}

	@Override
	public void onReadDIState(String result, String diStateStr) {
	}

	@Override
	public void onSearchedDevice(String deviceMac, String deviceIp) {

		// Only a device whose MAC matches the one saved by Smartcfg updates the stored device IP.
		// A null macStr or any other MAC is ignored.
		if (macStr != null && macStr.equals(deviceMac)) {
			Preconfig.setDeviceIp(this, deviceIp);
			System.out.println("----当前设备的mac--" + deviceMac + "----当前设备的ip--"
					+ deviceIp);
		}

	}

}
