/*
 * Hashes the UTF-8 bytes of the text with MD5 into 32 lowercase hex characters.
 */
package com.melvavel.common;

import java.security.MessageDigest;

/**
 * MD5
 */
public class Md5Utils
{
	/**
	 * 返回小写十六进制的MD5（UTF-8）
	 */
	public static String encode(String text)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				// b & 0xff makes the byte unsigned, so -1 prints as "ff" and not as a
				// sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			// Checked exceptions are rethrown unchecked; a null text also ends up here, wrapped.
			throw new RuntimeException(e);
		}
	}
}
