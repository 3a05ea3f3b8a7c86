/*
 * A WebView that on construction applies shared settings, adds a thin progress bar child, and
 * installs WebViewClientEx and WebChromeClientEx. gotoUrl records the target as the client's
 * lastUrl before loading, so link vetoing and the error page's retry both work. CallHtmlJS calls
 * page functions through escaped javascript: URLs. Static helpers configure plain WebViews and
 * delete cache files and WebView databases. ClearWebView destroys the view and nulls both clients,
 * so methods that reach them must not be called afterwards.
 */
package com.fenvidex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.quarador.share.KUtil;
import com.melvavel.R;

import java.io.File;

@SuppressLint("ClickableViewAccessibility")
public class WebViewX extends WebView {
	Owner owner;
	WebViewClientEx webClient;
	WebChromeClientEx chromeClient;
	ProgressBar progressbar;
	long timeUsed;
	long lastCountTime;
	public WebViewX(Context context, Owner owner) {
		super(context);
		initWB(context, owner);
	}
	
	/**
	 * Used when inflated from layout, so there is no owner. Edit mode skips all setup so a layout
	 * preview can render.
	 */
	public WebViewX(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(isInEditMode()) {
			return;
		}
		initWB(context,null);
	}
	/**
	 * In edit mode nothing is created, and webClient and chromeClient stay null.
	 */
	private void initWB(Context context, Owner owner){
		if( isInEditMode()) {
			return;
		}
		this.owner = owner;
		this.InitProgressBar(context);
	
		WebViewX.InitWebViewInfo(this);
		chromeClient = new WebChromeClientEx(context,this);
		webClient = new WebViewClientEx();
		this.setWebChromeClient(chromeClient);
		this.setWebViewClient(webClient);
		
	}
    /**
     * The view is destroyed before the clients release their references. Later calls to SetNotify,
     * gotoUrl, SetExtApi or setOnNavigateUrlListener would throw on the nulled clients.
     */
    public void ClearWebView()
    {
	    
	    this.stopLoading();
	    this.removeAllViews();
		this.destroy();
		if(webClient != null)
			webClient.Clear();
		if(chromeClient != null)
		  chromeClient.Clear();
	
        owner = null;
		
		chromeClient = null;
        webClient = null;
		progressbar = null;
		mOnScrollChangedCallback = null;
	}

	public void SetNotify(WebViewNotify wvnotify) {
		this.webClient.SetNotify(wvnotify);
	}

	@SuppressLint("NewApi")
	static public void InitWebViewInfo(WebView webview) {
		WebSettings settings = webview.getSettings();
		settings.setAppCacheEnabled(true);//是否使用缓存
		settings.setDomStorageEnabled(true);//开启dom
		settings.setJavaScriptEnabled(true);//开启js
		settings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
		settings.setAllowFileAccess(true);//设置可以访问文件
		settings.setLoadWithOverviewMode(true);//缩小内容以适应屏幕宽度
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccessFromFileURLs(true);//允许file URL中的JS访问其他file URL
		settings.setAllowUniversalAccessFromFileURLs(false);//不允许file URL中的JS访问任意来源
		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
		if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
			//5.0webview默认禁止第三方cookie
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webview, true);
		}
		// Applies only on API 11 through 18.
		if (currentapiVersion <= Build.VERSION_CODES.JELLY_BEAN_MR2 && currentapiVersion >= Build.VERSION_CODES.HONEYCOMB) {
			//移除系统注入的存在漏洞的JS接口
			webview.removeJavascriptInterface("searchBoxJavaBridge_");
		}
		// Remote debugging follows the app's debuggable flag, so it is on in debug builds and off
		// in release builds.
		if (currentapiVersion >= Build.VERSION_CODES.KITKAT) {
			//4.4以上调试版开启调试--方便查看，发布版不开启
			WebView.setWebContentsDebuggingEnabled((webview.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
	}

	/**
	 * Configures a WebView that is not a WebViewX, for example one supplied by an activity.
	 */
	public static void InitWebViewInfo2(final Activity ownerActivity, WebView webview) {		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);// 允许运行js
		webSettings.setSaveFormData(false);// 不保存表单数据
		webSettings.setSavePassword(false);// 不保存密码
		webSettings.setLoadWithOverviewMode(true);// 加载到视图大小
		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Requesting focus on touch down and up lets key input, including the back key
				// below, reach the view. Returning false leaves the touch to the WebView.
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_DOWN:
						if(!v.hasFocus()){
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		webview.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back steps through page history while possible, and otherwise it is left
				// unhandled for the activity.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK
						&& ((WebView) v).canGoBack()) {
					((WebView) v).goBack();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Requires KUtil.gActivity to be set. Files older than the current time are deleted from the
	 * internal cache, the app's "webview" directory, and the external cache when storage is
	 * mounted or not removable.
	 */
	@SuppressLint("NewApi")
	static public void ClearWebCache() {
		File dir = KUtil.gActivity.getCacheDir();
		WebViewX.clearCacheFolder(dir, System.currentTimeMillis());
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				|| !Environment.isExternalStorageRemovable()) {
			WebViewX.clearCacheFolder(KUtil.gActivity.getExternalCacheDir(),System.currentTimeMillis());
		}
		KUtil.gActivity.deleteDatabase("webview.db");
		KUtil.gActivity.deleteDatabase("webviewCache.db");

		KUtil.gActivity.deleteDatabase("webviewCookiesChromium.db");
		KUtil.gActivity.deleteDatabase("webviewCookiesChromiumPrivate.db");
		WebViewX.clearCacheFolder(KUtil.gActivity.getDir("webview", Context.MODE_PRIVATE),System.currentTimeMillis());
	}

	/**
	 * Recurses into child directories first, then tries to delete each child modified before
	 * time_t. A directory is deleted only once it is empty. Any exception, including a null
	 * listing, ends that directory's loop, and the count so far is returned.
	 */
	public static int clearCacheFolder(File dir, long time_t) {
		int deletedFiles = 0;
		if (dir != null && dir.isDirectory() && dir.getName() != "\\") {
			try {
				for (File child : dir.listFiles()) {
					if (child.isDirectory()) {
						deletedFiles += clearCacheFolder(child, time_t);
					}
					if (child.lastModified() < time_t) {
						if (child.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return deletedFiles;
	}
	
	/**
	 * Requires chromeClient, so it must be called before ClearWebView.
	 */
	public void SetExtApi(ExtApi extApi)
	{
		chromeClient.api.setExtApi(extApi);
	}
	void InitProgressBar(Context context) {
		// The bar is 5 px high and placed at 0,0 with absolute layout params, which
		// onScrollChanged moves.
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
	    progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,5, 0, 0));
	    progressbar.setProgressDrawable(this.getResources().getDrawable(R.drawable.prossbar_seletor));
	    this.addView(progressbar);
	}
	/**
	 * Setting lastUrl first means the client consults the navigation listener for later clicks,
	 * and the error page can offer this URL.
	 */
	public void gotoUrl(String url)
	{
		webClient.lastUrl = url;
		this.loadUrl(url);
	}
	@Override
	public void loadUrl(String url) {
		try {
			Log.e("WebViewX loadUrl", url);
			// The accumulated value is reset right away, so after each load timeUsed is 0 and
			// lastCountTime is now. This applies to javascript: calls too, and onPause then adds
			// the time since the last load or resume.
			this.timeUsed += System.currentTimeMillis() - this.lastCountTime;
			this.lastCountTime = System.currentTimeMillis();
			this.timeUsed = 0;
			super.loadUrl(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void CallHtmlJS(String funcname,String value1,String value2)
	{
		// The values must be non-null. Escaping turns f with it's into javascript:f('it\'s');.
		String script="javascript:"+funcname+"('"+value1.replace("\\", "\\\\").replace("'", "\\'")+"','"+value2.replace("\\", "\\\\").replace("'", "\\'")+"');";
		loadUrl(script);
	}
	public void CallHtmlJS(String funcname,String value)
	{
		String script="javascript:"+funcname+"('"+value.replace("\\", "\\\\").replace("'", "\\'")+"');";
		loadUrl(script);
	}
	public void CallHtmlJS(String funcname)
	{
		String script="javascript:"+funcname+"();";
		loadUrl(script);
	}
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		// A lastCountTime of 0 means nothing was loaded or resumed yet, so no time is added.
		if (this.lastCountTime != 0) {
			this.timeUsed += System.currentTimeMillis() - this.lastCountTime;
		}
		super.onPause();
	}
 
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		this.lastCountTime = System.currentTimeMillis();
		super.onResume();
	}
	public void setOnNavigateUrlListener(WebViewClientEx.OnNavigateUrlListener NavigateUrlListener) {
		webClient.NavigateUrlListener=NavigateUrlListener;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
	    // The bar is moved to the scroll offset so it stays at the top of the visible area. super
	    // and the callback run only while the bar exists, so they stop after ClearWebView.
	    if (progressbar != null)
	    {
		    // 进度条跟随滚动位置，保持在可见区域顶部
		    AbsoluteLayout.LayoutParams lp    = (AbsoluteLayout.LayoutParams) progressbar.getLayoutParams() ;
			 lp.x = l;      
			 lp.y = t;
		     progressbar.setLayoutParams(lp) ;
		    super.onScrollChanged(l, t, oldl, oldt);
			if(mOnScrollChangedCallback != null){
				mOnScrollChangedCallback.onScroll(l,t);
			}
	    }
	}

	public OnScrollChangedCallback getOnScrollChangedCallback() {
		return mOnScrollChangedCallback;
	}

	public void setOnScrollChangedCallback(final OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	/**
	 * Impliment in the activity/fragment/view that you want to listen to the webview
	 */
	public static interface OnScrollChangedCallback{
		public void onScroll(int left, int top);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;

}
