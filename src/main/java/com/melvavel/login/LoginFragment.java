/*
 * Shows the login form, prefilled from the userinfo preferences, and drives sign-in: checkAccount
 * validates phone and password, posts them as JSON, and on success stores the account key. If no
 * terminal key is stored yet, bindDevice registers this device and stores its key; either way the
 * app is then initialised with this fragment as the event listener, and OnEvent opens MainActivity
 * or shows the error. isError is cleared at the start of each attempt and set by a failed event,
 * so a later success event in that attempt does not open the main screen. Other buttons push
 * registration or password reset onto the back stack.
 */
package com.melvavel.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.component.utils.AppUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.fenvidex.OnMyEventListener;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;
import com.melvavel.common.CustomLog;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements OnMyEventListener
{
	Context context;
	EditText phoneNumber;
	EditText password;
	View signin;
	View noAccount;
	View forgetPassword;
	RelativeLayout cancel;
	CheckBox rememberPwd;
	View.OnClickListener listener;

	/**
	 * Set by OnEvent on a failure and cleared when a new login attempt starts.
	 */
	private boolean isError = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// One listener serves all buttons by comparing the clicked view with the stored fields; it
		// is built in onCreate so it exists before onCreateView attaches it.
		listener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (v == signin)
				{
					checkAccount();
				}
				else if (v == noAccount)
				{
					// Added to the back stack so pressing back returns to this login form.
					getFragmentManager().beginTransaction().addToBackStack(LoginFragment.class.getName())
							.replace(R.id.account_fragment, new RegisterFragment()).commit();
				}
				else if (v == forgetPassword)
				{
					// The typed phone number, trimmed, is handed to the reset screen.
					getFragmentManager()
							.beginTransaction()
							.addToBackStack(LoginFragment.class.getName())
							.replace(R.id.account_fragment,
									new ResetPasswordFragment(phoneNumber.getText().toString().trim())).commit();
				}
				else if (v == cancel)
				{
					FragmentManager fm = getFragmentManager();
					// popBackStackImmediate returns false when there was nothing to pop, meaning
					// this is the first screen, so the activity is closed.
					if (!fm.popBackStackImmediate())
					{
						getActivity().finish();
					}
				}

			}
		};
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Kept for toasts and preferences, including inside the network callbacks that run after
		// the request returns.
		this.context = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.login_login, null);
		phoneNumber = (EditText) view.findViewById(R.id.parent_phone);
		password = (EditText) view.findViewById(R.id.login_passwd);
		signin = view.findViewById(R.id.button_signin);
		noAccount = view.findViewById(R.id.noAccount);
		forgetPassword = view.findViewById(R.id.button_forget);

		// Missing entries default to empty strings, so the form starts blank before the first
		// successful login.
		SharedPreferences userInfo = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		String mPhoneNumber = userInfo.getString("phone_number", "");
		String mPassword = userInfo.getString("passwd", "");

		if (mPhoneNumber != null)
		{
			phoneNumber.setText(mPhoneNumber);
		}
		if (password != null)
		{
			password.setText(mPassword);
		}

		signin.setOnClickListener(listener);
		noAccount.setOnClickListener(listener);
		forgetPassword.setOnClickListener(listener);

		return view;
	}

	public void checkAccount()
	{
		final String phone = phoneNumber.getText().toString();
		final String passwd = password.getText().toString();

		// Emptiness is checked first, then format: the regex accepts a 1 followed by ten digits,
		// optionally prefixed with +86 or 86, so an 11-digit number starting with 1 passes and a
		// 10-digit one fails.
		if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(passwd))
		{
			Toast.makeText(context, "手机号、密码不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!phone.matches("^((\\+86)|(86))?(1)\\d{10}$"))
		{
			Toast.makeText(context, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
			return;
		}

		// Sign-in stays disabled until a response or failure callback re-enables it, so repeated
		// taps do not start parallel requests.
		signin.setClickable(false);

		isError = false;
		WaitDialog.ShowWait2();
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject jsonObjRequest = new JSONObject();
		// 记住的密码已是MD5，原样发送
		final String passd = passwd.equals(XueLingBao.getPassword()) ? passwd : Md5Utils.encode(passwd);
		try
		{
			jsonObjRequest.put("user", phone);
			jsonObjRequest.put("pass", passd);
			StringEntity entity = new StringEntity(jsonObjRequest.toString(), "utf-8");

			client.post(context, "http://app.service.example/Server/Account/Login", entity, "application/json",
					new AsyncHttpResponseHandler()
					{
						@Override
						public void onSuccess(int statusCode, Header[] headers, byte[] response)
						{
							signin.setClickable(true);
							WaitDialog.HideWait();
							// Only status 200 is parsed; success needs the error field to equal
							// "0", otherwise the server's message, or a default, is shown.
							if (statusCode == 200)
							{
								try
								{
									String json = new String(response);
									JSONObject obj = new JSONObject(json);
									String error = obj.getString("error");
									if ("0".equals(error))
									{
										String keyString = obj.getString("key");

										SharedPreferences userInfo = context.getSharedPreferences("userinfo",
												Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = userInfo.edit();
										// Saves the key, the number and the hashed password that
										// was sent, which onCreateView uses to prefill the form
										// next time.
										editor.putString("AccountKey", keyString);
										editor.putString("phone_number", phone);
										editor.putString("passwd", passd);
										editor.putBoolean("rememberPwd", true);
										editor.putBoolean("checked", true);
										editor.commit();

										String terminalKeyString = XueLingBao.getTerminalKey();
										// No stored terminal key means the device is not bound
										// yet, so binding runs first and initialises the app
										// itself once it succeeds.
										if (terminalKeyString == null)
										{
											// 绑定设备
											FragmentManager fm = getFragmentManager();
											// getFragmentManager returns null once the fragment is
											// no longer attached, so binding is skipped and only
											// logged.
											if (fm == null)
											{
												CustomLog.e(LoginFragment.class.getSimpleName(), "fm = null");
											}
											else
											{
												bindDevice(Build.MODEL, 1);
											}
										}
										else
										{
											// 登陆成功
											isError = false;
											AppInit.InitApp(LoginFragment.this, 3);
										}

									}
									else
									{
										Toast.makeText(context, obj.optString("message", "未知错误"), Toast.LENGTH_SHORT)
												.show();
									}

								}
								catch (Exception e)
								{
									// Reached on unparsable JSON or a missing field, for example a
									// success response without a key.
									e.printStackTrace();
									Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
									CustomLog.e(LoginFragment.class.getSimpleName(), "JSON异常", e);
								}
							}
							else
							{
								WaitDialog.HideWait();
								Toast.makeText(context, "登陆失败(1)，请检查网络", Toast.LENGTH_SHORT).show();
								CustomLog.e(LoginFragment.class.getSimpleName(), "登陆异常(" + statusCode + ")");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e)
						{
							signin.setClickable(true);
							WaitDialog.HideWait();
							Toast.makeText(context, "登陆失败，请检查网络", Toast.LENGTH_SHORT).show();
							CustomLog.e(LoginFragment.class.getSimpleName(), "登陆异常(" + statusCode + ")", e);
						}
					});
		}
		catch (Exception e)
		{
			// Reached if building the request body fails before posting; the button is re-enabled
			// because no callback will run.
			signin.setClickable(true);
			CustomLog.e(LoginFragment.class.getSimpleName(), "", e);
		}
	}

	/**
	 * Binds this device to the account: mode is sent as a string, type is fixed, both device
	 * fields carry the model name, and deviceNickName is only stored locally on success.
	 */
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
			return;
		}

		// The account key saved by checkAccount goes in the query string; an empty string is sent
		// if none was stored.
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
			return;
		}

		client.post(context, "http://app.service.example/Server/User/Bind?key=" + mAccountKey, entity,
				"application/json", new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
					{
						String s = new String(responseBody);
						System.out.println("bind-response:" + statusCode);
						try
						{
							JSONObject result = new JSONObject(s);
							String error = result.getString("error");
							if ("0".equals(error))
							{
								// The value is discarded, but a response without sTime throws and
								// is reported as a data error.
								result.getLong("sTime");

								SharedPreferences preferences = context.getSharedPreferences("userinfo",
										Context.MODE_PRIVATE);
								// Stores the terminal key, mode and nickname before initialising
								// the app.
								preferences.edit().putString("TerminalKey", result.getString("key"))
										.putInt("mode", mode)
										.putString("devicenickname", deviceNickName).commit();

								AppInit.InitApp(LoginFragment.this, 3);

							}
							else
							{
								Toast.makeText(context, result.getString("message") + "(" + error + ")",
										Toast.LENGTH_SHORT).show();

							}
						}
						catch (JSONException e)
						{
							Toast.makeText(context, "数据异常", Toast.LENGTH_SHORT).show();
							CustomLog.e("BindDeviceFragment=>bindDevice", "JOSN异常", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable)
					{
						Toast.makeText(context, "登陆失败，请检查网络", Toast.LENGTH_SHORT).show();
						CustomLog.e("BindDeviceFragment=>bindDevice", "code:" + statusCode, throwable);
					}

				});
	}

	/**
	 * Event callback for the listener passed to AppInit.InitApp: error 0 opens the main screen
	 * unless a failure was already reported in this attempt; a non-zero error hides the wait
	 * dialog and shows args as the message, or a default when args is null.
	 */
	@Override
	public void OnEvent(int event, int error, Object args)
	{
		if (error == 0)
		{
			if (!isError)
			{
				OnLoginSuccess_StartMain();
			}
			else
			{
				WaitDialog.HideWait();
				isError = true;
				Toast.makeText(context, args == null ? "登录失败!" : args.toString(), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			WaitDialog.HideWait();
			isError = true;
			Toast.makeText(context, args == null ? "登录失败!" : args.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 登录成功,进入主界面
	 */
	void OnLoginSuccess_StartMain()
	{
		WaitDialog.HideWait();

		Intent intent = new Intent(context, MainActivity.class);
		// The extra marks the start as coming from login; this activity is finished so back does
		// not return to the form.
		intent.putExtra("formLogin", true);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onDestroyView()
	{
		// Hides the soft keyboard before the view is destroyed so it does not stay open over the
		// next screen.
		AppUtil.closeKeyboard(getActivity());
		super.onDestroyView();
	}
}
