package com.quarador.share;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

//下载，在工作线程中调用
public class KHttp {
	static final String PREF_ZIPTIME = "ziptime";	//按名字保存已有文件的时间

	public interface DownloadProgressNotify {
		void OnDownload(long pos, long max);
	}

	public static void SetZipTime(String name, long time) {
		KUtil.gContext.getSharedPreferences(PREF_ZIPTIME, Context.MODE_PRIVATE).edit()
				.putLong(name, time).commit();
	}

	static long GetZipTime(String name) {
		return KUtil.gContext.getSharedPreferences(PREF_ZIPTIME, Context.MODE_PRIVATE).getLong(name, 0);
	}

	/**
	 * 服务器上的文件比name记下的时间新时下载到savePath并记下新时间，返回1；
	 * 不比它新时返回0（304也是0），失败返回-1
	 */
	public static int DownloadFileEx(String savePath, String url, String name, DownloadProgressNotify notify) {
		HttpURLConnection conn = null;
		OutputStream out = null;
		try {
			long keptTime = GetZipTime(name);
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (keptTime > 0)
				conn.setIfModifiedSince(keptTime);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
				return 0;
			if (code != HttpURLConnection.HTTP_OK)
				return -1;
			long serverTime = conn.getLastModified();
			if (serverTime != 0 && serverTime <= keptTime)
				return 0;
			long max = conn.getContentLength();
			File file = new File(savePath);
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			long pos = 0;
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				pos += len;
				if (notify != null)
					notify.OnDownload(pos, max);
			}
			in.close();
			SetZipTime(name, serverTime != 0 ? serverTime : System.currentTimeMillis());
			return 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			if (conn != null)
				conn.disconnect();
		}
		return -1;
	}

	//失败返回null
	public static String DownloadToString(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			return out.toString("utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

	//失败或不是JSON时返回null
	public static JSONObject DownloadJson(String url) {
		String content = DownloadToString(url);
		if (content == null)
			return null;
		try {
			return new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
