/*
 * Connects script calls from a web page to native Android actions. Its methods open activities,
 * send broadcasts tagged with a numeric "what" code to the home screen's receiver, report
 * analytics events, and keep a small key/value store for the page in shared preferences. It also
 * fetches calendar availability over HTTP and reads post-form fields out of fetched HTML. Most
 * methods act through the global activity and context held in KUtil rather than the context passed
 * to the constructor. Calls to GetInfo and SetInfo return null unless setExtApi has been called
 * first and Clear has not been called since.
 */
package com.fenvidex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.android.component.utils.AppUtil;
import com.android.component.utils.ChannelUtils;
import com.quarador.share.KUtil;
import com.quarador.share.SoftUpdate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.analytics.MobclickAgent;
import com.quaderel.parent.AddNoteActivity;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.addimgsingle.AddImageSingleMainActivity;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.constants.Constants;
import com.melvavel.common.views.calendar.CalendarPopupWindow;
import com.melvavel.login.AccountActivity;
import com.melvavel.map.MapImplAcitvity;
import com.melvavel.share.ShareActivity;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewAPI {
	/**
	 * Created lazily and shared by SelectDate and showCalendar, so the current date is set only
	 * when the popup is first built.
	 */
	private CalendarPopupWindow calendarWindow;
	private ExtApi mExtApi = null;
	private Context mContext;
	
	/**
	 * Together with currDataAble, caches the last child key whose day data was fetched, so
	 * reopening the calendar for the same child can skip the request.
	 */
	private String currChildKey = null;
	
	/**
	 * Holds -1 until a fetch succeeds. The cache is reused only when this value is neither -1 nor
	 * 0, so a cached 0 is fetched again every time.
	 */
	private int currDataAble = -1;
	
	
	public WebViewAPI(Context context){
		// Used only to send broadcasts. Screens and dialogs are opened through KUtil.gActivity
		// instead.
		this.mContext = context;
	}
	
	public void Clear(){
		mExtApi = null;
	}

	public String GetInfo(String key) {
        // Passes null for both values, so the extension can tell a read apart from SetInfo.
        // Returns null when no ExtApi is attached.
        return mExtApi != null ? mExtApi.OnExtCall(key,null,null) : null;
	}
	
	public String SetInfo(String key, String value1,String value2){
		return mExtApi != null ? mExtApi.OnExtCall(key,value1,value2) : null;
	}

	/**
	 * On API 17 and above, only methods with this annotation can be called from page script. Plain
	 * public methods here are reachable only from native callers.
	 */
	@JavascriptInterface
	public void demoFunction() {
		AlertDialog.Builder ab = new AlertDialog.Builder(KUtil.gContext);
		ab.setTitle(R.string.alert_prompt);
		ab.setMessage("通过 js 调用了 android 中的方法");
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				dialog.dismiss();
			}
		});
		ab.create().show();

	}

	public void setExtApi(ExtApi extApi) {
		mExtApi = extApi;
	}
	
    public void SetTitle2(JSONObject json) {
    	String title = "";
    	try{
    		// If "title" is missing or not a string, the exception is swallowed and an empty title
    		// is passed on.
    		title = json.getString("title");
    	}catch(Exception e){}
    	SetTitle(title);
    }

	@JavascriptInterface
	public void SetTitle(String title) {
		KUtil.gActivity.runOnUiThread(new Runnable() {
			public void run() {
			}
		});
	}

	@JavascriptInterface
	public void CloseWindow() {
		// Closes whichever activity is currently stored globally, not necessarily the one hosting
		// the web view.
		KUtil.gActivity.finish();
	}

	@JavascriptInterface
	public void showToast(String toast) {
		Toast.makeText(KUtil.gContext, toast, Toast.LENGTH_SHORT).show();
	}
	
	@JavascriptInterface
	public String GetVersion() {
		String verName = KUtil.getVerName();
		return verName;
	}

	public String GetBuildNo() {
		String verCode = KUtil.getVerCode();
		return verCode;
	}

	@JavascriptInterface
	public void DoUpdate() {
		WaitDialog.ShowWait2();
		SoftUpdate.CheckUpdate(KUtil.gActivity);
	}

	// value 格式：标题&内容&图片地址&链接
	public void showShare(String value) {
		String[] values = value.split("&");
		String title = KUtil.unescape(values[0]);
		String content = KUtil.unescape(values[1]);
		String tempValue = value;

		int dex1 = tempValue.indexOf("&");
		tempValue = tempValue.substring(dex1 + 1);

		int dex2 = tempValue.indexOf("&");
		tempValue = tempValue.substring(dex2 + 1);

		Log.e("tempValue", tempValue);

		int lastIndex = Math.max(tempValue.lastIndexOf("http://"), tempValue.lastIndexOf("https://"));
		String url = tempValue.substring(lastIndex);
		// The minus one removes the '&' in front of the link. Title and content are unescaped, but
		// the image and link are passed on as they arrive.
		String imageUrl = tempValue.substring(0, lastIndex - 1);
		Intent shareIntent = new Intent(KUtil.gActivity, ShareActivity.class);
		shareIntent.putExtra("title", title);
		shareIntent.putExtra("content", content);
		shareIntent.putExtra("image", imageUrl);
		shareIntent.putExtra("url", url);

		Log.e("分享数据", "title:   " + title + "\ncontent:   " + content
				+ " \nimageUrl:  " + imageUrl + "\nurl:   " + url);

		KUtil.gActivity.startActivity(shareIntent);
	}

	public String getChannelCode() {
		return ChannelUtils.getChannelCode(KUtil.gActivity);
	}

	@JavascriptInterface
	public int PopShare() {

		return 0;
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW. If no app can handle it, startActivity
	 * throws ActivityNotFoundException. Always returns 0.
	 */
	public int PopupBrowser(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		KUtil.gActivity.startActivity(it);
		return 0;
	}

	public int PopupWeb(String title, String url) {
		if (url.startsWith("assets/")) {
			String s = "file:///android_asset/" + url.substring(7) + ".html";
		}

		return 0;
	}
	
	/**
	 * The literal text "undefined" counts as absent. info2 is sent only when info is present.
	 */
	public void ReportEvt(String EvtId,String info,String info2){
		if("undefined".equals(info2))
			info2=null;
		if("undefined".equals(info))
			info=null;
		if (info != null) {
			HashMap<String, String> params = new HashMap<String,String>();
			params.put("参数1", info);
			if (info2 != null)
				params.put("参数2", info2);
			MobclickAgent.onEvent(KUtil.gContext, EvtId, params);
		}
		else
			MobclickAgent.onEvent(KUtil.gContext, EvtId);
	}
	
	
	/**
	 * Only info is forwarded as the event label. info2 is normalised but not otherwise used here.
	 */
	public void ReportEvtStart(String EvtId,String info,String info2){
		if("undefined".equals(info2))
			info2=null;
		if("undefined".equals(info))
			info=null;
		if(info==null)
			MobclickAgent.onEventBegin(KUtil.gContext, EvtId);
		else
			MobclickAgent.onEventBegin(KUtil.gContext, EvtId, info);
	}
	
	public void ReportEvtEnd(String EvtId,String info,String info2){
		if("undefined".equals(info2))
			info2=null;
		if("undefined".equals(info))
			info=null;
		if(info==null)
			MobclickAgent.onEventEnd(KUtil.gContext, EvtId);
		else
			MobclickAgent.onEventEnd(KUtil.gContext, EvtId, info);
	}
	
	/**
	 * Each broadcast from this class uses the same filter with a distinct "what" code from 1 to 9,
	 * which the receiver uses to tell the actions apart.
	 */
	public void ShowTabBar(String isShow) {
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 1);
		intent.putExtra("isShow", isShow);
		mContext.sendBroadcast(intent);
	}

	public void uploadPicture(String kidsKey){
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 2);
		intent.putExtra("kidsKey", kidsKey);
		mContext.sendBroadcast(intent);
	}
	
	public void UploadChildPhoto(String kidsKey){
		final Intent intent = new Intent(KUtil.gContext,AddImageSingleMainActivity.class);
		intent.putExtra("key", kidsKey);
		// Type 1 marks a child photo keyed by the child's key. UploadParentPhoto uses type 2 with
		// the key "0".
		intent.putExtra("type", 1);
		KUtil.gActivity.startActivity(intent);
	}
	
	public void UploadParentPhoto(){
		final Intent intent =  new Intent(KUtil.gContext,AddImageSingleMainActivity.class);
		intent.putExtra("key", "0");
		intent.putExtra("type", 2);
		KUtil.gActivity.startActivity(intent);
	}
	
	
	public void CaptureChildPhoto(String kidsId){
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 3);
		intent.putExtra("kidsId", kidsId);
		mContext.sendBroadcast(intent);
	}
	
	public void ShowKidsPostion(String kidsKey) {
			final Intent intent = new Intent(KUtil.gContext, MapImplAcitvity.class);
			intent.putExtra("kidskey", kidsKey);
			KUtil.gActivity.startActivity(intent);
	}
	
	public void ShowKidsPostion2(String kidsKey,String defaultDate) {
		final Intent intent = new Intent(KUtil.gContext, MapImplAcitvity.class);
		intent.putExtra("kidskey", kidsKey);
		intent.putExtra("datetime", defaultDate);
		KUtil.gActivity.startActivity(intent);
	}
	
	public void ShowKidsPostionEx(String kidsKey,String defaultDate,String posNo) {
		final Intent intent = new Intent(KUtil.gContext, MapImplAcitvity.class);
		intent.putExtra("kidskey", kidsKey);
		intent.putExtra("datetime", defaultDate);
		intent.putExtra("posNo",posNo);
		KUtil.gActivity.startActivity(intent);
	}
	
	public void Addnote(){
		Intent intent = new Intent(KUtil.gContext, AddNoteActivity.class);
		KUtil.gActivity.startActivity(intent);
	}

	public void SwitchToTab(String tabNo){
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 4);
		intent.putExtra("tabNo", tabNo);
		mContext.sendBroadcast(intent);
	}
	
	public void SwitchToTabAndOpen(String tabNo,String url){
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 5);
		intent.putExtra("tabNo", tabNo);
		intent.putExtra("url", url);
		mContext.sendBroadcast(intent);
	}
	
	public void NeedUpdatePage(String tabNo,String page){
		Intent intent = new Intent(Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 6);
		intent.putExtra("tabNo", tabNo);
		intent.putExtra("page", page);
		mContext.sendBroadcast(intent);
	}
	
	public void SetUseLocalPage(String strUse){
	}
	/**
	 * The callback ignores its event, error and data arguments. It always posts to the main
	 * looper, hides the wait dialog, sends the switch to tab "0" and re-initialises HomeWBMgr.
	 */
	public void changeVersion(String version){
		AppInit.ChangeVersion(version, new OnMyEventListener() {
			
			@Override
			public void OnEvent(int event, int error, Object data) {
					new Handler(KUtil.gContext.getMainLooper()).post(new Runnable(){

						@Override
						public void run() {
							WaitDialog.HideWait();
							SwitchToTab("0");
							
							HomeWBMgr.Init(null);
						}
						
					});
			}
		});
		
	}
	
	//弹出日历，供选择时间
	public  String SelectDate(String defaultDate){
		if (calendarWindow == null) {
			calendarWindow = new CalendarPopupWindow(KUtil.gActivity);
			Calendar calendar = Calendar.getInstance();
			calendarWindow.setCurrCalendar(calendar);
		}
		// The x offset lines up the popup's right edge with the window's right edge. The y offset
		// drops it 50dp plus the status bar height below the top of the decor view.
		calendarWindow.showAtLocation(KUtil.gActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
				KUtil.gActivity.getWindow().getDecorView().getWidth()-calendarWindow.getWidth(),
				KUtil.gActivity.getWindow().getDecorView().getTop()+dip2px(KUtil.gActivity, 50)+XueLingBao.getStatusBarHeight());
		return defaultDate;
	}

	/**
	 * Returns defaultDate straight away. The calendar appears later, from the cache or once the
	 * day-data request completes.
	 */
	public  String SelectDate2(String kidkey,String defaultDate){
			getCalendar(kidkey);
			return defaultDate;
	}

	public void ShowComments(String pageNumber, String type, String content) {
		Intent intent = new Intent(
				Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 7);
		intent.putExtra("pageNumber", pageNumber);
		intent.putExtra("type", type);
		intent.putExtra("content", content);
		mContext.sendBroadcast(intent);
	}
	
	public void SetCommentsNickName(String args) {
		Intent intent = new Intent(
				Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 8);
		intent.putExtra("args", args);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Clears the stored credentials, marks the login as unchecked, and commits synchronously
	 * before the shared app state is reset. It then opens the account screen and finishes the
	 * current activity.
	 */
	public void Logout() {
		SharedPreferences mSp = KUtil.gContext.getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = mSp.edit();
		edit.putBoolean("checked", false);
		edit.remove("AccountKey");
		edit.remove("passwd");
		edit.remove("TerminalKey");
		edit.commit();
		XueLingBao.g_workMode = "local";
		AppInit.ClearCookies();
		AppInit.Clear();
		AppInit.instance = null;
		HomeWBMgr.instance = null;
		Activity now = KUtil.gActivity;
		Intent intent = new Intent(KUtil.gActivity, AccountActivity.class);
		KUtil.gActivity.startActivity(intent);
		KUtil.gActivity.finish();
		now.finish();
	}

	public void ShowDialog(String args) {
		Intent intent = new Intent(
				Constants.HomeFragmentReceiverFilter);
		intent.putExtra("what", 9);
		intent.putExtra("args", args);
		mContext.sendBroadcast(intent);
	}
	
	//启动发贴窗口

	public void DoDiscuzPost(String fidStr){
		// A non-numeric fidStr throws NumberFormatException here, on the caller's thread, before
		// any worker starts.
		final int fid = Integer.parseInt(fidStr);
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Runs on a new thread because LoadPostForm performs a blocking network read.
				StartAddNoteActivity(fid);
			}}).start();
	}
	private void StartAddNoteActivity(int fid){
		// Any failure, including the IOException from LoadPostForm, is printed, and the note
		// screen is then not opened.
		try{
			String fname = LoadPostForm(fid);
			Intent intent = new Intent(KUtil.gContext, AddNoteActivity.class);
			intent.putExtra("fid", fid);
			intent.putExtra("fname", fname);
			// Request code 1 identifies this result in the activity's onActivityResult.
			KUtil.gActivity.startActivityForResult(intent,1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	//读取圈子 fid 的发帖表单到 XueLingBao，返回圈子名；AddNoteActivity 选圈子时也调用
	public static String LoadPostForm(int fid) throws IOException{
		// Stores the cookie and the scraped formhash, posttime, hash and uid as static fields on
		// XueLingBao, where the posting code reads them. A missing field is stored as an empty
		// string.
		XueLingBao.cookie=AppInit.GetCookie();
		String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_GET_POSTPARAMS)+fid;
		String html = XueLingBao.commonGet3(KUtil.gContext, url, "0", XueLingBao.cookie);
		XueLingBao.formhash = FindHtmlPostValue(html,"formhash");
		XueLingBao.posttime = FindHtmlPostValue(html,"posttime");
		XueLingBao.hash = FindHtmlPostValue(html,"hash");
		XueLingBao.uid = FindHtmlPostValue(html,"uid");
		return FindHtmlPostValue(html,"quanzi_title");
	}
	//取出 id 或 name 为 key 的表单元素的 value，先按 id 找，再按 name 找
	private static String FindHtmlPostValue(String html,String key){
		String mask = "id=\""+key+"\" value=";
		// lastIndexOf means the last matching element in the page wins. If neither an id nor a
		// name match is found, the result is an empty string.
		int start = html.lastIndexOf(mask);
		if(start<0){
			mask = "name=\""+key+"\" value=";
			start = html.lastIndexOf(mask);
			if(start<0)
				return "";
		}
		start+=mask.length();
		// The element must be closed by "/>" somewhere after the value, or substring throws.
		// Example: "id=\"hash\" value=\"abc\" />" yields "\"abc\" ", which after removing quotes
		// and trimming becomes "abc".
		int end = html.indexOf("/>",start);
		String value=html.substring(start, end).replace("\"", "").trim();
		System.out.println(key+"-----------:" + value);
		return value;
	}
	public void StartActivity(Class<?> cls){
		Intent intent = new Intent(KUtil.gContext, cls);
		KUtil.gActivity.startActivity(intent);
	}
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. At density 2.0, 50dp gives
		// 100.5, which becomes 100.
		return (int) (dpValue * scale + 0.5f);
	}
	
	
	/**
	 * 获取日历数据
	 */
	private void getCalendar(final String kidskey) {
		
		// A cache hit needs the same child and a stored value other than -1 or 0. Otherwise a
		// fresh request is made.
		if(kidskey.equals(currChildKey) && currDataAble!=-1 && currDataAble!=0){
			showCalendar(currDataAble);
		}
		else{
			
			String url = "http://app.example/server/common/doget";
			AsyncHttpClient client = new AsyncHttpClient();
			RequestParams params = new RequestParams();
			params.add("key", XueLingBao.getTerminalKey());
			params.add("subkey", kidskey);
			params.add("cmd", "getdays");
			client.get(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					try {
						JSONObject responseJsonObject = new JSONObject(new String(
								responseBody));

						String error = responseJsonObject.optString("error");
						int date_able=-1;
						// Only an error value of "0" updates the cache. Any other error shows the
						// calendar with -1 and keeps the old cache.
						if ("0".equals(error)) {
							
							date_able=responseJsonObject.getInt("data");
							currChildKey = kidskey;
							currDataAble= date_able;
						}
						
						showCalendar(date_able);
					} catch (JSONException e) {
						e.printStackTrace();
						// Unparsable JSON, or a "data" value that is not an int, still opens the
						// calendar, using -1.
						showCalendar(-1);
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						byte[] responseBody, Throwable error) {
					showCalendar(-1);
				}
			});
		}
		
		
	}

	private void showCalendar(int date_able){
		if (calendarWindow == null) {
			calendarWindow = new CalendarPopupWindow(KUtil.gActivity);
			Calendar calendar = Calendar.getInstance();
			calendarWindow.setCurrCalendar(calendar);
		}
		// Loads the day data before showing, so the popup opens with this date_able value.
		calendarWindow.initHasDataList(KUtil.gActivity, date_able);
		calendarWindow.showAtLocation(KUtil.gActivity.getWindow().getDecorView(), Gravity.NO_GRAVITY,
				KUtil.gActivity.getWindow().getDecorView().getWidth()-calendarWindow.getWidth(),
				KUtil.gActivity.getWindow().getDecorView().getTop()+dip2px(KUtil.gActivity, 50)+XueLingBao.getStatusBarHeight());
		
	}
	
	
	/**
     * 设置值
     */
    public void setItem(String key, String value) {
        // Each storage method does nothing, or returns null or an empty object, while no global
        // activity is set.
        if (KUtil.gActivity != null) {
        	SharedPreferences sp = AppUtil.getSharedPreferences(KUtil.gActivity, Constants.SP_WEB_CACHE_NAME);
        	SharedPreferences.Editor editor = sp.edit();
    		editor.putString(key, value);
    		// commit writes synchronously, so a getItem that follows straight after sees the new
    		// value.
    		editor.commit();
        }
		
    }
    /**
     * 获取值
     */
    public String getItem(String key) {
    	String value = null;
    	if (KUtil.gActivity != null) {
    		SharedPreferences sp = AppUtil.getSharedPreferences(KUtil.gActivity, Constants.SP_WEB_CACHE_NAME);
    		value = sp.getString(key, null);
    		Log.e("getItem", key+" == "+value);
    	}
		
		return value;
    }
    
    /**
     * 清除值
     */
    public void clearItem(String key) {
        if (KUtil.gActivity != null) {
        	SharedPreferences sp = AppUtil.getSharedPreferences(KUtil.gActivity, Constants.SP_WEB_CACHE_NAME);
        	SharedPreferences.Editor editor = sp.edit();
    		editor.remove(key);
    		editor.commit();
        }
		
    }
    /**
     * 清除键名包含 prefix 的值
     */
    public void clearStorage(String prefix) {
        if (KUtil.gActivity != null) {
        	SharedPreferences sp = AppUtil.getSharedPreferences(KUtil.gActivity, Constants.SP_WEB_CACHE_NAME);

			// getAll gives a snapshot, so removing keys through the editor does not disturb this
			// iteration.
			Map<String,?> spValue = sp.getAll(); 
        	SharedPreferences.Editor editor = sp.edit();
        	
			Iterator<String> iterator = spValue.keySet().iterator();
			while (iterator.hasNext()) {
				String keyName = iterator.next();
				// This is a substring match, not a prefix match. The prefix "name" also removes
				// "user_name", and an empty prefix removes every key.
				if (keyName.contains(prefix)) {
					editor.remove(keyName);
				}
			}
			
    		// Every removal is applied together in one commit.
    		editor.commit();
        }
    }
    /**
     * 获取缓存
     */
    public String getStorage(){
    	JSONObject jsonObj = new JSONObject();
        if (KUtil.gActivity != null) {
        	SharedPreferences sp = AppUtil.getSharedPreferences(KUtil.gActivity, Constants.SP_WEB_CACHE_NAME);

			Map<String,?> spValue = sp.getAll(); 
			Iterator<String> iterator = spValue.keySet().iterator();
			
			while (iterator.hasNext()) {
				// A JSONException on one entry is printed and skipped, and the other entries are
				// still added.
				try {
					String keyName = iterator.next();
					jsonObj.put(keyName, spValue.get(keyName));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        }
    	
    	return jsonObj.toString();
    }
}
