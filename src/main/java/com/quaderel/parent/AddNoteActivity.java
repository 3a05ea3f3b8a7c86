/*
 * Composes and publishes a new post: the user picks a target group (fid), types text and attaches
 * up to nine images, and submit uploads each image and then posts the message on a worker thread.
 * The chosen image paths live in the static mSelectedImage list, which other screens can reach
 * through GetSelectedImages. The string "0" in that list marks the grid's add tile: onResume
 * appends it, and it is removed before the picker opens. fid, from, the text and the selection
 * survive recreation through SaveData and RestoreData, and onDestroy clears the list. getimage
 * scales each picture to at most 500 pixels a side before it is written to a file and uploaded.
 */
package com.quaderel.parent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvavel.R;
import com.melvavel.addimg.AddImageMainActivity;
import com.melvavel.addimg.ImageLoader;
import com.melvavel.bean.QuanziBean;
import com.melvavel.common.XueLingBao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNoteActivity extends Activity
{
	/**
	 * Static reference to the running instance, reassigned on each onCreate; the popup handlers
	 * below take their anchor view from it.
	 */
	public static AddNoteActivity context;
	public ProgressDialog mProgressDialog_uploadimg;
	/**
	 * Id of the target group; 0 means none chosen, which check() rejects before posting.
	 */
	public static int fid = 0;
	/**
	 * Set to 1 only when the screen is opened with a nonzero fid extra; otherwise it keeps
	 * whatever static value it already held.
	 */
	public static int from = 0;
	private RelativeLayout back, re_parents;
	private TextView tv_location, tv_htq_title;
	private EditText et_idea;
	private GridView gridview;
	public TextView tv_submit;
	public RelativeLayout submit;
	/**
	 * Created while the activity is constructed on the main thread, so the upload thread can post
	 * UI work to it through ShowPostFailed.
	 */
	public Handler mHandler = new Handler();
	/**
	 * Static so it outlives the activity instance; it holds file paths plus at most one "0"
	 * add-tile sentinel, and onResume and the clear handler keep it at no more than nine entries.
	 */
	private static List<String> mSelectedImage;
	public ImgeAdapter imgadapter;
	/**
	 * Filled by getQZ from the group list response and ordered by sort().
	 */
	public List<QuanziBean> list = new ArrayList<QuanziBean>();
	boolean isproess = false;
	/**
	 * The list is static and may still be null, so every entry point calls this before touching
	 * it.
	 */
	public static void preCheckData()
	{
		if (mSelectedImage == null)
		{
			mSelectedImage = new ArrayList<String>();
		}
	}

	/**
	 * 获取已选择的图片路径集合
	 * 
	 * @return
	 */
	public static List<String> GetSelectedImages()
	{
		preCheckData();
		return mSelectedImage;
	}

	/**
	 * Each entry, sentinel included, is stored under image_0 to image_{n-1} with image_count,
	 * together with the form tokens held in XueLingBao statics.
	 */
	private void SaveData(Bundle bundle)
	{
		bundle.putInt("fid", fid);
		bundle.putInt("from", from);
		bundle.putString("htq_title", tv_htq_title.getText().toString());
		bundle.putString("input_text", et_idea.getText().toString());
		bundle.putString("formhash", XueLingBao.formhash);
		bundle.putString("posttime", XueLingBao.posttime );
		bundle.putString("hash", XueLingBao.hash);
		bundle.putString("uid", XueLingBao.uid);
		bundle.putInt("image_count",mSelectedImage.size());
		for (int i = 0; i < mSelectedImage.size(); i++)
		{
			bundle.putString("image_" + i, mSelectedImage.get(i));
		}
	}
	
	private void RestoreData(Bundle savedInstanceState)
	{
		fid = savedInstanceState.getInt("fid");
		from = savedInstanceState.getInt("from");
		XueLingBao.formhash = savedInstanceState.getString("formhash");
		XueLingBao.posttime = savedInstanceState.getString("posttime");
		XueLingBao.hash = savedInstanceState.getString("hash");
		XueLingBao.uid = savedInstanceState.getString("uid");
		setHTQTitle(savedInstanceState.getString("htq_title"));
		et_idea.setText(savedInstanceState.getString("input_text"));
		preCheckData();
		int size = savedInstanceState.getInt("image_count");
		// If the static list still has entries because the process survived, the saved copy is
		// skipped so images are not added twice; this also makes a second call from
		// onRestoreInstanceState harmless.
		if(mSelectedImage.size()!=0) return;
		for(int i = 0 ;i < size ;i++ )
		{
			String img = savedInstanceState.getString("image_"+i);
			mSelectedImage.add(img);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs before initview so the adapter and listeners never see a null list.
		preCheckData();
		context = this;
		setContentView(R.layout.add_newnote);
		initview();
		// Restoring after initview means the views RestoreData writes into already exist.
		if(savedInstanceState != null)
			RestoreData(savedInstanceState);
	}

	private void initview()
	{
		fid = getIntent().getIntExtra("fid", 0);
		// A group passed in by the caller marks the post as coming from that group (from = 1), and
		// its name from the "fname" extra becomes the title.
		if(fid != 0)
			from = 1;
		System.out.println("fid:"+fid);
		gridview = (GridView) findViewById(R.id.gridView);
		back = (RelativeLayout) findViewById(R.id.back);
		tv_location = (TextView) findViewById(R.id.tv_location);
		submit = (RelativeLayout) findViewById(R.id.submit);
		tv_submit = (TextView) findViewById(R.id.tv_submit);
		et_idea = (EditText) findViewById(R.id.et_idea);
		tv_htq_title = (TextView) findViewById(R.id.tv_htq_title);
		re_parents = (RelativeLayout) findViewById(R.id.re_parents);
		if(fid != 0)
		{
			String fname = getIntent().getStringExtra("fname");
			setHTQTitle(fname);
		}
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AddNoteActivity.this.finish();
			}
		});
		re_parents.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new QZWindow(AddNoteActivity.this).showAtLocation(context
						.getCurrentFocus(), Gravity.NO_GRAVITY, 0, 0);
			}
		});
		et_idea.addTextChangedListener(watcher);
		imgadapter = new ImgeAdapter();
		gridview.setAdapter(imgadapter);
		gridview.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Only the add tile reacts. Removing the sentinel first means onResume appends it
				// again at the end after the picker returns, so it stays the last tile.
				if (mSelectedImage.get(position).equals("0"))
				{
					// add image
					mSelectedImage.remove("0");
					Intent intent = new Intent(AddNoteActivity.this,
							AddImageMainActivity.class);
					startActivity(intent);
				}
			}
		});
		submit.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// 在此发帖
				if (check())
				{
					// The post runs off the main thread because it decodes images and makes
					// network calls; the progress dialog stays up until the uploads finish or a
					// failure is shown.
					HomeWBMgr.CheckReload(AddNoteActivity.this);
					mProgressDialog_uploadimg = ProgressDialog.show(AddNoteActivity.this, null,"帖子发布中...");
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							List<File> files = new ArrayList<File>();
							List<String> imgname = new ArrayList<String>();
							for(int i = 0;i < mSelectedImage.size();i++)
							{
								// Sentinel entries are skipped. An image that cannot be decoded
								// aborts the whole post before anything is uploaded.
								if(mSelectedImage.get(i).equals("0"))
									continue;
								// 获得一张图片
								Bitmap bim = getimage(mSelectedImage.get(i));
								// 图片读不出时发帖失败
								if (bim == null)
								{
									ShowPostFailed();
									return;
								}
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								int quality = 100;
								// PNG is lossless, so Bitmap.compress ignores the quality value;
								// the bytes are still written under a ".jpg" name in DCIM.
								bim.compress(Bitmap.CompressFormat.PNG,quality,os);
								byte[] bytes = os.toByteArray();
								System.out.println("bytes.length:"+bytes.length);

								String filename = System.currentTimeMillis() + "note.jpg";
								// 生产file
								File file = HomeFragmt.byte2File(bytes, Environment.getExternalStorageDirectory() + "/DCIM", filename);
								// imgname collects every generated name, and the whole list is
								// passed along with each single-file upload.
								imgname.add(filename);
								files.add(file);
							}
							List<String> imgid = new ArrayList<String>();
							// 上传这张图片
							String url_load = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_POST_PHOTO);
							//文件顺序反序处理
							Collections.reverse(files);
							try
							{
								for(File file:files)
								{
									String content = XueLingBao.httppostFile(XueLingBao.cookie, file, imgname, url_load);
									// The response is split on '|' and its fourth field (index 3)
									// is taken as the image id, for example "a|b|c|123" gives
									// "123". A response with fewer than four fields is skipped
									// without failing the post.
									String[] arrstr = content.split("\\|");
									if (!(arrstr.length < 4))
									{
										imgid.add(arrstr[3]);
										System.out.println("arrstr[]:" + arrstr[3]);
									}
								}
								mProgressDialog_uploadimg.dismiss();
								String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_POST_MESSAGE);
								// The FID and MESSAGE placeholders in the URL template are filled
								// in; the text goes through the platform-default URLEncoder.encode
								// overload.
								url = url.replace("FID", String.valueOf(fid));
								// 注意uri编码
								url = url.replace("MESSAGE", URLEncoder.encode(et_idea.getText().toString()));
								String response = XueLingBao.httppostNewNote(XueLingBao.formhash, XueLingBao.posttime,XueLingBao.cookie, imgid, url);
								// Success is judged only by the publish-confirmation text
								// appearing in the response; anything else shows a failure toast
								// and leaves the screen open with its content.
								if (response.indexOf("您的主题已发布") != -1)
								{
									new Handler(AddNoteActivity.this.getMainLooper()).post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(AddNoteActivity.this,	"发布成功",Toast.LENGTH_LONG).show();
										}
									});
									// RESULT_OK tells the calling screen that a post went out.
									AddNoteActivity.this.setResult(Activity.RESULT_OK);
									AddNoteActivity.this.finish();
								}
								else
								{
									new Handler(AddNoteActivity.this.getMainLooper()).post(new Runnable()
									{
										@Override
										public void run()
										{
											Toast.makeText(AddNoteActivity.this, "发布失败", Toast.LENGTH_LONG).show();
										}
									});
								}
							}
							catch (ClientProtocolException e)
							{
								e.printStackTrace();
								ShowPostFailed();
							}
							catch (Exception e)
							{
								e.printStackTrace();
								ShowPostFailed();
							}
						}
					}).start();
				}
			}
		});
		tv_location.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new LocationWindow(AddNoteActivity.this).showAtLocation(
						AddNoteActivity.context.getCurrentFocus(), Gravity.NO_GRAVITY, 0, 0);

			}
		});
	}

	// 发帖失败：关闭进度框并提示，可在工作线程调用
	void ShowPostFailed()
	{
		mProgressDialog_uploadimg.dismiss();
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(AddNoteActivity.this, "发布失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shows a toast and returns false when no group is chosen, or when the text is empty and the
	 * list holds exactly one entry (only the add tile). Text here is tested for zero length only,
	 * while the submit button's enable rule strips spaces first.
	 */
	public boolean check()
	{
		boolean valid = false;
		if (fid == 0)
		{
			Toast.makeText(this, "请选择一个圈子", Toast.LENGTH_LONG).show();
		}
		else
		{
			if (et_idea.getText().toString() == null || et_idea.getText().toString().length() == 0) 
			{
				if(mSelectedImage.size() == 1)
				{
					Toast.makeText(this, "请输入内容或者上传图片", Toast.LENGTH_LONG).show();
				}
				else
					valid = true;
			}
			else
				valid = true;
		}
		return valid;
	}

	/**
	 * Fetches the group list on a background thread and appends one QuanziBean per JSON object
	 * (fid, name, favtimes, icon). When an entry matches the current fid, the title update is
	 * posted to the main thread. Then the list is sorted. On an IO or JSON error the trace is
	 * printed, the sort is skipped and entries already added stay in the list.
	 */
	public void getQZ()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					String url = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_GET_QZLIST);
					String content = XueLingBao.commonGet3(
							AddNoteActivity.this, url, "0", XueLingBao.cookie);
					JSONArray jarr = new JSONArray(content);
					for (int i = 0; i < jarr.length(); i++)
					{
						JSONObject job = jarr.getJSONObject(i);
						int id = job.getInt("fid");
						final String name = job.getString("name");
						int times = job.getInt("favtimes");
						String icon = job.getString("icon");
						QuanziBean qzb = new QuanziBean(id, name, times, icon);
						list.add(qzb);
						if (fid != 0 && fid == id)
						{
							new Handler(AddNoteActivity.this.getMainLooper())
									.post(new Runnable()
									{
										@Override
										public void run()
										{
											setHTQTitle(name);
										}
									});
						}
					}
					AddNoteActivity.this.sort();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * In-place exchange sort, descending by times: for each i, any later entry with a larger count
	 * swaps into position i, so after pass i that slot holds the largest remaining count. Equal
	 * counts are never swapped. The cost is O(n²).
	 */
	public void sort()
	{
		for (int i = 0; i < list.size() - 1; i++)
		{
			for (int j = i + 1; j < list.size(); j++)
			{
				if (list.get(j).times > list.get(i).times)
				{
					QuanziBean emp = list.get(j);
					list.set(j, list.get(i));
					list.set(i, emp);
				}
			}
		}
	}

	/**
	 * First decodes only the bounds to read the size. An image within 500x500 is taken from
	 * ImageLoader's cache instead of being decoded here. A larger one is decoded with a sample
	 * size and then cut down to fit 500 on its longer side.
	 */
	public static Bitmap getimage(String srcPath)
	{
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh = 500f;// 这里设置高度为500f

		float ww = 500f;// 这里设置宽度为500f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		if (w > ww || h > hh)
		{
			// 如果宽度大的话根据宽度固定大小缩放
			if (w > h)
			{
				// The sample factor comes from the longer side; for example, 1200x900 gives be =
				// (int)(1200 / 500) = 2.
				be = (int) (newOpts.outWidth / ww);
			}
			else
			{
				// 如果高度高的话根据高度固定大小缩放
				be = (int) (newOpts.outHeight / hh);
			}
		}
		else
		{
			// Whatever the cache holds for this path is returned as is; a null here makes the
			// submit loop abort the post.
			Bitmap mbitmap = ImageLoader.getInstance(3,ImageLoader.Type.LIFO).getBitmapFromLruCache(srcPath);
			return mbitmap;
		}
		if (be <= 0)
		{
			be = 1;
		}
		// BitmapFactory rounds inSampleSize down to a power of two, so 1600/500 = 3 decodes at a
		// factor of 2.
		newOpts.inSampleSize = be;// 设置缩放比例
		System.out.println("newOpts:"+newOpts.outHeight+"||"+newOpts.outWidth);
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		// After a full decode, outWidth and outHeight hold the sampled size, for example 600x450
		// for the 1200x900 case.
		w = newOpts.outWidth;
		h = newOpts.outHeight;
		// Scales the longer side to 500 and keeps the aspect ratio: 600x450 gives width 500, ratio
		// 500/600 and height 375.
		if(w > ww || h >hh)
		{
			int width,height;
			if(w > h)
			{
				width = (int)ww;
				float ratio = ww / w;
				height = (int)(ratio*h);
			}
			else
			{
				
				height = (int)hh;
				float ratio = hh / h;
				width = (int)(ratio*w);
			}
			// extractThumbnail scales and center-crops to exactly width by height. Because the
			// ratio matches the source, almost nothing is cropped.
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
		}
		return bitmap;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		int hasAddTile = 0;
		// With fewer than nine entries, the add tile is appended unless one is already present, so
		// a full grid of nine photos shows no add tile.
		if(mSelectedImage.size() < 9)
		{
			
			for(int i = 0;i < mSelectedImage.size();i++ )
			{
				if(mSelectedImage.get(i).equals("0"))
					hasAddTile = 1;
			}
			if(hasAddTile == 0)
				mSelectedImage.add("0");
		}
		imgadapter.notifyDataSetChanged();
		// The same enable rule as the text watcher: gray and not clickable while the
		// space-stripped text is empty and nothing but the sentinel is selected.
		if ((et_idea.getText().toString() == null || et_idea.getText().toString().replaceAll(" ", "").length() <= 0) && mSelectedImage.size() <=1 )
		{
			tv_submit.setTextColor(getResources().getColor(R.color.gray));
			submit.setClickable(false);
		}
		else
		{
			tv_submit.setTextColor(getResources().getColor(R.color.orange));
			submit.setClickable(true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The draft goes into the bundle after super so it sits alongside the framework's saved
		// view state.
		SaveData(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if(savedInstanceState != null)
			RestoreData(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Clearing the static list makes the next opening start empty; when destruction comes from
		// recreation, RestoreData refills it from the bundle.
		mSelectedImage.clear();
	}
	
	public void setHTQTitle(String text)
	{
		tv_htq_title.setText(text);
	}
	public void setLocationText(String text)
	{
		tv_location.setText(text);
	}

	private TextWatcher watcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{

		}

		@Override
		public void afterTextChanged(Editable s)
		{
			if ((et_idea.getText().toString() == null || et_idea.getText()
					.toString().replaceAll(" ", "").length() <= 0) && mSelectedImage.size() <=1 )
			{
				tv_submit.setTextColor(getResources().getColor(R.color.gray));
				submit.setClickable(false);
			}
			else
			{
				tv_submit.setTextColor(getResources().getColor(R.color.orange));
				submit.setClickable(true);
			}
		}
	};

	/**
	 * Reads mSelectedImage directly, so any change to the list must be followed by
	 * notifyDataSetChanged.
	 */
	class ImgeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mSelectedImage.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mSelectedImage.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			// A fresh view is inflated on every call and convertView is not reused.
			View view = View.inflate(AddNoteActivity.this,
					R.layout.grid_item_addnote, null);
			ViewHolder vh = new ViewHolder();
			vh.icon = (ImageView) view.findViewById(R.id.id_item_image);
			vh.icon_clear = (ImageButton) view.findViewById(R.id.id_item_select);
			vh.icon_clear.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					//如果满了
					if(mSelectedImage.size() == 9 && !mSelectedImage.get(8).equals("0"))
					{
						mSelectedImage.remove(position);
						mSelectedImage.add("0");
					}
					else
						mSelectedImage.remove(position);
					imgadapter.notifyDataSetChanged();
					// Removing an image can empty the post, so the submit state is recomputed with
					// the same rule as onResume.
					if ((et_idea.getText().toString() == null || et_idea.getText().toString().replaceAll(" ", "").length() <= 0) && mSelectedImage.size() <=1 )
					{
						tv_submit.setTextColor(getResources().getColor(R.color.gray));
						submit.setClickable(false);
					}
					else
					{
						tv_submit.setTextColor(getResources().getColor(R.color.orange));
						submit.setClickable(true);
					}
				}
			});
			// The sentinel tile shows the add drawable and hides its clear button, so it cannot be
			// removed.
			if (mSelectedImage.get(position).equals("0"))
			{
				vh.icon.setImageResource(R.drawable.add_img);
				vh.icon_clear.setVisibility(View.GONE);
			}
			else
			{
				ImageLoader.getInstance(3,ImageLoader.Type.LIFO).loadImage(
						mSelectedImage.get(position), vh.icon);
				vh.icon_clear.setVisibility(View.VISIBLE);
			}
			return view;
		}

		class ViewHolder
		{
			ImageView icon;
			ImageButton icon_clear;
		}
	}
}
