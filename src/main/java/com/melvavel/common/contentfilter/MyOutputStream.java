/*
 * FileOutputStream subclass that adds no behavior; it creates or truncates the file it opens.
 */
package com.melvavel.common.contentfilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 关键字文件的输出流（按普通文件写入）
 */
public class MyOutputStream extends FileOutputStream {
	public MyOutputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
