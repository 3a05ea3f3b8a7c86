/*
 * Static helper for the app: it holds the server endpoints, the in-memory monitor flags and timing
 * config, and wraps the "status" and "userinfo" SharedPreferences, device and network queries, and
 * several HTTP calls. init(Context) must run first, because nearly every method reads the stored
 * context. Monitor flags normally go through initStatus (load from "status"), then updateMonitor
 * (refresh from the server), then saveStatus (write back). The terminal and account keys in
 * "userinfo" are attached to the generic get and post requests. clearAccountData and clearData
 * reset this shared state and, for clearData, the app's files.
 */
package com.melvavel.common;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目的一些辅助方法和信息
 */
public class XueLingBao {
	/**
	 * Asset page names for the local mode. getHtmlText can read such pages from assets by file
	 * name.
	 */
	public static final String LOCAL_PAGE_MINE = "mine-index.html";
	public static final String LOCAL_PAGE_CHILD = "index.html";
    
    public static final String STR_TYPE = "parent";
	
        //正式服务器
	public static final String BASE_URL = "http://app.example/XueServer";
	public static final String RES_BASE_URL = "http://app.example/xlbdata/res";

    public static final String URL_REGISTER = "http://app.example/XueServer/Account/RegisterEx";  //注册
	public static final String URL_SEND_SMS = "http://app.example/XueServer/Account/SendSMSCode";  //发送手机验证码

	public static final String URL_ACCOUNT_LOGIN = "http://app.example/XueServer/Account/Login";  //帐号登录
    public static final String URL_ACCOUNT_REGISTER = "http://app.example/XueServer/Account/Register";  //帐号注册
	public static final String URL_ACCOUNT_RESTPASSWORD = "http://app.example/XueServer/Account/resetpassword";  //重置密码
	public static final String URL_AUTO_LOGIN = "http://app.example/XueServer/Next/autologin?key=";  //自动登录
	
	
	/**
	 * Base path for resources; the server-side paths below are all absolute constants and none is
	 * built from BASE_URL at runtime.
	 */
	public static final String RES_URL = "http://app.example/xlbdata/res/android";  //资源URL
	
	public static final String URL_ACCOUNT_UPDATE = "http://app.example/XueServer/Account/updateaccount";  //更改主账号设置
	public static final String URL_DO_GET = "http://app.example/XueServer/common/doget";  //GET形式通用接口
	public static final String URL_DO_POST = "http://app.example/XueServer/common/dopost";   //POST形式通用接口
	
	public static final String URL_LOCATION_UPLOAD = "http://app.example/XueServer/UserTrail/Upload";  //上传位置接口
	public static final String URL_CHILD_UPDATE = "http://app.example/XueServer/Kids/Update";  //修改小孩接口
	public static final String URL_USER_BIND = "http://app.example/XueServer/User/Bind";  //用户绑定/解绑接口
	public static final String URL_USER_LIST = "http://app.example/XueServer/User/List";  //用户列表接口
	public static final String URL_FILE_UPLOAD = "http://app.example/XueServer/File/Upload";  //图像文件上传接口
	public static final String URL_UPLOAD_SERVLET = "http://app.example/XueServer/UploadServlet";  //图像文件上传接口
	public static final String URL_DOWNLOAD_SERVLET = "http://app.example/XueServer/DownServlet";  //图像文件下载接口
	public static final String URL_KIDS_LIST = "http://app.example/XueServer/Kids/List";  //小孩列表接口
	public static final String RES_KIDSPHOTO_URL = "http://app.example/xlbdata/kids/";  //学生头像资源URL
    /**
     * Process-wide mode flag; it is a plain mutable static, so every reader sees the last
     * assignment.
     */
    public static String g_workMode = "local"; //local，browser
       
    /**
     * In-memory monitor switches, held as 0/1 ints. initStatus fills them from the "status"
     * preferences and saveStatus writes them back; updateMonitor overwrites TIME, DATA and the
     * three per-feature switches.
     */
    public static class Monitor{
		public static int sum = 0;    		//是否监控总开关
		public static int WEBMON = 1;		//是否监控网页
		public static int APPMON = 1;	    //是否监控应用
		public static int MAP = 1;		    //是否监控电子围栏
		public static int TIME = 0;		    //是否监控使用时间
		/**
		 * Holds the raw server "data" JSON text after updateMonitor has swapped single quotes for
		 * double quotes, so it can be parsed again later.
		 */
		public static String DATA = "";	    //使用时间控制变量
		public static long SCREENONTIME = 0;	    //亮屏时间
	}
        
	
	/**
	 * Runtime intervals and the server build number, shared statically. Nothing here assigns them,
	 * so each reads as 0 until set elsewhere.
	 */
	public static class Config{
		public static long loc_time; //位置请求间隔
		public static long loc_report; //位置上报间隔
		public static long update_time; //自动检测更新间隔
		public static long dat_time; //上报设备信息间隔
		public static long info_time; //上传系统用量信息间隔
		public static long option_time; //上传使用时间检测间隔
		public static long heart_lanwifi; //局域网心跳间隔
		public static long heart_3g; //GPRS网络心跳间隔
		public static int build;		//服务器版本VersionCode
	}
    
   /**
    * Cache for getMode: -1 means "not loaded yet". clearAccountData resets it so the next call
    * reads preferences again.
    */
   private static int mode = -1;
   
   public static int task = 0; //历史任务ID
   
   /**
    * Session values kept in memory only. httppostFile sends hash; the others are plain statics for
    * callers to set and read.
    */
   public static String cookie = "";
   
   public static String formhash = "";
   public static String posttime = "";
   
   public static String hash = "";
   
   public static String uid = "";
   


	
	/**
	 * Copies the "status" preferences into Monitor, using the same defaults Monitor starts with,
	 * so an empty store leaves the switches unchanged.
	 */
	public static void initStatus(){
		//初始化监控变量
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		XueLingBao.Monitor.sum = settings.getInt("Monitor_sum", 0);
		XueLingBao.Monitor.WEBMON = settings.getInt("Monitor_WEBMON", 1);
		XueLingBao.Monitor.APPMON = settings.getInt("Monitor_APPMON", 1);
		XueLingBao.Monitor.MAP = settings.getInt("Monitor_MAP", 1);
		XueLingBao.Monitor.TIME = settings.getInt("Monitor_TIME", 0);

		XueLingBao.Monitor.DATA = settings.getString("Monitor_DATA", "");
		// ScreenOntime is stored as a string and parsed. A non-numeric stored value throws
		// NumberFormatException here, and saveStatus does not write this key.
		XueLingBao.Monitor.SCREENONTIME = Long.parseLong(settings.getString("ScreenOntime", "0"));
	}
	
	/**
	 * Persists only the five switches and DATA; SCREENONTIME is not saved by this method. commit()
	 * writes synchronously, so the values are on disk when it returns.
	 */
	public static void saveStatus(){
		//保存监控变量
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putInt("Monitor_sum", Monitor.sum);
		editor.putInt("Monitor_WEBMON", Monitor.WEBMON);
		editor.putInt("Monitor_APPMON", Monitor.APPMON);
		editor.putInt("Monitor_MAP", Monitor.MAP);
		editor.putInt("Monitor_TIME", Monitor.TIME);
		editor.putString("Monitor_DATA", Monitor.DATA);
		editor.commit();
	}
	
	/**
	 * Resets the screen-time calculation markers (two booleans, an accumulator and eight counters)
	 * to false/0 in one commit, so a later computation starts from zero.
	 */
	public static void initScreenLockTime(){
		//初始化计算条件
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("Monitor_TIME_1",false);
		editor.putBoolean("Monitor_TIME_2", false);
		editor.putInt("Monitor_TIME_ADD", 0);
		editor.putInt("Monitor_TIME_T1510", 0);
		editor.putInt("Monitor_TIME_T1511", 0);
		editor.putInt("Monitor_TIME_T1520", 0);
		editor.putInt("Monitor_TIME_T1521", 0);
		editor.putInt("Monitor_TIME_T6710", 0);
		editor.putInt("Monitor_TIME_T6711", 0);
		editor.putInt("Monitor_TIME_T6720", 0);
		editor.putInt("Monitor_TIME_T6721", 0);
		editor.commit();
	}
	/**
	 * Reads the same string-encoded key as initStatus, without touching Monitor.SCREENONTIME.
	 */
	public static long getScreenOntime(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		long temp=Long.parseLong(settings.getString("ScreenOntime", "0"));		
		return temp;
	}
	public static void saveIsScreenOn(boolean isScreenOn){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("isScreenOn", isScreenOn);
		editor.commit();	
		
	}
	public static boolean getIsScreenOn(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		boolean temp=settings.getBoolean("isScreenOn", false);		
		return temp;
	}
	
	public static void saveLastCountDeviceTime(long CountDeviceTime){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("lastCountDeviceTime", CountDeviceTime);
		editor.commit();	
		
	}
	public static long getLastCountDeviceTime(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		// When nothing has been saved, this returns the current time, so a caller computing "now
		// minus last" gets about 0 rather than the whole epoch.
		long lastCountDeviceTime=settings.getLong("lastCountDeviceTime", System.currentTimeMillis());		
		return lastCountDeviceTime;
	}	
      
	public static void saveLastAppUpload(long appuploadtime){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("lastAppupload", appuploadtime);
		editor.commit();	
		
	}
	public static long getLastAppUpload(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		// Defaults to 0, so before the first save any elapsed-time check against this value sees a
		// very large gap.
		long lastAppUpload=settings.getLong("lastAppupload", 0);		
		return lastAppUpload;
	}	
	/**
	 * The preference key includes a trailing space; geadjustDelta reads the identical string, so
	 * both must change together.
	 */
	public static void saveadjustDelta(long adjustDelta){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("adjustDelta ", adjustDelta);
		editor.commit();	
		
	}
	public static long geadjustDelta(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		long adjustDelta=settings.getLong("adjustDelta ", 0);		
		return adjustDelta;
	}
	public static void saveDifftime(long difftime){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putLong("diffTime ", difftime);
		editor.commit();	
		
	}
	/**
	 * Returns -1 when no value has been stored, which lets callers tell "never set" from a real 0
	 * difference. The key again carries a trailing space and must match saveDifftime.
	 */
	public static long getDifftime(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		long difftime=settings.getLong("diffTime ", -1);		
		return difftime;
	}
	
	public static void saveClickMissWindow(boolean clickMissWindow){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=settings.edit();
		editor.putBoolean("ClickMissWindow ", clickMissWindow);
		editor.commit();	
		
	}
	public static boolean getClickMissWindow(){
		SharedPreferences settings= mContext.getSharedPreferences("status",Context.MODE_PRIVATE);
		boolean ClickMissWindow=settings.getBoolean("ClickMissWindow ", false);		
		return ClickMissWindow;
	}	
	
	
	/**
	 * 更新监控设置
	 */
	public static void updateMonitor() {
		CustomLog.e("XueLingBao", "更新监控设置");
		// The terminal key goes both in the query string and as "subkey" in the body. If no key is
		// stored, getTerminalKey returns null and the text "null" is concatenated into both.
		String url =URL_DO_POST+"?key="+getTerminalKey();

		String json = "{\"subkey\":\""+getTerminalKey()+"\",\"cmd\":\"monitorget\",\"info\":\"\",\"data\":\"\"}";
		try {
			HttpResponse resp = HttpUtils.postString(url, json,"application/json", null, null);
			HttpEntity entity = resp.getEntity();
			String cont = EntityUtils.toString(entity);
			CustomLog.d("XueLingBao", "更新监控设置返回值："+cont);
			JSONObject jsonBody = new JSONObject(cont);
			// getString throws when "data" is absent. The catch below then logs it and every
			// Monitor field stays as it was.
			String data = jsonBody.getString("data");
			// Server data may use single quotes; swapping them to double quotes makes it parseable
			// by JSONObject. For example {'time':'1'} becomes {"time":"1"}.
			data=data.replace('\'', '"');
			// Skips the update when data is empty or the literal string "null", which a JSON null
			// field turns into.
			if (!TextUtils.isEmpty(data)&&!"null".equals(data) )
				{
					JSONObject jsonData = new JSONObject(data);
					String time = jsonData.getString("time");
					
					// When time is "1", the t15, t67, today and todayset entries must exist; any
					// missing one throws, and the catch then leaves the Monitor fields untouched.
					if (time.equals("1")) {
						JSONArray t15 = jsonData.getJSONArray("t15");
						JSONArray t67 = jsonData.getJSONArray("t67");
						int min = t15.getInt(0);//以下三步用于调试计算监控时间
						CustomLog.d("XueLingBao", "更新监控设置"+t15.toString());
						String today = jsonData.getString("today");	
						JSONArray todayset = jsonData.getJSONArray("todayset");	
					}
							
					// parseInt requires time to be an integer string. The result is applied only
					// in memory, so saveStatus must run to persist it.
					XueLingBao.Monitor.TIME = Integer.parseInt(time);
					XueLingBao.Monitor.DATA = data;
					 //TODO:接下来几个值是否从后台获取？
					XueLingBao.Monitor.WEBMON = 1;
					XueLingBao.Monitor.APPMON = 1;
					XueLingBao.Monitor.MAP = 1;				
					
				}				 			 						
			
		} catch (Exception e) {
			CustomLog.e("XueLingBao", "更新监控设置", e);
		} 
	}
	public static void updateRunConfig(){
	 }
	 
	
	
	/**
	 * Returns null when no account key is stored; hasAccountKey relies on that null.
	 */
	public static String getAccountKey()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("AccountKey",null);
		return result;
	}
	
	public static boolean hasAccountKey()
	{
		return getAccountKey()!=null;
	}
	
	/**
	 * Null when absent. The HTTP helpers below pass this straight into request parameters.
	 */
	public static String getTerminalKey()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("TerminalKey",null);
		return result;
	}
	public static String getCentX()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("CentX",null);
		return result;
	}
	public static String getCentY()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("CentY",null);
		return result;
	}
	 
	/**
	 * Takes its own Context, so it works before init. A stored value of -1 (or none) leaves the
	 * cache at -1, and the preferences are then read again on every call.
	 */
	public static int getMode(Context ctx)
	{
		if(mode==-1)
		{
			SharedPreferences settings= ctx.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
			mode= settings.getInt("mode",-1);
		}
		return mode;
	}
	/**
	 * Reads a stored flag and does not probe the network; networkConnected does the live check.
	 */
	public static boolean getNetwork()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		boolean result= settings.getBoolean("netWorkOk",false);
		return result;
	}
	/**
	 * Cached screen size in pixels. 0 or less means unknown, and the getters then refresh both
	 * values through updateScreentSize.
	 */
	public static int screen_wdith;
    public static int screen_height;
    public static int getScreenWidth(){
    	if(screen_wdith<=0){
    		updateScreentSize();
    	}
    	return screen_wdith;
    }
    public static int getScreenHeight(){
    	if(screen_height<=0){
    		updateScreentSize();
    	}
    	return screen_height;
    }
    
    @SuppressLint("NewApi")
	public static void updateScreentSize(){
    	
    	WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		// From API 13, Display.getSize is used; older devices use the older getWidth/getHeight
		// calls. Both give the default display's size.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point p=new Point();
			display.getSize(p);
			screen_height=p.y;
			screen_wdith=p.x;
		}
		else
		{
			screen_height=display.getHeight();
			screen_wdith=display.getWidth();
		}
    }
    
    /**
     * True for URLs under the server base, the bundled asset folder, or the app's internal or
     * external data directories. It returns false for null.
     */
    public static boolean isAppUrl(String url)
	{
		boolean flag=false;
		if(url!=null)
		{
			String localUrl1 = "file:///data/data/"+mContext.getPackageName();
			String localUrl2 = "file://"+Environment.getExternalStorageDirectory()+ "/Android/data/"+mContext.getPackageName();
			if(url.startsWith(BASE_URL)||url.startsWith("file:///android_asset")||url.startsWith(localUrl1)||url.startsWith(localUrl2))
			{
				flag=true;
			}
		}
		return flag;
	}
    
    /** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static  int dip2px( float dpValue) {  
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 10dp gives
        // 15.5 and returns 15; 11dp gives 17.0 and returns 17.
        final float scale =mContext.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }  
    public static int px2dip(float pxValue) {  
        // The inverse conversion with the same rounding: at density 1.5, 15px gives 10.5 and
        // returns 10.
        final float scale = mContext.getResources().getDisplayMetrics().density;  
        return (int) (pxValue / scale + 0.5f);  
    }

    /**
     * Shared context used by almost every method; it stays null until init is called.
     */
    private static Context mContext;
    private XueLingBao()
    {
    	
    }
    /**
     * Rejects null right away, so a missing context fails here and not later inside some other
     * helper.
     */
    public static void init(Context ctx)
    {
    	if(ctx==null)
    	{
    		throw new NullPointerException();
    	}
    	mContext=ctx;
    }
    /**
     * Looks up the internal status_bar_height dimen by reflection. Any failure (class, field or
     * resource missing) is swallowed, and the method returns 0.
     */
    public static int getStatusBarHeight() { 
        int result = 0;
        try
        {
	        Class<?> clazzOne = Class .forName("com.android.internal.R$dimen");   
	        Field fieldOne = clazzOne.getField("status_bar_height"); 
	        int resId=fieldOne.getInt(clazzOne);
	        result=mContext.getResources().getDimensionPixelSize(resId);
        }
        catch(Exception e)
        {
        	
        }
        return result;
    } 
    
  //正则判断输入手机号
  	public static boolean likePhoneNumber(String phoneNumber)
  	{
  		if(TextUtils.isEmpty(phoneNumber))
  		{
  			return false;
  		}
  		// Accepts an optional +86 or 86 prefix followed by an 11-digit number starting with 1.
  		// "12345678901" and "+8612345678901" match; a 10-digit number or "+112345678901" does not.
  		String regExp = "^((\\+86)|(86))?(1)\\d{10}$";
  	    return phoneNumber.matches(regExp);
  	}
  	
  	/**
  	 * Tries the telephony device id first and falls back to the Wi-Fi MAC address with its colons
  	 * removed. Either source can leave the result null.
  	 */
  	public static String getDeviceId()
	{
		String deviceId=null;
		TelephonyManager mTelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE); 
		deviceId = mTelephonyMgr.getDeviceId(); 
		if(deviceId==null)
		{
			WifiManager wifiManager =  (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			deviceId=wifiInfo.getMacAddress();
			if(deviceId!=null)
			{
				deviceId=deviceId.replace(":", "");
			}
		}
		return deviceId;
	}
	
	public static String getPassword()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("passwd","");
		return result;
	}
	
	
	public static String getPhoneNumber()
	{
		SharedPreferences settings= mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE);
		String result= settings.getString("phone_number","");
		return result;
	}
    /**
     * Deletes depth-first, so a directory's children are removed before the directory itself; a
     * directory that still holds anything cannot be deleted.
     */
    public static void deleteDir(File file)  
    {  
        if(!file.exists()){
            return;
        }  
        //判断是否为文件夹
        if(file.isFile()){  
            //删除文件
            file.delete();  
        }else if(file.isDirectory()){  
            //删除文件夹内所有子文件 
            File[] files = file.listFiles();  
            // listFiles() returns null for an unreadable directory, and the loop then throws
            // NullPointerException.
            for(int i=0; i<files.length; i++){  
                //递归 
                deleteDir(files[i]);  
            }  
        }  
        //删除文件夹 
        file.delete();  
    }  
    
    /**
     * True if any network of type Wi-Fi is connected; a connected mobile link alone gives false.
     */
    public static boolean isWifi()
	{
		 ConnectivityManager cwjManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		 NetworkInfo[] networkInfo = cwjManager.getAllNetworkInfo();
		 for(int i=0;i<networkInfo.length;i++)
		 {
			 NetworkInfo mWiFiNetWorkInfo =  networkInfo[i];
			 if(mWiFiNetWorkInfo.getType()==ConnectivityManager.TYPE_WIFI)
			 {
				 if(mWiFiNetWorkInfo.isConnected())
				 {
					 return true;
				 }
			 }
			 
		 }
		 return false;
	}
    
    /**
     * True as soon as any network is both connected and available, whatever its type.
     */
    public static boolean networkConnected()
	{
		boolean ret=false;
		 ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo[] networkInfos = connectivity.getAllNetworkInfo();
		 
		 for (int i = 0; i < networkInfos.length; i++) {
			NetworkInfo networkInfo =networkInfos[i];
			if(networkInfo.isConnected()&&networkInfo.isAvailable())
			{
				ret= true;
				break;
			}
		}
		
		 return ret;
	}
    
    @SuppressLint("NewApi") 
	public static boolean isScreenOn() 
    {
    	 PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
    	 // From API 20, isInteractive is preferred. If that call fails, or on older APIs, the
    	 // older isScreenOn is used instead.
    	 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) 
    	 {
	    	 try 
	    	 {
	    		 return pm.isInteractive();
	    	 } 
	    	 catch(Exception ex) 
	    	 {
	    		 return pm.isScreenOn();
	    	 }
    	 } 
    	 else
    	 {
    		 return pm.isScreenOn();
    	 }
    }

	/**
	 * Wipes both preference stores and resets the cached mode and task id, so the next getMode
	 * call re-reads storage.
	 */
	public static void clearAccountData()
	{
		SharedPreferences.Editor mEdit=mContext.getSharedPreferences("status",Context.MODE_PRIVATE).edit();
		mEdit.clear();
		mEdit.commit();
		
		mEdit=XueLingBao.mContext.getSharedPreferences("userinfo",Context.MODE_PRIVATE).edit();
		mEdit.clear();
		mEdit.commit();
		
		mode=-1;
		task=0;
		
	}
    
	/**
	 * Clears the preferences first, then deletes every collected file under the app data directory
	 * except paths containing "/lib".
	 */
	public static void clearData()
    {
    	clearAccountData();
    	List<File> files=new ArrayList<File>();
    	File dataDir=mContext.getFilesDir().getParentFile();
    	// The list is in post-order (children before parents), so each directory has already been
    	// emptied when its delete call comes.
    	listFiles(dataDir,files);
    	int count=files.size();
    	File tmpFile=null;
    	for(int i=0;i<count;i++)
    	{
    		tmpFile=files.get(i);
    		if(!tmpFile.toString().contains("/lib"))
    		{
    			tmpFile.delete();
    		}
    	}
    }
    /**
     * Collects the file tree under file into mList, children first. Each non-root entry is added
     * twice, once by its own recursive call and once in the loop below; the root is added once.
     */
    public static void listFiles(File file,List<File> mList)
    {
    	if(file==null||mList==null)
    	{
    		return;
    	}
    	if(file.isDirectory())
    	{
    		File[] subFiles=file.listFiles();
    		for(int i=0;i<subFiles.length;i++)
    		{
    			listFiles(subFiles[i], mList);
    			mList.add(subFiles[i]);
    		}
    	}
    	mList.add(file);
    }
    
   
	
	 /**
	  * Sends cmd and data as GET parameters along with the terminal key. It returns the parsed
	  * body only when its "error" field is the string "0". A non-200 status, a non-zero error or
	  * malformed JSON gives null, while network failures throw IOException.
	  */
	 public static JSONObject commonGet(Context context,String cmd,String data) throws IOException
	 {
		 RequestParams params = new RequestParams();
		 params.add("key", getTerminalKey());
		 params.add("subkey", getTerminalKey());
		 params.add("cmd", cmd);
		 params.add("data", data);
	     
		String url=URL_DO_GET;
		HttpResponse resp = HttpUtils.get(url, params, null);
		int code = resp.getStatusLine().getStatusCode();
		if (code==HttpStatus.SC_OK)
		{
			HttpEntity entity = resp.getEntity();
			String content = EntityUtils.toString(entity);
			
			if (content!=null) {
			    System.out.println("content:" + content);
			    try {
			    	// replaceAll swaps every single quote for a double quote, including any inside
			    	// values, so that single-quoted server JSON parses.
			    	JSONObject jsonData=new JSONObject(content.replaceAll("'", "\""));
			    	String error = jsonData.optString("error");
			    	if ("0".equals(error))
			    		return jsonData;
			    	else{
			    		CustomLog.e("XueLingBao", "返回错误值："+error+" "+jsonData.optString("message"));
			    	    return null;
			    	}
				} catch (JSONException e) {
					CustomLog.e("XueLingBao", "JSONException"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return null;
	
	}
	
	 /**
	  * Same request and result rules as commonGet, but it parses the body as-is, without swapping
	  * quotes, for responses that are already valid JSON.
	  */
	 public static JSONObject commonGet2(Context context,String cmd,String data) throws IOException
	 {
		 RequestParams params = new RequestParams();
		 params.add("key", getTerminalKey());
		 params.add("subkey", getTerminalKey());
		 params.add("cmd", cmd);
		 params.add("data", data);
	     
		String url=URL_DO_GET;
		HttpResponse resp = HttpUtils.get(url, params, null);
		int code = resp.getStatusLine().getStatusCode();
		if (code==HttpStatus.SC_OK)
		{
			HttpEntity entity = resp.getEntity();
			String content = EntityUtils.toString(entity);
			
			if (content!=null) {
			    System.out.println("content:" + content);
			    try {
			    	JSONObject jsonData=new JSONObject(content);
			    	String error = jsonData.optString("error");
			    	if ("0".equals(error))
			    		return jsonData;
			    	else{
			    		CustomLog.e("XueLingBao", "返回错误值："+error+" "+jsonData.optString("message"));
			    	    return null;
			    	}
				} catch (JSONException e) {
					CustomLog.e("XueLingBao", "JSONException"+e.getMessage());
					e.printStackTrace();
				}
			}
		}
		return null;
	
	}
	 
    /**
     * Plain GET with the given cookie header. It returns the UTF-8 body only on 200 and null
     * otherwise. A fresh client is created and shut down on each call.
     */
    public static String commonGet3(Context context,String url,String fid,String cookie) throws IOException
    {
		HttpGet httpRequest =new HttpGet(url);
		
		httpRequest.setHeader("Cookie", cookie);
		
		HttpClient httpclient = new DefaultHttpClient();
        HttpResponse httpResponse = httpclient.execute(httpRequest);
        String content=null;
        if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
        {
            content=EntityUtils.toString(httpResponse.getEntity(),"UTF-8");
        }
        httpclient.getConnectionManager().shutdown();
     
        return content;
    }
     
      
    /**
     * Unlike updateMonitor, the body is built with JSONObject, so str is escaped as a JSON string
     * value. It returns true only for a 200 response whose error field is 0.
     */
    public static boolean postMonitorset(String str)
    {
    	boolean flag=false;
    	JSONObject jsonBody = null;
    	
		try {
			String terminalKey=getTerminalKey();
			String url=URL_DO_POST+"?key="+terminalKey;
			
			jsonBody = new JSONObject();
			jsonBody.put("subkey", terminalKey);
			jsonBody.put("cmd", "monitorset");
			jsonBody.put("info", "");
			jsonBody.put("data", str);
			
			
			HttpResponse resp = HttpUtils.postString(url,jsonBody.toString(),"application/json", null,null);
			int code = resp.getStatusLine().getStatusCode();
			if (code==HttpStatus.SC_OK)
			{
				HttpEntity entity = resp.getEntity();
				String content = EntityUtils.toString(entity);
				CustomLog.e("postMonitorset", content);
				jsonBody = new JSONObject(content);
				// optInt yields 0 when "error" is absent, so a 200 response without that field
				// also counts as success.
				int error = jsonBody.optInt("error");
				if (error ==0) 
				{
					flag=true;
				}
				else
				{
					CustomLog.e("postMonitorset", jsonBody.getString("message"));
				}
				
			}
			
		} catch (JSONException e) {
			CustomLog.e("postMonitorset", "获取任务列表 JSONException "+e.getMessage());
			e.printStackTrace();
		}catch (IOException e) {
			CustomLog.e("postMonitorset", "获取任务列表 IOException "+e.getMessage());
			e.printStackTrace();
		}
		return flag;
    }
    
    /**
     * Posts formhash and posttime as a URL-encoded form with the given cookie, and returns the
     * response body whatever the status code. It returns null when an exception is thrown.
     */
    public static String httppostNewNote(String formhash,String posttime,String cookie,List<String> imgid,String url)
	{
    	BasicNameValuePair formhash1 = new BasicNameValuePair("formhash",formhash);
    	BasicNameValuePair posttime1 = new BasicNameValuePair("posttime",posttime);
    	String url_last = url;
    	// Adds one empty description parameter per image id, with the brackets already
    	// percent-encoded. For id "76" this appends "&attachnew%5B76%5D%5Bdescription%5D=", so url
    	// must already contain a query string.
    	for(int i=0;i<imgid.size();i++)
    	{
    		url_last = url_last+"&attachnew%5B"+imgid.get(i)+"%5D%5Bdescription%5D=";//&attachnew%5B76%5D%5Bdescription%5D=
    	}
    	
    	List<NameValuePair> pairs = new ArrayList<NameValuePair>();
    	pairs.add(formhash1);
    	pairs.add(posttime1);
    	
    	HttpEntity httpentity;
		try {
			httpentity = new UrlEncodedFormEntity(pairs);
			HttpPost httpPost = new HttpPost(url_last); 
			
			httpPost.setHeader("Cookie", cookie);//cookie
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			httpPost.setHeader("Accept", "application/xml, text/xml, */*; q=0.01");
			
			httpPost.setEntity(httpentity);
			HttpClient client = new DefaultHttpClient();
			HttpResponse resp = client.execute(httpPost);
			int code = resp.getStatusLine().getStatusCode();
			System.out.println("content:" + code);
			HttpEntity entity = resp.getEntity();
			String content = EntityUtils.toString(entity);
			System.out.println("content:" + content);
			return content;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return null;	
	}
    
    
    
    /**
     * Multipart upload of one file, plus uid and hash fields. It returns the body on 200 and null
     * otherwise. IO errors propagate to the caller.
     */
    public static String httppostFile(String Cookie,File file,List<String> filename,String url_load) throws ClientProtocolException, IOException
    {
    	DefaultHttpClient client=new DefaultHttpClient();
    	HttpPost httpPost=new HttpPost(url_load);
    	MultipartEntityBuilder me=MultipartEntityBuilder.create();
		me.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

		// The loop body runs once, so only filename.get(0) is used as the file part name; an empty
		// list throws IndexOutOfBoundsException.
		for(int i=0;i<1;i++)
		{		
			me.addBinaryBody("Filedata", file, ContentType.APPLICATION_OCTET_STREAM, filename.get(i));
		}
    	// uid is characters 10 through 17 of the account key, with leading zeros removed. If that
    	// slice is "00012345", the field sent is "12345". A missing key or one shorter than 18
    	// characters throws.
    	String uid_str = XueLingBao.getAccountKey().substring(10, 18);	
		uid_str = uid_str.replaceFirst("^0*", "");
		me.addTextBody("uid", uid_str);
		
		me.addTextBody("hash", XueLingBao.hash);
		// These three are added as form fields in the multipart body, not as HTTP headers.
		me.addTextBody("content-type","multipart/form-data");
		me.addTextBody("Accept","*/*");
		me.addTextBody("Cookie", Cookie);
	    
		HttpEntity he=me.build();
	    httpPost.setEntity(he);
		HttpResponse resp = client.execute(httpPost);
		 String content=null;
		 if(resp.getStatusLine().getStatusCode()==HttpStatus.SC_OK)
	        {
			 content=EntityUtils.toString(resp.getEntity());
			 System.out.println("content:" + content);
			 
	        }
		client.getConnectionManager().shutdown();
		return content;
	
    }
 
 
	
	/**
	 * Result cached in isMiui: -1 unknown, 1 yes, 0 no. It returns true when the getprop output,
	 * newlines removed, parses as an integer. Empty output (read returns -1), a non-number or an
	 * exec failure all give false.
	 */
	public static boolean isMiui()
	{
		if(isMiui==-1)
		{
			try {
				java.lang.Process process = Runtime.getRuntime().exec("getprop ro.miui.ui.version.code");
				InputStream in=process.getInputStream();
				byte[] buffers=new byte[32];
				int resultCount=in.read(buffers);
				in.close();
				process.destroy();
				String str=new String(buffers,0,resultCount).replace("\n", "");
				Integer.parseInt(str);
				isMiui= 1;
			} catch (Exception e) {
				isMiui= 0;
			}
		}
		if(isMiui==1)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public static int isMiui=-1;
	@SuppressLint("NewApi")
	public static void setWifiDormancyEnable(boolean value)
	{
		// Backs up and restores the Wi-Fi sleep policy. Calling it with true saves the current
		// system value into the "wifiSetting" preferences, and calling it with false writes that
		// saved value (0 if none) back to system settings.
		String name=android.provider.Settings.System.WIFI_SLEEP_POLICY;
		SharedPreferences sp=XueLingBao.mContext.getSharedPreferences("wifiSetting",Context.MODE_PRIVATE);
		ContentResolver cr=XueLingBao.mContext.getContentResolver();
		if(value)
		{
			int mValue= android.provider.Settings.System.getInt(cr, name, 0);
			sp.edit().putInt(name, mValue).apply();
		}
		else
		{
			int temp=sp.getInt(name, 0);
			android.provider.Settings.System.putInt(cr, name, temp);
		}
	}
	
	  /**
	   * Reads a whole asset as UTF-8 and returns "" if opening or reading fails. The buffer size
	   * comes from available(), so the content must be fully available in one read.
	   */
	  public static String getHtmlText(String filename){
		  String Result = "";
	        try { //读取assets内容
	        InputStream in = XueLingBao.mContext.getResources().getAssets().open(filename) ;
	        int length = in.available();
	        byte [] buffer = new byte[length];
	        in.read(buffer);
	        in.close();
	        Result = EncodingUtils.getString(buffer,"utf-8");
	        System.out.println("html:" + Result);
	        }catch(Exception e){
	        e.printStackTrace();
	        }
	        return Result;  
	  
	  }
	
/**
 * Sends a body-less POST and returns the response text, one "\n" after each line. A connection
 * failure returns the error string with the exception text. A failure while reading keeps the
 * preset "Fail to convert net stream!" message.
 */
public static String posturl(String url)
    {

		   String result = "";
		   InputStream is;
		  try{
		                HttpClient httpclient = new DefaultHttpClient();  
		                HttpPost httppost = new HttpPost(url);  
		               
		                HttpResponse response = httpclient.execute(httppost);  
		                HttpEntity entity = response.getEntity();           
		                is = entity.getContent();     
		                result = "Fail to convert net stream!";
		              
		  }
		  catch(Exception e){
		         result = "Fail to establish http connection!" + e.toString();
		        return result;
		  }
		 
		  try{                       
		      BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        // readLine drops the line terminators, so appending "\n" rebuilds the text with
		        // uniform newlines. A body with no trailing newline still ends in one.
		        while ((line = reader.readLine()) != null) {
		        	sb.append(line + "\n");
		        }
		        is.close();
		        result = sb.toString();
		    }
		    catch(Exception e){
		       
		        try {
		            is.close();
		        } catch (IOException e1) {
		        }
		    }
		    return result;

    }     
   
	
	
	
}
