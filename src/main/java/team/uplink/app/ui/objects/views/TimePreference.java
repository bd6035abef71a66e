package team.uplink.app.ui.objects.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * A preference holding a time of day as an "HH:mm" string, picked in a dialog with a TimePicker
 * and shown as its summary. The static helpers turn such a string into epoch milliseconds.
 */
public class TimePreference extends DialogPreference {

    private static final String DEFAULT_FROM = "00:00";
    private static final String DEFAULT_TO = "23:59";

    private int mHour;
    private int mMinute;
    private TimePicker mPicker;

    public TimePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * Epoch milliseconds of today at the given "HH:mm" time (second 0).
     */
    public static long getMillisOfCurrentDay(String time) {
        return getCalendar(time).getTimeInMillis();
    }

    /**
     * Epoch milliseconds of tomorrow at the given "HH:mm" time (second 0).
     */
    public static long getMillisOfNextDay(String time) {
        Calendar calendar = getCalendar(time);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar.getTimeInMillis();
    }

    private static Calendar getCalendar(String time) {
        Calendar calendar = new GregorianCalendar(Locale.getDefault());
        calendar.set(Calendar.HOUR_OF_DAY, getHour(time));
        calendar.set(Calendar.MINUTE, getMinute(time));
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static int getHour(String time) {
        return Integer.parseInt(time.split(":")[0]);
    }

    private static int getMinute(String time) {
        return Integer.parseInt(time.split(":")[1]);
    }

    /**
     * Shows the given "HH:mm" time (e.g. a value the office time helper computed) without storing
     * it; a null time shows the start ("00:00", from = true) or end ("23:59") of the day.
     */
    public void setTime(String time, boolean from) {
        if (time == null) {
            time = from ? DEFAULT_FROM : DEFAULT_TO;
        }
        mHour = getHour(time);
        mMinute = getMinute(time);
        setSummary(time);
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new TimePicker(getContext());
        mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return mPicker;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mPicker.setHour(mHour);
        mPicker.setMinute(mMinute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            String time = String.format(Locale.US, "%02d:%02d", mPicker.getHour(), mPicker.getMinute());
            if (callChangeListener(time)) {
                persistString(time);
                setTime(time, true);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        String time = restorePersistedValue ? getPersistedString((String) defaultValue) : (String) defaultValue;
        setTime(time, true);
    }
}
