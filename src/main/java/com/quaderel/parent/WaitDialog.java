package com.quaderel.parent;

import android.app.Dialog;

import com.quarador.share.KUtil;
import com.melvavel.R;

// 等待框，在当前的Activity上显示，同时只显示一个
public class WaitDialog {
	static Dialog dialog;

	public static void ShowWait2() {
		if (dialog != null && dialog.isShowing())
			return;
		dialog = new Dialog(KUtil.gActivity, R.style.CustomTransparentDialog);
		dialog.setContentView(R.layout.layout_loading_dialog);
		dialog.setCancelable(false);
		dialog.show();
	}

	public static void HideWait() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {	//所在的Activity可能已关闭
				e.printStackTrace();
			}
			dialog = null;
		}
	}
}
