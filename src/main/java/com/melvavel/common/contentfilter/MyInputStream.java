/*
 * FileInputStream subclass that adds no behavior; opening a missing file throws
 * FileNotFoundException.
 */
package com.melvavel.common.contentfilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * 关键字文件的输入流（按普通文件读取）
 */
public class MyInputStream extends FileInputStream {
	public MyInputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
