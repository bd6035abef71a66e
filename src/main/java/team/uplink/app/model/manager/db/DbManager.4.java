package team.uplink.app.model.manager.db;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.PeerGroupIf;
import team.uplink.app.mqtt.objects.enums.GroupType;

public class DbManager {
    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    // Insert queries
    static final String INSERT_GROUPS_QUERY = createInsert("groups", new String[]{
            "group_topic", "group_title",
            "group_owner", "group_type",
            "group_tag", "group_last_message",
            "group_last_message_username", "group_lm_timestamp",
            "group_msg_count",
            "group_img_timestamp", "group_pg_id",
            "group_fixed_members", "group_muted",
            "group_custom_fields"
    });

    static final String INSERT_PEER_GROUP_ADMIN_DETAILS = createInsert("peer_groups_details", new String[]{
            "pgd_id", "pgd_topic", "pgd_owner",
            "pgd_last_message", "pgd_last_message_username",
            "pgd_lm_timestamp", "pgd_msg_count"
    });

    synchronized public void insertAdminPeerGroupIf(PeerGroupIf pg) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The statement is compiled on every call and never closed here; each call inserts exactly
        // one row inside its own transaction.
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, pg.getTopic());
            if (pg.getTitle() == null) {
                sqLiteStatement.bindString(2, "");
            } else {
                sqLiteStatement.bindString(2, pg.getTitle());
            }
            if (pg.getOwnerId() == null) {
                sqLiteStatement.bindNull(3);
            } else {
                sqLiteStatement.bindString(3, pg.getOwnerId());
            }
            sqLiteStatement.bindLong(4, pg.getGroupType().getValue());
            if (pg.getTag() == null) {
                sqLiteStatement.bindNull(5);
            } else {
                sqLiteStatement.bindString(5, pg.getTag());
            }
            // Null last-message fields are replaced with "" on the passed object itself, so the
            // caller sees the change, and the column never holds NULL.
            if (pg.getLastMessage() == null) pg.setLastMessage("");
            sqLiteStatement.bindString(6, pg.getLastMessage());
            if (pg.getLastMessageUsername() == null) pg.setLastMessageUsername("");
            sqLiteStatement.bindString(7, pg.getLastMessageUsername());
            sqLiteStatement.bindLong(8, pg.getLastMessageTimestamp());
            sqLiteStatement.bindLong(9, pg.getMessageCount());
            sqLiteStatement.bindLong(10, pg.getImageTimestamp());
            if (pg.getPeerGroupId() == null) {
                sqLiteStatement.bindNull(11);
            } else {
                sqLiteStatement.bindString(11, pg.getPeerGroupId());
            }
            // Placeholder 12 (group_fixed_members) is never bound; clearBindings() leaves it NULL,
            // so the row stores no fixed members. Placeholder 14 (group_custom_fields) is also
            // left NULL, which getAdminPeerGroup reads back as an empty JsonObject.
            sqLiteStatement.bindLong(13, pg.isMuted() ? 1 : 0);
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized public void insertAdminPeerGroup(PeerGroup pg) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_GROUPS_QUERY);
        db.beginTransaction();

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, pg.getTopic());
            if (pg.getTitle() == null) {
                sqLiteStatement.bindString(2, "");
            } else {
                sqLiteStatement.bindString(2, pg.getTitle());
            }
            if (pg.getOwnerId() == null) {
                sqLiteStatement.bindNull(3);
            } else {
                sqLiteStatement.bindString(3, pg.getOwnerId());
            }
            sqLiteStatement.bindLong(4, pg.getGroupType().getValue());
            // A tag with a null id is stored as no tag, the same as a missing tag.
            if (pg.getTag() == null || pg.getTag().getId() == null) {
                sqLiteStatement.bindNull(5);
            } else {
                sqLiteStatement.bindString(5, pg.getTag().getId());
            }
            // Null last-message fields are replaced with "" on the caller's object, as in
            // insertAdminPeerGroupIf.
            if (pg.getLastMessage() == null) pg.setLastMessage("");
            sqLiteStatement.bindString(6, pg.getLastMessage());
            if (pg.getLastMessageUsername() == null) pg.setLastMessageUsername("");
            sqLiteStatement.bindString(7, pg.getLastMessageUsername());
            sqLiteStatement.bindLong(8, pg.getLastMessageTimestamp());
            sqLiteStatement.bindLong(9, pg.getMessageCount());
            sqLiteStatement.bindLong(10, pg.getImageTimestamp());
            if (pg.getPeerGroupId() == null) {
                sqLiteStatement.bindNull(11);
            } else {
                sqLiteStatement.bindString(11, pg.getPeerGroupId());
            }
            // Placeholders 12 and 14 stay NULL after clearBindings(), as in
            // insertAdminPeerGroupIf; custom fields come back as an empty JsonObject on read.
            sqLiteStatement.bindLong(13, pg.isMuted() ? 1 : 0);
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized public PeerGroup getAdminPeerGroup(String peerGroupId) {
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM groups"
                + " LEFT OUTER JOIN tags ON (tags_id = "
                + "group_tag) WHERE group_pg_id = ?;", new String[]{String.valueOf(peerGroupId)});

        // These defaults are returned only when no row matches, and in that case the method
        // returns null anyway.
        String groupTitle = null, groupOwner = "";
        GroupType groupType = null;
        Tag tag = null;
        String lastMessage = "", lastMessageUsername = "";
        long lastMessageTimestamp = -1L, imageTimestamp = 0L;
        int messageCount = 0;
        boolean muted = false;
        JsonObject customFields = new JsonObject();

        try {
            if (cursor.moveToFirst()) {
                groupTitle = cursor.getString(cursor.getColumnIndex("group_title"));
                groupOwner = cursor.getString(cursor.getColumnIndex("group_owner"));
                groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));
                // The tag is built only when the group row references one. The LEFT OUTER JOIN can
                // still give NULL tags_* columns if that tag row is absent.
                if (!cursor.isNull(cursor.getColumnIndex("group_tag"))) {
                    tag = new Tag(
                            cursor.getString(cursor.getColumnIndex("tags_id")),
                            cursor.getString(cursor.getColumnIndex("tags_name")),
                            cursor.getString(cursor.getColumnIndex("tags_parent")),
                            TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type")))
                    );
                }
                lastMessage = cursor.getString(cursor.getColumnIndex("group_last_message"));
                lastMessageUsername = cursor.getString(cursor.getColumnIndex("group_last_message_username"));
                lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("group_lm_timestamp"));
                messageCount = cursor.getInt(cursor.getColumnIndex("group_msg_count"));
                imageTimestamp = cursor.getLong(cursor.getColumnIndex("group_img_timestamp"));
                // A NULL group_muted counts as not muted; only a stored value of 1 counts as
                // muted.
                muted = !cursor.isNull(cursor.getColumnIndex("group_muted")) && cursor.getInt(cursor.getColumnIndex("group_muted")) == 1;
                if (cursor.isNull(cursor.getColumnIndex("group_custom_fields"))) {
                    customFields = new JsonObject();
                } else {
                    customFields = new JsonParser().parse(cursor.getString(cursor.getColumnIndex("group_custom_fields")))
                            .getAsJsonObject();
                }
            }
        } finally {
            cursor.close();
        }

        // A missing row leaves groupTitle null; a stored row never has a null title, because the
        // insert methods write "" in its place. This null check is therefore the "not found"
        // signal.
        if (groupTitle == null) return null;

        // Fixed members are loaded separately by group id rather than taken from
        // group_fixed_members.
        List<User> peerGroupFixedMembers = getUsersFromGroup(peerGroupId);

        // The peer group id fills both the id argument and the topic argument of PeerGroup.
        return new PeerGroup(
                peerGroupId,
                peerGroupId,
                groupTitle,
                peerGroupFixedMembers,
                groupOwner,
                groupType,
                tag,
                lastMessage,
                lastMessageUsername,
                lastMessageTimestamp,
                messageCount,
                imageTimestamp,
                muted,
                customFields
        );
    }

    /**
     * Resolves a member topic to its peer group id and then loads that group. Returns null when
     * either lookup fails.
     */
    synchronized public PeerGroup getPeerGroupFromDetailTopic(String memberTopic) {
        PeerGroup results = null;
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM peer_groups_details"
                + " WHERE pgd_topic = ?;", new String[]{String.valueOf(memberTopic)});

        String peerGroupId = null;

        try {
            // Only the first matching row is used if the topic appears under more than one peer
            // group id.
            if (cursor.moveToFirst()) {
                peerGroupId = cursor.getString(cursor.getColumnIndex("pgd_id"));
            }
        } finally {
            cursor.close();
        }

        if (peerGroupId != null) {
            results = getAdminPeerGroup(peerGroupId);
        }

        return results;
    }

    synchronized public void deleteAdminPeerGroup(String peerGroupId) {
        // Returns early when no groups row has this peer group id, so its detail rows are then
        // left untouched.
        PeerGroup pg = getAdminPeerGroup(peerGroupId);
        if (pg == null) return;

        List<AdminPeerGroupDetail> peerDetails = getAdminPeerGroupDetails(peerGroupId);
        for (AdminPeerGroupDetail ad : peerDetails) {
            // Messages and tag matches are removed only for member topics owned by other users;
            // topics owned by the current user keep their messages.
            if (!MyUserManager.getInstance().isMyUserId(ad.getOwnerId())) {
                DbChatsManager.deleteMessages(ad.getTopic());
                DbTagsManager.deleteTagMatching(ad.getTopic(), null);
            }
        }

        // Both deletes run outside a transaction, so a failure between them can leave detail rows
        // without a groups row. The groups row is removed first.
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("groups", "group_pg_id = ?", new String[]{String.valueOf(peerGroupId)});
        db.delete("peer_groups_details", "pgd_id = ?", new String[]{String.valueOf(peerGroupId)});
    }

    synchronized public void insertAdminPeerGroupDetails(String peerGroupId, List<AdminPeerGroupDetail> peerDetails) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_PEER_GROUP_ADMIN_DETAILS);
        db.beginTransaction();

        try {
            // All detail rows go into one transaction, so either every row is stored or none is.
            // An empty list commits nothing.
            for (AdminPeerGroupDetail gd : peerDetails) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, peerGroupId);
                sqLiteStatement.bindString(2, gd.getTopic());
                // bindString rejects null, so every detail must have a topic and an owner id.
                sqLiteStatement.bindString(3, gd.getOwnerId());
                // Null last-message fields are replaced with "" on each passed detail object
                // before binding.
                if (gd.getLastMessage() == null) gd.setLastMessage("");
                sqLiteStatement.bindString(4, gd.getLastMessage());
                if (gd.getLastMessageUsername() == null) gd.setLastMessageUsername("");
                sqLiteStatement.bindString(5, gd.getLastMessageUsername());
                sqLiteStatement.bindLong(6, gd.getLastMessageTimestamp());
                sqLiteStatement.bindLong(7, gd.getMessageCount());
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized public void insertAdminPeerGroupDetail(String peerGroupId, AdminPeerGroupDetail peerGroupDetail) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_PEER_GROUP_ADMIN_DETAILS);
        db.beginTransaction();

        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, peerGroupId);
            sqLiteStatement.bindString(2, peerGroupDetail.getTopic());
            sqLiteStatement.bindString(3, peerGroupDetail.getOwnerId());
            if (peerGroupDetail.getLastMessage() == null) peerGroupDetail.setLastMessage("");
            sqLiteStatement.bindString(4, peerGroupDetail.getLastMessage());
            if (peerGroupDetail.getLastMessageUsername() == null) peerGroupDetail.setLastMessageUsername("");
            sqLiteStatement.bindString(5, peerGroupDetail.getLastMessageUsername());
            sqLiteStatement.bindLong(6, peerGroupDetail.getLastMessageTimestamp());
            sqLiteStatement.bindLong(7, peerGroupDetail.getMessageCount());
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized public List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId){
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM peer_groups_details" +
                " WHERE pgd_id = ?;", new String[]{String.valueOf(peerGroupId)});

        List<AdminPeerGroupDetail> peerGroupDetails = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String memberTopic = cursor.getString(cursor.getColumnIndex("pgd_topic"));
                    String ownerId = cursor.getString(cursor.getColumnIndex("pgd_owner"));
                    String lastMessage = cursor.getString(cursor.getColumnIndex("pgd_last_message"));
                    String lastMessageUsername = cursor.getString(cursor.getColumnIndex("pgd_last_message_username"));
                    long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("pgd_lm_timestamp"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("pgd_msg_count"));

                    peerGroupDetails.add(
                        new AdminPeerGroupDetail(
                                memberTopic,
                                ownerId,
                                lastMessage,
                                lastMessageUsername,
                                lastMessageTimestamp,
                                messageCount
                        )
                    );
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        
        return peerGroupDetails;
    }

    /**
     * Unlike the other methods, this one is not synchronized, so it can run alongside writes from
     * other threads on the same instance. Results are limited to detail rows of the given peer
     * group whose owner is in ownerIds.
     */
    public List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId, List<String> ownerIds) {
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        sb   .append("SELECT * FROM ")
                .append("peer_groups_details")
                .append(" WHERE ")
                .append("pgd_owner")
                .append(" IN (");
        
        // Binds a "?" for every owner id except the last, which is appended after the loop so the
        // list closes without a trailing comma. For ids [a, b, c] this builds "IN (?, ?, ?)" with
        // args [a, b, c, peerGroupId]. An empty ownerIds list throws IndexOutOfBoundsException at
        // the last-element step, so callers must pass at least one id.
        for (int i = 0, s = ownerIds.size() - 1; i < s; i++) {
            sb.append("?, ");
            args.add(String.valueOf(ownerIds.get(i)));
        }

        args.add(String.valueOf(ownerIds.get(ownerIds.size() - 1)));
        sb.append("?)")
                .append(" AND ")
                .append("pgd_id")
                .append(" = ?;");
        args.add(String.valueOf(peerGroupId));

        Cursor cursor = mDbHelper.getDb().rawQuery(sb.toString(), args.toArray(new String[0]));

        List<AdminPeerGroupDetail> peerGroupDetails = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String memberTopic = cursor.getString(cursor.getColumnIndex("pgd_topic"));
                    String ownerId = cursor.getString(cursor.getColumnIndex("pgd_owner"));
                    String lastMessage = cursor.getString(cursor.getColumnIndex("pgd_last_message"));
                    String lastMessageUsername = cursor.getString(cursor.getColumnIndex("pgd_last_message_username"));
                    long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("pgd_lm_timestamp"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("pgd_msg_count"));

                    peerGroupDetails.add(
                        new AdminPeerGroupDetail(
                                memberTopic,
                                ownerId,
                                lastMessage,
                                lastMessageUsername,
                                lastMessageTimestamp,
                                messageCount
                        )
                    );
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return peerGroupDetails;
    }

    synchronized public AdminPeerGroupDetail getAdminPeerGroupDetail(String memberTopic){
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM "
                + "peer_groups_details WHERE pgd_topic = ?;",
            new String[]{String.valueOf(memberTopic)});

        AdminPeerGroupDetail peerGroupDetail = null;
        try {
            if (cursor.moveToFirst()) {
                String ownerId = cursor.getString(cursor.getColumnIndex("pgd_owner"));
                String lastMessage = cursor.getString(cursor.getColumnIndex("pgd_last_message"));
                String lastMessageUsername = cursor.getString(cursor.getColumnIndex("pgd_last_message_username"));
                long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("pgd_lm_timestamp"));
                int messageCount = cursor.getInt(cursor.getColumnIndex("pgd_msg_count"));

                peerGroupDetail = new AdminPeerGroupDetail(
                        memberTopic,
                        ownerId,
                        lastMessage,
                        lastMessageUsername,
                        lastMessageTimestamp,
                        messageCount
                );
            }
        } finally {
            cursor.close();
        }

        return peerGroupDetail;
    }
    
    /**
     * Each detail row is joined to its owning user, to the group row of its member topic, and to
     * that group's tag. Rows are ordered by newest last message first, then by surname and
     * forename. Columns from joins with no match come back NULL, which getInt and getLong read as
     * 0.
     */
    synchronized public List<PeerGroupEntry> getPeerGroupEntries(String peerGroupId) {
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM peer_groups_details" +
                " LEFT OUTER JOIN users ON (pgd_owner = user_id)" +
                " LEFT OUTER JOIN groups ON (pgd_topic = group_topic)" +
                " LEFT OUTER JOIN tags ON (tags_id = group_tag)" +
                " WHERE pgd_id = ? ORDER BY pgd_lm_timestamp"
                + " DESC, user_surname ASC, user_forename ASC", new String[]{String.valueOf(peerGroupId)});

        List<PeerGroupEntry> peerGroupEntries = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                JsonParser jsonParser = new JsonParser();
                do {
                    String memberTopic = cursor.getString(cursor.getColumnIndex("pgd_topic"));
                    String ownerId = cursor.getString(cursor.getColumnIndex("pgd_owner"));
                    String groupTitle = cursor.getString(cursor.getColumnIndex("group_title"));
                    String groupOwner = cursor.getString(cursor.getColumnIndex("group_owner"));
                    GroupType groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));
                    Tag tag = null;
                    if (!cursor.isNull(cursor.getColumnIndex("group_tag"))) {
                        tag = new Tag(
                                cursor.getString(cursor.getColumnIndex("tags_id")),
                                cursor.getString(cursor.getColumnIndex("tags_name")),
                                cursor.getString(cursor.getColumnIndex("tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("tags_tag_type")))
                        );
                    }
                    String lastMessage = cursor.getString(cursor.getColumnIndex("pgd_last_message"));
                    String lastMessageUsername = cursor.getString(cursor.getColumnIndex("pgd_last_message_username"));
                    long lastMessageTimestamp = cursor.getLong(cursor.getColumnIndex("pgd_lm_timestamp"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("pgd_msg_count"));
                    long imageTimestamp = cursor.getLong(cursor.getColumnIndex("group_img_timestamp"));
                    JsonObject customFields = cursor.isNull(cursor.getColumnIndex("group_custom_fields")) ?
                        new JsonObject() :
                        jsonParser.parse(cursor.getString(cursor.getColumnIndex("group_custom_fields"))).getAsJsonObject();
                    String id = cursor.getString(cursor.getColumnIndex("user_id"));
                    String displayName = cursor.getString(cursor.getColumnIndex("user_display_name"));
                    String forename = cursor.getString(cursor.getColumnIndex("user_forename"));
                    String surname = cursor.getString(cursor.getColumnIndex("user_surname"));
                    String position = cursor.getString(cursor.getColumnIndex("user_position"));
                    long userTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    UserRole userRole = UserRole.fromInteger(cursor.getInt(cursor.getColumnIndex("user_role")));
                    // A member with no stored state, including one with no users row, is shown as
                    // AVAILABLE.
                    UserState state = cursor.isNull(cursor.getColumnIndex("user_state")) ? 
                        UserState.AVAILABLE : UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));

                    // The detail wraps only the topic and owner; the last-message data is carried
                    // on the Group instead, taken from the pgd_* columns rather than the group_*
                    // ones.
                    peerGroupEntries.add(
                        new PeerGroupEntry(
                            new AdminPeerGroupDetail(
                                memberTopic,
                                ownerId
                            ),
                            new Group(
                                memberTopic,
                                groupTitle,
                                null,
                                groupOwner,
                                groupType,
                                tag,
                                lastMessage,
                                lastMessageUsername,
                                lastMessageTimestamp,
                                messageCount,
                                imageTimestamp,
                                null,
                                false,
                                customFields
                            ),
                            new User(
                                id,
                                displayName,
                                position,
                                null,
                                null,
                                UserType.USER,
                                userTimestamp,
                                userRole,
                                forename,
                                surname,
                                state
                            )
                        )
                    );
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return peerGroupEntries;
    }

    /**
     * Returns the first matching pgd_id, or null when the topic is not a member topic of any peer
     * group.
     */
    synchronized public String getPeerGroupId(String memberTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM peer_groups_details WHERE " +
                "pgd_topic = ?;", new String[]{String.valueOf(memberTopic)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("pgd_id"));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    synchronized public String getPeerGroupOwner(String memberTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM peer_groups_details WHERE " +
                "pgd_topic = ?;", new String[]{String.valueOf(memberTopic)});
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("pgd_owner")) : null;
        } finally {
            cursor.close();
        }
    }

    synchronized public ArrayList<String> getPeerGroupTopics(String peerGroupId) {
        Cursor cursor = mDbHelper.getDb().rawQuery(
            "SELECT * FROM peer_groups_details WHERE pgd_id = ?",
                new String[]{String.valueOf(peerGroupId)});
        ArrayList<String> peerTopics = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    peerTopics.add(cursor.getString(cursor.getColumnIndex("pgd_topic")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return peerTopics;
    }

    synchronized public void deletePeerGroupAdminDetail(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", "pgd_topic = ?", new String[]{String.valueOf(topic)});
    }

    synchronized public void deletePeerGroupAdminDetails(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", "pgd_id = ?", new String[]{String.valueOf(peerGroupId)});
    }

    /**
     * Deletes every detail row for all peer groups; the groups rows are left in place.
     */
    synchronized public void deletePeerGroupDetailsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", null, null);
    }

    // Returns the stored counter and stores it decremented for the next call
    synchronized static String getMessagesCount() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        // The counter starts at -2 and then counts downward: -2, -3, -4 and so on. apply() writes
        // asynchronously, and only the static class lock orders concurrent callers within the
        // process.
        long messagesCount = sharedPrefs.getLong("msg_count", -2L);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("msg_count", messagesCount - 1L);
        editor.apply();

        return Long.toString(messagesCount);
    }

    // Returns the stored counter and stores it incremented for the next call
    synchronized private String getTempMediaMessagesCount() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        // The counter starts at 1 and counts upward. This method synchronizes on the instance, not
        // on the class, so separate DbManager instances do not exclude each other here.
        long tempMessagesCount = sharedPrefs.getLong("temp_media_msg_count", 1L);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("temp_media_msg_count", tempMessagesCount + 1L);
        editor.apply();

        return Long.toString(tempMessagesCount);
    }
}
