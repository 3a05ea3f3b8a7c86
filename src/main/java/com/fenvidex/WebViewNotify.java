/*
 * Called with the WebView and its url once a page load ends.
 */
package com.fenvidex;

import android.webkit.WebView;

//页面加载完成通知，error为0表示成功，否则为错误码
public interface WebViewNotify {
	public void OnLoadFinish(WebView view, String url, int error);
}
