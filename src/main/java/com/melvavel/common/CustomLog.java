/*
 * Thin wrappers over android.util.Log. String.valueOf turns a null message into the text "null",
 * so Log never receives null.
 */
package com.melvavel.common;

import android.util.Log;

/**
 * 日志输出
 */
public class CustomLog
{
	public static void e(String tag, String msg)
	{
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr)
	{
		Log.e(tag, String.valueOf(msg), tr);
	}

	public static void d(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, String.valueOf(msg));
	}
}
