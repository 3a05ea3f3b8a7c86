/*
 * Tests drive the main screen's page bridge from inside the app. Each test first calls home(),
 * which stores a login, launches the app and plays the auto-login page up to the tabs. It then
 * sends a prompt through a tab WebView's chrome client with ask or call and checks what comes
 * back: the answer, a started intent, a dialog, preferences or server data. An Answer from ask can
 * stay unanswered until a dialog or popup is acted on, while call asserts that the prompt was
 * answered at once. Tab views come from HomeWBMgr's static lookup, so home() must run before any
 * ask, call or GetWebView.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.addimgsingle.AddImageSingleMainActivity;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.calendar.CalendarView;
import com.melvavel.login.AccountActivity;
import com.melvavel.main.MainActivity;
import com.melvavel.map.MapImplAcitvity;
import com.quaderel.parent.AddNoteActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The pages' JavaScript bridge: prompt("ext_<method>", "arg!arg") from a tab page of the main screen. */
public class WebViewAPITest extends AppTestCase {
	/**
	 * The activity home() reached; tests check whether it is finishing and read the intents it
	 * started for a result.
	 */
	MainActivity main;
	/**
	 * Account key of the stored login; it appears in the expected tab URLs and lists the account's
	 * children through kids.
	 */
	String key;

	/** The launcher with a stored login, up to the tabs. */
	@Override
	protected MainActivity home() throws Exception {
		// The login is stored before the launch so the launcher finds it and goes on to the tabs.
		key = storeLogin("13900000001", "secret1");
		return main = super.home();
	}

	/** A page's ext(method, args...) on tab 0. */
	static Answer ask(String method, String... args) {
		// Tab 0 is the first tab page; prompts sent from it carry that view's own URL.
		return ask(HomeWBMgr.GetWebView(0), method, args);
	}

	/** The same, answered at once. */
	static String call(String method, String... args) {
		// prompt fails the test unless the Answer completed before the call returned.
		return prompt(HomeWBMgr.GetWebView(0), method, args);
	}

	@Test
	public void valuesAnswerFromThePackageAndUnknownCallsAnswerZero() throws Exception {
		home();
		assertEquals("1.0", call("GetVersion"));
		assertEquals("1", call("GetBuildNo"));
		assertEquals("official", call("getChannelCode"));
		// A method name the bridge does not know answers "0" rather than failing the page.
		assertEquals("0", call("NoSuchMethod"));
		assertEquals("0", call("showToast"));	//参数个数不符
	}

	@Test
	public void pagesOfOtherSitesCannotCallTheApp() throws Exception {
		home();
		DynamicWebView wb = HomeWBMgr.GetWebView(1);
		// The prompt claims to come from a page of another host, so Logout must be ignored;
		// "checked" still true in userinfo shows the login survived.
		shadowOf(wb).getWebChromeClient().onJsPrompt(wb, "http://other.example/a.html", "ext_Logout", "[]", new Answer().result);
		idle();
		assertTrue(app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getBoolean("checked", false));
	}

	@Test
	public void toastBrowserAndCloseWindow() throws Exception {
		home();
		// ask escapes the space, '%' and '!' as %20, %25 and %21, so '!' cannot split the
		// argument; the toast must show the text restored.
		call("showToast", "家长 100%!");
		assertEquals("家长 100%!", toast());
		// PopupBrowser answers "0" at once and hands the URL to the system as an ACTION_VIEW
		// intent.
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
		// an empty last argument (no second button) is kept
		Answer yes = ask("PopupMessageBox", "通知", "明天停课一天", "知道了", "");
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		assertEquals("明天停课一天", shadowOf(dlg).getMessage().toString());
		// The message box answers only when a button is pressed: the positive button gives "1" and
		// the negative one "0".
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
		// onJsAlert returns true to say it handled the alert, and completes the result at once
		// while its dialog still shows the text.
		assertTrue(shadowOf(wb).getWebChromeClient().onJsAlert(wb, wb.getUrl(), "已保存", alert.result));
		assertTrue(alert.done);
		assertEquals("已保存", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Answer ok = new Answer(), cancel = new Answer();
		// A confirm has no string result, so the positive button reads as "true" and the negative
		// one cancels, reading as "cancel".
		shadowOf(wb).getWebChromeClient().onJsConfirm(wb, wb.getUrl(), "退出?", ok.result);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(wb).getWebChromeClient().onJsConfirm(wb, wb.getUrl(), "退出?", cancel.result);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A single idle after both clicks lets the posted button handlers of both dialogs run.
		idle();
		assertEquals("true", ok.value());
		assertEquals("cancel", cancel.value());
	}

	/**
	 * A negative n gives a future day: daysAgo(-1) is tomorrow, at the current time of day.
	 */
	static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -n);
		return c;
	}

	/**
	 * Year plus day of year in the default time zone, ignoring the time: 09:00 and 23:59 of the
	 * same date compare equal.
	 */
	static boolean sameDay(Calendar a, long ms) {
		Calendar b = Calendar.getInstance();
		b.setTimeInMillis(ms);
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** Taps the calendar's cell for that day (showing its month first when the grid lacks it). */
	static void tap(PopupWindow popup, Calendar day) {
		CalendarView cv = popup.getContentView().findViewById(R.id.cv_pop_date);
		// Two passes: the first searches the grid as shown; if the day is absent, showCalendar
		// moves to its month and the second pass searches again.
		for (int pass = 0; pass < 2; pass++) {
			// The grid is six weeks of seven days; getDate gives null for a cell without a date,
			// and such cells are skipped.
			for (int w = 0; w < 6; w++)
				for (int c = 0; c < 7; c++) {
					Calendar d = cv.getDate(w, c);
					if (d != null && sameDay(d, day.getTimeInMillis())) {
						((ViewGroup) ((ViewGroup) ((ViewGroup) cv.getCurrentView()).getChildAt(1)).getChildAt(w))
							.getChildAt(c).performClick();
						// Idling lets the click's posted work run (toast, dialog, dismissal)
						// before the caller checks.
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
		// A tap on tomorrow does not change the selection, which stays on today.
		tap(popup, daysAgo(-1));	//明天：提示框，仍保留原来的选择
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.iv_dialog_calendar).performClick();
		idle();
		assertTrue(popup.isShowing());
		// Only dismissing the popup answers, with the selection in epoch milliseconds, parsed
		// below with Long.parseLong.
		popup.dismiss();
		idle();
		assertTrue(sameDay(Calendar.getInstance(), Long.parseLong(first.value())));
	}

	@Test
	public void aDayWithoutDataTappedInTheCalendarIsNotAnsweredWhenItCloses() throws Exception {
		home();
		// The account's first child as the server lists it; the calendar for it opens after
		// background work, so the test polls instead of idling once.
		Answer answer = ask("SelectDate2", kids(key).getJSONObject(0).getString("kidsId"), "0");
		waitFor("the calendar", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		tap(popup, daysAgo(1));		//无数据：提示
		popup.dismiss();
		idle();
		// Yesterday has no data for this child, so closing the calendar must not answer with it.
		assertFalse(sameDay(daysAgo(1), Long.parseLong(answer.value())));
	}

	@Test
	public void selectDate2MarksTheChildsDaysWithData() throws Exception {
		home();
		String kid = kids(key).getJSONObject(0).getString("kidsId");
		// One trail point dated two days ago, sent with the device's terminal key, gives that day
		// data while yesterday stays empty.
		http("http://app.example/XueServer/UserTrail/Upload", "{\"key\":\"" + XueLingBao.getTerminalKey() + "\",\"kids\":\""
				+ kid + "\",\"list\":[{\"x\":116.4,\"y\":39.9,\"time\":" + daysAgo(2).getTimeInMillis() + "}]}");

		Answer answer = ask("SelectDate2", kid, "0");
		waitFor("the calendar", () -> shadowOf(app).getLatestPopupWindow() != null
				&& shadowOf(app).getLatestPopupWindow().isShowing());
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		// The count before the tap, so exactly one more toast proves the no-data hint.
		int toasts = ShadowToast.shownToastCount();
		tap(popup, daysAgo(1));		//无数据：提示
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertTrue(popup.isShowing());
		assertFalse(answer.done);
		// Tapping a day with data closes the calendar and answers with that day.
		tap(popup, daysAgo(2));
		assertFalse(popup.isShowing());
		assertTrue(sameDay(daysAgo(2), Long.parseLong(answer.value())));
	}

	@Test
	public void reportEventsReachTheAnalytics() throws Exception {
		home();
		// Cleared so only this test's calls are counted.
		MobclickAgent.events.clear();
		// "undefined" drops a label: no labels gives a bare event, one gives {参数1=tab1}, two give
		// 参数1 and 参数2. Start and end take only the second argument, as "t1", so "x" is not
		// reported.
		call("ReportEvt", "share", "undefined", "undefined");
		call("ReportEvt", "open", "tab1", "undefined");
		call("ReportEvt", "post", "a", "b");
		call("ReportEvtStart", "read", "undefined", "undefined");
		call("ReportEvtStart", "read", "t1", "x");
		call("ReportEvtEnd", "read", "undefined", "undefined");
		call("ReportEvtEnd", "read", "t1", "undefined");
		List<String> events = new ArrayList<String>();
		// Only entries starting with "onEvent" are kept, so other recorded analytics calls do not
		// disturb the expected list.
		for (String e : MobclickAgent.events)
			if (e.startsWith("onEvent"))
				events.add(e);
		// The two-label expectation uses this map's toString rather than a fixed text.
		java.util.Map<String, String> both = new java.util.HashMap<String, String>();
		both.put("参数1", "a");
		both.put("参数2", "b");
		assertEquals("[onEvent share, onEvent open {参数1=tab1}, onEvent post " + both + ", onEventBegin read, "
				+ "onEventBegin read t1, onEventEnd read, onEventEnd read t1]", events.toString());
	}

	@Test
	public void mapNoteAndPhotoOpeners() throws Exception {
		home();
		// started() takes the next started intent, so each opener's intent is checked in the order
		// the calls were made.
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
		// The child photo passes the child's key with type 1; the parent photo passes key "0" with
		// type 2.
		call("UploadChildPhoto", "K4");
		Intent child = started(AddImageSingleMainActivity.class);
		assertEquals("K4/1", child.getStringExtra("key") + "/" + child.getIntExtra("type", 0));
		call("UploadParentPhoto");
		Intent parent = started(AddImageSingleMainActivity.class);
		assertEquals("0/2", parent.getStringExtra("key") + "/" + parent.getIntExtra("type", 0));
	}

	@Test
	public void discuzPostReadsTheFormOpensTheEditorAndItsResultReloadsThePageThatAsked() throws Exception {
		home();
		int fid = StubServer.addCircle("育儿圈", 3, null);
		// Tab 2 is used after its tab button has been clicked.
		main.findViewById(R.id.id_tab_parent).performClick();
		WebView circles = HomeWBMgr.GetWebView(2);
		assertEquals("0", prompt(circles, "DoDiscuzPost", "abc"));
		prompt(circles, "DoDiscuzPost", String.valueOf(fid));
		waitFor("the editor", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(AddNoteActivity.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(fid, r.intent.getIntExtra("fid", 0));
		assertEquals("育儿圈", r.intent.getStringExtra("fname"));
		// The post has filled XueLingBao's formhash, hash and uid before opening the editor.
		assertTrue(XueLingBao.formhash.length() > 0 && XueLingBao.hash.length() > 0 && XueLingBao.uid.length() > 0);
		assertNull("the bad fid started nothing", shadowOf(main).getNextStartedActivityForResult());
		// A cancelled editor leaves the page alone; only RESULT_OK reloads the tab that asked,
		// once.
		shadowOf(main).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, shadowOf(circles).getReloadInvocations());
		shadowOf(main).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(circles).getReloadInvocations());
	}

	@Test
	public void changeVersionReloadsTheTabsFromTheOtherList() throws Exception {
		home();
		// Tab 2 is made visible first so that its hiding afterwards can be seen.
		HomeWBMgr.GetWebView(2).setVisibility(View.VISIBLE);
		call("changeVersion", "browser");
		assertEquals("browser", XueLingBao.g_workMode);
		assertNull(CookieManager.getInstance().getCookie(HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE)));
		// The mode change cleared the auto-login cookie, so the auto-login page is played again
		// before the tabs reload.
		cookieLoaded();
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
		String cookieUrl = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE);
		// Logout keeps only the phone number of the login, removes the cookie, drops both
		// singletons, opens the login screen and finishes the main screen.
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
		// After clearItem the key reads as a missing value.
		call("clearItem", "news_2");
		assertEquals("0", call("getItem", "news_2"));	//没有的值
		JSONObject all = new JSONObject(call("getStorage"));
		assertEquals("2 读过 u", all.length() + " " + all.getString("news_1") + " " + all.getString("user"));
		// news_1 contains "ews" and is removed, while "user" does not and stays.
		call("clearStorage", "ews");
		assertEquals("{\"user\":\"u\"}", call("getStorage"));
		// The pages' values persist in the "webCache" preferences.
		assertEquals("u", app.getSharedPreferences("webCache", Context.MODE_PRIVATE).getString("user", null));
	}

	@Test
	public void getInfoAndSetInfoReachTheViewsExtApi() throws Exception {
		home();
		assertEquals("0", call("GetInfo", "title"));	//没有ExtApi时为null
		List<String> calls = new ArrayList<String>();
		// The hook records the method name and both arguments; GetInfo passes null for both, while
		// SetInfo passes its two.
		HomeWBMgr.GetWebView(0).SetExtApi((m, a, b) -> {
			calls.add(m + "," + a + "," + b);
			return "ok-" + m;
		});
		assertEquals("ok-title", call("GetInfo", "title"));
		assertEquals("ok-size", call("SetInfo", "size", "1", "2"));
		assertEquals("[title,null,null, size,1,2]", calls.toString());
	}
}
