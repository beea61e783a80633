/*
 * Popup panel that sends typed text to a device, switches three LEDs on it and reads two digital
 * inputs, all through static ServiceManager calls that pass 1 when nRemoteMode is 1 and 0
 * otherwise. Each button starts an AsyncTask that builds a command string starting with AT+ and
 * sends it with the stored MAC and IP. Replies arrive through the ServiceManagerCallBack methods,
 * which parse state strings into the led and di fields and post messages to the handler, which
 * then changes the views. The isReadDI flag, set by the last button clicked, decides whether a
 * state reply is read as LED or DI state, and every task shares progressDialog.
 */
package com.wg1300.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.wg1300.android.utils.NetInfo;
import com.wg1300.android.utils.ServiceManager;
import com.wg1300.android.utils.ServiceManagerCallBack;
import com.wg1300.android.utils.UIHelper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TextMsgWindow1 extends PopupWindow implements
		ServiceManagerCallBack {

	private ServiceManager serviceManager;
	private String strSerial;
	private String ip;
	private LayoutInflater inflater;
	/**
	 * Read on every send: 1 makes each ServiceManager call pass 1 as its last argument, and any
	 * other value passes 0. It is static, so every instance shares it.
	 */
	public static int nRemoteMode = 0;
	private Cursor cursor;
	/**
	 * Static holder for the last received text, written by onRecvData and read when the handler
	 * handles MSG_UPDATE_TEXT.
	 */
	static private String txtContent;
	private View childview;
	private Button btn;
	private Button btnA;
	private Button btnB;
	private Button btnC;
	private Button led1_btn;
	private Button led2_btn;
	private Button led3_btn;
	private Button DI_btn;

	private EditText recvMsg;
	private EditText edtMsg;
	private Button search_clear_bt;
	private RelativeLayout layout_editmsg;
	private ListView list_result;

	private ControlLedSocket controlLedSocket;
	private ReadLedStateSocket readLedStateSocket;
	private ReadDIStateSocket readDIStateSocket;
	/**
	 * Shared by all four task types: each onPreExecute replaces it with a new dialog, and the
	 * reply callbacks and the delayed dismiss threads dismiss whichever dialog it holds at that
	 * moment.
	 */
	private ProgressDialog progressDialog;

	private SocketOpTask socketOpTask;
	private int nCurNetType;

	private Context context;

	private Timer readLedStateTimer;

	int x;

	/**
	 * Codes for the handler; every view change and every state read is posted under one of these.
	 */
	private final int MSG_UPDATE_TEXT = 1;
	private final int MSG_READ_LED_STATE = 2;
	private final int MSG_UPDATE_DI_STATE = 3;
	private final int MSG_UPDATE_LED1BTN_BG = 4;
	private final int MSG_UPDATE_LED2BTN_BG = 5;
	private final int MSG_UPDATE_LED3BTN_BG = 6;

	// The LED values start at "1", an LED shown off, until a reply tells the state.
	private String di1State, di2State, led1State = "1", led2State = "1", led3State = "1";
	/**
	 * Set false by the LED buttons and true by the DI button; onReadLedState uses it to choose
	 * between updating the LEDs and showing the DI dialog.
	 */
	private boolean isReadDI = false;

	public TextMsgWindow1(Context context, int nWidth, int nHeight) {
		super(context);
		this.context = context;
		setWidth(nWidth);
		setHeight(nHeight);
		strSerial = Preconfig.getMac(context);
		ip = Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->" + strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->" + ip);

		// sendMessage only queues the read, and handleMessage runs it later on the handler's
		// looper, so when the window is built on that looper's thread, initView has registered the
		// callback by then.
		Message msg = new Message();
		msg.what = MSG_READ_LED_STATE;
		handler.sendMessage(msg);
		initView(context, null, 0);

		nCurNetType = NetInfo.checkNetworkType(context);
	}

	/**
	 * The timer is built only once; a second call finds it set and schedules nothing. Its task
	 * posts MSG_READ_LED_STATE at once and then every 3000 ms, so the read starts from the handler
	 * and not from the timer thread.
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

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		inflater = LayoutInflater.from(context);
		childview = inflater.inflate(R.layout.panel_lyfypopwindow1, null);
		setContentView(childview);
		btnA = (Button) childview.findViewById(R.id.btnA);
		btnB = (Button) childview.findViewById(R.id.btnB);
		btnC = (Button) childview.findViewById(R.id.btnC);

		// Registers this window for the callback methods further down, through which replies reach
		// it.
		serviceManager = ServiceManager.getServiceManager(context);
		// 注册回调.
		serviceManager.setServiceManagerCallBack(this);

		strSerial = Preconfig.getMac(context);
		ip = Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->" + strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->" + ip);

		layout_editmsg = (RelativeLayout) childview
				.findViewById(R.id.layout_editmsg);
		search_clear_bt = (Button) childview.findViewById(R.id.search_clear_bt);

		edtMsg = (EditText) childview.findViewById(R.id.edtMsg);

		recvMsg = (EditText) childview.findViewById(R.id.edtMsg1);

		setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.panel_background));

		btnA.setOnClickListener(btn_Click);
		btnB.setOnClickListener(btn_Click);
		btnC.setOnClickListener(btn_Click);
		search_clear_bt.setOnClickListener(search_clear_bt_Click);
		edtMsg.addTextChangedListener(edtMsg_TextWatcher);

		led1_btn = (Button) childview.findViewById(R.id.led1_btn);
		led1_btn.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.btn_normal));

		// Sends the stored led1State for LED number 0. The stored value is the inverse of the last
		// reported digit, so a click sends the opposite of that digit: a reported 0 gives
		// led1State "1" and the command "AT+O0:1".
		led1_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(0, led1State,
						Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});

		// Same as LED 1, but for LED number 1 with led2State; this button and led3_btn keep their
		// layout background until the first reply.
		led2_btn = (Button) childview.findViewById(R.id.led2_btn);
		led2_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(1, led2State,
						Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});

		led3_btn = (Button) childview.findViewById(R.id.led3_btn);
		led3_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isReadDI = false;
				controlLedSocket = new ControlLedSocket(2, led3State,
						Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});
		DI_btn = (Button) childview.findViewById(R.id.DI_btn);
		// The DI read reuses the LED read: it posts the same MSG_READ_LED_STATE, which sends AT+G,
		// and only isReadDI makes onReadLedState show the DI values instead.
		DI_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isReadDI = true;

				Message message = new Message();
				message.what = MSG_READ_LED_STATE;
				handler.sendMessage(message);
			}
		});

	}

	/**
	 * btnB closes the window; btnA and btnC each start a SocketOpTask that sends the edit box
	 * text, and do nothing when UIHelper reports no network.
	 */
	private View.OnClickListener btn_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnB) {
				dismiss();
			} else {
				if (v.getId() == R.id.btnA) {
					if (UIHelper.IsNetAvailable(context)) {
						socketOpTask = new SocketOpTask(v.getId());
						socketOpTask.execute();
					}
				} else {
					if (v.getId() == R.id.btnC) {
						if (UIHelper.IsNetAvailable(context)) {
							socketOpTask = new SocketOpTask(v.getId());
							socketOpTask.execute();
						}
					}
				}
			}

		}

	};

	/**
	 * Sends the typed text off the main thread through doSendCMD; res_id is the clicked button's
	 * view id.
	 */
	private class SocketOpTask extends AsyncTask<String, Integer, String> {
		private int res_id;

		public SocketOpTask(int Id) {
			res_id = Id;
		}

		protected void onCancelled() {
		}

		/**
		 * Completion does not close the dialog: a plain thread waits 5 seconds and then dismisses
		 * whatever progressDialog holds by then, which may belong to a later task.
		 */
		protected void onPostExecute(String result) {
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

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgWindow1.this.context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		/**
		 * Returns "success" unless doSendCMD throws; errors inside send_data are caught and
		 * printed there, so they still yield "success".
		 */
		protected String doInBackground(String... unused) {
			String result = "success";

			try {
				doSendCMD(res_id);
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}
	}

	/**
	 * Sends one LED command. ledNum is 0, 1 or 2 from the three LED buttons, and ledState is the
	 * stored state captured at click time, so replies that arrive later do not change what this
	 * task sends.
	 */
	private class ControlLedSocket extends AsyncTask<String, Integer, String> {
		private int ledNum;
		private String sendString;
		private String ledStateSend;
		private String macStr;
		private String ipStr;

		public ControlLedSocket(int ledNum, String ledState, String strMac,
				String deviceIp) {
			this.ledNum = ledNum;
			ledStateSend = ledState;
			macStr = strMac;
			ipStr = deviceIp;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(String result) {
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

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgWindow1.this.context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected String doInBackground(String... unused) {
			String result = "success";

			try {
				// Example: ledNum 2 with ledStateSend "0" gives "AT+O2:0".
				sendString = "AT+O" + ledNum + ":" + ledStateSend;

				// The guard uses the outer strSerial and ip read when the window was built, while
				// the call uses the values captured in the constructor. A null strSerial or ip
				// throws here and the outer catch returns the exception message; empty ones skip
				// the send and still return "success".
				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (TextMsgWindow1.nRemoteMode == 1) {
							ServiceManager.controlLed(macStr, ipStr,
									sendString.getBytes(), 1);
						} else {
							ServiceManager.controlLed(macStr, ipStr,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}
	}

	/**
	 * Sends the fixed request AT+G; the task's result holds no state, only "success" or an
	 * exception message.
	 */
	private class ReadLedStateSocket extends AsyncTask<String, Integer, String> {

		private String sendString;
		private String macStr;
		private String ipStr;

		public ReadLedStateSocket(String strMac, String deviceIp) {
			macStr = strMac;
			ipStr = deviceIp;
		}

		protected void onCancelled() {
		}

		protected void onPostExecute(String result) {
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

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgWindow1.this.context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected String doInBackground(String... unused) {
			String result = "success";

			try {
				sendString = "AT+G";

				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (TextMsgWindow1.nRemoteMode == 1) {
							ServiceManager.readLedState(macStr, ipStr,
									sendString.getBytes(), 1);
						} else {
							ServiceManager.readLedState(macStr, ipStr,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}
	}

	/**
	 * Same flow as ReadLedStateSocket with AT+I, but it takes no constructor values and uses the
	 * outer strSerial and ip for both the guard and the call.
	 */
	private class ReadDIStateSocket extends AsyncTask<String, Integer, String> {

		private String sendString;

		protected void onCancelled() {
		}

		protected void onPostExecute(String result) {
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

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(TextMsgWindow1.this.context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		protected String doInBackground(String... unused) {
			String result = "success";

			try {
				sendString = "AT+I";

				if (!strSerial.equals("") && !ip.equals("")) {
					try {
						if (TextMsgWindow1.nRemoteMode == 1) {
							ServiceManager.readDIState(strSerial, ip,
									sendString.getBytes(), 1);
						} else {
							ServiceManager.readDIState(strSerial, ip,
									sendString.getBytes(), 0);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				result = e.getMessage();
			}

			return result;
		}
	}

	/**
	 * Only the btnA and btnC ids act; both send the edit box text, encoded with the platform
	 * default charset, to strSerial. An empty strSerial skips the send.
	 */
	private void doSendCMD(int res_id) throws Exception {
		Preconfig.getDeviceIp(context);
		switch (res_id) {
		case R.id.btnC:
		case R.id.btnA:
			if (!strSerial.equals("")) {
				try {
					if (TextMsgWindow1.nRemoteMode == 1) {
						ServiceManager.send_data(strSerial, edtMsg.getText()
								.toString().getBytes(), 1);
					} else {
						ServiceManager.send_data(strSerial, edtMsg.getText()
								.toString().getBytes(), 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Any text change shows the clear button; only the clear button's own click hides it again.
	 */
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

	private View.OnClickListener search_clear_bt_Click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Order matters: setText("") fires the watcher, which makes the button visible again,
			// so it must be hidden afterwards.
			edtMsg.setText("");
			search_clear_bt.setVisibility(View.GONE);
		}
	};

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that created
	 * the window; view changes and state reads are routed through it.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_UPDATE_TEXT:
				recvMsg.setText(txtContent);
				break;
			case MSG_READ_LED_STATE:
				// A new task each time, because an AsyncTask can be executed only once.
				readLedStateSocket = new ReadLedStateSocket(
						Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				readLedStateSocket.execute();
				break;
			case MSG_UPDATE_DI_STATE:
				// The labels cross the field names: di1State, the second reply character, is shown
				// as DI-0. Example: diStateStr "10" shows "DI-0:0 , DI-1:1". Both buttons have
				// empty listeners, so either one only closes the dialog.
				AlertDialog altd = new AlertDialog.Builder(context)
						.setTitle("DI的状态")
						.setMessage(
								"DI-0:" + di1State + " , DI-1:" + di2State)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
									}

								}).create();
				altd.show();
				break;
			case MSG_UPDATE_LED1BTN_BG:
				// A stored "1" shows btn_normal and a "0" shows btn_pressed; any other value
				// leaves the background as it was.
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
			default:
				break;
			}
		}

	};

	@Override
	public void onRecvData(byte[] recvData, int recvlen) {
		// Decodes with the platform default charset; recvData must hold at least recvlen bytes or
		// the String constructor throws. The static field then carries the text to the handler.
		txtContent = new String(recvData, 0, recvlen);
		Message message = new Message();
		message.what = MSG_UPDATE_TEXT;
		handler.sendMessage(message);
	}

	@Override
	public void onReadLedState(String type, String ledStateStr, String diStateStr) {

		// Dismisses the latest task's dialog as soon as a reply arrives, ahead of the 5-second
		// delayed dismiss.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// ledStateStr needs at least three characters or substring throws
		// StringIndexOutOfBoundsException. Example: "010" sets led1State "1", led2State "0",
		// led3State "1"; a digit other than 0 or 1 leaves that LED's state unchanged.
		if (isReadDI == false) {
			// Characters are ordered LED3, LED2, LED1; the stored state is the
			// inverse of the reported digit.
			if ("0".equals(ledStateStr.substring(2, 3))) {
				led1State = "1";
			} else if ("1".equals(ledStateStr.substring(2, 3))) {
				led1State = "0";
			}

			if ("0".equals(ledStateStr.substring(1, 2))) {
				led2State = "1";
			} else if ("1".equals(ledStateStr.substring(1, 2))) {
				led2State = "0";
			}

			if ("0".equals(ledStateStr.substring(0, 1))) {
				led3State = "1";
			} else if ("1".equals(ledStateStr.substring(0, 1))) {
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

		} else {

			// The first character goes to di2State and the second to di1State, so diStateStr needs
			// at least two characters.
			di2State = diStateStr.substring(0, 1);
			di1State = diStateStr.substring(1, 2);
			Message msg = new Message();
			msg.what = MSG_UPDATE_DI_STATE;
			handler.sendMessage(msg);
		}

	}

	/**
	 * Parses an LED command reply the same way as onReadLedState, whatever isReadDI holds, and
	 * refreshes all three button backgrounds; the dialog is dismissed after those messages are
	 * queued.
	 */
	@Override
	public void onControllState(String controlType, String ledStateStr) {

		if ("0".equals(ledStateStr.substring(2, 3))) {
			led1State = "1";
		} else if ("1".equals(ledStateStr.substring(2, 3))) {
			led1State = "0";
		}

		if ("0".equals(ledStateStr.substring(1, 2))) {
			led2State = "1";
		} else if ("1".equals(ledStateStr.substring(1, 2))) {
			led2State = "0";
		}

		if ("0".equals(ledStateStr.substring(0, 1))) {
			led3State = "1";
		} else if ("1".equals(ledStateStr.substring(0, 1))) {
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

	@Override
	public void onSearchedDevice(String macStr, String deviceIP) {

	}

	@Override
	public void onReadDIState(String readPkg, String diStateStr) {
		// Only stores the values and posts no message, so nothing shows them until a later DI
		// dialog reads these fields.
		di2State = diStateStr.substring(0, 1);
		di1State = diStateStr.substring(1, 2);
	}
}
