package team.uplink.app.model.manager.db;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.CustomLinkType;
import team.uplink.app.mqtt.objects.PinboardIf;

/* Manager for interaction with local sqlite database
 */
@SuppressWarnings({"JavaDoc", "SqlDialectInspection", "SqlNoDataSourceInspection"})
public class DbManager
{
    // region VARIABLES
    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    // endregion VARIABLES

    // region QUERIES
    static final String INSERT_CUSTOM_LINKS = createInsert(CustomLinksTable.TABLE_NAME,
            new String[] {CustomLinksTable.TYPE, CustomLinksTable.TITLE, CustomLinksTable.PARAM,
                    CustomLinksTable.TAGS, CustomLinksTable.ID});

    // endregion QUERIES

    // region HELPERS
    private void insertPinboardTagIds(String pid, List<String> tagIds)
    {
        // Binds each tag id against the same pinboard id in one transaction. Either all matching
        // rows are written or, if any execute throws, none are. An empty list commits an empty
        // transaction.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();
        try
        {
            for (String tid : tagIds)
            {
                // Clearing keeps a value bound in the previous iteration from leaking into the
                // next row.
                statement.clearBindings();
                statement.bindString(1, pid);
                statement.bindString(2, tid);
                statement.execute();
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

    }

    // Convenience overload that takes the pinboard id and tag ids straight from the PinboardIf.
    private void insertPinboardIfTags(PinboardIf p)
    {
        insertPinboardIfTags(p.getId(), p.getTags());
    }

    // Convenience overload that takes the pinboard id and Tag list straight from the Pinboard.
    private void insertPinboardTags(Pinboard p)
    {
        insertPinboardTags(p.getId(), p.getTags());
    }

    // Same insert as insertPinboardTagIds. One row per tag id, all inside a single transaction so
    // a failure part way leaves no partial set.
    private void insertPinboardIfTags(String pid, List<String> tags)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();
        try
        {
            for (String tagId : tags)
            {
                statement.clearBindings();
                statement.bindString(1, pid);
                statement.bindString(2, tagId);
                statement.execute();
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Same matching insert, but takes Tag objects and stores only their ids.
    private void insertPinboardTags(String pid, List<Tag> tags)
    {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();
        try
        {
            for (Tag tag : tags)
            {
                statement.clearBindings();
                statement.bindString(1, pid);
                statement.bindString(2, tag.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Replaces whatever tags the pinboard held with those read from the database for its id, and
    // returns the same instance.
    private Pinboard addTagsToPinboard(Pinboard p)
    {
        List<Tag> tags = DbTagsManager.getTagsFromTopic(p.getId(), true);
        p.setTags(tags);
        return p;
    }

    // Mutates each pinboard in place and returns the same list. Each pinboard costs one tag query.
    private ArrayList<Pinboard> addTagsToPinboards(ArrayList<Pinboard> pinboards)
    {
        for (Pinboard p : pinboards)
        {
            List<Tag> ittags = DbTagsManager.getTagsFromTopic(p.getId(), true);
            p.setTags(ittags);
        }
        return pinboards;
    }
    // endregion HELPERS

    // region CUSTOM_LINKS

    public synchronized void insertCustomLinks(List<CustomLink> links)
    {
        // Synchronized plus one transaction. If any execute throws, endTransaction runs without
        // the success flag, so the whole batch is rolled back, not just the failing link.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_CUSTOM_LINKS);
        db.beginTransaction();
        try
        {
            for (CustomLink link : links)
            {
                // Clearing matters because columns 4 and 5 are bound only when non-null. Without
                // it a link with null tags or id would inherit the previous link's values.
                statement.clearBindings();
                statement.bindLong(1, link.getType().getValue());
                statement.bindString(2, link.getTitle());

                // A null param is stored as an empty string, so rows written here never hold NULL
                // in the param column.
                if (link.getParam() == null)
                    statement.bindString(3, "");
                else
                    statement.bindString(3, link.getParam());

                // Left unbound, a cleared parameter is written as SQL NULL. getCustomLinks and
                // getCustomLink turn that NULL back into a Java null through isNull.
                if (link.getTags() != null)
                    statement.bindString(4, link.getTags());
                if (link.getId() != null)
                    statement.bindString(5, link.getId());
                statement.execute();
            }
            // Reached only if every link was executed without an exception. Marks the transaction
            // for commit.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Returns every custom link sorted by title ignoring case, so "abc" and "ABC" sort together.
    // Returns an empty list, never null, when the table is empty.
    public synchronized List<CustomLink> getCustomLinks()
    {
        StringBuilder sb = new StringBuilder();
        // LOWER makes the ordering case-insensitive. Ties between titles that differ only in case
        // keep no guaranteed order.
        sb.append("SELECT * FROM ")
                .append(CustomLinksTable.TABLE_NAME)
                .append(" ORDER BY LOWER(")
                .append(CustomLinksTable.TITLE)
                .append(") ASC;");

        Cursor c = mDbHelper.getDb().rawQuery(sb.toString(), null);
        ArrayList<CustomLink> customLinks = new ArrayList<>();

        try
        {
            // moveToFirst is false on an empty result, so the do/while body never runs on a cursor
            // with no row.
            if (c.moveToFirst())
            {
                do
                {
                    // The id column may be NULL because insertCustomLinks leaves it unbound for
                    // links without an id. getString is therefore avoided on it.
                    String id = c.isNull(c.getColumnIndex(CustomLinksTable.ID)) ? null
                            : c.getString(c.getColumnIndex(CustomLinksTable.ID));
                    CustomLinkType type = CustomLinkType.fromInteger(c.getInt(c.getColumnIndex(CustomLinksTable.TYPE)));
                    String title = c.getString(c.getColumnIndex(CustomLinksTable.TITLE));
                    String param = c.getString(c.getColumnIndex(CustomLinksTable.PARAM));
                    // Tags are checked for NULL for the same reason as the id.
                    String tags = c.isNull(c.getColumnIndex(CustomLinksTable.TAGS)) ? null
                            : c.getString(c.getColumnIndex(CustomLinksTable.TAGS));

                    CustomLink link = new CustomLink(id, type, title, param, tags);
                    customLinks.add(link);
                }
                while (c.moveToNext());
            }
        }
        finally
        {
            // Closed in finally so the cursor is released even if a column lookup throws.
            c.close();
        }
        return customLinks;
    }

    // Looks up by title alone, while the table key is (type, title). When several types share a
    // title, only the first row the query yields is returned. Returns null when nothing matches.
    public synchronized CustomLink getCustomLink(String title)
    {
        SQLiteDatabase db = mDbHelper.getDb();
        String sql = "SELECT * FROM custom_links WHERE custom_links_title = ?;";
        // String.valueOf turns a null title into the text "null", so a null argument searches for
        // that literal rather than binding SQL NULL.
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(title)});

        CustomLink customLink = null;

        try
        {
            if (c.moveToFirst())
            {
                String id = c.isNull(c.getColumnIndex(CustomLinksTable.ID)) ? null
                        : c.getString(c.getColumnIndex(CustomLinksTable.ID));
                CustomLinkType type = CustomLinkType.fromInteger(c.getInt(c.getColumnIndex(CustomLinksTable.TYPE)));
                String param = c.getString(c.getColumnIndex(CustomLinksTable.PARAM));
                String tags = c.isNull(c.getColumnIndex(CustomLinksTable.TAGS)) ? null
                        : c.getString(c.getColumnIndex(CustomLinksTable.TAGS));
                // The title argument is reused instead of the column value. Since the match is by
                // equality they hold the same text.
                customLink = new CustomLink(id, type, title, param, tags);
            }
        }
        finally
        {
            c.close();
        }
        return customLink;
    }

    // A null where clause deletes every row but keeps the table and its schema.
    public synchronized void deleteCustomLinksTable()
    {
        mDbHelper.getDb().delete(CustomLinksTable.TABLE_NAME, null, null);
    }

    // Hands out increasing ids from a counter in default SharedPreferences. The stored value is
    // the next id to return. The first call returns 1 and stores 2, the next returns 2 and stores
    // 3.
    public synchronized long getNewMqttMessageId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        // 1 is the starting value when the key has never been written.
        long id = prefs.getLong("message_id_count", 1);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        ++id;
        prefsEditor.putLong("message_id_count", id);
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so the next call in this process reads it. synchronized keeps two callers on this
        // instance from getting the same id.
        prefsEditor.apply();
        // Returns the value read, before the increment.
        return id - 1;
    }

    // endregion CUSTOM_LINKS

    // region TABLE_STRUCTURE

    public static final class SuggestionsTable
    {
        public static final String TABLE_NAME = "suggestions";
        public static final String TOPIC = "suggestions_topic";
        public static final String TITLE = "suggestions_title";
        public static final String TEXT = "suggestions_text";
        public static final String TIMESTAMP = "suggestions_timestamp";
        public static final String STATE = "suggestions_state";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + TEXT + " text, "
                + TIMESTAMP + " integer, "
                + STATE + " text);";
    }

    public static final class NotesTable
    {
        public static final String TABLE_NAME = "notes";
        public static final String ID = "notes_note_id";
        public static final String MESSAGE_ID = "notes_msg_id";
        public static final String MESSAGE_TEXT = "notes_msg_text";
        public static final String MESSAGE_TYPE = "notes_msg_type";
        public static final String TIMESTAMP = "notes_timestamp";
        public static final String EXPIRATION_TIMESTAMP = "notes_exp_timestamp";
        public static final String PINBOARD_ID = "notes_pinboard_id";
        public static final String USER_ID = "notes_user_id";
        public static final String USER_DISPLAY_NAME = "notes_user_display_name";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text primary key, "
                + MESSAGE_ID + " text, "
                + MESSAGE_TEXT + " text, "
                + MESSAGE_TYPE + " text, "
                + TIMESTAMP + " integer, "
                + EXPIRATION_TIMESTAMP + " integer, "
                + PINBOARD_ID + " text, "
                + USER_ID + " text, "
                + USER_DISPLAY_NAME + " text);";
    }

    public static final class CustomLinksTable
    {
        public static final String TABLE_NAME = "custom_links";
        public static final String TYPE = "custom_links_type";
        public static final String TITLE = "custom_links_title";
        public static final String PARAM = "custom_links_params";
        public static final String TAGS = "custom_links_tags";
        public static final String ID = "custom_links_id";
        /**
         * The composite key (type, title) allows one title to appear once per link type.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TYPE + " integer, "
                + TITLE + " text, "
                + PARAM + " text, "
                + TAGS + " text, "
                + ID + " text, "
                + "primary key (" + TYPE + ", " + TITLE + "));";
    }

    public static final class PinboardsTable
    {
        public static final String TABLE_NAME = "pinboards";
        public static final String ID = "pinboards_id";
        public static final String TITLE = "pinboards_title";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text primary key, "
                + TITLE + " text);";
    }

    public static final class PollOptionsTable
    {
        public static final String TABLE_NAME = "poll_options";
        public static final String TOPIC = "poll_options_topic";
        public static final String ID = "poll_options_id";
        public static final String TEXT = "poll_options_text";
        public static final String VOTES = "poll_options_votes";
        /**
         * Option ids are unique only within a topic, hence the composite key (id, topic).
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text not null, "
                + ID + " integer not null, "
                + TEXT + " text, "
                + VOTES + " integer, "
                + "PRIMARY KEY (" + ID + "," + TOPIC + "));";
    }

    public static final class VotesTable
    {
        public static final String TABLE_NAME = "votes";
        public static final String TOPIC = "votes_topic";
        public static final String OPTION = "votes_option";
        /**
         * One row per (topic, option) pair. Recording the same option twice for a topic violates
         * the key.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text not null, "
                + OPTION + " integer not null, "
                + "PRIMARY KEY (" + TOPIC + "," + OPTION + "));";
    }

    public static final class OpinionsTable
    {
        public static final String TABLE_NAME = "opinions";
        public static final String TOPIC = "opinions_topic";
        public static final String TITLE = "opinions_title";
        public static final String TEXT = "opinions_text";
        public static final String POLL_TYPE = "opinions_poll_type";
        public static final String MEDIA_TYPE = "opinions_media_type";
        public static final String MEDIA_SOURCE = "opinions_media_src";
        public static final String MEDIA_PREVIEW = "opinions_media_preview";
        public static final String CREATOR = "opinions_creator";
        public static final String CREATOR_NAME = "opinions_creator_name";
        public static final String TIMESTAMP = "opinions_timestamp";
        public static final String COMMENTS_COUNT = "opinions_comments_count";
        public static final String IS_PUSH = "opinions_push";
        public static final String BOARD_ACTIVE = "opinions_board_active";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + TEXT + " text, "
                + POLL_TYPE + " text, "
                + MEDIA_TYPE + " text, "
                + MEDIA_SOURCE + " text, "
                + MEDIA_PREVIEW + " blob, "
                + TIMESTAMP + " integer, "
                + CREATOR + " text, "
                + CREATOR_NAME + " text, "
                + COMMENTS_COUNT + " integer, "
                + IS_PUSH + " integer, "
                + BOARD_ACTIVE + " integer);";
    }

    public static final class NewsTable
    {
        public static final String TABLE_NAME = "news";
        public static final String TOPIC = "news_topic";
        public static final String TITLE = "news_title";
        public static final String TEXT = "news_text";
        public static final String MEDIA_TYPE = "news_media_type";
        public static final String MEDIA_SOURCE = "news_media_src";
        public static final String MEDIA_PREVIEW = "news_media_preview";
        public static final String TIMESTAMP = "news_timestamp";
        public static final String CREATOR = "news_creator";
        public static final String CREATOR_NAME = "news_creator_name";
        public static final String TYPE = "news_type";
        public static final String READ_COUNT = "news_read_count";
        public static final String COMMENTS_COUNT = "news_comments_count";
        public static final String LIKES_COUNT = "news_likes_count";
        public static final String IS_PUSH = "news_push";
        public static final String BOARD_ACTIVE = "news_board_active";
        public static final String LIKE = "news_like";
        public static final String CONFIRMATION_TYPE = "news_confirm_type";
        public static final String CONFIRMED = "news_confirmed";
        public static final String STICKY = "news_sticky";
        public static final String MEDIA_DOWNLOAD_STATUS = "news_media_download_status";
        public static final String ATTACHMENTS = "news_attachments";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + TEXT + " text, "
                + MEDIA_TYPE + " text, "
                + MEDIA_SOURCE + " text, "
                + MEDIA_PREVIEW + " blob, "
                + TIMESTAMP + " integer, "
                + CREATOR + " text, "
                + CREATOR_NAME + " text, "
                + TYPE + " integer, "
                + READ_COUNT + " integer, "
                + COMMENTS_COUNT + " integer, "
                + LIKES_COUNT + " integer, "
                + IS_PUSH + " integer, "
                + BOARD_ACTIVE + " integer, "
                + LIKE + " integer, "
                + CONFIRMATION_TYPE + " integer, "
                + CONFIRMED + " integer, "
                + STICKY + " integer, "
                + MEDIA_DOWNLOAD_STATUS + " integer, "
                + ATTACHMENTS + " text);";
    }

    public static final class PeerGroupDetailsTable
    {
        public static final String TABLE_NAME = "peer_groups_details";
        public static final String ID = "pgd_id";
        public static final String TOPIC = "pgd_topic";
        public static final String LAST_MESSAGE_TIMESTAMP = "pgd_lm_timestamp";
        public static final String LAST_MESSAGE = "pgd_last_message";
        public static final String LAST_MESSAGE_USERNAME = "pgd_last_message_username";
        public static final String MESSAGE_COUNT = "pgd_msg_count";
        public static final String OWNER = "pgd_owner";
        /**
         * Keyed by topic. The id and owner columns are required on every row.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + ID + " text not null, "
                + LAST_MESSAGE_TIMESTAMP + " integer, "
                + LAST_MESSAGE + " text, "
                + LAST_MESSAGE_USERNAME + " text, "
                + MESSAGE_COUNT + " integer, "
                + OWNER + " text not null);";
    }

    public static final class GroupLastVisitedTable
    {
        public static final String TABLE_NAME = "group_last_visited";
        public static final String TOPIC = "glv_topic";
        public static final String LAST_VISITED = "glv_last_visited";
        /**
         * One last-visited value per topic, and it may not be NULL.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + LAST_VISITED + " integer not null);";
    }

    public static final class GroupsTable
    {
        public static final String TABLE_NAME = "groups";
        public static final String TOPIC = "group_topic";
        public static final String TITLE = "group_title";
        public static final String OWNER_NAME = "group_owner";
        public static final String MESSAGE_COUNT = "group_msg_count";
        public static final String PEER_GROUP_ID = "group_pg_id";
        public static final String GROUP_TYPE = "group_type";
        public static final String TAG = "group_tag";
        public static final String LAST_MESSAGE = "group_last_message";
        public static final String LAST_MESSAGE_USERNAME = "group_last_message_username";
        public static final String LAST_MESSAGE_TIMESTAMP = "group_lm_timestamp";
        public static final String FIXED_MEMBERS = "group_fixed_members";
        public static final String IMG_TIMESTAMP = "group_img_timestamp";
        public static final String MUTED = "group_muted";
        public static final String CUSTOM_FIELDS = "group_custom_fields";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + OWNER_NAME + " text, "
                + LAST_MESSAGE_TIMESTAMP + " integer, "
                + LAST_MESSAGE + " text, "
                + LAST_MESSAGE_USERNAME + " text, "
                + MESSAGE_COUNT + " integer, "
                + GROUP_TYPE + " integer, "
                + TAG + " text, "
                + IMG_TIMESTAMP + " integer, "
                + PEER_GROUP_ID + " text, "
                + FIXED_MEMBERS + " text, "
                + MUTED + " integer, "
                + CUSTOM_FIELDS + " text);";
    }

    public static final class GroupsUsersTable
    {
        public static final String TABLE_NAME = "gu_matching";
        public static final String GROUP_TOPIC = "gu_group_topic";
        public static final String USER_ID = "gu_user_id";
        /**
         * Pure matching table: each user appears at most once per group topic.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + GROUP_TOPIC + " text not null, "
                + USER_ID + " text not null, "
                + "PRIMARY KEY (" + USER_ID + "," + GROUP_TOPIC + "));";
    }

    public static final class UsersTypeTable
    {
        public static final String TABLE_NAME = "userstype";
        public static final String USER_ID = "userstype_id";
        public static final String USER_TYPE = "userstype_type";
        /**
         * A user may hold several types, but each (type, user) pair only once.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + USER_ID + " text not null, "
                + USER_TYPE + " integer not null, "
                + "PRIMARY KEY (" + USER_TYPE + "," + USER_ID + "));";
    }

    public static final class UsersTable
    {
        public static final String TABLE_NAME = "users";
        public static final String ID = "user_id";
        public static final String DISPLAY_NAME = "user_display_name";
        public static final String POSITION = "user_position";
        public static final String DEPARTMENT = "user_department";
        public static final String SITE = "user_site";
        public static final String IMG_TIMESTAMP = "user_img_timestamp";
        public static final String ROLE = "user_role";                        // user's role
        public static final String FORENAME = "user_forename";
        public static final String SURNAME = "user_surname";
        public static final String CUSTOM_FIELDS = "user_custom_fields";
        public static final String STATE= "user_state";

        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text primary key, "
                + DISPLAY_NAME + " text, "
                + POSITION + " text, "
                + DEPARTMENT + " integer, "
                + SITE + " integer, "
                + IMG_TIMESTAMP + " integer, "
                + ROLE + " integer, "
                + FORENAME + " text, "
                + SURNAME + " text, "
                + CUSTOM_FIELDS + " text, "
                + STATE + " integer);";
    }
    // endregion TABLE_STRUCTURE
}
