package com.quaderel.parent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.android.component.utils.AppUtil;
import com.fenvidex.CommonFragment;
import com.fenvidex.DynamicWebView;
import com.quarador.share.KUtil;
import com.melvavel.R;
import com.melvavel.common.FileUtils;
import com.melvavel.common.UploadUtil;
import com.melvavel.common.constants.Constants;
import com.melvavel.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

//首页：四个标签页，页面为HomeWBMgr中的WebView
public class HomeFragmt extends CommonFragment {
	static final int[] tabIds = {R.id.id_tab_child, R.id.id_tab_xuelinghui, R.id.id_tab_parent, R.id.id_tab_mine};
	static final int REQUEST_GALLERY = 2;
	static final int REQUEST_CAMERA = 3;
	int currTab = 0;
	View bottomBar;
	View commentView;
	EditText editComment;
	String commentPage;		//评论所在页码
	String commentType;		//评论类型
	String photoKey;		//上传头像的孩子
	File photoFile;

	public HomeFragmt() {
		super();
		this.layoutID = R.layout.parent_home_dyna;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		HomeWBMgr.CheckReload(mActivity);
		FrameLayout container = (FrameLayout) view.findViewById(R.id.dummy);
		for (int i = 0; i < 4; i++) {
			DynamicWebView wb = HomeWBMgr.GetWebView(i);
			if (wb.getParent() != null)
				((ViewGroup) wb.getParent()).removeView(wb);
			container.addView(wb, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			final int tab = i;
			view.findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SwitchTab(tab);
				}
			});
		}
		bottomBar = view.findViewById(R.id.parent_bottombar);
		commentView = view.findViewById(R.id.ll_comment_view);
		editComment = (EditText) view.findViewById(R.id.edit_comment_content);
		view.findViewById(R.id.tv_comment_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SendComment();
			}
		});
		SwitchTab(currTab);
		mActivity.registerReceiver(receiver, new IntentFilter(Constants.HomeFragmentReceiverFilter));
	}

	@Override
	public void onDestroyView() {
		mActivity.unregisterReceiver(receiver);
		((ViewGroup) viewThis.findViewById(R.id.dummy)).removeAllViews();	//WebView由HomeWBMgr保留
		super.onDestroyView();
	}

	public DynamicWebView GetCurrWebView() {
		return HomeWBMgr.GetWebView(currTab);
	}

	void SwitchTab(int tab) {
		currTab = tab;
		for (int i = 0; i < 4; i++) {
			HomeWBMgr.GetWebView(i).setVisibility(i == tab ? View.VISIBLE : View.GONE);
			viewThis.findViewById(tabIds[i]).setSelected(i == tab);
		}
	}

	@Override
	public boolean onBackPressedFragment(boolean blTestOnly) {
		DynamicWebView wb = GetCurrWebView();
		if (wb.canGoBack()) {
			if (!blTestOnly)
				wb.goBack();
			return true;
		}
		return false;
	}

	//页面发来的广播，what对应WebViewAPI中的调用
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (intent.getIntExtra("what", 0)) {
			case 1:		//ShowTabBar
				String isShow = intent.getStringExtra("isShow");
				bottomBar.setVisibility("1".equals(isShow) || "true".equals(isShow) ? View.VISIBLE : View.GONE);
				break;
			case 2:		//uploadPicture：从相册选取
				photoKey = intent.getStringExtra("kidsKey");
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_GALLERY);
				break;
			case 3:		//CaptureChildPhoto：拍照
				photoKey = intent.getStringExtra("kidsId");
				File dir = new File(Environment.getExternalStorageDirectory() + "/DCIM");
				dir.mkdirs();
				photoFile = new File(dir, "touxiang.jpg");
				Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(capture, REQUEST_CAMERA);
				break;
			case 4:		//SwitchToTab
				SwitchTab(Integer.parseInt(intent.getStringExtra("tabNo")));
				break;
			case 5:		//SwitchToTabAndOpen
				SwitchTab(Integer.parseInt(intent.getStringExtra("tabNo")));
				GetCurrWebView().gotoUrl(intent.getStringExtra("url"));
				break;
			case 6:		//NeedUpdatePage
				HomeWBMgr.GetWebView(Integer.parseInt(intent.getStringExtra("tabNo"))).reload();
				break;
			case 7:		//ShowComments
				commentPage = intent.getStringExtra("pageNumber");
				commentType = intent.getStringExtra("type");
				editComment.setHint(intent.getStringExtra("content"));
				commentView.setVisibility(View.VISIBLE);
				editComment.requestFocus();
				break;
			case 8:		//SetCommentsNickName：回复对象
				editComment.setHint("回复 " + intent.getStringExtra("args") + ":");
				break;
			case 9:		//ShowDialog
				DetailView.ShowDetail(MainActivity.gMainActivity, GetCurrWebView(), intent.getStringExtra("args"));
				break;
			}
		}
	};

	//评论内容交给当前页面的 SendComment(pageNumber, type, text)
	void SendComment() {
		String text = editComment.getText().toString();
		GetCurrWebView().loadUrl("javascript:SendComment('" + JsStr(commentPage) + "','" + JsStr(commentType) + "','" + JsStr(text) + "');");
		editComment.setText("");
		commentView.setVisibility(View.GONE);
		AppUtil.closeKeyboard(mActivity);
	}

	static String JsStr(String s) {
		return s == null ? "" : s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
	}

	//允许/禁止的结果通知当前页面的 notifyShowResult(type, status)
	public void notifyShowResult(String type, String status) {
		GetCurrWebView().CallHtmlJS("notifyShowResult", type, status);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;
		if (requestCode == REQUEST_GALLERY) {
			File file = new File(mActivity.getCacheDir(), "touxiang.jpg");
			try {
				FileUtils.copy(mActivity.getContentResolver().openInputStream(data.getData()), file);
			} catch (Exception e) {
				e.printStackTrace();
			}
			UploadPhoto(photoKey, file);
		} else if (requestCode == REQUEST_CAMERA) {
			UploadPhoto(photoKey, photoFile);
		}
	}

	//上传孩子头像，成功后刷新当前页面
	void UploadPhoto(final String key, final File file) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return UploadUtil.uploadTouxiang(KUtil.gContext, key, file);
			}

			@Override
			protected void onPostExecute(String fileid) {
				if (fileid.length() > 0)
					GetCurrWebView().reload();
				else
					Toast.makeText(KUtil.gContext, "上传头像失败", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	//把字节数据写入文件
	public static File byte2File(byte[] bytes, String dir, String fileName) {
		File path = new File(dir);
		path.mkdirs();
		File file = new File(path, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}
}
