package com.pelvenor.wheelview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.melvavel.R;

/**
 * 弹出滑轮选择框
 */
public class MyWheel {

	public interface OnWheelSelect {
		void OnSelect(int id, int selectIndex, String selectValue);
	}

	/**
	 * @param kind 1 短列表(pop_wheelview)，2 长列表(pop_wheelview2)
	 */
	public void ShowWheelView(final int id, Activity activity, int kind, final String[] items, int selected,
			final OnWheelSelect onSelect) {
		View view = activity.getLayoutInflater().inflate(kind == 1 ? R.layout.pop_wheelview : R.layout.pop_wheelview2, null);
		final WheelView wheel = (WheelView) view.findViewById(R.id.infoWheel);
		wheel.setAdapter(new WheelAdapter() {
			public int getItemsCount() {
				return items.length;
			}

			public String getItem(int index) {
				return items[index];
			}

			public int getMaximumLength() {
				int max = 0;
				for (String item : items) {
					max = Math.max(max, item.length());
				}
				return max;
			}
		});
		wheel.setCurrentItem(selected);

		final PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		view.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				popup.dismiss();
				int index = wheel.getCurrentItem();
				onSelect.OnSelect(id, index, items[index]);
			}
		});
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}
}
