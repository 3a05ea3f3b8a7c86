/*
 * Shows a full-screen popup where the user picks a place name for a new post, filled from a device
 * location fix. The constructor starts a LocationClient request. onReceiveLocation turns the first
 * usable fix into an address on a worker thread, and the handler appends it on the main thread,
 * removes the header view and refreshes the adapter. Choosing a row writes text back into
 * AddNoteActivity and closes the popup, and closing clears the list and stops location updates.
 */
package com.quaderel.parent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.galvovex.safe.location.utils.GPSLocationUtils;
import com.melvavel.R;
import com.melvavel.bean.PosItem;
import com.melvavel.common.CustomLog;
import com.melvavel.map.ImgCricleView;
import com.melvavel.map.PosItemUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationWindow extends PopupWindow implements BDLocationListener {
	public int height = 0;
	LocationAdapter adapter = new LocationAdapter();
	/**
	 * Index 0 holds the no-location entry added in the constructor; addresses are appended after
	 * it.
	 */
	private List<String> list = new ArrayList<String>();

	public TextView lastClick;
	AddNoteActivity mActivity;
	final ListView listview;
	private LocationClient mLocationClient;
	private GPSLocationUtils gpslocationutils;

	private Handler mhandler;

	private View headerView;

	public Thread mthread;

	public LocationWindow(final AddNoteActivity activity) {
		super(activity);
		mActivity = activity;
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// Created in the constructor so messages run on that thread's looper, letting the worker
		// thread hand the address back for the list and adapter changes.
		mhandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					list.add((String) msg.obj);
					listview.removeHeaderView(headerView);

					adapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
			};
		};
		// // 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// // 点back键和其他地方使其消失,设置了这个才能触发OnDismisslistener ，设置其他控件变化等操作
		setBackgroundDrawable(dw);

		RelativeLayout view = (RelativeLayout) View.inflate(activity,
				R.layout.add_newnote_location, null);
		setContentView(view);

		listview = (ListView) view.findViewById(R.id.listview);
		RelativeLayout back = (RelativeLayout) view.findViewById(R.id.back);

		LayoutInflater lif = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = lif.inflate(R.layout.headerview, listview, false);
		list.add("不显示位置");
		listview.addHeaderView(headerView);
		getLoction();
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position is made relative to the list by subtracting the header count; with the
				// header still shown the no-location row arrives as 1 and becomes 0, so it and the
				// header both reset the activity's text to the add-location prompt.
				position -= listview.getHeaderViewsCount();
				if (position <= 0) {
					mActivity.setLocationText("点击添加地理位置");
				} else {
					mActivity.setLocationText(list.get(position));
				}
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
				// Stopping the client here means no further fixes arrive once the popup is gone.
				list.clear();
				mLocationClient.stop();
			}
		});
	}

	// 获取定位
	public void getLoction() {
		// 定位初始化
		LocationClientOption option = new LocationClientOption();
		// Neither address nor direction is requested; the address is looked up separately from x
		// and y in onReceiveLocation.
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");// 返回的定位结果是百度经纬度，默认值gcj02
		option.setIsNeedAddress(false);// 返回的定位结果不包含地址信息
		option.setNeedDeviceDirect(false);// 返回的定位结果不包含手机机头的方向

		mLocationClient = new LocationClient(mActivity, option);
		mLocationClient.registerLocationListener(this); // 注册监听函数
		mLocationClient.start();
		CustomLog.d("addnote", "初始化百度定位SDK完毕");

		// This helper's finished callback only logs the position; the list is filled from
		// onReceiveLocation alone.
		gpslocationutils = new GPSLocationUtils(mLocationClient, 3);
		gpslocationutils.setOnFinishedListener(new GPSLocationUtils.onFinishedListener() {

			@Override
			public void onFinish(final PosItem positem) {

				CustomLog.d("addnote", "gpslocationutils:" + positem.getX()
						+ "|" + positem.getAddress());

			}
		});
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		final PosItem item = PosItemUtils.BDlocation2Positem(location);
		// A null conversion leaves the client running, so a later fix can still fill the list.
		if (item != null) {
			CustomLog.d("addnote",
					"onReceiveLocation:" + item.getX() + "|" + item.getAddress());
			// The address lookup runs off the main thread and is posted as message 1; the client
			// stops after the first usable fix, so one address is added.
			mthread = new Thread() {
				public void run() {
					String address = PosItemUtils.posItem2Address(item.getX(),
							item.getY());
					mhandler.obtainMessage(1, address).sendToTarget();
				};
			};
			mthread.start();
			mLocationClient.stop();
		}
	}

	class LocationAdapter extends BaseAdapter {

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
			// Every row is inflated fresh and only its name is set; convertView is not reused.
			View view = View.inflate(mActivity, R.layout.listitem_text, null);
			ViewHolder viewhoder = new ViewHolder();
			viewhoder.name = ((TextView) view
					.findViewById(R.id.tv_listitem_text));
			view.setTag(viewhoder);
			viewhoder.name.setText(list.get(position));
			return view;
		}

		public class ViewHolder {
			TextView total;
			TextView name;
			ImgCricleView icon;
		}
	}

}
