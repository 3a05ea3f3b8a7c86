/*
 * Lets a logged-in user replace the account's phone number: the current number is shown read-only,
 * a verification code is sent to it, and the new number plus code are submitted through the
 * inherited request flow. onClick checks the current number, beforRequest builds the request
 * parameters or returns null after showing a toast, and onResponse saves the new number and leaves
 * the screen. The new number travels from beforRequest to onResponse through the shared args map.
 */
package com.melvavel.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ikidou.http.RequestParams;

import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.main.MainActivity;

import org.json.JSONObject;

public class ChangePhoneNubmerFragment extends AccountBaseFragment
{

	public static final String TAG = ChangePhoneNubmerFragment.class.getSimpleName();

	/**
	 * Sets the endpoint and the request and verification types that the inherited request flow
	 * uses.
	 */
	public ChangePhoneNubmerFragment()
	{
		url = "http://app.service.example/Server/Account/updateaccount";
		methodType = 1;
		verifyType = 3;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.login_change_phonenumber, null);

		// The current number is prefilled from stored account data and disabled, so the
		// verification code goes to the existing number.
		row1EditText = (EditText) view.findViewById(R.id.phoneNumberEditText);
		row1EditText.setText(XueLingBao.getPhoneNumber());
		row1EditText.setEnabled(false);

		row2EditText = (EditText) view.findViewById(R.id.new_phone_EditText);
		verifyEditText = (EditText) view.findViewById(R.id.verifyEditText);
		sendSMS = (TextView) view.findViewById(R.id.sendSMS);
		sendSMS.setOnClickListener(this);

		commit = (Button) view.findViewById(R.id.button_commit);
		cancel = (RelativeLayout) view.findViewById(R.id.button_cancel);

		commit.setOnClickListener(this);
		cancel.setOnClickListener(this);

		return view;
	}

	@Override
	public void onUpdateText()
	{

	}

	@Override
	public void onClick(View view)
	{
		if (view == commit)
		{
			String phoneString = row1EditText.getText().toString();
			if (XueLingBao.likePhoneNumber(phoneString))
			{
				String verifyString = verifyEditText.getText().toString();
				String newPhoneString = row2EditText.getText().toString();
				// The second extra field is unused here; a null result means validation failed and
				// a toast was already shown, so no request is sent.
				Object requestParam = beforRequest(phoneString, verifyString, newPhoneString, null);
				if (requestParam != null)
					request(requestParam);
			}
			else
			{
				Toast.makeText(context, "手机号不正确", Toast.LENGTH_SHORT).show();
				row1EditText.requestFocus();
			}
		}
		else if (view == cancel)
		{
			// 取消按钮在此不做处理
		}
		else if (view == sendSMS)
		{
			String phoneString = row1EditText.getText().toString();
			sendVerify(phoneString);
		}
	}

	@Override
	public Object beforRequest(String phone, String verify, String info1, String info2)
	{
		// Checks run in this order: current number, code, new number, then new-number format; the
		// first failure shows its toast, focuses that field and falls through to return null.
		if (phone.equals(XueLingBao.getPhoneNumber()))
		{
			if (TextUtils.isEmpty(verify))
			{
				Toast.makeText(context, "验证码不能为空", Toast.LENGTH_SHORT).show();
				verifyEditText.requestFocus();
			}
			else if (TextUtils.isEmpty(info1))
			{
				Toast.makeText(context, "新手机号不能为空", Toast.LENGTH_SHORT).show();
				row2EditText.requestFocus();
			}
			else
			{
				if (XueLingBao.likePhoneNumber(info1))
				{
					RequestParams params = new RequestParams();
					params.add("key", XueLingBao.getAccountKey());
					params.add("username", info1);
					params.add("password", "");
					params.add("verifycode", verify);

					// Stored in args because onResponse receives only the server JSON and needs
					// the new number to save it.
					args.put("phoneNumber", info1);

					return params;
				}
				else
				{
					Toast.makeText(context, "手机号格式不正确", Toast.LENGTH_SHORT).show();
					row2EditText.requestFocus();
				}
			}
		}
		else
		{
			Toast.makeText(context, "原始手机号不正确", Toast.LENGTH_SHORT).show();
			row1EditText.requestFocus();
		}

		return null;
	}

	@Override
	public void onResponse(JSONObject responseJson)
	{
		// A null response is reported as a network failure; an error field other than 0 (read as
		// -1 when absent) shows the server's message.
		if (responseJson == null)
		{
			Toast.makeText(getActivity(), "修改手机号失败，请检查网络", Toast.LENGTH_LONG).show();
		}
		else if (responseJson.optInt("error", -1) == 0)
		{
			String number = args.get("phoneNumber");
			// Writes the new number under the same userinfo key that LoginFragment prefills its
			// phone field from.
			SharedPreferences manager = MainActivity.gMainActivity.getSharedPreferences("userinfo",
					Context.MODE_PRIVATE);

			SharedPreferences.Editor edit = manager.edit();
			edit.putString("phone_number", number);
			edit.commit();

			FragmentManager fm = getActivity().getSupportFragmentManager();
			// With nothing on the back stack this fragment is the activity's root, so the activity
			// is closed instead of popping.
			if (fm.getBackStackEntryCount() == 0)
			{
				getActivity().finish();
			}
			else
			{
				fm.popBackStack();
			}

		}
		else
		{
			Toast.makeText(getActivity(), responseJson.optString("message"), Toast.LENGTH_LONG).show();
		}

	}

}
