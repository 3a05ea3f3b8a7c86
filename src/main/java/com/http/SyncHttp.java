/*
 * Runs blocking HTTP GET and form POST calls with Apache DefaultHttpClient and returns the UTF-8
 * body, or null. One static cookie, taken from the WebView CookieManager by InitCookie or set by
 * SetCookie, is shared by every instance and sent with each later request, so it must be set
 * before any request that needs a login. Each request gets its own client.
 */
package com.http;

import android.util.Log;
import android.webkit.CookieManager;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//同步请求，在工作线程中调用
public class SyncHttp {
	/**
	 * Shared by all instances; while it is null, no Cookie header is sent.
	 */
	static String cookie;

	//从WebView的Cookie中取得该地址的Cookie，后续请求都带上
	public static String InitCookie(String urlBase) {
		cookie = CookieManager.getInstance().getCookie(urlBase);
		Log.e("SyncHttp InitCookie cookie", cookie != null ? "set" : "null");
		return cookie;
	}

	public static void SetCookie(String acookie) {
		cookie = acookie;
	}

	String DoRequest(HttpUriRequest request) {
		try {
			if (cookie != null)
				request.setHeader("Cookie", cookie);
			DefaultHttpClient client = new DefaultHttpClient();
			org.apache.http.HttpResponse response = client.execute(request);
			// The body is read before shutdown, because shutdown releases the connection it
			// streams from.
			String content = EntityUtils.toString(response.getEntity(), "utf-8");
			client.getConnectionManager().shutdown();
			// Any status other than 200 gives null even though the body was read.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return content;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	//表单提交，失败返回null
	public String DoPost(String url, String form) {
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(form, "utf-8"));
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			return DoRequest(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String DoGet(String url) {
		try {
			return DoRequest(new HttpGet(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
