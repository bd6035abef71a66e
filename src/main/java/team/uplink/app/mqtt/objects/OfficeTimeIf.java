/*
 * Holds the office hours of the user config in the form gson reads and writes, one [from, to] list
 * per weekday under two-letter keys. setDayAt places a list by java.util.Calendar day number, so
 * callers can pass a Calendar's DAY_OF_WEEK directly.
 */
package team.uplink.app.mqtt.objects;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson wire form of the office hours in the user config: whether they are active and, for each
 * weekday, [from, to] in minutes of the day.
 */
public class OfficeTimeIf {
    /**
     * A missing "a" key reads as false, so the hours count as off.
     */
    @SerializedName("a")
    private boolean mActivated;

    /**
     * Minutes of the day: 9:00 to 17:30 is [540, 1050], as 9 × 60 = 540 and 17 × 60 + 30 = 1050;
     * nothing here checks the length or order of the list.
     */
    @SerializedName("mo")
    private List<Integer> mMonday;

    @SerializedName("tu")
    private List<Integer> mTuesday;

    @SerializedName("we")
    private List<Integer> mWednesday;

    @SerializedName("th")
    private List<Integer> mThursday;

    @SerializedName("fr")
    private List<Integer> mFriday;

    @SerializedName("sa")
    private List<Integer> mSaturday;

    @SerializedName("su")
    private List<Integer> mSunday;

    public boolean isActivated() {
        return mActivated;
    }

    public void setActivated(boolean activated) {
        mActivated = activated;
    }

    public List<Integer> getMonday() {
        return mMonday;
    }

    public List<Integer> getTuesday() {
        return mTuesday;
    }

    public List<Integer> getWednesday() {
        return mWednesday;
    }

    public List<Integer> getThursday() {
        return mThursday;
    }

    public List<Integer> getFriday() {
        return mFriday;
    }

    public List<Integer> getSaturday() {
        return mSaturday;
    }

    public List<Integer> getSunday() {
        return mSunday;
    }

    /**
     * Sets one weekday's list; day is a Calendar day constant (Sunday 1 to Saturday 7).
     */
    public void setDayAt(int day, List<Integer> fromTo) {
        // Calendar numbers its days from Sunday, so day 2 (Calendar.MONDAY) sets mMonday; a day
        // outside 1 to 7 matches no case and changes nothing.
        switch (day) {
            case 1:
                // The given list itself is stored, not a copy; passing null clears the day.
                mSunday = fromTo;
                break;
            case 2:
                mMonday = fromTo;
                break;
            case 3:
                mTuesday = fromTo;
                break;
            case 4:
                mWednesday = fromTo;
                break;
            case 5:
                mThursday = fromTo;
                break;
            case 6:
                mFriday = fromTo;
                break;
            case 7:
                mSaturday = fromTo;
                break;
        }
    }
}
