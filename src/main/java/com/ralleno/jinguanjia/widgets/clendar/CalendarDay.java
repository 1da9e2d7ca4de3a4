/*
 * Value type for one calendar day, built from a Calendar and turned back into a Calendar or Date
 * at midnight; equality and hash use only the three fields.
 */
package com.ralleno.jinguanjia.widgets.clendar;

import java.util.Calendar;
import java.util.Date;

/**
 * One day of the calendar: year, month (0-based, as in Calendar) and day of month.
 */
public final class CalendarDay {
    private final int year;
    private final int month;
    private final int day;

    private CalendarDay(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public static CalendarDay from(Calendar calendar) {
        return new CalendarDay(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * That day at midnight.
     */
    public Date getDate() {
        return toCalendar().getTime();
    }

    Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields, so the result is midnight of that day in the default
        // zone.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CalendarDay)) {
            return false;
        }
        CalendarDay other = (CalendarDay) o;
        return year == other.year && month == other.month && day == other.day;
    }

    @Override
    public int hashCode() {
        // Packs the fields as decimal digits: year 7, month 11, day 5 gives (7*100+11)*100+5 =
        // 71105.
        return (year * 100 + month) * 100 + day;
    }
}
