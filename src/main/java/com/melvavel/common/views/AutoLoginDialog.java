/*
 * Shows a single re-login prompt at a time, held in a static field, with exit and re-login buttons
 * that report to a listener. Each showDialog overload builds a new dialog only when none is held
 * or the held one is not showing, and the dialog cannot be dismissed by touching outside it. Both
 * buttons, as well as dissmissDialog, close the dialog and clear the static field so the next call
 * creates a fresh one.
 */
package com.melvavel.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.component.utils.AppUtil;
import com.android.component.utils.StringUtil;
import com.melvavel.R;

/**
 * 请重新登录
 */
public class AutoLoginDialog extends Dialog {

    private Context mCotext;
    /**
     * Single shared instance; the click handlers and dissmissDialog reset it to null.
     */
    private static AutoLoginDialog mAutoLoginDialog;
    private OnOptionsClickListener mListener;

    private AutoLoginDialog(Context context, int theme, OnOptionsClickListener onOptionsClickListener) {
        super(context, theme);
        this.mCotext = context;
        this.mListener = onOptionsClickListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_dialog_autologin);
        TextView tvExit = (TextView) findViewById(R.id.tv_dialog_autologin_exit);
        TextView tvReLogin = (TextView) findViewById(R.id.tv_dialog_autologin_relogin);
        tvTitle = (TextView) findViewById(R.id.tv_dialog_autologin_title);
        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mAutoLoginDialog = null;
                if (mListener != null) {
                    mListener.onExit();
                }
            }
        });
        tvReLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                mAutoLoginDialog = null;
                if (mListener != null) {
                    mListener.onReLogin();
                }
            }
        });
        DisplayMetrics dm = AppUtil.getScreenPixel(mCotext);
        int width = dm.widthPixels;
        Window dialogWindow = this.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        // The window takes 70% of the screen width: a screen 1080 pixels wide gives 756.
        params.width = (int) (width * 0.7); // 宽度
        dialogWindow.setAttributes(params);
    }


    public static void showDialog(Context context, OnOptionsClickListener onOptionsClickListener) {
        // If a dialog is already showing, the call does nothing and the new listener is not used.
        if (mAutoLoginDialog == null || !mAutoLoginDialog.isShowing()) {
            mAutoLoginDialog = new AutoLoginDialog(context, R.style.CustomTransparentDialog, onOptionsClickListener);
            mAutoLoginDialog.setCanceledOnTouchOutside(false);
            mAutoLoginDialog.show();
        }
    }

    public static void showDialog(Context context, OnOptionsClickListener onOptionsClickListener, int style) {
        if (mAutoLoginDialog == null || !mAutoLoginDialog.isShowing()) {
            mAutoLoginDialog = new AutoLoginDialog(context, style, onOptionsClickListener);
            mAutoLoginDialog.setCanceledOnTouchOutside(false);
            mAutoLoginDialog.show();
        }
    }

    /**
     * Assigned in onCreate, so it stays null until the dialog has first been shown.
     */
    private TextView tvTitle;

    public static void showDialog(Context context, OnOptionsClickListener onOptionsClickListener, String tip) {
        // Uses R.style.dialog; the title view exists afterwards because show() runs onCreate on
        // the first display. When a dialog was already showing, the tip replaces that dialog's
        // title instead.
        showDialog(context, onOptionsClickListener, R.style.dialog);
        if (!StringUtil.isEmpty(tip)) {
            mAutoLoginDialog.tvTitle.setText(tip);
        }
    }

    public static void dissmissDialog() {
        if (mAutoLoginDialog != null && mAutoLoginDialog.isShowing()) {
            mAutoLoginDialog.cancel();
            mAutoLoginDialog = null;
        }

    }

    public interface OnOptionsClickListener {
        public void onExit();

        public void onReLogin();
    }


}
