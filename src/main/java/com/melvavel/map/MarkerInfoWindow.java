package com.melvavel.map;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvavel.R;
import com.melvavel.bean.LocationDateDetail;
import com.melvavel.bean.PositemGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * marker上方的信息窗口：列出这个位置每次到达的时间、停留时长和设备
 */
public class MarkerInfoWindow extends PopupWindow {

	public MarkerInfoWindow(MapImplAcitvity activity, PositemGroup group, String address) {
		super(activity);
		View contentView = View.inflate(activity, R.layout.map_marker, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击窗口外部时关闭
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setOutsideTouchable(true);

		LinearLayout layoutInfo = (LinearLayout) contentView.findViewById(R.id.layout_info);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
		for (LocationDateDetail ldd : group.getLddlist()) {
			View item = View.inflate(activity, R.layout.map_item_marker, null);
			((ImageView) item.findViewById(R.id.item_icon)).setImageResource(R.drawable.map_phone);
			TextView name = (TextView) item.findViewById(R.id.item_name);
			TextView time = (TextView) item.findViewById(R.id.item_time);
			name.setText(activity.getShebeiname(String.valueOf(ldd.getTermId())).getNickName());
			time.setText(format.format(new Date(ldd.getTime())) + " 停留" + ldd.getStay() + "分钟");
			layoutInfo.addView(item);
		}
	}
}
