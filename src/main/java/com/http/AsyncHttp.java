/*
 * Sends asynchronous GET and POST requests through the loopj AsyncHttpClient and reports each
 * outcome to an HttpNotify as an HttpResponse tagged with the caller's ID. Cookie state lives in
 * static fields shared by every request. InitCookie copies the WebView CookieManager's cookie for
 * a base URL, SetCookie sets that cookie directly, and InitCookieStore creates a persistent store.
 * A request picks these up only if they are set before the call.
 */
package com.http;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AsyncHttp {
	static CookieStore cookieStore;
	static String cookie;
	public static String InitCookie(String urlBase) {
		
		Log.e("AsynckHttp InitCookie urlBase",urlBase);
		// Overwrites the shared cookie with whatever CookieManager holds for urlBase. If that is
		// null, later requests send no Cookie header.
		cookie = GetCookies(urlBase);
		Log.e("AsynckHttp InitCookie cookie", cookie != null ? "set" : "null");
		return cookie;
	}
	
	public static String GetCookies(String urlBase){

		CookieManager cookieManager = CookieManager.getInstance();
		String CookieStr = cookieManager.getCookie(urlBase);
		return CookieStr;
	}
	public static void InitCookieStore(Context context,String domain) {
		cookieStore = new PersistentCookieStore(context);
	}
	public static void SetCookie(String acookie){
		cookie = acookie;
	}
	public static int DoGetString(Context context, final String url, final HttpNotify callback, final int ID) {
		// A new client is built per call; the shared cookie store and the raw Cookie header are
		// attached only when they are set.
		final AsyncHttpClient client = new AsyncHttpClient();
		try {
			if (cookieStore != null)
			{
				client.setCookieStore(cookieStore);
			}
			if (cookie != null)
				client.addHeader("Cookie", cookie);
			client.get(context, url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					HttpResponse resp = new HttpResponse(url, headers, responseBody, statusCode, ID);
					callback.OnSuccess(resp);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

					HttpResponse resp = new HttpResponse(url, headers, responseBody, statusCode, ID);
					callback.OnError(resp);
				}
			});
		} catch (Exception e) {
			// Errors thrown while setting up the request are reported through OnError with status
			// -1 and no headers or body, so callers handle them the same way as failed responses.
			e.printStackTrace();
			HttpResponse resp = new HttpResponse(url, null, null, -1, ID);
			callback.OnError(resp);
		}
		// Returns 0 on every path; the outcome reaches the caller only through callback.
		return 0;
	}
	public static int DoPostString(Context context, final String url, final String data, final String contentType,
			final HttpNotify callback, final int ID) {
		final AsyncHttpClient client = new AsyncHttpClient();
		System.out.printf("POST %s\n%s\n", url, data);
		try {
			if(cookieStore!=null)
				client.setCookieStore(cookieStore);
			if(cookie!=null)
				client.addHeader("Cookie",cookie);
			// The body is encoded as UTF-8 whatever contentType says.
			HttpEntity entity = new StringEntity(data, "utf-8");
			client.post(context, url, entity, contentType, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					HttpResponse resp = new HttpResponse(url, headers, responseBody, statusCode, ID);
					callback.OnSuccess(resp);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					HttpResponse resp = new HttpResponse(url, headers, responseBody, statusCode, ID);
					callback.OnError(resp);
				}

			});

		} catch (Exception e) {
			e.printStackTrace();
			HttpResponse resp = new HttpResponse(url, null, null, -1, ID);
			callback.OnError(resp);
		}
		return 0;
	}

	public static int DoPostJson(Context context, final String url, final JSONObject json, final HttpNotify callback) {
		// JSON and form posts both use ID 0, so a callback shared between them can't tell the
		// requests apart by ID.
		return DoPostString(context, url, json.toString(), "application/json", callback, 0);
	}

	public static int DoPostForm(Context context, final String url, final String formData, final HttpNotify callback) {
		return DoPostString(context, url, formData.toString(), "application/x-www-form-urlencoded", callback, 0);
	}

}
