/*
 * Streams bytes from an InputStream to a file or an OutputStream in 4096-byte chunks.
 */
package com.melvavel.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件复制
 */
public class FileUtils
{
	/**
	 * 将输入流写入文件，完成后关闭两个流
	 */
	public static void copy(InputStream in, File target) throws IOException
	{
		// FileOutputStream creates the target file or truncates it before any byte is copied.
		copy(in, new FileOutputStream(target));
	}

	/**
	 * 将输入流写入输出流，完成后关闭两个流
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			// Flushes before close so that buffered subclasses write out all their data.
			out.flush();
		}
		finally
		{
			in.close();
			out.close();
		}
	}
}
