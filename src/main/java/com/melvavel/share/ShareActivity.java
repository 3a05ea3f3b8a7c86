/*
 * Shows a grid of five share targets and sends the title, content, url and image from the intent
 * extras to the social SDK's ShareAction. onCreate reads the extras into fields, requests
 * permissions, then builds the grid. A tap maps the grid position to a SHARE_MEDIA value, and
 * share() sends the stored fields with mUMShareListener as the callback. Success or cancel closes
 * the activity, while an error leaves it open so another target can be picked.
 */
package com.melvavel.share;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.android.component.utils.StringUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.melvavel.R;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {

	private String title;
	private String content;
	private String url;

	private GridView gvPlatform;
	private UMImage mUMImage;

	/**
	 * onError only reports the platform and the message and does not call finish(), so the grid
	 * stays usable.
	 */
	private UMShareListener mUMShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			Log.e("分享成功" ,"分享成功" );
			Toast.makeText(ShareActivity.this, " 分享成功", Toast.LENGTH_LONG).show();
			ShareActivity.this.finish();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Log.e("分享失败 " ,"分享失败 " );
			Log.e("ex",t.getMessage() + "");
			Toast.makeText(ShareActivity.this, " 分享失败  " + platform.name() + "  " + t.getMessage(), Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Log.e("取消分享 " ,"取消分享 " );
			Toast.makeText(ShareActivity.this, " 取消分享", Toast.LENGTH_LONG).show();
			ShareActivity.this.finish();
		}
	};

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
			// Positions follow the order of platformList in initViews, so position 2 is the third
			// tile and maps to SHARE_MEDIA.WEIXIN. Reordering one list without the other sends
			// taps to the wrong target, and positions above 4 do nothing.
			switch (position) {
			case 0:
				share(SHARE_MEDIA.QQ);
				break;
			case 1:
				share(SHARE_MEDIA.QZONE);
				break;
			case 2:
				share(SHARE_MEDIA.WEIXIN);
				break;
			case 3:
				share(SHARE_MEDIA.WEIXIN_CIRCLE);
				break;
			case 4:
				share(SHARE_MEDIA.SINA);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		// initVariables runs before initViews, so the fields and mUMImage are set before any tile
		// can be tapped.
		initVariables();
		requestPermissions();
		initViews();
	}

	private void initVariables() {
		title = getIntent().getStringExtra("title");
		content = getIntent().getStringExtra("content");
		url = getIntent().getStringExtra("url");
		String image = getIntent().getStringExtra("image");
		// A missing or empty image extra falls back to the bundled show_img drawable, so mUMImage
		// is never null when share() runs.
		if(!StringUtil.isEmpty(image)){
			mUMImage = new UMImage(this, image);
		}else{
			mUMImage = new UMImage(this, R.drawable.show_img);
		}
	}

	private void requestPermissions() {
		String mPermissionList[] = {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_LOGS,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.SET_DEBUG_APP,
				Manifest.permission.SYSTEM_ALERT_WINDOW,
				Manifest.permission.GET_ACCOUNTS,};
		// The system returns 100 as the request code with the results. The request is
		// asynchronous, and the grid is built without waiting for it.
		ActivityCompat.requestPermissions(this,mPermissionList, 100);
	}

	private void initViews() {
		gvPlatform = (GridView) findViewById(R.id.gv_share_platform);
		// Any touch on the root layout closes the screen, and returning false leaves the event
		// unconsumed.
		findViewById(R.id.rl_share_root).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				ShareActivity.this.finish();
				return false;
			}
		});

		List<Platform> platformList = new ArrayList<Platform>();

		Platform qqPlatform = new Platform(R.drawable.umeng_socialize_qq_on, "QQ");
		platformList.add(qqPlatform);
		Platform qzPlatform = new Platform(R.drawable.umeng_socialize_qzone_on, "QQ空间");
		platformList.add(qzPlatform);
		Platform weixinPlatform = new Platform(R.drawable.umeng_socialize_wechat, "微信");
		platformList.add(weixinPlatform);
		Platform circlePlatform = new Platform(R.drawable.umeng_socialize_wxcircle, "朋友圈");
		platformList.add(circlePlatform);
		Platform sinaPlatform = new Platform(R.drawable.umeng_socialize_sina_on, "新浪微博");
		platformList.add(sinaPlatform);

		PlatformAdapter adapter = new PlatformAdapter(this, platformList);
		gvPlatform.setAdapter(adapter);
		gvPlatform.setOnItemClickListener(mItemClickListener);
	}

	/**
	 * getStringExtra gives null for any extra that was not supplied, so the title, text or url may
	 * be null here. Any exception thrown while building or starting the share only shows a generic
	 * failure toast and keeps the activity open.
	 */
	private void share(SHARE_MEDIA shareMedia) {
		try {
			new ShareAction(ShareActivity.this)
					.setPlatform(shareMedia)
					.setCallback(mUMShareListener)
					.withTitle(title)
					.withMedia(mUMImage)
					.withText(content)
					.withTargetUrl(url)
					.share();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, " 分享失败  ", Toast.LENGTH_LONG).show();
		}
	}

}
