/*
 * Loads a per-weekday office schedule from shared preferences into an OfficeTime object, answers
 * whether the current moment falls inside today's window, and keeps one exact wake-up alarm set
 * for the next office start. Each day stores "HH:mm" strings under its own from and to keys,
 * indexed by the Calendar day constants (Sunday is 1, Saturday is 7). Schedules received as
 * OfficeTimeIf minute lists are written into the preferences and then reloaded. Local edits go the
 * other way through updateOfficeTime: the preferences are reloaded, converted back to minute lists
 * and passed to UserMessagesManager. Both paths end by rescheduling the alarm.
 */
package team.uplink.app.model.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.AlarmManagerCompat;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.OfficeNotificationReceiver;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.OfficeTime;
import team.uplink.app.mqtt.objects.OfficeTimeIf;

public class OfficeTimeHelper {
    /**
     * Lazily created singleton; getInstance has no locking, so callers share one instance only as
     * long as it is first reached from a single thread.
     */
    private static OfficeTimeHelper sOfficeTimeHelper;
    public static final String DEFAULT_FROM = "00:00";
    public static final int DEFAULT_FROM_INT = 0;
    public static final String DEFAULT_TO = "23:59";
    /**
     * Minutes of the day for DEFAULT_TO: 23 * 60 + 59. It is the int that getIntFromTime and
     * getTimeFromInt pair with "23:59".
     */
    public static final int DEFAULT_TO_INT = 1439;

    private SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
    /**
     * One editor is shared by every write, so the puts from syncPrefs and syncDay are applied
     * together by the single apply() at the end of syncPrefs.
     */
    private SharedPreferences.Editor mEditor = mPrefs.edit();
    private OfficeTime mOfficeTime;
    private OfficeTimeListener mListener;
    /**
     * True only while syncOfficeTime writes and reloads preferences; while it is set,
     * updateOfficeTime skips saveInUserConfigs.
     */
    private boolean mInSyncMode;

    public interface OfficeTimeListener {
        void onUpdateViews();
    }

    private OfficeTimeHelper() {
        setOfficeTime();
    }

    public static OfficeTimeHelper getInstance() {
        if (sOfficeTimeHelper == null) {
            sOfficeTimeHelper = new OfficeTimeHelper();
        }
        return sOfficeTimeHelper;
    }

    private static void cancelOfficeStartAlarm() {
        AlarmManager alarmManager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent intent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
            // The request code and intent here must match those in scheduleOfficeStartAlarm, or
            // cancel would not find the pending alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(MyApplication.getContext(),
                    9987,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(pendingIntent);
        }
    }

    private static long getMillisFrom(String from) {
        String[] hoursAndMinutes = from.split(":");
        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursAndMinutes[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hoursAndMinutes[1]));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long getDefaultFromMillis(boolean nextDay) {
        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        if (nextDay) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Uses the same request code with FLAG_UPDATE_CURRENT, so a new schedule replaces the alarm
     * already pending instead of adding a second one. RTC_WAKEUP with setExactAndAllowWhileIdle
     * fires at the wall-clock time even when the device is idle. When getNextAlarm finds no
     * qualifying day, the method returns early and leaves any earlier alarm untouched.
     */
    public void scheduleOfficeStartAlarm() {
        long nextAlarm = getNextAlarm();
        if (nextAlarm < 0) {
            return;
        }

        Intent intent = new Intent(MyApplication.getContext(), OfficeNotificationReceiver.class);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(
                MyApplication.getContext(), 9987, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) MyApplication.getContext().getSystemService(Context.ALARM_SERVICE);
        AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager,
                AlarmManager.RTC_WAKEUP,
                nextAlarm,
                alarmIntent);
    }

    private boolean shouldAlarmBeScheduled() {
        if (mOfficeTime.isActive()) {
            for (int i = 1; i < 8; i++) {
                if (shouldAlarmBeScheduledAt(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    // An alarm is needed when the day starts later than midnight or the previous day ends before 23:59
    private boolean shouldAlarmBeScheduledAt(int day) {
        if (mOfficeTime.isActive()) {
            if (day == 1) {
                if ((mOfficeTime.getFromAt(1) != null && !mOfficeTime.getFromAt(1).equalsIgnoreCase(DEFAULT_FROM)) ||
                        (mOfficeTime.getToAt(7) != null && !mOfficeTime.getToAt(7).equalsIgnoreCase(DEFAULT_TO))) {
                    return true;
                }

            } else {
                if ((mOfficeTime.getFromAt(day) != null && !mOfficeTime.getFromAt(day).equalsIgnoreCase(DEFAULT_FROM)) ||
                        (mOfficeTime.getToAt(day-1) != null && !mOfficeTime.getToAt(day-1).equalsIgnoreCase(DEFAULT_TO))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Walks forward from today, setting the calendar to each day's start time, and takes the first
     * start that is still in the future on a day shouldAlarmBeScheduledAt accepts. Eight
     * iterations cover today plus the same weekday one week later. Example: on Monday at 10:00,
     * Monday's 09:00 has already passed, so if Tuesday starts at 08:30 the result is Tuesday
     * 08:30. If no day qualifies, the result is -1.
     */
    private long getNextAlarm() {
        long alarm = -1;
        Calendar calendar = Calendar.getInstance();
        long currentMillis = System.currentTimeMillis();
        for (int i = 0; i < 8; i++) {
            // getMillisOfDay overwrites the hour and minute of this same calendar. The date add
            // below still moves to the next day, because only time-of-day fields are changed.
            alarm = getMillisOfDay(calendar, true);
            if (currentMillis < alarm && shouldAlarmBeScheduledAt(calendar.get(Calendar.DAY_OF_WEEK))) {
                break;
            } else {
                alarm = -1;
            }
            calendar.add(Calendar.DATE, 1);
        }
        return alarm;
    }

    private void setAlarm() {
        if (mOfficeTime.isActive()) {
            scheduleOfficeStartAlarm();
        } else {
            cancelOfficeStartAlarm();
        }
    }

    /**
     * Sets the calendar to the stored start or end of the calendar's weekday and returns it in
     * epoch millis. When no calendar is passed, today is used. A missing value falls back to the
     * full-day default. A "HH:mm" string that does not have two numeric parts makes parseInt or
     * the array index throw.
     */
    private long getMillisOfDay(Calendar calendar, boolean from) {
        if (calendar == null) {
            calendar = new GregorianCalendar(Locale.getDefault());
        }
        String fromOrTo;
        if (from) {
            fromOrTo = mOfficeTime.getFromAt(calendar.get(Calendar.DAY_OF_WEEK));
            if (fromOrTo == null) {
                fromOrTo = DEFAULT_FROM;
            }
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
        } else {
            fromOrTo = mOfficeTime.getToAt(calendar.get(Calendar.DAY_OF_WEEK));
            if (fromOrTo == null) {
                fromOrTo = DEFAULT_TO;
            }
            // An end of 23:59 is stretched to 23:59:59.999 so the whole last minute counts as
            // inside; any other end is exclusive at second zero.
            if (fromOrTo.equalsIgnoreCase(DEFAULT_TO)) {
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
            } else {
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }
        }
        String[] hoursAndMinutes = fromOrTo.split(":");
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hoursAndMinutes[0]));
        calendar.set(Calendar.MINUTE, Integer.parseInt(hoursAndMinutes[1]));
        return calendar.getTimeInMillis();
    }

    /**
     * Returns true when the feature is inactive. Otherwise it checks the half-open window [from,
     * to) for today only. Example: with 09:00 to 17:00, the result at 17:00:00 is false. A window
     * whose end is earlier than its start never matches.
     */
    public boolean currentlyInOfficeTime() {
        if (mOfficeTime.isActive()) {
            long from = getMillisOfDay(null, true);
            long to = getMillisOfDay(null, false);
            long current = System.currentTimeMillis();
            return current >= from && current < to;
        }
        return true;
    }

    /**
     * SharedPreferences.apply() updates the in-memory values at once, so setOfficeTime can read
     * the new values immediately after syncPrefs.
     */
    public void syncOfficeTime(OfficeTimeIf officeTimeIf) {
        mInSyncMode = true;
        syncPrefs(officeTimeIf);
        setOfficeTime();
        mInSyncMode = false;
        setAlarm();
    }

    public void updateOfficeTime() {
        setOfficeTime();
        if (!mInSyncMode) {
            saveInUserConfigs();
        }
        setAlarm();
    }

    /**
     * Maps the seven OfficeTimeIf day lists to their preference keys and commits them in one
     * apply().
     */
    private void syncPrefs(OfficeTimeIf officeTimeIf) {
        mEditor.putBoolean(MyApplication.getContext().getString(R.string.pref_office_time), officeTimeIf.isActivated());
        syncDay(officeTimeIf.getMonday(),
                MyApplication.getContext().getString(R.string.pref_ot_mo_from),
                MyApplication.getContext().getString(R.string.pref_ot_mo_to));
        syncDay(officeTimeIf.getTuesday(),
                MyApplication.getContext().getString(R.string.pref_ot_tu_from),
                MyApplication.getContext().getString(R.string.pref_ot_tu_to));
        syncDay(officeTimeIf.getWednesday(),
                MyApplication.getContext().getString(R.string.pref_ot_we_from),
                MyApplication.getContext().getString(R.string.pref_ot_we_to));
        syncDay(officeTimeIf.getThursday(),
                MyApplication.getContext().getString(R.string.pref_ot_th_from),
                MyApplication.getContext().getString(R.string.pref_ot_th_to));
        syncDay(officeTimeIf.getFriday(),
                MyApplication.getContext().getString(R.string.pref_ot_fr_from),
                MyApplication.getContext().getString(R.string.pref_ot_fr_to));
        syncDay(officeTimeIf.getSaturday(),
                MyApplication.getContext().getString(R.string.pref_ot_sa_from),
                MyApplication.getContext().getString(R.string.pref_ot_sa_to));
        syncDay(officeTimeIf.getSunday(),
                MyApplication.getContext().getString(R.string.pref_ot_su_from),
                MyApplication.getContext().getString(R.string.pref_ot_su_to));
        mEditor.apply();
    }

    /**
     * Expects [fromMinutes, toMinutes]. A null list or one with fewer than two entries resets the
     * day to the full-day defaults.
     */
    private void syncDay(List<Integer> list, String pref_from, String pref_to) {
        if (list == null || list.size() < 2) {
            mEditor.putString(pref_from, DEFAULT_FROM);
            mEditor.putString(pref_to, DEFAULT_TO);
        } else {
            String from = getTimeFromInt(list.get(0));
            if (from != null) {
                mEditor.putString(pref_from, from);
            }
            String to = getTimeFromInt(list.get(1));
            if (to != null) {
                mEditor.putString(pref_to, to);
            }
        }
    }

    // Converts minutes of the day to "HH:mm"
    private String getTimeFromInt(int timeInt) {
        String result = null;
        int hour = timeInt / 60;
        int min = timeInt % 60;
        if (timeInt <= 0) {
            result = DEFAULT_FROM;
        } else if (timeInt <= 59) {
            result = "00:" + (timeInt < 10 ? "0" + timeInt : timeInt);
        } else if (timeInt <= 1439) {
            result = (hour < 10 ? "0" + hour : hour) + ":" + (min < 10 ? "0" + min : min);
        } else {
            result = DEFAULT_TO;
        }
        return result;
    }

    /**
     * Inverse of getTimeFromInt: "09:05" gives 9 * 60 + 5 = 545. A null string, or one that does
     * not split into exactly two parts, returns 0 or 1439 depending on the from flag.
     */
    public int getIntFromTime(String timeStr, boolean from) {
        if (timeStr != null) {
            String[] hoursAndMinutes = timeStr.split(":");
            if (hoursAndMinutes.length == 2) {
                return Integer.parseInt(hoursAndMinutes[0]) * 60 + Integer.parseInt(hoursAndMinutes[1]);
            }
        }
        return (from) ? DEFAULT_FROM_INT : DEFAULT_TO_INT;
    }

    /**
     * Replaces mOfficeTime with a fresh object, so any earlier reference to the old object is no
     * longer updated. The active flag is read twice; when the key is absent, the later read with
     * default true decides the value.
     */
    public void setOfficeTime() {
        mOfficeTime = new OfficeTime();
        mOfficeTime.setActive(mPrefs.getBoolean(MyApplication.getContext().getString(R.string.pref_office_time), false));
        mOfficeTime.setFromAt(Calendar.MONDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_mo_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.TUESDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_tu_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.WEDNESDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_we_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.THURSDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_th_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.FRIDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_fr_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.SATURDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_sa_from), DEFAULT_FROM));
        mOfficeTime.setFromAt(Calendar.SUNDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_su_from), DEFAULT_FROM));
        mOfficeTime.setToAt(Calendar.MONDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_mo_to), DEFAULT_TO));
        mOfficeTime.setToAt(Calendar.TUESDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_tu_to), DEFAULT_TO));
        mOfficeTime.setToAt(Calendar.WEDNESDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_we_to), DEFAULT_TO));
        mOfficeTime.setToAt(Calendar.THURSDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_th_to), DEFAULT_TO));
        mOfficeTime.setToAt(Calendar.FRIDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_fr_to), DEFAULT_TO));
        mOfficeTime.setToAt(Calendar.SATURDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_sa_to), null));
        mOfficeTime.setToAt(Calendar.SUNDAY, mPrefs.getString(MyApplication.getContext().getString(R.string.pref_ot_su_to), DEFAULT_TO));
        mOfficeTime.setActive(mPrefs.getBoolean(MyApplication.getContext().getString(R.string.pref_office_time), true));
    }

    public String getOfficeTimeStringAt(int day, boolean from) {
        if (from) {
            return mOfficeTime.getFromAt(day);
        }
        return mOfficeTime.getToAt(day);
    }

    /**
     * Converts each weekday 1..7 back to a [from, to] minute list and passes the Gson JSON tree of
     * the result to UserMessagesManager.getUserConfig.
     */
    private void saveInUserConfigs() {
        if (mOfficeTime != null) {
            OfficeTimeIf officeTimeIf = new OfficeTimeIf();
            officeTimeIf.setActivated(mOfficeTime.isActive());
            for (int i = 1; i < 8; i++) {
                List<Integer> list = new ArrayList<>();
                list.add(getIntFromTime(mOfficeTime.getFromAt(i), true));
                list.add(getIntFromTime(mOfficeTime.getToAt(i), false));
                officeTimeIf.setDayAt(i, list);
            }
            UserMessagesManager.getUserConfig(null, null, new GsonBuilder().create().toJsonTree(officeTimeIf),
                    false, false, true, false, false, false);
        }
    }

    private boolean isValidOfficeTime(int dayOfWeek) {
        return getIntFromTime(mOfficeTime.getFromAt(dayOfWeek), true) != DEFAULT_FROM_INT
                || getIntFromTime(mOfficeTime.getToAt(dayOfWeek), false) != DEFAULT_TO_INT;
    }

    public void setListener(OfficeTimeListener listener) {
        mListener = listener;
    }
}
