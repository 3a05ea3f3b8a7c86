/*
 * Entry screen that decides between login and home. onCreate sets the global contexts and
 * registers the exit receiver, then sends a user who lacks any of the four saved login items to
 * AccountActivity. Otherwise home shows at once after a login, or when HomeWBMgr.instance already
 * exists. If not, the activity is handed to AppInit, and OnEvent, the cookie-load result, later
 * shows home or the relogin dialog.
 */
package com.melvavel.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.android.component.utils.AppUtil;
import com.fenvidex.OnMyEventListener;
import com.quarador.share.KUtil;
import com.quarador.share.SoftUpdate;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeFragmt;
import com.quaderel.parent.HomeWBMgr;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.AutoLoginDialog;
import com.melvavel.login.AccountActivity;

//启动界面及主界面：登录信息不全时进入登录页，否则加载Cookie后显示首页
public class MainActivity extends FragmentActivity implements OnMyEventListener {
	/**
	 * Static reference to the most recently created instance, set in onCreate.
	 */
	public static MainActivity gMainActivity;
	/**
	 * Null until ShowHome; onActivityResult and onBackPressed both check it.
	 */
	HomeFragmt homeFragmt;

	//退出广播，由UserInfoFragment发出
	BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XueLingBao.init(getApplicationContext());
		KUtil.gContext = getApplicationContext();
		KUtil.gActivity = this;
		gMainActivity = this;
		// The action is the package name plus ".exit". It is registered before the early login
		// return, so the unregister in onDestroy always has a matching register.
		registerReceiver(exitReceiver, new IntentFilter(AppUtil.getPackegeName(this) + ".exit"));
		//手机号码的账号，缓存的key，记住密码的状态和终端key，都是必须的
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		// checked defaults to true and rememberPwd to false, so a missing checked passes but a
		// missing rememberPwd sends the user to login. onReLogin sets checked to false, which
		// forces this branch on the next start.
		if (!sp.getBoolean("checked", true) || XueLingBao.getAccountKey() == null
				|| !sp.getBoolean("rememberPwd", false) || XueLingBao.getTerminalKey() == null) {
			startActivity(new Intent(this, AccountActivity.class));
			finish();
			return;
		}
		setContentView(R.layout.layout_mainframe);
		if (getIntent().getBooleanExtra("formLogin", false) || HomeWBMgr.instance != null)
			ShowHome();		//登录时或本进程前次启动时已加载Cookie
		else
			AppInit.SetActivity(this);
		SoftUpdate.InitAutoUpdate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		KUtil.gActivity = this;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	public HomeFragmt getHomeFragmt() {
		return homeFragmt;
	}

	void ShowHome() {
		// The guard makes any second call a no-op, so one HomeFragmt is kept.
		if (homeFragmt != null)
			return;
		homeFragmt = new HomeFragmt();
		homeFragmt.SwitchToThisFragment(this, R.id.main_frame, true);
	}

	//Cookie加载结果
	@Override
	public void OnEvent(int event, int error, Object data) {
		// Hides the wait dialog whatever the outcome.
		WaitDialog.HideWait();
		if (error == 0) {
			ShowHome();
			return;
		}
		AutoLoginDialog.showDialog(this, new AutoLoginDialog.OnOptionsClickListener() {
			@Override
			public void onReLogin() {
				// commit writes checked=false synchronously, so the next onCreate takes the login
				// branch.
				getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit().putBoolean("checked", false).commit();
				startActivity(new Intent(MainActivity.this, AccountActivity.class));
				finish();
			}

			@Override
			public void onExit() {
				finish();
			}
		}, "请重新登录");
	}

	//发帖窗口(WebViewAPI.StartAddNoteActivity，请求码1)返回后刷新发起的页面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK reloads the current WebView; other results change
		// nothing.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && homeFragmt != null)
			homeFragmt.GetCurrWebView().reload();
	}

	//当前页面有历史时后退，否则退出
	@Override
	public void onBackPressed() {
		// true from onBackPressedFragment(false) means the fragment used up the back press.
		if (homeFragmt != null && homeFragmt.onBackPressedFragment(false))
			return;
		super.onBackPressed();
	}
}
