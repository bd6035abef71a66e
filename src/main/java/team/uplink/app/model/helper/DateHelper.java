package team.uplink.app.model.helper;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import team.uplink.app.MyApplication;
import team.uplink.app.R;

/**
 * Formats timestamps for display in the device's locale and time zone. The server's timestamps
 * are in microseconds; news and polls carry seconds. Each method's name says the unit it takes.
 */
public class DateHelper {

    public static String getDateOnlyFormattedFromSeconds(long seconds) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(seconds * 1000));
    }

    public static String getDateAndTimeFormattedFromSeconds(long seconds) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(seconds * 1000));
    }

    /**
     * Date and time, like getDateAndTimeFormattedFromSeconds.
     */
    public static String getDateFormattedFromSeconds(long seconds) {
        return getDateAndTimeFormattedFromSeconds(seconds);
    }

    public static String getDateFormattedFromMicros(long micros) {
        return getDateAndTimeFormattedFromSeconds(micros / 1000 / 1000);
    }

    /**
     * The day with its weekday, e.g. "Monday, March 3, 2025".
     */
    public static String getDayFormattedFromMicros(long micros) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(micros / 1000));
    }

    public static String getTimeOnlyFormattedFromMicros(long micros) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(micros / 1000));
    }

    /**
     * "Today", "Yesterday" or the date.
     */
    public static String getRelativeDateString(long micros) {
        long now = System.currentTimeMillis() * 1000;
        if (isSameDate(micros, now)) {
            return MyApplication.getContext().getString(R.string.today);
        } else if (isYesterday(micros, now)) {
            return MyApplication.getContext().getString(R.string.yesterday);
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(micros / 1000));
    }

    /**
     * The time for today, else like getRelativeDateString ("Yesterday" or the date).
     */
    public static String getRelativeDateWithTodayTimeString(long micros) {
        if (isSameDate(micros, System.currentTimeMillis() * 1000)) {
            return getTimeOnlyFormattedFromMicros(micros);
        }
        return getRelativeDateString(micros);
    }

    /**
     * True when both microsecond timestamps fall on the same local calendar day.
     */
    public static boolean isSameDate(long micros1, long micros2) {
        Calendar c1 = getCalendar(micros1);
        Calendar c2 = getCalendar(micros2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long micros, long nowMicros) {
        Calendar yesterday = getCalendar(nowMicros);
        yesterday.add(Calendar.DATE, -1);
        Calendar c = getCalendar(micros);
        return c.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar getCalendar(long micros) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(micros / 1000);
        return calendar;
    }
}
