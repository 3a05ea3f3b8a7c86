/*
 * Checks HomeWBMgr.resMgr, which keeps the tab pages as local files. The first launch unpacks the
 * pages bundled in the assets. InitLocalRes unpacks them again only when the stored version json
 * is older than the bundled one, so local edits survive a normal restart. CheckUpdateRes downloads
 * only the StubServer zips whose publish time is newer than the kept time, and reports to the
 * given Handler when done.
 */
package com.quarador.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.melvavel.AppTestCase;
import com.quaderel.parent.HomeWBMgr;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import stubserver.StubServer;

/** The local pages: unpacked from the assets on the first start or a newer bundle, and fetched when newer. */
public class ResZipMgrTest extends AppTestCase {

	static String local(String name) {
		String text = KFile.readFileData(HomeWBMgr.resMgr.GetLocalResPath(name));
		// Returns the file's text trimmed, or null when the file cannot be read.
		return text == null ? null : text.trim();
	}

	static void write(String name, String text) throws Exception {
		write(new java.io.File(HomeWBMgr.resMgr.GetLocalResPath(name)), text);
	}

	@Test
	public void theBundledPagesAreUnpackedOnTheFirstStartAndWhenTheBundleIsNewer() throws Exception {
		storeLogin("13800000001", "pw1234");
		launch();
		// resMgr is set only once the local pages are ready, so it is waited for before any file
		// is read.
		waitFor("the local pages", () -> HomeWBMgr.resMgr != null);
		assertTrue(local("index.html"), local("index.html").contains("ext('showShare'"));
		assertTrue(local("mine-index.html").length() > 0);
		assertEquals("{\"version\":1}", local("version2.json"));
		assertTrue(HomeWBMgr.GetUrl(0).endsWith("/child/index.html"));

		write("index.html", "changed");
		HomeWBMgr.InitLocalRes();	//the next start: the bundle is not newer
		assertEquals("changed", local("index.html"));
		// Lowering the stored version to 0 makes the bundled version 1 newer, so the next
		// InitLocalRes restores index.html and writes version 1 back.
		write("version2.json", "{\"version\":0}");
		HomeWBMgr.InitLocalRes();
		assertTrue(local("index.html").contains("ext('showShare'"));
		assertEquals("{\"version\":1}", local("version2.json"));
	}

	@Test
	public void checkUpdateResFetchesOnlyZipsNewerThanTheKeptTime() throws Exception {
		storeLogin("13800000001", "pw1234");
		launch();
		waitFor("the local pages", () -> HomeWBMgr.resMgr != null);
		StubServer.publishRes(0, 2, 0, zip("index.html", "home v2"));
		StubServer.publishRes(1, 2, 0, zip("mine-index.html", "mine v2"));
		List<Object> results = new ArrayList<Object>();
		// The handler records each message as what:obj. The 7 passed to CheckUpdateRes comes back
		// as what, and the first check reports obj 0.
		Handler handler = new Handler(Looper.getMainLooper(), msg -> results.add(msg.what + ":" + msg.obj));
		HomeWBMgr.resMgr.CheckUpdateRes(handler, 7, null);
		waitFor("the first check", () -> results.size() == 1);
		assertEquals("7:0", results.get(0));
		assertEquals("home v2", local("index.html"));
		assertEquals("mine v2", local("mine-index.html"));

		write("index.html", "edited");
		write("mine-index.html", "edited");
		Thread.sleep(1100);	//the server keeps times in seconds
		// Only the zip for index.html is republished, so only that page should be fetched again.
		StubServer.publishRes(0, 3, 0, zip("index.html", "home v3"));
		HomeWBMgr.resMgr.CheckUpdateRes(handler, 7, null);
		waitFor("the second check", () -> results.size() == 2);
		assertEquals("home v3", local("index.html"));
		assertEquals("edited", local("mine-index.html"));	//not newer: not fetched
		assertFalse(KFile.isFileExist(HomeWBMgr.resMgr.GetLocalResPath("download/home2.zip")));	//none on the server
	}
}
