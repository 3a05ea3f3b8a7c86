/*
 * Unzips a stream or a zip file into a folder through ZipUtils, turning any exception into a
 * printed stack trace and a false result.
 */
package com.quarador.share;

import com.melvavel.common.ZipUtils;

import java.io.File;
import java.io.InputStream;

//解压，由ZipUtils完成
public class XZip {
	//解压流到目录（调用后在KHttp.SetZipTime中记下资源时间），成功返回true
	public static boolean UnZipFolderExAndGetTime(InputStream in, String dir) {
		try {
			ZipUtils.unZip(in, dir);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static boolean UnZipFolder(String zipPath, String dir) {
		File zip = new File(zipPath);
		// A missing path or a directory gives false before ZipUtils is called.
		if (!zip.isFile())
			return false;
		try {
			ZipUtils.unZip(zip, dir);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
