/*
 * Shows an alert dialog on the UI thread and blocks the calling thread until the user answers,
 * giving 0 for the positive button and 1 for the negative button or a cancel. PopupMessageBox
 * posts MessageBox to KUtil.gActivity's UI thread, then polls every 100 ms. Each dialog callback
 * first hands the choice to finishResult, which confirms or cancels the JsResult when one was
 * given, and then records it in answer, which ends the poll.
 */
package com.quarador.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;

public class MessageBoxUI {
	AlertDialog dlg;
	JsResult result = null;
	int answer = -1;
	public MessageBoxUI(JsResult result) {
		this.result = result;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Returns 0 or 1. If the waiting thread is interrupted, it reports 1 and cancels the JsResult
	 * itself.
	 */
	public int PopupMessageBox(final String title,final String message,final String ok,final String cancel) {
		KUtil.gActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				answer = -1;
				MessageBox(title, message, ok, cancel);
			}
		});
		try {
			// Waits until the dialog has been created and a callback has replaced the -1 that
			// run() stored.
			while (dlg == null || answer == -1) {
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			answer = 1;
			finishResult(1);
		}	
		return answer;
	}
	
	public void finishResult(int ret) {
		if (result != null) {
			if (ret == 0)
				result.confirm();
			else 
				result.cancel();
		}
	}
	
	/**
	 * An empty ok or cancel text leaves that button out. Back or an outside touch cancels and
	 * counts as 1. Returns answer as it stands right after show(), because clicks arrive later.
	 */
	public int  MessageBox(String title,String message,String ok,String cancel)
	{
		
		AlertDialog.Builder builder = new AlertDialog.Builder(KUtil.gActivity);

		builder.setTitle(title);
		builder.setMessage(message);
		
		if ( !ok.equalsIgnoreCase("")) {
			builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
        	@Override
	        public void onClick(DialogInterface dialog, int which) {
	        	finishResult(0);
	        	answer = 0;
	            dialog.dismiss();
        		}
			});
		}

		if ( !cancel.equalsIgnoreCase("")) {
			builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
        	@Override
	        public void onClick(DialogInterface dialog, int which) {
	        	finishResult(1);
	        	answer = 1;
	            dialog.dismiss();
        		}
			});
		}
		

		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				finishResult(1);
				answer = 1;
				dialog.dismiss();
			}
		});
		
		dlg = builder.create();
		dlg.setCancelable(true);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
		return answer;
	}

}
