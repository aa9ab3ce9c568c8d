/*
 * Connects Java to the native "undelete" library, which the Java side drives through the native
 * scan, recover and directory methods. Results come back through the public callback methods here,
 * which format each one as a pipe-separated string and pass it with a message type to the
 * CallBack's WriteToPc. Scan results are also kept in scanfileList under a lock. Directory entries
 * are gathered into dir_files while get_dir runs. Setting m_nForbidScanResultFlag to 1 makes the
 * percent and scan-result callbacks drop their input.
 */
package com.belvalia.jni;

import android.graphics.Bitmap;
import android.util.Log;

import com.belvalia.adragent.CallBack;
import com.belvalia.adragent.dir_file;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class undeleteJni
{
	/**
	 * Both libraries load once, when the class initializes; if either load fails, an
	 * UnsatisfiedLinkError is thrown and the class cannot be used.
	 */
	static
	{
		System.loadLibrary("crypto");
		System.loadLibrary("undelete");
	}
	
	//all functions
	public native int setDevice(String device);
	public native int LogicRecover(int type);
	public native int read(int idx,long offset, int size, byte[] buffer);
	public native void DetachDevice(String device);
	public native void exScan(int type);
	public native void stopScan(int i);
	public native int WeChatRecover(String OutputPath);
	public native void recover_contacts();
	public native void recover_sms();
	public native void recover_calls();
	public native void recover_weChat(int i,String path);
	public native void recover_line();
	public native void recover_whatsapp();
	public native void recover_snapchat();
	public native void recover_facebook();
	public native void getDir(int cluster);
	public native void SetScanState(int state);
	
	/**
	 * This is a non-static inner class, so each instance belongs to an enclosing undeleteJni; its
	 * fields default to empty strings and zero.
	 */
	public class ScanFile 
	{
		public String name = "";
		public String format = "";
		public String path = "";// sdcard logical path
		public String create_date = "";// create time
		public String modify_date = "";// modify time  can be null 
		public int file_id = 0;
		public long size = 0;
		public int delete_flag = 0;
	}
	
    /**
     * ScanPercentCallBack reports only percentages above this value; 30 or below is never sent.
     */
    public static final int LogicScanMaxPercent = 30;
	public int send_percent = 0;
	public int m_nForbidScanResultFlag = 0;
	
//////LogicScan=========================
	public static final int MSG_ADDRESSBOOK=0;
	public static final int MSG_SMS=1;
	public static final int MSG_CALLHISTORY=2;
	public static final int MSG_APP=3;
	public static final int MSG_PHOTO=4;
	public static final int MSG_AUDIO=5;
	public static final int MSG_VIDEO=6;
	public static final int MSG_DOCUMENT=7;
	public static final int MSG_PERCENT=8;
	public static final int MSG_LOGIC_PHOTO=9;
	private final String tag = "undeleteJni class";
	
	public int logicScanFlag = 0;
	public int exScanFlag = 0;
	public List<ScanFile> scanfileList;
	
	public byte[] photo ;
	private Lock lock;
	private int sendZeroFlag =0;
	String m_applicationCachePath = "";
	
	private static final int thumbnailWidth = 100;
	private static final int thumbnailHeight = 100;
	
	CallBack action;
	ArrayList<dir_file> dir_files ;
	boolean ready=false;
    private String apkpath;
	
	/**
	 * reneeAction must be non-null because GetApkAbsolutePath is called on it here; a cachePath of
	 * "/data/x" gives "/data/x/cache/".
	 */
	public undeleteJni(CallBack reneeAction,String cachePath)
	{
		Log.w(tag, "undeleteJni");
		this.action = reneeAction;
		ready = true;
		//初始化
		photo = new byte[4*1024];
		scanfileList = new ArrayList<ScanFile>();
		lock = new ReentrantLock();
        apkpath = action.GetApkAbsolutePath();
	    m_applicationCachePath = cachePath.concat("/cache/");
	}
	
	public void getAccess(String device) 
	{
		Log.w(tag, "getAccess");
		action.callback_getAccess(device);
	}

	public void callback_contacts(boolean isUpLoad,String name, String phone,
  			String firstcharLetter, byte[] photo) 
  	{   	        

		// For name "Ann", isUpLoad true and letter "A" the message is "Ann|(null)|1|A"; the second
		// field is always the literal "(null)".
		String msg = name+"|(null)|"+(isUpLoad?1:0)+"|"+firstcharLetter;
		
		Log.d(tag,"callback_contacts msg is = "+firstcharLetter);
		
		action.WriteToPc(MSG_ADDRESSBOOK,msg,0 ,0);
  	}
	
	public void callback_sms(long contact_id,long time,String content,int direction,int read)
	{
		// For example, 7, 1000, 1, 0, "hi" gives "7|1000|1|0|hi"; content comes last, so a "|"
		// inside it stays at the end of the message.
		String msg = contact_id+"|"+time+"|"+direction+"|"+read+"|"+content;
		
		action.WriteToPc(MSG_SMS,msg, 0,0);
	}

	public void callback_calls(String name,long phone_number,long date,int type,int duration,int delete_flag)
	{
		String msg = name+"|"+phone_number+"|"+date+"|"+type+"|"+duration+"|"+delete_flag;

		action.WriteToPc(MSG_CALLHISTORY,msg,0,0);
	}
	
	 /**
	  * sendZeroFlag lets the first 0% reset send_percent only once per object. A value equal to
	  * send_percent is skipped. Otherwise it is sent only when exScanFlag is 1 and the value is
	  * above 30. For example, with send_percent 35, a value of 40 sends "40", a second 40 sends
	  * nothing, and 20 sends nothing and leaves send_percent at 35.
	  */
	 public void ScanPercentCallBack(int percent)
	{
	        //percent 0-100
	        Log.w(tag, "ScanPercentCallBackBegin percent is: " + percent);

	        if (1 == this.m_nForbidScanResultFlag)
	        {
	            Log.w(tag, "ScanPercentCallBack result discard.");
	            return;
	        }

	        if (0 == percent)
	        {
	            if (0 == this.sendZeroFlag)
	            {
	                Log.w(tag,"ScanPercentCallBack is (0%)");
	                this.send_percent = percent;
	                this.sendZeroFlag = 1;
	            }
	        }

	        if (this.send_percent != percent)
	        {
	            Log.w(tag, "ScanPercentCallBack is: "  + percent + " -- " + "logicScanFlag = " + this.logicScanFlag);
	            // only progress above the logic scan range is reported
	            if (1 == this.exScanFlag
	                    && percent > LogicScanMaxPercent)
	            {
	                String msg;
	                
	                this.send_percent = percent;
	                
	                Log.w(tag, "ScanPercentCallBack the MSG_PERCENT is : " + this.send_percent);

	                msg = "" + this.send_percent;

	                action.WriteToPc(MSG_PERCENT,msg, 1,0);           
	            
	            }
	        }
	 }
	
	public byte[] Bitmap2Bytes(Bitmap bm)
    {  
        ByteArrayOutputStream baos = new ByteArrayOutputStream();  
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);  
        return baos.toByteArray();  
    }
	
	public void output_exScan(String name, String format, String path,
			String create_date, String modify_date, int type,
			int file_id, long size, int delete_flag) 
	{
		if (1 == this.m_nForbidScanResultFlag)
        {
            Log.w(tag, "output_exScan result discard.");
            return;
        }
		String msg;
		// The lock covers both WriteToPc and the list add, so concurrent callbacks cannot
		// interleave their message order with their scanfileList order.
		lock.lock();
		
		type = type + undeleteJni.MSG_APP;
		
		
		// Null or empty text fields become "null", so the message always has eight non-empty
		// fields.
		name = (name!= null && name.length() > 0)?name:"null";
		format =(format!= null && format.length() > 0)?format:"null";
		path =(path!= null && path.length() > 0)?path:"null";
		create_date = (create_date!= null && create_date.length() > 0)?create_date:"null";
		String modifyDate = (modify_date!= null && modify_date.length() > 0)?modify_date:"null";

		 
		// For example, name "a.jpg", format "jpg", id 5, flag 1, size 200 and path "/dcim" with no
		// dates gives "a.jpg|jpg|5|1|200|/dcim|null|null".
		msg=name+"|"+format+"|"+file_id+"|"+delete_flag+"|"+size+"|"+ path+"|"+create_date+"|"+modifyDate;		
		
		action.WriteToPc(type,msg,file_id,size);		
		
		
		ScanFile scanFile = new ScanFile();

		scanFile.name = name;
		scanFile.format = format;
		scanFile.file_id = file_id;
		scanFile.delete_flag = delete_flag;
		scanFile.size = size;
		scanFile.path = path;
		scanFile.create_date = create_date;
		// This stores the raw modify_date, which may be null or empty, not the "null" text used in
		// the message.
		scanFile.modify_date = modify_date;
		this.scanfileList.add(scanFile);
		lock.unlock();
	}

	/*------------------------undelete file------------------------*/
	public void output_file(String name,int cluster,boolean isFolder)
	{
		Log.w("output_file", "cluster = "+cluster);
		// dir_files is created only in get_dir, so this needs get_dir to have run first; otherwise
		// dir_files is null.
		dir_files.add(new dir_file(name,cluster,isFolder));
	}
	public void logicRec(CallBack action)
    {
        this.action = action;
        ready = true;
        LogicRecover(1);
    }
    
    public void scan(CallBack action,int type)
    {
        this.action = action;
        ready = true;
        exScan(type);
    }
    
    /**
     * A new list is made on each call, so entries added through output_file while getDir runs end
     * up only in the list returned by this call.
     */
    public ArrayList<dir_file> get_dir(int cluster)
    {
        dir_files = new ArrayList<dir_file>();
       getDir(cluster);
        return dir_files;
    }
}
