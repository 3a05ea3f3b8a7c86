/*
 * Shows a popup calendar, two thirds of the screen wide, whose month heading follows the month the
 * CalendarView shows and whose date clicks decide what the hosting map screen loads. A click
 * tagged -1 shows that month with a dialog and restores the earlier selection when the dialog
 * closes. A click tagged 0 shows the month with a toast. A click tagged 1 stores the date in
 * currCalendar and dismisses the popup. The dismiss listener then turns currCalendar into a
 * days-ago index that drives the activity's label, loadMap and the reported timestamp. The context
 * must be a MapImplAcitvity, because the dismiss listener casts it.
 */
package com.melvavel.common.views.calendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.component.utils.AppUtil;
import com.fenvidex.WebChromeClientEx;
import com.melvavel.R;
import com.melvavel.map.MapImplAcitvity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MapCalendarPopupWindow extends PopupWindow {

	private CalendarView calendarView;

	//当前选中的日期
	private Calendar currCalendar;

	private TextView tvDate;

	public MapCalendarPopupWindow(Context context) {
		super(context);

		initViews(context);
		initCalendar(context);
	}

	private void initViews(Context context) {
		// A non-null background together with focusable and outside-touchable lets a touch outside
		// the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);

		// Example: on a screen 1080 pixels wide the popup is 1080 * 2 / 3 = 720 pixels wide.
		setWidth(AppUtil.getScreenPixel(context).widthPixels * 2 / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@SuppressLint("InflateParams")
	private void initCalendar(final Context context) {
		View contentView = View.inflate(context, R.layout.layout_pop_calendar,
				null);
		setContentView(contentView);

		tvDate = (TextView) contentView.findViewById(R.id.tv_pop_calendar_month);
		TextView tvChooseToday = (TextView) contentView.findViewById(R.id.tv_pop_calendar_choose_today);
		calendarView = (CalendarView) contentView.findViewById(R.id.cv_pop_date);

		// Fills the heading once at build time; the date-changed listener below keeps it current
		// after that.
		tvDate.setText(new StringBuilder().append(calendarView.getCalendarYear()).append("年")
				.append(calendarView.getCalendarMonth()).append("月").toString());

		calendarView
				.setOnCalendarDateChangedListener(new CalendarView.OnCalendarDateChangedListener() {

					@Override
					public void onCalendarDateChanged(int year, int month) {
						tvDate.setText(new StringBuilder().append(year)
								.append("年").append(month).append("月").toString());
					}
				});

		calendarView
				.setOnCalendarClickListener(new CalendarView.OnCalendarClickListener() {

					@Override
					public void onCalendarClick(final Calendar calendar, int situation) {
						// Takes a snapshot of the current selection before the clicked month
						// replaces it, so closing the dialog can go back to it.
						if (situation == -1) {// 前月
							Calendar selectedCalendar = calendarView.getSelectedCalendar();
							final Calendar backCalendar = Calendar.getInstance();
							// A fresh Calendar holding the same instant keeps the snapshot apart
							// from the object the view returned.
							backCalendar.setTimeInMillis(selectedCalendar.getTimeInMillis());

							calendarView.showCalendar(calendar);
							showDialog(context, new DialogInterface.OnDismissListener() {//弹出dialog

								@Override
								public void onDismiss(DialogInterface dialog) {
									// Restores the saved selection and rewrites the heading, since
									// the dialog showed a different month.
									calendarView.showCalendar(backCalendar);//显示这个月并选中日期
									tvDate.setText(new StringBuilder().append(calendarView.getCalendarYear())
											.append("年").append(calendarView.getCalendarMonth()).append("月").toString());
								}
							});
						}else if(situation == 0) {   //后月
							calendarView.showCalendar(calendar);
							
							showToast(context);
						}else if(situation == 1){ //当前月
							// Copies the clicked instant into a new Calendar, so the stored date
							// does not share the listener's argument.
							currCalendar = Calendar.getInstance();
							currCalendar.setTimeInMillis(calendar.getTimeInMillis());
							
							// Dismissing here starts the popup's dismiss listener, which reads the
							// currCalendar just set.
							MapCalendarPopupWindow.this
									.dismiss();
						}
					}
				});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				((MapImplAcitvity) context).setCalendararrowDown();

				//添加回调传值
				if(currCalendar != null) {
					// currCalendar keeps its value after the popup closes, so this branch also
					// runs on later dismissals that clicked nothing.
					calendarView.showCalendar(currCalendar);
					tvDate.setText(new StringBuilder().append(calendarView.getCalendarYear())
							.append("年").append(calendarView.getCalendarMonth()).append("月").toString());
					// Only dates within the last seven days give an index; older or future dates
					// leave the activity untouched.
					int index = getIndex(currCalendar);
					if(index != -1) {//只有数据列表中的日期才会返回点击日历的时间戳
						if(index == 0) {
							((MapImplAcitvity) context).setShowMoreText("今天");
						}else {
							((MapImplAcitvity) context).setShowMoreText(new StringBuilder()
							.append(currCalendar.get(Calendar.MONTH) + 1).append("月").append(currCalendar.get(Calendar.DAY_OF_MONTH)).append("日").toString());
						}
						((MapImplAcitvity) context).loadMap(index);
						// Reports the chosen date as milliseconds in decimal text.
						WebChromeClientEx.setFinishResult("" + currCalendar.getTimeInMillis());
					}
				}else {
					// No date has ever been stored, so the current time is reported.
					WebChromeClientEx.setFinishResult("" + System.currentTimeMillis());
				}
			}
		});

		tvChooseToday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calendarView.selectedToday();
			}
		});
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Shows the last chosen or externally set date each time the popup opens; this may be null
		// before any date is set.
		calendarView.showCalendar(currCalendar);
		super.showAtLocation(parent, gravity, x, y);
	}

	public void setCurrCalendar(Calendar currCalendar) {
		this.currCalendar = currCalendar;
	}

	/**
	 * 初始化有数据的日期列表
	 * @param dateAble
	 */
	public void initHasDataList(Context context, int dateAble) {
		// Bits 0 to 5 of dateAble stand for 1 to 6 days ago. Example: dateAble = 5 (binary 101)
		// marks yesterday and three days ago, and today is always added. A value of -1 stops the
		// loop at once, so only today is marked.
		List<Calendar> listCalendars = new ArrayList<Calendar>();
			 
		int digit = 1;
		Log.e("dateAble", "dateAble:    " + dateAble);
		 for (int i=1; i < 7; i++, digit <<= 1) {
			 if(dateAble == -1) {
				 break;
			 }
			 if (0 != (dateAble & digit)) {
				 Calendar calendar = Calendar.getInstance();
				 calendar.add(Calendar.DAY_OF_MONTH, -i);
				 listCalendars.add(calendar);
			 }
		 }
		 listCalendars.add(Calendar.getInstance());
		calendarView.setHasDataList(listCalendars);
	}

	/**
	 * 获得当前点击的日期在列表中的索引
	 * @return
	 */
	private int getIndex(Calendar c) {
		// Compares year, month and day with today minus i days, for i from 0 to 6, and returns the
		// first match. Example: a date two days back gives 2, today gives 0, and anything else
		// gives -1.
		int index = -1;
		for (int i = 0; i < 7; i++) {
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -i);
			if(calendar.get(Calendar.YEAR) == c.get(Calendar.YEAR) 
					&& calendar.get(Calendar.MONTH) == c.get(Calendar.MONTH) 
					&& calendar.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)) {
				index = i;
				return index;
			}
		}
		return index;
	}

	@SuppressLint("InflateParams")
	private void showDialog(Context context, DialogInterface.OnDismissListener onDismissListener){
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_dialog_calendar, null);
		ImageView ivDialog = (ImageView) contentView.findViewById(R.id.iv_dialog_calendar);
		ivDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		// The listener runs however the dialog closes: by the image click, an outside touch or
		// back.
		alertDialog.setOnDismissListener(onDismissListener);
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
		// The custom view is set only after show() has run.
		alertDialog.setContentView(contentView);
	}
	
	/**
	 * 点击今天之后的日期提示消息
	 * @param context
	 */
	private void showToast(Context context) {
		Toast toast = new Toast(context);
		View contentView = LayoutInflater.from(context).inflate(R.layout.layout_toast_calendar, null);
		toast.setView(contentView);
		toast.show();
	}
	
}
