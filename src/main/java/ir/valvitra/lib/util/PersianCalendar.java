/*
 * Converts a moment to a Jalali year, month and day. It reads the Gregorian fields in the device's
 * default time zone and passes them to JalaliCalendar.gregorianToJalali.
 */
package ir.valvitra.lib.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Jalali (Persian) dates of Gregorian times, through JalaliCalendar.
 */
public class PersianCalendar {

    private static int[] toJalali(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months count from 0, so one is added to give 1 to 12. The result is read as
        // year, month and day.
        return JalaliCalendar.gregorianToJalali(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static int getPersianYear(Date date) {
        return toJalali(date)[0];
    }

    /**
     * Year-month-day with no padding, e.g. "1403-1-5".
     */
    public static String getPersianDateFromTimeInMillis(long timeInMillis) {
        int[] jalali = toJalali(new Date(timeInMillis));
        return jalali[0] + "-" + jalali[1] + "-" + jalali[2];
    }
}
