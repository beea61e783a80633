/*
 * Sends Wi-Fi credentials to a device by UDP broadcast and waits for the device to answer with its
 * MAC address. The SSID comes from the phone's current Wi-Fi and the user types the password;
 * pressing start runs two AsyncTasks side by side. SmartConfigTask encodes SSID, password and
 * phone IP with SmartLib_2 and broadcasts datagrams whose lengths carry the encoded bytes, while
 * RecvTask listens on port 5001 for one reply. They share isCalled, which the stop button clears,
 * and mRecvSuccess, which the receiver sets; when sending ends, the sender posts success or
 * failure to the handler.
 */
package com.wg1300.android;

import SmartLib.Smart.SmartLib_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.wg1300.android.utils.CCX300Utils;
import com.wg1300.android.utils.NetInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;

public class Smartcfg extends Activity {
	private static final int MAX_DATA_PACKET_LENGTH = 128;
	/**
	 * Destination port for every broadcast datagram; the sender binds port 6001 and the receiver
	 * binds port 5001.
	 */
	private static final int server_port = 6000;
	private Timer timer = new Timer(true);

	/**
	 * Static, so the stop button, the Back key and RecvTask can all close the receive socket.
	 */
	public static DatagramSocket udpSocket;
	public static WifiManager wifiManager;
	private static WifiInfo wifiInfo;

	private Context context;
	private int nCurNetType;

	private final int MSG_CONFIG_SUCCESS = 1;
	private final int MSG_CONFIG_FAIL = 2;

	/**
	 * Milliseconds slept after each datagram, which paces the broadcast.
	 */
	private final int SLEEP_TIME = 10;

	// UI入口初始化
	private Button mSendDataPackets = null;
	private EditText mSSIDInputField = null;
	private EditText mPasswordInputField = null;

	private ProgressBar mconfigProgress = null;

	private RecvTask recvTask;
	private SmartConfigTask smartConfigTask;
	/**
	 * RecvThreadProc sets this to 1 when a valid reply arrives. The send loop polls it to stop
	 * early, and onPostExecute reads it to choose the message.
	 */
	private int mRecvSuccess = 0;

	// 是否点击获取数据包开始循环发送的标志
	public boolean isCalled = false;

	/**
	 * Both values are replaced with the text fields' contents on each start click, before
	 * encoding.
	 */
	public String mSSID = "Bullet";
	public String mPass = "Bullet123";

	public long lIP = 0;

	SmartLib_2 smartLib;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CCX300Utils.setPortraitOrientationEnabled(Smartcfg.this);

		setContentView(R.layout.configration);

		mSendDataPackets = (Button) findViewById(R.id.config_start_button);

		mSSIDInputField = (EditText) findViewById(R.id.config_ssid_input);
		mPasswordInputField = (EditText) findViewById(R.id.config_passwd_input);

		mconfigProgress = (ProgressBar) findViewById(R.id.config_progress);

		mSendDataPackets.setOnClickListener(btn_Click);

		initData();

		// Created on the main thread, so the sender's result is handled there. Success closes the
		// screen; failure restores the start button so another attempt can be made.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {

				case MSG_CONFIG_SUCCESS:
					Toast.makeText(Smartcfg.this, "配置成功！", Toast.LENGTH_SHORT)
							.show();
					Smartcfg.this.finish();
					break;

				case MSG_CONFIG_FAIL:

					isCalled = false;
					Toast.makeText(Smartcfg.this, "配置失败！", Toast.LENGTH_SHORT)
							.show();
					mSendDataPackets.setText(getResources().getString(
							R.string.start_label));
					mSendDataPackets
							.setBackgroundResource(R.drawable.selection);
					if (mconfigProgress != null) {
						mconfigProgress.setVisibility(View.INVISIBLE);
					}
					break;
				}

			}
		};

	}

	private void initData() {
		context = this.getApplicationContext();
		nCurNetType = NetInfo.checkNetworkType(this);

		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
		lIP = wifiInfo.getIpAddress();

		// Android returns the SSID in double quotes when it is UTF-8, so the quotes are stripped.
		// The field is then locked, so the encoded SSID is the connected network's.
		String newStr = wifiInfo.getSSID().replaceAll("\"", "");
		mSSIDInputField.setText(newStr);
		mSSIDInputField.setEnabled(false);
		mSSIDInputField.setFocusable(false);
		mSSIDInputField.setFocusableInTouchMode(false);
	}

	private void InitSocket() {
		try {
			// If port 5001 is already taken, the exception is only printed and udpSocket keeps its
			// previous value.
			udpSocket = new DatagramSocket(5001);
		} catch (SocketException e) {
			e.printStackTrace();
		}

	}

	private View.OnClickListener btn_Click = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

			// 开始配置
			case R.id.config_start_button:

				// isCalled toggles the same button between start and stop.
				if (!isCalled) {
					isCalled = true;

					mSSID = mSSIDInputField.getText().toString();
					mPass = mPasswordInputField.getText().toString();
					mSendDataPackets
							.setBackgroundResource(R.drawable.selection_focus_btn);
					mconfigProgress.setVisibility(View.VISIBLE);
					mSendDataPackets.setText(getResources().getString(
							R.string.stop_label));

					// Network type 4 is Wi-Fi
					if (nCurNetType == 4) {
						 smartConfigTask = new SmartConfigTask();
						 // Both tasks use THREAD_POOL_EXECUTOR because plain execute runs
						 // AsyncTasks one after another, which would keep RecvTask waiting until
						 // all sending had ended.
						 smartConfigTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						 recvTask = new RecvTask();
						 recvTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}

				} else {
					// Clearing isCalled ends the send loop after its current round. Closing the
					// socket ends RecvTask and frees port 5001 for the next start.
					isCalled = false;
					if (udpSocket != null) {
						udpSocket.close();
					}
					mSendDataPackets.setText(getResources().getString(
							R.string.start_label));
					mSendDataPackets
							.setBackgroundResource(R.drawable.selection);

					if (mconfigProgress != null) {
						mconfigProgress.setVisibility(View.INVISIBLE);
					}
				}

				break;
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Ends a pending receive before the screen closes.
			if (udpSocket != null) {
				udpSocket.close();
			}
			this.finish();

			// return true后则后续其他该事件将不被执行
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private class SmartConfigTask extends
			AsyncTask<Integer, Integer, byte[]> {

		int iSptr = 0;
		byte[] smartconfig_detail = new byte[255];
		DatagramSocket configSocket;
		
		@Override
		protected void onPreExecute() {

			// Runs on the main thread after the click has set mSSID and mPass, and returns how
			// many bytes of smartconfig_detail the encoding filled.
			iSptr = SmartLib_2.getEncodeBuffer(mSSID, mPass, lIP,
					smartconfig_detail);

			try {
				configSocket = new DatagramSocket(6001);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}

		}

		@Override
		protected byte[] doInBackground(Integer... params) {
			int i, j;
			// Port 6001 still taken, e.g. by the last start's send task: onPostExecute reports the
			// failure.
			if (configSocket == null) {
				return null;
			}
			// The limited broadcast address reaches every host on the local network; a failed
			// lookup leaves ipa null.
			String ip = "255.255.255.255";
			InetAddress ipa = null;
			try {
				ipa = InetAddress.getByName(ip);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			// Only each datagram's length carries information; the buffer contents are never set.
			// It fits the longest datagram, byte 255 + 10.
			byte[] tempBuf1 = new byte[255 + 10];
			DatagramPacket tempPacket = new DatagramPacket(tempBuf1,
					tempBuf1.length);
			tempPacket.setData(tempBuf1);
			tempPacket.setPort(server_port);
			tempPacket.setAddress(ipa);

			// 循环发送
			for (j = 0; j < 150; j++) {

				// Each round starts with a fixed preamble of five datagrams, of lengths 10, 19,
				// 28, 37 and 10, before the encoded bytes.
				tempPacket.setLength(10);
				try {
					configSocket.send(tempPacket);
					Thread.sleep(SLEEP_TIME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tempPacket.setLength(19);
				try {
					configSocket.send(tempPacket);
					Thread.sleep(SLEEP_TIME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tempPacket.setLength(28);
				try {
					configSocket.send(tempPacket);
					Thread.sleep(SLEEP_TIME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tempPacket.setLength(37);
				try {
					configSocket.send(tempPacket);
					Thread.sleep(SLEEP_TIME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				tempPacket.setLength(10);
				try {
					configSocket.send(tempPacket);
					Thread.sleep(SLEEP_TIME);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				for (i = 0; i < iSptr; i++) {
					// Each encoded byte b is sent as a datagram of b + 10 bytes, with & 0xFF
					// giving 0..255. Byte 0 gives 10 and 0xFF gives 265, the buffer size; for
					// example, b = 0x20 gives a 42-byte datagram.
					int iLeng = smartconfig_detail[i] & 0xFF;
					iLeng += 10;
					tempPacket.setLength(iLeng);
					try {
						configSocket.send(tempPacket);
						Thread.sleep(SLEEP_TIME);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// This is checked only at the end of a round, so a reply or a stop click takes
				// effect after the current round. At most 150 rounds are sent, each lasting at
				// least (5 + iSptr) × 10 ms.
				if (mRecvSuccess == 1 || !isCalled) {
					break;
				}

			}

			configSocket.close();

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {

			// Decided once sending ends: a reply that arrives after the last round still counts as
			// failure here, and a stop click also ends in MSG_CONFIG_FAIL.
			if (mRecvSuccess == 0) {

				handler.sendEmptyMessage(MSG_CONFIG_FAIL);

			} else {
				handler.sendEmptyMessage(MSG_CONFIG_SUCCESS);
			}

		}

		@Override
		protected void onCancelled() {

		}
	}

	private void RecvThreadProc() throws IOException {
		byte[] data = new byte[MAX_DATA_PACKET_LENGTH];
		DatagramPacket dataPacket = new DatagramPacket(data, data.length);

		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// After the 5 s pause, waits up to 65 s for a single datagram. A timeout throws
		// SocketTimeoutException, an IOException that RecvTask catches, which leaves mRecvSuccess
		// at 0.
		udpSocket.setSoTimeout(65000);
		udpSocket.receive(dataPacket);
		// getData returns the receive buffer itself. Only the first nine bytes are examined: a
		// three-byte header, then six bytes of MAC.
		byte[] recvData = dataPacket.getData();

		if (recvData[0] == 0x50 && recvData[1] == (byte) 0xEB && recvData[2] == (byte) 0xA5) {
			byte[] hexMac = new byte[6];
			hexMac[0] = recvData[3];
			hexMac[1] = recvData[4];
			hexMac[2] = recvData[5];
			hexMac[3] = recvData[6];
			hexMac[4] = recvData[7];
			hexMac[5] = recvData[8];
			
			// The MAC is stored as a hex string, which Launcher later compares with the MACs of
			// searched devices.
			String sMac = WProtocol.byte2HexStr(hexMac);
			Preconfig.setMac(context, sMac);
			mRecvSuccess = 1;
		}

	}

	private class RecvTask extends AsyncTask<String, Integer, byte[]> {
		@Override
		protected void onPreExecute() {
			// Runs on the main thread, so port 5001 is bound before doInBackground starts
			// receiving.
			InitSocket();
		}

		@Override
		protected byte[] doInBackground(String... params) {
			try {
				RecvThreadProc();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {

			// Closing here frees port 5001 whether the receive succeeded, timed out or failed.
			if (udpSocket != null) {
				udpSocket.close();
			}
		}

		@Override
		protected void onCancelled() {

		}
	}
}
