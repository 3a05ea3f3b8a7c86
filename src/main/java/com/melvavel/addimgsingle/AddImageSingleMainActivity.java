package com.melvavel.addimgsingle;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.melvavel.addimg.AddImageMainActivity;
import com.melvavel.common.UploadUtil;
import com.quaderel.parent.AppInit;
import com.quaderel.parent.HomeWBMgr;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks one image with the picker of AddImageMainActivity and uploads it as a photo. Extras:
 * "type" 1, the child's photo of "key" (the child's key), by UploadUtil.uploadTouxiang; "type" 2,
 * the parent's photo ("key" is "0"), by UploadUtil.uploadTouxiang2 to url.json index 7 with the
 * login cookie, whose reply counts only with error "0". A failure's toast says so and the screen stays.
 */
public class AddImageSingleMainActivity extends AddImageMainActivity
{
	@Override
	protected int getMaxCount()
	{
		return 1;
	}

	@Override
	protected void onSubmit(List<String> selected)
	{
		if (selected.isEmpty())
		{
			Toast.makeText(this, "请选择一张图片", Toast.LENGTH_LONG).show();
			return;
		}
		final File file = new File(selected.get(0));
		final String key = getIntent().getStringExtra("key");
		final int type = getIntent().getIntExtra("type", 1);
		final ProgressDialog dialog = ProgressDialog.show(this, null, "图片上传中...");
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String fileid = "";
				if (type == 1)
				{
					fileid = UploadUtil.uploadTouxiang(AddImageSingleMainActivity.this, key, file);
				}
				else
				{
					// Read as uploadTouxiang reads its own: only error "0" is a stored photo.
					try
					{
						JSONObject json = new JSONObject(UploadUtil.uploadTouxiang2(AddImageSingleMainActivity.this,
								HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_POST_PARENT_PHOTO), file, AppInit.GetCookie()));
						if ("0".equals(json.optString("error")))
						{
							fileid = json.optString("fileid");
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				final String result = fileid;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						dialog.dismiss();
						if (result.length() == 0)
						{
							Toast.makeText(AddImageSingleMainActivity.this, "上传失败", Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(AddImageSingleMainActivity.this, "上传成功", Toast.LENGTH_LONG).show();
							finish();
						}
					}
				});
			}
		}).start();
	}
}
