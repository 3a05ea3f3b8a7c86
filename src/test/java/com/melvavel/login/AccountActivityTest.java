/*
 * Drives AccountActivity's screens through the UI under Robolectric against StubServer: login,
 * register, licence, reset password, change password, change phone and profile. Tests check
 * toasts, the userinfo preferences and the server's records. Clicks idle the main looper, and
 * network replies are awaited with waitFor or waitToast. logIn needs a newly created AppInit.hwb
 * WebView to load the cookie page before MainActivity starts. Tests that set StubServer.failPath
 * and failStatus clear failPath afterwards, because this static state would otherwise carry over.
 */
package com.melvavel.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;
import com.pelvenor.wheelview.WheelView;
import com.quaderel.parent.AppInit;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The account screens, each screen from the launcher or an AccountActivity intent, against the server stand-in. */
public class AccountActivityTest extends AppTestCase {
	static final String PHONE = "13800000001";

	// ---- the person's part ----

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Idling runs the main-looper work that the click posted, such as fragment changes and
		// toasts, before anything is asserted.
		idle();
	}

	static Fragment shown(FragmentActivity a) {
		// The fragment in the account_fragment container identifies the current screen.
		return a.getSupportFragmentManager().findFragmentById(R.id.account_fragment);
	}

	static boolean dialogShowing() {
		// Returns false when no dialog was ever shown, which avoids calling isShowing on null.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	SharedPreferences userinfo() {
		return app.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	/** The login screen as the launcher opens it with no stored login. */
	AccountActivity loginScreen() {
		launch();
		AccountActivity a = next();
		assertTrue(shown(a) instanceof LoginFragment);
		return a;
	}

	/** Logs in on the login screen; the cookie page is loaded; returns the activity the app opens. */
	Intent logIn(AccountActivity a, String phone, String password) throws Exception {
		// The current WebView is remembered so the wait can tell a newly created cookie page from
		// one left by an earlier login.
		WebView before = AppInit.hwb;
		type(a, R.id.parent_phone, phone);
		type(a, R.id.login_passwd, password);
		click(a, R.id.button_signin);
		waitFor("cookie page", () -> AppInit.hwb != null && AppInit.hwb != before);
		pageLoaded(AppInit.hwb);
		Intent next = started(MainActivity.class);
		// The formLogin extra marks that MainActivity was opened by this login.
		assertTrue(next.getBooleanExtra("formLogin", false));
		assertTrue(a.isFinishing());
		return next;
	}

	// ---- login ----

	@Test
	public void loginChecksFieldsAndPasswordThenBindsLoadsCookieAndOpensMain() throws Exception {
		StubServer.addAccount(PHONE, "secret1");
		AccountActivity a = loginScreen();
		type(a, R.id.parent_phone, "");
		click(a, R.id.button_signin);
		assertEquals("手机号、密码不能为空", toast());
		// Ten digits fail the phone check before any request is sent.
		type(a, R.id.parent_phone, "2380000000");
		type(a, R.id.login_passwd, "secret1");
		click(a, R.id.button_signin);
		assertEquals("请输入正确的手机号码", toast());
		type(a, R.id.parent_phone, PHONE);
		type(a, R.id.login_passwd, "wrong1");
		click(a, R.id.button_signin);
		waitToast("密码错误");
		// A wrong password stores no AccountKey and leaves no progress dialog open.
		assertNull(userinfo().getString("AccountKey", null));
		assertFalse(dialogShowing());

		// no TerminalKey: the device is bound first
		logIn(a, PHONE, "secret1");
		assertNotNull(userinfo().getString("TerminalKey", null));
		// The password is stored as an MD5 hex string.
		assertTrue(isMd5Of("secret1", userinfo().getString("passwd", null)));
		assertTrue(AppInit.CheckLoginCookie());
		assertFalse(dialogShowing());

		// a device already bound: straight to the cookie, the same device key stays
		String device = userinfo().getString("TerminalKey", null);
		// Clearing checked makes the launcher show the login screen again although a login is
		// stored.
		userinfo().edit().putBoolean("checked", false).commit();
		// The cookie is cleared so the second login has to load it again.
		CookieManager.getInstance().removeAllCookie();
		AccountActivity again = loginScreen();
		logIn(again, PHONE, text(again, R.id.login_passwd)); // the remembered password the screen fills in
		assertEquals(device, userinfo().getString("TerminalKey", null));
		assertTrue(AppInit.CheckLoginCookie());
	}

	/** The register screen, from the login screen's "注册新账号". */
	AccountActivity registerScreen() {
		AccountActivity a = loginScreen();
		click(a, R.id.noAccount);
		assertTrue(shown(a) instanceof RegisterFragment);
		return a;
	}

	/** Asks for the code of type for the phone typed in row 1 and returns it as the SMS gateway sent it. */
	static String askCode(Activity a, String phone, int type) {
		click(a, R.id.sendSMS);
		// Polls StubServer until a code of this type exists for the phone; the tests use type 1
		// for register, 2 for reset and 3 for a phone change.
		waitFor("SMS code", () -> StubServer.smsCode(phone, type) != null);
		return StubServer.smsCode(phone, type);
	}

	/** Registers phone on the register screen; the app moves on to the profile screen. */
	void register(AccountActivity a, String phone, String password) {
		type(a, R.id.row1EditText, phone);
		String code = askCode(a, phone, 1);
		type(a, R.id.verifyEditText, code);
		type(a, R.id.row2EditText, password);
		click(a, R.id.button_commit);
		waitFor("profile screen", () -> shown(a) instanceof UserInfoFragment);
	}

	static boolean isMd5Of(String password, String stored) {
		// The hex digest is compared case-insensitively, so upper or lower case storage both
		// match.
		return Md5Utils.encode(password).equalsIgnoreCase(stored);
	}

	/** Runs r, catching the System.exit it makes; returns the exit status, or -1 when it made none. */
	static int exitStatus(Runnable r) {
		SecurityManager old = System.getSecurityManager();
		final int[] status = { -1 };
		// Every permission check passes except exit, which is turned into an exception so the JVM
		// keeps running; the old manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkPermission(Permission p, Object context) {
			}

			// Records the status before throwing, so the caller learns the code that System.exit
			// was given.
			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit " + s);
			}
		});
		try {
			r.run();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(old);
		}
		return status[0];
	}

	@Test
	public void withoutActionAndAStoredLoginOpensTheMainScreen() throws Exception {
		storeLogin(PHONE, "secret1");
		XueLingBao.init(app);
		// A plain intent with no action and a stored login goes straight on to MainActivity.
		AccountActivity a = start(new Intent(app, AccountActivity.class));
		started(MainActivity.class);
		assertTrue(a.isFinishing());
	}

	// ---- register, licence ----

	@Test
	public void registerAsksCodeChecksFieldsAndOpensProfile() throws Exception {
		AccountActivity a = registerScreen();
		type(a, R.id.row1EditText, PHONE);
		String code = askCode(a, PHONE, 1);
		TextView send = a.findViewById(R.id.sendSMS);
		// The countdown starts at 60 and shows 59 after one second of looper time, and the button
		// stays unclickable meanwhile.
		assertEquals("重发验证码(60)", send.getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("重发验证码(59)", send.getText().toString());
		assertFalse(send.isClickable());

		type(a, R.id.verifyEditText, code);
		// Five characters and, next, thirteen characters both fall outside the 6 to 12 range.
		type(a, R.id.row2EditText, "12345");
		click(a, R.id.button_commit);
		assertEquals("密码长度范围6-12", toast());
		type(a, R.id.row2EditText, "1234567890123");
		click(a, R.id.button_commit);
		assertEquals("密码长度范围6-12", toast());
		type(a, R.id.row2EditText, "secret1");
		((CheckBox) a.findViewById(R.id.checkbox_deal)).setChecked(false);
		// With the agreement box cleared, the toast appears without any registration.
		click(a, R.id.button_commit);
		assertEquals("请同意用户协议", toast());
		((CheckBox) a.findViewById(R.id.checkbox_deal)).setChecked(true);
		type(a, R.id.verifyEditText, code + "1");
		click(a, R.id.button_commit);
		waitToast("验证码错误");
		// A wrong code leaves no account on the server and no dialog open.
		assertNull(StubServer.password(PHONE));
		assertFalse(dialogShowing());

		// the licence, and back to the form as it was
		click(a, R.id.read_lic);
		assertTrue(shown(a) instanceof ReadLicenseFragment);
		String licence = new String(app.getAssets().open("license.txt").readAllBytes(), "utf-8");
		assertTrue(licence.length() > 0);
		// The shown licence must equal the asset license.txt read as UTF-8.
		assertEquals(licence, ((TextView) a.findViewById(R.id.txt_lic)).getText().toString());
		click(a, R.id.regist_back);
		assertTrue(shown(a) instanceof RegisterFragment);
		click(a, R.id.read_lic);
		// The system back key also returns from the licence to the register form.
		a.onBackPressed();
		idle();
		assertTrue(shown(a) instanceof RegisterFragment);

		// the password's longest length, with the code that was sent
		type(a, R.id.verifyEditText, code);
		// Twelve characters, the upper bound, are accepted.
		type(a, R.id.row2EditText, "abcdef123456");
		click(a, R.id.button_commit);
		waitFor("profile screen", () -> shown(a) instanceof UserInfoFragment);
		assertEquals("注册成功", toast());
		assertTrue(isMd5Of("abcdef123456", StubServer.password(PHONE)));
		assertTrue(isMd5Of("abcdef123456", userinfo().getString("passwd", null)));
		assertNotNull(userinfo().getString("TerminalKey", null));
	}

	// ---- reset password ----

	@Test
	public void resetPasswordWithCodeThenOnlyTheNewOneLogsIn() throws Exception {
		StubServer.addAccount(PHONE, "secret1");
		AccountActivity a = loginScreen();
		type(a, R.id.parent_phone, PHONE);
		click(a, R.id.button_forget);
		assertTrue(shown(a) instanceof ResetPasswordFragment);
		assertEquals(PHONE, ((TextView) a.findViewById(R.id.row1EditText)).getText().toString());
		String code = askCode(a, PHONE, 2);
		type(a, R.id.row2EditText, "newpass1");
		click(a, R.id.button_commit);
		// An empty code is reported before the password length is checked.
		assertEquals("验证码不能为空", toast());
		type(a, R.id.verifyEditText, code);
		type(a, R.id.row2EditText, "new");
		click(a, R.id.button_commit);
		assertEquals("密码长度范围6-12", toast());
		type(a, R.id.verifyEditText, code + "1");
		type(a, R.id.row2EditText, "newpass1");
		click(a, R.id.button_commit);
		waitToast("验证码错误");
		assertFalse(dialogShowing());
		type(a, R.id.verifyEditText, code);
		click(a, R.id.button_commit);
		waitToast("密码重置成功");
		assertFalse(dialogShowing());
		// A successful reset returns to the login screen.
		assertTrue(shown(a) instanceof LoginFragment);

		type(a, R.id.parent_phone, PHONE);
		type(a, R.id.login_passwd, "secret1");
		click(a, R.id.button_signin);
		// After the reset the old password is refused.
		waitToast("密码错误");
		logIn(a, PHONE, "newpass1");
	}

	// ---- change password ----

	@Test
	public void changePasswordComparesOldOneAndChangesItOnTheServer() throws Exception {
		storeLogin(PHONE, "secret1");
		MainActivity main = launch();
		// The changePasswd action opens the change-password screen with the stored phone filled
		// in.
		AccountActivity a = start(new Intent(app, AccountActivity.class).setAction("changePasswd"));
		assertTrue(shown(a) instanceof ChangePasswordFragment);
		assertEquals(PHONE, ((TextView) a.findViewById(R.id.row1EditText)).getText().toString());
		type(a, R.id.row2EditText, "newpass1");
		click(a, R.id.button_commit);
		assertEquals("原始密码不能为空", toast());
		type(a, R.id.verifyEditText, "secret1");
		type(a, R.id.row2EditText, "short");
		click(a, R.id.button_commit);
		assertEquals("密码长度范围6-12", toast());
		type(a, R.id.verifyEditText, "secret2");
		type(a, R.id.row2EditText, "newpass1");
		click(a, R.id.button_commit);
		assertEquals("原始密码不匹配", toast());
		// A mismatched old password is caught before the server is asked, so the server hash stays
		// the old one.
		assertTrue(isMd5Of("secret1", StubServer.password(PHONE)));

		type(a, R.id.verifyEditText, "secret1");
		// Making account/updateaccount answer 503 shows the network-failure toast; failPath is
		// cleared before the retry.
		StubServer.failPath = "account/updateaccount";
		StubServer.failStatus = 503;
		click(a, R.id.button_commit);
		waitToast("修改密码失败，请检查网络");
		StubServer.failPath = null;
		click(a, R.id.button_commit);
		waitToast("密码已经修改，请重新登陆");
		assertTrue(isMd5Of("newpass1", StubServer.password(PHONE)));
		// Success finishes MainActivity, and after idling the login screen is shown.
		assertTrue(main.isFinishing());
		idle();
		assertTrue(shown(a) instanceof LoginFragment);
		logIn(a, PHONE, "newpass1");
	}

	// ---- change phone number ----

	@Test
	public void changePhoneNumberWithCodeStoresTheNewNumber() throws Exception {
		storeLogin(PHONE, "secret1");
		StubServer.addAccount("13900000002", "other12");
		launch();
		AccountActivity a = start(new Intent(app, AccountActivity.class).setAction("changePhoneNumber"));
		assertTrue(shown(a) instanceof ChangePhoneNubmerFragment);
		assertEquals(PHONE, ((TextView) a.findViewById(R.id.phoneNumberEditText)).getText().toString());
		String code = askCode(a, PHONE, 3);
		type(a, R.id.new_phone_EditText, "13700000003");
		click(a, R.id.button_commit);
		assertEquals("验证码不能为空", toast());
		type(a, R.id.verifyEditText, code);
		type(a, R.id.new_phone_EditText, "1370000000");
		click(a, R.id.button_commit);
		assertEquals("手机号格式不正确", toast());
		type(a, R.id.new_phone_EditText, "13900000002");
		click(a, R.id.button_commit);
		// A number that already has an account is refused by the server.
		waitToast("该手机号已注册");
		type(a, R.id.verifyEditText, code + "1");
		type(a, R.id.new_phone_EditText, "13700000003");
		click(a, R.id.button_commit);
		waitToast("验证码错误");
		assertFalse(dialogShowing());

		type(a, R.id.verifyEditText, code);
		StubServer.failPath = "account/updateaccount";
		StubServer.failStatus = 503;
		click(a, R.id.button_commit);
		waitToast("修改手机号失败，请检查网络");
		StubServer.failPath = null;
		click(a, R.id.button_commit);
		waitFor("screen closed", a::isFinishing);
		assertFalse(dialogShowing());
		assertEquals("13700000003", userinfo().getString("phone_number", null));
		// The account moves to the new number, which keeps the old password hash, and the old
		// number no longer has one.
		assertNull(StubServer.password(PHONE));
		assertTrue(isMd5Of("secret1", StubServer.password("13700000003")));
	}

	// ---- back at the root ----

	@Test
	public void backAtTheRootOfTheLauncherStartedScreenLeavesTheApp() throws Exception {
		storeLogin(PHONE, "secret1");
		launch();
		AccountActivity byIntent = start(new Intent(app, AccountActivity.class).setAction("changePasswd"));
		// A screen started by intent just finishes on back, with no exit call, which gives -1.
		assertEquals(-1, exitStatus(byIntent::onBackPressed));
		assertTrue(byIntent.isFinishing());

		userinfo().edit().putBoolean("checked", false).commit();
		AccountActivity a = registerScreen();
		assertEquals(-1, exitStatus(a::onBackPressed));
		idle();
		// Back from register returns to the login root without exiting.
		assertTrue(shown(a) instanceof LoginFragment);
		// Back at the login root of the launcher-started screen exits with status 0.
		assertEquals(0, exitStatus(a::onBackPressed));
		// once the login screen was shown, an intent-started screen still just closes
		AccountActivity again = start(new Intent(app, AccountActivity.class).setAction("changePhoneNumber"));
		assertEquals(-1, exitStatus(again::onBackPressed));
		assertTrue(again.isFinishing());
	}

	/** Types name in the nickname dialog of row and presses OK; returns the dialog's warning, null when it closed. */
	static String nickName(AccountActivity a, int row, String name) {
		click(a, row);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.edt_dialog_user_info_nick_name)).setText(name);
		d.findViewById(R.id.tv_dialog_user_info_ok).performClick();
		// Waits for either outcome, the dialog closing when the name is accepted or the warning
		// appearing, since the taken-name check needs a server reply.
		waitFor("nickname checked", () -> !d.isShowing() || d.findViewById(R.id.tv_dialog_user_info_warn).getVisibility() == View.VISIBLE);
		if (!d.isShowing())
			return null;
		String warn = ((TextView) d.findViewById(R.id.tv_dialog_user_info_warn)).getText().toString();
		// Dismissing the refused dialog lets the next call find a fresh latest dialog.
		d.dismiss();
		return warn;
	}

	/** Opens the wheel of row, turns it to index and confirms. */
	void pick(AccountActivity a, int row, int index) {
		click(a, row);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		((WheelView) popup.getContentView().findViewById(R.id.infoWheel)).setCurrentItem(index);
		// The wheel position is set first, and confirming it closes the popup.
		popup.getContentView().findViewById(R.id.btnConfirm).performClick();
		assertFalse(popup.isShowing());
	}

	// ---- profile after registration ----

	@Test
	public void profileAfterRegistrationEditsNicknamesPicksAndSubmits() throws Exception {
		StubServer.addAccount("13900000002", "other12");
		AccountActivity a = registerScreen();
		register(a, PHONE, "secret1");
		UserInfoFragment f = (UserInfoFragment) shown(a);
		// The profile fragment's WebView must finish loading before submit is enabled.
		pageLoaded(f.mWebView);
		waitFor("profile loaded", () -> a.findViewById(R.id.btn_user_info_submit).isEnabled());
		assertEquals(PHONE, text(a, R.id.tv_parent_user_info_nick_name));
		// The child nickname starts as K followed by the phone number.
		assertEquals("K" + PHONE, text(a, R.id.tv_child_user_info_nick_name));

		// A single space counts as an empty nickname.
		assertEquals("请输入昵称", nickName(a, R.id.ll_parent_user_info_nick_name, " "));
		for (String bad : new String[] { "a_b", "a?b", "a!b", "a*b" })
			assertEquals("请勿包含非法字符", nickName(a, R.id.ll_parent_user_info_nick_name, bad));
		// Another account's nickname is reported as taken.
		assertEquals("昵称已被使用", nickName(a, R.id.ll_parent_user_info_nick_name, "13900000002"));
		assertEquals(null, nickName(a, R.id.ll_parent_user_info_nick_name, "小明爸爸"));
		assertEquals("小明爸爸", text(a, R.id.tv_parent_user_info_nick_name));
		assertEquals("请勿包含非法字符", nickName(a, R.id.ll_child_user_info_nick_name, "小明!"));
		assertEquals(null, nickName(a, R.id.ll_child_user_info_nick_name, "小明"));
		assertEquals("小明", text(a, R.id.tv_child_user_info_nick_name));

		pick(a, R.id.ll_parent_user_info_sex, 0);
		pick(a, R.id.ll_parent_user_info_age, 20);
		pick(a, R.id.ll_child_user_info_sex, 1);
		pick(a, R.id.ll_chile_user_info_grade, 0);
		// Trace: parent sex index 0 is 男, age index 20 is 42, child sex index 1 is 女 and grade
		// index 0 is 幼儿园小班.
		assertEquals("男42女幼儿园小班", text(a, R.id.tv_parent_user_info_sex) + text(a, R.id.tv_parent_user_info_age)
			+ text(a, R.id.tv_child_user_info_sex) + text(a, R.id.tv_child_user_info_grade));

		click(a, R.id.btn_user_info_submit);
		waitFor("prompt", a::isFinishing);
		assertFalse(dialogShowing());
		// The server profile holds the nickname, the sex code 1 and the age 42.
		assertArrayEquals(new String[] { "小明爸爸", "1", "42" }, StubServer.profile(PHONE));
		JSONObject kid = kids(userinfo().getString("AccountKey", "")).getJSONObject(0);
		assertEquals("小明", kid.getString("nickname"));
		assertEquals("1", kid.getString("sex"));
		// The child's age field holds a year, the current year minus 3 for the first grade.
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 3, kid.getInt("age"));

		PromptActivity prompt = next();
		click(prompt, R.id.button_finish);
		started(MainActivity.class);
		assertTrue(prompt.isFinishing());

		// a key the server refuses: no cookie, so the profile cannot load
		userinfo().edit().putString("AccountKey", "0").commit();
		CookieManager.getInstance().removeAllCookie();
		AppInit.RunUserGuids(prompt);
		AccountActivity b = next();
		pageLoaded(((UserInfoFragment) shown(b)).mWebView);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("个人信息初始化错误,请直接登录APP!", text(d, R.id.tv_dialog_autologin_title));
		assertFalse(b.findViewById(R.id.btn_user_info_submit).isEnabled());
		d.findViewById(R.id.tv_dialog_autologin_relogin).performClick();
		// Relogin clears checked, opens AccountActivity and finishes the profile screen.
		assertFalse(userinfo().getBoolean("checked", true));
		started(AccountActivity.class);
		assertTrue(b.isFinishing());
	}

	@Test
	public void profileShowsTheErrorWhenTheChildListFails() throws Exception {
		storeLogin(PHONE, "secret1");
		launch();
		StubServer.failPath = "kids/list";
		// Status 503 and status 0 each end with the parent nickname taken from the stored phone
		// and the error dialog showing.
		for (int status : new int[] { 503, 0 }) {
			StubServer.failStatus = status;
			AccountActivity a = start(new Intent(app, AccountActivity.class).setAction("userGuide"));
			// The WebView may be null, so it is loaded only when present.
			if (((UserInfoFragment) shown(a)).mWebView != null)
				pageLoaded(((UserInfoFragment) shown(a)).mWebView);
			waitFor("the error " + status, () -> PHONE.equals(text(a, R.id.tv_parent_user_info_nick_name)) && dialogShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_autologin_title) != null);
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	static String text(Dialog d, int id) {
		// Reads the text of a TextView inside a dialog.
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
