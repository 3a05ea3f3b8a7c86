/*
 * Registers a new account and then binds this device to it. beforRequest validates the
 * verification code and a 6–12 character password, hashes the password and returns the JSON body
 * for the inherited request. onResponse saves the returned account key with the phone and hashed
 * password, then calls bindDevice. A successful bind stores the terminal key and replaces this
 * screen with UserInfoFragment. The isRegisterSuccess flag makes a later submit skip registration
 * and retry only the bind.
 */
package com.melvavel.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.component.utils.AppUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.CustomLog;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册账号并绑定设备
 */
public class RegisterFragment extends AccountBaseFragment
{
	/**
	 * Points the inherited request at the registration endpoint and picks its verification type.
	 */
	public RegisterFragment()
	{
		url = "http://app.service.example/Server/Account/RegisterEx";
		verifyType = 1;
	}

	@Override
	public void onUpdateText()
	{
		// Relabels the submit button as a step toward the next screen.
		commit.setText("下一步");
	}

	/**
	 * Kept from beforRequest so onResponse can store the phone and hashed password the server
	 * accepted.
	 */
	String pass;
	String user;
	private boolean isRegisterSuccess = false;

	@Override
	public Object beforRequest(String phone, String verify, String info1, String info2)
	{
		JSONObject jsonObjRequest = null;

		// After a successful registration a further submit retries only the bind; jsonObjRequest
		// stays null, so no second registration body is returned.
		if (isRegisterSuccess)
		{
			bindDevice(Build.MODEL, 1);
		}
		else
		{
			if (TextUtils.isEmpty(verify))
			{
				Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_LONG).show();
				verifyEditText.requestFocus();
			}
			else if (TextUtils.isEmpty(info1) || info1.length() < 6 || info1.length() > 12)
			{
				Toast.makeText(getActivity(), "密码长度范围6-12", Toast.LENGTH_LONG).show();
				row2EditText.requestFocus();
			}
			else
			{
				try
				{
					pass = Md5Utils.encode(info1);

					jsonObjRequest = new JSONObject();
					jsonObjRequest.put("user", phone);
					jsonObjRequest.put("pass", pass);
					jsonObjRequest.put("verifycode", verify);
					user = phone;
				}
				catch (JSONException e)
				{
					// A JSON failure returns null, the same signal as a failed validation.
					e.printStackTrace();
					jsonObjRequest = null;
				}
			}
		}

		return jsonObjRequest;

	}

	@Override
	public void onResponse(JSONObject result)
	{
		// A null result is shown as a network failure.
		if (result == null)
		{
			WaitDialog.HideWait();
			Toast.makeText(getActivity(), "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
		}
		else if (result.optInt("error", -1) == 0)
		{
			try
			{
				// Set before the key is read, so even if the key is missing the next submit goes
				// to bindDevice rather than registering again.
				isRegisterSuccess = true;

				String keyString = result.getString("key");
				SharedPreferences userInfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = userInfo.edit();
				editor.putString("AccountKey", keyString);
				editor.putString("phone_number", user);
				editor.putString("passwd", pass);
				editor.putBoolean("rememberPwd", true);
				editor.putBoolean("checked", true);
				editor.commit();

			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}

			// Runs even when the key could not be saved; bindDevice then reads whatever AccountKey
			// is stored.
			bindDevice(Build.MODEL, 1);
		}
		else
		{
			WaitDialog.HideWait();
			String message = result.optString("message");
			Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	void GotoUserGuide()
	{
		// Pops the back-stack entry that showed this screen, then puts the user info screen in the
		// same container.
		getFragmentManager().popBackStack();

		getFragmentManager().beginTransaction().replace(R.id.account_fragment, new UserInfoFragment()).commit();
	}

	public void bindDevice(final String deviceNickName, final int mode)
	{
		String deviceid = XueLingBao.getDeviceId();
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("mode", "" + mode);
			jsonObject.put("type", "2");
			jsonObject.put("deviceid", deviceid);
			jsonObject.put("devicename", Build.MODEL);
			jsonObject.put("nickname", Build.MODEL);
		}
		catch (JSONException e)
		{
			CustomLog.e("BindDeviceFragment", "生成JSON出错", e);
			// commit is re-enabled on each early exit and failure so the user can submit again,
			// which resumes with the bind.
			commit.setClickable(true);
			return;
		}


		String mAccountKey = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(
				"AccountKey", "");
		AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity entity;
		try
		{
			entity = new StringEntity(jsonObject.toString(), "utf-8");
		}
		catch (java.nio.charset.UnsupportedCharsetException e)
		{
			CustomLog.e("BindDeviceFragment", "生成HttpEntity出错", e);
			commit.setClickable(true);
			return;
		}
		Log.e("开始绑定","开始绑定");
		// The account key saved in onResponse is passed in the query string.
		client.post(context, "http://app.service.example/Server/User/Bind?key=" + mAccountKey, entity,
				"application/json", new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
					{
						WaitDialog.HideWait();
						String s = new String(responseBody);
						try
						{
							JSONObject result = new JSONObject(s);
							Log.e("json", "error=" + result.optString("error"));
							String error = result.getString("error");
							// Success needs error "0" and a key; a missing key throws into the
							// catch below.
							if ("0".equals(error))
							{
								SharedPreferences preferences = context.getSharedPreferences("userinfo",
										Context.MODE_PRIVATE);
								preferences.edit().putString("TerminalKey", result.getString("key"))
										.putInt("mode", mode)
										.putString("devicenickname", deviceNickName).commit();

								Toast.makeText(getActivity(), "注册成功", Toast.LENGTH_SHORT).show();
								GotoUserGuide();
							}
							else
							{
								WaitDialog.HideWait();
								commit.setClickable(true);
								Toast.makeText(getActivity(), result.getString("message") + "(" + error + ")",
										Toast.LENGTH_SHORT).show();

							}
						}
						catch (JSONException e)
						{
							WaitDialog.HideWait();
							commit.setClickable(true);
							Toast.makeText(getActivity(), "数据异常", Toast.LENGTH_SHORT).show();
							CustomLog.e("BindDeviceFragment=>bindDevice", "JOSN异常", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable)
					{
						WaitDialog.HideWait();
						commit.setClickable(true);
						Toast.makeText(getActivity(), "绑定设备失败，请检查网络", Toast.LENGTH_SHORT).show();
						CustomLog.e("BindDeviceFragment=>bindDevice", "code:" + statusCode, throwable);
					}

				});
	}

	@Override
	public void onDestroyView()
	{

		// Hides the soft keyboard as the view is torn down.
		AppUtil.closeKeyboard(getActivity());
		super.onDestroyView();
	}
}
