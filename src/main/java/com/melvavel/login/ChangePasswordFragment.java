/*
 * Reuses the account form to change the password of the stored phone number. It sends a GET
 * (methodType 1) with verifyType 2, locks the phone field and hides the SMS button. It also turns
 * the verification row into an old-password field. Validation checks the MD5 of the old password
 * against the stored one before building the request. On success the user is sent back to the
 * login fragment and MainActivity is finished.
 */
package com.melvavel.login;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.ikidou.http.RequestParams;

import com.melvavel.R;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

import org.json.JSONObject;

public class ChangePasswordFragment extends AccountBaseFragment {
	
	public ChangePasswordFragment(){
		this.url="http://app.service.example/XueServer/Account/updateaccount";
		this.methodType=1;
		this.verifyType=2;
	}

	@Override
	public void onUpdateText() {
		String number =XueLingBao.getPhoneNumber();
		title.setText("修改密码");
		row1EditText.setText(number);
		// The number comes from storage and must not be edited, because it becomes the username
		// parameter.
		row1EditText.setFocusable(false);
		sendSMS.setVisibility(View.GONE);
		verifyTextView.setText("原始密码");
		verifyEditText.setHint("请输入密码");
		verifyEditText.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
	}

	@Override
	public Object beforRequest(String mobile, String verify, String password,
			String confirm) {
		
		
	
        if(TextUtils.isEmpty(verify)){
        	 Toast.makeText(getActivity(),"原始密码不能为空", Toast.LENGTH_LONG).show();
        	 verifyEditText.requestFocus();
        }else if (TextUtils.isEmpty(password)||password.length()<6 ||password.length()>12) {
			 Toast.makeText(getActivity(),"密码长度范围6-12", Toast.LENGTH_LONG).show();
			 row2EditText.requestFocus();
       }else if (TextUtils.isEmpty(confirm)) {
			 Toast.makeText(getActivity(),"重复密码不能为空", Toast.LENGTH_LONG).show();
			 row2EditText.requestFocus();
      }else if (!password.equals(confirm)) {
			 Toast.makeText(getActivity(),"两次输入的密码不一样", Toast.LENGTH_LONG).show();
			 row2EditText.requestFocus();
     }else{
    	 
    	//判断旧密码
    	 String oldPwd=XueLingBao.getPassword();
    	 // The stored password is kept as an MD5 hash, so the entered old password is hashed
    	 // before comparing.
    	 if(Md5Utils.encode(verify).equals(oldPwd)){
    		 
    		 RequestParams params=new RequestParams();
    		 params.add("key", XueLingBao.getAccountKey());
    		 params.add("username",mobile);
    		 
    		 // The new password is sent only as its MD5 hash, matching the stored form.
    		 password=Md5Utils.encode(password);
    		 params.add("password",password);
    		 
    		 params.add("verifycode","");
    		 return params;
    	 }else{
    		 Toast.makeText(getActivity(),"原始密码不匹配", Toast.LENGTH_LONG).show();
			 verifyEditText.requestFocus();
    	 }
       }
		return null;
	}

	@Override
	public void onResponse(JSONObject response) {
		
		if(response==null){
			Toast.makeText(getActivity(),"修改密码失败，请检查网络", Toast.LENGTH_LONG).show();
		}else if(response.optInt("error", -1)==0){
			Toast.makeText(getActivity(),"密码已经修改，请重新登陆", Toast.LENGTH_LONG).show();
			// Resets the "checked" flag; MainActivity must still exist here, since its static
			// reference is used directly.
			MainActivity.gMainActivity.getSharedPreferences("userinfo",Context.MODE_PRIVATE).edit().putBoolean("checked", true).commit();;
			MainActivity.gMainActivity.finish();
			getActivity().getSupportFragmentManager().beginTransaction()
            	.remove(this).replace(R.id.account_fragment, new LoginFragment()).commit();
		}else{
			String message = response.optString("message");
			Toast.makeText(getActivity(),message, Toast.LENGTH_LONG).show();
		}
	}

}
