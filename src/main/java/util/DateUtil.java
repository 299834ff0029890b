package util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date helpers shared by the models: the portal's dates are Tokyo time.
 */
public class DateUtil {

    /** The portal's time zone. */
    public static Calendar getCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
    }

    /** Two digits, with a leading zero below 10. */
    public static String zeroPad(int value) {
        return value < 10 && value >= 0 ? "0" + value : String.valueOf(value);
    }

    /**
     * A server date-time such as "2024-01-05 09:30:00" (or "2024-01-05") in the stored form
     * "yyyyMMddHHmmss"; missing time digits are zeros.
     */
    public static String toDateTimeString(String serverDate) {
        StringBuilder digits = new StringBuilder(serverDate.replaceAll("[^0-9]", ""));
        while (digits.length() < 14) {
            digits.append('0');
        }
        return digits.substring(0, 14);
    }

    /** Two digits, with a leading zero below 10. */
    public static String twoDigits(int value) {
        return zeroPad(value);
    }

    /** The current time in the portal's time zone. */
    public static Calendar now() {
        return getCalendar();
    }

    /** A copy of the date moved to the first day of its month, at midnight. */
    public static Calendar monthOf(Calendar date) {
        Calendar month = (Calendar) date.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        return month;
    }

    /** True when both fall on the same year, month and day. */
    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
                && a.get(Calendar.DAY_OF_MONTH) == b.get(Calendar.DAY_OF_MONTH);
    }
}
