/*
 * Loads a login cookie for the stored account through a hidden DynamicWebView and reports the
 * result to an OnMyEventListener. InitApp stores the listener and mode on one shared instance,
 * then posts messages to its handler: 90 shows a wait dialog and 101 creates the web view. The
 * view's OnLoadFinish posts 2 after 300 ms, and OnLoadCookie_Finish then checks the cookie and
 * calls OnEvent with 0 on success or -1 on failure. Clear releases the static hwb view and the
 * instance's timer before each new load and after a success.
 */
package com.quaderel.parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.http.AsyncHttp;
import com.http.SyncHttp;
import com.quarador.share.KUtil;
import com.fenvidex.DynamicWebView;
import com.fenvidex.OnMyEventListener;
import com.fenvidex.Owner;
import com.fenvidex.WebViewNotify;
import com.melvavel.common.XueLingBao;
import com.melvavel.login.AccountActivity;

import java.util.Timer;
import java.util.TimerTask;

public class AppInit implements WebViewNotify,Owner {
	private Timer timer;
	private TimerTask task; 
	/**
	 * Set by the constructor; most static methods dereference it, so InitApp or the constructor
	 * must have run first.
	 */
	public static AppInit instance;
	public static DynamicWebView hwb;	//加载Cookie用的WebView
	OnMyEventListener listener;
	int mode;

	public final static int MODE_AUTOLOGIN		=1;	//自动登陆
	public final static int MODE_LOGIN			=2;	//点击登陆
	public final static int MODE_REGISTER		=3;	//点击注册
	public final static int MODE_CHANGEVERSION	=4;	//版本切换
	public final static int MODE_RUN			=5;	//运行

	public OnMyEventListener getListener() {
		return listener;
	}

	public AppInit()
		{
		instance=this;
		}

	public static void InitApp(OnMyEventListener listener,int mode)
		{
		if(instance==null)
			instance=new AppInit();
		instance.listener=listener;
		instance.mode=mode;
		// Must come after the two assignments, because InitLoadCookie reads instance.mode to
		// decide whether to show the wait dialog.
		InitLoadCookie();
		}

	public static void SetActivity(OnMyEventListener listener)
		{
		// The first call starts a load in MODE_RUN; later calls only swap the listener here and in
		// HomeWBMgr, without reloading.
		if(instance==null)
			{
			InitApp(listener,MODE_RUN);
			}else{
			instance.listener=listener;
			HomeWBMgr.SetActivity(listener);
			}
		}

	public static void ChangeVersion(String verType,OnMyEventListener listener)
		{
		ClearCookies();			//清除所有的Cookie
		HomeWBMgr.clearUrls();  //清除域名缓存
		// Set before InitApp so that the reload builds its URLs under the new work mode.
		XueLingBao.g_workMode=verType;
		InitApp(listener,MODE_CHANGEVERSION);
		}
	
	public static void OnLoadCookie_Finish(int error)
		{
		// CheckLoginCookie is evaluated only when error is 0; on failure hwb and the timer are
		// left as they are.
		if(error==0 && CheckLoginCookie()){
			Log.e("OnLoadCookie_Finish", "加载成功,Cookie检查完毕");
			Clear();
			if(instance!=null && instance.listener!=null)
				{
				instance.listener.OnEvent(0, 0, null);
				}
			return;
			}
		Log.e("OnLoadCookie_Finish", "加载失败，弹出提示框");
		if(instance!=null && instance.listener!=null)
			{
			instance.listener.OnEvent(0, -1, null);
			}
		}

	public static void InitLoadCookie()
		{
		if(instance.mode!=MODE_AUTOLOGIN)	//非自动登陆时显示等待框
			instance.handler.sendEmptyMessage(90);
		// The load is posted rather than called, so it is queued behind the wait-dialog message
		// sent just before it.
		instance.handler.sendEmptyMessage(101);
		}

	public static void InitLoadCookie_I()
		{
		// Releases any earlier view and timer so that only one cookie load is active.
		Clear();
		String accountKey=XueLingBao.getAccountKey();
		// With no stored account key nothing is created, so neither OnLoadFinish nor the listener
		// is called for this load.
		if(accountKey!=null)
			{
			HomeWBMgr.InitLocalRes();
			String url=HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE);
			hwb=DynamicWebView.Create(instance,url,instance);
			}
		}

	@Override
	public void OnLoadFinish(WebView view,String Url,int error)
		{
		Message msg=new Message();
		msg.what=2;
		// Boxed as an Integer; the what==2 branch unboxes it back into the error code.
		msg.obj=error;
		instance.handler.sendMessageDelayed(msg, 300);		//延迟300ms检查Cookie
		}

	Handler handler=new Handler()
		{
		@Override
		public void handleMessage(Message msg) {
			// The TimerTask built in InitHandler posts message 1, which is reported as error -100
			// and so always counts as a failure.
			if(msg.what==1)
				{
				OnLoadCookie_Finish(-100);
				}else
			if(msg.what==2)
				{
				OnLoadCookie_Finish((Integer)msg.obj);
				}else
			if(msg.what==100)
				{
				InitApp(instance.listener,MODE_AUTOLOGIN);
				}else
			if(msg.what==90)
				{
				WaitDialog.ShowWait2();
				}else
			if(msg.what==101)
				{
				InitLoadCookie_I();
				}
			}
		};

	public void InitHandler(){
		// The timer and task are only created here; Clear cancels and nulls both.
		timer = new Timer("AppInit");
		task = new TimerTask(){
			public void run(){
				Message message = new Message();
				message.what=1;
				handler.sendMessage(message);
				}
			};
		}

	public static void Clear()
		{
		if(hwb!=null)
			{
			hwb.stopLoading();
			hwb.Release();
			hwb=null;
			}
		// Dereferences instance, so Clear must not run before an AppInit exists.
		if(instance.task!=null)
			{
			instance.task.cancel();
			instance.timer.purge();
			instance.timer.cancel();
			instance.task=null;
			instance.timer=null;
			}
		}

	@Override
	public Activity GetActivity() {
		return KUtil.gActivity;
		}

	// 获取url的头目录
	public static String GetCookiePath()
		{
		String url0=HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_PARENT_XLH);
		int offs=7;		//(http://)
		while(url0.charAt(offs)!='/')offs++;
		offs++;
		//(域名/)
		while(url0.charAt(offs)!='/')offs++;
		String url=url0.substring(0, offs+1);
		return url;
		}
	public static String GetCookie()
		{
		String url=GetCookiePath();
		String str=SyncHttp.InitCookie(url);
		return str;
		}
	public static String DoInitCookie()
		{
		String url=GetCookiePath();
		// Unlike GetCookie, this also pushes the cookie into AsyncHttp before reading it back
		// through SyncHttp.
		AsyncHttp.InitCookie(url);
		String str=SyncHttp.InitCookie(url);
		return str;
		}
	/**
	 * True only if the cookie string contains "_auth" plus "dev_" when GetUrl(URLINDEX_PARENT_XLH) contains "dev",
	 * or "stable_" otherwise.
	 */
	public static boolean CheckLoginCookie()
		{
		boolean blRet=false;
		// Going through DoInitCookie means every check also refreshes the cookies of both HTTP
		// clients.
		String CookieStr=DoInitCookie();
        if(CookieStr!=null)
        {
        boolean blDevMode=false;
        String url=HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_PARENT_XLH);
        if(url.contains("dev"))
        {
        blDevMode=true;
        }

        if(blDevMode?(CookieStr!=null && CookieStr.indexOf("_auth")!=-1 && CookieStr.indexOf("dev_")!=-1) : (CookieStr!=null && CookieStr.indexOf("_auth")!=-1 && CookieStr.indexOf("stable_")!=-1))
        blRet=true;
        }
        return blRet;
        }
	public static void ClearCookies()
		{
        // Clears the WebView cookie store and also the copies held by the two HTTP clients, so
        // neither path keeps the old login.
        CookieSyncManager.createInstance(KUtil.gContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        CookieManager.getInstance().removeSessionCookie();
        CookieSyncManager.getInstance().sync();
        CookieSyncManager.getInstance().startSync();
        AsyncHttp.SetCookie(null);
        SyncHttp.SetCookie(null);
		}

	public static void RunUserGuids(Activity activity)
		{
		// The cookie is loaded into both HTTP clients before AccountActivity starts; the current
		// activity is then finished, so Back does not return to it.
		DoInitCookie();	//获取Cookie
		Intent mIntent=new Intent(activity,AccountActivity.class);
		mIntent.setAction("userGuide");
		activity.startActivity(mIntent);
		activity.finish();
		}
	
}
