/*
 * Events that ServiceManager raises on its receive thread: matched search replies, LED and input
 * bit strings, and unsorted raw packets.
 */
package com.wg1300.android.utils;

public interface ServiceManagerCallBack {

	public void onSearchedDevice(String deviceMac,String deviceIp);
	public void onReadLedState(String deviceMac,String ledState,String diState);
	public void onControllState(String deviceMac,String ledState);
	public void onReadDIState(String deviceMac,String diState);
	public void onRecvData(byte[] receivedData,int nleng);
	
}
