/*
 * Keeps one shared manager that preloads parent-side web pages into five DynamicWebView instances
 * and passes load results to a single listener. Init or CheckReload builds the singleton, and
 * InitLocalRes sets up the resource package manager. InitUrlInfo reads the URL list from the newer
 * of the bundled and downloaded url.json, and StartLoadUrl opens the pages. The static urls and
 * resMgr are shared by every caller, and resMgr must exist before any URL or local path is read.
 */
package com.quaderel.parent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.quarador.share.KFile;
import com.quarador.share.KUtil;
import com.quarador.share.ResZipMgr;
import com.fenvidex.DynamicWebView;
import com.fenvidex.OnMyEventListener;
import com.fenvidex.Owner;
import com.fenvidex.WebViewNotify;
import com.melvavel.common.XueLingBao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//动态负责家长的
@SuppressLint("HandlerLeak") public class HomeWBMgr implements WebViewNotify,Owner{
	//url列表，固定顺序
	public static final int URLINDEX_PARENT_XLH=1;//家长端获取花卉
	public static final int URLINDEX_PARENT_QZ=2;
	public static final int URLINDEX_AUTOLOGIN_COOKIE=4;
	public static final int URLINDEX_POST_PHOTO=5;//家长发帖上传图片
	public static final int URLINDEX_POST_MESSAGE=6;//家长发帖提交访问
	public static final int URLINDEX_POST_PARENT_PHOTO=7;//提交家长头像
	public static final int URLINDEX_PARENT_GETNICKNAME=10;//获取家长昵称
	public static final int URLINDEX_PARENT_CHECKNICKNAME=11;//检查家长昵称
	public static final int URLINDEX_UPDATE_PARENTPROFILE=12;//更新家长资料
	public static final int URLINDEX_GET_POSTPARAMS=13;//获取家长发帖参数
	public static final int URLINDEX_GET_QZLIST=14;//获取圈子列表
		
	
	
	/**
	 * Filled in JSON array order, so each URLINDEX constant is a position in this list; null until
	 * read, after a malformed entry or after clearUrls.
	 */
	public static List<String> urls;
	
	public List<DynamicWebView> webviewlist;
	OnMyEventListener listener;
	public static HomeWBMgr instance;
	public static ResZipMgr resMgr;
	/**
	 * Runs on the looper of the thread that created the manager: what 2 passes a load error code
	 * to the listener as OnEvent(0, error, null), and what 256 reloads views 0 to 3 after a
	 * resource update.
	 */
	Handler handler  = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){//页面读取成功
			
			}
			else if(msg.what == 2){
				if (listener!=null)
					listener.OnEvent(0, (Integer)msg.obj, null);
			}
			else if(msg.what == 256){//加载网页
				for (int i = 0; i < 4; i++) {
					webviewlist.get(i).gotoUrl(GetUrl(i));
				}
			}
		}
	 };
	 
	HomeWBMgr()
	{
		
	}
	
	void InitWBInstances()
	{
		webviewlist = new ArrayList<DynamicWebView>();
		// Views 0 to 3 hold URL list pages and view 4 (URLINDEX_AUTOLOGIN_COOKIE) holds the demo
		// page; only view 0 is registered to report load completion here.
		for (int i = 0; i < 5; i++) {
			DynamicWebView wb = new DynamicWebView(this);
			if (i==0)
				wb.SetNotify(this);
			webviewlist.add(wb);
		}
	}
	
	public static void CancelListener()//取消接听事件
	{
		if (instance!=null)
			instance.listener = null;
	}
	
	/**
	 * A repeat call keeps the singleton but swaps in the new listener, rebuilds the views if
	 * ClearWB dropped them, and reloads every page.
	 */
	public static void Init(OnMyEventListener listener){
		if (instance==null)
		{
			instance = new HomeWBMgr();
			instance.listener = listener;
			instance.InitWBInstances();
			instance.StartLoadUrl();
		} 
		else
		{
			instance.listener = listener;	
			if (instance.webviewlist==null)
				instance.InitWBInstances();
			instance.StartLoadUrl();
		}
	}
	
	/**
	 * Rebuilds a missing manager from the given activity, loading local resources first because
	 * URL reading needs resMgr; the new manager has no listener until SetActivity supplies one.
	 */
	public static void CheckReload(Activity activity)
	{
		if (HomeWBMgr.instance==null)
		{
			if (KUtil.gContext==null)
				KUtil.gContext = activity.getApplicationContext();
			if (KUtil.gActivity==null)
				KUtil.gActivity = activity;
			if (resMgr==null)
				InitLocalRes();			
			Init(null);
		}
	}
	
	public static void SetActivity(OnMyEventListener listener)
	{
		if (instance==null)
			Init(listener);
		else
			instance.listener = listener;
	}
	
	public static void ClearWB(){
		if (instance!=null&&instance.webviewlist!=null)
		{
			for (int i = 0; i < instance.webviewlist.size(); i++) {
				instance.webviewlist.remove(i);
			}
			instance.webviewlist = null;			
		}
	}
	void StartLoadUrl()//开始获取web页面数据
	{
		if (HomeWBMgr.urls==null)
			InitUrlInfo();
		// Needs InitWBInstances to have run; a URL list shorter than four gives null to the
		// remaining views.
		for (int i = 0; i < 4; i++) {
			String url = GetUrl(i);
			webviewlist.get(i).gotoUrl(url);
		}
		webviewlist.get(URLINDEX_AUTOLOGIN_COOKIE).gotoUrl(demoPageUrl);
	}

	public static void InitUrlInfo(){
		JSONObject jsonAsset = KFile.ReadAssetJson("url.json");
		String newJsonFile = GetLocalPath("url.json");
		JSONObject jsonRes = KFile.ReadFileJson(newJsonFile);
		// optInt gives 0 for a missing version, and a tie picks the downloaded file: asset 3 and
		// downloaded 3 pick the download, asset 4 and downloaded 3 pick the asset.
		int verAsset = jsonAsset.optInt("version");
		int verRes = jsonRes.optInt("version");
		JSONObject result;
		if (verAsset>verRes)
			result = jsonAsset;
		else
			result = jsonRes;
		ReadUrlInfo(result, XueLingBao.g_workMode);		
	}
	
	static boolean ReadUrlInfo(JSONObject jsonObj, String verType)//加入url地址
	{
		try {
			JSONArray list = jsonObj.getJSONArray(verType);
			int count = list.length();
			urls = new ArrayList<String>();
			for (int i = 0; i < count; i++) 
			{
				try {
					JSONObject urlItem = 	list.getJSONObject(i);
					String url = urlItem.getString("url");
					if (!url.startsWith("http://"))
						url = GetLocalUrl(url);				
					urls.add(url);
				} catch (Exception e) {
					urls = null;
					break;
				}
			}
		} catch (Exception e) {
			urls = null;
			return false;
		}
		return true;		
	}
	
	static String demoPageUrl = "file:///android_asset/demo.html";
	public static String GetUrl(int i){
		String url = null;
		if (urls==null||i>=urls.size())
			return null;
		// Both placeholder spellings are replaced, e.g. k=ACCOUNTKEY with key abc becomes k=abc.
		String accountKey = XueLingBao.getAccountKey();
		url = urls.get(i).replace("ACCOUNTKEY", accountKey);
		url = url.replace("Accountkey", accountKey);
		return url;
	}
	
	public static DynamicWebView GetWebView(int index)
	{
		if (instance==null||instance.webviewlist==null)
			return null;
		return instance.webviewlist.get(index);
	}

	@Override
	public void OnLoadFinish(WebView view, String Url, int error) {
		Message message  = new Message();
		message.what = 2;//页面加载完成
		message.obj = error;
		handler.sendMessage(message);
	}

	@Override
	public Activity GetActivity() {
		return KUtil.gActivity;
	}
	
	//加载本地资源
	public static void InitLocalRes()
	{
		String[] resZipList={"home0.zip","home1.zip","home2.zip"};
		// Three zip packages go under the child local path; the URL list is read only after resMgr
		// exists.
		resMgr = new ResZipMgr(resZipList,ResZipMgr.BuildLocalPath("child"),
				"http://app.example/data/res", "index.html");
		resMgr.InitCheckRes(false);
		
		//加载url列表
		if (HomeWBMgr.urls==null)
			HomeWBMgr.InitUrlInfo();
	}
	
	public static void clearUrls(){
		HomeWBMgr.urls = null;
	}
	
	public static String GetLocalPath(String file)
	{
		return resMgr.GetLocalResPath(file);
	}
	
	public static String GetLocalUrl(String localPage)
	{
		return resMgr.GetLocalWebResPath(localPage);
	}
	
	public static String GetLocalUrlWithKey(String localPage){
		return resMgr.GetLocalWebResPath(localPage)+"?key="+XueLingBao.getAccountKey();
	}
	
	public void OnFinishDownloadRes(String[] saveFiles, boolean[] downloadFlag)
	{
		// Only packages flagged as downloaded are unzipped; url.json is then reread and message
		// 256 reloads the four URL pages.
		for (int i = 0; i < saveFiles.length; i++) {
			if (downloadFlag[i])
				resMgr.UnzipRes(saveFiles[i]);
		}
		
		InitUrlInfo();
		
		if (handler!=null){
			Message msg = new Message();
			msg.what = 256;
			msg.obj = 1;
			handler.sendMessage(msg);
		}
	}

}
