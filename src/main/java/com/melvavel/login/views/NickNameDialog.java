/*
 * Edits a parent or child nickname. Callers use show(current, isParent), which sets the fields
 * before show() runs onCreate, where the title and text are filled in. OK validates the name
 * locally; for a changed parent name it then asks the server off the UI thread. Only a name that
 * passes reaches the listener's onOk, and cancel reaches onCancel; both happen after dismiss.
 */
package com.melvavel.login.views;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.http.SNSHttp;
import com.melvavel.R;

/**
 * 修改昵称
 */
public class NickNameDialog extends Dialog {

    private OnOptionsClickListener mListener;
    private TextView tvTitle;
    private EditText edtNickName;
    private View ivError;
    private TextView tvWarn;
    private String mCurrent;
    /**
     * Chooses the title and whether the server check runs; show sets it before onCreate reads it.
     */
    private boolean mIsParent;

    public NickNameDialog(Activity activity, OnOptionsClickListener onOptionsClickListener) {
        super(activity, R.style.CustomTransparentDialog);
        this.mListener = onOptionsClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_user_info_nick_name);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_user_info_title);
        edtNickName = (EditText) findViewById(R.id.edt_dialog_user_info_nick_name);
        ivError = findViewById(R.id.iv_dialog_user_info_error);
        tvWarn = (TextView) findViewById(R.id.tv_dialog_user_info_warn);
        tvTitle.setText(mIsParent ? "家长昵称" : "孩子昵称");
        edtNickName.setText(mCurrent);
        // Puts the caret after the prefilled name.
        edtNickName.setSelection(edtNickName.getText().length());
        // The warning row starts hidden.
        showWarn(null);
        findViewById(R.id.tv_dialog_user_info_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The listener is called after the dialog is dismissed.
                mListener.onCancel();
            }
        });
        findViewById(R.id.tv_dialog_user_info_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimmed, so a name made only of spaces counts as empty.
                onOk(edtNickName.getText().toString().trim());
            }
        });
    }

    /**
     * Use this rather than show(), because onCreate reads mCurrent and mIsParent, so they must be
     * set first.
     */
    public void show(String current, boolean isParent) {
        mCurrent = current;
        mIsParent = isParent;
        show();
    }

    private void onOk(final String nickName) {
        // 与UserGuideFragment相同的规则
        if (nickName.isEmpty()) {
            // Example: "a_b" is rejected for the underscore, while " Tom " trims to "Tom" and
            // passes.
            showWarn("请输入昵称");
        } else if (nickName.indexOf('_') >= 0 || nickName.indexOf('?') >= 0
                || nickName.indexOf('!') >= 0 || nickName.indexOf('*') >= 0) {
            showWarn("请勿包含非法字符");
        } else if (!mIsParent || nickName.equals(mCurrent)) {
            // 未修改的家长昵称不再查重，同UserGuideFragment的defaultNickName
            finish(nickName);
        } else {
            // 家长昵称要到服务器查重，1为可用
            new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... params) {
                    // Runs on a worker thread. A child name, or an unchanged parent name, never
                    // gets here.
                    return new SNSHttp().CheckParentNickName(nickName);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // Runs on the UI thread. Any value other than 1 shows the taken warning and
                    // keeps the dialog open for another try.
                    if (result == 1) {
                        finish(nickName);
                    } else {
                        showWarn("昵称已被使用");
                    }
                }
            }.execute();
        }
    }

    private void finish(String nickName) {
        // Dismisses first and then reports, so the listener sees the dialog already closed.
        dismiss();
        mListener.onOk(nickName);
    }

    private void showWarn(String warn) {
        // null hides both the icon and the text; any string shows both.
        ivError.setVisibility(warn == null ? View.GONE : View.VISIBLE);
        tvWarn.setVisibility(warn == null ? View.GONE : View.VISIBLE);
        tvWarn.setText(warn);
    }

    /**
     * Listener for the two outcomes; onOk receives the trimmed, validated name.
     */
    public interface OnOptionsClickListener {
        public void onOk(String nickName);

        public void onCancel();
    }
}
