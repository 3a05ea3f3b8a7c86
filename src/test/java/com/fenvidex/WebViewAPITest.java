package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.addimgsingle.AddImageSingleMainActivity;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.calendar.CalendarView;
import com.melvavel.login.AccountActivity;
import com.melvavel.main.MainActivity;
import com.melvavel.map.MapImplAcitvity;
import com.melvavel.share.ShareActivity;
import com.quaderel.parent.AddNoteActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.umeng.analytics.MobclickAgent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The pages' JavaScript bridge: prompt("ext_<method>", "arg!arg") from a tab page of the main screen. */
public class WebViewAPITest extends AppTestCase {
	MainActivity main;
	String key;

	/** The launcher with a stored login; the cookie page's WebView part done; the tabs shown. */
	void home() throws Exception {
		key = storeLogin("13900000001", "secret1");
		main = launch();
		waitFor("the cookie page", () -> AppInit.hwb != null);
		loadCookiePage();
		waitFor("the tabs", () -> main.getHomeFragmt() != null && HomeWBMgr.GetWebView(0).getParent() != null);
	}

	void loadCookiePage() throws Exception {
		String url = HomeWBMgr.GetUrl(4);
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, c.getResponseCode());
		for (java.util.Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
				for (String cookie : h.getValue())
					CookieManager.getInstance().setCookie(url, cookie);
		shadowOf(AppInit.hwb).getWebViewClient().onPageFinished(AppInit.hwb, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** What the page's prompt gets back. */
	static class Answer implements JsResult.ResultReceiver {
		final JsPromptResult result = new JsPromptResult(this);
		boolean done;

		public void onJsResultComplete(JsResult r) {
			done = true;
		}

		/** The string answered, "true" for a plain confirm, "cancel" (Robolectric's JsResult records a cancel). */
		String value() {
			if (((ShadowJsResult) Shadow.extract(result)).wasCancelled())
				return "cancel";
			return !done ? null : result.getStringResult() != null ? result.getStringResult() : "true";
		}
	}

	/** A page's prompt("ext_"+method, args escaped and joined by "!") on tab 0. */
	Answer ask(String method, String... args) {
		DynamicWebView wb = HomeWBMgr.GetWebView(0);
		StringBuilder sb = new StringBuilder();
		for (String a : args)
			sb.append(sb.length() > 0 ? "!" : "").append(escape(a));
		Answer answer = new Answer();
		assertTrue(shadowOf(wb).getWebChromeClient().onJsPrompt(wb, wb.getUrl(), "ext_" + method,
				args.length == 0 ? "[]" : sb.toString(), answer.result));
		idle();
		return answer;
	}

	String call(String method, String... args) {
		Answer a = ask(method, args);
		assertTrue(method + " answered", a.done);
		return a.value();
	}

	/** JavaScript's escape(). */
	static String escape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c < 128 && (Character.isLetterOrDigit(c) || "@*_+-./".indexOf(c) >= 0))
				sb.append(c);
			else
				sb.append(c < 256 ? String.format("%%%02X", (int) c) : String.format("%%u%04X", (int) c));
		}
		return sb.toString();
	}

	Intent started(Class<?> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void valuesAnswerFromThePackageAndUnknownCallsAnswerZero() throws Exception {
		home();
		assertEquals("1.0", call("GetVersion"));
		assertEquals("1", call("GetBuildNo"));
		assertEquals("official", call("getChannelCode"));
		assertEquals("0", call("NoSuchMethod"));
		assertEquals("0", call("showToast"));	//参数个数不符
	}

	@Test
	public void toastBrowserAndCloseWindow() throws Exception {
		home();
		call("showToast", "家长 100%!");
		assertEquals("家长 100%!", ShadowToast.getTextOfLatestToast());
		assertEquals("0", call("PopupBrowser", "http://app.example/forum/thread?tid=1"));
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://app.example/forum/thread?tid=1", browser.getDataString());
		call("CloseWindow");
		assertTrue(main.isFinishing());
	}

	@Test
	public void messageBoxAlertAndConfirmAnswerTheButtonPressed() throws Exception {
		home();
		Answer yes = ask("PopupMessageBox", "标题", "确定删除?", "删除", "保留");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("确定删除?", shadowOf(dlg).getMessage().toString());
		assertFalse(yes.done);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1", yes.value());
		Answer no = ask("PopupMessageBox", "标题", "再问", "删除", "保留");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("0", no.value());

		DynamicWebView wb = HomeWBMgr.GetWebView(0);
		Answer alert = new Answer();
		assertTrue(shadowOf(wb).getWebChromeClient().onJsAlert(wb, wb.getUrl(), "已保存", alert.result));
		assertTrue(alert.done);
		assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Answer ok = new Answer(), cancel = new Answer();
		shadowOf(wb).getWebChromeClient().onJsConfirm(wb, wb.getUrl(), "退出?", ok.result);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(wb).getWebChromeClient().onJsConfirm(wb, wb.getUrl(), "退出?", cancel.result);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("true", ok.value());
		assertEquals("cancel", cancel.value());
	}

	static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		return c;
	}

	static boolean sameDay(Calendar a, long ms) {
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(ms);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Taps the calendar's cell for that day (showing its month first when the grid lacks it). */
	static void tap(PopupWindow popup, Calendar day) {
		CalendarView cv = (CalendarView) popup.getContentView().findViewById(R.id.cv_pop_date);
		for (int pass = 0; pass < 2; pass++) {
			for (int w = 0; w < 6; w++)
				for (int c = 0; c < 7; c++) {
					Calendar d = cv.getDate(w, c);
					if (d != null && sameDay(d, day.getTimeInMillis())) {
						((ViewGroup) ((ViewGroup) ((ViewGroup) cv.getCurrentView()).getChildAt(1)).getChildAt(w))
							.getChildAt(c).performClick();
						idle();
						return;
					}
				}
			cv.showCalendar(day);
		}
		throw new AssertionError("no cell for " + day.getTime());
	}

	@Test
	public void selectDateAnswersTheChosenDayAndKeepsItForAFutureDay() throws Exception {
		home();
		Answer first = ask("SelectDate", "0");
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertFalse(first.done);
		tap(popup, daysAgo(-1));	//明天：提示框，仍保留原来的选择
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.iv_dialog_calendar).performClick();
		idle();
		assertTrue(popup.isShowing());
		popup.dismiss();
		idle();
		assertTrue(sameDay(Calendar.getInstance(), Long.parseLong(first.value())));
	}

	@Test
	public void selectDate2MarksTheChildsDaysWithData() throws Exception {
		home();
		JSONObject kids = new JSONObject(get("http://app.example/XueServer/Kids/List?key=" + key));
		String kid = kids.getJSONArray("list").getJSONObject(0).getString("kidsId");
		HttpURLConnection c = (HttpURLConnection) new URL("http://app.example/XueServer/UserTrail/Upload").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"key\":\"" + XueLingBao.getTerminalKey() + "\",\"kids\":\"" + kid
					+ "\",\"list\":[{\"x\":116.4,\"y\":39.9,\"time\":" + daysAgo(2).getTimeInMillis() + "}]}").getBytes("utf-8"));
		}
		assertEquals(200, c.getResponseCode());

		Answer answer = ask("SelectDate2", kid, "0");
		waitFor("the calendar", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		int toasts = ShadowToast.shownToastCount();
		tap(popup, daysAgo(1));		//无数据：提示
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(popup.isShowing());
		assertFalse(answer.done);
		tap(popup, daysAgo(2));
		assertFalse(popup.isShowing());
		assertTrue(sameDay(daysAgo(2), Long.parseLong(answer.value())));
	}

	@Test
	public void reportEventsReachTheAnalytics() throws Exception {
		home();
		MobclickAgent.events.clear();
		call("ReportEvt", "share", "undefined", "undefined");
		call("ReportEvt", "open", "tab1", "undefined");
		call("ReportEvt", "post", "a", "b");
		call("ReportEvtStart", "read", "undefined", "undefined");
		call("ReportEvtStart", "read", "t1", "x");
		call("ReportEvtEnd", "read", "undefined", "undefined");
		call("ReportEvtEnd", "read", "t1", "undefined");
		List<String> events = new ArrayList<String>();
		for (String e : MobclickAgent.events)
			if (e.startsWith("onEvent"))
				events.add(e);
		java.util.Map<String, String> both = new java.util.HashMap<String, String>();
		both.put("参数1", "a");
		both.put("参数2", "b");
		assertEquals("[onEvent share, onEvent open {参数1=tab1}, onEvent post " + both + ", onEventBegin read, "
				+ "onEventBegin read t1, onEventEnd read, onEventEnd read t1]", events.toString());
	}

	@Test
	public void mapNoteAndPhotoOpeners() throws Exception {
		home();
		call("ShowKidsPostion", "K1");
		assertEquals("K1", started(MapImplAcitvity.class).getStringExtra("kidskey"));
		call("ShowKidsPostion2", "K2", "1700000000000");
		assertEquals("1700000000000", started(MapImplAcitvity.class).getStringExtra("datetime"));
		call("ShowKidsPostionEx", "K3", "1700000000000", "4");
		Intent ex = started(MapImplAcitvity.class);
		assertEquals("K3|1700000000000|4", ex.getStringExtra("kidskey") + "|" + ex.getStringExtra("datetime") + "|"
				+ ex.getStringExtra("posNo"));
		call("Addnote");
		started(AddNoteActivity.class);
		call("UploadChildPhoto", "K4");
		Intent child = started(AddImageSingleMainActivity.class);
		assertEquals("K4/1", child.getStringExtra("key") + "/" + child.getIntExtra("type", 0));
		call("UploadParentPhoto");
		Intent parent = started(AddImageSingleMainActivity.class);
		assertEquals("0/2", parent.getStringExtra("key") + "/" + parent.getIntExtra("type", 0));
	}

	@Test
	public void discuzPostReadsTheFormAndOpensTheEditorForAResult() throws Exception {
		home();
		int fid = StubServer.addCircle("育儿圈", 3, null);
		assertEquals("0", call("DoDiscuzPost", "abc"));
		call("DoDiscuzPost", String.valueOf(fid));
		waitFor("the editor", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(AddNoteActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(fid, r.intent.getIntExtra("fid", 0));
		assertEquals("育儿圈", r.intent.getStringExtra("fname"));
		assertTrue(XueLingBao.formhash.length() > 0 && XueLingBao.hash.length() > 0 && XueLingBao.uid.length() > 0);
		assertNull("the bad fid started nothing", shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void showShareOpensTheShareScreen() throws Exception {
		home();
		call("showShare", "成长&今天的记录&http://app.example/img/a.png&http://app.example/forum/thread?tid=7");
		Intent share = started(ShareActivity.class);
		assertEquals("成长|今天的记录|http://app.example/img/a.png|http://app.example/forum/thread?tid=7",
				share.getStringExtra("title") + "|" + share.getStringExtra("content") + "|"
						+ share.getStringExtra("image") + "|" + share.getStringExtra("url"));
	}

	@Test
	public void doUpdateShowsTheWaitAndChecks() throws Exception {
		home();
		StubServer.publishApp("1.0", 1, 0, new byte[1]);
		int before = ShadowDialog.getShownDialogs().size();
		call("DoUpdate");
		Dialog wait = null;
		for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
			wait = wait == null && texts(d.getWindow().getDecorView()).contains("加载中") ? d : wait;
		assertNotNull("the wait dialog", wait);
		Dialog shown = wait;
		waitFor("the check's answer", () -> !shown.isShowing() && ShadowDialog.getLatestDialog().isShowing()
				&& texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("已是最新版"));
	}

	@Test
	public void changeVersionReloadsTheTabsFromTheOtherList() throws Exception {
		home();
		HomeWBMgr.GetWebView(2).setVisibility(View.VISIBLE);
		call("changeVersion", "browser");
		assertEquals("browser", XueLingBao.g_workMode);
		assertNull(CookieManager.getInstance().getCookie(HomeWBMgr.GetUrl(4)));
		waitFor("the cookie page", () -> AppInit.hwb != null);
		loadCookiePage();
		waitFor("the browser tab", () -> ("http://app.example/forum/child?key=" + key)
				.equals(shadowOf(HomeWBMgr.GetWebView(0)).getLastLoadedUrl()));
		assertEquals("http://app.example/forum/mine?key=" + key, shadowOf(HomeWBMgr.GetWebView(3)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, HomeWBMgr.GetWebView(0).getVisibility());
		assertEquals(View.GONE, HomeWBMgr.GetWebView(2).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoutDropsTheLoginAndOpensTheLoginScreen() throws Exception {
		home();
		String cookieUrl = HomeWBMgr.GetUrl(4);
		call("Logout");
		SharedPreferences sp = app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		assertFalse(sp.getBoolean("checked", true));
		assertFalse(sp.contains("AccountKey") || sp.contains("passwd") || sp.contains("TerminalKey"));
		assertEquals("13900000001", sp.getString("phone_number", null));
		assertNull(CookieManager.getInstance().getCookie(cookieUrl));
		assertNull(AppInit.instance);
		assertNull(HomeWBMgr.instance);
		started(AccountActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void storageKeepsThePagesValues() throws Exception {
		home();
		call("setItem", "news_1", "读过");
		call("setItem", "news_2", "2");
		call("setItem", "user", "u");
		assertEquals("读过", call("getItem", "news_1"));
		call("clearItem", "news_2");
		assertEquals("0", call("getItem", "news_2"));	//没有的值
		JSONObject all = new JSONObject(call("getStorage"));
		assertEquals("2 读过 u", all.length() + " " + all.getString("news_1") + " " + all.getString("user"));
		call("clearStorage", "ews");
		assertEquals("{\"user\":\"u\"}", call("getStorage"));
		assertEquals("u", app.getSharedPreferences("webCache", Context.MODE_PRIVATE).getString("user", null));
	}

	@Test
	public void getInfoAndSetInfoReachTheViewsExtApi() throws Exception {
		home();
		assertEquals("0", call("GetInfo", "title"));	//没有ExtApi时为null
		List<String> calls = new ArrayList<String>();
		HomeWBMgr.GetWebView(0).SetExtApi((m, a, b) -> {
			calls.add(m + "," + a + "," + b);
			return "ok-" + m;
		});
		assertEquals("ok-title", call("GetInfo", "title"));
		assertEquals("ok-size", call("SetInfo", "size", "1", "2"));
		assertEquals("[title,null,null, size,1,2]", calls.toString());
	}

	/** The system's media provider, as far as a camera intent's file:// output needs it. */
	public static class MediaProvider extends ContentProvider {
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void mainScreenCallsReachHomeFragmt() throws Exception {
		home();
		View screen = main.getWindow().getDecorView();
		call("ShowTabBar", "0");
		assertEquals(View.GONE, screen.findViewById(R.id.parent_bottombar).getVisibility());
		call("ShowTabBar", "1");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.parent_bottombar).getVisibility());
		call("SwitchToTab", "2");
		assertEquals(View.VISIBLE, HomeWBMgr.GetWebView(2).getVisibility());
		assertEquals(View.GONE, HomeWBMgr.GetWebView(0).getVisibility());
		call("SwitchToTabAndOpen", "1", "http://app.example/forum/thread?tid=3");
		assertEquals(View.VISIBLE, HomeWBMgr.GetWebView(1).getVisibility());
		assertEquals("http://app.example/forum/thread?tid=3", shadowOf(HomeWBMgr.GetWebView(1)).getLastLoadedUrl());
		int reloads = shadowOf(HomeWBMgr.GetWebView(3)).getReloadInvocations();
		call("NeedUpdatePage", "3", "mine");
		assertEquals(reloads + 1, shadowOf(HomeWBMgr.GetWebView(3)).getReloadInvocations());
		call("ShowComments", "2", "1", "写评论");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_comment_view).getVisibility());
		EditText edit = (EditText) screen.findViewById(R.id.edit_comment_content);
		assertEquals("写评论", edit.getHint().toString());
		call("SetCommentsNickName", "小明");
		assertEquals("回复 小明:", edit.getHint().toString());
		call("ShowDialog", "某网站&www.example.com&0&3");
		String shown = "";
		for (Dialog d : ShadowDialog.getShownDialogs())
			shown += d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
		assertTrue(shown, shown.contains("某网站"));
		call("uploadPicture", "K5");
		assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		call("CaptureChildPhoto", "K6");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
	}
}
