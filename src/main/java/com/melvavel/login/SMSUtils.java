/*
 * Asks the server to send a verification SMS by POSTing JSON {user, type} and reports the outcome
 * as a boolean. The three wrappers fix the type code: 1 for register, 2 for password reset, 3 for
 * account change. Failures are logged under TAG rather than thrown for I/O and JSON errors.
 */
package com.melvavel.login;

import cn.ikidou.http.HttpUtils;

import com.melvavel.common.CustomLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSUtils {
    public static final String TAG = "SMSUtils";

    /**
     * Returns true only when the HTTP status is 200 and the body's "error" field reads "0". A
     * non-200 status, any other code, an I/O failure or unparsable JSON all log and return false.
     */
    public static boolean sendSMS(String phoneNumber, int type) {
        JSONObject jsonParams = new JSONObject();
        HttpResponse response;
        try {
            jsonParams.putOpt("user", phoneNumber);
            // The type is sent as a string, so 2 goes out as "2".
            jsonParams.putOpt("type", String.valueOf(type));
            String url = "http://api.learnapp.example/AppServer/Account/SendSMSCode";
            response = HttpUtils.postString(url, jsonParams.toString(), "application/json", null, null);
            int statusCode = response.getStatusLine().getStatusCode();
            if (200 == statusCode) {
                String result = EntityUtils.toString(response.getEntity());
                JSONObject json = new JSONObject(result);
                // getString throws if "error" is missing, which lands in the JSONException
                // handler. A numeric 0 is read as "0" and still counts as success.
                String errorCode = json.getString("error");
                if ("0".equals(errorCode)) {
                    return true;
                } else {
                    CustomLog.e(TAG, " error\u72b6\ufffd?\u7801\uff1a" + errorCode);
                }
            } else {
                CustomLog.e(TAG, "\u72b6\ufffd?\u7801\uff1a" + statusCode);
            }
        } catch (IOException e) {
            CustomLog.e(TAG, "IOException\ufffd" + e.getMessage());
            e.printStackTrace();
        } catch (JSONException e) {
            CustomLog.e(TAG, "JSONException" + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 注册短信类型
     */
    public static boolean sendRegisterVerify(String phoneNumber) {
        return sendSMS(phoneNumber, 1);
    }

    /**
     * 重置密码短信类型
     */
    public static boolean sendResetPasswordVerify(String phoneNumber) {
        return sendSMS(phoneNumber, 2);
    }

    /**
     * 修改账号短信类型
     */
    public static boolean sendResetAccountVerify(String phoneNumber) {
        return sendSMS(phoneNumber, 3);
    }

}
