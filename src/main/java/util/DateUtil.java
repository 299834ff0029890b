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
}
