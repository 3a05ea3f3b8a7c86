/*
 * Popup that lists one day's position groups with their address and first stay time. setDateSet
 * shows the list at once, then a background thread fills in missing addresses through
 * PosItemUtils.posItem2Address and posts one refresh to the activity's mHandler. Tapping a row
 * dismisses the popup and passes the row index to MapImplAcitvity.onListAddressItemClick.
 */
package com.melvavel.map;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvavel.R;
import com.melvavel.bean.PositemGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 当天位置列表的窗口（地址、时间）
 */
public class ListAddressWindow extends PopupWindow {

	private MapImplAcitvity mActivity;
	private TextView tvTitle;
	private List<PositemGroup> mGroups = new ArrayList<PositemGroup>();
	private AddressAdapter adapter = new AddressAdapter();

	public ListAddressWindow(final MapImplAcitvity activity) {
		super(activity);
		mActivity = activity;
		View contentView = View.inflate(activity, R.layout.popupwindow_list_address_group, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Focusable and outside-touchable, with a background drawable set, so a tap outside or the
		// back key closes it.
		setFocusable(true);
		setOutsideTouchable(true);

		tvTitle = (TextView) contentView.findViewById(R.id.textView2);
		ListView lvMarker = (ListView) contentView.findViewById(R.id.lv_marker);
		lvMarker.setAdapter(adapter);
		lvMarker.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				activity.onListAddressItemClick(position);
			}
		});
	}

	public void setDateSet(String date, List<PositemGroup> groups) {
		tvTitle.setText(date);
		// The caller's list is kept as is, so the thread below edits the same group objects the
		// adapter shows.
		mGroups = groups;
		adapter.notifyDataSetChanged();
		// 还没有地址的位置去服务器查询
		final List<PositemGroup> list = groups;
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (PositemGroup group : list) {
					// Only groups without an address are looked up, so a repeated call skips the
					// ones already resolved.
					if (group.getAddress() == null) {
						group.setAddress(PosItemUtils.posItem2Address(group.getX(), group.getY()));
					}
				}
				// One refresh after all lookups finish, posted through the activity's handler.
				mActivity.mHandler.post(new Runnable() {

					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	class AddressAdapter extends BaseAdapter {

		/**
		 * 24-hour format: a stay starting at 2:05 pm shows as "14:05".
		 */
		private SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);

		@Override
		public int getCount() {
			return mGroups.size();
		}

		@Override
		public Object getItem(int position) {
			return mGroups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			View view = View.inflate(mActivity, R.layout.map_item_marker, null);
			// The time shown is that of the group's first detail. A null address leaves the name
			// empty until the refresh.
			PositemGroup group = mGroups.get(position);
			((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.icon_gcoding);
			((TextView) view.findViewById(R.id.item_name)).setText(group.getAddress());
			((TextView) view.findViewById(R.id.item_time)).setText(
					format.format(new Date(group.getLddlist().get(0).getTime())));
			return view;
		}
	}
}
