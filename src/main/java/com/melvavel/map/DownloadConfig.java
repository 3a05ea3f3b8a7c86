/*
 * Settings for a position download: a terminal key plus an optional Callback that receives the
 * groups as a list of lists. getDefault sets only the key and leaves callback null.
 */
package com.melvavel.map;

import com.melvavel.bean.PositemGroup;

import java.util.List;

/** 下载位置信息的配置 */
public class DownloadConfig {

	public String terminalKey;
	/** 下载完成的回调，为null时由MapImplAcitvity自己显示 */
	public Callback callback;

	public static DownloadConfig getDefault(String terminalKey) {
		DownloadConfig conf = new DownloadConfig();
		conf.terminalKey = terminalKey;
		return conf;
	}

	public interface Callback {
		void onFinished(List<List<PositemGroup>> groups);
	}
}
