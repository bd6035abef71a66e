package team.uplink.app.model.manager.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.objects.enums.GroupType;

@SuppressWarnings("WeakerAccess")
public class DbManager {

    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    //region Insert operations: Create
    static final String INSERT_GROUPS_QUERY = createInsert(
            "groups",
            new String[] {
                    "group_topic",
                    "group_title",
                    "group_owner",
                    "group_type",
                    "group_tag",
                    "group_last_message",
                    "group_last_message_username",
                    "group_lm_timestamp",
                    "group_msg_count",
                    "group_img_timestamp",
                    "group_pg_id",
                    "group_fixed_members",
                    "group_muted",
                    "group_custom_fields"
            });

    /**
     * Writes the whole batch in one transaction, so an exception on any group rolls back every row
     * in the list. Bind positions follow the column order of INSERT_GROUPS_QUERY: 1 is group_topic
     * and 14 is group_custom_fields.
     */
    public synchronized void insertGroupsIf(List<GroupIf> groups) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUPS_QUERY);

        db.beginTransaction();

        Gson gson = new GsonBuilder().create();
        try {
            for(GroupIf group : groups) {
                // clearBindings resets every slot to NULL. Positions 6 to 8 and 11 are never bound
                // here, so each row stores NULL in group_last_message,
                // group_last_message_username, group_lm_timestamp and group_pg_id.
                insertStatement.clearBindings();

                insertStatement.bindString(1, group.getTopic());
                // A null title is stored as "" so the column is never NULL. getGroup relies on a
                // non-null title to tell a found row from a missing one.
                if (group.getTitle() == null)
                    insertStatement.bindString(2, "");
                else
                    insertStatement.bindString(2, group.getTitle());

                if (group.getOwnerId() == null)
                    insertStatement.bindNull(3);
                else
                    insertStatement.bindString(3, group.getOwnerId());

                // getGroupType() must not be null here, because the enum is persisted as its
                // integer value.
                insertStatement.bindLong(4, group.getGroupType().getValue());
                if (group.getTag() == null)
                    insertStatement.bindNull(5);
                else {
                    // On GroupIf the tag is already the tag id string. That id is what the tags
                    // join matches on.
                    insertStatement.bindString(5, group.getTag());
                }

                insertStatement.bindLong(9, group.getMessageCount());
                insertStatement.bindLong(10, group.getImageTimestamp());

                if (group.getFixedMembers() == null) {
                    insertStatement.bindNull(12);
                } else {
                    // Fixed members are serialized to JSON here, while the Group overloads store
                    // getFixedMembers() as an existing string. Readers get the column back as a
                    // raw string.
                    insertStatement.bindString(12,
                            new Gson().toJson(group.getFixedMembers()));
                }

                insertStatement.bindLong(13,
                        group.isMuted() ? 1 : 0); // SQLite accepts boolean as number
                if (group.getCustomFields() == null)
                    insertStatement.bindNull(14);
                else
                    insertStatement.bindString(14, gson.toJson(group.getCustomFields()));

                insertStatement.execute();
            }
            // Without this call, endTransaction rolls back every insert in the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Same layout and transaction rules as insertGroupsIf, but for Group objects. The tag comes
     * from Tag.getId(), and fixed members are stored as-is.
     */
    public synchronized void insertGroups(List<Group> groups) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUPS_QUERY);

        db.beginTransaction();

        Gson gson = new GsonBuilder().create();
        try {
            for(Group group : groups) {
                insertStatement.clearBindings();

                insertStatement.bindString(1, group.getTopic());
                if (group.getTitle() == null)
                    insertStatement.bindString(2, "");
                else
                    insertStatement.bindString(2, group.getTitle());

                if (group.getOwnerId() == null)
                    insertStatement.bindNull(3);
                else
                    insertStatement.bindString(3, group.getOwnerId());

                insertStatement.bindLong(4, group.getGroupType().getValue());
                if (group.getTag() == null)
                    insertStatement.bindNull(5);
                else {
                    // Assumes a non-null Tag has a non-null id. bindString rejects null, unlike
                    // the guarded single-row insertGroup(Group).
                    insertStatement.bindString(5, group.getTag().getId());
                }

                insertStatement.bindLong(9, group.getMessageCount());
                insertStatement.bindLong(10, group.getImageTimestamp());

                if (group.getFixedMembers() == null) {
                    insertStatement.bindNull(12);
                } else {
                    insertStatement.bindString(12,
                            group.getFixedMembers());
                }

                insertStatement.bindLong(13,
                        group.isMuted() ? 1 : 0); // SQLite accepts boolean as number

                if (group.getCustomFields() == null)
                    insertStatement.bindNull(14);
                else
                    insertStatement.bindString(14, gson.toJson(group.getCustomFields()));

                insertStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single-row insert that also binds the last-message fields (positions 6 to 8), unlike the
     * batch versions. Position 11 (group_pg_id) still stays NULL.
     */
    public synchronized void insertGroup(GroupIf group) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();
        try {
            insertStatement.clearBindings();

            insertStatement.bindString(1, group.getTopic());
            if (group.getTitle() == null)
                insertStatement.bindString(2, "");
            else
                insertStatement.bindString(2, group.getTitle());

            if (group.getOwnerId() == null)
                insertStatement.bindNull(3);
            else
                insertStatement.bindString(3, group.getOwnerId());

            insertStatement.bindLong(4, group.getGroupType().getValue());
            if (group.getTag() == null)
                insertStatement.bindNull(5);
            else {
                insertStatement.bindString(5, group.getTag());
            }

            // Mutates the caller's object: a null last message becomes "" on the group itself, not
            // only in the stored row.
            if (group.getLastMessage() == null)
                group.setLastMessage("");
            insertStatement.bindString(6, group.getLastMessage());

            // Same mutation for the username, so the group still holds "" after this call returns.
            if (group.getLastMessageUsername() == null)
                group.setLastMessageUsername("");
            insertStatement.bindString(7, group.getLastMessageUsername());

            insertStatement.bindLong(8, group.getLastMessageTimestamp());
            insertStatement.bindLong(9, group.getMessageCount());
            insertStatement.bindLong(10, group.getImageTimestamp());

            if (group.getFixedMembers() == null) {
                insertStatement.bindNull(12);
            } else {
                insertStatement.bindString(12,
                        new Gson().toJson(group.getFixedMembers()));
            }

            insertStatement.bindLong(13,
                    group.isMuted() ? 1 : 0); // SQLite accepts boolean as number

            if (group.getCustomFields() == null)
                insertStatement.bindNull(14);
            else
                insertStatement.bindString(14, new Gson().toJson(group.getCustomFields()));

            insertStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike the GroupIf overload, a null last message is stored as NULL here rather than "". A
     * null username still becomes "" on the passed group.
     */
    public synchronized void insertGroup(Group group) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();
        try {
            insertStatement.clearBindings();

            insertStatement.bindString(1, group.getTopic());
            if (group.getTitle() == null)
                insertStatement.bindString(2, "");
            else
                insertStatement.bindString(2, group.getTitle());

            if (group.getOwnerId() == null)
                insertStatement.bindNull(3);
            else
                insertStatement.bindString(3, group.getOwnerId());

            insertStatement.bindLong(4, group.getGroupType().getValue());

            // A Tag without an id is stored as no tag.
            if (group.getTag() != null && group.getTag().getId() != null) {
                insertStatement.bindString(5, group.getTag().getId());
            } else
                insertStatement.bindNull(5);

            if (group.getLastMessage() == null)
                insertStatement.bindNull(6);
            else
                insertStatement.bindString(6, group.getLastMessage());

            // Mutates the passed group so its username is "" rather than null.
            if (group.getLastMessageUsername() == null)
                group.setLastMessageUsername("");
            insertStatement.bindString(7, group.getLastMessageUsername());

            insertStatement.bindLong(8, group.getLastMessageTimestamp());
            insertStatement.bindLong(9, group.getMessageCount());
            insertStatement.bindLong(10, group.getImageTimestamp());

            if (group.getFixedMembers() == null) {
                insertStatement.bindNull(12);
            } else {
                insertStatement.bindString(12,
                        group.getFixedMembers());
            }

            insertStatement.bindLong(13,
                    group.isMuted() ? 1 : 0); // SQLite accepts boolean as number

            if (group.getCustomFields() == null)
                insertStatement.bindNull(14);
            else
                insertStatement.bindString(14, new Gson().toJson(group.getCustomFields()));

            insertStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    //endregion

    //region General query operations: Read
    private synchronized List<Group> getGroups(String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        List<Group> groups = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                JsonParser jsonParser = new JsonParser();
                do {
                    String topic = cursor.getString(cursor.getColumnIndex("group_topic"));
                    String title = cursor.getString(cursor.getColumnIndex("group_title"));

                    String ownerId = cursor.getString(cursor.getColumnIndex("group_owner"));
                    GroupType groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));
                    Tag tag;
                    if (cursor.isNull(cursor.getColumnIndex("group_tag")))
                        tag = null;
                    else
                        tag = new Tag(cursor.getString(cursor.getColumnIndex("tags_id")),
                                cursor.getString(cursor.getColumnIndex("tags_name")),
                                cursor.getString(cursor.getColumnIndex("tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type"))));
                    String lastMessage = cursor.getString(cursor.getColumnIndex("group_last_message"));
                    String lastMessageUsername = cursor.getString(cursor.getColumnIndex("group_last_message_username"));
                    long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("group_lm_timestamp"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("group_msg_count"));
                    long imageTimestamp = cursor.getLong(cursor.getColumnIndex("group_img_timestamp"));

                    String fixedMembers = cursor.getString(cursor.getColumnIndex("group_fixed_members"));

                    // A NULL group_muted reads as not muted. Only the value 1 counts as muted.
                    boolean muted = !cursor.isNull(cursor.getColumnIndex("group_muted")) &&
                            cursor.getInt(cursor.getColumnIndex("group_muted")) == 1; // SQLite stores boolean as number
                    JsonObject customFields;
                    // A NULL group_custom_fields becomes an empty JsonObject, so callers never get
                    // null. Stored text must parse to a JSON object, or getAsJsonObject throws.
                    if (cursor.isNull(cursor.getColumnIndex("group_custom_fields"))) {
                        customFields = new JsonObject();
                    } else {
                        customFields = jsonParser.parse(
                                cursor.getString(cursor.getColumnIndex("group_custom_fields")))
                                .getAsJsonObject();
                    }
                    // Members start empty and are filled only after the cursor is closed.
                    groups.add(new Group(topic, title, new ArrayList<>(), ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                            messageCount, imageTimestamp, fixedMembers, muted, customFields));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // Runs one extra member query per group, keyed by topic.
        for(Group group : groups) {
            group.setMembers(getUsersFromGroup(group.getTopic()));
        }

        return groups;
    }

    /**
     * Same row mapping as getGroups, but it also reads group_pg_id and skips fixed members.
     */
    private synchronized List<PeerGroup> getPeerGroups(String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        List<PeerGroup> groups = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                JsonParser jsonParser = new JsonParser();
                do {
                    String topic = cursor.getString(cursor.getColumnIndex("group_topic"));
                    String title = cursor.getString(cursor.getColumnIndex("group_title"));

                    String ownerId = cursor.getString(cursor.getColumnIndex("group_owner"));
                    GroupType groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));
                    Tag tag;
                    if (cursor.isNull(cursor.getColumnIndex("group_tag")))
                        tag = null;
                    else
                        tag = new Tag(cursor.getString(cursor.getColumnIndex("tags_id")),
                                cursor.getString(cursor.getColumnIndex("tags_name")),
                                cursor.getString(cursor.getColumnIndex("tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type"))));
                    String lastMessage = cursor.getString(cursor.getColumnIndex("group_last_message"));
                    String lastMessageUsername = cursor.getString(cursor.getColumnIndex("group_last_message_username"));
                    long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("group_lm_timestamp"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("group_msg_count"));
                    long imageTimestamp = cursor.getLong(cursor.getColumnIndex("group_img_timestamp"));
                    String pgId = cursor.getString(cursor.getColumnIndex("group_pg_id"));

                    boolean muted = !cursor.isNull(cursor.getColumnIndex("group_muted")) &&
                            cursor.getInt(cursor.getColumnIndex("group_muted")) == 1; // SQLite stores boolean as number
                    JsonObject customFields;
                    if (cursor.isNull(cursor.getColumnIndex("group_custom_fields"))) {
                        customFields = new JsonObject();
                    } else {
                        customFields = jsonParser.parse(
                                cursor.getString(cursor.getColumnIndex("group_custom_fields")))
                                .getAsJsonObject();
                    }
                    groups.add(new PeerGroup(pgId, topic, title, new ArrayList<>(), ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                            messageCount, imageTimestamp, muted, customFields));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        for(PeerGroup group : groups) {
            // Members for peer groups are looked up by the peer group id, not by the topic.
            group.setMembers(getUsersFromGroup(group.getPeerGroupId()));
        }

        return groups;
    }

    /**
     * Sets the count to the value given instead of adding to it. It returns true only if at least
     * one row with that topic was updated.
     */
    public boolean updateGroupMessageCount(String topic, int count) {
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("group_msg_count", count);

        return sqLiteDatabase.update("groups", cv,
                "group_topic" + "=?", new String[]{topic}) > 0;
    }

    public synchronized int getGroupNotificationSum() {
        SQLiteDatabase db = mDbHelper.getDb();
        // SUM over an empty table still returns one row, holding NULL.
        Cursor cursor = db.rawQuery("SELECT SUM(group_msg_count) FROM groups", null);
        int groupNotifications = 0;
        try {
            if (cursor.moveToFirst())
                groupNotifications = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        return groupNotifications;
    }

    public synchronized int getGroupMessagesCount(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM " + "comm_msg"
                + " WHERE " + "comm_msg_topic" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)), null);
        int groupMessageCount = 0;
        try {
            if (cursor.moveToFirst())
                groupMessageCount = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        return groupMessageCount;
    }

    /**
     * Expects the result to contain a group_topic column. It returns an empty list when no rows
     * match.
     */
    private synchronized ArrayList<String> getGroupTopics(String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<String> groupTopics = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    groupTopics.add(cursor.getString(cursor.getColumnIndex("group_topic")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return groupTopics;
    }
    //endregion


    //region Groups table operations: Read
    public synchronized List<Group> getGroups() {
        StringBuilder query = new StringBuilder();
        // The newest last-message timestamp comes first. Rows with NULL timestamps are placed
        // after the others, because SQLite sorts NULL lowest.
        query.append("SELECT * FROM ").append("groups")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" ON (").append("tags_id").append(" = ").append("group_tag").append(")")
                .append(" ORDER BY ").append("group_lm_timestamp")
                .append(" DESC");
        return getGroups(query.toString());
    }

    public synchronized List<Group> getGroups(GroupType groupType) {
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_type = " +
         groupType.getValue() + " ORDER BY group_lm_timestamp DESC";
        return getGroups(query);
    }

    public synchronized List<PeerGroup> getAdminPeerGroups() {
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_type = " +
                GroupType.PEER.getValue() + " AND group_pg_id IS NOT NULL ORDER BY group_lm_timestamp DESC";
        return getPeerGroups(query);
    }

    /**
     * Query groups by name (group_title)
     * */
    public synchronized List<Group> queryGroups(String groupName) {
        // The name is wrapped in % on both sides before escaping, so "ab" matches any title
        // containing ab. LIKE in SQLite ignores case for ASCII letters.
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_title LIKE "
                + DatabaseUtils.sqlEscapeString("%" + groupName + "%") + "  ORDER BY group_lm_timestamp DESC";
        return getGroups(query);
    }

    public synchronized List<Group> getGroupsWithTag(String tag) {
        // No ORDER BY here, so the row order is whatever SQLite returns.
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_tag = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        return getGroups(query);
    }

    public synchronized ArrayList<String> getGroupTopics() {
        StringBuilder query = new StringBuilder();
        // Selects the joined columns only to reuse the same ordering. Only group_topic is read
        // from each row.
        query.append("SELECT * FROM ").append("groups")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" ON (").append("tags_id").append(" = ").append("group_tag").append(")")
                .append(" ORDER BY ").append("group_lm_timestamp")
                .append(" DESC");
        return getGroupTopics(query.toString());
    }

    public synchronized List<String> getGroupTopicsWithTag(String tag) {
        // No join is needed because only group_topic is read.
        String query = "SELECT * FROM groups WHERE group_tag = " + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        return getGroupTopics(query);
    }

    /**
     * Returns null when no row matches. Only the first matching row is used.
     */
    public synchronized Group getGroup(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM groups" +
                " LEFT OUTER JOIN tags ON (tags_id = group_tag)" +
                " WHERE group_topic LIKE " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)), null);
        String ownerId;
        String title;
        GroupType groupType;
        Tag tag;
        String lastMessage;
        String lastMessageUsername;
        long lastMessageTimestamp;
        int messageCount;
        long imageTimestamp;
        String fixedMembers;
        boolean muted;
        // Starts as an empty object so a missing row and a NULL column give the same default.
        JsonObject customFields = new JsonObject();
        try {
            if (cursor.moveToFirst()) {
                title = cursor.getString(cursor.getColumnIndex("group_title"));
                ownerId = cursor.getString(cursor.getColumnIndex("group_owner"));
                groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));

                if (cursor.isNull(cursor.getColumnIndex("group_tag")))
                    tag = null;
                else
                    tag = new Tag(cursor.getString(cursor.getColumnIndex("tags_id")),
                            cursor.getString(cursor.getColumnIndex("tags_name")),
                            cursor.getString(cursor.getColumnIndex("tags_parent")),
                            TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type"))));

                lastMessage = cursor.getString(cursor.getColumnIndex("group_last_message"));
                lastMessageUsername = cursor.getString(cursor.getColumnIndex("group_last_message_username"));
                lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("group_lm_timestamp"));
                messageCount = cursor.getInt(cursor.getColumnIndex("group_msg_count"));
                imageTimestamp = cursor.getLong(cursor.getColumnIndex("group_img_timestamp"));
                fixedMembers = cursor.getString(cursor.getColumnIndex("group_fixed_members"));
                muted = !cursor.isNull(cursor.getColumnIndex("group_muted")) &&
                        cursor.getInt(cursor.getColumnIndex("group_muted")) == 1; // SQLite stores boolean as number
                if (cursor.isNull(cursor.getColumnIndex("group_custom_fields")))
                    customFields = new JsonObject();
                else
                    customFields = new JsonParser().parse(
                            cursor.getString(cursor.getColumnIndex("group_custom_fields")))
                            .getAsJsonObject();
            } else {
                // These defaults are never returned, since a null title makes the method return
                // null. They exist only to satisfy definite assignment.
                title = null;
                ownerId = "";
                groupType = null;
                tag = null;
                lastMessage = "";
                lastMessageUsername = "";
                lastMessageTimestamp = -1;
                messageCount = 0;
                imageTimestamp = 0;
                fixedMembers = null;
                muted = false;
            }
        } finally {
            cursor.close();
        }

        // Stored titles are never NULL, because the inserts write "" for a null title. So null
        // here means no row was found.
        if (title == null) {
            return null;
        }

        List<User> members = getUsersFromGroup(topic);
        return new Group(topic, title, members, ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                messageCount, imageTimestamp, fixedMembers, muted, customFields);
    }
    //endregion

    //region Delete operations: Delete
    public synchronized void deleteGroup(String topic, boolean deleteMessages) {
        // Read before the delete so that it can still be checked whether the group had a tag.
        Group group = getGroup(topic);

        // These deletes run outside a transaction, so a failure part-way leaves earlier deletes in
        // place.
        SQLiteDatabase db = mDbHelper.getDb();
        String escapedTopic = DatabaseUtils.sqlEscapeString(String.valueOf(topic));
        // delete from groups table
        db.delete("groups", "group_topic" + " LIKE " + escapedTopic, null);
        // delete from users reference table
        db.delete("gu_matching", "gu_group_topic" + " LIKE " + escapedTopic, null);
        // delete messages
        if (deleteMessages)
            DbChatsManager.deleteMessages(topic);
        // delete from tags reference table
        if (group != null && group.getTag() != null)
            DbTagsManager.deleteTagMatching(topic, null);
    }

    /**
     * Clears only the groups table. Member, tag and message tables are left as they are.
     */
    public synchronized void deleteGroupsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("groups", null, null);
    }
    //endregion

    //region Group last visited: Create, Read
    static final String INSERT_GROUP_LAST_VISITED = createInsert(
            "group_last_visited",
            new String[]{
                    "glv_topic",
                    "glv_last_visited"});

    /**
     * Plain insert, so the schema of group_last_visited decides what happens when the topic
     * already has a row.
     */
    public synchronized void insertGroupLastVisited(String topic, long lastVisited) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUP_LAST_VISITED);
        db.beginTransaction();

        try {
            insertStatement.clearBindings();

            insertStatement.bindString(1, topic);
            insertStatement.bindLong(2, lastVisited);

            insertStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized long getGroupLastVisited(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                "group_last_visited" +
                " WHERE " + "glv_topic" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)) + ";", null);
        // A topic with no stored visit yields 0. When several rows match, the first one returned
        // is used.
        long lastVisited = 0;
        try {
            if (cursor.moveToFirst())
                lastVisited = cursor.getLong(cursor.getColumnIndex("glv_last_visited"));
        } finally {
            cursor.close();
        }

        return lastVisited;
    }
    //endregion

    //region Group last visited: Delete
    public synchronized void deleteGroupLastVisitedTable(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("group_last_visited", "glv_topic" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)), null);
    }

    /**
     * Removes the last-visited entry of every topic.
     */
    private synchronized void deleteGroupLastVisitedTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("group_last_visited", null, null);
    }
    //endregion

}
