// Stand-in for the Baidu map SDK (a renderer): keeps markers, status and the click listener so a run can read them.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private MapStatus mapStatus = new MapStatus(null, Float.NaN);
	private OnMarkerClickListener onMarkerClickListener;

	public Marker addOverlay(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void clear() {
		markers.clear();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.apply(mapStatus);
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}
}
