/*
 * A month calendar widget built on a ViewFlipper that holds two pages built the same way, each a
 * row of seven weekday labels above a six-by-seven grid of day cells. showCalendar sets the shown
 * year, month and selected day, then setCalendarDate fills the cells of currentCalendar and
 * records each cell's date in mCalendars. nextMonth and lastMonth switch currentCalendar to the
 * other page, step the month, redraw that page and flip to it; vertical flings picked up by the
 * GestureDetector call them. A tapped cell is mapped back to its row and column, and its date is
 * reported with a state from getState: 1 or 0 inside the seven-day window ending today (with or
 * without data), -1 outside it.
 */
package com.melvavel.common.views.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melvavel.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The view is its own gesture listener, so the detector created in initVariables calls back into
 * onFling below.
 */
public class CalendarView extends ViewFlipper implements
        GestureDetector.OnGestureListener {

    /**
     * Text colors: header labels, days outside the window, window days without data, window days
     * with data, and the selected day; the last is the widget background.
     */
    private final int WEEK_TEXT_COLOR = Color.parseColor("#51CD6E");
    private final int DAY_TEXT_COLOR = Color.parseColor("#e0e0e0");
    private final int LAST_WEEK_NODATA_TEXT_COLOR = Color
            .parseColor("#B8EDC4");
    private final int LAST_WEEK_TEXT_COLOR = Color.parseColor("#51CD6E");
    private final int CHECKED_TEXT_COLOR = Color.parseColor("#FFFFFF");
    private final int COLOR_BG_CALENDAR = Color.parseColor("#FFFFFF");

    /**
     * Six rows always fit a month: at most six leading cells plus 31 days is 37, under the 42
     * cells.
     */
    private final int ROWS = 6;
    private final int COLUMNS = 7;
    /**
     * Sunday-first labels, matching the offset in setCalendarDate, which counts from
     * Calendar.SUNDAY as 1.
     */
    private final String[] weekday = new String[]{"日", "一", "二", "三", "四", "五", "六"};

    private GestureDetector mGestureDetector;

    private Animation pushUpIn;
    private Animation pushUpOut;
    private Animation pushDownIn;
    private Animation pushDownOut;

    /**
     * Anchors the data window; set at init and refreshed by showCalendar, but not by month
     * changes.
     */
    private Calendar todayCalendar;
    private Calendar selectedCalendar;

    /**
     * Always one of the two pages below, and the one that setCalendarDate and getDateView write
     * to.
     */
    private LinearLayout currentCalendar;
    private LinearLayout firstCalendar;
    private LinearLayout secondCalendar;

    /**
     * calendarMonth is zero-based like Calendar.MONTH; getCalendarMonth and the date-changed
     * callback add 1.
     */
    private int calendarYear;
    private int calendarMonth;

    private OnCalendarDateChangedListener onCalendarDateChangedListener;
    private OnCalendarClickListener onCalendarClickListener;
    /**
     * Days counted as having data, compared by year, month and day only; null means no day has
     * data.
     */
    private List<Calendar> mHasDataList;
    /**
     * One array shared by both pages, so it holds the dates of whichever page was drawn last; cell
     * taps and getDate read it.
     */
    private Calendar[][] mCalendars = new Calendar[ROWS][COLUMNS];

    public CalendarView(Context context) {
        super(context);
        init();
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void initVariables() {
        mGestureDetector = new GestureDetector(getContext(), this);

        pushUpIn = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_from_up_in);
        pushDownOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_from_down_out);
        pushDownIn = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_from_down_in);
        pushUpOut = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_from_up_out);

        todayCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();

        calendarYear = todayCalendar.get(Calendar.YEAR);
        calendarMonth = todayCalendar.get(Calendar.MONTH);


        // 初始化有数据的日历
        mHasDataList = new ArrayList<>();

        // Default data set of today and the six days before it, e.g. today the 10th gives the 4th
        // to the 10th; setHasDataList replaces it.
        for (int i = 0; i < 7; i++) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -i);
            mHasDataList.add(calendar);
        }
    }

    // 创建View
    private void initViews() {
        firstCalendar = new LinearLayout(getContext());
        firstCalendar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        firstCalendar.setLayoutParams(params);

        secondCalendar = new LinearLayout(getContext());
        secondCalendar.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        secondCalendar.setLayoutParams(params2);

        // The first page added is child 0, which the ViewFlipper shows first, so currentCalendar
        // starts in step with the displayed page.
        currentCalendar = firstCalendar;
        addView(firstCalendar);
        addView(secondCalendar);

        drawFrame(firstCalendar);
        drawFrame(secondCalendar);
    }

    // 初始化
    private void init() {
        initVariables();
        initViews();
        setBackgroundColor(COLOR_BG_CALENDAR);
    }

    // 画框架
    private void drawFrame(LinearLayout calendar) {
        LinearLayout title = new LinearLayout(getContext());
        title.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        title.setLayoutParams(layout);
        // The header becomes child 0 and the grid child 1; getDateView depends on this order.
        calendar.addView(title);

        // std week day
        for (int i = 0; i < COLUMNS; i++) {
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setText(weekday[i]);
            view.setTextColor(WEEK_TEXT_COLOR);
            view.setLayoutParams(new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            title.addView(view);
        }

        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        // Screen metrics from the default display decide the grid height below.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);

        float scale = getContext().getResources().getDisplayMetrics().density;
        // Example: width 1080 px at density 3 gives px 60 and contentHeight 720 - 60 = 660, so
        // each of the six weighted rows is 110 px tall.
        int px = (int) (20 * scale + 0.5f);
        int contentHeight = (metrics.widthPixels * 2 / 3) - px;

        content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                contentHeight));
        calendar.addView(content);

        for (int i = 0; i < ROWS; i++) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,
                    1));
            content.addView(row);

            for (int j = 0; j < COLUMNS; j++) {
                RelativeLayout col = new RelativeLayout(getContext());
                col.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
                row.addView(col);

                // Each cell's listener finds its own position at click time, so one listener shape
                // serves all 42 cells.
                col.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The column is the cell's index in its row; if no child matches it stays
                        // 0.
                        ViewGroup row = (ViewGroup) v.getParent();
                        int column = 0;
                        for (int i = 0; i < row.getChildCount(); i++) {
                            if (v.equals(row.getChildAt(i))) {
                                column = i;
                                break;
                            }
                        }

                        // The row's index in the grid gives the week, which with the column
                        // indexes mCalendars as filled by the last setCalendarDate.
                        ViewGroup content = (ViewGroup) row.getParent();
                        int week = 0;
                        for (int i = 0; i < content.getChildCount(); i++) {
                            if (row.equals(content.getChildAt(i))) {
                                week = i;
                                break;
                            }
                        }

                        if (onCalendarClickListener != null) {
                            onCalendarClickListener.onCalendarClick(
                                    mCalendars[week][column],
                                    getState(mCalendars[week][column]));
                        }
                    }
                });
            }

        }
    }

    // 获取当前一周的开始Date
    private Calendar getFirstWeekDay() {
        // Start of the window: six days before todayCalendar, same time of day.
        Calendar fristWeekDay = Calendar.getInstance();
        fristWeekDay.setTime(todayCalendar.getTime());
        fristWeekDay.add(Calendar.DAY_OF_MONTH, -6);
        return fristWeekDay;
    }

    // 获取当前一周的最后一天
    private Calendar getLastWeekDay() {
        // End of the window: one day after todayCalendar, so with the strict checks in getState
        // the window covers about seven days ending today.
        Calendar lastWeekDay = Calendar.getInstance();
        lastWeekDay.setTime(todayCalendar.getTime());
        lastWeekDay.add(Calendar.DAY_OF_MONTH, 1);
        return lastWeekDay;
    }

    // 返回日历的状态
    private int getState(Calendar calendar) {
        // Calendar.after and before compare exact instants, time of day included, not just the
        // date fields.
        if (calendar.after(getFirstWeekDay()) && calendar.before(getLastWeekDay())) {
            if (hasData(calendar)) {
                return 1; // 当前一周有数据
            } else {
                return 0; // 当前一周无数据
            }
        } else {
            return -1; // 非当前一周
        }
    }

    // 判断当前日历日期是否有数据
    private boolean hasData(Calendar calendar) {
        // Matches on year, month and day of month only, so time of day in the list entries is
        // ignored.
        if (mHasDataList != null) {
            for (Calendar data : mHasDataList) {
                if (calendar.get(Calendar.YEAR) == data
                        .get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == data
                        .get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == data
                        .get(Calendar.DAY_OF_MONTH)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void setCalendarDate() {
        // Fields set here resolve together at the first get, so today's day of month cannot push
        // the month over before DATE becomes 1.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, calendarYear);
        calendar.set(Calendar.MONTH, calendarMonth);
        calendar.set(Calendar.DATE, 1);
        int dateNumber = 1;
        int maxDates = calendar.getActualMaximum(Calendar.DATE);
        int nextMonthDate = 1;

        // DAY_OF_WEEK runs from 1 for Sunday, so offset is the number of leading cells; a month
        // starting on Wednesday gives 4 - 1 = 3.
        int offset = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        for (int i = 0; i < ROWS; i++) {
            for (int j = 0; j < COLUMNS; j++) {
                if (i == 0 && j == 0 && offset != 0) {
                    // The previous month wraps from January to December of the year before.
                    int year = calendar.get(Calendar.MONTH) == Calendar.JANUARY ? calendar
                            .get(Calendar.YEAR) - 1 : calendar
                            .get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH) == Calendar.JANUARY ? Calendar.DECEMBER : calendar
                            .get(Calendar.MONTH) - 1;

                    // Example: offset 3 and a 31-day previous month give startDate 29, so the
                    // leading cells hold 29, 30 and 31.
                    int startDate = getMonthNumber(year, month) - offset + 1;
                    for (int k = 0; k < offset; k++) {
                        int date = startDate + k;

                        Calendar tmp = Calendar.getInstance();
                        tmp.set(year, month, date);
                        // Leading cells still get their real dates in mCalendars even though their
                        // text is hidden below.
                        mCalendars[0][k] = tmp;

                        RelativeLayout container = getDateView(0, k);
                        container.setGravity(Gravity.CENTER);

                        TextView tv;

                        if (container.getChildCount() > 0) {
                            tv = (TextView) container.getChildAt(0);
                        } else {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.MATCH_PARENT);
                            tv = new TextView(getContext());
                            tv.setLayoutParams(params);
                            tv.setGravity(Gravity.CENTER);
                            container.addView(tv);
                        }

                        tv.setText(Integer.toString(date));
                        tv.setTextColor(DAY_TEXT_COLOR);
                        tv.setBackgroundColor(Color.TRANSPARENT);
                        // Days of the previous month are filled but made GONE.
                        tv.setVisibility(View.GONE);
                    }
                    // Setting j to offset - 1 makes the loop's j++ land on the first cell of the
                    // shown month.
                    j = offset - 1;
                    continue;
                }

                RelativeLayout container = getDateView(i, j);
                container.setGravity(Gravity.CENTER);

                TextView tv;
                // A cell's TextView is created the first time the page is drawn and reused on
                // later redraws.
                if (container.getChildCount() > 0) {
                    tv = (TextView) container.getChildAt(0);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT);
                    tv = new TextView(getContext());
                    tv.setLayoutParams(params);
                    tv.setGravity(Gravity.CENTER);
                    container.addView(tv);
                }

                // dateNumber counts the days of the shown month; once it passes maxDates the rest
                // of the grid takes next-month days.
                if (dateNumber <= maxDates) {
                    Calendar tmp = Calendar.getInstance();
                    tmp.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), dateNumber);
                    mCalendars[i][j] = tmp;

                    tv.setText(Integer.toString(dateNumber));

                    // Styling: days in the window use the green colors by data state, and the
                    // selected day gets a focused background, the data variant only for a window
                    // day with data.
                    if (tmp.after(getFirstWeekDay())
                            && tmp.before(getLastWeekDay())) {
                        if (mHasDataList != null && hasData(tmp)) {
                            if (tmp.get(Calendar.YEAR) == selectedCalendar
                                    .get(Calendar.YEAR)
                                    && tmp.get(Calendar.MONTH) == selectedCalendar
                                    .get(Calendar.MONTH)
                                    && tmp.get(Calendar.DAY_OF_MONTH) == selectedCalendar
                                    .get(Calendar.DAY_OF_MONTH)) {
                                tv.setTextColor(CHECKED_TEXT_COLOR);
                                tv.setBackgroundResource(R.drawable.calendar_date_focused);
                            } else {
                                tv.setTextColor(LAST_WEEK_TEXT_COLOR);
                                tv.setBackgroundColor(Color.TRANSPARENT);
                            }
                        } else {
                            if (tmp.get(Calendar.YEAR) == selectedCalendar
                                    .get(Calendar.YEAR)
                                    && tmp.get(Calendar.MONTH) == selectedCalendar
                                    .get(Calendar.MONTH)
                                    && tmp.get(Calendar.DAY_OF_MONTH) == selectedCalendar
                                    .get(Calendar.DAY_OF_MONTH)) {
                                tv.setTextColor(CHECKED_TEXT_COLOR);
                                tv.setBackgroundResource(R.drawable.calendar_nodate_focused);
                            } else {
                                tv.setTextColor(LAST_WEEK_NODATA_TEXT_COLOR);
                                tv.setBackgroundColor(Color.TRANSPARENT);
                            }

                        }
                    } else {
                        if (tmp.get(Calendar.YEAR) == selectedCalendar
                                .get(Calendar.YEAR)
                                && tmp.get(Calendar.MONTH) == selectedCalendar
                                .get(Calendar.MONTH)
                                && tmp.get(Calendar.DAY_OF_MONTH) == selectedCalendar
                                .get(Calendar.DAY_OF_MONTH)) {
                            tv.setTextColor(CHECKED_TEXT_COLOR);
                            tv.setBackgroundResource(R.drawable.calendar_nodate_focused);
                        } else {
                            tv.setTextColor(DAY_TEXT_COLOR);
                            tv.setBackgroundColor(Color.TRANSPARENT);
                        }
                    }

                    tv.setVisibility(View.VISIBLE);

                    // Only days of the shown month advance dateNumber; trailing cells advance
                    // nextMonthDate instead.
                    dateNumber++;
                } else {
                    Calendar tmp = Calendar.getInstance();

                    if (calendar.get(Calendar.MONTH) == Calendar.DECEMBER) {
                        // December wraps to January of the next year.
                        tmp.set(calendar.get(Calendar.YEAR) + 1, Calendar.JANUARY, nextMonthDate);
                    } else {
                        tmp.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, nextMonthDate);
                    }

                    mCalendars[i][j] = tmp;

                    tv.setText(Integer.toString(nextMonthDate));
                    tv.setTextColor(DAY_TEXT_COLOR);
                    tv.setBackgroundColor(Color.TRANSPARENT);
                    // Next-month days are recorded in mCalendars but hidden, as with the leading
                    // cells.
                    tv.setVisibility(View.GONE);

                    nextMonthDate++;
                }
            }
        }
    }


    // 设置当前Calendar显示的年、月、日
    public void showCalendar(Calendar selectedCalendar) {
        // 选择当前日期
        if (selectedCalendar == null) {
            selectedCalendar = Calendar.getInstance();
        }

        // Refreshes today's date so the data window moves with the clock on each call; a null
        // argument selects now.
        todayCalendar = Calendar.getInstance();
        calendarYear = selectedCalendar.get(Calendar.YEAR);
        calendarMonth = selectedCalendar.get(Calendar.MONTH);

        // Keeps its own Calendar with the argument's instant, so later changes to the caller's
        // object do not move the selection.
        this.selectedCalendar = Calendar.getInstance();
        this.selectedCalendar.setTimeInMillis(selectedCalendar
                .getTimeInMillis());

        // 绘制界面
        setCalendarDate();
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar;
    }

    // 选择当前日期
    public void selectedToday() {
        // Reports today with state 1 whatever hasData would say, and changes neither the selection
        // nor the shown month.
        if (onCalendarClickListener != null) {
            onCalendarClickListener.onCalendarClick(todayCalendar, 1);
        }
    }

    public void selectedDate(Calendar date) {
        // Alias for showCalendar: redraws the current page with the given day selected and its
        // month shown.
        showCalendar(date);
    }

    // 下月
    public synchronized void nextMonth() {
        // Switching currentCalendar before setCalendarDate makes the redraw go to the hidden page,
        // so the old month stays visible while the new one animates in.
        if (currentCalendar == firstCalendar) {
            currentCalendar = secondCalendar;
        } else {
            currentCalendar = firstCalendar;
        }

        setInAnimation(pushDownIn);
        setOutAnimation(pushUpOut);

        if (calendarMonth == Calendar.DECEMBER) {
            calendarYear++;
            calendarMonth = Calendar.JANUARY;
        } else {
            calendarMonth++;
        }

        setCalendarDate();
        // With two children ViewFlipper wraps, so showNext and showPrevious both show the other
        // page, which is the one just drawn.
        showNext();

        if (onCalendarDateChangedListener != null) {
            // The callback receives a one-based month, e.g. after December 2023 it gets 2024 and
            // 1.
            onCalendarDateChangedListener.onCalendarDateChanged(calendarYear,
                    calendarMonth + 1);
        }
    }

    // 上月
    public synchronized void lastMonth() {
        if (currentCalendar == firstCalendar) {
            currentCalendar = secondCalendar;
        } else {
            currentCalendar = firstCalendar;
        }

        setInAnimation(pushUpIn);
        setOutAnimation(pushDownOut);

        // January wraps back to December of the previous year.
        if (calendarMonth == Calendar.JANUARY) {
            calendarYear--;
            calendarMonth = Calendar.DECEMBER;
        } else {
            calendarMonth--;
        }

        setCalendarDate();
        showPrevious();

        if (onCalendarDateChangedListener != null) {
            onCalendarDateChangedListener.onCalendarDateChanged(calendarYear,
                    calendarMonth + 1);
        }
    }

    public int getCalendarYear() {
        return calendarYear;
    }

    public int getCalendarMonth() {
        // Converts the stored zero-based month to one-based.
        return calendarMonth + 1;
    }

    public Calendar getDate(int week, int column) {
        // week must be 0 to 5 and column 0 to 6; the result is the date drawn in that cell on the
        // last redraw.
        return mCalendars[week][column];
    }

    private int getMonthNumber(int year, int month) {
        // clear() leaves day 1 and zeroed time, so only year and month decide getActualMaximum,
        // e.g. 2024 and Calendar.FEBRUARY give 29.
        Calendar tmp = Calendar.getInstance(Locale.CHINA);
        tmp.clear();
        tmp.set(Calendar.YEAR, year);
        tmp.set(Calendar.MONTH, month);
        return tmp.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private RelativeLayout getDateView(int week, int column) {
        // Page child 1 is the grid, its children are rows, and a row's children are the day cells.
        return (RelativeLayout) (((LinearLayout) ((LinearLayout) currentCalendar
                .getChildAt(1)).getChildAt(week)).getChildAt(column));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event before the cells do; when it reports not handled, the
        // event goes on through super so cell clicks still fire.
        if (mGestureDetector != null && mGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not taken by a child also go through the detector.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // X distance is absolute, but Y is signed start minus end, so it is positive when the
        // finger moves up.
        int gestureOffsetX = (int) Math.abs(e1.getX() - e2.getX());
        int gestureOffsetY = (int) (e1.getY() - e2.getY());

        // A vertical fling must travel over 20 px and farther than it moves sideways; e.g. from y
        // 300 to 200 with 30 px sideways gives 100, so an upward fling shows the next month and a
        // downward one the previous.
        if (gestureOffsetY > 20 && Math.abs(gestureOffsetY) > gestureOffsetX
                && Math.abs(velocityY) > 0) {
            nextMonth();

        } else if (gestureOffsetY < -20
                && Math.abs(gestureOffsetY) > gestureOffsetX
                && Math.abs(velocityY) > 0) {
            lastMonth();
        }

        // Returns false after switching months, so the fling is not reported as handled.
        return false;
    }

    public void setHasDataList(List<Calendar> hasDataList) {
        // Stores the caller's list itself, so later changes to it show on the next redraw; null
        // makes every day count as without data.
        this.mHasDataList = hasDataList;
    }

    public OnCalendarClickListener getOnCalendarClickListener() {
        return onCalendarClickListener;
    }

    public void setOnCalendarClickListener(
            OnCalendarClickListener onCalendarClickListener) {
        this.onCalendarClickListener = onCalendarClickListener;
    }

    public OnCalendarDateChangedListener getOnCalendarDateChangedListener() {
        return onCalendarDateChangedListener;
    }

    public void setOnCalendarDateChangedListener(
            OnCalendarDateChangedListener onCalendarDateChangedListener) {
        this.onCalendarDateChangedListener = onCalendarDateChangedListener;
    }

    public interface OnCalendarClickListener {
        /**
         * state is 1 for a window day with data, 0 for one without, -1 outside the window;
         * selectedToday always passes 1.
         */
        public void onCalendarClick(Calendar calendar, int state);
    }

    public interface OnCalendarDateChangedListener {
        /**
         * month is one-based, 1 to 12.
         */
        public void onCalendarDateChanged(int year, int month);
    }
}
