/*
 * Shows a month calendar in a popup and reports the chosen date through
 * WebChromeClientEx.setFinishResult as a millisecond string. Clicking a day the calendar reports
 * with state 1 stores it in currCalendar and closes the popup; the dismiss listener then redraws
 * the calendar at that date and reports it, or reports the current time when nothing was chosen. A
 * future day (state -1) pops a dialog and afterwards returns the calendar to its earlier
 * selection, while state 0 shows a toast. initHasDataList tells the calendar which recent days
 * carry data, and showAtLocation moves the view to currCalendar each time the popup opens.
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarPopupWindow extends PopupWindow {

	private TextView tvDate;
	private CalendarView calendarView;
	private Calendar currCalendar;

	@SuppressWarnings("deprecation")
	public CalendarPopupWindow(Context context) {
		super(context);
		initViews(context);
		initCalendar(context);

	}

	private void initViews(Context context) {
		// The background drawable, together with focusable and outside-touchable, lets a touch
		// outside the popup dismiss it.
		setBackgroundDrawable(new BitmapDrawable());
		setFocusable(true);
		setOutsideTouchable(true);
		// Two thirds of the screen width: a screen 1080 pixels wide gives 720.
		setWidth(AppUtil.getScreenPixel(context).widthPixels * 2 / 3);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@SuppressLint("InflateParams")
	private void initCalendar(final Context context) {
		View view = View.inflate(context, R.layout.layout_pop_calendar, null);
		setContentView(view);
		tvDate = (TextView) view.findViewById(R.id.tv_pop_calendar_month);
		TextView tvChooseToday = (TextView) view.findViewById(R.id.tv_pop_calendar_choose_today);
		calendarView = (CalendarView) view.findViewById(R.id.cv_pop_date);
		tvDate.setText(calendarView.getCalendarYear() + "年" + calendarView.getCalendarMonth() + "月");

		calendarView.setOnCalendarDateChangedListener(new CalendarView.OnCalendarDateChangedListener() {
			@Override
			public void onCalendarDateChanged(int year, int month) {
				tvDate.setText(String.valueOf(year) + "年" + String.valueOf(month) + "月");
			}
		});
		calendarView.setOnCalendarClickListener(new CalendarView.OnCalendarClickListener() {
			@Override
			public void onCalendarClick(Calendar calendar, int state) {
				// For a future day the clicked month is shown under the dialog, and a copy of the
				// previously selected time is kept so that closing the dialog moves the calendar
				// back to it.
				if (state == -1) {
					//未来

					final Calendar selectedCalendar = calendarView.getSelectedCalendar();
					final Calendar backCalendar = Calendar.getInstance();
					backCalendar.setTimeInMillis(selectedCalendar.getTimeInMillis());
					calendarView.showCalendar(calendar);
					showDialog(context, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							calendarView.showCalendar(backCalendar);
							tvDate.setText(String.valueOf(calendarView.getCalendarYear()) + "年" + calendarView.getCalendarMonth() + "月");
						}
					});
				} else if (state == 0) {
					//未选中
					calendarView.showCalendar(calendar);
					showToast(context);
				} else if (state == 1) {
					//选中
					currCalendar = Calendar.getInstance();
					// Stored before dismiss() because the dismiss listener reads currCalendar to
					// report the result.
					currCalendar.setTimeInMillis(calendar.getTimeInMillis());
					dismiss();
				}
			}
		});


		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				calendarView.showCalendar(currCalendar);
				tvDate.setText(String.valueOf(calendarView.getCalendarYear()) + "年" + calendarView.getCalendarMonth() + "月");
				if (currCalendar != null) {
					// Reports the chosen time in milliseconds as a string; with no choice made,
					// the current time is sent instead.
					WebChromeClientEx.setFinishResult(currCalendar.getTimeInMillis() + "");
				} else {
					WebChromeClientEx.setFinishResult(System.currentTimeMillis() + "");
				}
			}
		});

		tvChooseToday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				calendarView.selectedToday();
			}
		});
	}

	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Moves the calendar to the stored choice before the popup appears, so a date set through
		// setCurrCalendar is what shows on opening.
		calendarView.showCalendar(currCalendar);
		super.showAtLocation(parent, gravity, x, y);
	}

	public void setCurrCalendar(Calendar currCalendar) {
		this.currCalendar = currCalendar;
	}

	public void initHasDataList(Context context, int dateAble) {

		// 最后一个是今天的
		List<Calendar> calendarList = new ArrayList<>();
		int dateIndex = 1;
		Log.e("dateAble", "dateAble:    " + dateAble);
		// Bits 0 to 5 of dateAble mark the days 1 to 6 before today, and -1 skips the loop
		// entirely. For dateAble = 5 (binary 101) the list becomes yesterday, then three days ago,
		// then today.
		while (dateIndex < 7 && dateAble != -1) {
			if ((dateAble & (1 << (dateIndex - 1))) != 0) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DATE, -dateIndex);
				calendarList.add(calendar);
				Log.e("dateIndex", "dateIndex:     " + dateIndex);
			}
			dateIndex++;
		}
		// Today is always appended last, whatever dateAble holds.
		calendarList.add(Calendar.getInstance());
		calendarView.setHasDataList(calendarList);
	}

	@SuppressLint("InflateParams")
	private void showDialog(Context context, DialogInterface.OnDismissListener listener) {
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		View view = LayoutInflater.from(context).inflate(R.layout.layout_dialog_calendar, null);
		ImageView ivDialog = (ImageView) view.findViewById(R.id.iv_dialog_calendar);
		ivDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// Runs the caller's listener however the dialog closes, whether by tapping the image or by
		// touching outside it.
		dialog.setOnDismissListener(listener);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		dialog.setContentView(view);
	}

	private void showToast(Context context) {
		Toast toast = new Toast(context);
		View view = LayoutInflater.from(context).inflate(R.layout.layout_toast_calendar, null);
		toast.setView(view);
		toast.show();
	}
}
