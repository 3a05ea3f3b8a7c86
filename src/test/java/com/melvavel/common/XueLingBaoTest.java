/*
 * Exercises XueLingBao's server helpers against StubServer. Monitor settings are posted with
 * postMonitorset and read back through updateMonitor, commonGet and commonGet2. Forum pages are
 * fetched with commonGet3 under the login cookie. An image upload is followed by a new thread that
 * carries the upload's id and the form's hashes. Tests call storeLogin and then
 * XueLingBao.init(app) first, so the helpers find the stored account and device keys.
 */
package com.melvavel.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvavel.AppTestCase;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import stubserver.StubServer;

public class XueLingBaoTest extends AppTestCase {
	static final String FORUM = "http://app.example/forum/";

	/** The login cookie the auto-login page sets (the WebView's part). */
	static String loginCookie(String key) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(FORUM + "autologin?key=" + key).openConnection();
		// Keeps only name=value, the part of the first Set-Cookie header before its first ';', so
		// it can be passed straight back as a Cookie value.
		return c.getHeaderField("Set-Cookie").split(";")[0];
	}

	static String field(String html, String id) {
		// The pattern needs id before value, both double-quoted, and returns the value of the
		// first match, or null when the form has no such field.
		Matcher m = Pattern.compile("id=\"" + id + "\" value=\"([^\"]*)\"").matcher(html);
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void monitorSettingsGoOutByDopostAndComeBackByDoget() throws Exception {
		storeLogin("13800138000", "pw");
		XueLingBao.init(app);
		// Monitor's static TIME and DATA are reset so the assertions see only what this test
		// stores.
		XueLingBao.Monitor.TIME = 0;
		XueLingBao.Monitor.DATA = "";
		assertEquals("", XueLingBao.commonGet(app, "monitorget", "").getString("data"));
		XueLingBao.updateMonitor();
		// With nothing stored on the server, updateMonitor leaves DATA empty.
		assertEquals("no settings yet", "", XueLingBao.Monitor.DATA);

		String set = "{'time':'1','t15':[60,120],'t67':[30],'today':'1','todayset':[]}";
		assertTrue(XueLingBao.postMonitorset(set));
		XueLingBao.updateMonitor();
		assertEquals(1, XueLingBao.Monitor.TIME);
		// DATA holds the settings with single quotes turned into double quotes, while the server
		// returns the text exactly as posted.
		assertEquals(set.replace('\'', '"'), XueLingBao.Monitor.DATA);
		assertEquals(set, XueLingBao.commonGet2(app, "monitorget", "").getString("data"));
		// An error reply, whether from an unknown command or a failing one, makes these getters
		// return null.
		assertNull("an error reply", XueLingBao.commonGet(app, "nosuchcmd", ""));
		assertNull("an error reply", XueLingBao.commonGet2(app, "getdays", ""));

		// Removing the stored TerminalKey makes postMonitorset return false.
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().remove("TerminalKey").commit();
		assertFalse("no device bound", XueLingBao.postMonitorset(set));
	}

	@Test
	public void aPostWithAnImageGoesUpWithTheLoginCookieAndTheFormsHashes() throws Exception {
		String key = storeLogin("13800138001", "pw");
		XueLingBao.init(app);
		assertEquals(key, XueLingBao.getAccountKey());
		String cookie = loginCookie(key);
		// Without the cookie the page is not returned and commonGet3 gives null.
		assertNull("no cookie, no page", XueLingBao.commonGet3(app, FORUM + "nickname", "0", ""));
		assertEquals("13800138001", XueLingBao.commonGet3(app, FORUM + "nickname", "0", cookie));

		int fid = StubServer.addCircle("家长圈", 0, "");
		String form = XueLingBao.commonGet3(app, FORUM + "postform?fid=" + fid, "0", cookie);
		// The static hash is set from the form before the upload is made.
		XueLingBao.hash = field(form, "hash");
		File image = new File(app.getCacheDir(), "a.png");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		String up = XueLingBao.httppostFile(cookie, image, Arrays.asList("a.png"), FORUM + "upload");
		// The reply is pipe-separated and begins upload|0|3|; its fourth field, index 3, is the
		// attachment id that the new thread then carries.
		assertTrue(up, up.startsWith("upload|0|3|"));
		String page = XueLingBao.httppostNewNote(field(form, "formhash"), field(form, "posttime"), cookie,
			Arrays.asList(up.split("\\|")[3]), FORUM + "newthread?fid=" + fid + "&message=hi");
		assertTrue(page, page.contains("您的主题已发布"));
		StubServer.Post post = StubServer.posts().get(0);
		assertArrayEquals(new byte[] { 1, 2, 3 }, post.images.get(0));
		assertTrue(XueLingBao.posturl(FORUM + "thread?tid=" + post.tid).contains("<p>hi</p>"));
		// Port 1 cannot be reached, and posturl reports this as a returned message rather than an
		// exception.
		assertTrue(XueLingBao.posturl("http://app.example:1/").startsWith("Fail to establish http connection!"));
	}

	@Test
	public void phoneNumbersAreElevenDigitsFromA1WithAnOptionalCountryCode() {
		// Accepted forms are 11 digits starting with 1, optionally led by 86 or +86. Empty, null,
		// a leading 2, 10 or 12 digits and another country code are all refused.
		for (String yes : new String[] { "13800138000", "8613800138000", "+8613800138000" })
			assertTrue(yes, XueLingBao.likePhoneNumber(yes));
		for (String no : new String[] { "", null, "23800138000", "1380013800", "138001380001", "+8513800138000" })
			assertFalse(no, XueLingBao.likePhoneNumber(no));
	}
}
