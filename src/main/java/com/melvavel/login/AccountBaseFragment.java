/*
 * Shared base for phone-number account forms. It inflates one layout and binds its fields, and
 * each subclass relabels them in onUpdateText. On commit the user agreement box must be checked
 * and the number must pass likePhoneNumber; the subclass then turns the inputs into a request
 * object, or null to stop. request sends it to url on a background task and hands the parsed JSON,
 * or null, to onResponse on the UI thread. The SMS button runs a one-second countdown on the
 * fragment's Handler, during which it and the phone field are disabled. A subclass sets url,
 * methodType and verifyType in its constructor.
 */
package com.melvavel.login;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public abstract class AccountBaseFragment extends Fragment implements View.OnClickListener{
	
	Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Handler is created on the thread running onCreate, the main thread, so its countdown
		// runnables touch views there.
		handler=new Handler();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach runs before onCreate and onCreateView, so context is set before any view code
		// uses it.
		context =activity;
	}
	
	
	public void changeStatus(){
		// The same runnable reposts itself every second while time is at least 1. Example: from 60
		// it shows 60, 59, down to 1, then on the next tick resets the label, re-enables the
		// button and phone field, and sets time back to 60.
		handler.post(new Runnable() {
			public void run() {
				if(time>=1){
					sendSMS.setText("重发验证码("+time+")");
					time--;
					sendSMS.setClickable(false);
					sendSMS.setTextColor(context.getResources().getColor(R.color.white));
					handler.postDelayed(this, 1000);
					row1EditText.setEnabled(false);
				}else{
					sendSMS.setText("获短信验证码");
					sendSMS.setTextColor(context.getResources().getColor(R.color.white));
					sendSMS.setClickable(true);
					handler.removeCallbacks(this);
					row1EditText.setEnabled(true);
					time=60;
				}
			}
		});
	}	
	
	protected void sendVerify(String mobile) {
		// The countdown starts at once. Its first tick runs later through the Handler, so the time
		// = 0 below makes that tick go straight to the reset branch.
		changeStatus();
		
		final String number=mobile;
		if(TextUtils.isEmpty(mobile)){
			time=0;
			Toast.makeText(context, "手机号不能为空", Toast.LENGTH_SHORT).show();
		}else{
			//发送短信
			new Thread(){
				public void run() {
					// The SMS call runs on its own thread to keep network work off the UI thread.
					SMSUtils.sendSMS(number, verifyType);
				};
			}.start();
		}
		
	};
	
	/**
	 * Seconds left in the SMS countdown; 60 is both the start and the reset value.
	 */
	int time=60;
	Activity context;
	TextView title;
	EditText row1EditText;
	EditText row2EditText;
	View readlic;
	TextView sendSMS;
	TextView verifyTextView;
	EditText verifyEditText;
	Button commit;
	RelativeLayout cancel ;
	TextView tvReadLico;
	CheckBox check_deal;
	
	public abstract void onUpdateText();
	
	int verifyType;
	
	String url=null;
	
	/**
	 * 0 posts the argument's toString() as JSON; any other value sends it as GET parameters, so it
	 * must then be a RequestParams.
	 */
	int methodType=0;

	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View vw =inflater.inflate(R.layout.login_fragment_base,null);
		
//		然后在通过函数，在子类中改变布局；可以获取一个节点，然后改变他内部的布局，也可以直接改变某个子节点的属性信息		
		
         title=(TextView)vw.findViewById(R.id.tv_title);
  		 row1EditText=(EditText)vw.findViewById(R.id.row1EditText);
  		 row2EditText=(EditText)vw.findViewById(R.id.row2EditText);
  		 tvReadLico =(TextView)vw.findViewById(R.id.read_lic0);
  		 sendSMS=(TextView)vw.findViewById(R.id.sendSMS);
  		 verifyTextView=(TextView)vw.findViewById(R.id.verifyTextView);
  		 verifyEditText=(EditText)vw.findViewById(R.id.verifyEditText);
  		 commit=(Button)vw.findViewById(R.id.button_commit);
  		 cancel=(RelativeLayout)vw.findViewById(R.id.regist_back);
  		 check_deal=(CheckBox)vw.findViewById(R.id.checkbox_deal);
  		 check_deal.setVisibility(View.VISIBLE);
      	readlic=vw.findViewById(R.id.read_lic); 
  		readlic.setVisibility(View.VISIBLE);
  		// Runs after every field is bound, so subclasses may change any of them.
  		onUpdateText();
  		sendSMS.setOnClickListener(this);
  		cancel.setOnClickListener(this);
  		commit.setOnClickListener(this);
  		readlic.setOnClickListener(this);
		return vw;
	}
	
	
	public abstract Object beforRequest(String mobile,String verify,String row1,String row2);
	
//  各个子类都会根据自己分装的信息，来和输入信息来封装成服务器需要的数据结构
	
//	请求结束后处理服务器返回的信息，失败时为null
	public abstract void onResponse(JSONObject response);
	
//   发送请求，封装结构，用来发送给服务器
	public void request( Object args) {
    	 WaitDialog.ShowWait2();
    	 
         // inProgress and the disabled commit button stop a second submission while one is
         // running.
         if(inProgress){
        	 return;
         }
         inProgress=true;
         commit.setClickable(false);
         AsyncTask<Object , Void, JSONObject> asyncTask=new AsyncTask<Object, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				HttpResponse response=null;
				try {
					if(methodType==0){//post 
						response = HttpUtils.postString(url, params[0].toString(), "application/json", null, null);
					}else{
						response = HttpUtils.get(url, (RequestParams) params[0], null);
					}
					
					// Only a 200 status is parsed; other statuses, exceptions or bad JSON give
					// null, which onResponse treats as failure.
					if(200 == response.getStatusLine().getStatusCode()){//常规响应
						String result=EntityUtils.toString(response.getEntity());
						JSONObject jsonMap = new JSONObject(result);
						return jsonMap;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(JSONObject result) {
				// Runs on the UI thread, so it clears the guard, hides the wait dialog and
				// re-enables the button before the subclass sees the result.
				inProgress=false;
				WaitDialog.HideWait();
				commit.setClickable(true);
				onResponse(result);
				super.onPostExecute(result);
			}
         };
         asyncTask.execute(args);
	}
	
	public boolean inProgress;
	
    final Map<String,String> args=new HashMap<String, String>();
    
	@Override
	public void onClick(View v) {
		if(v== sendSMS){//发送验证码
			String number=row1EditText.getText().toString();
			if(XueLingBao.likePhoneNumber(number)){
				sendVerify(number);
			}else{
				Toast.makeText(context, "手机号不正确", Toast.LENGTH_SHORT).show();
				row1EditText.requestFocus();
			}
		}else if(v==cancel){//cancel
			//回退
			if(!getFragmentManager().popBackStackImmediate()){
				getActivity().finish();
			}
		}else if(v==readlic){
				// Adding the transaction to the back stack lets back or cancel return to this form
				// from the license screen.
				getFragmentManager().beginTransaction()
					.addToBackStack(RegisterFragment.class.getName())
					.replace(R.id.account_fragment, new ReadLicenseFragment())
					.commit();
		}else if(v== commit){//注册，登陆，修改密码
			String number=row1EditText.getText().toString();
              if(check_deal.isChecked()){
            		if(XueLingBao.likePhoneNumber(number)){
            			  				
            			  String verifyString=verifyEditText.getText().toString();
            			  String passString=row2EditText.getText().toString();
            			  // The confirm argument gets the same text as the password field.
            			  String passStringRepeat=passString;
            			  Object requestParam=beforRequest(number, verifyString,passString,passStringRepeat);
            			  // A null from beforRequest means validation failed and the subclass has
            			  // already told the user.
            			  if(null!=requestParam)//上面输入框组装一下，返回服务器指定的参数包到这里
            				  request(requestParam);//发送给服务器端
            		}else{
            			Toast.makeText(context, "手机号不正确", Toast.LENGTH_SHORT).show();
            			row1EditText.requestFocus();
            		}	
              }else{
            	  Toast.makeText(context, "请同意用户协议", Toast.LENGTH_SHORT).show();
              }
		}
	}
	

	/**
	 * Logs the back-stack size, then each entry's name, under the tag "Fragment".
	 */
	void Debug_DumpBackStack() {
		int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
		String Msg = "++++++++++++++++++++++++++++++++++Fragment回退栈数量：" + count;
		Log.d("Fragment", Msg);
		for(int i=0;i<count;i++) {
			FragmentManager.BackStackEntry en = getActivity().getSupportFragmentManager().getBackStackEntryAt(i);
			Log.d("Fragment", en.getName());
		}
	}
	
	
}
