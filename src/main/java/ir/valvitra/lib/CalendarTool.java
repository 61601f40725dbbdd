package ir.valvitra.lib;

import java.util.Calendar;
import java.util.Locale;

import ir.valvitra.lib.util.JalaliCalendar;

/**
 * Today's date in the Iranian (Jalali) and in the western calendar, as "yyyy/MM/dd".
 */
public class CalendarTool {
    private final Calendar today = Calendar.getInstance();

    public String getIranianDate() {
        int[] date = JalaliCalendar.gregorianToJalali(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
        return format(date[0], date[1], date[2]);
    }

    /** The western (Gregorian) civil date, as the other languages' users read it. */
    public String getJulianDate() {
        return format(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH));
    }

    private static String format(int year, int month, int day) {
        return String.format(Locale.US, "%04d/%02d/%02d", year, month, day);
    }
}
