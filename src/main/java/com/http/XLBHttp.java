/*
 * Makes blocking JSON POSTs to the app server with the Apache HttpClient, and layers the
 * kid-profile and device-binding calls on top of them. DoPostEntity returns the raw body and Post
 * wraps the string in a UTF-8 entity. XLBPost returns null for a failed request, an unparseable
 * body or a nonzero error field. Each call blocks until the server answers.
 */
package com.http;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.melvavel.common.CustomLog;
import com.melvavel.common.XueLingBao;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class XLBHttp {
	protected static String DoPostEntity(String url, HttpEntity requestHttpEntity, String contentType) {
		String content = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			httpPost.setHeader("Content-Type", contentType);
			httpPost.setEntity(requestHttpEntity);

			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setParameter("http.protocol.cookie-policy", "best-match");
			org.apache.http.HttpResponse response;
			response = httpClient.execute(httpPost);

			// Only the status code is printed. The body is returned for any status, so error pages
			// reach XLBPost as text.
			System.out.println("content:" + response.getStatusLine().getStatusCode());

			HttpEntity resEntity = response.getEntity();
			content = EntityUtils.toString(resEntity);
			// Shutdown runs after the body has been read into a string; a fresh client is built
			// for each call.
			httpClient.getConnectionManager().shutdown();
			System.out.println("content:" + content);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		} catch (ClientProtocolException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		}
		return content;
	}

	protected static String Post(String uri, String jsonString) {
		String ret = null;
		try {
			HttpEntity requestHttpEntity = new StringEntity(jsonString, "utf-8");
			ret = DoPostEntity(uri, requestHttpEntity, "application/json");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	protected static JSONObject XLBPost(String uri, String jsonString) {
		String ret = Post(uri, jsonString);
		if (ret == null)
			return null;
		JSONObject json = null;
		try {
			json = new JSONObject(ret);
			// optInt yields 0 when error is missing, so such replies count as success. A
			// JSONException leaves json null.
			if (json.optInt("error") != 0)
				json = null;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static String CreateKids(int sex, int age, String nickName) {
		String uri = "http://app.example/AppServer/Kids/Create?key=ACCOUNTKEY";
		uri = uri.replace("ACCOUNTKEY", XueLingBao.getAccountKey());
		int currYear = Calendar.getInstance().get(Calendar.YEAR);
		Log.e("孩子年龄", age + "   currYear:" + currYear);
		// age is turned into years. With age 6, birthdayYear is currYear − 6 and schoolYear is two
		// years later, currYear − 4. The server's age field receives birthdayYear.
		int birthdayYear = currYear - age;
		int schoolYear = birthdayYear + 2;
		String json = String.format("{\"kidsId\":\"\",\"sex\":\"%d\",\"age\":\"%d\",\"schoolyear\":\"%d\",\"photoid\":\"\",\"nickname\":%s}", sex, birthdayYear, schoolYear, JSONObject.quote(nickName));
		Log.e("创建孩子", json);
		JSONObject obj = XLBPost(uri, json);
		// Returns the reply's key, or null when XLBPost failed; optString gives an empty string if
		// key is absent.
		return obj == null ? null : obj.optString("key");
	}
	public static String updateChildInfo(String childId, int sex, int age, String nickName) {
		String uri = "http://app.example/AppServer/Kids/Update?key=ACCOUNTKEY";
		uri = uri.replace("ACCOUNTKEY", XueLingBao.getAccountKey());
		int currYear = Calendar.getInstance().get(Calendar.YEAR);
		// Uses the same year arithmetic as CreateKids, with childId filling kidsId.
		int birthdayYear = currYear - age;
		int schoolYear = birthdayYear + 2;
		String json = String.format("{\"kidsId\":\"%s\",\"sex\":\"%d\",\"age\":\"%d\",\"schoolyear\":\"%d\",\"photoid\":\"\",\"nickname\":%s}",childId, sex, birthdayYear, schoolYear, JSONObject.quote(nickName));
		Log.e("修改孩子信息", json);
		JSONObject obj = XLBPost(uri, json);
		return obj == null ? null : obj.optString("key");
	}
	public static String BindDevice(Context context) {
		String uri = "http://app.example/AppServer/User/Bind?key=ACCOUNTKEY";
		uri = uri.replace("ACCOUNTKEY", XueLingBao.getAccountKey());
		String deviceid = XueLingBao.getDeviceId();
		String devicename = Build.MODEL;
		JSONObject json = new JSONObject();
		try {
			json.put("mode", "1");
			json.put("type", "2");
			json.put("deviceid", deviceid);
			json.put("devicename", Build.MODEL);
			// The device model is sent as both devicename and nickname, and the same value is
			// saved below as devicenickname.
			json.put("nickname", devicename);
		} catch (JSONException e) {
			CustomLog.e("BindDeviceFragment", "生成JSON出错", e);
			return null;
		}
		String jsonString = json.toString();
		json = XLBPost(uri, jsonString);
		if (json != null) {
			try {
				// the key is only stored when the response carries sTime
				json.getLong("sTime");
				context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
						.putString("TerminalKey", json.getString("key")).putInt("mode", 1)
						.putString("devicenickname", devicename).commit();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Returns XueLingBao's terminal key after any successful reply, whether or not the
			// preference write above ran.
			return XueLingBao.getTerminalKey();
		}
		return null;
	}
}
