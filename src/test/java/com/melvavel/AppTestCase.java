package com.melvavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;
import com.melvavel.login.AccountActivity;
import com.melvavel.main.MainActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.quarador.share.KUtil;
import com.quarador.share.SoftUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJsResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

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
			.putString("phone_number", phone).putString("AccountKey", key).putString("passwd", Md5Utils.encode(password))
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

	/** The WebView's part of a load: fetches its page from the stand-in, keeps the cookies it sets, reports it finished. */
	protected static void pageLoaded(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.getResponseCode();
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
				for (String cookie : h.getValue())
					CookieManager.getInstance().setCookie(url, cookie);
		c.disconnect();
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));	//AppInit checks the cookie 300ms later
	}

	/** The auto-login page's load (url.json index 4), once AppInit has made its WebView. */
	protected static void cookieLoaded() throws Exception {
		waitFor("the auto-login page", () -> AppInit.hwb != null);
		pageLoaded(AppInit.hwb);
	}

	/** The launcher's start with a stored login, up to the main screen: the test does the auto-login page's part. */
	protected MainActivity home() throws Exception {
		MainActivity main = launch();
		cookieLoaded();
		waitFor("the main screen", () -> main.getHomeFragmt() != null && main.getHomeFragmt().isResumed());
		return main;
	}

	/** What a page's prompt gets back: the string answered, "true" for a plain confirm, "cancel", null while unanswered. */
	public static class Answer implements JsResult.ResultReceiver {
		public final JsPromptResult result = new JsPromptResult(this);
		public boolean done;

		public void onJsResultComplete(JsResult r) {
			done = true;
		}

		public String value() {
			if (((ShadowJsResult) Shadow.extract(result)).wasCancelled())
				return "cancel";
			return !done ? null : result.getStringResult() != null ? result.getStringResult() : "true";
		}
	}

	/** The page's ext(method, args...): prompt("ext_" + method, each argument escape()d, joined by "!") to the view. */
	protected static Answer ask(WebView view, String method, String... args) {
		StringBuilder sb = new StringBuilder();
		for (String a : args) {
			sb.append(sb.length() > 0 ? "!" : "");
			for (char ch : a.toCharArray())
				sb.append(Character.isLetterOrDigit(ch) && ch < 128 || "@*_+-./".indexOf(ch) >= 0 ? String.valueOf(ch)
					: String.format(ch < 256 ? "%%%02X" : "%%u%04X", (int) ch));
		}
		Answer answer = new Answer();
		assertTrue(shadowOf(view).getWebChromeClient().onJsPrompt(view, view.getUrl(), "ext_" + method,
			args.length == 0 ? "[]" : sb.toString(), answer.result));
		idle();
		return answer;
	}

	/** ask, for a call answered at once: the answer. */
	protected static String prompt(WebView view, String method, String... args) {
		Answer a = ask(view, method, args);
		assertTrue(method + " answered", a.done);
		return a.value();
	}

	/** The system's media store, where a file Uri handed to the camera is scanned: here it stays the file's Uri. */
	public static class MediaScan extends ContentProvider {
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String s, String[] a) {
			return 0;
		}
	}

	/** The stand-in's answer to a GET of url, or to a POST of json when there is one. */
	protected static String http(String url, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The account's children as the server lists them. */
	protected static JSONArray kids(String key) throws Exception {
		return new JSONObject(http("http://app.example/XueServer/Kids/List?key=" + key, null)).getJSONArray("list");
	}

	/** The text of the latest toast. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Waits until the app shows a toast with this text. */
	protected static void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(toast()));
	}

	/** What a person types into the activity's text field. */
	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The text the activity's text view shows. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The app's next startActivity, which must be of cls. */
	protected Intent started(Class<?> cls) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " started", intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Writes text to file, making its folder. */
	protected static File write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A PNG of one colour. */
	protected static byte[] png(int w, int h, int color) {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Image files (width, height, ...) in the camera folder, where the pickers look. */
	protected static File[] photos(int... sizes) throws Exception {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		dir.mkdirs();
		File[] files = new File[sizes.length / 2];
		for (int i = 0; i < files.length; i++) {
			files[i] = new File(dir, "IMG_" + i + ".png");
			Files.write(files[i].toPath(), png(sizes[2 * i], sizes[2 * i + 1], 0xFF000000 | (i * 0x1F3D5B)));
		}
		return files;
	}

	/** A zip of the entries (name, text, ...). */
	protected static byte[] zip(String... nameText) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < nameText.length; i += 2) {
				zip.putNextEntry(new ZipEntry(nameText[i]));
				zip.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return out.toByteArray();
	}
}
