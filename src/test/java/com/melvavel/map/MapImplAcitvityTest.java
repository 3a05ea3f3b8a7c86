/*
 * Opens MapImplAcitvity with the extras its callers send and checks, against StubServer, the
 * markers, their icons, the map's centre and zoom, and the popups for a stop's info, the child
 * list, the calendar and the stop list. Before each test, a watch device is bound to a stored
 * login. Each test then uploads the watch's stops for chosen days, opens the screen, and polls
 * with waitFor until the markers arrive. The helpers derive each stop's place and stay from its
 * hour, so expected coordinates and texts can be computed; hour 12, for example, gives longitude
 * 116.42, latitude 40.02 and a 12-minute stay.
 */
package com.melvavel.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.melvavel.AppTestCase;
import com.melvavel.R;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.calendar.MapCalendarPopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The map of a child's day, opened as the pages' ShowKidsPostion* calls open it (extras kidskey, datetime,
 * posNo), against the server stand-in: a parent's login, the child's watch (a device of mode "2") and the
 * stops the watch uploaded. Stop h of a day is at h:00, at (116.3 + h/100, 39.9 + h/100), staying h minutes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapImplAcitvityTest extends AppTestCase {
	static final String PHONE = "13800000007";
	/**
	 * Base URL of the data API that the tests call through http().
	 */
	static final String SERVER = "http://app.example/XueServer/";
	/**
	 * Marker icon resources: the selected marker is BLUE, all others RED.
	 */
	static final int BLUE = R.drawable.icon_mark_blue, RED = R.drawable.icon_mark_red;
	/**
	 * Set before each test: the parent's account key, the watch's key, and the id of the account's
	 * first child.
	 */
	String account, watch, kid;

	@Before
	public void bindWatch() throws Exception {
		XueLingBao.init(app);	//the main screen's start, before any page can open the map
		account = storeLogin(PHONE, "123456");
		// Registers the watch under the account in StubServer and gets the watch's key, then binds
		// it through the API with mode 2.
		watch = StubServer.bindDevice(account, "watch-7", "2");
		http(SERVER + "User/Bind?key=" + account + "&deviceid=watch-7&mode=2&type=1&nickname=" + URLEncoder.encode("小手表", "utf-8"), null);
		// Takes the first child the server lists for the account; the tests then upload for and
		// open this child.
		kid = kids(account).getJSONObject(0).getString("kidsId");
	}

	// ---- the server's and the watch's part ----

	static long day(int daysAgo, int hour) {
		// Today's date moved back daysAgo days, at hour:00:00.000 local time; for example, day(1,
		// 9) is yesterday at 09:00. Calendar rolls the month and the year over by itself.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** The watch uploads the stops at these hours of a day for a child. */
	void upload(String kidId, int daysAgo, int... hours) throws Exception {
		// Joins one JSON object per hour with commas and sets stay to the hour in minutes; for
		// example, hour 8 gives x 116.38, y 39.98 and stay 8.
		StringBuilder list = new StringBuilder();
		for (int h : hours)
			list.append(list.length() == 0 ? "" : ",").append(String.format("{\"x\":%s,\"y\":%s,\"time\":%d,\"stay\":%d}",
				x(h), 39.9 + h / 100.0, day(daysAgo, h), h));
		// The upload must answer with error "0", or the test stops here.
		assertTrue(http(SERVER + "UserTrail/Upload?key=" + watch + "&kids=" + kidId, "{\"list\":[" + list + "]}").contains("\"error\":\"0\""));
	}

	static double x(int hour) {
		// Dividing by 100.0 keeps the fraction that integer division would drop; for example, hour
		// 17 gives 116.47.
		return 116.3 + hour / 100.0;
	}

	// ---- the page's part (WebViewAPI.ShowKidsPostion*) and the person's ----

	MapImplAcitvity open(String datetime, String posNo) {
		Intent intent = new Intent(app, MapImplAcitvity.class).putExtra("kidskey", kid);
		// A null datetime or posNo leaves that extra out of the intent.
		if (datetime != null)
			intent.putExtra("datetime", datetime);
		if (posNo != null)
			intent.putExtra("posNo", posNo);
		return start(intent);
	}

	static BaiduMap map(MapImplAcitvity a) {
		return ((MapView) a.findViewById(R.id.mapView)).getMap();
	}

	static List<Marker> waitMarkers(MapImplAcitvity a, int n) {
		// Waits until both the map and the activity's own marks list hold exactly n markers, so a
		// partly drawn set does not pass.
		waitFor(n + " markers", () -> map(a).getMarkers().size() == n && a.getMarks() != null && a.getMarks().size() == n);
		return map(a).getMarkers();
	}

	static PopupWindow popup() {
		// The popup the application showed last, whichever kind of window it is.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Markers numbered 1.. in order, red but the one at blue (its number). */
	static void assertIcons(MapImplAcitvity a, List<Marker> markers, int blue) {
		// First makes sure icons with different numbers differ; otherwise the per-marker
		// comparisons below would pass whatever number each icon shows.
		assertFalse(a.getMapIcon(RED, "1").bitmap.sameAs(a.getMapIcon(RED, "2").bitmap));
		for (int i = 0; i < markers.size(); i++) {
			Bitmap shown = markers.get(i).getIcon().bitmap;
			// Marker i+1 must equal its expected-colour icon with its own number and differ from
			// the other colour's icon; with blue 2, markers 1 and 3 are red and marker 2 is blue.
			assertTrue("marker " + (i + 1), a.getMapIcon(i + 1 == blue ? BLUE : RED, "" + (i + 1)).bitmap.sameAs(shown));
			assertFalse("marker " + (i + 1), a.getMapIcon(i + 1 == blue ? RED : BLUE, "" + (i + 1)).bitmap.sameAs(shown));
		}
	}

	/** The map's centre and the one stored for the next opening are stop hour's place. */
	void assertCentre(MapImplAcitvity a, int hour) {
		assertEquals(39.9 + hour / 100.0, map(a).getMapStatus().target.latitude, 1e-9);
		// Besides the centre's latitude, the longitude stored as text under CentX in userinfo must
		// equal the stop's x within 1e-9, which absorbs floating-point error in the sums.
		assertEquals(x(hour), Double.parseDouble(app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString("CentX", "0")), 1e-9);
	}

	static String listed(ListView list) {
		StringBuilder sb = new StringBuilder();
		// Builds a fresh row view for each adapter position, so rows that were never laid out are
		// still read.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		return sb.toString();
	}

	static String monthDay(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		// Calendar.MONTH counts from 0, hence the +1: March 5 gives 3, the month mark, 5 and the
		// day mark.
		return (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日";
	}

	// ---- the screen and its windows ----

	@Test
	public void opensTodayWithTheChildNumberedStopsAndTheLastShown() throws Exception {
		// Three stops today and one yesterday: only today's three may be shown.
		upload(kid, 0, 8, 12, 17);
		upload(kid, 1, 9);
		File png = new File(app.getCacheDir(), "kid.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// An 8×6 PNG uploaded as the child's head icon, so the photo shown can be recognised
			// by its width of 8.
			Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		RequestParams file = new RequestParams();
		file.addFile("file", png, "image/png", "touxiang");
		HttpUtils.post("http://app.example/AppServer/File/Upload?key=" + account + "&valtype=headiconpng&subval=" + kid, file, null);

		MapImplAcitvity a = open(null, null);
		List<Marker> markers = waitMarkers(a, 3);
		waitFor("the child's photo", () -> ((TextView) a.findViewById(R.id.title)).getText().equals("K" + PHONE)
			&& ((ImgCricleView) a.findViewById(R.id.img_child)).getDrawable() instanceof BitmapDrawable);
		assertEquals(8, ((BitmapDrawable) ((ImgCricleView) a.findViewById(R.id.img_child)).getDrawable()).getBitmap().getWidth());
		assertEquals("今天", text(a, R.id.showMore));
		// The last stop, number 3, is the blue one, and its info window is open with its time and
		// its 17-minute stay.
		assertIcons(a, markers, 3);
		assertTrue(popup() instanceof MarkerInfoWindow && popup().isShowing());
		String info = texts(popup().getContentView());
		assertTrue(info, info.contains("小手表") && info.contains("17:00 停留17分钟"));
		assertCentre(a, 17);
	}

	@Test
	public void tappingAMarkerMakesItBlueCentresItAndShowsItsTimes() throws Exception {
		upload(kid, 0, 8, 12, 17);
		MapImplAcitvity a = open(null, null);
		List<Marker> markers = waitMarkers(a, 3);
		// Calls the map's click listener directly; it must return true to consume the click.
		assertTrue(map(a).getOnMarkerClickListener().onMarkerClick(markers.get(1)));
		assertIcons(a, markers, 2);
		assertEquals(x(12), markers.get(1).getPosition().longitude, 1e-9);
		// The centre moves to the 12:00 stop's latitude, 39.9 + 0.12.
		assertEquals(39.9 + 0.12, map(a).getMapStatus().target.latitude, 1e-9);
		assertTrue(popup() instanceof MarkerInfoWindow && popup().isShowing());
		assertTrue(texts(popup().getContentView()).contains("12:00 停留12分钟"));
	}

	@Test
	public void selectChildWindowListsTheChildrenAndShowsThePickedOnesDay() throws Exception {
		// Creates a second child through the API; its key receives a separate upload.
		String second = new JSONObject(http(SERVER + "Kids/Create?key=" + account, "{\"nickname\":\"小二\"}")).getString("key");
		upload(kid, 0, 8, 12);
		upload(second, 0, 10);
		MapImplAcitvity a = open(null, null);
		waitMarkers(a, 2);
		waitFor("the title", () -> text(a, R.id.title).equals("K" + PHONE));
		a.findViewById(R.id.title).performClick();
		assertTrue(popup() instanceof SelectChildWindow && popup().isShowing());
		ListView list = popup().getContentView().findViewById(R.id.listView);
		// The rows list the children in the server's order, each name followed by a newline.
		assertEquals("K" + PHONE + "\n小二\n", listed(list));
		// Picking the second row loads that child's stops for today: one marker at the 10:00 stop,
		// shown blue.
		list.performItemClick(null, 1, 1);
		assertFalse(popup().isShowing());
		assertEquals("小二", text(a, R.id.title));
		assertEquals("今天", text(a, R.id.showMore));
		List<Marker> markers = waitMarkers(a, 1);
		assertEquals(x(10), markers.get(0).getPosition().longitude, 1e-9);
		assertIcons(a, markers, 1);
	}

	@Test
	public void calendarOpensOnTheGivenDayAndTodayBringsBackTodaysStops() throws Exception {
		upload(kid, 0, 8, 12, 17);
		upload(kid, 1, 9);
		long yesterday = day(1, 9);
		// The datetime extra is the time in milliseconds, written in decimal.
		MapImplAcitvity a = open("" + yesterday, null);
		List<Marker> markers = waitMarkers(a, 1);
		assertEquals(x(9), markers.get(0).getPosition().longitude, 1e-9);
		assertEquals(monthDay(yesterday), text(a, R.id.showMore));

		a.findViewById(R.id.showMore).performClick();
		assertTrue(popup() instanceof MapCalendarPopupWindow && popup().isShowing());
		// The choose-today button closes the calendar and brings back today's three markers, with
		// the last one blue.
		popup().getContentView().findViewById(R.id.tv_pop_calendar_choose_today).performClick();
		assertFalse(popup().isShowing());
		assertEquals("今天", text(a, R.id.showMore));
		assertIcons(a, waitMarkers(a, 3), 3);

		a.findViewById(R.id.showMore).performClick();
		// Gets yesterday's day number by stripping everything up to the month mark, and the day
		// mark, from monthDay's text, then clicks that cell.
		assertTrue(click(popup().getContentView().findViewById(R.id.cv_pop_date), monthDay(yesterday).replaceAll(".*月|日", "")));
		assertFalse(popup().isShowing());
		assertEquals(monthDay(yesterday), text(a, R.id.showMore));
		waitMarkers(a, 1);
	}

	@Test
	public void aDayWithoutStopsTappedInTheCalendarIsNotTakenWhenItCloses() throws Exception {
		upload(kid, 0, 8, 12, 17);
		MapImplAcitvity a = open(null, null);
		waitMarkers(a, 3);
		a.findViewById(R.id.showMore).performClick();
		// Taps a day two days back, which has no stops, and closes the window: the date label and
		// today's three markers stay.
		assertTrue(click(popup().getContentView().findViewById(R.id.cv_pop_date), monthDay(day(2, 9)).replaceAll(".*月|日", "")));
		popup().dismiss();
		assertEquals("今天", text(a, R.id.showMore));
		assertEquals(3, map(a).getMarkers().size());
	}

	/** Clicks the shown day cell of this number in a CalendarView. */
	static boolean click(View v, String day) {
		// A visible TextView with the number clicks its parent cell; hidden cells with the same
		// number are passed over.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().equals(day))
			return ((View) v.getParent()).performClick();
		// Otherwise searches the children depth first and stops at the first click made.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), day))
				return true;
		return false;
	}

	@Test
	public void listAddressWindowListsTheStopsAndARowShowsItsMarker() throws Exception {
		upload(kid, 0, 8, 12, 17);
		MapImplAcitvity a = open(null, null);
		List<Marker> markers = waitMarkers(a, 3);
		a.findViewById(R.id.locationInfo).performClick();
		PopupWindow window = popup();
		assertTrue(window instanceof ListAddressWindow && window.isShowing());
		// The window's first line of text is the date label.
		assertEquals("今天", texts(window.getContentView()).split("\n")[0]);
		ListView list = window.getContentView().findViewById(R.id.lv_marker);
		// Polls because the address rows fill in some time after the window opens; each row shows
		// latitude and longitude to four decimals, then the stop's time, so hour 8 gives 39.98,
		// 116.38 and 08:00.
		waitFor("the addresses", () -> listed(list).equals("北纬39.9800度,东经116.3800度附近\n08:00\n"
			+ "北纬40.0200度,东经116.4200度附近\n12:00\n北纬40.0700度,东经116.4700度附近\n17:00\n"));
		// Choosing row 0 closes the list, turns marker 1 blue, centres the map on latitude 39.98
		// and shows that stop's info.
		list.performItemClick(null, 0, 0);
		assertFalse(window.isShowing());
		assertIcons(a, markers, 1);
		assertEquals(39.98, map(a).getMapStatus().target.latitude, 1e-9);
		assertTrue(texts(popup().getContentView()).contains("08:00 停留8分钟"));

		// Tapping again shows the same window object.
		a.findViewById(R.id.locationInfo).performClick();
		assertTrue(window.isShowing());
	}

	@Test
	public void aDayWithoutStopsSaysSoAndNoNetworkSaysSo() throws Exception {
		upload(kid, 0, 8);
		// Three days back has no stops, so a toast reports it, no marker is drawn and the label
		// still shows that date.
		MapImplAcitvity a = open("" + day(3, 10), null);
		waitFor("the no-data toast", () -> ShadowToast.getLatestToast() != null
			&& texts(ShadowToast.getLatestToast().getView()).equals("该日期没有位置数据\n"));
		assertEquals(0, map(a).getMarkers().size());
		assertEquals(monthDay(day(3, 10)), text(a, R.id.showMore));

		// With StubServer stopped, a new opening gets no data: a network toast appears, the title
		// keeps its placeholder, and tapping the title only shows a loading toast.
		StubServer.stop();
		ShadowToast.reset();
		MapImplAcitvity b = open(null, null);
		waitToast("无网络连接,请检查您的网络情况...");
		assertEquals("请添加孩子", text(b, R.id.title));
		b.findViewById(R.id.title).performClick();
		assertEquals("数据加载中", toast());
		assertEquals(0, map(b).getMarkers().size());
	}

	@Test
	public void backClosesTheScreenAndItsWindow() throws Exception {
		upload(kid, 0, 8);
		MapImplAcitvity a = open(null, null);
		waitMarkers(a, 1);
		PopupWindow info = popup();
		assertTrue(info.isShowing());
		// Back finishes the activity; destroying it must also close the info popup it left open.
		a.findViewById(R.id.back).performClick();
		assertTrue(a.isFinishing());
		controllers.get(0).pause().stop().destroy();
		assertFalse(info.isShowing());
	}

	// ---- which stop is shown, and the zoom ----

	/** posNo picks the stop shown (ShowKidsPostionEx); a date over a week old shows today. */
	@Test
	public void posNoPicksTheStopShownAndAnOldDateShowsToday() throws Exception {
		upload(kid, 0, 8, 12, 17);
		upload(kid, 10, 9);
		// The ten-day-old date is replaced by today, and posNo 1 selects the 08:00 stop instead of
		// the last one.
		MapImplAcitvity a = open("" + day(10, 9), "1");
		List<Marker> markers = waitMarkers(a, 3);
		assertEquals("今天", text(a, R.id.showMore));
		assertIcons(a, markers, 1);
		assertTrue(texts(popup().getContentView()).contains("08:00 停留8分钟"));
		assertCentre(a, 8);
	}

	/** The zoom fits the stop farthest from the centre along that stop's own axis, whatever stops follow it. */
	@Test
	public void zoomFitsTheFarthestStopWhenANearerOneFollows() throws Exception {
		// 8:00 1 km east of the last stop, 12:00 11 km north of it, 17:00 the last stop, in the centre
		String list = String.format("{\"x\":116.31,\"y\":39.9,\"time\":%d,\"stay\":8},{\"x\":116.3,\"y\":40.0,\"time\":%d,\"stay\":12},"
			+ "{\"x\":116.3,\"y\":39.9,\"time\":%d,\"stay\":17}", day(0, 8), day(0, 12), day(0, 17));
		// In degrees, the 8:00 stop is 0.01 east of the centre and the 12:00 stop 0.1 north; the
		// last stop, at 17:00, is the centre.
		http(SERVER + "UserTrail/Upload?key=" + watch + "&kids=" + kid, "{\"list\":[" + list + "]}");
		MapImplAcitvity a = open(null, null);
		waitMarkers(a, 3);
		assertEquals(39.9, map(a).getMapStatus().target.latitude, 1e-9);
		// Zoom 12 is the level for the 12:00 stop's north offset, the largest of the three; the
		// stop at the centre that follows it must not change the zoom.
		assertEquals(12, map(a).getMapStatus().zoom, 0);
	}
}
