package com.melvavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvavel.common.XueLingBao;
import com.melvavel.login.AccountActivity;
import com.melvavel.main.MainActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.quarador.share.KUtil;
import com.quarador.share.SoftUpdate;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * The host's part in a test: the server stand-in, starting activities as the system does, and
 * waiting for the app's background work. The app keeps singletons in static fields, which live as
 * long as the sandbox, so each test starts them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected Application app;
	protected final List<ActivityController<?>> controllers = new ArrayList<>();

	@Before
	public void startHost() throws Exception {
		app = org.robolectric.RuntimeEnvironment.getApplication();
		resetStatics();
		StubServer.reset();
		StubServer.start();
	}

	@After
	public void stopHost() {
		StubServer.stop();
	}

	static void resetStatics() throws Exception {
		AppInit.instance = null;
		AppInit.hwb = null;
		HomeWBMgr.instance = null;
		HomeWBMgr.urls = null;
		HomeWBMgr.resMgr = null;
		KUtil.gActivity = null;
		KUtil.gContext = null;
		MainActivity.gMainActivity = null;
		AccountActivity.g_blFromInit = false;
		SoftUpdate.selfUpdate = null;
		XueLingBao.g_workMode = "local";
		XueLingBao.cookie = "";
		clear("com.quaderel.parent.WaitDialog", "dialog");
		clear("com.melvavel.common.views.AutoLoginDialog", "mAutoLoginDialog");
		clear("com.http.SyncHttp", "cookie");
		clear("com.http.AsyncHttp", "cookie");
		clear("com.http.AsyncHttp", "cookieStore");
	}

	static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** A stored login as LoginFragment leaves it, for an account the server knows. */
	protected String storeLogin(String phone, String password) {
		String key = StubServer.addAccount(phone, password);
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
			.putString("phone_number", phone).putString("AccountKey", key).putString("passwd", password)
			.putString("TerminalKey", StubServer.bindDevice(key, "phone-" + phone, "1")).putBoolean("rememberPwd", true)
			.putBoolean("checked", true).commit();
		return key;
	}

	/** Starts the activity an intent names, as the system does, and brings it to the front. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T start(Intent intent) {
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
			controllers.add(controller);
			return controller.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The launcher's start of the app. */
	protected <T extends Activity> T launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Follows the next startActivity of the app; fails when there is none. */
	protected <T extends Activity> T next() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity was started");
		return start(intent);
	}

	/** Runs the main looper until the condition holds, while the app's threads and the server work. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper run its posted and delayed work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a view shows, in order: what a person sees on the screen. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	static void collect(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0)
				sb.append(text).append('\n');
			else if (hint != null && hint.length() > 0)
				sb.append('[').append(hint).append("]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), sb);
		}
	}
}
