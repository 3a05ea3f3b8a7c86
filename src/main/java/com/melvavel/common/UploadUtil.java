/*
 * Posts a PNG file as a multipart part named file to an upload endpoint and reports the outcome as
 * a string. uploadTouxiang builds its own URL from key, valtype and subval values and returns the
 * fileid from the JSON reply. uploadTouxiang2 takes a URL from the caller, sends a Cookie header
 * and returns the raw reply text. Both return an empty string on a non-200 status or on a caught
 * exception, which is logged.
 */
package com.melvavel.common;

import android.content.Context;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadUtil
{
	/**
	 * Log tag passed to CustomLog.e.
	 */
	static String TAG=UploadUtil.class.getSimpleName(); 
	/**
	 * 上传头像
	 * 
	 * @param context
	 * @param kidskey
	 * @param file
	 * @return 上传成功返回fileid，失败返回空字符串
	 */
	public static String uploadTouxiang(Context context, String kidskey, File file)
	{
		String rs_id = "";
		try 
		{
			// The key, valtype and subval values go through getUrlWithParams into the URL, while
			// the file goes in the separate params1 passed to post.
			RequestParams params = new RequestParams();
			params.add("key", XueLingBao.getTerminalKey());
			params.add("valtype", "headiconpng");
			params.add("subval", kidskey);

			String url = "http://app.upload-host.example/AppServer/File/Upload";
			url = params.getUrlWithParams(url, null);

			RequestParams params1 = new RequestParams();
			params1.addFile("file", file, "image/png", "touxiang");
			HttpResponse respon = HttpUtils.post(url, params1, null);

			if (respon.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = respon.getEntity();
				String content=EntityUtils.toString(entity);
				JSONObject jobj = new JSONObject(content);
				// Success is an error value equal to the string "0"; optString returns an empty
				// string for a missing key, so a reply without fileid also yields empty.
				if ("0".equals(jobj.optString("error")))
				{
					rs_id = jobj.optString("fileid");
				}else{
					System.out.println("error"+jobj.optString("error"));
				}
			}

		} catch (FileNotFoundException e) {
			CustomLog.e(TAG,"上传图标-找不到图片文件:"+kidskey);
			e.printStackTrace();
		} catch (IOException e) {
			CustomLog.e(TAG,"上传图标-IO异常:"+e.getMessage());
			e.printStackTrace();
		} catch (JSONException e) {
			CustomLog.e(TAG,"上传图标-JSON异常:"+e.getMessage());
			e.printStackTrace();
		}
		return rs_id;
	}
	
	/**
	 * 上传头像2
	 * 
	 * @param context
	 * @param url_upload
	 * @param file
	 * @param Cookie 隐式参数cookie
	 * @return
	 */
	public static String uploadTouxiang2(Context context, String url_upload,File file,final String Cookie)
	{
		String result="";
		try 
		{
			RequestParams params = new RequestParams();
			
			// params is still empty here, so url is what getUrlWithParams returns for url_upload
			// with nothing added.
			String url=params.getUrlWithParams(url_upload, null);
			System.out.println("url:"+url);

			params = new RequestParams();
			params.addFile("file", file, "image/png", "touxiang");
			
			// A minimal Header that sends the caller's cookie string under the name Cookie;
			// getElements returns null.
			Header h=new Header()
			{
				
				@Override
				public HeaderElement[] getElements() throws ParseException
				{
					return null;
				}
				
				@Override
				public String getValue()
				{
					return Cookie;
				}
				
				@Override
				public String getName()
				{
					return "Cookie";
				}
			};
			List<Header> hlist=new ArrayList<Header>();
			hlist.add(h);
			HttpResponse respon = HttpUtils.post(url, params, hlist);

			if (respon.getStatusLine().getStatusCode() == 200)
			{
				HttpEntity entity = respon.getEntity();
				// The body is read as bytes so that a leading byte-order mark can be cut off
				// before decoding.
				byte[] bytes=EntityUtils.toByteArray(entity);
				// 去掉UTF-8 BOM
				if(bytes.length>=3&&bytes[0]==(byte)0xef&&bytes[1]==(byte)0xbb&&bytes[2]==(byte)0xbf)
				{
					bytes=Arrays.copyOfRange(bytes, 3, bytes.length);
				}
				// The reply is returned as text without parsing, so the caller must interpret it.
				result=EncodingUtils.getString(bytes, "utf-8");
			}

		} catch (FileNotFoundException e) {
			CustomLog.e(TAG,"上传图标-找不到图片文件:");
			e.printStackTrace();
		} catch (IOException e) {
			CustomLog.e(TAG,"上传图标-IO异常:"+e.getMessage());
			e.printStackTrace();
		} 

		return result;
	}	
}
