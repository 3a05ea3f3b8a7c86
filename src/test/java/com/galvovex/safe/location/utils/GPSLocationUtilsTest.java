/*
 * Tests GPSLocationUtils with a real LocationClient whose fix is taken from the system properties
 * stub.location.lat, lng and type. The averaging test's listener changes the latitude after each
 * fix, feeds every fix to the helper, and drives the main looper through virtual time to check
 * when the next request comes. The other test checks which location types count. The properties
 * are set per test and removed after it.
 */
package com.galvovex.safe.location.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melvavel.AppTestCase;
import com.melvavel.bean.PosItem;
import com.melvavel.map.PosItemUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class GPSLocationUtilsTest extends AppTestCase {

	/**
	 * System properties last for the whole JVM, so a fix set here would otherwise reach later
	 * tests.
	 */
	@After
	public void clearFix() {
		System.clearProperty("stub.location.lat");
		System.clearProperty("stub.location.lng");
		System.clearProperty("stub.location.type");
	}

	@Test
	public void averagesAtLeastThreeFixesAskingTheClientAgainBetweenThem() {
		final LocationClient client = new LocationClient(app, new LocationClientOption());
		final GPSLocationUtils utils = new GPSLocationUtils(client, 2);
		final List<PosItem> results = new ArrayList<PosItem>();
		final List<PosItem> fixes = new ArrayList<PosItem>();
		utils.setOnFinishedListener(results::add);
		final double[] lats = { 10, 20, 60 };
		// Before passing each fix on, the listener sets the latitude of the next request, so the
		// three fixes report 10, 20 and 60.
		client.registerLocationListener(location -> {
			PosItem item = PosItemUtils.BDlocation2Positem(location);
			fixes.add(item);
			if (fixes.size() < lats.length)
				System.setProperty("stub.location.lat", String.valueOf(lats[fixes.size()]));
			utils.addResult(item);
		});
		System.setProperty("stub.location.lat", "10");
		System.setProperty("stub.location.lng", "100");
		client.start();
		idle();
		assertEquals(1, fixes.size());
		// 999 ms of looper time brings no new fix, because the next request waits a full second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertEquals("the next fix waits a second", 1, fixes.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(3, fixes.size());
		// One result is the mean of the three: y = (10 + 20 + 60) / 3 = 30, with x staying at 100.
		assertEquals(1, results.size());
		assertEquals(30, results.get(0).y, 1e-9);
		assertEquals(100, results.get(0).x, 1e-9);
	}

	@Test
	public void onlyGpsAndNetworkFixesCount() {
		// GPS and network fixes are accepted, and a server-error fix at 0, 0 is rejected.
		assertTrue(GPSLocationUtils.checkLocation(new BDLocation(BDLocation.TypeGpsLocation, 40, 116)));
		assertTrue(GPSLocationUtils.checkLocation(new BDLocation(BDLocation.TypeNetWorkLocation, 40, 116)));
		assertFalse(GPSLocationUtils.checkLocation(new BDLocation(BDLocation.TypeServerError, 0, 0)));
	}
}
