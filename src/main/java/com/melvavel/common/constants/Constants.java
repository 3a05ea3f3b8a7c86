/*
 * Holds app-wide string constants: a home-screen broadcast action and a preferences file name.
 */
package com.melvavel.common.constants;

public class Constants {
	//首页广播
	public final static String HomeFragmentReceiverFilter = "com.melvavel.HOMEFRAGMENT_RECEIVER_FILET";
	//SharePreference
	public static final String SP_WEB_CACHE_NAME = "webCache";

}
