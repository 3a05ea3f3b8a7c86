/*
 * Drives the app update dialog: ShowUpdateApp fills the title and message and wires the ok and
 * cancel buttons, then ShowProgress shows download progress or failure. The blDownloading flag,
 * set by DisableUpdateButton and cleared by EnableUpdateButton, stops a second ok tap from
 * starting another download while one runs.
 */
package com.quaderel.parent;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quarador.share.SoftUpdate;
import com.melvavel.R;

//软件更新
public class UpdateView extends AlertView {

	boolean blDownloading = false;
	public UpdateView(Context context) {
		super(context);
	}
	/**
	 * Builds and shows its own AlertDialog with the update layout; Test uses it to preview that
	 * layout.
	 */
	void InitShowView(Context context, String title, String message)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.show();
		Window window = alertDialog.getWindow();		
		window.setContentView(R.layout.dialog_update);
		
		TextView tv_title =(TextView)window.findViewById(R.id.title);

		tv_title.setText(title);

		TextView tv_message = (TextView)window.findViewById(R.id.message);
		tv_message.setText(message);		
	}
	
	public static void Test(Context context){
		UpdateView updateView = new UpdateView(context);
		updateView.InitShowView(context, "详细信息","最新更新");
	}

	public void ShowProgress(int progress)
	{
		// A negative value means failure and re-enables the ok button with an error text;
		// otherwise the bar width is container width times progress over 100, e.g. 400 at 25 gives
		// 100, multiplying first so integer division keeps precision.
		if (progress<0 )
		{
			EnableUpdateButton("下载失败，请检查网络");
		}
		else
		{
			SetItemText(R.id.progress_text,progress+"%");
			SetItemWidth(R.id.progress_line,(GetItemWidth(R.id.container)*progress/100));
		}		
	}
	
	void EnableUpdateButton(String progressText)
	{
		ShowItem(R.id.button_ok, true);
		ShowItem(R.id.button_ok_disable, false);
		ShowItem(R.id.button_line, true);
		ShowItem(R.id.progress_line, false);
		// A null text hides the progress label, which is how ShowUpdateApp first opens the dialog.
		if (progressText!=null)
		{
			SetItemText(R.id.progress_text, progressText);
		}
		else
			ShowItem(R.id.progress_text, false);
		blDownloading=false;
	}
	void DisableUpdateButton()
	{		
		ShowItem(R.id.button_ok, false);
		ShowItem(R.id.button_ok_disable, true);
		ShowItem(R.id.button_line, false);
		ShowItem(R.id.progress_line, true);
		ShowItem(R.id.progress_text, true);
		blDownloading=true;
	}
	
	public void ShowUpdateApp(final SoftUpdate softUpdate,String title, String message,final boolean blForce){
		ShowDialog(R.layout.dialog_update);
		SetItemText(R.id.title, title);
		SetItemText(R.id.message, message);
		EnableUpdateButton(null);
		alertDialog.setCanceledOnTouchOutside(false);
		// A forced update greys the cancel button, and the cancel click below then ignores it.
		if (blForce) {//强制更新提示
			SetItemBackground(R.id.button_cancel, R.drawable.btn_bg_ok_gray);		
		}	
		else
		{
			SetItemColor(R.id.button_cancel,context.getResources().getColor(R.color.btn_cancel_txt));
		}
		
		FindView(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (blDownloading==false)//下载中不重复处理
				{
					DisableUpdateButton();
					ShowProgress(0);					
					// A non-forced self update downloads in the background and closes the dialog;
					// otherwise the dialog stays open to show progress.
					if (SoftUpdate.selfUpdate.isUpdateApp()&&!blForce)//如果是app自己升级而且不是强制升级
					{
						softUpdate.StartDownload_background();//后台下载
						Dismiss();
					}
					else
						softUpdate.StartDownload();
				}
			}
		});
		
		FindView(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				if (!blForce&&!blDownloading)
					Dismiss();
			}
		});
	}	

}
