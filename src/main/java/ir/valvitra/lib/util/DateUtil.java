package ir.valvitra.lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern, e.g. "HH:mm" gives "14:05".
     */
    public static String getDate(long milliSeconds, String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.US).format(new Date(milliSeconds));
    }
}
