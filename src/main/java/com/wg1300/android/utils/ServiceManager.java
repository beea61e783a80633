/*
 * Talks to networked LED controllers over one UDP socket bound to local port 5100. With
 * nRemoteMode 0 it sends commands straight to the device on the LAN; otherwise it wraps them in a
 * framed packet sent to the server address in WProtocol.sServer_ip. getServiceManager must run
 * first: it binds the static socket that every static send method uses and starts a background
 * thread that receives all replies. parseReceivedData sorts each reply and raises a callback on
 * the ServiceManagerCallBack from setServiceManagerCallBack, on that receive thread. Replies that
 * arrive before a callback is set are dropped.
 */
package com.wg1300.android.utils;

import android.content.Context;

import com.wg1300.android.Preconfig;
import com.wg1300.android.WProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ServiceManager {

	private static final int NATIVE_DEVICE_UDP_PORT = 5000; // 本地UDP端口
	private static final int UDP_SERVER_PORT = 45001; // 远程UDP端口
	private static final int UDP_PORT = 5100;

	private static final String BROADCAST_ADDRESS = "255.255.255.255"; // 广播地址
	/**
	 * Shared by the instance and the static senders. It stays null if binding port 5100 fails, and
	 * every send then throws a NullPointerException that its catch block prints.
	 */
	private static DatagramSocket datagramSocket;
	private static ServiceManager serviceManager;
	
	private ServiceManagerCallBack serviceManagerCallBack;
	
	/**
	 * Holds the context from the call that created the instance; later getServiceManager calls
	 * ignore their argument. It is used only to read the stored MAC and save the device IP.
	 */
	private Context context;
	/**
	 * Binds before starting the receive loop, so a failed bind leaves no thread running.
	 */
	private ServiceManager(Context context) {
		try {
			this.context = context;
			datagramSocket = new DatagramSocket(UDP_PORT);
			startReceive();
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}
	
	public static ServiceManager getServiceManager(Context context){
		// An instance whose socket could not bind is made again on the next call.
		if(serviceManager == null || datagramSocket == null){
			serviceManager = new ServiceManager(context);
		}
		return serviceManager;
	}

	/**
	 * Runs forever on its own thread and reuses one 512-byte buffer for every datagram. The
	 * parsers and onRecvData get that shared buffer plus the real length, so anything kept after a
	 * callback returns must be copied before the next packet overwrites it. Datagrams longer than
	 * 512 bytes are cut to the buffer size.
	 */
	private void startReceive() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				byte[] buf = new byte[512];
				DatagramPacket dp = new DatagramPacket(buf, buf.length);
				while (true) {
					try {
						datagramSocket.receive(dp);
						byte[] b = dp.getData();
						
						parseReceivedData(b,dp.getLength());
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	public void setServiceManagerCallBack(ServiceManagerCallBack serviceManagerCallBack){
		
		this.serviceManagerCallBack = serviceManagerCallBack;
		
	}

	/**
	 * Turns a 12-hex-digit MAC with no separators into six bytes, two digits per byte; for example
	 * "A1B2C3D4E5F6" gives 0xA1 0xB2 0xC3 0xD4 0xE5 0xF6. Shorter text throws
	 * StringIndexOutOfBoundsException and non-hex text throws NumberFormatException, and the
	 * senders' catch blocks print both.
	 */
	private static byte[] GetMacSerial(String strMac) {
		byte[] bSerial = new byte[6];

		if (!strMac.equals("")) {
			bSerial[0] = (byte) (Integer.parseInt(strMac.substring(0, 2), 16) & 0xFF);
			bSerial[1] = (byte) (Integer.parseInt(strMac.substring(2, 4), 16) & 0xFF);
			bSerial[2] = (byte) (Integer.parseInt(strMac.substring(4, 6), 16) & 0xFF);
			bSerial[3] = (byte) (Integer.parseInt(strMac.substring(6, 8), 16) & 0xFF);
			bSerial[4] = (byte) (Integer.parseInt(strMac.substring(8, 10), 16) & 0xFF);
			bSerial[5] = (byte) (Integer.parseInt(strMac.substring(10, 12), 16) & 0xFF);
		}
		return bSerial;
	}
	
	/**
	 * Broadcasts the three-byte search request to port 5000 on the calling thread. Replies reach
	 * the receive loop and are matched by their 0x50 0xEB 0xA5 header. Errors are printed, not
	 * thrown, despite the throws clause.
	 */
	public static void search() throws Exception {
		try {
			byte[] data = new byte[3];
			DatagramPacket dataPacket;
			dataPacket = new DatagramPacket(data, data.length);

			data[0] = (byte) 0x50;
			data[1] = (byte) 0xEC;
			data[2] = (byte) 0xA5;
		
			dataPacket.setData(data);
			dataPacket.setLength(data.length);
			dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
			InetAddress broadcastAddr = InetAddress.getByName(BROADCAST_ADDRESS);
			dataPacket.setAddress(broadcastAddr);
			datagramSocket.send(dataPacket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the same broadcast as search, but from a new thread, so the caller never waits on the
	 * network.
	 */
	public void sendSearchDevice(){
		new Thread(){
			public void run() {
				super.run();
				try {
					byte[] data = new byte[3];
					DatagramPacket dataPacket;
					dataPacket = new DatagramPacket(data, data.length);

					data[0] = (byte) 0x50;
					data[1] = (byte) 0xEC;
					data[2] = (byte) 0xA5;
				
					dataPacket.setData(data);
					dataPacket.setLength(data.length);
					dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
					InetAddress broadcastAddr = InetAddress.getByName(BROADCAST_ADDRESS);
					dataPacket.setAddress(broadcastAddr);
					datagramSocket.send(dataPacket);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
		
	}

	/**
	 * With nRemoteMode 0 the raw msg is broadcast to port 5000. Otherwise it is framed for the
	 * server: four header bytes, the six MAC bytes at 4 to 9, msg from byte 10, its length in the
	 * last byte 265, and zeros in between, and all 266 bytes are always sent. For a 3-byte msg,
	 * bytes 10 to 12 hold it and byte 265 holds 3. A msg longer than 256 bytes makes arraycopy
	 * throw, which is caught and printed.
	 */
	public static void send_data(String strMac,byte[] msg,int nRemoteMode) throws Exception {
		if(nRemoteMode == 0){
			try {
				DatagramPacket dataPacket;
				dataPacket = new DatagramPacket(msg, msg.length);
				dataPacket.setData(msg);
				dataPacket.setLength(msg.length);
				dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
				InetAddress broadcastAddr = InetAddress.getByName(BROADCAST_ADDRESS);
				dataPacket.setAddress(broadcastAddr);
				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				byte[] sendData = new byte[256+10];
				int msgLen = msg.length;
				DatagramPacket dataPacket = new DatagramPacket(sendData,	sendData.length);

				sendData[0] = (byte) 0x51;
				sendData[1] = (byte) 0xa1;
				sendData[2] = (byte) 0x01;
				sendData[3] = (byte) 0x00;// 站点号

				byte bSerial[] = GetMacSerial(strMac);

				// 设备序列号
				sendData[4] = bSerial[0];
				sendData[5] = bSerial[1];
				sendData[6] = bSerial[2];
				sendData[7] = bSerial[3];
				sendData[8] = bSerial[4];
				sendData[9] = bSerial[5];
				
				
				System.arraycopy(msg, 0, sendData, 10, msgLen);
				sendData[256+9] = (byte)msgLen;

				dataPacket.setData(sendData);
				dataPacket.setPort(UDP_SERVER_PORT);
				dataPacket.setLength(sendData.length);
				
				InetAddress ipa = InetAddress.getByName(WProtocol.sServer_ip);
				dataPacket.setAddress(ipa);

				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like send_data, but in local mode the packet goes to deviceIp alone instead of being
	 * broadcast; remote mode ignores deviceIp. Four-byte replies are reported through
	 * receivedControllState.
	 */
	public static void controlLed(String strMac,String deviceIp,byte[] msg,int nRemoteMode) throws Exception {
		if(nRemoteMode == 0){
			try {
				DatagramPacket dataPacket;
				dataPacket = new DatagramPacket(msg, msg.length);
				dataPacket.setData(msg);
				dataPacket.setLength(msg.length);
				dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
				InetAddress ipa = InetAddress.getByName(deviceIp);
				dataPacket.setAddress(ipa);
				datagramSocket.send(dataPacket);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				byte[] sendData = new byte[256+10];
				int msgLen = msg.length;
				DatagramPacket dataPacket = new DatagramPacket(sendData,	sendData.length);

				sendData[0] = (byte) 0x51;
				sendData[1] = (byte) 0xa1;
				sendData[2] = (byte) 0x01;
				sendData[3] = (byte) 0x00;// 站点号

				byte bSerial[] = GetMacSerial(strMac);

				// 设备序列号
				sendData[4] = bSerial[0];
				sendData[5] = bSerial[1];
				sendData[6] = bSerial[2];
				sendData[7] = bSerial[3];
				sendData[8] = bSerial[4];
				sendData[9] = bSerial[5];
				
				
				System.arraycopy(msg, 0, sendData, 10, msgLen);
				sendData[256+9] = (byte)msgLen;

				dataPacket.setData(sendData);
				dataPacket.setPort(UDP_SERVER_PORT);
				dataPacket.setLength(sendData.length);
				
				InetAddress ipa = InetAddress.getByName(WProtocol.sServer_ip);
				dataPacket.setAddress(ipa);

				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The remote frame is only 15 bytes: header and MAC in 0 to 9 and msg from byte 10. The length
	 * is written into byte 14 after the copy. msg must be at most 5 bytes, or the copy throws and
	 * the exception is printed.
	 */
	public static void readLedState(String strMac,String deviceIp,byte[] msg,int nRemoteMode) throws Exception {
		if(nRemoteMode == 0){
			try {
				DatagramPacket dataPacket;
				dataPacket = new DatagramPacket(msg, msg.length);
				dataPacket.setData(msg);
				dataPacket.setLength(msg.length);
				dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
				InetAddress ipa = InetAddress.getByName(deviceIp);
				dataPacket.setAddress(ipa);
				
				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				byte[] sendData = new byte[5+10];
				int msgLen = msg.length;
				DatagramPacket dataPacket = new DatagramPacket(sendData,	sendData.length);

				sendData[0] = (byte) 0x51;
				sendData[1] = (byte) 0xa1;
				sendData[2] = (byte) 0x01;
				sendData[3] = (byte) 0x00;// 站点号

				byte bSerial[] = GetMacSerial(strMac);

				// 设备序列号
				sendData[4] = bSerial[0];
				sendData[5] = bSerial[1];
				sendData[6] = bSerial[2];
				sendData[7] = bSerial[3];
				sendData[8] = bSerial[4];
				sendData[9] = bSerial[5];
				
				
				System.arraycopy(msg, 0, sendData, 10, msgLen);
				sendData[0+10+4] = (byte)msgLen;

				dataPacket.setData(sendData);
				dataPacket.setPort(UDP_SERVER_PORT);
				dataPacket.setLength(sendData.length);
				
				InetAddress ipa = InetAddress.getByName(WProtocol.sServer_ip);
				dataPacket.setAddress(ipa);

				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds the same packets as controlLed in both modes.
	 */
	public static void readDIState(String strMac,String deviceIp,byte[] msg,int nRemoteMode) throws Exception {
		if(nRemoteMode == 0){
			try {
				DatagramPacket dataPacket;
				dataPacket = new DatagramPacket(msg, msg.length);
				dataPacket.setData(msg);
				dataPacket.setLength(msg.length);
				dataPacket.setPort(NATIVE_DEVICE_UDP_PORT);
				InetAddress ipa = InetAddress.getByName(deviceIp);
				dataPacket.setAddress(ipa);
				datagramSocket.send(dataPacket);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				byte[] sendData = new byte[256+10];
				int msgLen = msg.length;
				DatagramPacket dataPacket = new DatagramPacket(sendData,	sendData.length);

				sendData[0] = (byte) 0x51;
				sendData[1] = (byte) 0xa1;
				sendData[2] = (byte) 0x01;
				sendData[3] = (byte) 0x00;// 站点号

				byte bSerial[] = GetMacSerial(strMac);

				// 设备序列号
				sendData[4] = bSerial[0];
				sendData[5] = bSerial[1];
				sendData[6] = bSerial[2];
				sendData[7] = bSerial[3];
				sendData[8] = bSerial[4];
				sendData[9] = bSerial[5];
				
				
				System.arraycopy(msg, 0, sendData, 10, msgLen);
				sendData[256+9] = (byte)msgLen;

				dataPacket.setData(sendData);
				dataPacket.setPort(UDP_SERVER_PORT);
				dataPacket.setLength(sendData.length);
				
				InetAddress ipa = InetAddress.getByName(WProtocol.sServer_ip);
				dataPacket.setAddress(ipa);

				datagramSocket.send(dataPacket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the first nleng bytes come from the current packet. receivedData is always the 512-byte
	 * receive buffer, so the length test passes for every packet and the branches below rely on
	 * nleng.
	 */
	private void parseReceivedData(byte[] receivedData,int nleng){
		if(receivedData.length > 0){
			// By header, then by length; 4 or 5 bytes whose third byte is no LED bits (0 to 7) are
			// text, which is data.
			if(receivedData[0]==0x50&&receivedData[1]==(byte) 0xEB&&receivedData[2]==(byte) 0xA5){//搜索设备
				receivedSearch(receivedData);
			}else if(nleng==4&&receivedData[2]>=0&&receivedData[2]<=7){
				receivedControllState(receivedData);
			}else if(nleng==5&&receivedData[2]>=0&&receivedData[2]<=7){
				receivedReadLedState(receivedData);
			}else{
				
				if(serviceManagerCallBack != null){
					serviceManagerCallBack.onRecvData(receivedData,nleng);
				}
				
			}
		}
	}
	
	private void receivedSearch(byte[] receivedData){
		
		byte deviceSerial[] = {receivedData[3],receivedData[4],receivedData[5],receivedData[6],receivedData[7],receivedData[8]};
		String deviceMac = WProtocol.byte2HexStr(deviceSerial);
		
		byte deviceIpArray[] = {receivedData[9],receivedData[10],receivedData[11],receivedData[12]};
		String deviceIp ="";
		try {
			// getByAddress throws only for an array of the wrong length, so with four bytes the
			// empty fallback is not reached.
			deviceIp = InetAddress.getByAddress(deviceIpArray).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
			
		}
		
		
		if(!deviceMac.equals("")&&deviceMac.equals(Preconfig.getMac(context))){
			if(serviceManagerCallBack != null){
				System.out.println("--receivedSearch--deviceMac-->"+deviceMac);
				System.out.println("--receivedSearch--deviceIp-->"+deviceIp);
				Preconfig.setDeviceIp(context,deviceIp);
				
				serviceManagerCallBack.onSearchedDevice(deviceMac,deviceIp);
			}
		}
		
	}
	
	/**
	 * Handles a five-byte reply. The first two bytes become the text passed as deviceMac, byte 2
	 * holds the LED bits and byte 3 the input bits. Each is turned into a binary string, highest
	 * bit first; for example LED 5 gives "101" and DI 2 gives "10". parseReceivedData already
	 * limits byte 2 to 0 to 7, but a byte 3 outside 0 to 3 leaves diStateStr null.
	 */
	private void receivedReadLedState(byte[] receivedData){
		byte deviceSerial[] = {receivedData[0],receivedData[1]};
		String result = new String(deviceSerial);
		int ledState = receivedData[2];
		
		String ledStateStr = null;
		
		switch (ledState) {
		case 0:
			ledStateStr = "000";
			break;
		case 1:
			ledStateStr = "001";
			break;
			
		case 2:
			ledStateStr = "010";
			break;
		case 3:
			ledStateStr = "011";
			break;
		case 4:
			ledStateStr = "100";
			break;
		case 5:
			ledStateStr = "101";
			break;	
		case 6:
			ledStateStr = "110";
			break;
		case 7:
			ledStateStr = "111";
			break;	
		default:
			break;
		}
		
		int diState = receivedData[3];
		
		String diStateStr = null;
		
		switch (diState) {
		case 0:
			diStateStr = "00";
			break;
		case 1:
			diStateStr = "01";
			break;
			
		case 2:
			diStateStr = "10";
			break;
		case 3:
			diStateStr = "11";
			break;
		default:
			break;
		}
		
		if(serviceManagerCallBack != null){
			serviceManagerCallBack.onReadLedState(result,ledStateStr,diStateStr);
			System.out.println("--receivedReadLedState--ledStateStr-->"+ledStateStr);
			System.out.println("--receivedReadLedState--diStateStr-->"+diStateStr);
		}
	}
	
	/**
	 * Handles a four-byte reply after a control command. It builds the same two-byte text and
	 * three-bit LED string as receivedReadLedState, without the input bits; for example 6 gives
	 * "110".
	 */
	public void receivedControllState(byte[] receivedData){
		String stateStr = null;
		byte deviceSerial[] ={receivedData[0],receivedData[1]};
		String result = new String(deviceSerial);
		int state = receivedData[2];
		
		switch (state) {
		case 0:
			stateStr = "000";
			break;
		case 1:
			stateStr = "001";
			break;
			
		case 2:
			stateStr = "010";
			break;
		case 3:
			stateStr = "011";
			break;
		case 4:
			stateStr = "100";
			break;
		case 5:
			stateStr = "101";
			break;	
		case 6:
			stateStr = "110";
			break;
		case 7:
			stateStr = "111";
			break;	
		default:
			break;
		}
		
		if(serviceManagerCallBack != null){
			serviceManagerCallBack.onControllState(result,stateStr);
			System.out.println("--receivedControllState--stateStr-->"+stateStr);
		}
		
	}
	
	private void receivedReadDIState(byte[] receivedData){
		byte deviceSerial[] = {receivedData[0],receivedData[1]};
		String result = new String(deviceSerial);
		
		int diState = receivedData[3];
		
		String diStateStr =null;
		
		switch (diState) {
		case 0:
			diStateStr = "00";
			break;
		case 1:
			diStateStr = "01";
			break;
			
		case 2:
			diStateStr = "10";
			break;
		case 3:
			diStateStr = "11";
			break;
		default:
			break;
		}
		
		if(serviceManagerCallBack != null){
			serviceManagerCallBack.onReadDIState(result,diStateStr);
			System.out.println("--receivedReadLedState--diStateStr-->"+diStateStr);
		}
	}
}
