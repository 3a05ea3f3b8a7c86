/*
 * Builds on AlertView to give a one-button alert and a two-button confirm, both reporting clicks
 * through OnConfirmListener. A button closes the dialog only when the listener returns 0. The
 * button records which one was pressed before dismissing, so OnDismiss can tell a button close
 * from any other dismissal.
 */
package com.quaderel.parent;

import android.content.Context;

import com.melvavel.R;

// 对话框封装
public class ConfirmDialog extends AlertView {

    public static int CLICK_OK=1;
    public static int CLICK_CANCEL=2;
    public static int CLICK_DISMISS=3;

    public interface OnConfirmListener{
        public int OnClick(int type);
    }

    OnConfirmListener listener;

    /**
     * Stays CLICK_DISMISS unless a button handler sets it just before Dismiss.
     */
    int ret=CLICK_DISMISS;

    @Override
    protected void OnDismiss(){
        alertDialog=null;
        // Fires CLICK_DISMISS only for closes that no button caused; the listener is then dropped
        // so it cannot be called again.
        if(listener!=null && ret==CLICK_DISMISS)listener.OnClick(CLICK_DISMISS);
        listener=null;
    }

    public ConfirmDialog(Context context){
        super(context);
    }

    public static ConfirmDialog ShowAlert(Context context,String title,final OnConfirmListener listener) {
        final ConfirmDialog dialog=new ConfirmDialog(context);
        dialog.ShowDialog(R.layout.dialog_alert);
        dialog.listener=listener;
        dialog.SetItemText(R.id.tv_title, title);
        dialog.FindView(R.id.button_ok).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // With a null listener, OK always closes the alert; a nonzero return from the
                // listener keeps it open.
                if(listener==null || listener.OnClick(CLICK_OK)==0){
                    dialog.ret=CLICK_OK;
                    dialog.Dismiss();
                }
            }
        });
        return dialog;
    }

    public static void ShowConfirm(Context context,String title,final OnConfirmListener listener) {
        final ConfirmDialog dialog=new ConfirmDialog(context);
        dialog.ShowDialog(R.layout.dialog_confirm);
        dialog.listener=listener;
        dialog.SetItemText(R.id.tv_title, title);
        dialog.FindView(R.id.button_ok).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // Unlike ShowAlert, the listener is dereferenced with no null check here, so it
                // must be non-null.
                if(listener.OnClick(CLICK_OK)==0){
                    dialog.ret=CLICK_OK;
                    dialog.Dismiss();
                }
            }
        });
        dialog.FindView(R.id.button_cancel).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if(listener.OnClick(CLICK_CANCEL)==0){
                    dialog.ret=CLICK_CANCEL;
                    dialog.Dismiss();
                }
            }
        });
    }

}
