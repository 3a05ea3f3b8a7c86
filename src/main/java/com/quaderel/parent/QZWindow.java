/*
 * Shows a full-screen popup listing discussion circles, loaded on a worker thread from the URL at
 * URLINDEX_GET_QZLIST and sorted by favtimes, highest first. Parsed entries are added to the
 * shared list only on the main thread, after which the adapter is refreshed. Each row shows the
 * count, the name and an icon fetched by getHttpBitmap. Picking a row sets the circle title and
 * the static AddNoteActivity.fid, loads that circle's post form in the background and closes the
 * popup.
 */
package com.quaderel.parent;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenvidex.WebViewAPI;
import com.melvavel.R;
import com.melvavel.bean.QuanziBean;
import com.melvavel.common.XueLingBao;
import com.melvavel.map.ImgCricleView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak") public class QZWindow extends PopupWindow {
	public int height = 0;
	private List<QuanziBean> list = new ArrayList<QuanziBean>();

	Bitmap bitmap = null;
	public TextView lastClick;
	AddNoteActivity mActivity;

	public QZWindow(AddNoteActivity activity) {
		super(activity);
		mActivity = activity;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// // 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
		setBackgroundDrawable(dw);

		RelativeLayout view = (RelativeLayout) View.inflate(activity,
				R.layout.add_newnote_htq, null);
		setContentView(view);
		final ListView listview = (ListView) view.findViewById(R.id.listview);
		RelativeLayout back = (RelativeLayout) view.findViewById(R.id.back);
		final HTQAdapter adapter = new HTQAdapter();
		listview.setAdapter(adapter);
		// Fetching and parsing stay off the main thread; an IOException or JSONException is only
		// printed, leaving the list empty.
		new Thread(new Runnable() {
			public void run() {
				try {
					String url_load = HomeWBMgr.GetUrl(HomeWBMgr.URLINDEX_GET_QZLIST);
					String content = XueLingBao
							.commonGet3(mActivity, url_load, "0", XueLingBao.cookie);
					JSONArray jarr = new JSONArray(content);
					// Entries are gathered in a separate list so the adapter's list is changed
					// only on the main thread.
					final List<QuanziBean> loaded = new ArrayList<QuanziBean>();
					for (int i = 0; i < jarr.length(); i++) {

						JSONObject job = jarr.getJSONObject(i);
						int id = job.getInt("fid");
						String name = job.getString("name");
						int times = job.getInt("favtimes");
						String icon = job.getString("icon");
						QuanziBean qzb = new QuanziBean(id, name, times, icon);
						loaded.add(qzb);

					}
					// 列表在主线程更新并通知ListView
					new Handler(mActivity.getMainLooper()).post(new Runnable() {
						public void run() {
							list.addAll(loaded);
							sort();
							adapter.notifyDataSetChanged();
						}
					});

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}).start();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mActivity.setHTQTitle(list.get(position).name);
				AddNoteActivity.fid = list.get(position).id;
				// 后台读取该圈子的发帖表单，与 DoDiscuzPost 相同
				final int fid = AddNoteActivity.fid;
				new Thread(new Runnable() {
					public void run() {
						try {
							WebViewAPI.LoadPostForm(fid);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();
				
				dismiss();
			}
		});
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// 窗口消失监听
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
	}
	
	
	// 获取网络图片
	public void getHttpBitmap(final String url, final ImageView iconView) {
		// A null or empty url shows the default icon at once; the thread below then fails to build
		// the URL and sets the default again.
		if (url == null || url.length() == 0) {
			iconView.setImageResource(R.drawable.phone_fire);
		}
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = null;
					try {
						URL myFileURL = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) myFileURL
								.openConnection();
						// Only the connect step is limited, to 6000 ms; any exception or a failed
						// decode leaves the bitmap null, and the default icon is shown.
						conn.setConnectTimeout(6000);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						InputStream is = conn.getInputStream();

						bitmap = BitmapFactory.decodeStream(is);
						is.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					final Bitmap bm = bitmap;
					new Handler(mActivity.getMainLooper()).post(new Runnable() {
						public void run() {
							if (bm != null) {
								iconView.setImageBitmap(bm);
							} else {
								iconView
										.setImageResource(R.drawable.phone_fire);
							}
						}
					});
				}
			}).start();
		} catch (Exception e) {

			iconView.setImageResource(R.drawable.phone_fire);
		}

	}


	

	
	class HTQAdapter extends BaseAdapter {

	
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mActivity, R.layout.listitem_htq, null);

			ViewHolder viewhoder = new ViewHolder();
			viewhoder.total = ((TextView) view.findViewById(R.id.tv_htq_total));
			viewhoder.name = ((TextView) view.findViewById(R.id.tv_htq_title));
			viewhoder.icon = (ImgCricleView) view.findViewById(R.id.img_icon);
			view.setTag(viewhoder);
			viewhoder.total.setText("" + list.get(position).times);
			viewhoder.name.setText(list.get(position).name);
			String url = list.get(position).icon;
			 // Each call inflates a new row and starts a new download for its icon, so rebinding a
			 // row downloads the icon again.
			 getHttpBitmap(url, viewhoder.icon);
			return view;
		}

		public class ViewHolder {
			TextView total;
			TextView name;
			ImgCricleView icon;
		}
	}
	
	
	// 排序 热度大的向前排
	public void sort() {
		// Swaps any later element with higher times into slot i, so pass i leaves the largest
		// remaining count there; times 3,7,5 become 7,3,5 after pass 0 and 7,5,3 after pass 1, and
		// equal counts are never swapped.
		for (int i = 0; i < list.size() - 1; i++) {
			for (int j = i + 1; j < list.size(); j++) {

				if (list.get(j).times > list.get(i).times) {
					QuanziBean emp = list.get(j);
					list.set(j, list.get(i));
					list.set(i, emp);
				}
			}
		}
	}

}
