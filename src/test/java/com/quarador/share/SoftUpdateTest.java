/*
 * Tests SoftUpdate, whose static selfUpdate holds the latest check's jsonRes and its dialog in
 * updateView. The builds and resource zips published on StubServer decide the outcome of the check
 * at launch: it stays silent, offers an optional update that cancel closes, or forces an update
 * that cancel cannot close and that finishes the app for the installer. Other tests cover how the
 * APK download reports progress in a notification or in the dialog, and how a failed download, a
 * failed check and an on-request check are reported. freshStart resets the private static startup
 * before each test because the field outlives each test's activities.
 */
package com.quarador.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.main.MainActivity;
import com.quaderel.parent.HomeWBMgr;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The self-update: the check at start and on request, the APK download and the resource update. */
public class SoftUpdateTest extends AppTestCase {

	@Before
	public void freshStart() throws Exception {
		Field startup = SoftUpdate.class.getDeclaredField("startup");	//kept by the class, as in a new process
		startup.setAccessible(true);
		startup.set(null, 0);
	}

	static String shown(SoftUpdate update) {
		// This returns an empty string when there is no dialog, so waitFor can poll it before the
		// check has answered.
		return update.updateView == null || update.updateView.GetAlertDialog() == null ? ""
				: texts(update.updateView.GetAlertDialog().getWindow().getDecorView());
	}

	static void click(int id) {
		SoftUpdate.selfUpdate.updateView.GetAlertDialog().getWindow().findViewById(id).performClick();
	}

	@Test
	public void startCheckIsSilentWhenTheServerHasNothingNewer() throws Exception {
		StubServer.publishApp("1.0", 1, 0, new byte[1000], "无");
		storeLogin("13800000001", "pw1234");
		MainActivity main = launch();
		waitFor("the check", () -> SoftUpdate.selfUpdate != null && SoftUpdate.selfUpdate.jsonRes != null);
		idle();
		assertNull(SoftUpdate.selfUpdate.updateView);
		assertNull(toast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void newerBuildAtStartOffersTheUpdateAndDownloadsItInTheBackground() throws Exception {
		byte[] apk = new byte[300000];
		// One non-zero byte lets the final byte comparison detect a saved file that differs from
		// the published one.
		apk[7] = 42;
		StubServer.publishApp("1.1", 2, 0, apk, "新的地图");
		storeLogin("13800000001", "pw1234");
		MainActivity main = launch();
		waitFor("the offer", () -> !shown(SoftUpdate.selfUpdate).isEmpty());
		String shown = shown(SoftUpdate.selfUpdate);
		// 300000 bytes is about 0.286 MiB, which is shown as 0.29M.
		assertTrue(shown, shown.startsWith("发现新版本\n最新版本:1.1\n新版本大小:0.29M\n\n更新内容：\n新的地图\n"));
		android.widget.TextView cancel = SoftUpdate.selfUpdate.updateView.GetAlertDialog()
				.getWindow().findViewById(R.id.button_cancel);
		assertEquals(main.getColor(R.color.btn_cancel_txt), cancel.getCurrentTextColor());
		cancel.performClick();
		assertNull(SoftUpdate.selfUpdate.updateView.GetAlertDialog());	//optional: cancel closes it

		SoftUpdate.CheckUpdate(main);
		waitFor("the offer again", () -> !shown(SoftUpdate.selfUpdate).isEmpty());
		click(R.id.button_ok);
		assertNull(SoftUpdate.selfUpdate.updateView.GetAlertDialog());	//goes on in the background
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		String progress = null;
		// The main looper runs one task at a time, so intermediate notification texts are
		// captured. The loop ends when the installer intent is started.
		while (shadowOf(main).peekNextStartedActivity() == null) {	//one message at a time, to see the progress
			Notification n = shadowOf(nm).getNotification(SoftUpdate.DOWNLOAD_NOTIFY_ID);
			if (n != null)
				progress = shadowOf(n).getContentText().toString();
			if (!shadowOf(Looper.getMainLooper()).isIdle())
				ShadowLooper.runMainLooperOneTask();
			else
				Thread.sleep(20);
		}
		assertTrue(progress, progress.matches("已经下载：\\d+%"));
		// The progress notification is removed once the download has finished.
		assertNull(shadowOf(nm).getNotification(SoftUpdate.DOWNLOAD_NOTIFY_ID));
		Intent install = shadowOf(main).getNextStartedActivity();
		File saved = new File(Environment.getExternalStorageDirectory(), "/download/new_parent.apk");
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(saved.getAbsolutePath(), install.getData().getPath());
		assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
		assertFalse(main.isFinishing());
	}

	@Test
	public void belowTheLimitTheUpdateIsForcedAndDownloadsInTheDialog() throws Exception {
		StubServer.publishApp("2.0", 3, 2, new byte[200000]);
		storeLogin("13800000001", "pw1234");
		MainActivity main = launch();
		waitFor("the offer", () -> !shown(SoftUpdate.selfUpdate).isEmpty());
		click(R.id.button_cancel);
		// For a forced update, cancel leaves the dialog showing.
		assertTrue(SoftUpdate.selfUpdate.updateView.GetAlertDialog().isShowing());	//no way round it
		click(R.id.button_ok);
		String shown = shown(SoftUpdate.selfUpdate);
		// A forced download shows its progress inside the dialog, starting at 0%.
		assertTrue(shown, shown.contains("0%\n以后再说\n正在下载"));
		waitFor("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
		assertNull(SoftUpdate.selfUpdate.updateView.GetAlertDialog());
		assertTrue(main.isFinishing());	//forced: the app closes for the installer
	}

	@Test
	public void aFailedDownloadSaysSoAndOffersTheButtonAgain() throws Exception {
		StubServer.publishApp("2.0", 3, 2, new byte[200000]);
		storeLogin("13800000001", "pw1234");
		launch();
		waitFor("the offer", () -> !shown(SoftUpdate.selfUpdate).isEmpty());
		// The server is stopped after the offer, so the download started by OK is the request that
		// fails.
		StubServer.stop();
		click(R.id.button_ok);
		waitFor("the failure", () -> shown(SoftUpdate.selfUpdate).contains("下载失败，请检查网络"));
		assertEquals(android.view.View.VISIBLE, SoftUpdate.selfUpdate.updateView.GetAlertDialog().getWindow()
				.findViewById(R.id.button_ok).getVisibility());
	}

	@Test
	public void checkOnRequestSaysUpToDateOrThatTheServerFailed() throws Exception {
		StubServer.publishApp("1.0", 1, 0, new byte[1000]);
		storeLogin("13800000001", "pw1234");
		MainActivity main = home();
		// Dialogs shown before DoUpdate are counted first, so only the dialogs it opens are
		// searched for the wait dialog.
		int before = ShadowDialog.getShownDialogs().size();
		prompt(HomeWBMgr.GetWebView(3), "DoUpdate");
		android.app.Dialog wait = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
			wait = wait == null && texts(d.getWindow().getDecorView()).contains("加载中") ? d : wait;
		assertNotNull("the wait dialog", wait);
		android.app.Dialog waiting = wait;
		// The answer counts only once the wait dialog has closed and the latest dialog is an
		// AlertDialog with the up-to-date text.
		waitFor("the answer", () -> !waiting.isShowing() && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("已是最新版"));
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains("当前版本:1.0,已是最新版,无需更新!"));
		StubServer.stop();
		// With the server stopped, the check itself fails and reports the failure in a toast
		// instead of a dialog.
		SoftUpdate.CheckUpdate(main);
		waitToast("从服务器获取版本信息失败");
	}

	@Test
	public void newerResourcesAreForcedBelowTheLimitUnzippedAndTheTabsReloaded() throws Exception {
		// The bundled url.json is copied with version 2 and index2.html as its first local page.
		// It is published inside the zip, so the update must change the first tab's page.
		JSONObject urls = new JSONObject(KFile.readStream(app.getAssets().open("url.json"))).put("version", 2);
		urls.getJSONArray("local").getJSONObject(0).put("url", "index2.html");
		StubServer.publishApp("1.0", 1, 0, new byte[1000]);
		StubServer.publishRes(0, 2, 2, zip("index2.html", "<p>新首页</p>", "version0.json", "{\"version\":2}",
				"url.json", urls.toString()), "新的首页");
		storeLogin("13800000001", "pw1234");
		home();
		waitFor("the offer", () -> !shown(SoftUpdate.selfUpdate).isEmpty());
		assertEquals("资源文件更新\n更新内容：\n新的首页\n以后再说\n立即更新\n", shown(SoftUpdate.selfUpdate));
		click(R.id.button_cancel);
		assertTrue(SoftUpdate.selfUpdate.updateView.GetAlertDialog().isShowing());
		click(R.id.button_ok);
		String page = HomeWBMgr.resMgr.GetLocalWebResPath("index2.html");
		// Tab 0 reloading the new local page marks the end of the update. version1.json and tab
		// 1's forum page are left as they were.
		waitFor("the tabs reloaded", () -> page.equals(shadowOf(HomeWBMgr.GetWebView(0)).getLastLoadedUrl()));
		assertNull(SoftUpdate.selfUpdate.updateView.GetAlertDialog());
		assertEquals("<p>新首页</p>", KFile.readFileData(HomeWBMgr.resMgr.GetLocalResPath("index2.html")));
		assertEquals("{\"version\":2}", KFile.readFileData(HomeWBMgr.resMgr.GetLocalResPath("version0.json")));
		assertEquals("{\"version\":1}", KFile.readFileData(HomeWBMgr.resMgr.GetLocalResPath("version1.json")).trim());
		assertTrue(shadowOf(HomeWBMgr.GetWebView(1)).getLastLoadedUrl().endsWith("/forum/xlh"));
	}
}
