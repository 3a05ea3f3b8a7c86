/*
 * Asynchronous JSON calls to the app server, built on AsyncHttp. Post prefixes the server base and
 * wraps the caller's XLBHttpResponse in MyNotify, which turns each reply into an error code or a
 * parsed JSON object.
 */
package com.http;

import android.content.Context;

import com.melvavel.common.XueLingBao;

import org.json.JSONObject;

public class XLBAsyncHttp extends AsyncHttp {
	static String server = "http://app.example/AppServer";

	private Context context;

	public XLBAsyncHttp(Context context)
	{
		this.context = context;
	}
	public void Post(String uri, String jsonString, XLBHttpResponse callback) {
		DoPostString(context, server + uri, jsonString, "application/json", new MyNotify(callback), 0);
	}
	public void CreateKids(int sex, int birthdayYear, String nickName, XLBHttpResponse callback) {
		String uri = "/Kids/Create?key="+XueLingBao.getAccountKey();
		// The birthdayYear argument goes into the age field. JSONObject.quote adds the surrounding
		// quotes and escapes the nickname.
		String json = String.format("{\"kidsId\":\"\",\"sex\":\"%d\",\"age\":\"%d\",\"photoid\":\"\",\"nickname\":%s}", sex, birthdayYear, JSONObject.quote(nickName));
		Post(uri, json, callback);
	}
	class MyNotify implements HttpNotify {
		XLBHttpResponse xlbCallback;

		MyNotify(XLBHttpResponse cb) {
			this.xlbCallback = cb;
		}

		@Override
		public void OnSuccess(HttpResponse resp) {
			JSONObject obj = resp.getResponseJson();
			// A null JSON result maps to -100. Otherwise a nonzero error field is passed on, and a
			// missing one reads as 0, which counts as success.
			if (obj == null)
				xlbCallback.OnError(-100);
			else {
				int error = obj.optInt("error");
				if (error != 0)
					this.xlbCallback.OnError(error);
				else
					this.xlbCallback.OnSuccess(obj);
			}
		}

		@Override
		public void OnError(HttpResponse resp) {
			this.xlbCallback.OnError(resp.error);
		}

	}
}
