/*
 * Drives undeleteJni through one whole session on the folder named by the device system property,
 * and prints whatever the callbacks report. It attaches the device, lists the root, scans with
 * extra results on, reads the first sixteen bytes of the first scanned file, runs logic recovery
 * and then detaches.
 */
package com.belvalia.jni;

import com.belvalia.adragent.CallBack;
import com.belvalia.adragent.dir_file;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Run by: mvn -q test -Dtest=UndeleteExample -Ddevice=FOLDER */
@RunWith(RobolectricTestRunner.class)
public class UndeleteExample
{
	@Test
	public void run()
	{
		CallBack callback = new CallBack() {
			public void callback_getAccess(String device) { System.out.println("no access to " + device); }
			public void WriteToPc(int type, String msg, int id, long len) { System.out.println(type + ": " + msg); }
			public String GetApkAbsolutePath() { return "/data/app/example.apk"; }
			public void ex_file(String name, int id, long len) { System.out.println("file " + name); }
			public void doSomething(String states) { System.out.println(states); }
		};
		undeleteJni jni = new undeleteJni(callback, "/data/example");
		jni.exScanFlag = 1;
		String device = System.getProperty("device");
		// The return value is ignored here, so a folder that does not exist shows up only as a
		// callback_getAccess message.
		jni.setDevice(device);
		for (dir_file file : jni.get_dir(0))
			System.out.println((file.isFolder ? "folder " : "file ") + file.name);
		jni.scan(callback, 1);
		// scanfileList is empty when nothing matched, and get(0) would throw without this check.
		if (!jni.scanfileList.isEmpty())
			System.out.println("read " + jni.read(jni.scanfileList.get(0).file_id, 0, 16, new byte[16]) + " bytes");
		jni.logicRec(callback);
		jni.DetachDevice(device);
	}
}
