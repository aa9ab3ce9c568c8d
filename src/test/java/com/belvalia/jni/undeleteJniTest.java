/*
 * Checks undeleteJni against a temporary folder that is attached as the device before each test.
 * Test files are written under that folder with file(). Each WriteToPc call is recorded in sent as
 * "type:message", and each path passed to callback_getAccess goes into access. The tests therefore
 * assert on what the object reported rather than on its fields.
 */
package com.belvalia.jni;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.belvalia.adragent.CallBack;
import com.belvalia.adragent.dir_file;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class undeleteJniTest
{
	@Rule public TemporaryFolder temp = new TemporaryFolder();
	final List<String> sent = new ArrayList<>(), access = new ArrayList<>();
	/**
	 * When set, the first WriteToPc call stops the scan from inside the callback, so the scan can
	 * be checked to end after one file.
	 */
	boolean stopInWrite;
	undeleteJni jni;
	File device;

	final CallBack callback = new CallBack() {
		public void callback_getAccess(String d) { access.add(d); }
		public void WriteToPc(int type, String msg, int id, long len) { sent.add(type + ":" + msg); if (stopInWrite) jni.stopScan(0); }
		public String GetApkAbsolutePath() { return "/app.apk"; }
		public void ex_file(String name, int id, long len) {}
		public void doSomething(String s) {}
	};

	/**
	 * Creates parent folders as needed, so a path such as "a/c.jpg" appears as a subfolder when
	 * listing.
	 */
	File file(String path, String text) throws Exception
	{
		File f = new File(device, path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Before
	public void attach() throws Exception
	{
		device = temp.newFolder("phone");
		jni = new undeleteJni(callback, "/data/x");
		assertEquals(0, jni.setDevice(device.getPath()));
	}

	List<String> names(List<dir_file> files)
	{
		List<String> names = new ArrayList<>();
		// Folders get a trailing slash, so one list of strings tells folders from files.
		for (dir_file f : files) names.add(f.name + (f.isFolder ? "/" : ""));
		return names;
	}

	@Test
	public void opensAttachesAndDetaches() throws Exception
	{
		assertEquals("/data/x/cache/", jni.m_applicationCachePath);
		// A missing path returns -1 and passes the path to callback_getAccess.
		assertEquals(-1, jni.setDevice(device + "/missing"));
		assertEquals(Arrays.asList(device + "/missing"), access);
		file("a.txt", "x");
		jni.DetachDevice(device.getPath());
		// After DetachDevice, listing returns nothing even though a.txt is on disk.
		assertTrue(jni.get_dir(0).isEmpty());
	}

	@Test
	public void browsesFolders() throws Exception
	{
		file("b.txt", "x");
		file("a/c.jpg", "x");
		List<dir_file> root = jni.get_dir(0);
		// A folder's cluster lists its contents, while a file's cluster lists nothing.
		assertEquals(Arrays.asList("a/", "b.txt"), names(root));
		assertEquals(Arrays.asList("c.jpg"), names(jni.get_dir(root.get(0).cluster)));
		assertTrue(jni.get_dir(root.get(1).cluster).isEmpty());
	}

	@Test
	public void scansAndReadsPhotos() throws Exception
	{
		file("b.PNG", "0123456789");
		file("a/c.jpg", "x");
		file("d.txt", "x");
		jni.exScanFlag = 1;
		jni.scan(callback, 1);
		// d.txt is not reported, only the two photos; each result is followed by a type 8 message,
		// and the last one carries 100.
		assertEquals(4, sent.size());
		// The fields are separated by "|", and the message ends with two "date time" stamps.
		assertTrue(sent.get(0).matches("4:c\\.jpg\\|jpg\\|1\\|0\\|1\\|/a/c\\.jpg\\|[-0-9]{10} [:0-9]{8}\\|[-0-9]{10} [:0-9]{8}"));
		assertEquals(Arrays.asList("8:65", "8:100"), Arrays.asList(sent.get(1), sent.get(3)));
		// Index 1 is b.PNG because a/c.jpg came first, and the upper-case extension still counts.
		undeleteJni.ScanFile png = jni.scanfileList.get(1);
		assertEquals("b.PNG|/b.PNG|10", png.name + "|" + png.path + "|" + png.size);
		byte[] buffer = new byte[8];
		// Reading 8 bytes from offset 4 of a 10-byte file returns only the 6 bytes left, "456789";
		// an unknown id returns -1.
		assertEquals(6, jni.read(png.file_id, 4, 8, buffer));
		assertEquals("456789", new String(buffer, 0, 6));
		assertEquals(-1, jni.read(99, 0, 8, buffer));
	}

	@Test
	public void progressAndResultsFollowTheFlags() throws Exception
	{
		file("a.jpg", "x");
		jni.scan(callback, 1);
		// Without exScanFlag, scanning one photo sends a single message; with
		// m_nForbidScanResultFlag set, the second scan adds nothing.
		assertEquals(1, sent.size());
		jni.m_nForbidScanResultFlag = 1;
		jni.exScanFlag = 1;
		jni.scan(callback, 1);
		assertEquals(1, sent.size());
	}

	@Test
	public void stopScanInsideWriteToPcEndsTheScan() throws Exception
	{
		file("a.jpg", "x");
		file("b.jpg", "x");
		stopInWrite = true;
		jni.scan(callback, 1);
		assertEquals(1, jni.scanfileList.size());
	}

	void records() throws Exception
	{
		file("contacts", "ann|5551\nbob|5552\n");
		file("sms", "7|1700|1|0|hi|there\n8|1800|2|1|ok\n");
		file("calls", "Ann|5551|1700|1|42|0\nBob|5552|1800|2|7|1\n");
	}

	@Test
	public void logicRecoveryReportsRecordsWithoutProgress() throws Exception
	{
		records();
		jni.exScanFlag = 1;
		jni.logicRec(callback);
		// Contacts come out as type 0, with "(null)" in place of the number and the upper-cased
		// first letter of the name, for example ann gives A. Sms lines are type 1 and calls are
		// type 2, and both pass through unchanged. No type 8 messages are sent.
		assertEquals(Arrays.asList("0:ann|(null)|1|A", "0:bob|(null)|1|B", "1:7|1700|1|0|hi|there", "1:8|1800|2|1|ok",
				"2:Ann|5551|1700|1|42|0", "2:Bob|5552|1800|2|7|1"), sent);
		// LogicRecover(1) returns 6, matching the six records.
		assertEquals(6, jni.LogicRecover(1));
	}

	@Test
	public void recoversRecordsOneByOne() throws Exception
	{
		jni.recover_contacts();
		// With no contacts file present, nothing is sent.
		assertTrue(sent.isEmpty());
		records();
		jni.recover_sms();
		jni.recover_calls();
		jni.recover_contacts();
		// Results come in the order of the calls, not in the contacts, sms, calls order that
		// logicRec uses.
		assertEquals(Arrays.asList("1:7|1700|1|0|hi|there", "1:8|1800|2|1|ok", "2:Ann|5551|1700|1|42|0",
				"2:Bob|5552|1800|2|7|1", "0:ann|(null)|1|A", "0:bob|(null)|1|B"), sent);
	}

	@Test
	public void recoversAppData() throws Exception
	{
		file("com.whatsapp/db/msgstore", "abc");
		file("com.whatsapp/a.jpg", "x");
		file("com.tencent.mm/x/EnMicroMsg.db", "wx");
		file("com.tencent.mm/y.amr", "v");
		jni.recover_whatsapp();
		// Only the two com.whatsapp files are reported, and the database comes second as a type 3
		// message.
		assertEquals(2, sent.size());
		assertTrue(sent.get(1).startsWith("3:msgstore|null|2|0|3|/com.whatsapp/db/msgstore|"));
		byte[] buffer = new byte[3];
		assertEquals(3, jni.read(jni.scanfileList.get(1).file_id, 0, 3, buffer));
		File out = temp.newFolder("out");
		// An output folder that does not exist gives -1; otherwise EnMicroMsg.db is copied into
		// it.
		assertEquals(-1, jni.WeChatRecover(new File(out, "missing").getPath()));
		assertEquals(2, jni.WeChatRecover(out.getPath()));
		assertEquals("wx", Files.readString(new File(out, "EnMicroMsg.db").toPath()));
		jni.recover_weChat(0, temp.newFolder("out2").getPath());
		// recover_weChat reports y.amr as a type 3 message and leaves two files in out2.
		assertTrue(sent.get(3).startsWith("3:y.amr|amr|"));
		assertEquals(2, new File(temp.getRoot(), "out2").list().length);
	}

	@Test
	public void bitmapBecomesPng()
	{
		byte[] png = jni.Bitmap2Bytes(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals("\u0089PNG", new String(png, 0, 4, java.nio.charset.StandardCharsets.ISO_8859_1));
	}
}
