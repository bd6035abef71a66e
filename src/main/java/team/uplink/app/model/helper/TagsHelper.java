package team.uplink.app.model.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;

/**
 * Turns the tag ids the server sends into the stored tags, and tags into their names.
 */
public class TagsHelper {

    /**
     * The stored tags of the given ids, in the given order or by name (ignoring case) when
     * sortByName is true. Ids without a stored tag are left out; a null list gives an empty one.
     */
    public static List<Tag> getTags(List<String> tagIds, boolean sortByName) {
        List<Tag> tags = new ArrayList<>();
        if (tagIds != null) {
            for (String tagId : tagIds) {
                Tag tag = DbTagsManager.getTag(tagId);
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }
        if (sortByName) {
            Collections.sort(tags, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(
                    a.getName() == null ? "" : a.getName(), b.getName() == null ? "" : b.getName()));
        }
        return tags;
    }

    /**
     * The names of the tags, in their order; a null list gives an empty one.
     */
    public static List<String> getTagNames(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        if (tags != null) {
            for (Tag tag : tags) {
                names.add(tag.getName());
            }
        }
        return names;
    }
}
