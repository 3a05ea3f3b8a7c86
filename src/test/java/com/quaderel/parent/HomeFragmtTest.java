/*
 * Tests how MainActivity reacts when its tab pages send it prompt calls through their WebViews:
 * tab-bar visibility, tab switching and reloads, the comment bar, photo pick and capture uploads
 * for a child, and the detail dialog. Results go back to the page as javascript: URLs, which the
 * tests read from the WebView shadow. open must be called first because it stores a login, builds
 * the main screen and keeps tab 0's WebView in child, which the helpers prompt. Each test logs in
 * with its own phone number.
 */
package com.quaderel.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The main screen's pages asking it for things (the broadcast WebViewAPI sends) and the detail dialog. */
public class HomeFragmtTest extends AppTestCase {

	MainActivity main;
	WebView child;

	/** The main screen from the launcher with phone's stored login; returns the account key. */
	String open(String phone) throws Exception {
		String key = storeLogin(phone, "pw");
		main = home();
		child = HomeWBMgr.GetWebView(0);
		return key;
	}

	/** What the local page file holds. */
	static String pageText(String url) throws Exception {
		// The tab URL points to a local file, so its path is read from disk to confirm that the
		// page defines the JavaScript function the activity calls.
		return new String(Files.readAllBytes(Paths.get(new URL(url).getPath())), StandardCharsets.UTF_8);
	}

	@Test
	public void pagesShowTheBarSwitchOpenAndReloadTabs() throws Exception {
		open("13800000011");
		View bar = main.findViewById(R.id.parent_bottombar);
		// "0" hides the bottom bar and "1" shows it again.
		prompt(child, "ShowTabBar", "0");
		assertFalse(bar.isShown());
		prompt(child, "ShowTabBar", "1");
		assertTrue(bar.isShown());
		prompt(child, "SwitchToTab", "3");
		assertTrue(HomeWBMgr.GetWebView(3).isShown());
		assertFalse(child.isShown());
		// This switches to tab 1, selects that tab's button and loads the given URL in tab 1.
		prompt(HomeWBMgr.GetWebView(3), "SwitchToTabAndOpen", "1", "http://app.example/forum/thread?tid=1");
		assertTrue(HomeWBMgr.GetWebView(1).isShown());
		assertTrue(main.findViewById(R.id.id_tab_xuelinghui).isSelected());
		assertEquals("http://app.example/forum/thread?tid=1", shadowOf(HomeWBMgr.GetWebView(1)).getLastLoadedUrl());
		// Only tab 2, the tab named in the call, is reloaded; the tab that asked is not.
		prompt(HomeWBMgr.GetWebView(1), "NeedUpdatePage", "2", "circles");
		assertEquals(1, shadowOf(HomeWBMgr.GetWebView(2)).getReloadInvocations());
		assertEquals(0, shadowOf(HomeWBMgr.GetWebView(1)).getReloadInvocations());
	}

	@Test
	public void commentBarHandsTheTextToThePage() throws Exception {
		open("13800000012");
		View bar = main.findViewById(R.id.ll_comment_view);
		EditText edit = main.findViewById(R.id.edit_comment_content);
		assertFalse(bar.isShown());
		// The third argument becomes the hint, and the first two are sent back unchanged with the
		// comment.
		prompt(child, "ShowComments", "2", "5", "说点什么");
		assertTrue(bar.isShown());
		assertEquals("说点什么", edit.getHint().toString());
		prompt(child, "SetCommentsNickName", "小明");
		assertEquals("回复 小明:", edit.getHint().toString());
		edit.setText("it's 'ok'");
		main.findViewById(R.id.tv_comment_send).performClick();
		// Each single quote in the text gets a backslash so it stays inside the JavaScript string:
		// it's 'ok' becomes it\'s \'ok\'. Sending also hides the bar and clears the field.
		assertEquals("javascript:SendComment('2','5','it\\'s \\'ok\\'');", shadowOf(child).getLastLoadedUrl());
		assertFalse(bar.isShown());
		assertEquals("", edit.getText().toString());
		assertTrue(pageText(HomeWBMgr.GetUrl(0)).contains("function SendComment(pageNumber,type,text)"));
	}

	@Test
	public void pickedAndCapturedPhotosBecomeTheChildsPhoto() throws Exception {
		String key = open("13800000013");
		String kid = kids(key).getJSONObject(0).getString("kidsId");

		prompt(child, "uploadPicture", kid);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picked = new File(main.getCacheDir(), "picked.png");
		// The seed is the file's last byte, so the picked file and the captured file differ and
		// the second upload gives a new photoid.
		write(picked, 1);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// A reload of the child page is what marks a successful upload.
		waitFor("the page's reload", () -> shadowOf(child).getReloadInvocations() == 1);
		String first = kids(key).getJSONObject(0).getString("photoid");
		assertFalse(first.isEmpty());

		// A provider is registered at MediaStore.AUTHORITY before the capture is requested.
		Robolectric.setupContentProvider(MediaScan.class, MediaStore.AUTHORITY);
		prompt(child, "CaptureChildPhoto", kid);
		ShadowActivity.IntentForResult capture = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// The file named by EXTRA_OUTPUT is written by the test itself, and the capture result
		// carries no data intent.
		write(new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 2);
		shadowOf(main).receiveResult(capture.intent, Activity.RESULT_OK, null);
		waitFor("the page's reload", () -> shadowOf(child).getReloadInvocations() == 2);
		assertNotEquals(first, kids(key).getJSONObject(0).getString("photoid"));

		//a child the server does not know: no reload, a message
		prompt(child, "uploadPicture", "000000000000000000000000");
		pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		waitToast("上传头像失败");
		// The reload count stays at 2 after the failed upload.
		assertEquals(2, shadowOf(child).getReloadInvocations());
	}

	static void write(File file, int seed) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', (byte) seed });
		}
	}

	@Test
	public void detailAsksThenTellsTheVisiblePage() throws Exception {
		open("13800000014");
		//allowing what is allowed just closes
		AlertDialog detail = detail("Baidu&www.baidu.com&0&7");
		assertTrue(texts(detail.getWindow().getDecorView()).contains("Baidu"));
		detail.findViewById(R.id.button_enable).performClick();
		assertFalse(detail.isShowing());
		// Allowing an item whose status is already 0 opens no confirmation, so the latest dialog
		// is still the detail.
		assertEquals(detail, ShadowAlertDialog.getLatestAlertDialog());

		detail = detail("Baidu&www.baidu.com&0&7");
		detail.findViewById(R.id.button_disable).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("禁止浏览《Baidu》？"));
		confirm.findViewById(R.id.button_ok).performClick();
		// A confirmed disable sends the type and the status '1'.
		assertEquals("javascript:notifyShowResult('7','1');", shadowOf(child).getLastLoadedUrl());
		assertFalse(detail.isShowing());
		assertTrue(pageText(HomeWBMgr.GetUrl(0)).contains("function notifyShowResult(type,status)"));

		//an app the system blocked (five fields, status 2): allow asks with "使用" and sends "2"
		child.loadUrl(HomeWBMgr.GetUrl(0));	//脚本不改变页面的网址，Robolectric的WebView却把它当作网址
		detail = detail("App&www.coolapk.com&www.coolapk.com&3&8");
		detail.findViewById(R.id.button_enable).performClick();
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains("允许使用《App》？"));
		confirm.findViewById(R.id.button_ok).performClick();
		assertEquals("javascript:notifyShowResult('8','2');", shadowOf(child).getLastLoadedUrl());
	}

	@Test
	public void closingTheAppDetailBeforeItsPageArrives() throws Exception {
		open("13800000016");
		List<Runnable> downloads = new ArrayList<Runnable>();
		// AsyncTask work is collected instead of run, so the page download can be finished by hand
		// after the dialog is closed.
		ShadowPausedAsyncTask.overrideExecutor(downloads::add);
		AlertDialog detail = detail("App&app.example/forum/xlh&app.example/forum/circles&0&8");
		detail.findViewById(R.id.close).performClick();
		idle();
		downloads.get(0).run();		//页面在对话框关闭后才下载完
		idle();
		assertFalse(detail.isShowing());
	}

	@Test
	public void blockedItemsShowTheWarningAndNoButtons() throws Exception {
		open("13800000015");
		// A status of 1 with four fields, or 2 with five fields, shows the matching warning and
		// hides both buttons. The Good items show their buttons.
		assertBlocked(detail("Bad&bad.example&1&7"), DetailView.strSysBlockUrl);
		assertBlocked(detail("Bad&bad.example&bad.example&2&8"), DetailView.strSysBlockApp);
		assertBlocked(detail("Good&good.example&0&7"), null);
		assertBlocked(detail("Good&good.example&good.example&1&8"), null);
	}

	static void assertBlocked(AlertDialog dialog, String warning) {
		String shown = texts(dialog.getWindow().getDecorView());
		// With no warning expected, the check becomes the absence of "学龄宝提醒"; passing null to
		// contains would throw.
		assertEquals(warning != null, shown.contains(warning != null ? warning : "学龄宝提醒"));
		assertEquals(warning == null, dialog.findViewById(R.id.button_disable).isShown());
		assertEquals(warning == null, dialog.findViewById(R.id.button_enable).isShown());
	}

	AlertDialog detail(String args) {
		prompt(child, "ShowDialog", args);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
