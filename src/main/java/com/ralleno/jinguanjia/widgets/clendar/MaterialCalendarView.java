/*
 * Builds a weekday header and six rows of seven day cells once, then repaints every cell in
 * refresh() from shared state: the shown month, the selected day, the decorator and the selection
 * color. Month changes go through showMonth, which ignores the month already shown and otherwise
 * repaints and notifies the month listener. A cell click maps its grid index back to a day of the
 * shown month, selects it, repaints and notifies the date listener. init selects today and shows
 * the first of today's month, so refresh always has a month to read.
 */
package com.ralleno.jinguanjia.widgets.clendar;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One month in a seven-column grid under the weekday names, Sunday first. Each day cell is a
 * TextView tagged with its "yyyy-MM-dd" day; its text is the day number, carrying the decorator's
 * TextSpan when the day is marked.
 */
public class MaterialCalendarView extends LinearLayout {

    public interface OnDateSelectedListener {
        void onDateSelected(MaterialCalendarView widget, CalendarDay date, boolean selected);
    }

    public interface OnMonthChangedListener {
        void onMonthChanged(MaterialCalendarView widget, CalendarDay date);
    }

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private static final DateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    private LinearLayout[] rows = new LinearLayout[6];
    /**
     * 42 cells fit any month: the first day sits in column 0 to 6, a month has at most 31 days,
     * and 6 + 31 = 37.
     */
    private TextView[] dayViews = new TextView[42];
    // First day of the shown month.
    private Calendar shownMonth;
    private CalendarDay selectedDate;
    private int selectionColor = Color.GRAY;
    private EventDecorator decorator;
    private OnDateSelectedListener onDateSelectedListener;
    private OnMonthChangedListener onMonthChangedListener;

    public MaterialCalendarView(Context context) {
        super(context);
        init(context);
    }

    public MaterialCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LinearLayout weekRow = new LinearLayout(context);
        for (String name : WEEK_NAMES) {
            TextView weekView = new TextView(context);
            weekView.setText(name);
            weekView.setGravity(Gravity.CENTER);
            weekView.setTextColor(Color.DKGRAY);
            weekView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            weekRow.addView(weekView, new LayoutParams(0, dp(32), 1));
        }
        addView(weekRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int row = 0; row < rows.length; row++) {
            rows[row] = new LinearLayout(context);
            for (int column = 0; column < 7; column++) {
                // Grid position in reading order, e.g. row 2, column 3 gives 17; refresh and
                // onDayClick use the same numbering.
                final int index = row * 7 + column;
                TextView dayView = new TextView(context);
                dayView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                dayView.setPadding(0, dp(6), 0, 0);
                dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                dayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayClick(index);
                    }
                });
                dayViews[index] = dayView;
                // Width 0 with weight 1 splits each row equally over the seven cells.
                rows[row].addView(dayView, new LayoutParams(0, dp(52), 1));
            }
            addView(rows[row], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        Calendar today = Calendar.getInstance();
        selectedDate = CalendarDay.from(today);
        // shownMonth must be set before refresh, which reads it.
        shownMonth = firstDayOf(today);
        refresh();
    }

    public void setSelectionColor(int color) {
        selectionColor = color;
        refresh();
    }

    public void setOnDateChangedListener(OnDateSelectedListener listener) {
        onDateSelectedListener = listener;
    }

    public void setOnMonthChangedListener(OnMonthChangedListener listener) {
        onMonthChangedListener = listener;
    }

    /**
     * Replaces the marks of the previous decorator with this one's.
     */
    public void addDecorator(EventDecorator decorator) {
        this.decorator = decorator;
        refresh();
    }

    public CalendarDay goToNext() {
        // A clone, because showMonth compares the target with the still unchanged shownMonth.
        Calendar next = (Calendar) shownMonth.clone();
        next.add(Calendar.MONTH, 1);
        showMonth(next);
        return CalendarDay.from(shownMonth);
    }

    public CalendarDay goToPrevious() {
        Calendar previous = (Calendar) shownMonth.clone();
        previous.add(Calendar.MONTH, -1);
        showMonth(previous);
        return CalendarDay.from(shownMonth);
    }

    /**
     * Shows the month of that day.
     */
    public void setCurrentDate(CalendarDay day) {
        showMonth(day.toCalendar());
    }

    private void showMonth(Calendar day) {
        Calendar first = firstDayOf(day);
        // Same year and month: nothing is repainted and no listener is called, so setCurrentDate
        // on a day of the shown month leaves the selection as it is.
        if (first.get(Calendar.YEAR) == shownMonth.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == shownMonth.get(Calendar.MONTH)) {
            return;
        }
        shownMonth = first;
        refresh();
        if (onMonthChangedListener != null) {
            onMonthChangedListener.onMonthChanged(this, CalendarDay.from(shownMonth));
        }
    }

    private void onDayClick(int index) {
        // If the month starts on a Wednesday, firstColumn is 3: index 3 is day 1, and index 2
        // gives day 0, a blank cell that is ignored.
        int day = index - firstColumn() + 1;
        if (day < 1 || day > shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH)) {
            return;
        }
        Calendar clicked = (Calendar) shownMonth.clone();
        clicked.set(Calendar.DAY_OF_MONTH, day);
        // Only a click changes the selection, and the listener always gets selected = true.
        selectedDate = CalendarDay.from(clicked);
        refresh();
        if (onDateSelectedListener != null) {
            onDateSelectedListener.onDateSelected(this, selectedDate, true);
        }
    }

    private void refresh() {
        int firstColumn = firstColumn();
        int daysInMonth = shownMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Works on a clone so setting the day of month leaves shownMonth on the first.
        Calendar day = (Calendar) shownMonth.clone();
        for (int index = 0; index < dayViews.length; index++) {
            TextView dayView = dayViews[index];
            int dayOfMonth = index - firstColumn + 1;
            if (dayOfMonth < 1 || dayOfMonth > daysInMonth) {
                dayView.setText("");
                // Blank cells drop the tag, so only real days carry a day key.
                dayView.setTag(null);
                dayView.setBackgroundColor(Color.TRANSPARENT);
                continue;
            }
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            String key = DAY_FORMAT.format(day.getTime());
            // A new SpannableString per paint, so a span from an earlier decorator does not stay
            // on the cell.
            SpannableString text = new SpannableString(String.valueOf(dayOfMonth));
            if (decorator != null) {
                decorator.decorate(text, key, getContext());
            }
            dayView.setText(text);
            dayView.setTag(key);
            // The selected day may lie in another month, in which case no cell is highlighted.
            boolean selected = CalendarDay.from(day).equals(selectedDate);
            dayView.setBackgroundColor(selected ? selectionColor : Color.TRANSPARENT);
            dayView.setTextColor(selected ? Color.WHITE : Color.BLACK);
        }
        for (int row = 0; row < rows.length; row++) {
            // A row shows while its first index is below firstColumn + daysInMonth: a 28-day month
            // starting Sunday shows rows 0 to 3 (row 4 starts at 28), a 31-day month starting
            // Saturday needs row 5 (35 < 37).
            rows[row].setVisibility(row * 7 < firstColumn + daysInMonth ? VISIBLE : GONE);
        }
    }

    // Column of the month's first day, 0 for Sunday.
    private int firstColumn() {
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so subtracting SUNDAY gives 0 to 6.
        return shownMonth.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static Calendar firstDayOf(Calendar day) {
        Calendar first = Calendar.getInstance();
        // clear() drops the time of day, so every shown month is midnight of its first.
        first.clear();
        first.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        return first;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 6 dp at density 1.75 is 10.5, plus 0.5 gives 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
