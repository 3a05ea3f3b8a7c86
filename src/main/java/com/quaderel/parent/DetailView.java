/*
 * Shows a dialog that previews either a website or an app page in an embedded WebView, with
 * buttons to allow or forbid it. ShowDetail splits an '&'-separated argument string. Four fields
 * go to ShowUrlDetail (runType 1, where status 1 means blocked by the system) and five go to
 * ShowAppDetail (runType 0, where status 2 means blocked). The status is kept in the static status
 * field, which the touch listener and MyWebViewClient read, so the latest dialog's status governs
 * every open one. A confirmed allow or forbid passes the new status to the HomeFragmt of the
 * MainActivity context.
 */
package com.quaderel.parent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quarador.share.KHttp;
import com.fenvidex.WebViewX;
import com.melvavel.R;
import com.melvavel.main.MainActivity;

import java.net.URLDecoder;

// 网站/应用 的信息显示
public class DetailView extends AlertView {

    WebView wv;

    String title;    // 应用名
    String type;	// 业务ID
	/**
	 * Static, so it is shared by all DetailView instances, and both Show methods overwrite it.
	 */
	static int status;

    public DetailView(Context context){
        super(context);
    }

    /**
     * Page HTML from the download in ShowAppDetail; null means the fallback URL is loaded directly
     * instead.
     */
    static String content;
    /**
     * 1 for a website, 0 for an app; it picks which status blocks touches and which verb the
     * confirm text uses.
     */
    int runType=0;
    public void ShowUrlDetail(
    		WebViewX webview,
    		String title,
    		String url,
            int status,
            String type
            ) {
    	runType=1;
        this.type=type;
        // this.status names the static field, so this also changes the status seen by every other
        // DetailView.
        this.status=status;

        ShowDialog(R.layout.dialog_detail);
        // 标题最多显示10个字
        this.title = title;
        // Example: a 12-character title becomes its first 10 characters followed by "...".
        if (this.title.length()>10) this.title=title.substring(0,10)+"...";
        SetItemText(R.id.tv_title, this.title);
        if (status==1) {	//系统禁止浏览
            SetItemText(R.id.text_warning, strSysBlockUrl);
            ShowItem(R.id.layout_button, false);
            ShowItem(R.id.layout_warning, true);
            } else {
            ShowItem(R.id.layout_button, true);
            ShowItem(R.id.layout_warning, false);
            }

        InitControls(status);
        ShowWait();

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        wv = (WebView) window.findViewById(R.id.web_info);
        wv.getSettings().setJavaScriptEnabled(true); 			//加载js代码
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        wv.setWebViewClient(new MyWebViewClient());
        wv.setVerticalScrollBarEnabled(false); 					//取消滚动条
        wv.setHorizontalScrollBarEnabled(false);
        wv.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
                // Returning true consumes the touch, so the page cannot be used when it is
                // system-blocked: status 1 for a website, status 2 for an app.
                return (runType==1 && DetailView.status==1) || (runType==0 && DetailView.status==2);
            }
        });

        wv.loadUrl(url);
    }

    @Override
    protected void OnDismiss(){
        // Clearing wv also makes a pending onPostExecute skip loading into the closed dialog.
        if(wv!=null){
            wv.stopLoading();
            wv.clearView();
            wv=null;
        }
        super.OnDismiss();
    }
    
    void DoConfirm(final boolean blEnable,final int status){
        // A confirm appears only for a real change: allowing needs a status other than 0, and
        // forbidding needs status 0. Example: allow with status 0 reaches the inner else and just
        // closes, while forbid with status 1 reaches the outer else and closes.
        if(blEnable || status==0)
        if(!blEnable || status!=0){
        ConfirmDialog.ShowConfirm(context, String.format("%s%s《%s》？",blEnable?"允许":"禁止",runType==0?"使用":"浏览",title), new ConfirmDialog.OnConfirmListener(){

            @Override
            public int OnClick(int type) {
                if(type==ConfirmDialog.CLICK_OK){
                	// Allowing sends "2" and forbidding sends "1".
                	String newStatus=blEnable?"2":"1";
                	// Assumes the dialog was created with a MainActivity context; any other
                	// context throws ClassCastException here.
                	MainActivity activity=(MainActivity)context;
                	HomeFragmt homeFragment=activity.getHomeFragmt();
                	if(homeFragment!=null)
                		{
                		homeFragment.notifyShowResult(DetailView.this.type, newStatus);
                		}
                    Dismiss();
                }
                // Returning 0 lets the confirm dialog close itself as well.
                return 0;
            }
            
        });
        }else{
            Dismiss();
        }else{
            Dismiss();
        }
    }

    void InitControls(final int status)
    {
        // The status passed in here is captured for this dialog's buttons, unlike the static
        // field.
        window.findViewById(R.id.close).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                Dismiss();
            }
        });
        window.findViewById(R.id.button_disable).setOnClickListener(new android.view.View.OnClickListener()
            {
            public void onClick(android.view.View v)
                {
                DoConfirm(false,status);
		        }
            });
        window.findViewById(R.id.button_enable).setOnClickListener(new android.view.View.OnClickListener()
            {
            public void onClick(android.view.View v)
            	{
            	DoConfirm(true,status);
		        }
            });
    }
    
	/**
	 * Shown in place of the buttons when a website has status 1; strSysBlockApp plays the same
	 * role for an app with status 2.
	 */
	static final String strSysBlockUrl="学龄宝提醒：遵照用户使用协议，该网站可能挂有木马，或含有钓鱼、外挂、成人色情、虚假信息等违规内容，已被系统禁止!";
	static final String strSysBlockApp="学龄宝提醒：该应用肯含有病毒、自行扣费、未经允许使用敏感权限等恶意行为或内容存在成人色情、暴力及法律风险，已被系统禁止!";
    // 显示等待圈
    void ShowWait()
    {
        WaitDialog.ShowWait2();
    }
    boolean blShowWait=true;
    void HideWait()
    {
        // The flag makes WaitDialog.HideWait run at most once per dialog, whether it is reached
        // from a finished page, an error or the delayed close.
        if(blShowWait){
            blShowWait=false;
            WaitDialog.HideWait();
            }

        if(handlerWait!=null){
            // Drops any pending delayed hide, so it cannot run after the wait has already been
            // hidden.
            handlerWait.removeCallbacksAndMessages(null);
            handlerWait=null;
            }
    }
    Handler handlerWait;
    void SetWaitDelayClose(){
        // 5秒后自动关闭
        handlerWait=new Handler();
        handlerWait.postDelayed(new Runnable(){
            public void run(){
                HideWait();}},5*1000);
    }

    class MyWebViewClient extends WebViewClient{

        // 状态非0时拦截页面跳转
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url){
        	// Any nonzero status blocks navigation away from the loaded page; only status 0 lets
        	// links load.
        	return status!=0;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            HideWait();
        }

        @Override 
        public void onPageFinished(WebView view, String url){
        	HideWait();
        }
    }

	public void ShowAppDetail(
    		WebViewX webview,
    		String title,
    		String webUrl,
    		String xlbUrl,
            int status,
            String type
            ) 
    {
    runType=0;
	ShowDialog(R.layout.dialog_detail);

    this.type=type;
	DetailView.status=status;

	// 标题最多显示10个字
	this.title = title;
	if (this.title.length()>10) this.title=title.substring(0,10)+"...";
	SetItemText(R.id.tv_title, this.title);
	if (status==2)
		{	//系统禁止使用
		SetItemText(R.id.text_warning, strSysBlockApp);
		ShowItem(R.id.layout_button, false);
		ShowItem(R.id.layout_warning, true);
		} else {
		ShowItem(R.id.layout_button, true);
		ShowItem(R.id.layout_warning, false);
		}

	InitControls(status);

	String url;
	if (!webUrl.startsWith("http://") && !webUrl.startsWith("https://")) {
		url = "http://" + webUrl;
		} else {
		url = webUrl;
		}
	wv = (WebView) window.findViewById(R.id.web_info);
	wv.getSettings().setJavaScriptEnabled(true); 			//加载js代码
	wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	wv.setWebViewClient(new MyWebViewClient());
	wv.setVerticalScrollBarEnabled(false); 					//取消滚动条
	wv.setHorizontalScrollBarEnabled(false);

    ShowWait();
    // 先下载网页内容，失败时改用备用地址
    AsyncTask<String, Void, String> downloadHtmlPageTask = new AsyncTask<String, Void, String>(){
        @Override
        protected String doInBackground(String... params) {
            String tryUrl;
            try{
                // The site itself is tried first; if the download returns null or throws,
                // params[1], the xlbUrl, is used instead.
                tryUrl=params[0];
                content = KHttp.DownloadToString(tryUrl);
                if (content==null) 
                {
                tryUrl=params[1];
                }
            }catch(Exception e){
                e.printStackTrace();
                content=null;
                tryUrl=params[1];
                }
            // Returns params[0] when content was downloaded, where it serves as the base URL, and
            // params[1] otherwise.
            return tryUrl;
        }

        @Override
        protected void onPostExecute(String url) {
            // wv is null once OnDismiss has run.
            if (url!=null && wv!=null)	// 对话框已关闭时不再加载
            	{
	        	if(content==null){
	        		wv.loadUrl(url);
	        	}else{
	        		// Loads the downloaded HTML with the site URL as its base, so relative links
	        		// resolve against the site.
	        		wv.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
	        	}
	            }
            super.onPostExecute(url);
        }
    };
    String[] urls=new String[2];
    urls[0]=url;
    urls[1]=xlbUrl;
    downloadHtmlPageTask.execute(urls);    // 获取网站内容。
    }

	public static void ShowDetail(Context context,WebViewX webview,String args)
		{
		DetailView detailView=new DetailView(context);
		String exp="&";
        String params[]=args.split(exp);
	    int status=0;
	    // Any other field count shows nothing. The status field must parse as an int, or parseInt
	    // throws NumberFormatException. The last field, type, is passed on without URL decoding.
	    if(params.length==4)
        {
	    status=Integer.parseInt(params[2]);
	    detailView.ShowUrlDetail(webview,URLDecoder.decode(params[0]),URLDecoder.decode(params[1]),status,params[3]);
        }else
	    if(params.length==5)
        {
	    status=Integer.parseInt(params[3]);
	    detailView.ShowAppDetail(webview,URLDecoder.decode(params[0]),URLDecoder.decode(params[1]),URLDecoder.decode(params[2]),status,params[4]);
        }
		}

	public static void Test(Context context)
		{
		// Five fields, so ShowDetail takes the app branch with status 0 and type "2".
		String params0=
				"WheelV...&" +		//title
				"www.coolapk.com%2Fapk%2Fcom.wangjie.wheelview&" //url
				+ "http%3A%2F%2Fportal.example%2Fxuelb-dev%2Fforum.php%3Fmod%3Djsonp%26callback%3D%3F%26pkg%3Dcom.wangjie.wheelview&" +	//url_xlb
				"0&" +								//status
				"2";								//typeid

        DetailView.ShowDetail(context,null,params0);
		}
    }
