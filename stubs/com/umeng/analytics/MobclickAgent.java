// Stand-in for the Umeng analytics SDK: keeps each report in the public list "events" (nothing is sent).
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
	/** Reports in order, e.g. "onEvent id", "onEvent id {k=v}", "onEventBegin id label", "onResume MapImplAcitvity". */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onEvent(Context context, String eventId) {
		events.add("onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> map) {
		events.add("onEvent " + eventId + " " + map);
	}

	public static void onEventBegin(Context context, String eventId) {
		events.add("onEventBegin " + eventId);
	}

	public static void onEventBegin(Context context, String eventId, String label) {
		events.add("onEventBegin " + eventId + " " + label);
	}

	public static void onEventEnd(Context context, String eventId) {
		events.add("onEventEnd " + eventId);
	}

	public static void onEventEnd(Context context, String eventId, String label) {
		events.add("onEventEnd " + eventId + " " + label);
	}

	public static void onResume(Context context) {
		events.add("onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		events.add("onPause " + context.getClass().getSimpleName());
	}
}
