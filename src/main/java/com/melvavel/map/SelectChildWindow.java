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

import org.json.JSONObject;

/**
 * 选择孩子的窗口，列出kidsjson中的孩子
 */
public class SelectChildWindow extends PopupWindow {

	private MapImplAcitvity mActivity;

	public SelectChildWindow(final MapImplAcitvity activity) {
		super(activity);
		mActivity = activity;
		View contentView = View.inflate(activity, R.layout.popupwindow_select_child, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setFocusable(true);
		setOutsideTouchable(true);

		ListView listView = (ListView) contentView.findViewById(R.id.listView);
		listView.setAdapter(new ChildAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				JSONObject kid = activity.kidsjson.optJSONObject(position);
				activity.setTitle(kid.optString("nickname"));
				activity.getHttpBitmap("http://app.kidmap.example/appdata/kids/" + kid.optString("photoid"));
				// 切换孩子后显示他今天的位置
				activity.kidskey = kid.optString("kidsId");
				activity.getCalendarDataAble(activity.kidskey);
				activity.setTodayCalendar();
				activity.setShowMoreText("今天");
				activity.loadMap(0);
				dismiss();
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				activity.setTitlearrowDown();
			}
		});
	}

	class ChildAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mActivity.kidsjson.length();
		}

		@Override
		public Object getItem(int position) {
			return mActivity.kidsjson.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = View.inflate(mActivity, R.layout.map_item_marker, null);
			((ImageView) view.findViewById(R.id.item_icon)).setImageResource(R.drawable.child_logo);
			((TextView) view.findViewById(R.id.item_name)).setText(
					mActivity.kidsjson.optJSONObject(position).optString("nickname"));
			view.findViewById(R.id.item_icon_time).setVisibility(View.GONE);
			return view;
		}
	}
}
