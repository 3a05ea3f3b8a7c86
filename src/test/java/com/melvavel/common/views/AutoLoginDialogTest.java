/*
 * Checks AutoLoginDialog's static showDialog and dissmissDialog. Only one dialog shows at a time,
 * and a showDialog call while one is open is ignored. Each button closes the dialog and calls its
 * listener, while dissmissDialog closes the current dialog without any callback. listener()
 * records each callback with its name in events, so the order of the choices can be checked at the
 * end.
 */
package com.melvavel.common.views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import com.melvavel.AppTestCase;
import com.melvavel.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AutoLoginDialogTest extends AppTestCase {
	final List<String> events = new ArrayList<String>();

	AutoLoginDialog.OnOptionsClickListener listener(final String name) {
		return new AutoLoginDialog.OnOptionsClickListener() {
			public void onExit() {
				events.add(name + " exit");
			}

			public void onReLogin() {
				events.add(name + " relogin");
			}
		};
	}

	@Test
	public void oneDialogAtATimeAndEachButtonClosesItAndReportsItsChoice() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AutoLoginDialog.showDialog(activity, listener("first"), "登录已过期");
		Dialog first = ShadowDialog.getLatestDialog();
		assertTrue(AppTestCase.texts(first.getWindow().getDecorView()).contains("登录已过期"));
		AutoLoginDialog.showDialog(activity, listener("ignored"));
		// The open dialog stays the latest one, and the ignored listener never fires.
		assertSame(first, ShadowDialog.getLatestDialog());
		first.findViewById(R.id.tv_dialog_autologin_relogin).performClick();
		assertFalse(first.isShowing());

		AutoLoginDialog.showDialog(activity, listener("second"));
		Dialog second = ShadowDialog.getLatestDialog();
		// Once the first dialog is closed, the next call creates a new dialog.
		assertNotSame(first, second);
		second.findViewById(R.id.tv_dialog_autologin_exit).performClick();
		AutoLoginDialog.showDialog(activity, listener("third"));
		Dialog third = ShadowDialog.getLatestDialog();
		AutoLoginDialog.dissmissDialog();
		assertFalse(third.isShowing());
		// Only two events appear, because the third dialog closed by dissmissDialog reported
		// nothing.
		assertEquals("[first relogin, second exit]", events.toString());
	}
}
