package team.uplink.app.ui;

import java.util.Comparator;

import team.uplink.app.model.objects.Group;

/**
 * Orders groups like the group list: the newest last message first, groups without one (a
 * timestamp of zero or less) after them, ties by title ignoring case.
 */
public class GroupComparator implements Comparator<Group> {

    @Override
    public int compare(Group g1, Group g2) {
        long t1 = Math.max(0L, g1.getLastMessageTimestamp());
        long t2 = Math.max(0L, g2.getLastMessageTimestamp());
        if (t1 != t2) {
            return t1 > t2 ? -1 : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(g1.getTitle() == null ? "" : g1.getTitle(),
                g2.getTitle() == null ? "" : g2.getTitle());
    }
}
