/*
 * Exercises ConfirmDialog's two static entry points on a plain Activity. With ShowConfirm, the
 * listener receives a click type for each button, and its return value decides whether the dialog
 * stays open. With ShowAlert, a dismissal reaches the listener once, GetAlertDialog then returns
 * null, and an alert with no listener still closes from OK.
 */
package com.quaderel.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.melvavel.AppTestCase;
import com.melvavel.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ConfirmDialogTest extends AppTestCase {

	@Test
	public void theListenersAnswerKeepsOrClosesTheConfirmation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> clicks = new ArrayList<Integer>();
		// A one-element array lets the lambda read an answer that the test changes between clicks.
		// The answer 1 keeps the dialog open and 0 closes it.
		final int[] answer = { 1 };
		ConfirmDialog.ShowConfirm(activity, "禁止使用《游戏》？", type -> {
			clicks.add(type);
			return answer[0];
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("禁止使用《游戏》？"));
		dialog.findViewById(R.id.button_ok).performClick();
		idle();
		assertTrue("kept open", dialog.isShowing());
		answer[0] = 0;
		dialog.findViewById(R.id.button_cancel).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// OK reported type 1 and cancel reported type 2, in click order.
		assertEquals("[1, 2]", clicks.toString());
	}

	@Test
	public void aDismissalIsReportedOnceAndAnAlertWithoutListenerCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Integer> clicks = new ArrayList<Integer>();
		ConfirmDialog alert = ConfirmDialog.ShowAlert(activity, "有新版本", type -> {
			clicks.add(type);
			return 0;
		});
		AlertDialog dialog = alert.GetAlertDialog();
		// The dialog is cancelled, then shown and dismissed again, yet the listener hears
		// CLICK_DISMISS only once.
		dialog.cancel();
		idle();
		dialog.show();
		dialog.dismiss();
		idle();
		assertEquals("[" + ConfirmDialog.CLICK_DISMISS + "]", clicks.toString());
		assertNull(alert.GetAlertDialog());

		// With a null listener there is no answer to consult, and OK still closes the dialog.
		ConfirmDialog plain = ConfirmDialog.ShowAlert(activity, "已是最新版本", null);
		dialog = plain.GetAlertDialog();
		dialog.findViewById(R.id.button_ok).performClick();
		idle();
		assertFalse(dialog.isShowing());
	}
}
