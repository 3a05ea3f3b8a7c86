/*
 * Entry screen for account flows: it picks a fragment from the intent action (change password,
 * change phone number, user info). With no action it either opens the login fragment or goes
 * straight to MainActivity, based on stored keys and the "userinfo" preferences. A receiver for
 * the package name plus ".exit" finishes the activity, and it is unregistered in onDestroy.
 * g_blFromInit records a launch without an action, so back on an empty back stack ends the
 * process.
 */
package com.melvavel.login;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.component.utils.AppUtil;
import com.quarador.share.KUtil;
import com.umeng.analytics.MobclickAgent;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

@SuppressLint("NewApi")
public class AccountActivity extends FragmentActivity{

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		KUtil.gActivity = this;
		setContentView(R.layout.layout_account_activity);
		registerReceiver(exitReceiver, new IntentFilter(AppUtil.getPackegeName(this) + ".exit"));
		String key = XueLingBao.getAccountKey();
		String sCkey =XueLingBao.getTerminalKey();
//		手机号码的账号，缓存的key，和记住密码的状态，这些都是必须的，
		boolean blRemberPwd =getSharedPreferences("userinfo",Context.MODE_PRIVATE).getBoolean("rememberPwd", false); 
		boolean blChecked =getSharedPreferences("userinfo",Context.MODE_PRIVATE).getBoolean("checked", true); 
		String sAction=getIntent().getAction();
		Fragment fragment=null;
		if(null!=sAction){
			if("changePasswd".equals(sAction)){
				fragment= new ChangePasswordFragment();
			}else if("changePhoneNumber".equals(sAction)){
				fragment= new ChangePhoneNubmerFragment();
			}else if("userGuide".equals(sAction)){
				fragment= new UserInfoFragment();
			}			
		}
		// True only when no action matched, meaning the activity was opened as the app's initial
		// login gate.
		g_blFromInit=null==fragment;
		if(null==fragment){//还未找到呢？
			// The login screen is shown if "checked" is false, "rememberPwd" is false, or either
			// key is null. Example: both keys present but rememberPwd false still gives
			// LoginFragment.
			if(!blChecked||(null==key ||!blRemberPwd ||sCkey==null)){//信息不全，进入登录页
				fragment= new LoginFragment();
			}else{//信息齐全，进入主界面
				startActivity(new Intent(this, MainActivity.class));
				finish();
				// Returning skips the fragment commit, which would otherwise get a null fragment;
				// onDestroy still unregisters the receiver.
				return;
			}
		}
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.account_fragment, fragment)
			.commit();
		
	}
	
	
	
	/**
	 * Static, so it keeps the value from the most recent onCreate of this activity.
	 */
	public static boolean g_blFromInit=false;
	
	//退出广播，由UserInfoFragment发出
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reports the session start and end to the analytics library in step with the activity
		// lifecycle.
		MobclickAgent.onResume(this);
	}
	   
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public void onBackPressed() {
		// Ends the process only at the bottom of the back stack in the initial flow; screens
		// opened by an action just close.
		if(g_blFromInit && getSupportFragmentManager().getBackStackEntryCount()==0){
			System.exit(0);
		}else{
			super.onBackPressed();
		}
	}
	
}
