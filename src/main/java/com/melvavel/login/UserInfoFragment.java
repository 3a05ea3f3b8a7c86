/*
 * Collects and submits the parent's and the child's profile: the parent's nickname, sex and age,
 * and the child's nickname, sex and grade. onCreateView builds the form with submit disabled. If a
 * cookie is available it starts two requests at once: initNickName fetches the parent nickname,
 * and getChildId finds the child's id on a worker thread. Otherwise it first loads a web page to
 * obtain the cookie. Whichever request finishes second enables submit, and any failure goes
 * through showErrorDialog. The wheel pickers store indices into the item arrays, and updateInfo
 * turns those indices into values and sends both profiles on a background task.
 */
package com.melvavel.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import com.android.component.utils.AppUtil;
import com.android.component.utils.StringUtil;
import com.http.SNSAsyncHttp;
import com.http.SNSHttp;
import com.http.XLBHttp;
import com.http.XLBHttpResponse;
import com.pelvenor.wheelview.MyWheel;
import com.fenvidex.DynamicWebView;
import com.fenvidex.Owner;
import com.fenvidex.WebViewNotify;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.AutoLoginDialog;
import com.melvavel.login.views.NickNameDialog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoFragment extends Fragment {	
	private LinearLayout llParentNickName;
	private LinearLayout llParentSex;
	private LinearLayout llParentAge;
	private TextView tvParentNickName;
	private TextView tvParentSex;
	private TextView tvParentAge;

	private LinearLayout llChildNickName;
	private LinearLayout llChildSex;
	private LinearLayout llChildGrade;
	private TextView tvChildNickName;
	private TextView tvChildSex;
	private TextView tvChildGrade;

	private Button btnSubmit;
	
	private String phoneNumber;
	private String childId;
	
	private boolean hasParentNickName = false;
	private boolean hasChildNickName = false;

	/**
	 * One picker serves all four wheels; the first argument to ShowWheelView (0 to 3) comes back
	 * as the id in mOnWheelSelect, which uses it to route the selection.
	 */
	private MyWheel myWheel = new MyWheel();

	// parent ages 22..80
	private final String[] itemAge = new String[59];
	private final String[] itemGrade = { "幼儿园小班", "幼儿园中班", "幼儿园大班",
			"小学一年级", "小学二年级", "小学三年级", "小学四年级", "小学五年级", "小学六年级",
			"初中一年级", "初中二年级", "初中三年级", "高中一年级", "高中二年级", "高中三年级" };
	private final String[] itemSex = { "男", "女" };

	/**
	 * These are indices into the picker arrays, not values: parentAge 10 shows itemAge[10] "32"
	 * and is sent as 32; childGrade 5 shows "小学三年级" and is sent as 8; each sex index picks from
	 * itemSex and is sent unchanged.
	 */
	private int parentAge = 10;
	private int childGrade = 5;
	private int parentSex = 1;
	private int childSex = 0;
	
	/**
	 * Created with the fragment; getChildId's worker thread posts every UI change through it.
	 */
	private Handler mHandler = new Handler();

	// * 程序接口
	private SNSAsyncHttp snsAsyncHttp;
	private SNSHttp snsHttp;
	
	/**
	 * Set only when the cookie is not yet available at creation.
	 */
	public DynamicWebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_user_info, null);
		initView(rootView);
		snsAsyncHttp = new SNSAsyncHttp(getActivity());
		snsHttp = new SNSHttp();
		// Fills itemAge with "22" through "80", so index i means age i + 22, matching the offset
		// added in updateInfo.
		for (int i = 0; i < itemAge.length; i++) {
			itemAge[i] = String.valueOf(22 + i);
		}
		// Stays off until both the parent nickname and the child id have arrived.
		llParentNickName.setClickable(false);
		btnSubmit.setEnabled(false);
		SharedPreferences sp=getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		phoneNumber = sp.getString("phone_number", "");
		// The default child nickname is "K" plus the stored phone number, or just "K" when none is
		// stored.
		tvChildNickName.setText("K"+phoneNumber);

		// The URL table must be loaded before GetUrl below reads from it.
		if (HomeWBMgr.urls == null || HomeWBMgr.urls.size() == 0) {
			HomeWBMgr.InitLocalRes();
		}
		// With a cookie, both requests start at once and their callbacks each check whether the
		// other has finished.
		if(AppInit.DoInitCookie() != null){
			initNickName();
			getChildId();
		}else{
			// load the page first so that the cookie gets set, retry every 5 s on error
			final String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_AUTOLOGIN_COOKIE);
			mWebView = DynamicWebView.Create(new Owner(){
				@Override
				public Activity GetActivity() {
					return getActivity();
				}
			}, url, new WebViewNotify() {
				@Override
				public void OnLoadFinish(final WebView view, final String url, int error) {
					// A load error of 0 means the page loaded, so the cookie is checked again;
					// still none is treated as a failure.
					if (error == 0) {
						if(AppInit.DoInitCookie() != null){
							initNickName();
							getChildId();
						}else{
							showErrorDialog();
						}
					}else{
						// On a load error the same URL is reloaded after 5000 ms, with no limit on
						// the number of retries.
						mWebView.stopLoading();
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								view.loadUrl(url);
							}
						}, 5000);
					}
				}
			});
		}
		return rootView;
	}
	
	private void initView(View view) {
		llParentNickName = (LinearLayout) view
				.findViewById(R.id.ll_parent_user_info_nick_name);
		llParentSex = (LinearLayout) view
				.findViewById(R.id.ll_parent_user_info_sex);
		llParentAge = (LinearLayout) view
				.findViewById(R.id.ll_parent_user_info_age);
		tvParentNickName = (TextView) view
				.findViewById(R.id.tv_parent_user_info_nick_name);
		tvParentSex = (TextView) view
				.findViewById(R.id.tv_parent_user_info_sex);
		tvParentAge = (TextView) view
				.findViewById(R.id.tv_parent_user_info_age);
		llChildNickName = (LinearLayout) view
				.findViewById(R.id.ll_child_user_info_nick_name);
		llChildSex = (LinearLayout) view
				.findViewById(R.id.ll_child_user_info_sex);
		llChildGrade = (LinearLayout) view
				.findViewById(R.id.ll_chile_user_info_grade);
		tvChildNickName = (TextView) view
				.findViewById(R.id.tv_child_user_info_nick_name);
		tvChildSex = (TextView) view
				.findViewById(R.id.tv_child_user_info_sex);
		tvChildGrade = (TextView) view
				.findViewById(R.id.tv_child_user_info_grade);
		btnSubmit = (Button) view.findViewById(R.id.btn_user_info_submit);
		
		llParentNickName.setOnClickListener(mClickListener);
		llParentSex.setOnClickListener(mClickListener);
		llParentAge.setOnClickListener(mClickListener);
		llChildNickName.setOnClickListener(mClickListener);
		llChildSex.setOnClickListener(mClickListener);
		llChildGrade.setOnClickListener(mClickListener);
		btnSubmit.setOnClickListener(mClickListener);
	}
	
	private void initNickName() {
		snsAsyncHttp.GetParentNickName(new XLBHttpResponse() {
			
			@Override
			protected void OnError(int errorCode) {
				showErrorDialog();
			}
			
			@Override
			protected void OnSuccess(String obj) {
				// the name may come wrapped as ["name"]
				if (obj.startsWith("[")) {
					// The reply ["Tom"] becomes Tom" after cutting two leading and one trailing
					// character; cutting at the quote then leaves Tom.
					obj = obj.substring(2, obj.length()-1);
					int offs=obj.indexOf('"');
					obj = obj.substring(0, offs);
				}
				tvParentNickName.setText(obj);
				// Submit is enabled only if getChildId has already found an id; if not, its
				// callback enables it later.
				if(!StringUtil.isEmpty(childId)){
					llParentNickName.setClickable(true);
					btnSubmit.setEnabled(true);
				}
			}
		});
	}

	/**
	 * HttpUtils.get blocks, so the request runs on a new thread. Each failure (no response,
	 * non-200 status, non-"0" error, bad JSON, IOException) posts showErrorDialog back through
	 * mHandler.
	 */
	private void getChildId(){
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					try{
						
						RequestParams params = new RequestParams();
						params.add("key", XueLingBao.getAccountKey());
						HttpResponse response = HttpUtils.get("https://app.service.example/Server/Kids/List", params, null);

						if(response == null){
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									showErrorDialog();
								}
							});
							return;
						}
						int statusCode = response.getStatusLine().getStatusCode();
						if(statusCode == 200){
							String content = EntityUtils.toString(response.getEntity());
							try {
								if(content != null){
									// Swaps single quotes for double quotes so JSONObject can
									// parse the reply; for example {'error':'0'} becomes
									// {"error":"0"}.
									content = content.replaceAll("\'", "\"");
									JSONObject responseJsonObject = new JSONObject(content);
									String error = responseJsonObject.optString("error");
									Log.e("content", content);
									// optString returns "" when the field is absent, so a reply
									// with no error field takes the error branch.
									if("0".equals(error)){
										JSONArray jsonArray = responseJsonObject.getJSONArray("list");
										// childId is overwritten for each qualifying entry, so the
										// last qualifying entry in the list wins.
										for(int i = 0;i < jsonArray.length();i++){
											JSONObject jsb = jsonArray.getJSONObject(i);
											String nickName = jsb.getString("nickname");
											String kidsId = jsb.getString("kidsId");
											// skip the demo child accounts, except this one
											if(nickName.equals("学龄小宝")||nickName.equals("学龄小宝(测试)")){
												if(kidsId.equals("146597243600000222962974")){
													childId =jsb.getString("kidsId");
												}
											}else{
												childId =jsb.getString("kidsId");
											}
											
										}
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												// The mirror of the check in initNickName: submit is
												// enabled only if the parent nickname has already
												// loaded. A list without this account's child is an error.
												if(StringUtil.isEmpty(childId)){
													showErrorDialog();
												}else if(!StringUtil.isEmpty(tvParentNickName.getText().toString())){
													llParentNickName.setClickable(true);
													btnSubmit.setEnabled(true);
												}
											}
										});
									}else{
										mHandler.post(new Runnable(){
											@Override
											public void run() {
												showErrorDialog();
											}
										});
									}
								}
							} catch (JSONException e) {
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										showErrorDialog();
									}
								});
								e.printStackTrace();
							}
						}else{
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									showErrorDialog();
								}
							});
						}
					}catch (IOException e) {
						e.printStackTrace();
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								showErrorDialog();
							}
						});
					}
					
				}
			};
			new Thread(runnable).start();
	}
	
	/**
	 * Dispatches by the clicked view's id: the nickname rows open NickNameDialog, the sex, age and
	 * grade rows open a wheel, and submit calls updateInfo.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_parent_user_info_nick_name:
				new NickNameDialog(getActivity(), new NickNameDialog.OnOptionsClickListener() {

					@Override
					public void onOk(String nickName) {
						// The has-nickname flags are set only from these dialogs; confirming both
						// enables submit without checking childId.
						hasParentNickName = true;
						tvParentNickName.setText(nickName);
						if (hasChildNickName) {
							btnSubmit.setEnabled(true);
						}
					}
					
					@Override
					public void onCancel() {
						
					}
				}).show(tvParentNickName.getText().toString(), true);
				break;
			case R.id.ll_parent_user_info_sex:
				myWheel.ShowWheelView(0, getActivity(), 1,
						itemSex, parentSex, mOnWheelSelect);
				break;
			case R.id.ll_parent_user_info_age:
				myWheel.ShowWheelView(1, getActivity(), 2,
						itemAge, parentAge, mOnWheelSelect);
				break;
			case R.id.ll_child_user_info_nick_name:
				new NickNameDialog(getActivity(), new NickNameDialog.OnOptionsClickListener() {

					@Override
					public void onOk(String nickName) {
						hasChildNickName = true;
						tvChildNickName.setText(nickName);
						if (hasParentNickName) {
							btnSubmit.setEnabled(true);
						}
					}
					
					@Override
					public void onCancel() {
						
					}
				}).show(tvChildNickName.getText().toString(), false);
				break;
			case R.id.ll_child_user_info_sex:
				myWheel.ShowWheelView(2, getActivity(), 1,
						itemSex, childSex, mOnWheelSelect);
				break;
			case R.id.ll_chile_user_info_grade:
				myWheel.ShowWheelView(3, getActivity(), 2,
						itemGrade, childGrade, mOnWheelSelect);
				break;
			case R.id.btn_user_info_submit:
				updateInfo();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Stores the selected index in the field that matches the wheel id and shows the selected
	 * text; updateInfo converts the stored index later.
	 */
	private MyWheel.OnWheelSelect mOnWheelSelect = new MyWheel.OnWheelSelect() {
		
		@Override
		public void OnSelect(int id, int selectIndex, String selectValue) {
			switch (id) {
			case 0:
				parentSex = selectIndex;
				tvParentSex.setText(selectValue);
				break;
			case 1:
				// Picking "35" stores index 13, which updateInfo sends back as 35.
				parentAge = selectIndex;
				tvParentAge.setText(selectValue);
				break;
			case 2:
				childSex = selectIndex;
				tvChildSex.setText(selectValue);
				break;
			case 3:
				childGrade = selectIndex;
				tvChildGrade.setText(selectValue);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Disables submit and the nickname row first, so nothing can be submitted after a failed load.
	 * The dialog then offers re-login or exit, where exit broadcasts the package name plus
	 * ".exit".
	 */
	private void showErrorDialog(){
		llParentNickName.setClickable(false);
		btnSubmit.setEnabled(false);
		AutoLoginDialog.showDialog(getActivity(), new AutoLoginDialog.OnOptionsClickListener() {
			
			@Override
			public void onReLogin() {
				goLogin();
			}
			
			@Override
			public void onExit() {
				getActivity().sendBroadcast(new Intent(AppUtil.getPackegeName(getActivity()) + ".exit"));
			}
		}, "个人信息初始化错误,请直接登录APP!");
	}
	
	/**
	 * Clears "checked" in the same "userinfo" preferences that onCreateView reads, then opens
	 * AccountActivity and finishes the host activity. commit writes synchronously, so the flag is
	 * saved before the switch.
	 */
	private void goLogin() {
		SharedPreferences mSp = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSp.edit();
		editor.putBoolean("checked", false);
		editor.commit();
		Intent intent = new Intent(getActivity(), AccountActivity.class);
		startActivity(intent);
		getActivity().finish();
	}
	
	/**
	 * The wait dialog shown here is hidden in onPostExecute, whether the task succeeds or fails.
	 */
	private void updateInfo(){
		WaitDialog.ShowWait2();
		AsyncTask<Object, Void, Boolean> task = new AsyncTask<Object, Void, Boolean>(){

			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					// Binds the device first when there is no terminal key yet.
					if(XueLingBao.getTerminalKey() == null){
						XLBHttp.BindDevice(getActivity());
					}
					// The parent profile is sent first, and the child is updated only if that
					// succeeds; parentAge + 22 turns the wheel index back into the age.
					boolean success = snsHttp.SetParentProfile(tvParentNickName.getText().toString(), parentSex,
							parentAge + 22);
					if(!success){
						return false;
					}
					// A null result from updateChildInfo counts as failure; childGrade + 3 is the
					// value sent for the grade index.
					success = XLBHttp.updateChildInfo(childId, childSex, childGrade + 3,tvChildNickName.getText().toString()) == null ? false : true;
					if(!success){
						return false;
					}
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				WaitDialog.HideWait();
				// On success PromptActivity replaces the host activity; on failure the form stays
				// open so the user can retry.
				if (result == true) {
					Intent intent = new Intent(getActivity(),
							PromptActivity.class);
					startActivity(intent);
					getActivity().finish();
				}else{
					Toast.makeText(getActivity(), "更新信息失败，请检查网络", Toast.LENGTH_LONG).show();
				}				
				super.onPostExecute(result);			
			}
		};
		task.execute();	
	}
	
}
