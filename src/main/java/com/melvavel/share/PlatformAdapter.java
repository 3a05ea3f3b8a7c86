package com.melvavel.share;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import com.melvavel.R;

/**
 * Grid cells of ShareActivity: each platform's name with its icon above it.
 */
public class PlatformAdapter extends BaseAdapter {

	private Context mContext;
	private List<Platform> mPlatformList;

	public PlatformAdapter(Context context, List<Platform> platformList) {
		mContext = context;
		mPlatformList = platformList;
	}

	@Override
	public int getCount() {
		return mPlatformList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPlatformList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.adapter_share_platform, null);
		}
		Platform platform = mPlatformList.get(position);
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_share_name);
		tvName.setText(platform.name);
		tvName.setCompoundDrawablesWithIntrinsicBounds(0, platform.iconRes, 0, 0);
		return convertView;
	}
}
