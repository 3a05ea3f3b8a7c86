/*
 * Checks a remote JSON manifest for a newer app build or newer home resource packs, offers the
 * update through UpdateView, then downloads the chosen files on worker threads. One shared
 * SoftUpdate instance holds what the check found (URLs, save paths, flags, sizes), and the
 * download step reads it back, so a version check must run before StartDownload or
 * StartDownload_background. Worker threads do not touch the UI; they post Messages whose "action"
 * bundle value picks a branch in the static handler. A finished app download launches the package
 * installer, while finished resource packs are passed to HomeWBMgr.
 */
package com.quarador.share;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.component.utils.AppUtil;
import com.quaderel.parent.ConfirmDialog;
import com.quaderel.parent.HomeWBMgr;
import com.quaderel.parent.UpdateView;
import com.quaderel.parent.WaitDialog;
import com.melvavel.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the progress callback for the foreground download, turning byte positions into one
 * percentage across all flagged files.
 */
public class SoftUpdate implements KHttp.DownloadProgressNotify {
	static final int DOWNLOAD_NOTIFY_ID = 0x4321;
	/**
	 * The static handler dereferences this, so it must exist before any message arrives;
	 * CheckVersion creates it before starting a thread.
	 */
	public static SoftUpdate selfUpdate;

	/* 发送信号 */
	public final static int CHECK_VERSION = 115;
	/**
	 * Together with CHECK_VERSION, these are the values stored under the "action" key that select
	 * the handler branch.
	 */
	public final static int DOWN_APK = 116;
	public final static int DOWN_PROGRESS = 117;
	public static String UPDATE_CHECKVERSION_URL = "http://app.update-host.example/xlbdata/res/android/update.json";
	public static String UPDATE_SAVENAME = "/download/new_parent.apk";
	/**
	 * 0 means no check has run yet, 1 is the automatic launch check (failures and the "already
	 * latest" alert stay silent), and 2 is a user-requested check.
	 */
	private static int startup = 0;

	/**
	 * Runs at most once per process, because any earlier check sets startup to 1 or 2.
	 */
	public static void InitAutoUpdate(Activity activity) {
		if (startup == 0) {
			CheckVersion(activity,1);
		}
	}

	public static void CheckUpdate(Activity activity) {
		CheckVersion(activity,2);
	}

	/**
	 * Rebinds the single instance to the calling activity, so dialogs and notifications attach to
	 * the most recent caller.
	 */
	private static void CheckVersion(Activity activity,int mode) {
		if (selfUpdate == null) {
			selfUpdate = new SoftUpdate();
		}
		selfUpdate.ownerActivity = activity;
		selfUpdate.doCheckVersion(mode);
	}

	/**
	 * The parameter shadows the static field and is stored before the fetch, so checkVersion later
	 * knows whether to stay silent.
	 */
	private void doCheckVersion(int startup) {
		SoftUpdate.startup = startup;
		new Thread(checkVersionRunnable).start();
	}

	private String newversion = "0"; /* 最新版本 */

	boolean blForceUpdate = false;

	/**
	 * A no-argument Handler binds to the looper of the thread that first initializes this class,
	 * and worker results are handled on that thread.
	 */
	static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			int action = data.getInt("action");
			switch (action) {
			case CHECK_VERSION:
				selfUpdate.checkVersion(data, (JSONObject) msg.obj);
				break;
			case DOWN_APK:
				selfUpdate.updateView.Dismiss();
				// Only an app update (updateMode 0) goes on to the installer; the worker already
				// passed resource files to HomeWBMgr.
				if(selfUpdate.updateMode==0){
					selfUpdate.AfterDownFile();
				}
				break;
			case DOWN_PROGRESS:
				// In background mode, progress goes to the ongoing notification instead of the
				// dialog.
				if(selfUpdate.blBackgroundMode){
					selfUpdate.ShowNotify("已经下载："+data.getInt("progress")+"%");
				}else
					selfUpdate.updateView.ShowProgress(data.getInt("progress"));
				break;
			default:
				break;
			}
		};
	};

	public static String getVerName() {
		String verName = KUtil.getVerName();
		return verName;
	}

	private Runnable checkVersionRunnable = new Runnable() {
		public void run() {
			// Runs off the UI thread. If the fetch fails or a required key is missing, the message
			// is still sent, but without a version string or without obj, and checkVersion reports
			// a failure.
			JSONObject jsonObj = KHttp.DownloadJson(UPDATE_CHECKVERSION_URL);
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("action", CHECK_VERSION);
			if (jsonObj != null) {
				try {
					JSONObject json = jsonObj.getJSONObject("parent");
					jsonRes = jsonObj.optJSONObject("parent_homeres");
					data.putString("version", json.getString("version"));
					data.putString("url", json.getString("url"));
					data.putInt("buildno", json.getInt("buildno"));
					data.putInt("limitbuildno", json.optInt("limitbuildno"));
					data.putString("limitversion",
							json.optString("limitversion"));
					msg.obj = json;
					Log.e("版本更新",json.toString());
					Log.e("资源更新",String.valueOf(jsonRes));
				} catch (Exception e) {
				}
			}
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};
	Activity ownerActivity;

	/**
	 * Drops the dots and parses the rest, so "1.2.3" becomes 123; null gives 0.
	 */
	int ConvertVersionString(String versiontStr) {
		if (versiontStr == null)
			return 0;
		return Integer.parseInt(versiontStr.replace(".", ""));
	}

	/**
	 * Decision order: a build below a nonzero limitbuildno forces an app update, a newer buildno
	 * offers an optional one, and otherwise the resource packs are checked.
	 */
	public void checkVersion(Bundle data, JSONObject json) {
		WaitDialog.HideWait();
		updateMode = 0;
		// 获取最新版本
		newversion = data.getString("version");
		if (newversion == null || json == null) {
			if (startup != 1)
				KUtil.ToastNotifyMessage("从服务器获取版本信息失败");
			return;
		}

		int newVersionCode = data.getInt("buildno");
		int currVersionCode = AppUtil.getVersionCode(selfUpdate.ownerActivity);
		int limitVersionCode = data.getInt("limitbuildno");
		// Example: current build 40 with limitbuildno 42 forces the update, whatever buildno says.
		if(limitVersionCode!=0&&currVersionCode<limitVersionCode){
			DoNewVersionUpdate(true, json);
		} else if (newVersionCode <= currVersionCode) {
			// A result of 100 forces a resource update, and any other positive count offers an
			// optional one. An exception, such as from a manifest with no resource object, falls
			// through to the "already latest" alert.
			do {
				int checkRes;
				try {
					checkRes = CheckResUpdate(jsonRes, newVersionCode);
					if(checkRes>0){
						if(checkRes==100)
							DoResourceUpdate(true, jsonRes);	
						else
							DoResourceUpdate(false, jsonRes);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (startup != 1)
					notNewVersionShow();
				return;
			} while (false);
		} else {
			DoNewVersionUpdate(false, json);
		}
	}

	JSONObject jsonRes;

	long downloadSize;
	int totalResSize;
	int totalResCount;

	/**
	 * Indexes 0 to 2 stand for the packs home0 to home2. An app update reuses index 0 for the APK.
	 */
	String[] urlDownLoads = new String[3];
	String[] saveFiles = new String[3];
	int[] localResVer = new int[3];
	int[] newResVer = new int[3];
	int[] newResSize = new int[3];
	boolean[] downloadFlag = new boolean[3];

	/**
	 * Returns how many packs have a newer server version, or 100 when pack 2's local version is
	 * below "limitversion". Example: local 3,5,0 against server 3,6,1 gives 2.
	 */
	int CheckResUpdate(JSONObject json,int vern) {
		int limitResVer = 0;
		try {
			limitResVer = json.getInt("limitversion");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		totalResSize = 0;
		totalResCount = 0;
		ReadResVerInfo(json, 0);
		ReadResVerInfo(json, 1);
		ReadResVerInfo(json, 2);
		if(localResVer[2]<limitResVer)
			return 100;
		return totalResCount;
	}

	/**
	 * The URL is baseurl plus "homeN.zip". The local version comes from versionN.json and is 0
	 * when that file is missing or unparsable, so any positive server version flags a download.
	 * The totals accumulate across calls, and CheckResUpdate resets them first.
	 */
	void ReadResVerInfo(JSONObject json, int no) {
		String baseUrl = json.optString("baseurl");
		urlDownLoads[no] = String.format("%shome%d.zip", baseUrl, no);
		saveFiles[no] = KFile.getFilePath(String.format("/download/home%d.zip",
				no));
		newResVer[no] = json.optInt("version" + no);
		newResSize[no] = json.optInt("size" + no);

		String verFile = HomeWBMgr.resMgr.GetLocalResPath("version" + no
				+ ".json");
		String ver = KFile.readFileData(verFile);
		localResVer[no] = 0;
		if (ver != null) {
			try {
				JSONObject jsonObj = new JSONObject(ver);
				localResVer[no] = jsonObj.optInt("version");
			} catch (Exception e) {
			}
		}
		if (newResVer[no] > localResVer[no]) {
			downloadFlag[no] = true;
			totalResSize += newResSize[no];
			totalResCount++;
		} else {
			downloadFlag[no] = false;
		}
		
    }


	/**
	 * updateMode 1 makes downloadRunnable hand the files to HomeWBMgr and makes the handler skip
	 * the installer.
	 */
	void DoResourceUpdate(boolean blForce, JSONObject json) {
		updateMode = 1;
		StringBuffer sb = new StringBuffer();
		sb.append("更新内容：");
		try {
			JSONArray msgs = json.getJSONArray("whatsnew");
			for (int i = 0; i < msgs.length(); i++) {
				String message = msgs.optString(i);
				if (!message.isEmpty()) {
					sb.append("\n");
					sb.append(message);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateView = new UpdateView(ownerActivity);
		updateView
				.ShowUpdateApp(this, "资源文件更新", sb.toString(),blForce);
	}

	UpdateView updateView;

	int updateMode = 0;
	
	/**
	 * Also true when no update was offered, since checkVersion resets the mode to 0.
	 */
	public boolean isUpdateApp(){
		return updateMode == 0;
	}

	/**
	 * Puts the APK in slot 0 and clears the other flags, so the shared downloadRunnable fetches
	 * only the package.
	 */
	private void DoNewVersionUpdate(boolean blForce, JSONObject json) {
		blForceUpdate = blForce;
		int size = json.optInt("size");
		urlDownLoads[0] = json.optString("url");
		downloadFlag[0] = true;
		downloadFlag[1] = false;
		downloadFlag[2] = false;
		saveFiles[0] = Environment.getExternalStorageDirectory()
				+ UPDATE_SAVENAME;

		totalResSize = size;
		totalResCount = 1;

		StringBuffer sb = new StringBuffer();
		sb.append("最新版本:");
		sb.append(newversion);
		// Size is treated as KB and shown in MB with two truncated decimals: 2560 gives 2, and
		// 512*100/1024 gives 50, shown as "2.50M".
		if (size != 0) {
			sb.append("\n新版本大小:");
			sb.append(String.format("%01d.%02dM", size / 1024, (size - size
					/ 1024 * 1024) * 100 / 1024));
		}
		sb.append("\n\n更新内容：");
		try {
			JSONArray msgs = json.getJSONArray("whatsnew");
			for (int i = 0; i < msgs.length(); i++) {
				String message = msgs.optString(i);
				if (!message.isEmpty()) {
					sb.append("\n");
					sb.append(message);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		updateView = new UpdateView(ownerActivity);
		updateView.ShowUpdateApp(this, "发现新版本", sb.toString(),blForce);
	}

	/**
	 * Downloads the flagged slots in order. downloadSize adds up finished sizes so OnDownload can
	 * report overall progress. A negative result sends progress -1 and returns without DOWN_APK.
	 */
	private Runnable downloadRunnable = new Runnable() {
		public void run() {
			// 下载文件
			last_percent = 0;
			downloadSize = 0;
			for (int i = 0; i < 3; i++) {
				if (downloadFlag[i]) {
					String saveFile = saveFiles[i];
					File file = new File(saveFile);
					File downloadDir = file.getParentFile();
					if (!downloadDir.exists())
						downloadDir.mkdirs();
					int ret = KHttp.DownloadFileEx(saveFile, urlDownLoads[i],
							"down_" + file.getName(), SoftUpdate.this);
					if (ret < 0) {
						SendProgressMessage(-1);
						return;
					}
					downloadSize += newResSize[i];
				}
			}
			// For resources, a final 100% and the handoff happen before DOWN_APK is queued.
			if(updateMode!=0){
				SendProgressMessage(100);
				HomeWBMgr.instance.OnFinishDownloadRes(saveFiles,
					downloadFlag);
			}
			// 告诉主程序下载完毕
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putInt("action", DOWN_APK);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	};

	/**
	 * Foreground path: progress is shown in UpdateView.
	 */
	public void StartDownload() {
		blBackgroundMode = false;
		new Thread(downloadRunnable).start();
	}

	/**
	 * The background path fetches only slot 0, uses its own byte-based callback, and keeps an
	 * ongoing notification up for the whole download.
	 */
	private Runnable downAPKRunnable = new Runnable() {
		public void run() {
			android.support.v4.app.NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(
					ownerActivity);
			nb.setAutoCancel(false).setContentTitle("学龄宝")
					.setContentText("正在下载更新文件")
					.setSmallIcon(R.drawable.ic_launcher)
					.setOngoing(true);
					
			Notification notify = nb.build();

			final NotificationManager nm = (NotificationManager) ownerActivity
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(DOWNLOAD_NOTIFY_ID, notify);

			String saveFile = Environment.getExternalStorageDirectory()
					+ UPDATE_SAVENAME;
			File file = new File(saveFile);
			File downloadDir = file.getParentFile();
			if (!downloadDir.exists())
				downloadDir.mkdirs();
			last_percent = 0;
			int ret = KHttp.DownloadFileEx(saveFile, urlDownLoads[0],
					"down_parent", new APKDownloadNotify());
			//排在已发出的进度通知之后取消，成功或失败都不留下通知
			handler.post(new Runnable() {
				public void run() {
					nm.cancel(DOWNLOAD_NOTIFY_ID);
				}
			});
			// On failure nothing more is sent, so the installer is not opened.
			if (ret >= 0) {
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putInt("action", DOWN_APK);
				msg.setData(data);
				handler.sendMessage(msg);
			}
		}
	};
	boolean blBackgroundMode = false;
	public void StartDownload_background() {
		blBackgroundMode = true;
		new Thread(downAPKRunnable).start();
	}

	private void notNewVersionShow() {
		// 版本判断，当前已是最新版本
		String verName = getVerName();
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(",已是最新版,无需更新!");
		ConfirmDialog.ShowAlert(ownerActivity, sb.toString(), null);

	}

	/**
	 * Uses the download notification's ID, so each progress text replaces the previous one.
	 */
	void ShowNotify(String message) {
		android.support.v4.app.NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(
				ownerActivity);
		nb.setAutoCancel(false).setContentTitle("学龄宝").setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher)
				.setOngoing(true);
		Notification notify = nb.build();

		NotificationManager nm = (NotificationManager) ownerActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(DOWNLOAD_NOTIFY_ID, notify);
	}

	public void AfterDownFile() {
		update();
	}

	/**
	 * Opens the saved APK in the package installer. A forced update then finishes the activity.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), UPDATE_SAVENAME)),
				"application/vnd.android.package-archive");
		ownerActivity.startActivity(intent);
		if (blForceUpdate)
			ownerActivity.finish();
	}

	/**
	 * Shared by both callbacks and reset to 0 when each download starts; only a change in
	 * percentage sends a message.
	 */
	static int last_percent = 0;

	@Override
	public void OnDownload(long pos, long max) {
		// Dividing pos by 1000 puts it roughly in the manifest's KB units. Example: total 2000,
		// first pack 500 done, pos 750000 gives 1250, which is 62%. An unknown total shows a fixed
		// 20%.
		long downloaded = pos / 1000+downloadSize;

		int percent;
		if (totalResSize <= 0)
			percent = 20;
		else
			percent = (int) (downloaded * 100 / totalResSize);
		if (percent != last_percent) {
			if (percent >= 100)
				percent = 100;
			last_percent=percent;
			SendProgressMessage(percent);
		}
	}
	void SendProgressMessage(int percent){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("action", DOWN_PROGRESS);
		data.putInt("progress", percent);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	class APKDownloadNotify implements KHttp.DownloadProgressNotify {
		@Override
		public void OnDownload(long pos, long max) {
			int percent;
			// An unknown length shows a fixed 20%; otherwise the percentage is bytes over the
			// reported maximum.
			if (max == 0) {
				percent = 20;
			} else
				percent = (int) (pos * 100 / max);
			if (percent != last_percent) {
				last_percent = percent;
				SendProgressMessage(percent);
			}
		}

	}
}
