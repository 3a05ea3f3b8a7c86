/*
 * Password-reset form built on AccountBaseFragment. The constructor sets the endpoint and the mode
 * fields. onUpdateText relabels the shared form for a reset and prefills the phone number.
 * beforRequest checks the code and password and builds the request parameters, or returns null
 * after a toast. onResponse turns the server's JSON into a message and, on success, returns to the
 * previous screen.
 */
package com.melvavel.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import cn.ikidou.http.RequestParams;

import com.android.component.utils.AppUtil;
import com.android.component.utils.StringUtil;
import com.melvavel.common.Md5Utils;
import com.melvavel.common.XueLingBao;

import org.json.JSONObject;

public class ResetPasswordFragment extends AccountBaseFragment {

    private String phoneNumber;

    /**
     * registerPhone may be empty; onUpdateText then falls back to the phone number stored in
     * XueLingBao.
     */
    public ResetPasswordFragment(String registerPhone) {
        url = "http://api.learnapp.example/AppServer/Account/resetpassword";
        this.phoneNumber = registerPhone;
        methodType = 1;
        verifyType = 2;
    }

    @Override
    public void onUpdateText() {
        title.setText("重置密码");
        commit.setText("确定");
        row2EditText.setHint("请输入新密码");
        check_deal.setVisibility(View.GONE);
        readlic.setVisibility(View.GONE);
        tvReadLico.setVisibility(View.GONE);

        // Runs on every text update, so an empty number passed to the constructor is replaced
        // before it is shown in row 1.
        if (StringUtil.isEmpty(phoneNumber)) {
            phoneNumber = XueLingBao.getPhoneNumber();
        }
        row1EditText.setText(phoneNumber);
        row1EditText.setEnabled(true);
    }

    @Override
    public Object beforRequest(String userphone, String verify, String row2, String row3) {
        if (TextUtils.isEmpty(verify)) {
            Toast.makeText(getActivity(), "验证码不能为空", Toast.LENGTH_LONG).show();
            verifyEditText.requestFocus();
        } else if (!TextUtils.isEmpty(row2) && row2.length() >= 6 && row2.length() <= 12) {
            // The password leaves the device only as the Md5Utils.encode digest, never as typed
            // text.
            String encoder_passwd = Md5Utils.encode(row2);
            RequestParams params = new RequestParams();
            params.add("username", userphone);
            params.add("password", encoder_passwd);
            params.add("verifycode", verify);
            return params;
        } else {
            Toast.makeText(getActivity(), "密码长度范围6-12", Toast.LENGTH_LONG).show();
            row2EditText.requestFocus();
        }
        // Reached only after one of the two validation toasts has been shown and focus moved to
        // the faulty field.
        return null;
    }

    @Override
    public void onResponse(JSONObject json) {
        if (json == null) {
            Toast.makeText(getActivity(), "重置密码失败，请检查网络", Toast.LENGTH_SHORT).show();
        } else {
            // A reply without an "error" field defaults to -1, so it is treated as a failure
            // rather than a success.
            int code = json.optInt("error", -1);
            if (code == 0) {
                Toast.makeText(getActivity(), "密码重置成功", Toast.LENGTH_SHORT).show();
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                // Shows the server's message when present, otherwise a generic error text.
                Toast.makeText(getActivity(), json.optString("message", "出错了！"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the keyboard while the activity is still reachable, before the base class tears
        // the view down.
        AppUtil.closeKeyboard(getActivity());
        super.onDestroyView();
    }
}
