package com.wg1300.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class WProtocol {
	
	/**
	 * Server address used as the UDP target in SendP2pData and ServiceManager's remote frames, and
	 * the TCP target in TcpP2pSendCode.
	 */
	public static String sServer_ip = "203.0.113.10";
	private static Context mContext = null;
	private static final byte[] HEX = {
			'0', '1', '2','3','4', '5','6', '7',
			'8', '9','a','b','c', 'd','e', 'f'
	};
	private static final int LAN_PORT = 5000;

	private static WifiInfo wifiInfo;


	private static boolean nTransparent = false;


	private static final int MASK4BYTES = 0xF0;
	private static final int MASK3BYTES = 0xE0;
	private static final int MASK2BYTES = 0xC0;
	private static final int MASKBYTE = 0x80;
	private static final int MASKBITS = 0x3F;
	public static  WifiManager wifiManager;

	/**
	 * Two uppercase hex digits per byte, so {0x0A, 0xFF} gives "0AFF". An empty array gives "".
	 */
	public static String byte2HexStr(byte[] b)
	{
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			// Masking with 0xFF stops negative bytes from expanding to "ffffff..".
			String stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) hs = hs + "0" + stmp;
			else hs = hs + stmp;
		}
		return hs.toUpperCase();
	}

	/**
	 * Sends one 9-byte UDP broadcast from local port 5000 to port 5000. Sends nothing while port
	 * 5000 is taken.
	 */
	public static byte[] BroadcastFirstPackage(int ipAddress)
	{
		byte[] data = new byte[9];

		DatagramPacket dataPacket = new DatagramPacket(data, data.length);
		// header, IP address (big endian), then trailing port bytes
		data[0] = (byte)0x50;
		data[1] = (byte)0xEC;
		data[2] = (byte)0xA5;
		// An ipAddress of 0xC0A80001 gives C0 A8 00 01.
		data[3] = (byte)(ipAddress>>24&0xFF);
		data[4] = (byte)(ipAddress>>16&0xFF);
		data[5] = (byte)(ipAddress>>8&0xFF);
		data[6] = (byte)(ipAddress&0xFF);
		// 0x13, 0x88 is 0x1388 = 5000, the same value as LAN_PORT.
		data[7] = (byte)0x13;
		data[8] = (byte)0x88;

		dataPacket.setData(data);
		dataPacket.setLength(data.length);
		dataPacket.setPort(LAN_PORT);
		DatagramSocket udpSocket = null;
		try {
			udpSocket = new DatagramSocket(LAN_PORT);
		} catch (SocketException e) {
			e.printStackTrace();
			return null;
		}

		InetAddress broadcastAddr = null;
		try {
			broadcastAddr = InetAddress.getByName ("255.255.255.255");
		} catch (UnknownHostException e2) {
			e2.printStackTrace();
		}
		dataPacket.setAddress(broadcastAddr);
		try {
			udpSocket.send(dataPacket);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		udpSocket.close();
		return null;
	}


	// Checksum: low byte of the signed sum of the first len bytes
	static byte GetCrc(byte[] endData, int len)
	{
		int byCrc = 0;
		for(int i = 0;i<len;i++)
		{
			// Bytes are summed signed. The low byte still equals that of the unsigned sum, so
			// {0x01, 0xFF} gives 0x00. len must not exceed endData.length.
			int tmp = endData[i];
			byCrc +=tmp;
		}
		return (byte)(byCrc&0xFF);
	}

	/**
	 * Socket creation, host lookup and send failures are thrown to the caller. Each call blocks
	 * for about 200 ms.
	 */
	public  static void SendP2pData(byte[] data) throws Exception
	{
		DatagramPacket dataPacket = new DatagramPacket(data, data.length);
		dataPacket.setData(data);
		dataPacket.setLength(data.length);

		dataPacket.setPort(45001);



		DatagramSocket udpSocket = new DatagramSocket();
		try {
			InetAddress serverAddr = InetAddress.getByName (sServer_ip);
			dataPacket.setAddress(serverAddr);

			// This timeout applies only to receives. This method only sends.
			udpSocket.setSoTimeout(3);
			udpSocket.send(dataPacket);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			udpSocket.close();
		}
	}
	/**
	 * Expects at least 12 hex digits with no separators, so "A1B2C3D4E5F6" gives A1 B2 C3 D4 E5
	 * F6. An empty string gives six zero bytes. A shorter or non-hex string throws.
	 */
	private static byte[] GetMacSerial(String strMac)
	{
		byte[] bSerial = new byte[6];
		if(!strMac.equals(""))
		{
			bSerial[0] =(byte)(Integer.parseInt(strMac.substring(0,2), 16)&0xFF);
			bSerial[1] =(byte)(Integer.parseInt(strMac.substring(2,4), 16)&0xFF);
			bSerial[2] =(byte)(Integer.parseInt(strMac.substring(4,6), 16)&0xFF);
			bSerial[3] =(byte)(Integer.parseInt(strMac.substring(6,8), 16)&0xFF);
			bSerial[4] =(byte)(Integer.parseInt(strMac.substring(8,10), 16)&0xFF);
			bSerial[5] =(byte)(Integer.parseInt(strMac.substring(10,12), 16)&0xFF);
		}

		return bSerial;
	}
	// Decodes UTF-8 into little-endian UTF-16 code units
	public static byte[] UTF8_TO_UNICODE(byte[] bytes)
	{
		// Each input byte yields at most two output bytes, so this buffer always fits the result:
		// a four-byte sequence gives a surrogate pair, four output bytes.
		byte[] unicodeByte = new byte[bytes.length*2+1];
		int i = 0;
		int j =0;
		unicodeByte[bytes.length*2] = 0;
		while(i<bytes.length){
			int nUnicode = 0;
			// A multi-byte lead byte in the last one to three positions reads past the end and
			// throws.
			if ((bytes[i] & MASK4BYTES) == MASK4BYTES) {
				int nCode = (((bytes[i] & 0x07) << 18) | ((bytes[i + 1] & MASKBITS) << 12)
						| ((bytes[i + 2] & MASKBITS) << 6) | (bytes[i + 3] & MASKBITS)) - 0x10000;
				int nHigh = 0xD800 | (nCode >> 10);
				unicodeByte[j++] = (byte)(nHigh&0xff);
				unicodeByte[j++] = (byte)((nHigh>>8) &0xff);
				nUnicode = 0xDC00 | (nCode & 0x3FF);
				i += 4;
			} else if ((bytes[i] & MASK3BYTES) == MASK3BYTES) {
				nUnicode = ((bytes[i] & 0x0F) << 12) | ((bytes[i + 1] & MASKBITS) << 6)
						| (bytes[i + 2] & MASKBITS);
				i += 3;
			} else if ((bytes[i] & MASK2BYTES) == MASK2BYTES) {
				nUnicode =  ((bytes[i] & 0x1F) << 6)
						| (bytes[i + 1] & MASKBITS);
				i += 2;
			} else if (bytes[i] < MASKBYTE) {
				nUnicode = bytes[i];
				i++;
			}
			// Example: "é" (C3 A9) decodes to 0xE9 and is written as E9 00.
			unicodeByte[j++]= (byte)(nUnicode&0xff);
			unicodeByte[j++] = (byte)((nUnicode>>8) &0xff);
		}
		byte[] bs = new byte[j];
		System.arraycopy(unicodeByte, 0, bs, 0, j);
		return bs;
	}

	public static byte[] TcpP2pSendCode(String sMac,byte[] inBuff)
	{
		// 266-byte frame: 4 header bytes, 6 MAC bytes, payload from offset 10, and the payload
		// length in the last byte. inBuff must be at most 255 bytes to fit without overlapping the
		// length byte.
		byte[] sendData = new byte[10+256];
		sendData[0] = (byte)0x51;
		sendData[1] = (byte)0xA1;
		sendData[2] = (byte)0x1;
		sendData[3] = (byte)0x0;
		byte[] bSerial = GetMacSerial(sMac);
		sendData[4] = bSerial[0];
		sendData[5] = bSerial[1];
		sendData[6] = bSerial[2];
		sendData[7] = bSerial[3];
		sendData[8] = bSerial[4];
		sendData[9] = bSerial[5];
		System.arraycopy(inBuff,0,sendData,10,inBuff.length);
		sendData[9+256] = (byte)inBuff.length;

		int nPort = 35100;
		Socket	sck = new Socket();
		byte[] bs;
		try {
			SocketAddress isa = new InetSocketAddress(sServer_ip, nPort);
			// Connect and read timeouts 5000 ms.
			sck.connect(isa,5000);
			sck.setSoTimeout(5000);
			InputStream in = sck.getInputStream();
			OutputStream out = sck.getOutputStream();

			out.write(sendData);
			// A single read of up to 18 bytes. The whole buffer is returned even when fewer bytes
			// arrive. The result is null on end of stream, no reply within 5 s or IOException.
			bs = new byte[16+2];
			int temp = in.read(bs);
			if(temp<=0)
			{
				in.close();
				out.close();
				sck.close();
				bs = null;
			}else
			{
				in.close();
				out.close();
				sck.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				sck.close();
			} catch (IOException e1) {
			}
			bs= null;
		}

		return  bs;
	}
}
