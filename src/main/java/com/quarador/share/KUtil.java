package com.quarador.share;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.io.File;

public class KUtil {
	public static Activity gActivity;	//当前的Activity
	public static Context gContext;		//Application的Context

	//还原JS中escape()编码的参数
	public static String unJsEscape(String src) {
		return unescape(src);
	}

	//解码 %XX 和 %uXXXX，不合法的序列原样保留（同JS的unescape）
	public static String unescape(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		int i = 0;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '%' && i + 5 < src.length() && src.charAt(i + 1) == 'u' && isHex(src, i + 2, 4)) {
				sb.append((char) Integer.parseInt(src.substring(i + 2, i + 6), 16));
				i += 6;
			} else if (c == '%' && i + 2 < src.length() && isHex(src, i + 1, 2)) {
				sb.append((char) Integer.parseInt(src.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	static boolean isHex(String s, int start, int count) {
		for (int i = start; i < start + count; i++) {
			if (Character.digit(s.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	static PackageInfo getPackageInfo() {
		try {
			return gContext.getPackageManager().getPackageInfo(gContext.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getVerName() {
		PackageInfo pi = getPackageInfo();
		return pi == null ? "" : pi.versionName;
	}

	public static String getVerCode() {
		PackageInfo pi = getPackageInfo();
		return pi == null ? "0" : String.valueOf(pi.versionCode);
	}

	public static void ToastNotifyMessage(String message) {
		Toast.makeText(gContext, message, Toast.LENGTH_SHORT).show();
	}

	//安装包文件的时间
	public static long GetApkTime() {
		return new File(gContext.getPackageCodePath()).lastModified();
	}
}
