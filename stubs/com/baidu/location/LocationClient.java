// Stand-in for the Baidu location SDK (a device): reports the fix set in the system properties
// stub.location.lat and stub.location.lng (degrees) with the type stub.location.type (a BDLocation
// type, TypeGpsLocation by default); without them, TypeServerError. Fixes reach the listeners
// through the main looper, on start() and on each requestLocation() while started.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean started;

	public LocationClient(Context context, LocationClientOption option) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		requestLocation();
	}

	public void stop() {
		started = false;
	}

	public void requestLocation() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					BDLocation location = readFix();
					for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
						listener.onReceiveLocation(location);
					}
				}
			}
		});
	}

	private static BDLocation readFix() {
		String lat = System.getProperty("stub.location.lat");
		String lng = System.getProperty("stub.location.lng");
		if (lat == null || lng == null) {
			return new BDLocation(BDLocation.TypeServerError, 0, 0);
		}
		return new BDLocation(Integer.getInteger("stub.location.type", BDLocation.TypeGpsLocation),
				Double.parseDouble(lat), Double.parseDouble(lng));
	}
}
