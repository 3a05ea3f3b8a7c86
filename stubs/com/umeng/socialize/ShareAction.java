// Stand-in for the Umeng share SDK (no platform is reached): share() keeps the action in "last" and
// reports the static "outcome" ("result" by default, "error" or "cancel") to the listener through the
// main looper.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
	public static ShareAction last;
	public static String outcome = "result";

	public final Activity activity;
	public SHARE_MEDIA platform;
	public UMShareListener listener;
	public String title;
	public UMImage media;
	public String text;
	public String targetUrl;

	public ShareAction(Activity activity) {
		this.activity = activity;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
		return this;
	}

	public void share() {
		last = this;
		final String result = outcome;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if ("error".equals(result)) {
					listener.onError(platform, new Exception("share failed"));
				} else if ("cancel".equals(result)) {
					listener.onCancel(platform);
				} else {
					listener.onResult(platform);
				}
			}
		});
	}
}
