package team.uplink.app.model.objects;

/**
 * The user's office hours: for each weekday (the Calendar day constants, Sunday 1 to Saturday 7) a
 * start and an end time as "HH:mm", and whether office hours are in use at all.
 */
public class OfficeTime {
    private boolean mActive;
    private final String[] mFrom = new String[8];
    private final String[] mTo = new String[8];

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public String getFromAt(int day) {
        return mFrom[day];
    }

    public void setFromAt(int day, String from) {
        mFrom[day] = from;
    }

    public String getToAt(int day) {
        return mTo[day];
    }

    public void setToAt(int day, String to) {
        mTo[day] = to;
    }
}
