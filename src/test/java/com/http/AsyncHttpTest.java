/*
 * Tests the app's HTTP helpers against the server: XLBAsyncHttp, AsyncHttp's static GET, JSON and
 * form posts, and SNSHttp. Replies come back on callbacks: Result keeps a content or code as text,
 * and Notify keeps the HttpResponse. The two await overloads run the main looper until a callback
 * has fired, then return the same object for checking.
 */
package com.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melvavel.AppTestCase;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;

import org.json.JSONObject;
import org.junit.Test;

public class AsyncHttpTest extends AppTestCase {
	static final String APP_SERVER = "http://app.example/AppServer";

	/** What a call reported: "ok " + content or "error " + code. */
	static class Result extends XLBHttpResponse {
		/**
		 * Stays null until a callback fires, and the first await waits on that.
		 */
		String got;

		@Override
		protected void OnSuccess(String content) {
			got = "ok " + content;
		}

		@Override
		protected void OnError(int errorCode) {
			got = "error " + errorCode;
		}
	}

	static class Notify implements HttpNotify {
		/**
		 * Each callback stores its response; await returns as soon as either one is set.
		 */
		HttpResponse ok, error;

		public void OnSuccess(HttpResponse resp) {
			ok = resp;
		}

		public void OnError(HttpResponse resp) {
			error = resp;
		}
	}

	static Result await(Result r) {
		waitFor("the reply", () -> r.got != null);
		return r;
	}

	static Notify await(Notify n) {
		waitFor("the reply", () -> n.ok != null || n.error != null);
		return n;
	}

	@Test
	public void createKidsAddsAChildAndAnErrorReplyGoesToOnError() throws Exception {
		String key = storeLogin("13800138002", "pw");
		XueLingBao.init(app);
		XLBAsyncHttp http = new XLBAsyncHttp(app);
		Result created = new Result();
		// The child is created with sex 1 and age 2015, which the server lists as "1" and "2015".
		http.CreateKids(1, 2015, "小明", created);
		await(created);
		assertTrue(created.got, created.got.startsWith("ok "));
		// substring(3) drops the "ok " prefix so the content parses as JSON.
		String kid = new JSONObject(created.got.substring(3)).getString("key");

		Notify list = new Notify();
		// The id 7 passed here comes back on the response, so callers can tell requests apart.
		AsyncHttp.DoGetString(app, APP_SERVER + "/Kids/List?key=" + key, list, 7);
		// Index 1 is the child just created, after the account's first child.
		JSONObject last = await(list).ok.getResponseJson().getJSONArray("list").getJSONObject(1);
		assertEquals(7, list.ok.id);
		assertEquals(kid + " 小明 1 2015", last.getString("kidsId") + " " + last.getString("nickname") + " "
			+ last.getString("sex") + " " + last.getString("age"));

		Result refused = new Result();
		// The server refuses the unknown key "nokey", and its error 5 reaches OnError.
		http.Post("/Kids/Create?key=nokey", "{\"nickname\":\"x\"}", refused);
		assertEquals("error 5", await(refused).got);
	}

	@Test
	public void refusedProfileUpdateReportsFailure() throws Exception {
		storeLogin("13800138004", "pw");
		launch();
		// Without a login cookie the profile update returns false.
		assertFalse("no login cookie", new SNSHttp().SetParentProfile("小明爸爸", 0, 30));
	}

	@Test
	public void jsonAndFormPostsReachTheServerAndAFailedRequestGoesToOnError() throws Exception {
		String key = storeLogin("13800138003", "pw");
		XueLingBao.init(app);
		String terminal = XueLingBao.getTerminalKey();
		Notify set = new Notify();
		// The JSON post stores "m1" under monitorset, and the monitorget read below must return
		// it.
		AsyncHttp.DoPostJson(app, XueLingBao.URL_DO_POST + "?key=" + terminal,
			new JSONObject().put("subkey", terminal).put("cmd", "monitorset").put("data", "m1"), set);
		assertEquals("0", await(set).ok.getResponseJson().getString("error"));
		assertEquals("m1", XueLingBao.commonGet2(app, "monitorget", "").getString("data"));

		Notify login = new Notify();
		// The form post sends the MD5 of the password, and the reply's key matches the stored
		// account key.
		AsyncHttp.DoPostForm(app, XueLingBao.URL_ACCOUNT_LOGIN, "user=13800138003&pass=" + Md5Utils.encode("pw"), login);
		assertEquals(key, await(login).ok.getResponseJson().getString("key"));

		Notify missing = new Notify();
		AsyncHttp.DoGetString(app, "http://app.example/AppServer/nosuchpage", missing, 3);
		// An HTTP 404 reaches OnError with that status as the error, and keeps the request id 3.
		assertEquals(404, await(missing).error.error);
		assertEquals(3, missing.error.id);
	}
}
