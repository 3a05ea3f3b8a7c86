/*
 * Gathers a fixed number of location fixes and reports their field-by-field average to a listener.
 * The caller passes each fix to addResult. Until the array is full, addResult stores the fix and
 * asks the LocationClient for another one after the delay; the last fix triggers averaging and
 * resets the round. checkLocation lets a caller keep only GPS or network fix types.
 */
package com.galvovex.safe.location.utils;

import android.os.Handler;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.melvavel.bean.PosItem;
import com.melvavel.common.CustomLog;

public class GPSLocationUtils {
	private static final String TAG = GPSLocationUtils.class.getSimpleName();
	private int index;
	private PosItem[] items;
	private int max;
	private LocationClient mLocationClient;
	private onFinishedListener ofl;
	private long delay;
	
	public GPSLocationUtils(LocationClient locationClient) {
		this(locationClient, 3);
	}
	
	public GPSLocationUtils(LocationClient locationClient, int times) {
		this(locationClient, times, 1000);
	}
	
	public GPSLocationUtils(LocationClient locationClient, int times, long delay) {
		mLocationClient = locationClient;
		this.delay = delay < 1000 ? 1000 : delay;
		// Delay is floored at 1000 ms and times at 3. max then becomes the last array index, so
		// the default of 3 gives max 2 and three slots.
		max = times < 3 ? 3 : times;
		--max;
		this.items = new PosItem[max + 1];
		index = -1;
	}
	
	public void addResult(final PosItem item) {
		if (++index < max) {
			items[index] = item;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mLocationClient.requestLocation();
				}
			}, delay);
			
		} else if (index == max) {
			items[index] = item;
			// The index is reset before notifying, so the next fix starts a new round even when no
			// listener is set.
			index = -1;
			if (ofl != null) {
				PosItem pi = new PosItem();

				for (int i = 0; i < items.length; i++) {
					pi.x += items[i].x;
					pi.y += items[i].y;
					pi.h += items[i].h;
					pi.time += items[i].time;
				}

				pi.x /= items.length;
				pi.y /= items.length;
				pi.h /= items.length;
				pi.time /= items.length;
				
				CustomLog.i(TAG, item.toString());
				ofl.onFinish(pi);
			}
		}
	}
	
	public static boolean checkLocation(BDLocation location) {
		int locType = location.getLocType();
		return locType == BDLocation.TypeGpsLocation || locType == BDLocation.TypeNetWorkLocation;
	}
	
	public void setOnFinishedListener(onFinishedListener ofl) {
		this.ofl = ofl;
	}
	
	public interface onFinishedListener {
		public void onFinish(PosItem item);
	}
}
