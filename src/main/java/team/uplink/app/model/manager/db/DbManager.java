package team.uplink.app.model.manager.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.UserIf;

public class DbManager {

    private static final String TAG = "insertUsers";

    private final DatabaseHelper mDbHelper;
    private static DbManager mDbManager;

    private DbManager() {
        // The manager holds the helper for its lifetime. Writes use getWritableDatabase, while
        // reads use getDb.
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Returns the database manager instance. If the instance does not exist, it will be created.
     *
     * @return the database manager instance
     */
    public static DbManager getInstance() {
        // The instance is created on first use and shared afterwards, so all callers go through
        // the same DatabaseHelper.
        if (mDbManager == null) {
            mDbManager = new DbManager();
        }
        return mDbManager;
    }

    /**
     * Clears every data table across the tag, chat, application and data managers as well as this
     * class, all under this manager's lock.
     */
    public synchronized void deleteAllDataTables() {
        DbTagsManager.deleteTagsTable();
        DbTagsManager.deleteTagMatchingTable();
        DbTagsManager.deleteMyTagsTable();
        deleteUsersTable();
        deleteUsersTypeTable();
        deleteGroupsTable();
        deletePeerGroupDetailsTable();
        deleteGroupLastVisitedTable();
        deleteGroupUserAssocTable();
        DbChatsManager.deleteMessagesTables();
        DbChatsManager.deleteMessageTokenTable();
        deleteNewsTable();
        deleteOpinionsTable();
        deletePollOptionsTable();
        deleteVotesTable();
        deletePinboardsTable();
        DbChatsManager.deleteBurpOffersTable();
        DbChatsManager.deleteDeletedMessageIdsTable();
        DbApplicationsManager.deleteApplicationsTable();
        DbApplicationsManager.deleteApplicationStatesTable();
        DbDataManager.deleteDataLastUpdatedTable();
        deleteCustomLinksTable();
    }

    /**
     * Calls deleteAllDataTables, then repeats two of the deletions it already performs.
     */
    public synchronized void deleteAllTables() {
        deleteAllDataTables();
        deleteGroupLastVisitedTable();
        DbChatsManager.deleteMessagesTables();
    }

    /**
     * Synchronized, like the other public methods, so inserts and reads through this instance do
     * not interleave.
     */
    public synchronized void insertUsersIf(final List<UserIf> userIfs) {
        Gson gson = new GsonBuilder().create();

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        // All rows go into one transaction. If any bind or execute throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. An
        // empty list commits nothing.
        database.beginTransaction();
        try {
            for (UserIf userIf : userIfs) {
                // Resets every parameter to NULL so that an index not bound for this row cannot
                // keep the previous row's value.
                statement.clearBindings();
                statement.bindString(1, userIf.getId());
                statement.bindString(2, userIf.getName());
                // Missing position, forename, surname and custom fields are stored as "" rather
                // than NULL. Department, site and role are stored as NULL.
                if (userIf.getPosition() == null) {
                    statement.bindString(3, "");
                } else {
                    statement.bindString(3, userIf.getPosition());
                }
                if (userIf.getDepartment() == null) {
                    // NULL is kept for department because the reader joins user_department to
                    // tags. A NULL produces no match, so the user gets a null department Tag.
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, userIf.getDepartment());
                }
                if (userIf.getSite() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, userIf.getSite());
                }
                statement.bindLong(6, userIf.getImageTimestamp());
                if (userIf.getRole() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, userIf.getRole().getValue());
                }
                if (userIf.getForename() == null) {
                    statement.bindString(8, "");
                } else {
                    statement.bindString(8, userIf.getForename());
                }
                if (userIf.getSurname() == null) {
                    statement.bindString(9, "");
                } else {
                    statement.bindString(9, userIf.getSurname());
                }
                if (userIf.getCustomFieldsJson() == null) {
                    statement.bindString(10, "");
                } else {
                    // The custom fields are serialised to JSON and every double quote is removed
                    // before storing.
                    statement.bindString(10, gson.toJson(userIf.getCustomFieldsJson()).replace("\"", ""));
                }
                if (userIf.getState() == null) {
                    // A missing state is stored as AVAILABLE. getUsers applies the same default
                    // when the column is NULL.
                    statement.bindLong(11, UserState.AVAILABLE.getValue());
                } else {
                    statement.bindLong(11, userIf.getState().getValue());
                }
                statement.execute();
            }
            database.setTransactionSuccessful();
        } finally {
            // Runs on success and on exception, so the transaction is always closed.
            database.endTransaction();
        }
    }

    public synchronized void insertUsers(final List<User> users) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            for (User user : users) {
                // Bind indexes follow INSERT_USERS_QUERY. Index 10 is not bound here, so after
                // clearBindings it is written as NULL.
                statement.clearBindings();
                statement.bindString(1, user.getId());
                statement.bindString(2, user.getName());
                if (user.getPosition() == null) {
                    statement.bindString(3, "");
                } else {
                    statement.bindString(3, user.getPosition());
                }
                if (user.getDepartment() == null) {
                    statement.bindNull(4);
                } else {
                    // Only the Tag id is stored. The rest of the department is recovered by the
                    // join in getUsers.
                    statement.bindString(4, user.getDepartment().getId());
                }
                if (user.getSite() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, user.getSite().getId());
                }
                statement.bindLong(6, user.getImageTimestamp());
                if (user.getRole() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindLong(7, user.getRole().getValue());
                }
                if (user.getForename() == null) {
                    statement.bindString(8, "");
                } else {
                    statement.bindString(8, user.getForename());
                }
                if (user.getSurname() == null) {
                    statement.bindString(9, "");
                } else {
                    statement.bindString(9, user.getSurname());
                }
                if (user.getState() == null) {
                    statement.bindLong(11, UserState.AVAILABLE.getValue());
                } else {
                    statement.bindLong(11, user.getState().getValue());
                }
                statement.execute();
                // Logs each stored display name under the "insertUsers" tag.
                Log.i(TAG, user.getName());
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void insertUser(final User user) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            // This is a single-row version of insertUsers with the same binding rules. It still
            // uses a transaction so that a failing execute leaves nothing written.
            statement.clearBindings();
            statement.bindString(1, user.getId());
            statement.bindString(2, user.getName());
            if (user.getPosition() == null) {
                statement.bindString(3, "");
            } else {
                statement.bindString(3, user.getPosition());
            }
            if (user.getDepartment() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, user.getDepartment().getId());
            }
            if (user.getSite() == null) {
                statement.bindNull(5);
            } else {
                statement.bindString(5, user.getSite().getId());
            }
            statement.bindLong(6, user.getImageTimestamp());
            if (user.getRole() == null) {
                statement.bindNull(7);
            } else {
                statement.bindLong(7, user.getRole().getValue());
            }
            if (user.getForename() == null) {
                statement.bindString(8, "");
            } else {
                statement.bindString(8, user.getForename());
            }
            if (user.getSurname() == null) {
                statement.bindString(9, "");
            } else {
                statement.bindString(9, user.getSurname());
            }
            if (user.getState() == null) {
                statement.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                statement.bindLong(11, user.getState().getValue());
            }
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized void insertUser(final User user, final UserType userType) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, user.getId());
            statement.bindString(2, user.getName());
            if (user.getPosition() == null) {
                statement.bindString(3, "");
            } else {
                statement.bindString(3, user.getPosition());
            }
            if (user.getDepartment() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, user.getDepartment().getId());
            }
            if (user.getSite() == null) {
                statement.bindNull(5);
            } else {
                statement.bindString(5, user.getSite().getId());
            }
            statement.bindLong(6, user.getImageTimestamp());
            if (user.getRole() == null) {
                statement.bindNull(7);
            } else {
                statement.bindLong(7, user.getRole().getValue());
            }
            if (user.getForename() == null) {
                statement.bindString(8, "");
            } else {
                statement.bindString(8, user.getForename());
            }
            if (user.getSurname() == null) {
                statement.bindString(9, "");
            } else {
                statement.bindString(9, user.getSurname());
            }
            if (user.getState() == null) {
                statement.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                statement.bindLong(11, user.getState().getValue());
            }
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // The user type is written after the user transaction has committed, as a separate step. A
        // failure there leaves the user row already stored.
        insertUserType(user.getId(), userType);
    }

    public synchronized void insertUserIf(final UserIf userIf) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, userIf.getId());
            statement.bindString(2, userIf.getName());
            if (userIf.getPosition() == null) {
                statement.bindString(3, "");
            } else {
                statement.bindString(3, userIf.getPosition());
            }
            if (userIf.getDepartment() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, userIf.getDepartment());
            }
            if (userIf.getSite() == null) {
                statement.bindNull(5);
            } else {
                statement.bindString(5, userIf.getSite());
            }
            statement.bindLong(6, userIf.getImageTimestamp());
            if (userIf.getRole() == null) {
                statement.bindNull(7);
            } else {
                statement.bindLong(7, userIf.getRole().getValue());
            }
            if (userIf.getForename() == null) {
                statement.bindString(8, "");
            } else {
                statement.bindString(8, userIf.getForename());
            }
            if (userIf.getSurname() == null) {
                statement.bindString(9, "");
            } else {
                statement.bindString(9, userIf.getSurname());
            }
            if (userIf.getCustomFieldsJson() == null) {
                statement.bindString(10, "");
            } else {
                // This stores the JSON text unchanged, with quotes kept, unlike the batch
                // insertUsersIf path.
                statement.bindString(10, new GsonBuilder().create().toJson(userIf.getCustomFieldsJson()));
            }
            if (userIf.getState() == null) {
                statement.bindLong(11, UserState.AVAILABLE.getValue());
            } else {
                statement.bindLong(11, userIf.getState().getValue());
            }
            statement.execute();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * The query must return columns under the exact names read below, including the d_/s_ tag
     * aliases, userstype_type and user_state. getColumnIndex returns -1 for a missing name. An
     * empty result gives an empty list.
     */
    private synchronized List<User> getUsers(final String query) {
        Cursor cursor = mDbHelper.getDb().rawQuery(query, null);
        List<User> users = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    String name = cursor.getString(cursor.getColumnIndex("user_display_name"));
                    String forename = cursor.getString(cursor.getColumnIndex("user_forename"));
                    String surname = cursor.getString(cursor.getColumnIndex("user_surname"));
                    String position = cursor.getString(cursor.getColumnIndex("user_position"));
                    Tag department = null;
                    // The tag columns come from a LEFT OUTER JOIN, so a NULL d_tags_id means the
                    // user has no department row. The Tag is left null in that case.
                    if (!cursor.isNull(cursor.getColumnIndex("d_tags_id"))) {
                        department = new Tag(
                                cursor.getString(cursor.getColumnIndex("d_tags_id")),
                                cursor.getString(cursor.getColumnIndex("d_tags_name")),
                                cursor.getString(cursor.getColumnIndex("d_tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("d_tags_tag_type")))
                        );
                    }
                    Tag site = null;
                    if (!cursor.isNull(cursor.getColumnIndex("s_tags_id"))) {
                        site = new Tag(
                                cursor.getString(cursor.getColumnIndex("s_tags_id")),
                                cursor.getString(cursor.getColumnIndex("s_tags_name")),
                                cursor.getString(cursor.getColumnIndex("s_tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("s_tags_tag_type")))
                        );
                    }
                    // Users without a userstype row, whose joined columns are NULL, are treated as
                    // USER.
                    UserType userType = UserType.USER;
                    if (!cursor.isNull(cursor.getColumnIndex("userstype_type"))) {
                        userType = UserType.fromInteger(cursor.getInt(cursor.getColumnIndex("userstype_type")));
                    }
                    long imageTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    UserRole role = UserRole.fromInteger(cursor.getInt(cursor.getColumnIndex("user_role")));
                    // A NULL state is read as AVAILABLE, matching the default used when inserting.
                    UserState userState = UserState.AVAILABLE;
                    if (!cursor.isNull(cursor.getColumnIndex("user_state"))) {
                        userState = UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));
                    }

                    users.add(new User(
                            userId, name, position, department, site, userType,
                            imageTimestamp, role, forename, surname, userState
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closed in finally so the cursor is released even if building a User throws.
            cursor.close();
        }
        return users;
    }

    public synchronized List<User> getUsers(final UserRole role) {
        // Department and site both join the same tags table, so aliases d and s keep their columns
        // apart under the names getUsers(String) reads. The ordering is case-insensitive by
        // surname, then forename, then display name.
        return getUsers("SELECT " +
                "user_id, " +
                "user_display_name, " +
                "user_forename, " +
                "user_surname, " +
                "user_position, " +
                "user_department, " +
                "user_site, " +
                "user_state, " +
                "userstype_id, " +
                "userstype_type, " +
                "user_img_timestamp, " +
                "user_role, " +

                "d.tags_id as d_tags_id, " +
                "d.tags_name as d_tags_name, " +
                "d.tags_parent as d_tags_parent, " +
                "d.tags_tag_type as d_tags_tag_type, " +

                "s.tags_id as s_tags_id, " +
                "s.tags_name as s_tags_name, " +
                "s.tags_parent as s_tags_parent, " +
                "s.tags_tag_type as s_tags_tag_type " +

                "FROM users " +
                "LEFT OUTER JOIN userstype ON (userstype_id = user_id) " +
                "LEFT OUTER JOIN tags AS d ON (d_tags_id = user_department) " +
                "LEFT OUTER JOIN tags AS s ON (s_tags_id = user_site) " +
                "WHERE user_role = " + role.getValue() + " " +
                "ORDER BY user_surname COLLATE NOCASE ASC, " +
                "user_forename COLLATE NOCASE ASC, " +
                "user_display_name COLLATE NOCASE ASC;"
        );
    }

    public synchronized List<User> getUsers(final UserType type) {
        StringBuilder query = new StringBuilder();
        // Blocked users must have an explicit userstype row, so an INNER JOIN drops everyone
        // without one.
        if (type == UserType.BLOCKED) {
            query.append(
                    "SELECT " +
                            "user_id, " +
                            "user_display_name, " +
                            "user_forename, " +
                            "user_surname, " +
                            "user_position, " +
                            "user_department, " +
                            "user_state, " +
                            "user_site, " +
                            "userstype_id, " +
                            "userstype_type, " +
                            "user_img_timestamp, " +
                            "user_role, " +
                            "d.tags_id as d_tags_id, " +
                            "d.tags_name as d_tags_name, " +
                            "d.tags_parent as d_tags_parent, " +
                            "d.tags_tag_type as d_tags_tag_type, " +
                            "s.tags_id as s_tags_id, " +
                            "s.tags_name as s_tags_name, " +
                            "s.tags_parent as s_tags_parent, " +
                            "s.tags_tag_type as s_tags_tag_type " +
                            "FROM users " +
                            "INNER JOIN userstype " +
                            "ON (userstype_id = user_id) " +
                            "LEFT OUTER JOIN tags AS d " +
                            "ON (d_tags_id = user_department) " +
                            "LEFT OUTER JOIN tags AS s " +
                            "ON (s_tags_id = user_site) " +
                            "WHERE userstype_type = " + type.getValue() + " " +
                            "ORDER BY user_surname COLLATE NOCASE ASC, " +
                            "user_forename COLLATE NOCASE ASC, " +
                            "user_display_name COLLATE NOCASE ASC;"
            );
        } else {
            // For any other type, users with no userstype row also match through "is null". This
            // agrees with the reader defaulting such users to USER.
            query.append(
                    "SELECT " +
                            "user_id, " +
                            "user_display_name, " +
                            "user_forename, " +
                            "user_surname, " +
                            "user_position, " +
                            "user_department, " +
                            "user_state, " +
                            "user_site, " +
                            "userstype_id, " +
                            "userstype_type, " +
                            "user_img_timestamp, " +
                            "user_role, " +
                            "d.tags_id as d_tags_id, " +
                            "d.tags_name as d_tags_name, " +
                            "d.tags_parent as d_tags_parent, " +
                            "d.tags_tag_type as d_tags_tag_type, " +
                            "s.tags_id as s_tags_id, " +
                            "s.tags_name as s_tags_name, " +
                            "s.tags_parent as s_tags_parent, " +
                            "s.tags_tag_type as s_tags_tag_type " +
                            "FROM users " +
                            "LEFT OUTER JOIN userstype " +
                            "ON (userstype_id = user_id) " +
                            "LEFT OUTER JOIN tags AS d " +
                            "ON (d_tags_id = user_department) " +
                            "LEFT OUTER JOIN tags AS s " +
                            "ON (s_tags_id = user_site) " +
                            "WHERE userstype_type is null " +
                            "OR userstype_type = " + type.getValue() + " " +
                            "ORDER BY user_surname COLLATE NOCASE ASC, " +
                            "user_forename COLLATE NOCASE ASC, " +
                            "user_display_name COLLATE NOCASE ASC;"
            );
        }
        return getUsers(query.toString());
    }

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_PINBOARDS_QUERY = createInsert(
            "pinboards",
            new String[]{
                    "pinboards_id",
                    "pinboards_title"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_NOTES_QUERY = createInsert(
            "notes",
            new String[]{
                    "notes_note_id",
                    "notes_msg_id",
                    "notes_msg_text",
                    "notes_msg_type",
                    "notes_timestamp",
                    "notes_exp_timestamp",
                    "notes_pinboard_id",
                    "notes_user_id",
                    "notes_user_display_name"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_SUGGESTIONS_QUERY = createInsert(
            "suggestions",
            new String[]{
                    "suggestions_topic",
                    "suggestions_title",
                    "suggestions_text",
                    "suggestions_timestamp",
                    "suggestions_state"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_APPLICATIONS_STATES_QUERY = createInsert(
            "appplication_states",
            new String[]{
                    "appplication_states_id",
                    "appplication_states_text"
            }
    );

    /**
     * The column order here defines the bind indexes in every user insert. 1 is user_id, 4 is
     * department, 5 is site, 10 is user_custom_fields and 11 is user_state. Reordering or adding a
     * column means renumbering every bindX call.
     */
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_USERS_QUERY = createInsert(
            "users",
            new String[]{
                    "user_id",
                    "user_display_name",
                    "user_position",
                    "user_department",
                    "user_site",
                    "user_img_timestamp",
                    "user_role",
                    "user_forename",
                    "user_surname",
                    "user_custom_fields",
                    "user_state"
            }
    );

    private static final String INSERT_USERS_TYPE_QUERY = createInsert(
            "userstype",
            new String[]{
                    "userstype_id",
                    "userstype_type"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_GROUPS_QUERY = createInsert(
            "groups",
            new String[]{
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
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_GROUP_LAST_VISITED = createInsert(
            "group_last_visited",
            new String[]{
                    "glv_topic",
                    "glv_last_visited"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_GROUPS_USERS_QUERY = createInsert(
            "gu_matching",
            new String[]{
                    "gu_group_topic",
                    "gu_user_id"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_PEER_GROUP_ADMIN_DETAILS = createInsert(
            "peer_groups_details",
            new String[]{
                    "pgd_id",
                    "pgd_topic",
                    "pgd_owner",
                    "pgd_last_message",
                    "pgd_last_message_username",
                    "pgd_lm_timestamp",
                    "pgd_msg_count"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_NEWS_QUERY = createInsert(
            "news",
            new String[]{
                    "news_topic",
                    "news_title",
                    "news_text",
                    "news_media_type",
                    "news_media_src",
                    "news_media_preview",
                    "news_timestamp",
                    "news_creator",
                    "news_creator_name",
                    "news_type",
                    "news_read_count",
                    "news_comments_count",
                    "news_likes_count",
                    "news_push",
                    "news_board_active",
                    "news_like",
                    "news_confirm_type",
                    "news_confirmed",
                    "news_sticky",
                    "news_media_download_status",
                    "news_attachments"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_OPINIONS_QUERY = createInsert(
            "opinions",
            new String[]{
                    "opinions_topic",
                    "opinions_title",
                    "opinions_text",
                    "opinions_poll_type",
                    "opinions_media_type",
                    "opinions_media_src",
                    "opinions_media_preview",
                    "opinions_creator",
                    "opinions_creator_name",
                    "opinions_timestamp",
                    "opinions_comments_count",
                    "opinions_push",
                    "opinions_board_active"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_POLL_OPTIONS_QUERY = createInsert(
            "poll_options",
            new String[]{
                    "poll_options_topic",
                    "poll_options_id",
                    "poll_options_text",
                    "poll_options_votes"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_VOTES_QUERY = createInsert(
            "votes",
            new String[]{
                    "votes_topic",
                    "votes_option"
            }
    );

    @SuppressWarnings("ConstantConditions")
    static final String INSERT_CUSTOM_LINKS = createInsert(
            "custom_links",
            new String[]{
                    "custom_links_type",
                    "custom_links_title",
                    "custom_links_params",
                    "custom_links_tags",
                    "custom_links_id"
            }
    );

    /**
     * Creates a string SQL 'insert' statement with parameters. Number of statement parameters is
     * equal to the number of columns specified.
     *
     * @param tableName table name where to insert values
     * @param columns   column names where to insert values
     * @return string SQL 'insert' statement
     */
    static String createInsert(final String tableName, final String[] columns) {
        // An empty column list would make the trimming below cut into "(" and produce invalid SQL,
        // so it is rejected together with null arguments.
        if (tableName == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder query = new StringBuilder();
        // With OR REPLACE, a row that conflicts on a unique constraint is deleted and the new row
        // is inserted. The insert methods here therefore work as upserts when the same id arrives
        // again.
        query.append("INSERT OR REPLACE").append(" INTO ").append(tableName).append(" (");
        for (String column : columns) {
            query.append(column).append(" ,");
        }
        // Delete last 2 characters: " ,"
        int length = query.length();
        // Trims the trailing " ," left after the last column, so two columns give "(a ,b" before
        // the closing parenthesis.
        query.delete(length - 2, length);
        query.append(") VALUES( ");
        for (String column : columns) {
            query.append(" ? ,");
        }
        // Delete last 2 characters: " ,"
        length = query.length();
        // Trims the trailing " ," after the last placeholder. For table "t" with columns {a, b}
        // the result is "INSERT OR REPLACE INTO t (a ,b) VALUES(  ? , ?)". There is one "?" per
        // column, in the same order, which fixes the 1-based bind indexes callers use.
        query.delete(length - 2, length);
        query.append(")");
        return query.toString();
    }
}
