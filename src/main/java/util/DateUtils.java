package util;

import java.util.Calendar;
import java.util.Date;

/**
 * Day arithmetic on local dates. A day key is the yyyyMMdd integer the database stores.
 */
public final class DateUtils {
    private DateUtils() {
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static int toDayKey(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** Local midnight of a yyyyMMdd day key. */
    public static Date toDate(int dayKey) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(dayKey / 10000, dayKey / 100 % 100 - 1, dayKey % 100);
        return calendar.getTime();
    }

    /** Whole calendar days from one date to the other, whatever the time of day of each. */
    public static long daysBetween(Date from, Date to) {
        long millis = toDate(toDayKey(to)).getTime() - toDate(toDayKey(from)).getTime();
        // Rounding absorbs the hour that a daylight saving change adds or takes away.
        return Math.round(millis / 86400000.0);
    }
}
