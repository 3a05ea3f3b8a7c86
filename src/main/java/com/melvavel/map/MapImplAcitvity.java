/*
 * Shows one child's stops for a chosen day on a Baidu map. It loads the device list, fetches that
 * day's positions, drops numbered markers and picks a zoom from the farthest stop's offset.
 * onCreate starts three requests, and only the device-list reply starts downloadLocationByDate.
 * That download's worker thread parses stops into mPositionGroups and posts showAll to the main
 * thread. showAll sorts the stops by first visit time, rebuilds markers through show and add, and
 * hands the flattened stops to the address list. The marker click listener and
 * onListAddressItemClick share markers and showIndex with it, so marker order must match the
 * address list's order.
 */
package com.melvavel.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ikidou.http.HttpUtils;
import cn.ikidou.http.RequestParams;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MarkerOptions.MarkerAnimateType;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.melvavel.R;
import com.melvavel.bean.IPositem;
import com.melvavel.bean.KidsBean;
import com.melvavel.bean.LocationDateDetail;
import com.melvavel.bean.PosItem;
import com.melvavel.bean.PositemGroup;
import com.melvavel.common.CustomLog;
import com.melvavel.common.XueLingBao;
import com.melvavel.common.views.calendar.MapCalendarPopupWindow;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class MapImplAcitvity extends Activity {
	
	/** 三个marker图标 */
	private final int marker_blue = R.drawable.icon_mark_blue;
	/**
	 * Icon for markers that aren't selected; marker_blue marks the selected one, and getMapIcon
	 * draws the stop's 1-based number over either.
	 */
	private final int marker_red = R.drawable.icon_mark_red;
	/**
	 * Plain icon used by add(group) when no number label is wanted.
	 */
	private final int defaultResId = R.drawable.icon_gcoding;

	/** 百度地图 */
	private MapView mapView;
	/** 百度地图api */
	private BaiduMap baiduMap;
	/** 全部位置信息集合 */
	private List<List<PositemGroup>> mPositionGroups = new ArrayList<List<PositemGroup>>();
	/** 当前显示的位置信息集合 */
	private List<PositemGroup> mPositemGroups;
	
	/**
	 * Created in onCreate on the main thread; worker threads post toasts, showAll and the avatar
	 * update through it.
	 */
	public Handler mHandler;
	
	/** 选中的信息窗口 */
	private MarkerInfoWindow mShowMarkerInfoWindow;
	/** 选中的信息窗口 */
	private MarkerInfoWindow mClickMarkerInfoWindow;
	
	
	/** marker集合 */
	private List<Marker> markers;
	
	/** 最顶部的标题文字 */
	private TextView title;
	private ImageView title_arrow;
	/** 底部时间选择器右上角显示 */
	private TextView showMore;
	private ImageView showmore_arrow;
	/** 最底部的地址信息 */
	private TextView locationInfo;
	/** 时间选择器 */
	private MapCalendarPopupWindow calendarWindow;
	/** 返回键 */
	private RelativeLayout back;
	/** 页面根View */
	private View contentView;
	
	private OnClickListener onClickListener;
	/**
	 * Kept as a field so onListAddressItemClick can call the marker handler directly and get the
	 * same highlighting as a real tap.
	 */
	private BaiduMap.OnMarkerClickListener onMarkerClickListener;
	
	/**
	 * Gates taps on the bottom address text. It becomes true once showAll or showListWindow has
	 * filled listAddressWindow, and false when a day has no stops or the device changes.
	 */
	private boolean canShowListWindow;
	private ListAddressWindow listAddressWindow;
	
	/**
	 * Taken from XueLingBao in onCreate and passed to DownloadConfig.getDefault whenever a
	 * download starts.
	 */
	private String terminalKey;
	
	/**
	 * Child key sent as the kids parameter; getKidsName also matches its characters 10 to 17
	 * against kid ids.
	 */
	public String kidskey;
	/**
	 * Millisecond timestamp string from the intent; when present it decides which of the last
	 * seven days is loaded first.
	 */
	private String datetime;
	/**
	 * Value of the getdays reply, handed to the calendar popup each time it opens; stays -1 until
	 * a successful reply arrives.
	 */
	private int currDataAble = -1;
	/**
	 * 1-based number of the stop to highlight, parsed from the intent's posNo. A value of -1
	 * highlights the last stop after sorting, and loadMap resets it to -1.
	 */
	public int posno = -1;
	/**
	 * Most recently highlighted marker, set by show and by the click listener; initMark turns it
	 * back to red.
	 */
	private Marker marker;
	private ImgCricleView img_child;
	/**
	 * Filled by getShebei from the device list and searched by getShebeiname.
	 */
	private List<KidsBean> list_shebei = new ArrayList<KidsBean>();
	/**
	 * Avatar downloaded by getHttpBitmap and recycled in onDestroy.
	 */
	private Bitmap bitmap;
	/**
	 * Appended to on each getKids reply and searched by getKidsName.
	 */
	private List<KidsBean> list_kids = new ArrayList<KidsBean>();
	/**
	 * Raw kid list from getKids; the title tap opens the child picker only once this is non-null.
	 */
	public JSONArray kidsjson;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Baidu's SDK has to be initialised before initView inflates map_activity, the layout that
		// holds the MapView.
		SDKInitializer.initialize(getApplicationContext());
		mHandler=new Handler();
		kidskey = getIntent().getStringExtra("kidskey");
		
		datetime = getIntent().getStringExtra("datetime");
		// posNo arrives as a string; a missing extra leaves posno at -1, while a non-numeric value
		// makes Integer.parseInt throw.
		String posnostr = getIntent().getStringExtra("posNo");
		if(posnostr!=null){
			posno = Integer.parseInt(posnostr);
		}
		
		initView();	
		
		// getCalendarDataAble and getShebei use the async client and getKids runs on its own
		// thread. The location download starts only from getShebei's success callback.
		getCalendarDataAble(kidskey);
		
		getShebei();
		getKids();
		
		
		initListener();
		title.setText("请添加孩子");
		setShowMoreText("今天");
		// getShebei's callback reads terminalKey. loopj delivers that callback on the main thread,
		// so it can't run before onCreate returns and this assignment has happened.
		terminalKey = XueLingBao.getTerminalKey();
		listAddressWindow = new ListAddressWindow(this);
		super.onCreate(savedInstanceState);
	}
	
	private void initView() {
		
		// The root view is kept because the calendar popup's x position is computed from its
		// width.
		contentView = View.inflate(this, R.layout.map_activity, null);
		setContentView(contentView);
		
		title = (TextView) findViewById(R.id.title);
		back = (RelativeLayout) findViewById(R.id.back);
		
		showMore = (TextView) findViewById(R.id.showMore);
		locationInfo = (TextView) findViewById(R.id.locationInfo);
		
		title_arrow = (ImageView) findViewById(R.id.title_arrow);
		showmore_arrow = (ImageView) findViewById(R.id.showmore_arrow);
		img_child = (ImgCricleView)findViewById(R.id.img_child);
		
		mapView = (MapView) findViewById(R.id.mapView);
		baiduMap = mapView.getMap();

		String centx = XueLingBao.getCentX();
		String centy = XueLingBao.getCentY();
		// A stored center, when present, is wrapped as a one-item group so setCenterDefaultLevel
		// can center on it at zoom 16. Without one, the map only zooms to 14.
		if(centx!=null){
			PosItem pitem = new PosItem(0,0,0,Double.parseDouble(centx),Double.parseDouble(centy),0,null);
			List<PosItem> posItems = new ArrayList<>();
			posItems.add(pitem);
			List<PositemGroup> pgroups = PositemGroup.getGroup(posItems, 400);
			setCenterDefaultLevel(pgroups.get(0));
		}else{
			setCenterDefaultLevel(null);
		}
	}

	private void initListener() {
		onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Before getKids has stored kidsjson, a title tap only shows a loading toast.
				if (v == title) {	
					if(kidsjson == null){
						Toast.makeText(MapImplAcitvity.this, "数据加载中", Toast.LENGTH_LONG).show();
					}else{
						setTitlearrowUp();
				        SelectChildWindow popWindow = new SelectChildWindow(MapImplAcitvity.this);
						popWindow.showAtLocation(mapView, Gravity.TOP, 0, mapView.getTop()+XueLingBao.getStatusBarHeight() + 2);
					}
					
				} else if (v == back) {
					finish();
				} else if (v == showMore) {
					setCalendararrowUp();
					// The calendar popup is built once and reused, so the starting day taken from
					// datetime is applied only on the first open.
					if (calendarWindow == null) {
						calendarWindow = new MapCalendarPopupWindow(MapImplAcitvity.this);
						Calendar calendar = Calendar.getInstance();
						if(!TextUtils.isEmpty(datetime)){
							calendar.setTimeInMillis(Long.parseLong(datetime));
						}
						calendarWindow.setCurrCalendar(calendar);
					}
					// The day-availability value is passed again on every open, because the
					// getdays reply may land after the popup was first built.
					calendarWindow.initHasDataList(MapImplAcitvity.this, currDataAble);
					int width = calendarWindow.getWidth();
					// An x of root width minus popup width puts the popup flush against the right
					// edge of the screen.
					calendarWindow.showAtLocation(mapView, Gravity.NO_GRAVITY, contentView.getWidth() - width, mapView.getTop()+XueLingBao.getStatusBarHeight());
					
				} else if (v == locationInfo) {
					if (canShowListWindow) {
						showListWindow();
					}
				}
			}
		};
		
		onMarkerClickListener = new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				MapImplAcitvity.this.marker = marker;
				Bundle extraInfo = marker.getExtraInfo();
				// add() stores each marker's PositemGroup under the key group, so any marker
				// placed through add carries one.
				PositemGroup group = extraInfo.getParcelable("group");
				// Only one tap window is kept: the previous one is dismissed before the new one
				// replaces it.
				if (mClickMarkerInfoWindow != null) {
					mClickMarkerInfoWindow.dismiss();
				}
				mClickMarkerInfoWindow = new MarkerInfoWindow(MapImplAcitvity.this, group,"");
                 // Repaints every marker, labelled with its 1-based position in markers: the
                 // tapped one blue and centered, the rest red. For example, tapping the third of
                 // four gives red 1, red 2, blue 3, red 4.
                 for(int i = 0;i< markers.size();i++){
                	 if(markers.get(i) == marker){
                		 marker.setIcon(getMapIcon(marker_blue, (i+1)+""));
                		 setCenter(group.getLatLng());
                     }else{
						markers.get(i).setIcon(getMapIcon(marker_red, (i+1)+""));
					}

                 }
				
				
				// The window is lifted further as the group's visit list grows: 40 dp for one
				// entry, 55 dp for two, and 70 dp otherwise, including zero.
				if(group.getLddlist().size()==1){
					mClickMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(40));
				}else if(group.getLddlist().size()==2){
					mClickMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(55));
				}else {
					mClickMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(70));
				}
				
				// Returning true tells the map the tap was handled here.
				return true;
			}
		};

		title.setOnClickListener(onClickListener);
		showMore.setOnClickListener(onClickListener);
		back.setOnClickListener(onClickListener);
		baiduMap.setOnMarkerClickListener(onMarkerClickListener);
		locationInfo.setOnClickListener(onClickListener);
	}

	@Override
	protected void onResume() {
		// Umeng's session tracking and the MapView both need the activity's resume and pause
		// forwarded to them.
		MobclickAgent.onResume(this);
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
        mapView.onPause();
		super.onPause();
	}

	private void setCenter(LatLng point) {
		// Moves the view to the point with animation while keeping the current zoom.
		MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(point);
		baiduMap.animateMapStatus(update);
	}

	public void setTodayCalendar() {
		// The calendar popup is created lazily, so this does nothing until it has been opened
		// once.
		if (calendarWindow != null) {
			calendarWindow.setCurrCalendar(Calendar.getInstance());
		}
	}

	/**
	 * 根据指定的点 计算地图的层级
	 * @param centerPoint
	 */
	private float getLevel(List<List<PositemGroup>> groups, IPositem centerPoint) {
		// Screen size in inches is pixels divided by the physical dpi on each axis. heightToWidth
		// lets an X gap be weighed against a Y gap.
		Point point = new Point();
		getWindowManager().getDefaultDisplay().getSize(point);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		Log.e("point",point.x+":"+point.y+"  "+displayMetrics.xdpi+":"+displayMetrics.ydpi+"  "+displayMetrics.densityDpi);
		
		
		
		
		float screenWidth = point.x  / displayMetrics.xdpi;
		float screenHeight = point.y / displayMetrics.ydpi;
		float heightToWidth = screenHeight / screenWidth;
		
		
		
		// 判断哪一个坐标轴偏移比较大 默认是以X坐标轴偏移量计算
		boolean contrastX = true;
		double centerX = centerPoint.getX();
		double centerY = centerPoint.getY();
		
		Log.e("centerX", centerX+":"+centerY);
		
		// pos is a new PosItem copied from the first group's coordinates, so the setX and setY
		// calls below change only this local object.
		IPositem pos = new PosItem(groups.get(0).get(0).getX(), groups.get(0).get(0).getY());
		double differenceX1 = Math.abs(pos.getX() - centerX);
		double differenceY1 = Math.abs(pos.getY() - centerY);
		// The first item's score is its X gap times heightToWidth. If its Y gap is larger than its
		// raw X gap, the score is the Y gap instead and the Y axis is marked.
		double contrast = differenceX1 * heightToWidth;
		// 目前偏移最大的坐标，其偏移比较大的坐标轴
		boolean contrastX1 = true;
		
		if(differenceY1 > differenceX1){
			contrastX1 = false;
			contrast = differenceY1;
		}
		
		// Only the first item of each group list is compared; the highest score becomes pos, and
		// contrastX records its axis. With a single group list this loop doesn't run and contrastX
		// stays true, so the width branch is used.
		for(int i = 1; i < groups.size(); i++){
			IPositem item = groups.get(i).get(0);
			
			
			Log.e("centerX2", item.getX()+":"+item.getY());
			
			
			
			
			// 获取当前坐标偏移比较大的坐标轴
			boolean temp = true;
			// 开始计算偏移量
			double differenceX2 = Math.abs(item.getX() - centerX);
			double differenceY2 = Math.abs(item.getY() - centerY);
			double contrast2 = differenceX2 * heightToWidth;
			if(differenceY2 > differenceX2){
				temp = false;
				contrast2 = differenceY2;	
			}
			// 如果当前坐标轴偏移量比较大 
			if(contrast2 > contrast){
				contrast = contrast2;
				pos = new PosItem(item.getX(), item.getY());
				contrastX = temp;
				contrastX1 = temp;
			}else{
				// When the current item doesn't win, contrastX falls back to the axis of the best
				// item found so far.
				contrastX = contrastX1;
			}
			
			
		}
		
		
		Log.e("screenWidth",screenWidth * 2.54+":"+screenHeight * 2.54);
		
		
		
		// 屏幕对应方向的长度(厘米)，减去边距
		float contrastDistance = (screenHeight * 2.54f) - 1.8f - 0.8f;
		
		// Setting the other coordinate to the center's value makes the distance below measure only
		// the offset along the chosen axis.
		if(contrastX){	
			pos.setY(centerY);
			contrastDistance = (screenWidth * 2.54f) - 0.8f;
		}else{
			pos.setX(centerX);
		}
				
		float level;
		// DistanceUtil returns metres, so each threshold below reads as metres per usable
		// centimetre of screen.
		double distance = DistanceUtil.getDistance(pos.getLatLng(), 
				centerPoint.getLatLng());
		
		Log.e("baidu distance",distance+"  "+contrastDistance);
		
	    // Example: a 1080 px wide screen at 400 dpi is 2.7 in, or 6.858 cm, so contrastDistance is
	    // 6.058. An 800 m X offset is above 100 × 6.058 = 605.8 and below 200 × 6.058 = 1211.6,
	    // giving level 16.
	    if (distance <= 50 * contrastDistance) {
			level = 18;
		} else if (distance <= 100 * contrastDistance) {
			level = 17;
		} else if (distance <= 200 * contrastDistance) {
			level = 16;
		} else if (distance <= 500 * contrastDistance) {
			level = 15;
		} else if (distance <= 1000 * contrastDistance) {
			level = 14;
		} else if (distance <= 2000 * contrastDistance) {
			level = 13;
		} else if (distance <= 5000 * contrastDistance) {
			level = 12;
		} else if (distance <= 10000 * contrastDistance) {
			level = 11;
		} else if (distance <= 20000 * contrastDistance) {
			level = 10;
		} else if (distance <= 25000 * contrastDistance) {
			level = 9;
		} else if (distance <= 50000 * contrastDistance) {
			level = 8;
		} else if (distance <= 100000 * contrastDistance) {
			level = 7;
		} else if (distance <= 200000 * contrastDistance) {
			level = 6;
		} else if (distance <= 500000 * contrastDistance) {
			level = 5;
		} else if (distance <= 1000000 * contrastDistance) {
			level = 4;
		} else {
			level = 3;
		}

		return level;
	}
	public void setCenterLevelStatus() {
		// Centers on the first item of the group list at showIndex, which show has already set;
		// mPositionGroups must not be empty here.
		IPositem centerPoint = mPositionGroups.get(showIndex).get(0);
		float level = getLevel(mPositionGroups,centerPoint);
		MapStatus mMapStatus = new MapStatus.Builder()
		.target(mPositionGroups.get(showIndex).get(0).getLatLng())
		.zoom(level)
		.build();
		

		MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory
		.newMapStatus(mMapStatus);
		
			
		// 自动地图比例
		baiduMap.animateMapStatus(mMapStatusUpdate);
	}
	
	/**
	 * With no point, only the zoom changes to 14 and the current center stays; with a point, the
	 * map centers there at zoom 16.
	 */
	public void setCenterDefaultLevel(IPositem iPostion) {
		if(iPostion == null){
			MapStatus mMapStatus = new MapStatus.Builder().zoom(14f).build();
			MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
			baiduMap.animateMapStatus(mMapStatusUpdate);
		}else{
			baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(iPostion.getLatLng(), 16f));
		}
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setLocationInfo(CharSequence locationInfo) {
		this.locationInfo.setText(locationInfo);
	}
	
	public void setTerminalKey(String key) {
		this.terminalKey = key;
	}
	
	public String getTerminalKey() {
		return terminalKey;
	}
	
	public int getMapViewHeight() {
		return mapView.getHeight();
	}

	public void clearMarker() {
		// Removes every overlay but leaves the markers list untouched; showAll builds a new list
		// on the next load.
		baiduMap.clear();
	}

	/**
	 * Loads one day's stops on a new thread, where index counts days back from now and 0 is today.
	 * With a callback in conf, the parsed groups go to it on this worker thread; without one,
	 * showAll is posted to the main thread.
	 */
	public void downloadLocationByDate(final DownloadConfig conf, final String kidskey,final int index) {
		final Runnable run = new Runnable() {
			@Override
			public void run() {
				// A null conf makes the whole run do nothing.
				if(conf!=null){
					// An empty kidskey keeps the key already held in the field.
					if(kidskey.length()!=0){
						MapImplAcitvity.this.kidskey = kidskey;
					}
					String url = "http://app.kidmap.example/AppServer/UserTrail/GetDayPostion";
					long date = System.currentTimeMillis();
					// Example: index 2 subtracts 2 × 86,400,000 = 172,800,000 ms, sending the time
					// exactly two days before now.
					date =date-index*24L*60*60*1000;
					RequestParams params = new RequestParams();
					params.add("key", XueLingBao.getTerminalKey());
					params.add("kids", MapImplAcitvity.this.kidskey);
					params.add("date", date);
					params.add("mode", 0);
					HttpResponse response = null;
					try {
						response = HttpUtils.get(url,params, null);
					} catch (IOException e1) {
						e1.printStackTrace();
					}					
					// A null response, including after an IOException, is reported as no network.
					// A non-200 status falls through with no message.
					if(response==null){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"无网络连接,请检查您的网络情况...", Toast.LENGTH_LONG).show();
							}
						});
					}else if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
						String result = null;
						try {
							result = EntityUtils.toString(response.getEntity());
						} catch (ParseException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						if(result!=null){
							 try {
								// Every single quote is turned into a double quote so that
								// JSONObject can parse the body.
								result = result.replaceAll("'", "\"");
								 JSONObject responseJsonObject = new JSONObject(result);
								 String error = responseJsonObject.optString("error");
								 if("0".equals(error)){
									 responseJsonObject = responseJsonObject.getJSONObject("data");
									 JSONArray list = responseJsonObject.getJSONArray("list");
									 // The shared list is cleared and refilled on this worker
									 // thread, before showAll is posted.
									 MapImplAcitvity.this.mPositionGroups.clear();
									 Map<String,List<PositemGroup>> groups4All = new HashMap<String,List<PositemGroup>>();
									 for(int i=0;i<list.length();i++){
										 JSONObject data = list.getJSONObject(i);
											double x = data.getDouble("x");
											double y = data.getDouble("y");
											int no = data.getInt("no");
											JSONArray terms= data.getJSONArray("terms");
											List<PosItem> posItems = new ArrayList<PosItem>();
											List<LocationDateDetail> lddlist = new ArrayList<LocationDateDetail>();
											// Each term becomes a LocationDateDetail of termId,
											// time and stay. showAll later sorts by these times
											// and needs at least one per stop.
											for(int j=0;j<terms.length();j++){
												JSONObject info = terms.getJSONObject(j);
												int termID = info.getInt("termId");										
												long time = info.getLong("time");
												int stay = info.getInt("stay");
												LocationDateDetail ldd = new LocationDateDetail(termID, time, stay);
												lddlist.add(ldd);
											}
											// Every list entry becomes its own one-item PosItem
											// list, grouped by PositemGroup.getGroup with 400 as
											// its second argument. Each entry therefore adds
											// exactly one group list to mPositionGroups.
											PosItem pitem = new PosItem(no, 0, 0, x, y, 0, lddlist);
											posItems.add(pitem);
											
											List<PositemGroup> groups = PositemGroup.getGroup(
													posItems, 400);
											MapImplAcitvity.this.mPositionGroups.add(groups);
											mPositemGroups = groups;
											// groups4All only counts the parsed entries; its size
											// decides whether the callback runs.
											groups4All.put("28"+i, groups);
									 }
									 // Without a callback, the map update has to go through
									 // mHandler because this code runs off the main thread.
									 if(null == conf.callback){
										mHandler.post(new Runnable() {
											
											@Override
											public void run() {
												showAll(mPositionGroups, false);
											}
										});
									}else{
										// With a callback, a day with no entries produces no call
										// at all.
										if(groups4All.size() > 0){
											conf.callback.onFinished(mPositionGroups);
										}
									}				 
								 }else{
									 CustomLog.e("XueLingBao", "返回错误值："+error+" "+responseJsonObject.optString("message"));
								 }
							} catch (JSONException e) {
								CustomLog.e("XueLingBao", "JSONException："+e.getMessage());
								e.printStackTrace();
							}
						}
					}
				}
				
			}
			
		};
		new Thread(run).start();
		
	}
	

	private void showAll(List<List<PositemGroup>> positionGroups, boolean showLine) {
		// An empty or null list shows the calendar toast, clears the map and disables the address
		// list.
		if (positionGroups == null||positionGroups.size()==0) {
			showToast();
			baiduMap.clear();
			canShowListWindow = false;
			 return;
		}
			

		// Exchange sort by the first visit time of each group list's first item, earliest first.
		// It reorders the passed list in place, which is mPositionGroups when called from the
		// download. For example, first times of 9:00, 8:00 and 10:00 become 8:00, 9:00, 10:00, so
		// markers are numbered in visiting order.
		if(positionGroups.size()>1){
			
			 for(int i = 0; i < positionGroups.size() - 1; i++){  
				 for(int j = i + 1; j < positionGroups.size(); j++){
				     if(positionGroups.get(j).get(0).getLddlist().get(0).getTime()
				    		 < positionGroups.get(i).get(0).getLddlist().get(0).getTime()){
				    	 List<PositemGroup> temp = positionGroups.get(i);
				    	 positionGroups.set(i, positionGroups.get(j));
				    	 positionGroups.set(j, temp);
				     }
				 }
			 }
		}
		

		// 获取最晚的定位时间
		long temptime = positionGroups.get(0).get(0).getLddlist().get(positionGroups.get(0).get(0).getLddlist().size() -1).getTime();
		for (int i = 1; i < positionGroups.size(); i++) {
			if (positionGroups.get(i).get(0).getLddlist()
					.get(positionGroups.get(i).get(0).getLddlist().size() - 1).getTime() > temptime) {
				temptime = positionGroups.get(i).get(0).getLddlist()
						.get(positionGroups.get(i).get(0).getLddlist().size() - 1).getTime();
			}
		}
		
		mPositemGroups = new ArrayList<PositemGroup>();
		// A fresh markers list is filled by show in the sorted order, which is also the order of
		// the stops list built below.
		markers = new ArrayList<Marker>();
		baiduMap.clear();
		for (int i = 0; i < positionGroups.size(); i++) {
			show(positionGroups.get(i), true, marker_red, i);
		}

		// When mPositionGroups holds one group list, the map uses a fixed zoom of 16 on it.
		// Otherwise it uses the zoom getLevel computes around the showIndex stop.
		if (mPositionGroups.size() == 1) {
			setCenterDefaultLevel(positionGroups.get(0).get(0));
		} else {
			setCenterLevelStatus();
		}

		// After sorting, the last group list is the one with the latest first visit.
		mPositemGroups = positionGroups.get(positionGroups.size() - 1);
		
		// The highlighted stop's coordinates are saved as text under CentX and CentY in the
		// userinfo preferences; commit writes them synchronously.
		SharedPreferences sp = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
		 Editor editor = sp.edit();
		 editor.putString("CentX", mPositionGroups.get(showIndex).get(0).getX()+"");
		 editor.putString("CentY", mPositionGroups.get(showIndex).get(0).getY()+"");
		 editor.commit();

		//当天的位置交给地址列表，点击下方的位置信息时展开
		List<PositemGroup> stops = new ArrayList<PositemGroup>();
		// Flattened in the same order as markers, so a row index in the address list is also an
		// index into markers for onListAddressItemClick.
		for (List<PositemGroup> groups : positionGroups)
			stops.addAll(groups);
		// The date label is whatever showMore currently displays, such as 今天 or an M月d日 date.
		listAddressWindow.setDateSet(showMore.getText().toString(), stops);
		canShowListWindow = true;
		
	}
	
	private void show(List<PositemGroup> groups, boolean showLine, int resId,
			int index) {
		// showIndex is recomputed on each call from the same inputs: the last group list when
		// posno is -1, otherwise posno - 1 because posno is 1-based. For example, with three
		// stops, posno 1 highlights the first and -1 highlights the third.
		if(posno==-1){
			showIndex = mPositionGroups.size()-1;
		}else{
		    showIndex = posno-1;
		}
		for (int i = 0; i < groups.size(); i++) {
			// Each group gets a red marker labelled index + 1, its stop's position in the sorted
			// list.
			Marker marker = add(groups.get(i),
					getMapIcon(resId, (index + 1) + ""));

			markers.add(marker);
			// The highlighted stop's marker turns blue and opens the info window, after any
			// earlier window is dismissed.
			if (index == showIndex) {
				try {
					marker.setIcon(getMapIcon(marker_blue, (index + 1) + ""));
					this.marker = marker;
					if (mShowMarkerInfoWindow != null) {
						mShowMarkerInfoWindow.dismiss();
					}
					mShowMarkerInfoWindow = new MarkerInfoWindow(
							this, groups.get(0),"");
					if(groups.get(0).getLddlist().size()==1){
						mShowMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(40));
					}else if(groups.get(0).getLddlist().size()==2){
						mShowMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(55));
					}else {
						mShowMarkerInfoWindow.showAtLocation(mapView, Gravity.CENTER, 30, -XueLingBao.dip2px(70));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}
	}

	public Marker add(PositemGroup group) {
		return add(group, getMapIcon(defaultResId, null));
	}

	/**
	 * Stores the group in the marker's extra info under group, which the click listener reads
	 * back.
	 */
	public Marker add(PositemGroup group, BitmapDescriptor icon) {
		MarkerOptions options = new MarkerOptions();
		options.position(group.getLatLng());
		options.icon(icon);
		options.animateType(MarkerAnimateType.drop);
		Bundle bundle = new Bundle();
		bundle.putParcelable("group", group);
		options.extraInfo(bundle);

		return (Marker) baiduMap.addOverlay(options);
	}

	/**
	 * 根据图标资源和文字生成marker上的图标
	 */
	public BitmapDescriptor getMapIcon(int resId, String text) {
		BitmapDescriptor descriptor;

		// A null text means no label, so the resource is used directly. Otherwise map_marker_new
		// is inflated, filled with the text and icon, and rendered by fromView.
		if (text == null) {
			descriptor = BitmapDescriptorFactory.fromResource(resId);
		} else {
			try {
				View view = LayoutInflater.from(this).inflate(
						R.layout.map_marker_new, null);
				TextView textView = (TextView) view.findViewById(R.id.textView1);
				textView.setText(text);
				ImageView image = (ImageView) view.findViewById(R.id.imageView1);
				image.setImageResource(resId);
				descriptor = BitmapDescriptorFactory.fromView(view);
			} catch (Exception e) {
				e.printStackTrace();
				descriptor = BitmapDescriptorFactory.fromResource(resId);
			}
		}
		return descriptor;

	}

	public List<Marker> getMarks() {
		// Returns the list that showAll replaces on each load, not a copy; it is null before the
		// first day with stops is shown.
		return markers;
	}

	public void setCanShowListWindow(boolean b) {
		canShowListWindow = b;
	}

	public void showListWindow() {
		listAddressWindow.showAtLocation(mapView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * 展开列表页面 ，并更新下方的位置信息
	 */
	public void showListWindow(String date, List<PositemGroup> list) {
		// Enables later taps on the address text to reopen this same list.
		canShowListWindow = true;
		
		locationInfo.setText("");
		listAddressWindow.setDateSet(date, list);
		showListWindow();
		
	}

	public void onListAddressItemClick(int index) {
		// index must be a row of the stops list built in showAll, whose order matches markers. The
		// tap handler then highlights that marker and opens its window just as a real tap would.
		Marker marker = markers.get(index);
		setCenter(marker.getPosition());
		onMarkerClickListener.onMarkerClick(marker);
	}

	/**
	 * Switching device disables the address list until new stops are shown.
	 */
	public void setCurrentDeivce(int index) {
		this.currentDeviceIndex = index;
		canShowListWindow = false;
	}

	public int getCurrentDeivce() {
		return this.currentDeviceIndex;
	}

	public void setSelectDateWindowVisible(boolean visible) {
		// INVISIBLE keeps the label's space in the layout, unlike GONE.
		showMore.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

	}
	public void setShowMoreText(String str) {
		showMore.setText(str);
	}

	public List<Date> getDateOfHasData() {
		return dateOfHasData;
	}

	/**
	 * Index into mPositionGroups of the highlighted stop; show sets it, and setCenterLevelStatus
	 * and showAll read it.
	 */
	int showIndex=0;
	List<Date> dateOfHasData = new ArrayList<Date>();
	private int currentDeviceIndex;
	/**
	 * The arrow pairs show whether the child picker or the calendar is open; the Up variants are
	 * set as each popup opens.
	 */
	public void setTitlearrowUp() {
		title_arrow.setImageDrawable(getResources().getDrawable(R.drawable.map_up_white));
	}
	public void setTitlearrowDown() {
		title_arrow.setImageDrawable(getResources().getDrawable(R.drawable.map_down_white));
	}
	public void setCalendararrowUp() {
		
		showmore_arrow.setImageDrawable(getResources().getDrawable(R.drawable.map_up_white));
	}
	public void setCalendararrowDown() {
		showmore_arrow.setImageDrawable(getResources().getDrawable(R.drawable.map_down_white));
	}
	/**
	 * Fetches the account's kids on a new thread and stores the raw list in kidsjson and the
	 * parsed entries in list_kids. It then sets the title to the current child's nickname on the
	 * main thread and loads the photo.
	 */
	public void getKids() {
		final String  url = "http://app.kidmap.example/AppServer/Kids/List";
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				try{
					
					RequestParams params = new RequestParams();
					params.add("key",  XueLingBao.getAccountKey());	
					
					HttpResponse response =  HttpUtils.get(url,params, null);
			
					if(response==null){
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(),
										"无网络连接,请检查您的网络情况...", Toast.LENGTH_LONG).show();
							}
						});
					}else if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK){
						String str = EntityUtils.toString(response.getEntity());
						if(str!=null){
							 try {
								// Single quotes are swapped for double quotes so the body parses
								// as JSON, as in downloadLocationByDate.
								str = str.replaceAll("'", "\"");
								JSONObject responseJsonObject = new JSONObject(str);
								
								String error = responseJsonObject.optString("error");
								if("0".equals(error)){
									
									// Setting kidsjson is what lets the title tap open the child
									// picker.
									kidsjson = responseJsonObject.getJSONArray("list");
									
									JSONArray list = responseJsonObject.getJSONArray("list");
									for (int i = 0; i < list.length(); i++) {
										JSONObject jsb = list.getJSONObject(i);
										String nickname = jsb.getString("nickname");
										String kidsID = jsb.getString("kidsId");
										String photoid = jsb.getString("photoid");
										KidsBean kidsb = new KidsBean(kidsID, nickname, photoid);
										list_kids.add(kidsb);
									}
									mHandler.post(new Runnable() {
										
										@Override
										public void run() {
											String title_nickname="";
											String[] str_kids=getKidsName();
											// getKidsName returns null on error and leaves both
											// entries null when no kid matches. The title and
											// avatar change only for a match with a nonempty
											// nickname.
											if(str_kids!=null&&str_kids[0]!=null&&str_kids[0].length()>0){
												title_nickname =str_kids[0];
												title.setText(title_nickname);
												// str_kids[1] is the matched kid's photoid, appended
												// to the kids photo path.
												getHttpBitmap("http://app.kidmap.example/appdata/kids/"+str_kids[1]);
											}
										}
									});				
								}else{
									 CustomLog.e("XueLingBao", "返回错误值："+error+" "+responseJsonObject.optString("message"));
								}
							 
							} catch (JSONException e) {
								CustomLog.e("XueLingBao", "JSONException："+e.getMessage());
								e.printStackTrace();
							}
						}
					}
				} catch (IOException e) {
						e.printStackTrace();
				}
			}
		};

		new Thread(runnable).start();
	}
	/**
	 * Asks the server for this child's getdays value. loopj runs the callbacks on the main thread,
	 * so currDataAble is written there.
	 */
	public void getCalendarDataAble(final String kidskey){
		String url = "http://app.kidmap.example/AppServer/common/doget";
		AsyncHttpClient client = new AsyncHttpClient();
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.add("key", XueLingBao.getTerminalKey());
		params.add("subkey", kidskey);
		params.add("cmd", "getdays");
		client.get(url, params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject responseJsonObject = new JSONObject(new String(responseBody));
					String error = responseJsonObject.optString("error");
					Log.e("dataAble", responseJsonObject.toString());
					if("0".equals(error)){
						// A non-zero error, a parse failure or a failed request leaves
						// currDataAble at its previous value, which starts at -1.
						currDataAble = responseJsonObject.getInt("data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				
			}
		});
	}
	
	/**
	 * Posts the JSON body {"mode":"2"} with the account key from the userinfo preferences as a
	 * query parameter. A successful reply fills list_shebei and then starts the first location
	 * download, so no stops are loaded until it succeeds.
	 */
	public void getShebei() {
		
		JSONObject json = new JSONObject();
		try {
			json.put("mode", "2");
		} catch (JSONException e) {
			CustomLog.e("mapactivity", "生成JSON出错", e);
			return;
		}
		String keyString = getSharedPreferences("userinfo", Context.MODE_PRIVATE).getString(
				"AccountKey", "");
		AsyncHttpClient client = new AsyncHttpClient();
		HttpEntity entity;
		try {
			entity = new StringEntity(json.toString(), "utf-8");
		} catch (java.nio.charset.UnsupportedCharsetException e) {
			CustomLog.e("BindDeviceFragment", "生成HttpEntity出错", e);
			return;
		}

		client.post(this, "http://app.kidmap.example/AppServer/User/List?key="
				+ keyString, entity, "application/json",
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String response = new String(responseBody);
						try {
							JSONObject json = new JSONObject(response);
							if ("0".equals(json.getString("error"))) {
								JSONArray list = json.getJSONArray("list");
								for (int i = 0; i < list.length(); i++) {
									JSONObject jsb = list.getJSONObject(i);
									String nickname = jsb.getString("nickname");
									String kidsID = jsb.getString("userid");
									String phototype = jsb
											.getString("phototype");
									KidsBean kidsb = new KidsBean(kidsID,
											nickname, phototype);
									list_shebei.add(kidsb);
								
								}
								// With a datetime from the intent, the day offset comes from
								// getDateIndex. The label switches to an M月d日 date unless that
								// offset is 0, which covers today and any date outside the last
								// week.
								if (datetime != null) {
									if (getDateIndex(datetime) != 0) {
										long datelong = Long.parseLong(datetime);
										Date date = new Date(datelong);
										SimpleDateFormat dateFormat = new SimpleDateFormat("M月d日",
												Locale.CHINA);
										String dateStr2 = dateFormat.format(date);
										setShowMoreText(dateStr2);
									}
									downloadLocationByDate(
											DownloadConfig.getDefault(terminalKey),kidskey,getDateIndex(datetime));
								}else {
									downloadLocationByDate(
											DownloadConfig.getDefault(terminalKey),kidskey,0);
								}
							
								

							} else {
								// The server's message and error code are shown together as
								// message(code).
								Toast.makeText(
										getApplicationContext(),
										json.getString("message") + "("
												+ json.getString("error") + ")",
										Toast.LENGTH_SHORT).show();
							}

						} catch (JSONException e) {
							CustomLog.e("BindDeviceFragment=>bindDevice",
									"JOSN异常", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						CustomLog.e("BindDeviceFragment=>bindDevice", "code:"
								+ statusCode, error);
						// Every transport failure is reported as no network, whatever the status
						// code.
						Toast.makeText(MapImplAcitvity.this,"无网络连接,请检查您的网络情况...", Toast.LENGTH_LONG).show();
					}
				});
	}
	
	/**
	 * Matches id against characters 10 to 17 of each device id with leading zeros removed. For
	 * example, a device id whose characters 10 to 17 are 00001234 matches id 1234. A device id
	 * shorter than 18 characters throws, and no match returns a bean with empty strings rather
	 * than null.
	 */
	public KidsBean getShebeiname(String id) {
		KidsBean bean;
		for(int i=0;i<list_shebei.size();i++){
			if(list_shebei.get(i).getKidsID().substring(10, 18).replaceFirst("^0*", "").equals(id)){
				bean = list_shebei.get(i);
				return bean;
			}
		}
		bean = new KidsBean("", "", "");
		return bean;
	}
	/**
	 * Maps a millisecond timestamp to how many days back it lies within the last week, from 0 for
	 * today to 6 for six days ago. Dates are compared as yyyy-MM-dd strings in the device's
	 * default time zone, so time of day doesn't matter. Any date outside that window, including a
	 * future one, returns 0.
	 */
	public int getDateIndex(String dateStr) {
		int index = 0;
		long datelong = Long.parseLong(dateStr);
		Date date = new Date(datelong);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
				Locale.CHINA);
		String dateStr2 = dateFormat.format(date);
		// Each calendar starts from now and steps back one more day; only the formatted date part
		// is compared.
		Calendar cal = Calendar.getInstance(Locale.CHINA);
		Date day = cal.getTime();
		String dateStr_day = dateFormat.format(day);
		Calendar cal2 = Calendar.getInstance(Locale.CHINA);
		cal2.add(Calendar.DATE, -1);
		Date day2 = cal2.getTime();
		String dateStr_day2 = dateFormat.format(day2);

		Calendar cal3 = Calendar.getInstance(Locale.CHINA);
		cal3.add(Calendar.DATE, -2);
		Date day3 = cal3.getTime();
		String dateStr_day3 = dateFormat.format(day3);

		Calendar cal4 = Calendar.getInstance(Locale.CHINA);
		cal4.add(Calendar.DATE, -3);
		Date day4 = cal4.getTime();
		String dateStr_day4 = dateFormat.format(day4);

		Calendar cal5 = Calendar.getInstance(Locale.CHINA);
		cal5.add(Calendar.DATE, -4);
		Date day5 = cal5.getTime();
		String dateStr_day5 = dateFormat.format(day5);

		Calendar cal6 = Calendar.getInstance(Locale.CHINA);
		cal6.add(Calendar.DATE, -5);
		Date day6 = cal6.getTime();
		String dateStr_day6 = dateFormat.format(day6);

		Calendar cal7 = Calendar.getInstance(Locale.CHINA);
		cal7.add(Calendar.DATE, -6);
		Date day7 = cal7.getTime();
		String dateStr_day7 = dateFormat.format(day7);
		if (dateStr2.equals(dateStr_day)) {
			index = 0;
		} else if (dateStr2.equals(dateStr_day2)) {
			index = 1;

		} else if (dateStr2.equals(dateStr_day3)) {
			index = 2;
		} else if (dateStr2.equals(dateStr_day4)) {
			index = 3;
		} else if (dateStr2.equals(dateStr_day5)) {
			index = 4;
		} else if (dateStr2.equals(dateStr_day6)) {
			index = 5;
		} else if (dateStr2.equals(dateStr_day7)) {
			index = 6;
		}

		return index;
	}
	/**
	 * Returns the nickname and photoid of the kid whose id matches kidskey on characters 10 to 17;
	 * the last matching entry wins. Any exception, such as a null or short key, makes it return
	 * null.
	 */
	public String[] getKidsName() {
		
		
		String[] str= new String[2];
			try {
				for(int i=0;i<list_kids.size();i++){
					if(list_kids.get(i).getKidsID().substring(10, 18).equals(kidskey.substring(10, 18))){
						str[0]=list_kids.get(i).getNickName();
						str[1]=list_kids.get(i).getPhotoID();
					}
				}
			} catch (Exception e) {
				str=null;
			}
		

		return str;
	}

	@Override
	protected void onDestroy() {
		// Recycles the avatar bitmap and dismisses both info windows so their popups don't outlive
		// the activity.
		super.onDestroy();
		if(bitmap!=null&&!bitmap.isRecycled()){
			bitmap.recycle();
			
		}
		if(mShowMarkerInfoWindow!=null){
			mShowMarkerInfoWindow.dismiss();
		}

		if(mClickMarkerInfoWindow!=null) {
			mClickMarkerInfoWindow.dismiss();
		}
	}
	/**
	 * Downloads an image on a new thread with a 6 s connect timeout and decodes it into the bitmap
	 * field. The post to the main thread runs even if the download failed, and then shows whatever
	 * bitmap already holds, or nothing if it is null.
	 */
	public void getHttpBitmap(final String url) {
		
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					URL myFileURL = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myFileURL.openConnection();
					conn.setConnectTimeout(6000);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					InputStream is = conn.getInputStream();

					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if(bitmap!=null){
							img_child.setImageBitmap(bitmap);
						}
					}
				});

			}
		}).start();
	
	}
	public void initDateAble(int dateable){
		int bitmask = 1;
		for(int i=0;i<6;i++){
			bitmask = bitmask<<4;
		}
		
	}
	/**
	 * Turns the remembered marker back to red while keeping its number. It changes nothing if that
	 * marker isn't in markers, and markers must already have been built by showAll.
	 */
	public void initMark(){
		for(int i=0;i< markers.size();i++){
			if(markers.get(i) == marker){
				marker.setIcon(getMapIcon(marker_red, (i+1)+""));
			}
		}
	}
	
	
	
	/**
	 * Loads the day index days back, resetting posno so the latest stop is highlighted instead of
	 * the one from the intent.
	 */
	public void loadMap(int index){
		posno=-1;
		downloadLocationByDate(
				DownloadConfig.getDefault(terminalKey),kidskey,index);
	}
	/**
	 * Uses a custom layout instead of text; showAll shows it when a day has no stops.
	 */
	private void showToast(){
		 Toast toast = new Toast(getApplicationContext());
		 View view = LayoutInflater.from(getApplicationContext()).inflate(
				 R.layout.layout_toast_calendar, null);
		 toast.setView(view);
		 toast.show();
	 }
}
