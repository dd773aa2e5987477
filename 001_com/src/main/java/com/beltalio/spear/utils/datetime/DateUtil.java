package com.beltalio.spear.utils.datetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date arithmetic, parsing and formatting on java.util.Date in the default time zone.
 */
public final class DateUtil {

    private static final String SECONDS_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String MINUTES_PATTERN = "yyyy-MM-dd HH:mm";

    private DateUtil() {
    }

    public static Date addMonths(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDays(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHours(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    public static Date addSeconds(Date date, int seconds) {
        return add(date, Calendar.SECOND, seconds);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    public static Date getStartOfToday() {
        return startOfToday().getTime();
    }

    /**
     * Weeks start on Monday.
     */
    public static Date getStartOfThisWeek() {
        Calendar calendar = startOfToday();
        int daysSinceMonday = (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysSinceMonday);
        return calendar.getTime();
    }

    public static Date getStartOfThisMonth() {
        Calendar calendar = startOfToday();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static Calendar startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static boolean after(Date first, Date second) {
        return first.after(second);
    }

    /**
     * first minus second, in whole seconds; negative when first is earlier.
     */
    public static long secondsBetween(Date first, Date second) {
        return (first.getTime() - second.getTime()) / 1000;
    }

    public static long secondsBetweenAbs(Date first, Date second) {
        return Math.abs(secondsBetween(first, second));
    }

    public static long milisecondsBetweenAbs(Date first, Date second) {
        return Math.abs(first.getTime() - second.getTime());
    }

    /**
     * Seconds from from to to. A null from counts as infinitely long ago (Long.MAX_VALUE).
     */
    public static long elapsedSeconds(Date from, Date to) {
        return from == null ? Long.MAX_VALUE : secondsBetween(to, from);
    }

    /**
     * Minutes from from to to. A null from counts as infinitely long ago (Integer.MAX_VALUE).
     */
    public static int elapsedMinutes(Date from, Date to) {
        return from == null ? Integer.MAX_VALUE : (int) (secondsBetween(to, from) / 60);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm".
     */
    public static Date parse(String text) throws ParseException {
        try {
            return new SimpleDateFormat(SECONDS_PATTERN).parse(text);
        } catch (ParseException e) {
            return new SimpleDateFormat(MINUTES_PATTERN).parse(text);
        }
    }

    /**
     * A null pattern means "yyyy-MM-dd HH:mm:ss"; a null date gives null.
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern == null ? SECONDS_PATTERN : pattern).format(date);
    }

    /**
     * The current offset of the default time zone from UTC, e.g. "+01:00" or "-05:30".
     */
    public static String getUTCOffset() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format("%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }
}
