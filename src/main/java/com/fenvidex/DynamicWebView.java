/*
 * Holds a WebView built in code for an Owner, whose Activity becomes its context. Create sets the
 * notify before gotoUrl, so the notify is in place before the first load starts.
 */
package com.fenvidex;

//代码中动态创建的WebView，不放在布局中
public class DynamicWebView extends WebViewX {

	public DynamicWebView(Owner owner) {
		super(owner.GetActivity(), owner);
	}

	//创建WebView，设置通知并打开url
	public static DynamicWebView Create(Owner owner, String url, WebViewNotify notify) {
		DynamicWebView wb = new DynamicWebView(owner);
		wb.SetNotify(notify);
		wb.gotoUrl(url);
		return wb;
	}

	public void Release() {
		ClearWebView();
	}
}
