/*
 * Implements a popup panel that sends typed text to a device identified by a serial string,
 * switches three LEDs and reads the device's digital inputs (DI). Each button click starts an
 * AsyncTask that calls a static ServiceManager method off the UI thread. Replies come back through
 * the ServiceManagerCallBack methods, which update the LED and DI state fields and then post
 * messages to the handler; only the handler touches the buttons, text field and dialogs. Every
 * task shares one progressDialog field, and the isReadDI flag decides whether the next state reply
 * repaints the LED buttons or shows the DI dialog.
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

public class TextMsgWindow extends PopupWindow implements ServiceManagerCallBack{
	private Button btnA, btnB, btnC,btn;
	private Button search_clear_bt;
	private Button led1_btn,led2_btn,led3_btn,DI_btn;
	private EditText edtMsg, recvMsg;
	//和库函数相关的变量定义
	
	public static int nRemoteMode = 0;
	

	private int nCurNetType;//网络类型
	
	/**
	 * Read from Preconfig when the window is built; the send and read tasks skip the network call
	 * when this or ip is empty.
	 */
	private String strSerial;
	private String ip;
	/**
	 * These hold the value the next click will send, not the reported state. Until the first reply
	 * is parsed they hold "1", the value for an LED shown off, as the buttons start.
	 */
	private String led1State = "1";
	private String led2State = "1";
	private String led3State = "1";
	/**
	 * Filled from state replies: di1State takes the second character of the DI string and di2State
	 * the first, and the dialog shows them as DI-0 and DI-1 in that order.
	 */
	private String di1State;
	private String di2State;
	private ServiceManager serviceManager;
	private ListView list_result;
	private View childview;
	private Cursor cursor;

	private Context context = null;

	private LayoutInflater inflater;
	private RelativeLayout layout_editmsg;

	private SocketOpTask socketOpTask;
	
	/**
	 * One dialog field is shared by all four task types and by the callbacks. Each task's
	 * onPreExecute replaces it, so a later dismiss closes whichever dialog is stored at that
	 * moment.
	 */
	private ProgressDialog progressDialog;
	private ControlLedSocket controlLedSocket;
	private Timer readLedStateTimer;
	private ReadLedStateSocket readLedStateSocket;
	private ReadDIStateSocket readDIStateSocket;

	private final int MSG_UPDATE_TEXT=1;
	private final int MSG_READ_LED_STATE=2;
	private final int MSG_UPDATE_DI_STATE=3;
	private final int MSG_UPDATE_LED1BTN_BG=4;
	private final int MSG_UPDATE_LED2BTN_BG=5;
	private final int MSG_UPDATE_LED3BTN_BG=6;
	/**
	 * Set to true by the DI button and to false by each LED button. It stays false for the read
	 * posted by the constructor, so the first reply repaints the LEDs.
	 */
	private boolean isReadDI=false;
	int x;
	/**
	 * The no-argument Handler runs on the looper of the thread that builds the window; callbacks
	 * and the timer thread post here instead of changing views themselves.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_TEXT:
				recvMsg.setText(txtContent);
				break;
			// A new task is created for every message, because an AsyncTask can only be executed
			// once. The constructor, the timer and the DI button all start their reads through
			// this case.
			case MSG_READ_LED_STATE:
				 readLedStateSocket=new ReadLedStateSocket(Preconfig.getMac(context),
							Preconfig.getDeviceIp(context));
					readLedStateSocket.execute();
				break;
			case MSG_UPDATE_DI_STATE:
				AlertDialog alertDialog = new AlertDialog.Builder(context).
				setTitle("DI的状态").setMessage("DI-0:"+di1State+" , DI-1:"+di2State).
				setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).
				setNegativeButton("取消", new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();  //创建AlertDialog对象
				alertDialog.show();
				break;
			// "1" (next click sends 1) shows the normal background and "0" shows the pressed one;
			// any other value leaves the background as it is.
			case MSG_UPDATE_LED1BTN_BG:
				if("1".equals(led1State)){
					led1_btn.setBackgroundResource(R.drawable.btn_normal);
				}else if("0".equals(led1State)){
					led1_btn.setBackgroundResource(R.drawable.btn_pressed);	
				}
				break;
			case MSG_UPDATE_LED2BTN_BG:
				if("1".equals(led2State)){
					led2_btn.setBackgroundResource(R.drawable.btn_normal);
				}else if("0".equals(led2State)){
					led2_btn.setBackgroundResource(R.drawable.btn_pressed);	
				}
				break;
			case MSG_UPDATE_LED3BTN_BG:
				if("1".equals(led3State)){
					led3_btn.setBackgroundResource(R.drawable.btn_normal);
				}else if("0".equals(led3State)){
					led3_btn.setBackgroundResource(R.drawable.btn_pressed);	
				}
				break;
			}
		}
	};
	/**
	 * Written by onRecvData and read when MSG_UPDATE_TEXT is handled; because it is static, every
	 * window reads the last text received.
	 */
	private static String txtContent;

	/**
	 * The read request is only queued here, and the task is created when the handler processes it,
	 * so initView has already registered this window as the ServiceManager callback by the time
	 * the reply can arrive.
	 */
	public TextMsgWindow(Context context, int pw, int ph) {
		super(context);
		this.context = context;
		setWidth(pw);
		setHeight(ph);
		this.strSerial = Preconfig.getMac(context);
		this.ip =Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->"+strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->"+ip);
		Message msg= new Message();
		msg.what = MSG_READ_LED_STATE;
		handler.sendMessage(msg);
		initView(context, null, 0);
		nCurNetType = NetInfo.checkNetworkType(context);
	}
	
	/**
	 * Creates the timer at most once and from then on posts a state-read message every 3000 ms,
	 * starting immediately. The timer thread never runs the task itself; the handler creates and
	 * executes it.
	 */
	private void initTimer(){
			if (readLedStateTimer == null) {
				readLedStateTimer = new Timer();
				readLedStateTimer.schedule(new TimerTask() {
					@Override
					public void run() {
					Message msg= new Message();
					msg.what = MSG_READ_LED_STATE;
					handler.sendMessage(msg);
					}
			
				}, new Date(), 3000);
				}
		}

	/**
	 * Inflates the panel, looks up every button and text field, and wires their listeners; it also
	 * makes this window the receiver of ServiceManager replies.
	 */
	private void initView(Context context, AttributeSet attrs, int defStyle) {
		inflater = LayoutInflater.from(context);
		childview = inflater.inflate(R.layout.panel_lyfypopwindow1, null);

		setContentView(childview);
		// 动态加载文本框、设置按钮ID
		btnA = (Button) childview.findViewById(R.id.btnA);
		btnB = (Button) childview.findViewById(R.id.btnB);
		btnC = (Button) childview.findViewById(R.id.btnC);
		serviceManager = ServiceManager.getServiceManager(context);
		serviceManager.setServiceManagerCallBack(this);

		this.strSerial = Preconfig.getMac(context);
		this.ip =Preconfig.getDeviceIp(context);
		System.out.println("--TextMsgWindow-mac-strSerial-->"+strSerial);
		System.out.println("--TextMsgWindow--deviceIp-ip->"+ip);
		layout_editmsg = (RelativeLayout) childview
				.findViewById(R.id.layout_editmsg);
		

		search_clear_bt = (Button) childview
				.findViewById(R.id.search_clear_bt);

		edtMsg = (EditText) childview.findViewById(R.id.edtMsg);
		recvMsg = (EditText) childview.findViewById(R.id.edtMsg1);
		
		this.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.panel_background));

		btnA.setOnClickListener(btn_Click);
		btnB.setOnClickListener(btn_Click);
		btnC.setOnClickListener(btn_Click);
		search_clear_bt.setOnClickListener(search_clear_bt_Click);

		
		edtMsg.addTextChangedListener(edtMsg_TextWatcher);
		
		led1_btn = (Button)childview.findViewById(R.id.led1_btn);
		led1_btn.setBackgroundDrawable(context.getResources().getDrawable(
				R.drawable.btn_normal));
		// LED index 0 is sent with led1State, the value prepared by the last state reply, so each
		// click asks for the opposite of the reported state.
		led1_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReadDI=false;
				controlLedSocket=new ControlLedSocket(0,led1State,Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});
		led2_btn=(Button)childview.findViewById(R.id.led2_btn);
		led2_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReadDI=false;
				controlLedSocket=new ControlLedSocket(1,led2State,Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});
		led3_btn=(Button)childview.findViewById(R.id.led3_btn);
		led3_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isReadDI=false;
				controlLedSocket=new ControlLedSocket(2,led3State,Preconfig.getMac(context),
						Preconfig.getDeviceIp(context));
				controlLedSocket.execute();
			}
		});
		DI_btn=(Button)childview.findViewById(R.id.DI_btn);
		DI_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before the read is posted, so the reply to this "AT+G" read is
				// routed to the DI dialog instead of the LED buttons.
				isReadDI=true;
				Message message=new Message();
				message.what=MSG_READ_LED_STATE;
				handler.sendMessage(message);
			}
		});
	}

	// 处理所有按钮响应事件
	private View.OnClickListener btn_Click = new View.OnClickListener() {
		// 处理响应
		public void onClick(View v) {
			// btnB closes the popup. btnA and btnC both send the text, but only when UIHelper
			// reports a network; otherwise the click returns without any message to the user.
			if (v.getId() == R.id.btnB) {
				dismiss();
			} else if (v.getId() == R.id.btnA || v.getId() == R.id.btnC) {
				// 检测网络
				if (!UIHelper.IsNetAvailable(context)) {
					return;
				}
				socketOpTask = new SocketOpTask(v.getId());
				socketOpTask.execute();
			}
		}
	};

	// 搜索框中删除文字的按钮，响应事件
	private View.OnClickListener search_clear_bt_Click = new View.OnClickListener() {
		// 处理响应
		public void onClick(View v) {
			// The text is cleared before the button is hidden because the watcher makes the button
			// visible on every change, including this one; the reverse order would leave it
			// showing.
			edtMsg.setText("");
			search_clear_bt.setVisibility(View.GONE);

		}
	};

	// EditText的监听事件
	private TextWatcher edtMsg_TextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Shows the clear button after any edit, even one that leaves the field empty.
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

	// 发送数据
	private void doSendCMD(int res_id) throws Exception {
		// Sends the text as bytes in the platform default charset to strSerial. Send errors are
		// caught here, so the task still returns "success" when the send fails.
		Preconfig.getDeviceIp(context);

		switch (res_id) {
		case R.id.btnA:
		case R.id.btnC:
			if (!strSerial.equals("")) {
				try {
					if (nRemoteMode == 1)
						ServiceManager.send_data(strSerial, edtMsg.getText()
								.toString().getBytes(), 1);
					else
						ServiceManager.send_data(strSerial, edtMsg.getText()
								.toString().getBytes(), 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}

	}

	/**
	 * 后台异步任务
	 */
	private class SocketOpTask extends AsyncTask<String, Integer, String> {

		/**
		 * The id of the clicked button, passed on to doSendCMD.
		 */
		private int res_id;

		public SocketOpTask(int res_id) {
			this.res_id = res_id;
		}

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(context);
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
			}

			catch (Exception e) {

				return e.getMessage();

			}

		}

		@Override
		protected void onPostExecute(String result) {

			// Waits five seconds on a separate thread and then dismisses the dialog held in the
			// shared field at that time, which may belong to a task started later.
			new Thread() {
				public void run() {
					try {
						// 睡眠5s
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

	private class ControlLedSocket extends AsyncTask<String, Integer, String> {

		private String macStr;
		private String ipStr;
		private int ledNum;
		/**
		 * The value the device is asked to set, taken from the LED's state field when the button
		 * was clicked.
		 */
		private String ledStateSend;
		private String sendString;
		public ControlLedSocket(int ledNum,String ledState,
				String strMac,String deviceIp){
			this.ledNum = ledNum;	
			this.ledStateSend=ledState;
			this.macStr=strMac;
			this.ipStr=deviceIp;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();	
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				
					// The command sets one output. For example, LED index 1 with state "0" gives
					// "AT+O1:0".
					sendString = "AT+O" + ledNum +":"+ ledStateSend;

					// The check uses the window's strSerial and ip fields, while the call uses the
					// MAC and address read again when the task was created.
					if (!strSerial.equals("") && !ip.equals(""))

						try {
							if (nRemoteMode == 1)
								ServiceManager.controlLed(macStr, 
										ipStr, sendString.getBytes(), 1);
							else
								ServiceManager.controlLed(macStr, 
										ipStr, sendString.getBytes(), 0);
						} catch (Exception e) {
							e.printStackTrace();
						}			
				
				// Reached even when controlLed throws, because the inner catch handles the error,
				// so the result does not show whether the command was sent.
				return "success";
			}

			catch (Exception e) {

				return e.getMessage();

			}

		}

		@Override
		protected void onPostExecute(String result) {

			new Thread() {
				public void run() {
					try {
						// 睡眠5s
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

	private class ReadLedStateSocket extends AsyncTask<String, Integer, String> {

		private String macStr;
		private String ipStr;
		private String sendString;
		public ReadLedStateSocket(String strMac,String deviceIp){	
			this.macStr=strMac;
			this.ipStr=deviceIp;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();	
		}

		@Override
		protected String doInBackground(String... params) {
			try {			
					
					// The same read command serves both LED and DI requests; the reply is split by
					// onReadLedState according to isReadDI.
					sendString = "AT+G";
				  
					if (!strSerial.equals("") && !ip.equals(""))

						try {
							if (nRemoteMode == 1)
								ServiceManager.readLedState(macStr, 
										ipStr, sendString.getBytes(), 1);
							else
								ServiceManager.readLedState(macStr, 
										ipStr, sendString.getBytes(), 0);
						} catch (Exception e) { 
							e.printStackTrace();
						}	
				return "success";
			}

			catch (Exception e) {

				return e.getMessage();

			}

		}

		@Override
		protected void onPostExecute(String result) {
			new Thread() {
				public void run() {
					try {
						// 睡眠5s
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
	
	private class ReadDIStateSocket extends AsyncTask<String, Integer, String> {

		private String sendString;
		public ReadDIStateSocket(){	
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle("Process");
			progressDialog.setMessage("Sending...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			progressDialog.show();	
		}

		@Override
		protected String doInBackground(String... params) {
			try {			
					// Unlike the other tasks, this one reads the serial and address from the
					// window's fields instead of taking them in its constructor.
					sendString = "AT+I";
					if (!strSerial.equals("") && !ip.equals(""))
						try {
							if (nRemoteMode == 1)
								ServiceManager.readDIState(strSerial, 
										ip, sendString.getBytes(), 1);
							else
								ServiceManager.readDIState(strSerial, 
										ip, sendString.getBytes(), 0);
						} catch (Exception e) { 
							e.printStackTrace();
						}			
				return "success";
			}
			catch (Exception e) {
				return e.getMessage();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			new Thread() {
				public void run() {
					try {
						// 睡眠5s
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
	 * ledStateString needs at least three characters and is read right to left: index 2 is LED1,
	 * index 1 is LED2 and index 0 is LED3. A reported "1" stores "0", the next value to send, and
	 * the reverse. For example, "100" sets led3State to "0" (pressed background) and leaves LED1
	 * and LED2 at "1". In DI mode, diStateString needs two characters; "01" shows DI-0:1 and
	 * DI-1:0.
	 */
	@Override
	public void onReadLedState(String result, String ledStateString,
			String diStateString) {
		if(progressDialog != null)
			progressDialog.dismiss();
		if(!isReadDI){
			if ("0".equals(ledStateString.substring(2, 3))) {
				led1State = "1";
			} else if ("1".equals(ledStateString.substring(2, 3))) {
				led1State = "0";
			}
			if ("0".equals(ledStateString.substring(1, 2))) {
				led2State = "1";
			} else if ("1".equals(ledStateString.substring(1, 2))) {
				led2State = "0";
			}
			if ("0".equals(ledStateString.substring(0, 1))) {
				led3State = "1";
			} else if ("1".equals(ledStateString.substring(0, 1))) {
				led3State = "0";
			}
			Message msg=new Message();
			msg.what=MSG_UPDATE_LED1BTN_BG;
			handler.sendMessage(msg);
			
			Message msg1=new Message();
			msg1.what=MSG_UPDATE_LED2BTN_BG;
			handler.sendMessage(msg1);
			
			Message msg2=new Message();
			msg2.what=MSG_UPDATE_LED3BTN_BG;
			handler.sendMessage(msg2);
		}else{
			//dialog对话框显示DI状态，MSG_UPDATE_DI_STATE
			di2State=diStateString.substring(0, 1);	
			di1State=diStateString.substring(1, 2);
			Message msg=new Message();
			msg.what=MSG_UPDATE_DI_STATE;
			handler.sendMessage(msg);
		}
		
	}

	/**
	 * Parses the reply to an LED command the same way as onReadLedState but ignores isReadDI, so
	 * all three buttons are repainted. The progress dialog is dismissed only after the three
	 * repaint messages are queued.
	 */
	@Override
	public void onControllState(String result, String ledStateString) {
		if ("0".equals(ledStateString.substring(2, 3))) {
			led1State = "1";
		} else if ("1".equals(ledStateString.substring(2, 3))) {
			led1State = "0";
		}
		if ("0".equals(ledStateString.substring(1, 2))) {
			led2State = "1";
		} else if ("1".equals(ledStateString.substring(1, 2))) {
			led2State = "0";
		}
		if ("0".equals(ledStateString.substring(0, 1))) {
			led3State = "1";
		} else if ("1".equals(ledStateString.substring(0, 1))) {
			led3State = "0";
		}
		Message msg=new Message();
		msg.what=MSG_UPDATE_LED1BTN_BG;
		handler.sendMessage(msg);
		
		Message msg1=new Message();
		msg1.what=MSG_UPDATE_LED2BTN_BG;
		handler.sendMessage(msg1);
		
		Message msg2=new Message();
		msg2.what=MSG_UPDATE_LED3BTN_BG;
		handler.sendMessage(msg2);
		if(progressDialog != null)
			progressDialog.dismiss();
	}
	@Override
	public void onRecvData(byte[] inText, int nlen) {
		// Decodes only the first nlen bytes with the default charset; the text field is updated
		// later, when the handler processes MSG_UPDATE_TEXT.
		txtContent = new String(inText,0,nlen);
		Message message = new Message();
		message.what = MSG_UPDATE_TEXT;
		handler.sendMessage(message);
		
	}

	@Override
	public void onReadDIState(String result, String diStateString) {
		// Stores the two DI values like onReadLedState but posts no message, so this reply alone
		// shows no dialog.
		di2State=diStateString.substring(0, 1);	
		di1State=diStateString.substring(1, 2);
	}

	@Override
	public void onSearchedDevice(String deviceMac, String deviceIp) {
		
	}
}
