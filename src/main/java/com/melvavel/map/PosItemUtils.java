package com.melvavel.map;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import com.baidu.location.BDLocation;
import com.galvovex.safe.location.utils.GPSLocationUtils;
import com.melvavel.bean.PosItem;
import com.melvavel.common.CustomLog;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PosItemUtils {

	/** 逆地理编码 */
	private static final String GEOCODER_URL = "http://api.learnapp.example/geocoder/reverse";

	/**
	 * 百度定位结果转成PosItem，x为经度，y为纬度；不是GPS或网络定位时返回null
	 */
	public static PosItem BDlocation2Positem(BDLocation location) {
		if (!GPSLocationUtils.checkLocation(location)) {
			return null;
		}
		PosItem item = new PosItem(location.getLongitude(), location.getLatitude());
		item.type = location.getLocType();
		item.time = System.currentTimeMillis();
		return item;
	}

	/**
	 * 根据经纬度获取地址，失败返回null
	 */
	public static String posItem2Address(double x, double y) {
		RequestParams params = new RequestParams();
		params.add("x", String.valueOf(x));
		params.add("y", String.valueOf(y));
		try {
			HttpResponse response = HttpUtils.get(GEOCODER_URL, params, null);
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity(), "utf-8"));
				if ("0".equals(json.optString("error"))) {
					return json.optString("address");
				}
				CustomLog.e("PosItemUtils", "返回错误值：" + json.optString("error") + " " + json.optString("message"));
			}
		} catch (Exception e) {
			CustomLog.e("PosItemUtils", "获取地址出错", e);
		}
		return null;
	}
}
