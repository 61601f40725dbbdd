/*
 * Converts a Gregorian date to a Jalali {year, month, day} array using integer arithmetic. For
 * example, 2024-03-20 gives days 154863, then 12 full 33-year cycles and 7 four-year cycles,
 * leaving 0, which yields {1403, 1, 1}.
 */
package ir.valvitra.lib.util;

public class JalaliCalendar {

    public static int[] gregorianToJalali(int gy, int gm, int gd) {
        int[] g_d_m = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int jy;
        if (gy > 1600) {
            jy = 979;
            gy -= 1600;
        } else {
            jy = 0;
            gy -= 621;
        }
        int gy2 = (gm > 2) ? (gy + 1) : gy;
        // gm must be 1 to 12, or g_d_m[gm - 1] is out of bounds.
        int days = (365 * gy) + ((gy2 + 3) / 4) - ((gy2 + 99) / 100) + ((gy2 + 399) / 400) - 80 + gd + g_d_m[gm - 1];
        // 33-year cycles, then 4-year cycles
        jy += 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        // Day offsets 0 to 185 fall in months 1 to 6 at 31 days each; later offsets fall in 30-day
        // months starting at month 7.
        int jm = (days < 186) ? 1 + (days / 31) : 7 + ((days - 186) / 30);
        int jd = 1 + ((days < 186) ? (days % 31) : ((days - 186) % 30));
        return new int[]{jy, jm, jd};
    }

}
