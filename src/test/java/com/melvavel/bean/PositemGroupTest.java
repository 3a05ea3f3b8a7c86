/*
 * Checks the PositemGroup helpers on plain values. getDistance_m gives metres between fixes,
 * getGroup merges consecutive fixes that lie within a distance, and ExcludeFloatPos drops near or
 * sharp-angled middle points. It also checks Parcel round trips of PosItem and PositemGroup.
 * group() builds a PositemGroup from a point and a begin time for the middle-point test.
 */
package com.melvavel.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;

import com.melvavel.AppTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** x is the longitude and y the latitude, as the map and the server have them. */
public class PositemGroupTest extends AppTestCase {

	static PositemGroup group(double x, double y, long begin) {
		PositemGroup g = new PositemGroup();
		g.setX(x);
		g.setY(y);
		g.setBeginTime(begin);
		return g;
	}

	@Test
	public void distancesAreInMetres() {
		// 0.01 degree of latitude is 1113.19 m anywhere; 0.01 degree of longitude at 40 degrees north 852.75 m
		assertEquals(1113.19, PositemGroup.getDistance_m(new PosItem(116.0, 40.0), new PosItem(116.0, 40.01)), 0.5);
		assertEquals(852.75, PositemGroup.getDistance_m(new PosItem(116.0, 40.0), new PosItem(116.01, 40.0)), 0.5);
		// A null fix yields exactly 0 metres instead of an exception.
		assertEquals(0, PositemGroup.getDistance_m(null, new PosItem(116.0, 40.0)), 0);
	}

	@Test
	public void fixesWithinTheDistanceJoinAndRepeatsOfANoAreSkipped() {
		List<PosItem> fixes = Arrays.asList(new PosItem(1, 0, 1000, 116.0, 40.0, 0, null),
			new PosItem(1, 0, 1500, 117.0, 41.0, 0, null),		// the same no again
			new PosItem(2, 0, 2000, 116.0, 40.001, 0, null),	// 111 m
			new PosItem(3, 0, 3000, 116.0, 40.02, 0, null),
			new PosItem(4, 0, 4000, 116.0, 40.04, 0, null));
		// Trace with 400 m: the no 1 fix at 40.0 opens group 0. The second no 1 fix is skipped
		// although it is far away. The no 2 fix is 111 m off, so it joins group 0. The fix at
		// 40.02 is about 2226 m off and opens a new group, and so does the fix at 40.04.
		List<PositemGroup> groups = PositemGroup.getGroup(fixes, 400);
		// The three groups are the joined first fixes, then 40.02, then 40.04; the begin and end
		// times asserted are the ones getGroup leaves on group 0.
		assertEquals(3, groups.size());
		assertEquals(40.0, groups.get(0).getY(), 0);
		assertEquals(3000, groups.get(0).getBeginTime());
		assertEquals(1000, groups.get(0).getEndTime());
		assertEquals(40.02, groups.get(1).getY(), 0);
		assertEquals(40.04, groups.get(2).getY(), 0);
		// An empty list of fixes gives an empty list of groups.
		assertEquals(0, PositemGroup.getGroup(new ArrayList<PosItem>(), 400).size());
	}

	@Test
	public void nearAndSharpAngledMiddlePointsGiveTheirTimeToTheLastKeptPoint() {
		PositemGroup start = group(116.0, 40.0, 1);
		PositemGroup turn = group(116.01, 40.0, 4);
		PositemGroup end = group(116.05, 40.0, 5);
		List<PositemGroup> kept = PositemGroup.ExcludeFloatPos(Arrays.asList(start,
			group(116.0, 40.002, 2),	// 222 m from the start
			group(116.0, 40.02, 3),		// 21 degrees at it between the start and the next
			turn, end), 400);
		assertEquals(Arrays.asList(start, turn, end), kept);
		// The start point takes the begin time 3, which belongs to the last point dropped after
		// it.
		assertEquals(3, start.getBeginTime());
	}

	@Test
	public void fixesAndGroupsCrossAParcel() {
		PosItem item = new PosItem(7, 61, 123456789L, 116.3, 39.9, 50.5, null);
		item.id = 3;
		item.address = "北京";
		Parcel p = Parcel.obtain();
		item.writeToParcel(p, 0);
		p.setDataPosition(0);
		PosItem back = PosItem.CREATOR.createFromParcel(p);
		assertEquals(item, back);
		// The id is asserted on its own in addition to the equality check.
		assertEquals(3, back.id);

		PositemGroup g = PositemGroup.fromPositem(item);
		g.setAddress("北京");
		Bundle extra = new Bundle();
		extra.putString("k", "v");
		g.setExtra(extra);
		p = Parcel.obtain();
		g.writeToParcel(p, 0);
		p.setDataPosition(0);
		PositemGroup gb = PositemGroup.CREATOR.createFromParcel(p);
		// One concatenated comparison covers the group's text form, its address and the extra
		// Bundle's value after the round trip.
		assertEquals(g.toString() + g.getAddress() + "v", gb.toString() + gb.getAddress() + gb.getExtra().getString("k"));
		assertTrue(gb.hasExtra());
		// A fresh group with no Bundle set reports no extra.
		assertFalse(new PositemGroup().hasExtra());
	}
}
