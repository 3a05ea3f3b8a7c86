/*
 * Robolectric tests of CommonWebExFragment through Page, a subclass that opens PAGE1 and records
 * each extension call it answers. Each test adds the fragment to a bare FragmentActivity and plays
 * the WebView's part by hand: loaded stands for a finished load, and AppTestCase.prompt sends the
 * page's ext_ prompts. The tests check back-stack use, the answers to GetInfo and SetInfo, back
 * and forward over the view's history, the view's pages after the activity is recreated, and that
 * each load timeout is timed from its own page's start.
 */
package com.fenvidex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebViewClient;

import com.melvavel.AppTestCase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CommonWebExFragmentTest extends AppTestCase {
	static final String PAGE1 = "http://app.example/forum/circles", PAGE2 = "http://app.example/forum/xlh";
	/**
	 * Static because Page is a static nested class; each entry is cmd,para1,para2 as OnExtCall got
	 * them, and only the first test clears it before use.
	 */
	static final List<String> calls = new ArrayList<String>();

	/** A page's owner: answers the page's GetInfo and SetInfo. */
	public static class Page extends CommonWebExFragment {
		/**
		 * The public no-argument constructor lets the fragment manager instantiate Page itself
		 * when the activity is recreated.
		 */
		public Page() {
			super(PAGE1);
		}

		@Override
		public String OnExtCall(String cmd, String para1, String para2) {
			// Arguments not sent arrive as null, so GetInfo with one argument is recorded as
			// nickname,null,null.
			calls.add(cmd + "," + para1 + "," + para2);
			return "v-" + cmd;
		}
	}

	/** The WebView's part: the page it was asked for loads and enters its history. */
	static void loaded(WebViewX view) {
		// The URL last passed to loadUrl becomes the view's current history entry, which the back
		// and forward checks then walk.
		shadowOf(view).pushEntryToHistory(shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void loadsItsUrlAnswersThePageAndGoesThroughTheViewsHistory() {
		calls.clear();
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Page page = new Page();
		// With false the switch is expected to add a back-stack entry, giving the count of 1
		// below; the second test passes true and expects 0.
		page.SwitchToThisFragment(activity, android.R.id.content, false);
		// Runs the transaction now so the fragment's view and mWebview are in place before the
		// checks read them.
		activity.getSupportFragmentManager().executePendingTransactions();
		assertEquals(1, page.GetBackStackEntryCount());
		assertEquals(PAGE1, shadowOf(page.mWebview).getLastLoadedUrl());
		loaded(page.mWebview);

		// The value OnExtCall returns comes back as the prompt's answer.
		assertEquals("v-nickname", prompt(page.mWebview, "GetInfo", "nickname"));
		// ask sends 中 escaped as %u4E2D, and OnExtCall must get it decoded.
		assertEquals("v-tab", prompt(page.mWebview, "SetInfo", "tab", "1", "中"));
		assertEquals("[nickname,null,null, tab,1,中]", calls.toString());

		// Only PAGE1 is in the history, so back is not handled and the call gives false.
		assertFalse(page.onBackPressedFragment(false));
		page.gotoUrl(PAGE2);
		loaded(page.mWebview);
		// With true the call only reports that back is possible: it returns true and the view
		// stays on PAGE2.
		assertTrue(page.onBackPressedFragment(true));
		assertEquals("only tested", PAGE2, page.mWebview.getUrl());
		assertTrue(page.onBackPressedFragment(false));
		assertEquals(PAGE1, page.mWebview.getUrl());
		// Forward returns to PAGE2; at the end of the history the next forward gives false.
		assertTrue(page.onForwardPressedFragment(false));
		assertEquals(PAGE2, page.mWebview.getUrl());
		assertFalse(page.onForwardPressedFragment(false));

		// Removal is a transaction too, so it is run before isAdded is checked.
		page.RemoveFragment();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertFalse(page.isAdded());
	}

	@Test
	public void theViewsPagesAndHistoryOutliveARecreatedActivity() {
		ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		Page page = new Page();
		page.SwitchToThisFragment(controller.get(), android.R.id.content, true);
		controller.get().getSupportFragmentManager().executePendingTransactions();
		assertEquals(0, page.GetBackStackEntryCount());
		loaded(page.mWebview);
		page.gotoUrl(PAGE2);
		loaded(page.mWebview);
		// The fragment is looked up again after recreate instead of reusing page; its WebView must
		// still show PAGE2, with PAGE1 one step back.
		controller.recreate();
		Fragment again = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		WebViewX view = ((Page) again).mWebview;
		assertEquals(PAGE2, view.getUrl());
		assertTrue(view.canGoBack());
		view.goBack();
		assertEquals(PAGE1, view.getUrl());
	}

	@Test
	public void anEarlierPagesTimerLeavesTheNextPageLoading() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Page page = new Page();
		page.SwitchToThisFragment(activity, android.R.id.content, false);
		activity.getSupportFragmentManager().executePendingTransactions();
		WebViewClient client = shadowOf(page.mWebview).getWebViewClient();
		// The client's callbacks are called by hand, as a WebView would call them when a load
		// starts and finishes.
		client.onPageStarted(page.mWebview, PAGE1, null);
		client.onPageFinished(page.mWebview, PAGE1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		page.gotoUrl(PAGE2);
		// PAGE2 starts at 20 s and never finishes, so only its timeout can end the load.
		client.onPageStarted(page.mWebview, PAGE2, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));	//第一页的30秒已到
		// At 40 s PAGE1's timer, due at 30 s, has passed, yet PAGE2 is still the loaded URL: an
		// earlier page's timer must not act on the newer load.
		assertEquals(PAGE2, shadowOf(page.mWebview).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));	//第二页的30秒已到
		// At 50 s, 30 s after PAGE2 started, its own timeout replaces it with NOTCONNECTED_URL.
		assertEquals(WebViewClientEx.NOTCONNECTED_URL, shadowOf(page.mWebview).getLastLoadedUrl());
	}
}
