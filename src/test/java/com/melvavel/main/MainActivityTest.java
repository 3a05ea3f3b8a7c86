/*
 * Drives the main screen under Robolectric: a start with a stored login, a login from the account
 * screen, a stored key the server refuses, tab switching with back navigation, and the exit
 * broadcast. HomeWBMgr's four web views and AppInit's static fields outlive single activities. The
 * tests check that AppInit.hwb is null and read each web view's last loaded URL, so a repeated
 * cookie load or page load would show up.
 */
package com.melvavel.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.login.AccountActivity;
import com.melvavel.login.LoginFragment;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The start with a stored login and the main screen. */
public class MainActivityTest extends AppTestCase {

	@Test
	public void storedLoginLoadsTheCookieAndShowsTheFourTabs() throws Exception {
		String key = storeLogin("13800000001", "pw1");
		MainActivity main = home();
		// The auto-login cookie URL ends with the stored account key as its key parameter.
		assertTrue(HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE).endsWith("key=" + key));
		assertTrue(CookieManager.getInstance().getCookie(HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_PARENT_XLH)).contains("stable_auth="));
		assertNull(AppInit.hwb);
		for (int i = 0; i < 4; i++) {
			// Each tab's web view has loaded its own URL, but only tab 0 is shown.
			assertEquals(HomeWBMgr.GetUrl(i), shadowOf(HomeWBMgr.GetWebView(i)).getLastLoadedUrl());
			assertEquals(i == 0, HomeWBMgr.GetWebView(i).isShown());
		}
		// The pages are built with the main activity as their context.
		assertEquals(main, HomeWBMgr.GetWebView(0).getContext());
	}

	@Test
	public void loginScreenHandsOnTheLoadedCookie() throws Exception {
		StubServer.addAccount("13800000002", "pw2");
		launch();
		AccountActivity account = next();
		type(account, R.id.parent_phone, "13800000002");
		type(account, R.id.login_passwd, "pw2");
		account.findViewById(R.id.button_signin).performClick();
		cookieLoaded();
		// Polls because the main screen starts some time after the click, not within it.
		waitFor("the main screen's start", () -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(account.isFinishing());
		MainActivity main = next();
		// The extra formLogin marks a start that comes from the login screen.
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
		// Replaces the stored key with one the server refuses, so the automatic login fails.
		sp.edit().putString("AccountKey", "000000000000000000000000").commit();
		MainActivity main = launch();
		Dialog dialog = refused(main);
		dialog.findViewById(R.id.tv_dialog_autologin_relogin).performClick();
		// Choosing to log in again clears the flag checked; the default of true makes the check
		// fail if the flag were left out.
		assertFalse(sp.getBoolean("checked", true));
		assertTrue(main.isFinishing());
		AccountActivity account = next();
		assertEquals(LoginFragment.class, account.getSupportFragmentManager().findFragmentById(R.id.account_fragment).getClass());

		//the next start of the app, refused again: exit
		AppInit.instance = null;
		// Sets the flag again, so this launch retries the same refused key.
		sp.edit().putBoolean("checked", true).commit();
		main = launch();
		refused(main).findViewById(R.id.tv_dialog_autologin_exit).performClick();
		assertTrue(main.isFinishing());
		// Choosing exit starts no other screen.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Used for both refusals: waits for the cookie load, then requires a showing dialog that holds
	 * the re-login text, and no home fragment.
	 */
	static Dialog refused(MainActivity main) throws Exception {
		cookieLoaded();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请重新登录"));
		assertNull(main.getHomeFragmt());
		return dialog;
	}

	@Test
	public void tabsSwitchThePageAndBackGoesBackThenLeaves() throws Exception {
		storeLogin("13800000004", "pw4");
		MainActivity main = home();
		main.findViewById(R.id.id_tab_mine).performClick();
		for (int i = 0; i < 4; i++)
			assertEquals(i == 3, HomeWBMgr.GetWebView(i).isShown());
		assertTrue(main.findViewById(R.id.id_tab_mine).isSelected());
		assertFalse(main.findViewById(R.id.id_tab_child).isSelected());
		WebView mine = HomeWBMgr.GetWebView(3);
		// Two history entries let the page go back once: the first back press calls goBack, and
		// the second finds no history and finishes the activity.
		shadowOf(mine).pushEntryToHistory(HomeWBMgr.GetUrl(3));
		shadowOf(mine).pushEntryToHistory(HomeWBMgr.GetUrl(3) + "#photo");
		main.onBackPressed();
		assertEquals(1, shadowOf(mine).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertEquals(1, shadowOf(mine).getGoBackInvocations());
		assertTrue(main.isFinishing());
		// Destroys the finished activity, so the relaunch below gets a new MainActivity in the
		// same process.
		controllers.get(0).pause().stop().destroy();

		//started again in the same process: the main screen at once, with the same pages
		MainActivity again = launch();
		idle();
		assertTrue(again.getHomeFragmt().isResumed());
		assertNull(AppInit.hwb);
		// The relaunched screen holds the same WebView object as before, now placed under its
		// dummy container.
		assertTrue(mine.getParent() != null && again.findViewById(R.id.dummy) == mine.getParent());
	}

	@Test
	public void exitBroadcastClosesTheAppsScreens() throws Exception {
		storeLogin("13800000005", "pw5");
		MainActivity main = home();
		// Puts a screen of another class on top, so the broadcast has to close both.
		AccountActivity account = start(new Intent(main, AccountActivity.class).setAction("userGuide"));
		// The exit action is the package name followed by .exit.
		account.sendBroadcast(new Intent(app.getPackageName() + ".exit"));
		idle();
		assertTrue(main.isFinishing());
		assertTrue(account.isFinishing());
	}
}
