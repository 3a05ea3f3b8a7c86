package com.fenvidex;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quaderel.parent.HomeWBMgr;
import com.melvavel.common.XueLingBao;

import java.util.ArrayList;

class WebViewClientEx extends WebViewClient {
	WebView mWebView;
	/**
	 * Indexed by back-stack depth as returned by getHistoryCount, and kept in step with
	 * mListProgress, which holds the scroll fraction for the same index.
	 */
	ArrayList<String> mListHist = new ArrayList<String>();
	ArrayList<Float> mListProgress = new ArrayList<Float>();
	private boolean mHasToRestoreState = false;
	private float mProgressToRestore = 0;
	public OnNavigateUrlListener NavigateUrlListener = null;
	static final String NOTCONNECTED_URL="file:///android_asset/notconnect.html";
	boolean blSetUrl;
	/**
	 * Drops all references. Afterwards doUpdateVisitedHistory returns early and getHistoryCount
	 * returns 0, so onPageFinished never indexes the nulled progress list.
	 */
	void Clear()
	{
		mWebView=null;
		mListHist=null;
		mListProgress=null;
		NavigateUrlListener=null;
		wvnotify=null;
	}
	
	
	
	
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
//		 侦听链接点击
		Log.i("shouldOverrideUrlLoading", url);
		if(mWebView==null)
		{
			mWebView=view;
		}
		// Asset pages always load and never change lastUrl.
		if(!url.startsWith("file:///android_asset/"))
		{
			if(NavigateUrlListener != null)
			{
				// The listener is consulted only once some URL has been recorded, either by an
				// earlier click or by WebViewX.gotoUrl.
				if( lastUrl != null)
				{
					try {
						if(url.startsWith("ext://"))
						{
							int idx = url.indexOf('?');
							String cmd;
							String para;
							if(idx == -1)
							{
								para = null;
								cmd = url.substring(6);
							}
							else
							{
								para = url.substring(idx + 1) ;
								cmd = url.substring(6, idx );
							}
							NavigateUrlListener.OnExtCommand(cmd, para);
							return true;
						}
						// When the listener returns false, true is returned so the WebView cancels
						// the load.
						boolean ret = NavigateUrlListener.OnNavigateUrl(url);
						if(!ret)
							return true;
					}
					catch(Exception e)
					{
						// On an exception the URL loads normally and still becomes lastUrl.
						e.printStackTrace();
					}
				}
			}
			this.lastUrl=url;
			return false;
		}
		return false;
	}
    public String lastUrl;
	
//之所以需要实现这几个界面响应，使前进后退时恢复当前位置，是因为WebView不自动记录滚动条位置。

	@Override
	public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
		System.out.println("url-start:"+url);
		isLoadFinished = false;
		// Each start takes a new sequence number, so a timer fires only for the most recent page
		// that has not finished.
		final int page = ++pageStarted;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isLoadFinished && page == pageStarted) {//之后又开始了新页面时由新页面的计时负责
					try {
						view.stopLoading();//停止
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Code -1 sends the timeout through the same handling as a network error.
					onReceivedError(view, -1, "加载超时", url);
				}
			}
		}, 30000);//30秒后仍未加载完成则停止加载
		super.onPageStarted(view, url, favicon);
	}

	private boolean isLoadFinished=false;
	private int pageStarted=0;
	@Override
	public void onPageFinished(WebView view, String url) {		
		Log.e("onPageFinished", url+"\n时间:"+System.currentTimeMillis());
		isLoadFinished=true;
		if(wvnotify != null)
		{
			// The not-connected page is not reported as a successful load.
			if(!url.startsWith(NOTCONNECTED_URL))
			{
			 wvnotify.OnLoadFinish(view,url,0);
			}
		}
		mWebView=view;
		if(url.startsWith(NOTCONNECTED_URL)&&lastUrl!=null)
		{
			blSetUrl=false;
			// Backslashes are escaped before quotes so the added escapes are not doubled, which
			// lets the error page offer a retry of lastUrl.
			String script="javascript:SetLastUrl('"+lastUrl.replace("\\", "\\\\").replace("'", "\\'")+"')";
			view.loadUrl(script);
		}
		// Restoring happens whenever at least one back step exists, using the fraction stored at
		// index depth-1.
		int lastIndex = this.getHistoryCount(view) - 1;
		if (lastIndex >= 0) {
			this.mHasToRestoreState = true;
			this.mProgressToRestore = this.mListProgress.get(lastIndex);
		}

		if (this.mHasToRestoreState) {
			this.mHasToRestoreState = false;
			this.mWebView=view;
			// The 300 ms delay lets content height settle. For example, with top 0, content height
			// 2000 and fraction 0.25, the view scrolls to y=500.
			view.postDelayed(new Runnable() {
			    @Override
			    public void run() {
			    	float webviewsize = WebViewClientEx.this.mWebView.getContentHeight() - WebViewClientEx.this.mWebView.getTop();
					float positionInWV = webviewsize * WebViewClientEx.this.mProgressToRestore;
					int positionY = Math.round(WebViewClientEx.this.mWebView.getTop() + positionInWV);
					WebViewClientEx.this.mWebView.scrollTo(0, positionY);
			    }
			}, 300);
			
		}
		// The cookie for the finished URL is copied into the static field only when one exists.
		CookieManager cookieManager = CookieManager.getInstance();
		String CookieStr_login = cookieManager.getCookie(url);//获得登陆后的cookie
		if (CookieStr_login!=null&&view.getContext() != null && url!=null) {
			XueLingBao.cookie=CookieStr_login;
		}
		
		System.out.println("url-finish:"+url);
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}

	@SuppressLint("NewApi")
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		return super.shouldInterceptRequest(view, url);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
                                       boolean isReload) {
		if(this.mListHist == null)
			return;
		// Reloads keep the stored positions unchanged.
		if(!isReload)
		{
			int mListCount = this.getHistoryCount(view);
			float scrollPos = this.calculateProgression(view);
			// When the list is shorter than the depth, a new entry is appended. Otherwise the
			// entry is overwritten, so with 3 entries and depth 1, index 1 is replaced after going
			// back and navigating.
			if(mListCount >= mListHist.size()) {
				mListHist.add(url);
        		mListProgress.add(scrollPos);
        	}
        	else {
				mListHist.set(mListCount,url);
        		mListProgress.set(mListCount,scrollPos);
        	}
        }
        super.doUpdateVisitedHistory(view, url, isReload);
	}

	/**
	 * Returns (scrollY - top) / contentHeight. A content height of 0 yields Infinity or NaN in
	 * float arithmetic rather than throwing.
	 */
	private float calculateProgression(WebView content) {
    	float positionTopView = content.getTop();
    	float contentHeight = content.getContentHeight();
    	float currentScrollPosition = content.getScrollY();
    	float percentWebview = (currentScrollPosition - positionTopView) / contentHeight;
    	return percentWebview;
	}
	
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		Log.e("onReceivedError", failingUrl + " errorCode:  " + errorCode + "\n" + System.currentTimeMillis());
		if(wvnotify != null)
		{
			 wvnotify.OnLoadFinish(view,failingUrl,errorCode);
		}
		// Marks that the not-connected page is being shown because of an error, while
		// onPageFinished clears the flag.
		blSetUrl=true;
		String url=HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE);
		// A failure of the auto-login cookie URL does not switch to the not-connected page.
		if(!failingUrl.equals(url))
			view.loadUrl(NOTCONNECTED_URL);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		super.onUnhandledKeyEvent(view, event);
	}

	@SuppressLint("NewApi")
	@Override
	public void onReceivedLoginRequest(WebView view, String realm, String account,
			String args) {
		super.onReceivedLoginRequest(view, realm, account, args);
	}

	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		super.onScaleChanged(view, oldScale, newScale);
	}

	/**
	 * Probes back steps -1, -2 and so on, up to the list size, and returns the first i that cannot
	 * be taken. For example, with 5 entries and 2 possible back steps, it returns 2.
	 */
	int getHistoryCount(WebView view) {
		if(mListHist!= null)
		{
			for(int i=0;i< mListHist.size();i++)
			{
				if(!view.canGoBackOrForward(-1 -i))
					return i;
			}
		}
        return 0;
	}
	public interface OnNavigateUrlListener {
		public void OnExtCommand(String cmd,String para) ;
		public boolean OnNavigateUrl(String url) ;
	}
	/**
	 * Receives OnLoadFinish with 0 on success and with the error code, or -1 for a timeout, on
	 * failure.
	 */
	WebViewNotify wvnotify;	
	public void SetNotify(WebViewNotify wvnotify) {
		this.wvnotify = wvnotify;
	}
}
