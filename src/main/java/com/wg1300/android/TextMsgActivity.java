/*
 * Drives a control screen for one networked device whose MAC and IP come from Preconfig. The
 * screen has three LED buttons, a DI query button and a free-text send box. Clicks start
 * AsyncTasks that build short AT-style commands and pass them to static ServiceManager methods;
 * each task shows the shared progress dialog, and a side thread dismisses it five seconds after
 * the send. Replies come back through the ServiceManagerCallBack methods, which update the LED and
 * DI state fields and post message codes to a main-thread Handler; the Handler repaints buttons,
 * fills the receive box or opens a DI dialog. The isReadDI flag, set by the DI button and cleared
 * by the LED buttons, decides which display an LED-state reply feeds.
 */
package com.wg1300.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.wg1300.android.utils.NetInfo;
import com.wg1300.android.utils.ServiceManager;
import com.wg1300.android.utils.ServiceManagerCallBack;
import com.wg1300.android.utils.UIHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TextMsgActivity extends Activity implements
		ServiceManagerCallBack {

	// Layout components
	private EditText edtMsg, recvMsg;
	private Button btn;
	private Button btnA, btnB,btnC;
	private Button led1_btn, led2_btn, led3_btn;
	private Button DI_btn;

	private String strSerial;
	private String ip;
	private Cursor cursor;
	private View childview;
	private Context context;

	private ServiceManager serviceManager;

	private SocketOpTask socketOpTask;
	private ReadLedStateSocket readLedStateSocket;
	private ControlLedSocket controlLedSocket;
	private ReadDIStateSocket readDIStateSocket;

	// "1", an LED shown off, until a reply tells the state.
	private String led1State = "1", led2State = "1", led3State = "1", di1State, di2State;

	private RelativeLayout layout_editmsg;
	private ListView list_result;
	private Button search_clear_bt;
	private int nCurNetType;

	private ProgressDialog progressDialog;
	private Timer readLedStateTimer;

	/**
	 * A process-wide mode flag read before every send: 1 passes mode 1 to ServiceManager, and any
	 * other value, including the default 0, passes 0.
	 */
	public static int nRemoteMode = 0;

	private LayoutInflater inflater;

	int x;

	// For update UI from other thread user handle
	private static String txtContent;
	/**
	 * Codes for msg.what. Each is handled by one case of the handler below, and the three button
	 * codes map one to one to the three LED buttons.
	 */
	private final int MSG_UPDATE_TEXT = 1;
	private final int MSG_READ_LED_STATE = 2;
	private final int MSG_UPDATE_DI_STATE = 3;
	private final int MSG_UPDATE_LED1BTN_BG = 4;
	private final int MSG_UPDATE_LED2BTN_BG = 5;
	private final int MSG_UPDATE_LED3BTN_BG = 6;
	/**
	 * Picks the branch of onReadLedState. It is true after the DI button, so the next reply is
	 * shown as DI state, and false after any LED button, so the reply repaints the LEDs. Nothing
	 * resets it when a reply arrives.
	 */
	private boolean isReadDI = false;

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs on the main
	 * looper. Callbacks and timer tasks post here instead of touching views themselves.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Shows whatever txtContent holds when the message is handled, which is the text from
			// the latest onRecvData call.
			case MSG_UPDATE_TEXT:
				recvMsg.setText(txtContent);
				break;
			// A state of "1" gives the normal background and "0" the pressed one; any other value
			// leaves the background unchanged.
			case MSG_UPDATE_LED1BTN_BG:
				if ("1".equals(led1State)) {
					led1_btn.setBackgroundResource(R.drawable.btn_normal);
				} else if ("0".equals(led1State)) {
					led1_btn.setBackgroundResource(R.drawable.btn_pressed);
				}
				break;
			case MSG_UPDATE_LED2BTN_BG:
				if ("1".equals(led2State)) {
					led2_btn.setBackgroundResource(R.drawable.btn_normal);
				} else if ("0".equals(led2State)) {
					led2_btn.setBackgroundResource(R.drawable.btn_pressed);
				}
				break;
			case MSG_UPDATE_LED3BTN_BG:
				if ("1".equals(led3State)) {
					led3_btn.setBackgroundResource(R.drawable.btn_normal);
				} else if ("0".equals(led3State)) {
					led3_btn.setBackgroundResource(R.drawable.btn_pressed);
				}
				break;
			// An AsyncTask can execute only once, so each read request builds a fresh task, and
			// each one also opens a new progress dialog.
			case MSG_READ_LED_STATE:
				readLedStateSocket = new ReadLedStateSocket(
						Preconfig.getMac(context), Preconfig.getDeviceIp(context));
				readLedStateSocket.execute();
				break;
			case MSG_UPDATE_DI_STATE:
				// Either button only closes the dialog. The text reads the DI fields as they stand
				// now, so each prints as null until a DI reply has set it.
				AlertDialog alertDialog = new AlertDialog.Builder(TextMsgActivity.this)
						.setTitle("DI的状态")
						.setMessage(
								"DI-0:" + di1State + " , DI-1:" + di2State)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).create();
				alertDialog.show();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.panel_lyfypopwindow1);
		
		
		// The application context is used for Preconfig and service lookups, while dialogs are
		// built on TextMsgActivity.this.
		context = this.getApplicationContext();
		strSerial = Preconfig.getMac(context);
		ip = Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->"+strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->"+ip);
		// The read request is only queued here, and the handler runs it after onCreate returns, so
		// initView has already bound the LED buttons.
		Message msg = new Message();
		msg.what = MSG_READ_LED_STATE;
		handler.sendMessage(msg);

		initView();
		nCurNetType = NetInfo.checkNetworkType(this.context);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers on every resume because onPause clears the callback.
		serviceManager = ServiceManager.getServiceManager(this.context);
		serviceManager.setServiceManagerCallBack(this);
	}

	@Override
	protected void onPause() {
		// onResume registers this activity again.
		super.onPause();
		serviceManager.setServiceManagerCallBack(null);
	}

	@Override
	protected void onDestroy() {
		// A dialog still showing would leak its window, and its delayed dismiss would fail.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Posts MSG_READ_LED_STATE now and then every 3000 ms from the Timer's own thread. The null
	 * check keeps a second call from starting a second timer.
	 */
	private void initTimer() {
		if (readLedStateTimer == null) {
			readLedStateTimer = new Timer();
			readLedStateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = MSG_READ_LED_STATE;
					handler.sendMessage(msg);
				}
			}, new Date(), 3000);
		}
	}

	private void initView() {
		btnA = (Button) findViewById(R.id.btnA);
		btnB = (Button) findViewById(R.id.btnB);
		btnC = (Button) findViewById(R.id.btnC);
		// Registering here as well as in onResume sets the callback from onCreate onward.
		serviceManager = ServiceManager.getServiceManager(this.context);
		serviceManager.setServiceManagerCallBack(this);

		strSerial = Preconfig.getMac(context);
		ip = Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->"+strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->"+ip);

		layout_editmsg = (RelativeLayout) findViewById(R.id.layout_editmsg);
		search_clear_bt = (Button) findViewById(R.id.search_clear_bt);
		edtMsg = (EditText) findViewById(R.id.edtMsg);
		recvMsg = (EditText) findViewById(R.id.edtMsg1);

		btnA.setOnClickListener(btn_Click);
		btnB.setOnClickListener(btn_Click);
		btnC.setOnClickListener(btn_Click);
		search_clear_bt.setOnClickListener(search_clear_bt_Click);
		edtMsg.addTextChangedListener(edtMsg_TextWatcher);

		led1_btn = (Button) findViewById(R.id.led1_btn);
		led1_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each LED tap clears isReadDI so the reply repaints the LEDs, then sends the
				// stored state for index 0. That state is the inverse of the last reported bit, so
				// tapping an LED reported as 0 sends "AT+O0:1".
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(0, led1State,
						Preconfig.getMac(context), Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});

		led2_btn = (Button) findViewById(R.id.led2_btn);
		led2_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flow as LED 1, with index 1 and led2State.
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(1, led2State,
						Preconfig.getMac(context), Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});

		led3_btn = (Button) findViewById(R.id.led3_btn);
		led3_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(2, led3State,
						Preconfig.getMac(context), Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});

		DI_btn = (Button) findViewById(R.id.DI_btn);
		DI_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set before the read is queued so the reply is routed to the DI dialog instead of
				// the LED buttons.
				isReadDI = true;
				// DI state arrives together with the LED state reply
				Message message = new Message();
				message.what = MSG_READ_LED_STATE;
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Sends the edit box text, encoded in the platform default charset, to the device serial. btnA
	 * and btnC share this path because the btnC case has no break, and other ids do nothing. A
	 * send failure is printed and swallowed, so the caller still returns "success".
	 */
	private void doSendCMD(int res_id) throws Exception {
		Preconfig.getDeviceIp(context);
		switch (res_id) {
		case R.id.btnC:

		case R.id.btnA:
			// strSerial must not be null here: calling equals on null throws, and doInBackground
			// returns that exception's message.
			if (!strSerial.equals("")) {
				try {
					if (nRemoteMode == 1) {
						ServiceManager.send_data(strSerial, edtMsg.getText().toString()
								.getBytes(), 1);

					} else {
						ServiceManager.send_data(strSerial, edtMsg.getText().toString()
								.getBytes(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		default:

			break;
		}
	}

	private TextWatcher edtMsg_TextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			search_clear_bt.setVisibility(View.VISIBLE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener btn_Click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// btnB closes the screen. btnA and btnC start a send only when UIHelper reports a
			// network; otherwise the tap does nothing.
			if (v.getId() == R.id.btnB) {
				finish();
			}else if (v.getId() == R.id.btnA) {
				if (UIHelper.IsNetAvailable(context)) {
					socketOpTask = new SocketOpTask(v.getId());
					socketOpTask.execute();
				}
			}else if (v.getId() == R.id.btnC) {
				if (UIHelper.IsNetAvailable(context)) {
					socketOpTask = new SocketOpTask(v.getId());
					socketOpTask.execute();
				}
			}
		}
	};

	private View.OnClickListener search_clear_bt_Click = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			edtMsg.setText("");
			// Hidden after setText, because setText("") runs the watcher, which makes the button
			// visible again.
			search_clear_bt.setVisibility(View.GONE);
		}
	};

	// ///////////////////Override Interface////////////////////////////////////////

	@Override
	public void onRecvData(byte[] inText, int nlen) {
		// Decodes only the first nlen bytes with the platform default charset; an nlen larger than
		// the array throws.
		txtContent = new String(inText, 0, nlen);

		Message message = new Message();
		message.what = MSG_UPDATE_TEXT;
		handler.sendMessage(message);
	}

	@Override
	public void onSearchedDevice(String serial, String ip) {

	}

	@Override
	public void onReadLedState(String serial, String ledStateString, String diStateString) {
		// Closes the current dialog as soon as a reply arrives, ahead of the task's five-second
		// dismiss.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Device bits are inverted into UI states and read from right to left. For "101", char 2
		// gives LED1 "0", char 1 gives LED2 "1" and char 0 gives LED3 "0". A char other than 0 or
		// 1 keeps the old state, and a string shorter than 3 chars throws.
		if (!isReadDI) {
			//led1
			if ("0".equals(ledStateString.substring(2, 3))) {
				led1State = "1";
			} else if ("1".equals(ledStateString.substring(2, 3))) {
				led1State = "0";
			}
			//led2
			if ("0".equals(ledStateString.substring(1, 2))) {
				led2State = "1";
			} else if ("1".equals(ledStateString.substring(1, 2))) {
				led2State = "0";
			}
			//led3
			if ("0".equals(ledStateString.substring(0, 1))) {
				led3State = "1";
			} else if ("1".equals(ledStateString.substring(0, 1))) {
				led3State = "0";
			}

			// Three posts, one per button, because each handler case repaints a single LED.
			Message msg = new Message();
			msg.what = MSG_UPDATE_LED1BTN_BG;
			handler.sendMessage(msg);
			
			Message msg1 = new Message();
			msg1.what = MSG_UPDATE_LED2BTN_BG;
			handler.sendMessage(msg1);
			
			Message msg2 = new Message();
			msg2.what = MSG_UPDATE_LED3BTN_BG;
			handler.sendMessage(msg2);

		} else {
			// The first char is DI-1 and the second is DI-0, so "01" shows "DI-0:1 , DI-1:0".
			// diStateString needs at least 2 chars.
			di2State = diStateString.substring(0, 1);
			di1State = diStateString.substring(1, 2);
			Message msg = new Message();
			msg.what = MSG_UPDATE_DI_STATE;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Parses a control reply the same way as the LED branch of onReadLedState, which needs at
	 * least 3 chars. It queues the three repaints first and then dismisses the dialog.
	 */
	@Override
	public void onControllState(String serial, String ledStateString) {
		//led1
		if ("0".equals(ledStateString.substring(2, 3))) {
			led1State = "1";
		} else if ("1".equals(ledStateString.substring(2, 3))) {
			led1State = "0";
		}
		//led2
		if ("0".equals(ledStateString.substring(1, 2))) {
			led2State = "1";
		} else if ("1".equals(ledStateString.substring(1, 2))) {
			led2State = "0";
		}
		//led3
		if ("0".equals(ledStateString.substring(0, 1))) {
			led3State = "1";
		} else if ("1".equals(ledStateString.substring(0, 1))) {
			led3State = "0";
		}
		Message msg = new Message();
		msg.what = MSG_UPDATE_LED1BTN_BG;
		handler.sendMessage(msg);
		
		Message msg1 = new Message();
		msg1.what = MSG_UPDATE_LED2BTN_BG;
		handler.sendMessage(msg1);
		
		Message msg2 = new Message();
		msg2.what = MSG_UPDATE_LED3BTN_BG;
		handler.sendMessage(msg2);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

	}

	/**
	 * Stores DI-1 and DI-0 the same way as the DI branch above but posts nothing, so the values
	 * only show when a later dialog prints them.
	 */
	@Override
	public void onReadDIState(String serial, String diState) {
		di2State = diState.substring(0, 1);
		di1State = diState.substring(1, 2);
	}
	
	/**
	 * Sends the free-text message for the clicked button id off the main thread; res_id picks the
	 * branch in doSendCMD.
	 */
	private class SocketOpTask extends AsyncTask<String, Integer, String> {
		private int res_id;

		public SocketOpTask(int res_id) {
			this.res_id = res_id;
		}

		@Override
		protected void onPreExecute() {

			// Every task writes the single progressDialog field, so the newest dialog replaces the
			// reference to any earlier one.
			progressDialog = new ProgressDialog(TextMsgActivity.this);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				doSendCMD(res_id);
				return "success";
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			// The dialog stays up for five seconds after the send finishes, whatever the result
			// string is, unless a callback dismisses it first.
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					progressDialog.dismiss();
				}
			}.start();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Sends "AT+G" to the given MAC and IP. It only sends; the LED and DI fields change only in
	 * the callback methods.
	 */
	private class ReadLedStateSocket extends AsyncTask<String, Integer, String> {
		private String macStr, ipStr;
		private String sendString;

		public ReadLedStateSocket(String strMac, String deviceIp) {
			macStr = strMac;
			ipStr = deviceIp;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgActivity.this);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				sendString = "AT+G";
				// The check reads the activity's strSerial and ip fields, not the task's own
				// copies, so both fields must be non-null. An empty one skips the send, but the
				// task still returns "success".
				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (nRemoteMode == 1) {
							ServiceManager.readLedState(macStr, ipStr,
									sendString.getBytes(), 1);
						}
						else
						{
							ServiceManager.readLedState(macStr, ipStr,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return "success";
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					progressDialog.dismiss();
				}
			}.start();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Sends "AT+O<index>:<state>"; for example, index 2 and state "0" give "AT+O2:0". The state is
	 * captured when the task is built, so later callbacks do not change what it sends.
	 */
	private class ControlLedSocket extends
			AsyncTask<String, Integer, String> {
		private int ledNum;
		private String ledStateSend;
		private String sendString;
		private String macStr, ipStr;

		public ControlLedSocket(int ledNum, String ledState, String strMac,
				String deviceIp) {
			this.ledNum = ledNum;
			ledStateSend = ledState;
			macStr = strMac;
			ipStr = deviceIp;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgActivity.this);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// ledNum is 0, 1 or 2 from the three LED buttons, and ledStateSend is "1" or "0"
				// as kept by the callbacks.
				sendString = "AT+O" + ledNum + ":" + ledStateSend;
				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (nRemoteMode == 1) {
							ServiceManager.controlLed(macStr, ipStr,
									sendString.getBytes(), 1);
						}
						else
						{
							ServiceManager.controlLed(macStr, ipStr,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return "success";
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					progressDialog.dismiss();
				}
			}.start();
		}

		@Override
		protected void onCancelled() {

		}
	}

	/**
	 * Sends "AT+I" using the activity's own serial and IP. Unlike the LED tasks, it takes no
	 * constructor arguments.
	 */
	private class ReadDIStateSocket extends AsyncTask<String, Integer, String> {
		private String sendString;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgActivity.this);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				sendString = "AT+I";
				// Uses the same guard as the other tasks: both fields must be non-null, and an
				// empty one skips the send while still returning "success".
				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (nRemoteMode == 1) {
							ServiceManager.readDIState(strSerial, ip,
									sendString.getBytes(), 1);
						}
						else
						{
							ServiceManager.readDIState(strSerial, ip,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return "success";
			} catch (Exception e) {
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(final String result) {
			new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception e) {
					}
					progressDialog.dismiss();
				}
			}.start();
		}

		@Override
		protected void onCancelled() {

		}
	}
}
