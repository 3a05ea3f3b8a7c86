// Stand-in for the component utils library: string checks.
package com.android.component.utils;

public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
