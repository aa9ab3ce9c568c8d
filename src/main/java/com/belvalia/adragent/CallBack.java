/*
 * Methods the Android agent implements to receive access requests, messages bound for the PC, file
 * exports and device state.
 */
package com.belvalia.adragent;

public interface CallBack{
    void callback_getAccess(String device);
	void WriteToPc(int type,String msg,int file_id, long file_len);
	String GetApkAbsolutePath();
	void ex_file(String name, int file_id, long file_len);
	void doSomething(String refDeviceStates);
}
