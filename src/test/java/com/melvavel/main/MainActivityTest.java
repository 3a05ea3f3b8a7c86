package com.melvavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.login.AccountActivity;
import com.melvavel.login.LoginFragment;
import com.quaderel.parent.AddNoteActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The start with a stored login and the main screen. */
public class MainActivityTest extends AppTestCase {

	/** The WebView's part of a load: fetches its page from the stand-in, keeps the cookies it sets, reports it finished. */
	public static void pageLoaded(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.getResponseCode();
		for (int i = 1; c.getHeaderFieldKey(i) != null; i++)
			if (c.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				CookieManager.getInstance().setCookie(url, c.getHeaderField(i));
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));	//AppInit checks the cookie 300ms later
	}

	/** Up to the main screen of a launcher start with a stored login, the test doing the auto-login page's part. */
	public static MainActivity home(MainActivity main) throws Exception {
		waitFor("the auto-login page", () -> AppInit.hwb != null);
		pageLoaded(AppInit.hwb);
		waitFor("the main screen", () -> main.getHomeFragmt() != null && main.getHomeFragmt().isResumed());
		return main;
	}

	/** The page's ext(method, args...): each argument escape()d, joined by '!', prompted to the view. */
	public static void prompt(WebView page, String method, String... args) {
		StringBuilder sb = new StringBuilder();
		for (String a : args) {
			sb.append(sb.length() > 0 ? "!" : "");
			for (char ch : a.toCharArray())
				sb.append(Character.isLetterOrDigit(ch) && ch < 128 || "@*_+-./".indexOf(ch) >= 0 ? String.valueOf(ch)
					: ch < 256 ? String.format("%%%02X", (int) ch) : String.format("%%u%04X", (int) ch));
		}
		shadowOf(page).getWebChromeClient().onJsPrompt(page, shadowOf(page).getLastLoadedUrl(), "ext_" + method,
			args.length == 0 ? "[]" : sb.toString(), new JsPromptResult(r -> { }));
		idle();
	}

	@Test
	public void storedLoginLoadsTheCookieAndShowsTheFourTabs() throws Exception {
		String key = storeLogin("13800000001", "pw1");
		MainActivity main = home(launch());
		assertTrue(HomeWBMgr.GetUrl(4).endsWith("key=" + key));
		assertTrue(CookieManager.getInstance().getCookie(HomeWBMgr.GetUrl(1)).contains("stable_auth="));
		assertNull(AppInit.hwb);
		for (int i = 0; i < 4; i++) {
			assertEquals(HomeWBMgr.GetUrl(i), shadowOf(HomeWBMgr.GetWebView(i)).getLastLoadedUrl());
			assertEquals(i == 0, HomeWBMgr.GetWebView(i).isShown());
		}
		assertEquals(main, HomeWBMgr.GetWebView(0).getContext());
	}

	@Test
	public void loginScreenHandsOnTheLoadedCookie() throws Exception {
		StubServer.addAccount("13800000002", "pw2");
		launch();
		AccountActivity account = next();
		((TextView) account.findViewById(R.id.parent_phone)).setText("13800000002");
		((TextView) account.findViewById(R.id.login_passwd)).setText("pw2");
		account.findViewById(R.id.button_signin).performClick();
		waitFor("the auto-login page", () -> AppInit.hwb != null);
		pageLoaded(AppInit.hwb);
		waitFor("the main screen's start", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(account.isFinishing());
		MainActivity main = next();
		assertTrue(main.getIntent().getBooleanExtra("formLogin", false));
		idle();
		assertTrue(main.getHomeFragmt().isResumed());
		assertNull("no second cookie load", AppInit.hwb);
		assertEquals(HomeWBMgr.GetUrl(0), shadowOf(HomeWBMgr.GetWebView(0)).getLastLoadedUrl());
	}

	@Test
	public void refusedKeyAsksToLogInAgainOrExit() throws Exception {
		storeLogin("13800000003", "pw3");
		SharedPreferences sp = app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		sp.edit().putString("AccountKey", "000000000000000000000000").commit();
		MainActivity main = launch();
		Dialog dialog = refused(main);
		dialog.findViewById(R.id.tv_dialog_autologin_relogin).performClick();
		assertFalse(sp.getBoolean("checked", true));
		assertTrue(main.isFinishing());
		AccountActivity account = next();
		assertEquals(LoginFragment.class, account.getSupportFragmentManager().findFragmentById(R.id.account_fragment).getClass());

		//the next start of the app, refused again: exit
		AppInit.instance = null;
		sp.edit().putBoolean("checked", true).commit();
		main = launch();
		refused(main).findViewById(R.id.tv_dialog_autologin_exit).performClick();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	static Dialog refused(MainActivity main) throws Exception {
		waitFor("the auto-login page", () -> AppInit.hwb != null);
		pageLoaded(AppInit.hwb);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请重新登录"));
		assertNull(main.getHomeFragmt());
		return dialog;
	}

	@Test
	public void tabsSwitchThePageAndBackGoesBackThenLeaves() throws Exception {
		storeLogin("13800000004", "pw4");
		MainActivity main = home(launch());
		main.findViewById(R.id.id_tab_mine).performClick();
		for (int i = 0; i < 4; i++)
			assertEquals(i == 3, HomeWBMgr.GetWebView(i).isShown());
		assertTrue(main.findViewById(R.id.id_tab_mine).isSelected());
		assertFalse(main.findViewById(R.id.id_tab_child).isSelected());
		WebView mine = HomeWBMgr.GetWebView(3);
		shadowOf(mine).pushEntryToHistory(HomeWBMgr.GetUrl(3));
		shadowOf(mine).pushEntryToHistory(HomeWBMgr.GetUrl(3) + "#photo");
		main.onBackPressed();
		assertEquals(1, shadowOf(mine).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertEquals(1, shadowOf(mine).getGoBackInvocations());
		assertTrue(main.isFinishing());
		controllers.get(0).pause().stop().destroy();

		//started again in the same process: the main screen at once, with the same pages
		MainActivity again = launch();
		idle();
		assertTrue(again.getHomeFragmt().isResumed());
		assertNull(AppInit.hwb);
		assertTrue(mine.getParent() != null && again.findViewById(R.id.dummy) == mine.getParent());
	}

	@Test
	public void exitBroadcastClosesTheAppsScreens() throws Exception {
		storeLogin("13800000005", "pw5");
		MainActivity main = home(launch());
		AccountActivity account = start(new Intent(main, AccountActivity.class).setAction("userGuide"));
		account.sendBroadcast(new Intent(app.getPackageName() + ".exit"));
		idle();
		assertTrue(main.isFinishing());
		assertTrue(account.isFinishing());
	}

	@Test
	public void addNoteResultReloadsThePageThatAsked() throws Exception {
		int fid = StubServer.addCircle("宝宝圈", 0, null);
		storeLogin("13800000006", "pw6");
		MainActivity main = home(launch());
		main.findViewById(R.id.id_tab_parent).performClick();
		WebView circles = HomeWBMgr.GetWebView(2);
		prompt(circles, "DoDiscuzPost", String.valueOf(fid));
		waitFor("the new post screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, started.requestCode);
		assertEquals(AddNoteActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("宝宝圈", started.intent.getStringExtra("fname"));
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals(0, shadowOf(circles).getReloadInvocations());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(circles).getReloadInvocations());
	}
}
