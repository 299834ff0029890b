package app.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates and times as the app stores and shows them.
 */
public abstract class DateUtil {

    /** The stored day form, as ExpireItem compares it. */
    private static final String DAY_FORMAT = "yyyyMMdd";
    private static final String DISPLAY_DATE_FORMAT = "yyyy/MM/dd HH:mm";
    private static final String DISPLAY_DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static Calendar getCalendar() {
        return Calendar.getInstance();
    }

    public static String format(Calendar calendar, String pattern) {
        return new SimpleDateFormat(pattern, Locale.JAPAN).format(calendar.getTime());
    }

    /** The day of a time in milliseconds, as yyyyMMdd. */
    public static String format(long timeMillis) {
        return format(calendarOf(timeMillis), DAY_FORMAT);
    }

    public static String format(Calendar calendar) {
        return format(calendar, DISPLAY_DATE_TIME_FORMAT);
    }

    public static String formatDate(Calendar calendar) {
        return format(calendar, DISPLAY_DATE_FORMAT);
    }

    public static String formatDate(long timeMillis) {
        return formatDate(calendarOf(timeMillis));
    }

    public static String formatNow() {
        return formatDate(getCalendar());
    }

    /** A server date such as "2024-01-02 10:00:00" in the stored form yyyyMMddHHmmss. */
    public static String toDateTimeString(String serverDate) {
        return serverDate.replaceAll("[^0-9]", "");
    }

    /** The first day of the month of the given day. */
    public static Calendar monthOf(Calendar day) {
        Calendar month = (Calendar) day.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        return month;
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String twoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    private static Calendar calendarOf(long timeMillis) {
        Calendar calendar = getCalendar();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }
}
