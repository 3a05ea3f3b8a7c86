/*
 * Tests ShareActivity, opened either through the home page's showShare prompt or directly by an
 * intent, against ShareAction. Its static fields last and outcome record the share built and
 * choose the result that is reported. A tap on the platform grid starts a share: the default
 * outcome and cancel close the activity with a toast, and error keeps it open. A touch outside the
 * grid closes it without any share.
 */
package com.melvavel.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.quaderel.parent.HomeWBMgr;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Before;
import org.junit.Test;

/** Sharing: the page's showShare opens the grid, a tap shares through the share SDK. */
public class ShareActivityTest extends AppTestCase {

	@Before
	public void freshShareSdk() {
		// Clears the share recorded by an earlier test and restores the default outcome, under
		// which the first test sees a finished share.
		ShareAction.last = null;
		ShareAction.outcome = "result";
	}

	static void tap(ShareActivity share, int position) {
		GridView grid = share.findViewById(R.id.gv_share_platform);
		// Passes the cell at that position and uses the position as the id too; idle() follows, so
		// the share's callbacks have run before the asserts.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	static boolean touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN; the return value tells whether the touched view consumed it.
		return view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void theHomePageSharesThroughTheGrid() throws Exception {
		storeLogin("13800000001", "pw1234");
		home();
		//the share link of the bundled index.html: no image
		prompt(HomeWBMgr.GetWebView(0), "showShare", "分享&来自本应用&&http://app.example/forum/xlh");
		ShareActivity share = next();
		// The grid's order fixes the positions: 0 is QQ, 2 is WEIXIN, 4 is SINA.
		assertEquals("QQ\nQQ空间\n微信\n朋友圈\n新浪微博\n", texts(share.findViewById(R.id.gv_share_platform)));
		tap(share, 2);
		assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.last.platform);
		assertEquals("分享", ShareAction.last.title);
		assertEquals("来自本应用", ShareAction.last.text);
		assertEquals("http://app.example/forum/xlh", ShareAction.last.targetUrl);
		assertEquals(R.drawable.show_img, ShareAction.last.media.resId);
		assertEquals(" 分享成功", toast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void anHttpsLinkIsShared() throws Exception {
		storeLogin("13800000002", "pw1234");
		home();
		prompt(HomeWBMgr.GetWebView(0), "showShare", "分享&来自本应用&http://app.example/a.png&https://app.example/forum/xlh");
		// Both the image and the https url reach ShareActivity's intent unchanged.
		Intent intent = started(ShareActivity.class);
		assertEquals("http://app.example/a.png", intent.getStringExtra("image"));
		assertEquals("https://app.example/forum/xlh", intent.getStringExtra("url"));
	}

	ShareActivity open() {
		Intent intent = new Intent(app, ShareActivity.class).putExtra("title", "标题").putExtra("content", "内容")
				.putExtra("image", "http://app.example/a.png").putExtra("url", "http://app.example/forum/thread?tid=1");
		return start(intent);
	}

	@Test
	public void anErrorKeepsTheGridOpenAndACancelClosesIt() {
		ShareActivity share = open();
		// Position 4 is SINA; the error toast holds the platform and the SDK's message, and the
		// activity stays open.
		ShareAction.outcome = "error";
		tap(share, 4);
		assertEquals(SHARE_MEDIA.SINA, ShareAction.last.platform);
		assertEquals("http://app.example/a.png", ShareAction.last.media.url);
		assertEquals(" 分享失败  SINA  share failed", toast());
		assertFalse(share.isFinishing());
		// Cancel closes the activity, unlike error.
		ShareAction.outcome = "cancel";
		tap(share, 0);
		assertEquals(SHARE_MEDIA.QQ, ShareAction.last.platform);
		assertEquals(" 取消分享", toast());
		assertTrue(share.isFinishing());
	}

	@Test
	public void aTouchOutsideTheGridClosesIt() {
		ShareActivity share = open();
		View root = share.findViewById(R.id.rl_share_root);
		View grid = share.findViewById(R.id.gv_share_platform);
		// A touch 5 pixels below the grid's top is consumed and leaves the activity open.
		assertTrue(touch(root, 5, grid.getTop() + 5));	//on the grid
		assertFalse(share.isFinishing());
		touch(root, 5, 5);
		assertTrue(share.isFinishing());
		// Closing by the outside touch started no share.
		assertNull(ShareAction.last);
	}
}
