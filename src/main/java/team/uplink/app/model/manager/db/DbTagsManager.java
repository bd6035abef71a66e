package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;

/**
 * Reads and writes the tags, my_tags and tags_matching tables. tags holds every tag of the
 * company, my_tags the ids of the tags the user belongs to, and tags_matching links a topic (news,
 * opinion, pinboard, application) to its tag ids. The methods are static and synchronized on the
 * class, like those of DbChatsManager.
 */
public class DbTagsManager {

    static final String INSERT_TAGS_QUERY = DbManager.createInsert("tags",
            new String[]{
                    "tags_id",
                    "tags_name",
                    "tags_parent",
                    "tags_tag_type"
            });

    static final String INSERT_MY_TAGS_QUERY = DbManager.createInsert("my_tags",
            new String[]{
                    "my_tags_tag_id"
            });

    /**
     * Bind 1 is the topic, bind 2 the tag id.
     */
    static final String INSERT_TAGS_MATCHING_QUERY = DbManager.createInsert("tags_matching",
            new String[]{
                    "tags_machting_topic",
                    "tags_machting_tag_id"
            });

    /**
     * Replaces every stored tag with the given list in one transaction, as the server always sends
     * the company's whole tag list. A null name is stored as "".
     */
    public static synchronized void insertTags(List<Tag> tags) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_TAGS_QUERY);
        db.beginTransaction();
        try {
            db.delete("tags", null, null);
            for (Tag tag : tags) {
                statement.clearBindings();
                statement.bindString(1, tag.getId());
                statement.bindString(2, tag.getName() == null ? "" : tag.getName());
                if (tag.getParent() != null) {
                    statement.bindString(3, tag.getParent());
                }
                if (tag.getTagType() != null) {
                    statement.bindLong(4, tag.getTagType().getValue());
                }
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Replaces the user's tag ids with the given ones in one transaction.
     */
    public static synchronized void insertMyTags(List<String> tagIds) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_MY_TAGS_QUERY);
        db.beginTransaction();
        try {
            db.delete("my_tags", null, null);
            for (String tagId : tagIds) {
                statement.clearBindings();
                statement.bindString(1, tagId);
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * Returns null when no tag has this id.
     */
    public static synchronized Tag getTag(String tagId) {
        List<Tag> tags = getTags("SELECT * FROM tags WHERE tags_id = ?", new String[]{String.valueOf(tagId)});
        return tags.isEmpty() ? null : tags.get(0);
    }

    /**
     * The user's tags, in the order they were stored, or by name (ignoring case) when sortByName
     * is true. Ids without a tags row are left out. The list is a new one the caller may change.
     */
    public static synchronized ArrayList<Tag> getMyTags(boolean sortByName) {
        return getTags("SELECT * FROM my_tags INNER JOIN tags ON (tags_id = my_tags_tag_id)"
                + (sortByName ? " ORDER BY tags_name COLLATE NOCASE ASC" : " ORDER BY my_tags.rowid ASC"), null);
    }

    /**
     * The tags matched to a topic, in the order they were stored, or by name (ignoring case) when
     * sortByName is true. Tag ids without a tags row are left out.
     */
    public static synchronized ArrayList<Tag> getTagsFromTopic(String topic, boolean sortByName) {
        return getTags("SELECT * FROM tags_matching INNER JOIN tags ON (tags_id = tags_machting_tag_id)"
                        + " WHERE tags_machting_topic = ?"
                        + (sortByName ? " ORDER BY tags_name COLLATE NOCASE ASC" : " ORDER BY tags_matching.rowid ASC"),
                new String[]{String.valueOf(topic)});
    }

    /**
     * Removes the match of the topic with the tag, or every match of the topic when tagId is null.
     */
    public static synchronized void deleteTagMatching(String topic, String tagId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        if (tagId == null) {
            db.delete("tags_matching", "tags_machting_topic = ?", new String[]{String.valueOf(topic)});
        } else {
            db.delete("tags_matching", "tags_machting_topic = ? AND tags_machting_tag_id = ?",
                    new String[]{String.valueOf(topic), tagId});
        }
    }

    static synchronized void deleteTagsTable() {
        DatabaseHelper.getInstance().getDb().delete("tags", null, null);
    }

    static synchronized void deleteMyTagsTable() {
        DatabaseHelper.getInstance().getDb().delete("my_tags", null, null);
    }

    static synchronized void deleteTagMatchingTable() {
        DatabaseHelper.getInstance().getDb().delete("tags_matching", null, null);
    }

    /**
     * Maps every row of a query over the tags columns to a Tag.
     */
    private static ArrayList<Tag> getTags(String query, String[] selectionArgs) {
        Cursor cursor = DatabaseHelper.getInstance().getDb().rawQuery(query, selectionArgs);
        ArrayList<Tag> tags = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(
                            cursor.getString(cursor.getColumnIndex("tags_id")),
                            cursor.getString(cursor.getColumnIndex("tags_name")),
                            cursor.getString(cursor.getColumnIndex("tags_parent")),
                            TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type")))
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return tags;
    }
}
