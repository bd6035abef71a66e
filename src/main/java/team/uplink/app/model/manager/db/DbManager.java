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
import android.app.SearchManager;
import android.provider.BaseColumns;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.objects.GroupIf;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.mqtt.objects.enums.GroupType;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.mqtt.objects.AdminPeerGroupDetail;
import team.uplink.app.mqtt.objects.PeerGroupIf;
import com.google.gson.reflect.TypeToken;
import java.util.Collections;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import java.util.HashMap;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.enums.CustomLinkType;
import team.uplink.app.model.objects.Note;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.model.objects.enums.SuggestionState;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/* Manager for interaction with local sqlite database
 */
@SuppressWarnings({"WeakerAccess", "JavaDoc", "SqlDialectInspection", "SqlNoDataSourceInspection"})
public class DbManager {

    // Log tag passed to Log.i in insertUsers, which logs the display name of every user it stores.
    private static final String TAG = "insertUsers";

    // Source of every database handle used here. Inserts and the message-count update call
    // getWritableDatabase, while reads and deletes call getDb. It is set once in the constructor
    // and never replaced.
    private final DatabaseHelper mDbHelper;
    // Lazily created shared instance. Almost every instance method is synchronized, so this object
    // is also the lock that makes calls from different threads run one after another.
    private static DbManager mDbManager;

    // Private, so an instance can only come from getInstance. The helper is fetched once here and
    // reused by every later call.
    private DbManager() {
        mDbHelper = DatabaseHelper.getInstance();
    }

    /**
     * Returns the database manager instance. If the instance does not exist, it will be created.
     *
     * @return the database manager instance
     */
    public static DbManager getInstance() {
        // getInstance itself is not synchronized. The first call that finds the field null builds
        // the manager, and later calls return that same object.
        if (mDbManager == null) {
            mDbManager = new DbManager();
        }
        return mDbManager;
    }

    // Empties the content tables by deleting their rows; the tables themselves stay in place. Tag,
    // chat, application and last-update tables are cleared through their own managers, the rest
    // through the delete methods of this class. The deletes run one by one without a shared
    // transaction, so a failure part way leaves the earlier tables already empty.
    public synchronized void deleteAllDataTables() {
        DbTagsManager.deleteTagsTable();
        DbTagsManager.deleteTagMatchingTable();
        DbTagsManager.deleteMyTagsTable();
        // Users and their types live in two tables that are joined at read time. Both are emptied
        // so that no type row is left behind for a user that is gone.
        deleteUsersTable();
        deleteUsersTypeTable();
        deleteGroupsTable();
        deletePeerGroupDetailsTable();
        deleteGroupLastVisitedTable();
        deleteGroupUserAssocTable();
        DbChatsManager.deleteMessagesTables();
        DbChatsManager.deleteMessageTokenTable();
        // The news and opinions deletes also remove the tag-match rows whose topic starts with the
        // prefix in their LIKE pattern.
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

    // Runs deleteAllDataTables and then clears group_last_visited and the message tables a second
    // time. Both are already cleared inside that call, so the end state is the same as
    // deleteAllDataTables alone.
    public synchronized void deleteAllTables() {
        deleteAllDataTables();
        deleteGroupLastVisitedTable();
        DbChatsManager.deleteMessagesTables();
    }

    // Upserts a batch of users received as UserIf objects. One compiled statement is rebound for
    // each user and every row runs in one transaction, so either the whole list is stored or, if
    // any row throws, none of it is. A null position, forename, surname or custom-fields value
    // becomes an empty string. A null department, site or role becomes NULL, and a null state is
    // stored as AVAILABLE.
    public synchronized void insertUsersIf(final List<UserIf> userIfs) {
        // One Gson instance serves the whole batch. Its only job is to turn each user's
        // custom-fields object into text for column 10.
        Gson gson = new GsonBuilder().create();

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Placeholders follow the column array of INSERT_USERS_QUERY: 1 id, 2 display name, 3
        // position, 4 department, 5 site, 6 image timestamp, 7 role, 8 forename, 9 surname, 10
        // custom fields, 11 state. Changing that array means renumbering every bind below.
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            for (UserIf userIf : userIfs) {
                // Resets every parameter to NULL, so a value bound for the previous user cannot
                // leak into a column this iteration leaves unbound.
                statement.clearBindings();
                // Id and name are bound without a null check. bindString throws
                // IllegalArgumentException on null, which ends the loop and rolls back every user
                // of this call.
                statement.bindString(1, userIf.getId());
                statement.bindString(2, userIf.getName());
                // Position is stored as an empty string rather than NULL, so readers get "" for
                // users without one.
                if (userIf.getPosition() == null) {
                    statement.bindString(3, "");
                } else {
                    statement.bindString(3, userIf.getPosition());
                }
                // In the wire object the department and site are already tag ids, the same values
                // the readers join against tags_id. A missing one is stored as NULL, so the join
                // finds no tag.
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
                    // Role is stored as its enum integer value, which the readers turn back with
                    // UserRole.fromInteger.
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
                // Custom fields are serialized to JSON and then every double quote is stripped, so
                // {"team":"a"} is stored as {team:a}. insertUserIf stores the JSON unchanged, so
                // the column can hold either form depending on which method wrote it. queryUsers
                // only ever matches it with LIKE.
                if (userIf.getCustomFieldsJson() == null) {
                    statement.bindString(10, "");
                } else {
                    statement.bindString(10, gson.toJson(userIf.getCustomFieldsJson()).replace("\"", ""));
                }
                // A missing state falls back to AVAILABLE, the same default the readers apply when
                // the column is NULL.
                if (userIf.getState() == null) {
                    statement.bindLong(11, UserState.AVAILABLE.getValue());
                } else {
                    statement.bindLong(11, userIf.getState().getValue());
                }
                // INSERT OR REPLACE means a user whose id already exists is replaced as a whole
                // row, not merged.
                statement.execute();
            }
            // Marks the batch as committed. Without this call endTransaction would roll every user
            // back.
            database.setTransactionSuccessful();
        } finally {
            // Runs even when a bind throws, ending the transaction and releasing the database
            // lock. The rows are committed only if setTransactionSuccessful was reached.
            database.endTransaction();
        }
    }

    // Same upsert for model User objects. Department and site are Tag objects here, so their ids
    // are stored. Placeholder 10 (custom fields) is never bound, so after clearBindings that
    // column is written as NULL for every user in the batch, replacing any earlier value. Each
    // stored display name is logged.
    public synchronized void insertUsers(final List<User> users) {
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = database.compileStatement(INSERT_USERS_QUERY);
        database.beginTransaction();
        try {
            for (User user : users) {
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
                    // Only the tag id is stored. The readers rebuild the tag's name, parent and
                    // type from the tags table through their joins.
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
                // Logged after the row executes but before commit, so a logged name can still be
                // rolled back if a later user in the list fails.
                Log.i(TAG, user.getName());
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Single-user version of insertUsers with the same column mapping, run in its own one-row
    // transaction. Custom fields are again left NULL.
    public synchronized void insertUser(final User user) {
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
    }

    // Stores the user exactly as insertUser(User) does and then records its type. The user row
    // commits in its own transaction before insertUserType opens a second one. If the type insert
    // fails, the user stays stored with no type, and the readers report it as USER.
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
        // Called after endTransaction, outside the first transaction, so the two writes commit
        // separately.
        insertUserType(user.getId(), userType);
    }

    // Single-user version of insertUsersIf. Unlike the batch method, it stores the custom-fields
    // JSON exactly as Gson produces it, quotes included.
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
                // A new Gson is built for this one conversion; the stored text is the plain Gson
                // output.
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

    // Turns every row of a user query into a User. The query must select every column read below
    // under exactly these names (the user_* columns, userstype_type and the d_ and s_ tag
    // aliases), because getColumnIndex returns -1 for a missing name. Callers have already put
    // their values into the SQL text, which is why no selection arguments are passed.
    private synchronized List<User> getUsers(final String query) {
        Cursor cursor = mDbHelper.getDb().rawQuery(query, null);
        List<User> users = new ArrayList<>();
        try {
            // moveToFirst is false for an empty result, which leaves the list empty instead of
            // reading a row that does not exist.
            if (cursor.moveToFirst()) {
                do {
                    String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                    String name = cursor.getString(cursor.getColumnIndex("user_display_name"));
                    String forename = cursor.getString(cursor.getColumnIndex("user_forename"));
                    String surname = cursor.getString(cursor.getColumnIndex("user_surname"));
                    String position = cursor.getString(cursor.getColumnIndex("user_position"));
                    Tag department = null;
                    // A department Tag is built only when the LEFT JOIN found a tags row. A user
                    // whose department id has no matching tag gets null here, just like a user
                    // with no department at all.
                    if (!cursor.isNull(cursor.getColumnIndex("d_tags_id"))) {
                        department = new Tag(
                                cursor.getString(cursor.getColumnIndex("d_tags_id")),
                                cursor.getString(cursor.getColumnIndex("d_tags_name")),
                                cursor.getString(cursor.getColumnIndex("d_tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("d_tags_tag_type")))
                        );
                    }
                    // Same rule for the site, read from the s_ aliases of the second tags join.
                    Tag site = null;
                    if (!cursor.isNull(cursor.getColumnIndex("s_tags_id"))) {
                        site = new Tag(
                                cursor.getString(cursor.getColumnIndex("s_tags_id")),
                                cursor.getString(cursor.getColumnIndex("s_tags_name")),
                                cursor.getString(cursor.getColumnIndex("s_tags_parent")),
                                TagType.fromInteger(cursor.getInt(cursor.getColumnIndex("s_tags_tag_type")))
                        );
                    }
                    // A user with no userstype row is treated as USER.
                    UserType userType = UserType.USER;
                    if (!cursor.isNull(cursor.getColumnIndex("userstype_type"))) {
                        userType = UserType.fromInteger(cursor.getInt(cursor.getColumnIndex("userstype_type")));
                    }
                    long imageTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    UserRole role = UserRole.fromInteger(cursor.getInt(cursor.getColumnIndex("user_role")));
                    // A NULL state maps to AVAILABLE, mirroring the writers' default.
                    UserState userState = UserState.AVAILABLE;
                    if (!cursor.isNull(cursor.getColumnIndex("user_state"))) {
                        userState = UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));
                    }

                    // The constructor takes position before department and site, and forename,
                    // surname and state after role, which differs from the column order of the
                    // users table.
                    users.add(new User(
                            userId, name, position, department, site, userType,
                            imageTimestamp, role, forename, surname, userState
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally keeps the cursor from leaking if a row fails to map.
            cursor.close();
        }
        return users;
    }

    // All users with the given role, ordered by surname, then forename, then display name, each
    // compared without case: "smith" and "Smith" tie, and the forename decides. The role's integer
    // is written into the SQL, so a null role throws before any query runs.
    public synchronized List<User> getUsers(final UserRole role) {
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

    // Users of one type. The query shape depends on the type, because everywhere else in this
    // class a user without a userstype row counts as USER.
    public synchronized List<User> getUsers(final UserType type) {
        StringBuilder query = new StringBuilder();
        // BLOCKED uses an INNER JOIN, so only users that have a userstype row with exactly that
        // type are returned.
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
            // Any other type uses a LEFT JOIN and also accepts users with no type row. Asking for
            // USER therefore returns users whose row says USER as well as users with no row at
            // all; users whose only row has another type are left out.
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
        // Both query shapes select the columns the shared row mapper expects.
        return getUsers(query.toString());
    }

    // Built once when the class loads. Placeholder 1 is the pinboard id and 2 its title. The id is
    // the table's primary key, so storing the same id again replaces the title.
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_PINBOARDS_QUERY = createInsert(
            "pinboards",
            new String[]{
                    "pinboards_id",
                    "pinboards_title"
            }
    );

    // Placeholders in order: note id, message id, message text, message type, timestamp,
    // expiration timestamp, pinboard id, user id, display name. The note id is the primary key, so
    // a note stored again replaces its old row.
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

    // Placeholders: topic, title, text, timestamp, state. The topic is the primary key of the
    // suggestions table.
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

    // Placeholders for appplication_states: 1 id, 2 text. The table name is used exactly as
    // spelled here.
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_APPLICATIONS_STATES_QUERY = createInsert(
            "appplication_states",
            new String[]{
                    "appplication_states_id",
                    "appplication_states_text"
            }
    );

    // Eleven placeholders in the listed order, numbered 1 to 11 by the user inserts. The list
    // covers every column of the users table, so a replaced row takes each column from the new
    // binding or gets NULL.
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

    // Placeholders: 1 user id, 2 type value. The key is the (type, id) pair, so writing the same
    // pair again only replaces it, while a different type for the same id adds a second row.
    private static final String INSERT_USERS_TYPE_QUERY = createInsert(
            "userstype",
            new String[]{
                    "userstype_id",
                    "userstype_type"
            }
    );

    // Fourteen placeholders: 1 topic, 2 title, 3 owner, 4 type, 5 tag id, 6 last message, 7
    // last-message user name, 8 last-message timestamp, 9 message count, 10 image timestamp, 11
    // peer group id, 12 fixed members, 13 muted, 14 custom fields. The group writers bind by these
    // numbers, not by the column order in GroupsTable.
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

    // Placeholders: topic, last-visited time. The topic is the primary key, so the latest write
    // for a topic wins.
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_GROUP_LAST_VISITED = createInsert(
            "group_last_visited",
            new String[]{
                    "glv_topic",
                    "glv_last_visited"
            }
    );

    // Placeholders: group topic, user id. The pair is the primary key, so adding the same member
    // twice replaces the row instead of creating a duplicate.
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_GROUPS_USERS_QUERY = createInsert(
            "gu_matching",
            new String[]{
                    "gu_group_topic",
                    "gu_user_id"
            }
    );

    // Placeholders: peer group id, member topic, owner, last message, last-message user name,
    // last-message timestamp, message count. The member topic is the key, so storing a topic again
    // under another peer group id moves it there.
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

    // Twenty-one placeholders in the listed order. The news writers bind 19 as the sticky flag, 20
    // as the media download status and 21 as the attachments JSON.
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

    // Thirteen placeholders. Creator (8) and creator name (9) come before the timestamp (10) here,
    // while OpinionsTable declares the timestamp first; the binds follow this array, not the
    // CREATE order.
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

    // Placeholders: topic, option id, option text, vote count. The key is (id, topic), so an
    // option stored again for the same opinion replaces its text and count.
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

    // Placeholders: topic, option. Together they form the key, so an opinion can hold several
    // different options but never the same one twice.
    @SuppressWarnings("ConstantConditions")
    static final String INSERT_VOTES_QUERY = createInsert(
            "votes",
            new String[]{
                    "votes_topic",
                    "votes_option"
            }
    );

    // Placeholders: 1 type, 2 title, 3 params, 4 tags, 5 id. Type and title together are the key,
    // so the id is just a stored value and can repeat or be NULL.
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
        // Rejects a missing table name or an empty column list, either of which would produce SQL
        // with nothing to insert into.
        if (tableName == null || columns == null || columns.length == 0) {
            throw new IllegalArgumentException();
        }

        StringBuilder query = new StringBuilder();
        // INSERT OR REPLACE deletes any row with the same primary key before inserting. Columns a
        // caller leaves unbound therefore end up NULL instead of keeping their old values.
        query.append("INSERT OR REPLACE").append(" INTO ").append(tableName).append(" (");
        for (String column : columns) {
            // Every column is followed by " ,", which leaves one extra separator at the end.
            query.append(column).append(" ,");
        }
        // Delete last 2 characters: " ,"
        int length = query.length();
        // For the columns {votes_topic, votes_option} the builder holds "INSERT OR REPLACE INTO
        // votes (votes_topic ,votes_option ," before this delete and ends in "votes_option" after
        // it.
        query.delete(length - 2, length);
        query.append(") VALUES( ");
        for (String column : columns) {
            // One placeholder per column. SQLite numbers them from 1 in column order, which is
            // what the bind indexes in the insert methods depend on.
            query.append(" ? ,");
        }
        // Delete last 2 characters: " ,"
        length = query.length();
        // Trims the trailing " ," after the last placeholder.
        query.delete(length - 2, length);
        query.append(")");
        // For the same two columns the result is "INSERT OR REPLACE INTO votes (votes_topic
        // ,votes_option) VALUES(  ? , ?)".
        return query.toString();
    }

    // Users whose ids are in the list, sorted by surname, forename and display name rather than by
    // list order. Ids with no users row are simply absent from the result.
    public synchronized List<User> getUsers(List<String> usersId) {
        List<User> returnList = new ArrayList<>();

        //empty list, return empty users list
        if(usersId.size() == 0){
            // An empty list returns at once: SQL cannot take an empty IN list, and usersId.get(lo)
            // below would be called with -1.
            return returnList;
        }

        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_state").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");

        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //WHERE USER ID IN THE GIVEN LIST OF IDS
        sb.append(" WHERE ");
        sb.append("user_id").append(" IN (");

        // Index of the last id. The first lo ids are each written followed by "', ", and the last
        // one closes the list with "')".
        int lo = usersId.size() - 1;

        //single quotes are doubled so every id stays inside its literal
        for(int i=0; i<lo; ++i){
            sb.append("'");
            // String.valueOf turns a null id into the text null. For ["a", "o'b"] the clause
            // becomes user_id IN ('a', 'o''b').
            sb.append(String.valueOf(usersId.get(i)).replace("'", "''"));
            sb.append("', ");
        }
        //add last with ')' instead ','
        sb.append("'").append(String.valueOf(usersId.get(lo)).replace("'", "''")).append("')");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        // The shared mapper runs the query, builds the User objects and closes its cursor.
        returnList = getUsers(sb.toString());

        return returnList;
    }

    //NOTA - uso di un cursore fuori da questo oggetto
    //  usare un cursore significa anche la gestione del life cycle
    public synchronized Cursor getUsersCursor(String userId) {

        // Returns a cursor for one user rather than a User. It selects the same columns as
        // getUsers and passes the id as a bound argument. The cursor is returned unmoved, before
        // its first row, and is empty when the id is unknown.
        SQLiteDatabase db = mDbHelper.getDb();

        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_state").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");

        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //WHERE USER ID MATCHES
        sb.append(" WHERE ");
        sb.append("user_id").append(" = ?");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        // String.valueOf keeps rawQuery from receiving a null argument, which it rejects. A null
        // id is searched as the text null.
        return db.rawQuery(sb.toString(), new String[]{String.valueOf(userId)});
    }

    // Every stored user with its type and both tags, in surname, forename and display-name order
    // without case.
    public synchronized List<User> getUsers() {
        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_state").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");

        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        return getUsers(sb.toString());
    }

    // One page of all users. The argument is the number of users to skip, and at most 50 are
    // returned.
    public synchronized List<User> getUsers(int numOfUsersInQuery) {
        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_state").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");

        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //ORDER BY AND PAGE OF 50 USERS STARTING AT THE GIVEN OFFSET
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC");

        // SQLite reads LIMIT a,b as "skip a, take b". An argument of 100 returns the users at
        // sorted positions 101 to 150, and an argument past the end returns an empty list.
        sb.append(" LIMIT ").append(numOfUsersInQuery).append(",50;");

        return getUsers(sb.toString());
    }

    // Members of one group, read from gu_matching. The INNER JOIN with users drops member ids that
    // have no users row, so a member whose profile is not stored does not appear. Called with a
    // group topic for groups and with a peer group id for peer groups.
    private synchronized List<User> getUsersFromGroup(String topic) {
        StringBuilder sb = new StringBuilder();
        //USERS ASSOCIATED WITH GROUPS TABLE
        sb.append("SELECT ");
        sb.append("gu_user_id").append(", ");
        sb.append("gu_group_topic").append(", ");

        //USER TABLE
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_state").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");

        //USERS ASSOCIATED WITH GROUPS <- > USER TABLE
        sb.append(" FROM ").append("gu_matching");
        sb.append(" INNER JOIN ").append("users");
        sb.append(" ON (");
        sb.append("gu_user_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > USER TYPE
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //NOW WHERE GROUPS USING TOPIC
        sb.append(" WHERE ");
        sb.append("gu_group_topic").append(" = '");
        // The topic is written into the SQL with its single quotes doubled, so a topic containing
        // a quote stays one literal.
        sb.append(String.valueOf(topic).replace("'", "''")).append("'");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        return getUsers(sb.toString());
    }


    // Adds membership rows for one topic in one transaction. Rows already stored for the topic are
    // kept. To make this list the complete membership, the topic's rows must first be deleted with
    // deleteGroupUserAssoc(topic).
    public synchronized void insertGroupIfUserAssoc(String topic, List<String> membersIds) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            for(String userId : membersIds){
                statement.clearBindings();

                // A null topic or member id makes bindString throw, which rolls back the whole
                // list.
                statement.bindString(1, topic);
                statement.bindString(2, userId);

                statement.execute();
            }

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    // Same as insertGroupIfUserAssoc, but takes User objects and stores their ids.
    public synchronized void insertGroupUserAssoc(String topic, List<User> members) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            for(User user : members){
                statement.clearBindings();

                statement.bindString(1, topic);
                statement.bindString(2, user.getId());

                statement.execute();
            }

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    // Membership rows for many wire groups in a single transaction. A group whose member list is
    // null is skipped, while an empty list simply adds nothing.
    public synchronized void insertGroupsIfUsersAssoc(List<GroupIf> groups) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {
            for(GroupIf group : groups) {
                String topic = group.getTopic();
                List<String> membersIds = group.getMembers();
                // continue skips only this group; the rest of the batch is still stored.
                if(membersIds == null){
                    continue;
                }
                for (String userId : membersIds) {
                    statement.clearBindings();

                    statement.bindString(1, topic);
                    statement.bindString(2, userId);

                    statement.execute();
                }
            }
            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();

        }

    }

    // Model-object version of insertGroupsIfUsersAssoc, with the same skip rule for a null member
    // list.
    public synchronized void insertGroupsUsersAssoc(List<Group> groups) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            for(Group group : groups){
                String topic = group.getTopic();
                List<User> members = group.getMembers();
                if(members == null){
                    continue;
                }

                for(User user : members){
                    statement.clearBindings();

                    statement.bindString(1, topic);
                    statement.bindString(2, user.getId());

                    statement.execute();
                }
            }

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    // One (topic, member) row in its own transaction; an existing identical row is replaced.
    public synchronized void insertGroupUserAssoc(String topic, String memberId) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            statement.clearBindings();

            statement.bindString(1, topic);
            statement.bindString(2, memberId);

            statement.execute();

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    // Removes every membership row of the topic, so a fresh member list can be stored without
    // leftovers.
    public synchronized void deleteGroupUserAssoc(String topic) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "gu_matching",
                "gu_group_topic" + " = ?",
                new String[]{String.valueOf(topic)}
                );
    }

    // Removes one member from one group; the user's other groups are untouched.
    public synchronized void deleteGroupUserAssoc(String topic, String memberId) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "gu_matching",
                "gu_group_topic" + " = ? AND " +
                "gu_user_id" + " = ?",
                new String[]{String.valueOf(topic), String.valueOf(memberId)}
        );
    }

    // Removes several members from one group with a single DELETE.
    public synchronized void deleteGroupUsersAssoc(String topic, List<String> membersIds) {

        //nothing to delete
        if(membersIds.isEmpty()){
            // Returning on an empty list avoids an empty IN list and a call to membersIds.get(-1).
            return;
        }

        SQLiteDatabase db = mDbHelper.getDb();

        //single quotes are doubled so topic and ids stay inside their literals
        StringBuilder sb = new StringBuilder(
                "gu_group_topic" + " = '" + String.valueOf(topic).replace("'", "''") +
                "' AND " + "gu_user_id" + " IN ("
        );

        // For topic g'1 and ids [a, b] the where clause becomes gu_group_topic = 'g''1' AND
        // gu_user_id IN ('a', 'b');
        int lo = membersIds.size() - 1;

        for(int i=0; i<lo; ++i){
            sb.append("'");
            sb.append(String.valueOf(membersIds.get(i)).replace("'", "''"));
            sb.append("', ");
        }
        //add last with ')' instead ','
        sb.append("'").append(String.valueOf(membersIds.get(lo)).replace("'", "''")).append("');");

        // Every value is already written into the clause and quoted, so no where arguments are
        // passed.
        db.delete(
                "gu_matching",
                sb.toString(),
                null
        );
    }


    // Empties the membership table; called from deleteAllDataTables.
    private synchronized void deleteGroupUserAssocTable() {

        mDbHelper.getDb().delete(
                "gu_matching",
                null,
                null
        );
    }

    // Records a type for a user. The key is (type, id), so storing USER and later BLOCKED for one
    // id leaves both rows, and the readers that LEFT JOIN userstype without a type filter then
    // return that user once per row. To change a user's type, deleteUserType must run first.
    public synchronized void insertUserType(String id, UserType type) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_USERS_TYPE_QUERY);

        db.beginTransaction();
        try {

            statement.clearBindings();

            statement.bindString(1, id);
            statement.bindLong(2, type.getValue());

            statement.execute();

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    // Removes every type row of the user, after which the readers treat it as USER.
    public synchronized void deleteUserType(String id) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "userstype",
                "userstype_id" + " = ?",
                new String[]{String.valueOf(id)}
        );
    }

    // Empties userstype; called from deleteAllDataTables.
    private synchronized void deleteUsersTypeTable() {

        mDbHelper.getDb().delete(
                "userstype",
                null,
                null
        );
    }


    // Searches users by text over the fields configured in CompanySettings.USER_SEARCH_FIELDS,
    // optionally restricted to one role, and orders them by display name without case. The text is
    // written into the SQL with its single quotes doubled; percent and underscore in it are not
    // escaped and act as LIKE wildcards.
    public synchronized List<User> queryUsers(UserRole role, String queryString) {
        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");

        sb.append("user_custom_fields").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_state").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");


        //USER < - > DEPARTMENT
        sb.append(" FROM ").append("users");
        // Like the other user queries, this one joins userstype, so its rows carry the userstype
        // columns.
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //WHERE THE SEARCH TEXT MATCHES THE CONFIGURED SEARCH FIELDS
        sb.append(" WHERE ");

        //single quotes are doubled so the search text stays inside the literal
        String escapedQuery = String.valueOf(queryString).replace("'", "''");

        // With one configured field only the display name is matched, and no parentheses are
        // needed. Entry 0 of the array is never read: the display name is always the first
        // alternative, and entries from index 1 on add further OR alternatives.
        if(CompanySettings.USER_SEARCH_FIELDS.length == 1){
            sb.append("user_display_name").append(" LIKE '%").append(escapedQuery).append("%' ");
        }
        else{
            sb.append("(");
            sb.append("user_display_name").append(" LIKE '%").append(escapedQuery).append("%' ");
            for(int i=1; i< CompanySettings.USER_SEARCH_FIELDS.length; ++i){
                sb.append(" OR ");

                // Codes map to columns: n display name, p position, d department tag name, x site
                // tag name, z custom fields. With fields {n, p} and the text ann, the clause is
                // (user_display_name LIKE '%ann%' OR user_position LIKE '%ann%'), apart from
                // spacing.
                switch (CompanySettings.USER_SEARCH_FIELDS[i]){

                    case "n":
                        sb.append("user_display_name");
                        break;
                    case "p":
                        sb.append("user_position");
                        break;
                    case "d":
                        sb.append("d_tags_name");
                        break;
                    case "x":
                        sb.append("s_tags_name");
                        break;
                    case "z":
                        sb.append("user_custom_fields");
                        break;
                }

                sb.append(" LIKE '%").append(escapedQuery).append("%' ");
            }

            sb.append(")");
        }

        // The role test comes after the closing parenthesis, so it restricts every OR alternative;
        // without the parentheses it would attach only to the last LIKE.
        if(role != null) {
            sb.append(" AND ");
            sb.append("user_role").append(" = ");
            sb.append(role.getValue());
        }
        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        // Sorted by display name only, unlike the other user lists.
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        return getUsers(sb.toString());
    }

    //NOTA - uso di un cursore fuori da questo oggetto
    //  usare un cursore significa anche la gestione del life cycle
    public synchronized Cursor queryUsersCursor(String queryString) {
        // Search-suggestion cursor for user names. Columns are renamed to _id and to the
        // intent-data-id and text-1 names from SearchManager, the names suggestion adapters read.
        // _id holds the user id, both other renamed columns carry the display name, and the
        // position follows as a fourth column.
        SQLiteDatabase db = mDbHelper.getDb();
        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id");
        sb.append(" as ").append(BaseColumns._ID).append(" , ");
        sb.append("user_display_name");
        sb.append(" as ").append(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        sb.append(" , ");
        sb.append("user_display_name");
        sb.append(" as ").append(SearchManager.SUGGEST_COLUMN_TEXT_1).append(" , ");
        sb.append("user_position");

        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //WHERE DISPLAY NAME CONTAINS THE SEARCH TEXT
        sb.append(" WHERE ");

        sb.append("user_display_name").append(" LIKE ? ");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        // The % wildcards are added to the bound argument, so the text needs no quoting, but % and
        // _ typed by the user still match as wildcards.
        Cursor returnCursor = db.rawQuery(sb.toString(), new String[]{"%" + queryString + "%"});

        if(returnCursor == null){
            return null;
        }
        // An empty result is closed and reported as null, so callers get either null or a cursor
        // already on its first row. Reading it with a while(moveToNext) loop would skip that first
        // user.
        if(!returnCursor.moveToFirst()){
            returnCursor.close();
            return null;
        }

        return returnCursor;
    }

    // One user by id, or null when no row matches. It builds the same User as the shared mapper,
    // with the same defaults for missing tags, type and state, but binds the id as an argument.
    public synchronized User getUser(String userId) {

        SQLiteDatabase db = mDbHelper.getDb();

        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id").append(", ");
        sb.append("user_display_name").append(", ");
        sb.append("user_forename").append(", ");
        sb.append("user_surname").append(", ");
        sb.append("user_position").append(", ");
        sb.append("user_department").append(", ");
        sb.append("user_site").append(", ");
        sb.append("user_state").append(", ");

        //TYPES TABLE
        sb.append("userstype_id").append(", ");
        sb.append("userstype_type").append(", ");

        sb.append("user_img_timestamp").append(", ");
        sb.append("user_role").append(", ");

        //DEPARTMENT TAG ALIAS
        sb.append("d.");
        sb.append("tags_id").append(" as ");
        sb.append("d_tags_id").append(", ");

        sb.append("d.");
        sb.append("tags_name").append(" as ");
        sb.append("d_tags_name").append(", ");

        sb.append("d.");
        sb.append("tags_parent").append(" as ");
        sb.append("d_tags_parent").append(", ");

        sb.append("d.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("d_tags_tag_type").append(", ");

        //SITE TAG ALIAS
        sb.append("s.");
        sb.append("tags_id").append(" as ");
        sb.append("s_tags_id").append(", ");

        sb.append("s.");
        sb.append("tags_name").append(" as ");
        sb.append("s_tags_name").append(", ");

        sb.append("s.");
        sb.append("tags_parent").append(" as ");
        sb.append("s_tags_parent").append(", ");

        sb.append("s.");
        sb.append("tags_tag_type").append(" as ");
        sb.append("s_tags_tag_type");


        //USER < - > USER TYPE
        sb.append(" FROM ").append("users");
        sb.append(" LEFT OUTER JOIN ").append("userstype");
        sb.append(" ON (");
        sb.append("userstype_id").append(" = ");
        sb.append("user_id").append(")");

        //USER < - > DEPARTMENT
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS d");
        sb.append(" ON (d_").append("tags_id").append(" = ");
        sb.append("user_department").append(")");

        //USER < -> SITE
        sb.append(" LEFT OUTER JOIN ").append("tags").append(" AS s");
        sb.append(" ON (s_").append("tags_id").append(" = ");
        sb.append("user_site").append(")");

        //WHERE USER ID MATCHES
        sb.append(" WHERE ");
        sb.append("user_id").append(" = ?");

        User returnUser = null;
        String id, displayName, name, surname, position, departmentId, departmentName, departmentParent,
                siteId, siteName, siteParent;

        Tag department, site;
        UserType userType;
        UserRole userRole;
        UserState userState;

        long imgTimestamp;

        Cursor cursor = db.rawQuery(sb.toString(), new String[]{String.valueOf(userId)});
        try {
            // Only the first row is read. user_id is the primary key, but a user with several
            // userstype rows produces several joined rows.
            if (cursor.moveToFirst()) {

                id = cursor.getString(cursor.getColumnIndex("user_id"));
                displayName = cursor.getString(cursor.getColumnIndex("user_display_name"));
                name = cursor.getString(cursor.getColumnIndex("user_forename"));
                surname = cursor.getString(cursor.getColumnIndex("user_surname"));
                position = cursor.getString(cursor.getColumnIndex("user_position"));

                if(!cursor.isNull(cursor.getColumnIndex("d_tags_id"))) {

                    departmentId = cursor.getString(cursor.getColumnIndex("d_tags_id"));
                    departmentName = cursor.getString(cursor.getColumnIndex("d_tags_name"));
                    departmentParent = cursor.getString(cursor.getColumnIndex("d_tags_parent"));

                    department = new Tag(departmentId, departmentName, departmentParent,
                            TagType.fromInteger(cursor.getInt(
                                    cursor.getColumnIndex("d_tags_tag_type"))
                            )
                    );
                }
                else{
                    department = null;
                }

                if(!cursor.isNull(cursor.getColumnIndex("s_tags_id"))) {

                    siteId = cursor.getString(cursor.getColumnIndex("s_tags_id"));
                    siteName = cursor.getString(cursor.getColumnIndex("s_tags_name"));
                    siteParent = cursor.getString(cursor.getColumnIndex("s_tags_parent"));

                    site = new Tag(siteId, siteName, siteParent,
                            TagType.fromInteger(cursor.getInt(
                                    cursor.getColumnIndex("s_tags_tag_type"))
                            )
                    );
                }
                else{
                    site = null;
                }

                // No userstype row reads as USER, as in the shared mapper.
                if(!cursor.isNull(cursor.getColumnIndex("userstype_type"))) {

                    userType = UserType.fromInteger(cursor.getInt(cursor.getColumnIndex("userstype_type")));
                }
                else{
                    userType = UserType.USER;
                }

                imgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                userRole = UserRole.fromInteger(cursor.getInt(cursor.getColumnIndex("user_role")));

                if(!cursor.isNull(cursor.getColumnIndex("user_state"))) {

                    userState = UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));
                }
                else{
                    userState = UserState.AVAILABLE;
                }

                // Constructor order: id, display name, position, department, site, type, image
                // timestamp, role, forename, surname, state.
                returnUser = new User(id, displayName, position, department, site, userType, imgTimestamp, userRole, name, surname, userState);
            }
        } finally {
            cursor.close();
        }

        return returnUser;
    }

    // Deletes the user and every group membership it had. Its userstype rows are not touched here.
    public synchronized void deleteUser(String userId) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "users",
                "user_id" + " = ?",
                new String[]{String.valueOf(userId)}
        );

        // The second delete is a separate statement outside any transaction, so a failure between
        // the two leaves membership rows for a user that is gone.
        db.delete(
                "gu_matching",
                "gu_user_id" + " = ?",
                new String[]{String.valueOf(userId)}
        );
    }

    // Empties users; the userstype table is cleared separately by deleteUsersTypeTable.
    private synchronized void deleteUsersTable() {

        mDbHelper.getDb().delete(
                "users",
                null,
                null
        );
    }

    //region Insert operations: Create

    public synchronized void insertGroupsIf(List<GroupIf> groups) {
        // Upserts wire groups in one transaction. Placeholders 6, 7, 8 and 11 (last message, its
        // user name, its timestamp and the peer group id) are never bound, so a group replaced
        // through this method loses any stored last message and peer group id. A null title
        // becomes an empty string; a null owner, tag, fixed-members list or custom-fields value
        // becomes NULL.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement insertStatement = db.compileStatement(INSERT_GROUPS_QUERY);

        db.beginTransaction();

        // One Gson for the batch's custom-fields JSON.
        Gson gson = new GsonBuilder().create();
        try {
            for(GroupIf group : groups) {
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

                // The group type is read without a null check, so a null type throws and rolls the
                // batch back.
                insertStatement.bindLong(4, group.getGroupType().getValue());
                if (group.getTag() == null)
                    insertStatement.bindNull(5);
                else {
                    // The wire tag is already the tag id that the readers join against tags_id.
                    insertStatement.bindString(5, group.getTag());
                }

                insertStatement.bindLong(9, group.getMessageCount());
                insertStatement.bindLong(10, group.getImageTimestamp());

                if (group.getFixedMembers() == null) {
                    insertStatement.bindNull(12);
                } else {
                    // Fixed members are stored as Gson JSON text; the Group model keeps this
                    // column as a plain string.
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
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Model-object version of insertGroupsIf, with the same unbound placeholders 6, 7, 8 and 11.
    // The tag is stored as Tag.getId(), and fixed members, already a string in Group, are stored
    // as given.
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
                    // A tag with a null id makes bindString throw and rolls the batch back;
                    // insertGroup(Group) binds NULL in that case instead.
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

    // Upserts one wire group, this time including the last message, its user name and its
    // timestamp; only the peer group id (11) stays NULL.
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

            // Null last-message strings are replaced by empty strings on the passed object itself,
            // so the caller sees the change.
            if (group.getLastMessage() == null)
                group.setLastMessage("");
            insertStatement.bindString(6, group.getLastMessage());

            if (group.getLastMessageUsername() == null)
                group.setLastMessageUsername("");
            insertStatement.bindString(7, group.getLastMessageUsername());

            // Timestamp and counters are bound as given, with no null handling.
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

    // Upserts one model group. Unlike the GroupIf version, a null last message is stored as NULL,
    // while a null last-message user name is set to an empty string on the object and stored.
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

            // The tag id is stored only when both the tag and its id are present; otherwise NULL
            // leaves the group untagged.
            if (group.getTag() != null && group.getTag().getId() != null) {
                insertStatement.bindString(5, group.getTag().getId());
            } else
                insertStatement.bindNull(5);

            // NULL here reads back as a null last message in getGroups and getGroup.
            if (group.getLastMessage() == null)
                insertStatement.bindNull(6);
            else
                insertStatement.bindString(6, group.getLastMessage());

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
        // Maps the rows of a SELECT * over groups LEFT JOIN tags into Group objects. The query
        // must return the group_* and tags_* columns; members are filled in after the cursor is
        // closed.
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        List<Group> groups = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                // One parser is reused for every row's custom fields.
                JsonParser jsonParser = new JsonParser();
                do {
                    String topic = cursor.getString(cursor.getColumnIndex("group_topic"));
                    String title = cursor.getString(cursor.getColumnIndex("group_title"));

                    String ownerId = cursor.getString(cursor.getColumnIndex("group_owner"));
                    GroupType groupType = GroupType.fromInteger(cursor.getInt(cursor.getColumnIndex("group_type")));
                    Tag tag;
                    // group_tag decides whether a tag exists. The Tag is then built from the
                    // joined tags_* columns, which are NULL when no tags row has that id.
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

                    // Muted only when the column holds exactly 1; NULL counts as not muted.
                    boolean muted = !cursor.isNull(cursor.getColumnIndex("group_muted")) &&
                            cursor.getInt(cursor.getColumnIndex("group_muted")) == 1; // SQLite stores boolean as number
                    JsonObject customFields;
                    // NULL custom fields become an empty object. Stored text that is not a JSON
                    // object makes getAsJsonObject throw IllegalStateException.
                    if (cursor.isNull(cursor.getColumnIndex("group_custom_fields"))) {
                        customFields = new JsonObject();
                    } else {
                        customFields = jsonParser.parse(
                                cursor.getString(cursor.getColumnIndex("group_custom_fields")))
                                .getAsJsonObject();
                    }
                    // Members start as an empty list and are replaced after the cursor is closed.
                    groups.add(new Group(topic, title, new ArrayList<>(), ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                            messageCount, imageTimestamp, fixedMembers, muted, customFields));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        // Runs one getUsersFromGroup query per group, and only after the outer cursor is closed;
        // ten groups cost ten extra queries.
        for(Group group : groups) {
            group.setMembers(getUsersFromGroup(group.getTopic()));
        }

        return groups;
    }

    // Peer-group version of getGroups. It reads the same columns plus group_pg_id and builds
    // PeerGroup objects; fixed members are not read.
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
            // Members are looked up under the peer group id, not under the group's topic.
            group.setMembers(getUsersFromGroup(group.getPeerGroupId()));
        }

        return groups;
    }

    // Sets a group's stored message count. Unlike its neighbours it is not synchronized. Returns
    // false when no groups row has that topic; nothing is inserted in that case.
    public boolean updateGroupMessageCount(String topic, int count) {
        SQLiteDatabase sqLiteDatabase = mDbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("group_msg_count", count);

        return sqLiteDatabase.update("groups", cv,
                "group_topic" + "=?", new String[]{topic}) > 0;
    }

    // Adds up group_msg_count over every stored group in SQL and returns the value of the first
    // result column.
    public synchronized int getGroupNotificationSum() {
        SQLiteDatabase db = mDbHelper.getDb();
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

    // Counts the rows of comm_msg whose comm_msg_topic equals the topic, independent of the
    // group_msg_count stored in groups. sqlEscapeString wraps the topic in single quotes and
    // doubles any quote inside it.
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

    // Reads only group_topic from any query that selects it, keeping the query's order.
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
        // Every group, newest last message first, with members attached by getGroups.
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append("groups")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" ON (").append("tags_id").append(" = ").append("group_tag").append(")")
                .append(" ORDER BY ").append("group_lm_timestamp")
                .append(" DESC");
        return getGroups(query.toString());
    }

    // Groups of one type; the type's integer is written into the SQL.
    public synchronized List<Group> getGroups(GroupType groupType) {
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_type = " +
         groupType.getValue() + " ORDER BY group_lm_timestamp DESC";
        return getGroups(query);
    }

    // Groups of type PEER that carry a peer group id, newest activity first.
    public synchronized List<PeerGroup> getAdminPeerGroups() {
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_type = " +
                GroupType.PEER.getValue() + " AND group_pg_id IS NOT NULL ORDER BY group_lm_timestamp DESC";
        return getPeerGroups(query);
    }

    /**
     * Query groups by name (group_title)
     * */
    public synchronized List<Group> queryGroups(String groupName) {
        // Groups whose title contains the text. The whole pattern, wildcards included, goes
        // through sqlEscapeString, so quotes in the text stay inside the literal. SQLite's LIKE
        // ignores case for ASCII letters.
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_title LIKE "
                + DatabaseUtils.sqlEscapeString("%" + groupName + "%") + "  ORDER BY group_lm_timestamp DESC";
        return getGroups(query);
    }

    // Groups linked to one tag id. There is no ORDER BY, so the order is whatever SQLite returns.
    public synchronized List<Group> getGroupsWithTag(String tag) {
        String query = "SELECT * FROM groups LEFT OUTER JOIN tags ON (tags_id = group_tag) WHERE group_tag = "
                + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        return getGroups(query);
    }

    // Topics of every group in the same newest-first order as getGroups(), without building Group
    // objects or loading members.
    public synchronized ArrayList<String> getGroupTopics() {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ").append("groups")
                .append(" LEFT OUTER JOIN ").append("tags")
                .append(" ON (").append("tags_id").append(" = ").append("group_tag").append(")")
                .append(" ORDER BY ").append("group_lm_timestamp")
                .append(" DESC");
        return getGroupTopics(query.toString());
    }

    // Reads topics only, so no tags join is needed.
    public synchronized List<String> getGroupTopicsWithTag(String tag) {
        String query = "SELECT * FROM groups WHERE group_tag = " + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
        return getGroupTopics(query);
    }

    // One group by topic with its members, or null when the topic is unknown.
    public synchronized Group getGroup(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM groups" +
                " LEFT OUTER JOIN tags ON (tags_id = group_tag)" +
                " WHERE group_topic = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)), null);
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
                // Fallback values for a missing row. The title stays null, which is what the check
                // below tests.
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

        // The writers in this class store an empty title instead of NULL, so a null title here
        // means no row was found.
        if (title == null) {
            return null;
        }

        // Members are loaded after the cursor is closed.
        List<User> members = getUsersFromGroup(topic);
        return new Group(topic, title, members, ownerId, groupType, tag, lastMessage, lastMessageUsername, lastMessageTimestamp,
                messageCount, imageTimestamp, fixedMembers, muted, customFields);
    }
    //endregion

    //region Delete operations: Delete
    public synchronized void deleteGroup(String topic, boolean deleteMessages) {
        // Removes a group and its memberships, and on request its messages. The group is read
        // before anything is deleted, because the tag check at the end needs the stored row.
        Group group = getGroup(topic);

        SQLiteDatabase db = mDbHelper.getDb();
        // The escaped topic is built once and reused for both deletes.
        String escapedTopic = DatabaseUtils.sqlEscapeString(String.valueOf(topic));
        // delete from groups table
        db.delete("groups", "group_topic" + " = " + escapedTopic, null);
        // delete from users reference table
        db.delete("gu_matching", "gu_group_topic" + " = " + escapedTopic, null);
        // delete messages
        if (deleteMessages)
            DbChatsManager.deleteMessages(topic);
        // delete from tags reference table
        if (group != null && group.getTag() != null)
            DbTagsManager.deleteTagMatching(topic, null);
    }

    public synchronized void deleteGroupsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("groups", null, null);
    }
    //endregion

    //region Group last visited: Create, Read

    public synchronized void insertGroupLastVisited(String topic, long lastVisited) {
        // Stores when a group was last visited: one row per topic, replaced on each call.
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

    // Last-visited time of a topic, or 0 when none has been stored.
    public synchronized long getGroupLastVisited(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery("SELECT * FROM " +
                "group_last_visited" +
                " WHERE " + "glv_topic" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)) + ";", null);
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
        // Removes only the last-visited row of the given topic; the no-argument overload empties
        // the whole table.
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("group_last_visited", "glv_topic" + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(topic)), null);
    }

    // Empties group_last_visited; used by deleteAllDataTables and deleteAllTables.
    private synchronized void deleteGroupLastVisitedTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("group_last_visited", null, null);
    }
    //endregion

    // Insert queries

    synchronized public void insertAdminPeerGroupIf(PeerGroupIf pg) {
        // Stores a wire peer group as a groups row, with its peer group id in column 11. Fixed
        // members (12) and custom fields (14) are not bound and end up NULL. Null last-message
        // strings are replaced with empty strings on the passed object.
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
            if (pg.getTag() == null) {
                sqLiteStatement.bindNull(5);
            } else {
                sqLiteStatement.bindString(5, pg.getTag());
            }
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
            sqLiteStatement.bindLong(13, pg.isMuted() ? 1 : 0);
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Model version of insertAdminPeerGroupIf, with the same columns left NULL.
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
            // The tag column gets the tag's id, or NULL when either the tag or its id is missing.
            if (pg.getTag() == null || pg.getTag().getId() == null) {
                sqLiteStatement.bindNull(5);
            } else {
                sqLiteStatement.bindString(5, pg.getTag().getId());
            }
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
            sqLiteStatement.bindLong(13, pg.isMuted() ? 1 : 0);
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Rebuilds a peer group from the groups row whose group_pg_id matches; only the first such row
    // is read. Returns null when there is none.
    synchronized public PeerGroup getAdminPeerGroup(String peerGroupId) {
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM groups"
                + " LEFT OUTER JOIN tags ON (tags_id = "
                + "group_tag) WHERE group_pg_id = ?;", new String[]{String.valueOf(peerGroupId)});

        // Defaults used when no row is found; a null title below means not found.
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

        // No row was found, so no PeerGroup is built and no member query runs.
        if (groupTitle == null) return null;

        // Members are stored in gu_matching under the peer group id.
        List<User> peerGroupFixedMembers = getUsersFromGroup(peerGroupId);

        // The peer group id is passed twice, as id and as topic; the row's own group_topic is not
        // read.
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

    // Finds the peer group a member topic belongs to: first its pgd_id from peer_groups_details,
    // then getAdminPeerGroup. Returns null when the topic has no detail row or the peer group is
    // not stored.
    synchronized public PeerGroup getPeerGroupFromDetailTopic(String memberTopic) {
        PeerGroup results = null;
        Cursor cursor = mDbHelper.getDb().rawQuery("SELECT * FROM peer_groups_details"
                + " WHERE pgd_topic = ?;", new String[]{String.valueOf(memberTopic)});

        String peerGroupId = null;

        try {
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

    // Deletes a stored peer group, and does nothing unless getAdminPeerGroup finds it.
    synchronized public void deleteAdminPeerGroup(String peerGroupId) {
        PeerGroup pg = getAdminPeerGroup(peerGroupId);
        if (pg == null) return;

        List<AdminPeerGroupDetail> peerDetails = getAdminPeerGroupDetails(peerGroupId);
        for (AdminPeerGroupDetail ad : peerDetails) {
            // For member topics owned by someone other than the current user, messages and tag
            // links are removed too; topics owned by the current user keep theirs.
            if (!MyUserManager.getInstance().isMyUserId(ad.getOwnerId())) {
                DbChatsManager.deleteMessages(ad.getTopic());
                DbTagsManager.deleteTagMatching(ad.getTopic(), null);
            }
        }

        SQLiteDatabase db = mDbHelper.getDb();
        // Then the groups rows carrying this peer group id and all its detail rows are removed.
        // Membership rows stored under the peer group id are not deleted here.
        db.delete("groups", "group_pg_id = ?", new String[]{String.valueOf(peerGroupId)});
        db.delete("peer_groups_details", "pgd_id = ?", new String[]{String.valueOf(peerGroupId)});
    }

    // Upserts the member topics of a peer group in one transaction. Topic and owner are bound
    // without a check and must be non-null. Null last-message strings are set to empty strings on
    // each passed detail.
    synchronized public void insertAdminPeerGroupDetails(String peerGroupId, List<AdminPeerGroupDetail> peerDetails) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_PEER_GROUP_ADMIN_DETAILS);
        db.beginTransaction();

        try {
            for (AdminPeerGroupDetail gd : peerDetails) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, peerGroupId);
                sqLiteStatement.bindString(2, gd.getTopic());
                sqLiteStatement.bindString(3, gd.getOwnerId());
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

    // Single-detail version of insertAdminPeerGroupDetails, with the same defaults.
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

    // Every detail row of a peer group, in the order SQLite returns them.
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

    // Detail rows of a peer group restricted to some owners, with the owner ids passed as bound
    // arguments. Not synchronized. The list must not be empty, or ownerIds.get(-1) throws
    // IndexOutOfBoundsException.
    public List<AdminPeerGroupDetail> getAdminPeerGroupDetails(String peerGroupId, List<String> ownerIds) {
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        sb   .append("SELECT * FROM ")
                .append("peer_groups_details")
                .append(" WHERE ")
                .append("pgd_owner")
                .append(" IN (");
        
        // Writes one "?, " per owner except the last. Owners [a, b, c] give pgd_owner IN (?, ?, ?)
        // AND pgd_id = ? with the arguments a, b, c and then the peer group id.
        for (int i = 0, s = ownerIds.size() - 1; i < s; i++) {
            sb.append("?, ");
            args.add(String.valueOf(ownerIds.get(i)));
        }

        // The last owner id takes the closing placeholder, and the peer group id is appended after
        // it to match the final ?.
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

    // Detail of one member topic, or null when it has none.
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
    
    // Builds entries for a peer group's member list: each detail row joined with the owner's users
    // row, the member topic's groups row and that group's tag. Ordered by last-message time,
    // newest first, then by owner surname and forename.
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
                    // The group_* columns are NULL when the member topic has no groups row, since
                    // the join is LEFT OUTER.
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
                    // The last-message fields and count come from the detail row, not from the
                    // groups row.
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
                    // A NULL user state reads as AVAILABLE, as in the other user readers.
                    UserState state = cursor.isNull(cursor.getColumnIndex("user_state")) ? 
                        UserState.AVAILABLE : UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));

                    // The Group has no members or fixed members and is not muted. The User has no
                    // department or site and is typed USER, because those joins are not made here.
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

    // pgd_id of the peer group a member topic belongs to, or null.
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
            // Owner of the member topic, or null when the topic has no detail row.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("pgd_owner")) : null;
        } finally {
            cursor.close();
        }
    }

    // All member topics of a peer group.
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

    // Removes one member topic's detail row.
    synchronized public void deletePeerGroupAdminDetail(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", "pgd_topic = ?", new String[]{String.valueOf(topic)});
    }

    // Removes every detail row of a peer group.
    synchronized public void deletePeerGroupAdminDetails(String peerGroupId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", "pgd_id = ?", new String[]{String.valueOf(peerGroupId)});
    }

    // Empties peer_groups_details; called from deleteAllDataTables.
    synchronized public void deletePeerGroupDetailsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("peer_groups_details", null, null);
    }

    // Returns the stored counter and stores it decremented for the next call
    synchronized static String getMessagesCount() {
        // Hands out descending counter values stored in the default SharedPreferences. Starting
        // from the default -2, successive calls return "-2", "-3", "-4". apply updates the
        // in-memory preferences at once and writes to disk later. static synchronized locks the
        // class, not the instance, so it does not exclude the instance methods.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        long messagesCount = sharedPrefs.getLong("msg_count", -2L);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("msg_count", messagesCount - 1L);
        editor.apply();

        return Long.toString(messagesCount);
    }

    // Returns the stored counter and stores it incremented for the next call
    synchronized private String getTempMediaMessagesCount() {
        // Ascending counterpart stored under a separate key: from the default 1, successive calls
        // return "1", "2", "3".
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        long tempMessagesCount = sharedPrefs.getLong("temp_media_msg_count", 1L);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putLong("temp_media_msg_count", tempMessagesCount + 1L);
        editor.apply();

        return Long.toString(tempMessagesCount);
    }

    // Upserts a list of wire news in one transaction, then stores each item's tag links. Null text
    // becomes an empty string. A missing confirmation type becomes NONE and a missing download
    // status NOT_DOWNLOADED, both set on the passed objects.
    public synchronized void insertNewsListIf(List<NewsIf> newsIfList) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_NEWS_QUERY);
        db.beginTransaction();
        Gson gson = new GsonBuilder().create();

        try {
            for (NewsIf newsIf : newsIfList) {
                stmt.clearBindings();
                stmt.bindString(1, newsIf.getTopic());
                stmt.bindString(2, newsIf.getTitle());
                if (newsIf.getText() == null) {
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, newsIf.getText());
                }

                // When media is present, its type, source and preview must all be non-null,
                // because bindString and bindBlob reject null. Without media all three columns are
                // NULL, which the readers take as no media.
                if (newsIf.getMedia() != null) {
                    stmt.bindLong(4, newsIf.getMedia().getType().getValue());
                    stmt.bindString(5, newsIf.getMedia().getSrc());
                    stmt.bindBlob(6, newsIf.getMedia().getPreview());
                } else {
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                }
                stmt.bindLong(7, newsIf.getTimestamp());
                stmt.bindString(8, newsIf.getCreator());
                stmt.bindString(9, newsIf.getCreatorName());
                stmt.bindLong(10, newsIf.getType().getValue());
                stmt.bindLong(11, newsIf.getReadCount());
                stmt.bindLong(12, newsIf.getCommentsCount());
                stmt.bindLong(13, newsIf.getLikesCount());
                // Booleans are stored as 1 or 0 and read back by comparing with 1.
                stmt.bindLong(14, newsIf.isPush() ? 1 : 0);
                stmt.bindLong(15, newsIf.isBoardActive() ? 1 : 0);
                stmt.bindLong(16, newsIf.isLike() ? 1 : 0);

                if (newsIf.getConfirmationType() == null) {
                    newsIf.setConfirmationType(NewsConfirmationType.NONE);
                }
                stmt.bindLong(17, newsIf.getConfirmationType().getValue());
                stmt.bindLong(18, newsIf.isConfirmed() ? 1 : 0);
                // New items start sticky when they need confirmation and are not yet confirmed.
                // CONFIRM with confirmed false gives 1; CONFIRM with confirmed true, or any other
                // type, gives 0.
                stmt.bindLong(19, ((newsIf.getConfirmationType() == NewsConfirmationType.CONFIRM &&
                                !newsIf.isConfirmed()) ? 1 : 0));
                if (newsIf.getMediaDownloadStatus() == null) {
                    newsIf.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                stmt.bindLong(20, newsIf.getMediaDownloadStatus().getValue());
                // Attachments are stored as Gson JSON and parsed back into a list of BaseMedia by
                // the readers.
                if (newsIf.getAttachments() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, gson.toJson(newsIf.getAttachments()));
                }
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Tag links are written after the news transaction has committed, one transaction per
        // item. A failure here leaves the news stored with only some of its links.
        for (NewsIf newsIf : newsIfList) {
            insertNewsTagIds(newsIf);
        }
    }

    // Model version of insertNewsListIf. isNew decides the sticky column: new items get the
    // confirmation rule, while items stored again keep whatever isSticky says, which is how
    // checkStickyNews clears the flag.
    public synchronized void insertNews(List<News> newsList, boolean isNew) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_NEWS_QUERY);
        db.beginTransaction();
        Gson gson = new GsonBuilder().create();

        try {
            for (News news : newsList) {
                stmt.clearBindings();
                stmt.bindString(1, news.getTopic());
                stmt.bindString(2, news.getTitle());
                if (news.getText() == null) {
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, news.getText());
                }

                if (news.getMedia() != null) {
                    stmt.bindLong(4, news.getMedia().getType().getValue());
                    stmt.bindString(5, news.getMedia().getSrc());
                    stmt.bindBlob(6, news.getMedia().getPreview());
                } else {
                    stmt.bindNull(4);
                    stmt.bindNull(5);
                    stmt.bindNull(6);
                }
                stmt.bindLong(7, news.getTimestamp());
                stmt.bindString(8, news.getCreator());
                stmt.bindString(9, news.getCreatorName());
                stmt.bindLong(10, news.getType().getValue());
                stmt.bindLong(11, news.getReadCount());
                stmt.bindLong(12, news.getCommentsCount());
                stmt.bindLong(13, news.getLikesCount());
                stmt.bindLong(14, news.isPush() ? 1 : 0);
                stmt.bindLong(15, news.isBoardActive() ? 1 : 0);
                stmt.bindLong(16, news.isLike() ? 1 : 0);
                if (news.getConfirmationType() == null) {
                    news.setConfirmationType(NewsConfirmationType.NONE);
                }
                stmt.bindLong(17, news.getConfirmationType().getValue());
                stmt.bindLong(18, news.isConfirmed() ? 1 : 0);
                // An existing item stored again with sticky set to false writes 0, even if it
                // still awaits confirmation.
                if (isNew) {
                    stmt.bindLong(19, ((news.getConfirmationType() == NewsConfirmationType.CONFIRM &&
                            !news.isConfirmed()) ? 1 : 0));
                } else {
                    stmt.bindLong(19, news.isSticky() ? 1 : 0);
                }

                if (news.getMediaDownloadStatus() == null) {
                    news.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }

                stmt.bindLong(20, news.getMediaDownloadStatus().getValue());

                if (news.getAttachments() == null) {
                    stmt.bindNull(21);
                } else {
                    stmt.bindString(21, gson.toJson(news.getAttachments()));
                }
                stmt.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Tag links come from the ids of the Tag objects.
        for (News news: newsList) {
            insertNewsTags(news);
        }
    }

    // Upserts one wire news item with the same bindings as insertNewsListIf, then stores its tag
    // ids.
    public synchronized void insertNewsIf(NewsIf news) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_NEWS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, news.getTopic());
            stmt.bindString(2, news.getTitle());
            if (news.getText() == null) {
                stmt.bindString(3, "");
            } else {
                stmt.bindString(3, news.getText());
            }

            if (news.getMedia() != null) {
                stmt.bindLong(4, news.getMedia().getType().getValue());
                stmt.bindString(5, news.getMedia().getSrc());
                stmt.bindBlob(6, news.getMedia().getPreview());
            } else {
                stmt.bindNull(4);
                stmt.bindNull(5);
                stmt.bindNull(6);
            }
            stmt.bindLong(7, news.getTimestamp());
            stmt.bindString(8, news.getCreator());
            stmt.bindString(9, news.getCreatorName());
            stmt.bindLong(10, news.getType().getValue());
            stmt.bindLong(11, news.getReadCount());
            stmt.bindLong(12, news.getCommentsCount());
            stmt.bindLong(13, news.getLikesCount());
            stmt.bindLong(14, news.isPush() ? 1 : 0);
            stmt.bindLong(15, news.isBoardActive() ? 1 : 0);
            stmt.bindLong(16, news.isLike() ? 1 : 0);
            if (news.getConfirmationType() == null) {
                news.setConfirmationType(NewsConfirmationType.NONE);
            }
            stmt.bindLong(17, news.getConfirmationType().getValue());
            stmt.bindLong(18, news.isConfirmed() ? 1 : 0);
            stmt.bindLong(19, ((news.getConfirmationType() == NewsConfirmationType.CONFIRM &&
                    !news.isConfirmed()) ? 1 : 0));
            if (news.getMediaDownloadStatus() == null) {
                news.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            stmt.bindLong(20, news.getMediaDownloadStatus().getValue());
            Gson gson = new GsonBuilder().create();
            if (news.getAttachments() == null) {
                stmt.bindNull(21);
            } else {
                stmt.bindString(21, gson.toJson(news.getAttachments()));
            }
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        insertNewsIfTags(news);
    }

    // Upserts one model news item; isNew affects the sticky column the same way as in the list
    // version.
    public synchronized void insertNews(News news, boolean isNew) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement stmt = db.compileStatement(INSERT_NEWS_QUERY);
        db.beginTransaction();

        try {
            stmt.clearBindings();
            stmt.bindString(1, news.getTopic());
            stmt.bindString(2, news.getTitle());
            if (news.getText() == null) {
                stmt.bindString(3, "");
            } else {
                stmt.bindString(3, news.getText());
            }

            if (news.getMedia() != null) {
                stmt.bindLong(4, news.getMedia().getType().getValue());
                stmt.bindString(5, news.getMedia().getSrc());
                stmt.bindBlob(6, news.getMedia().getPreview());
            } else {
                stmt.bindNull(4);
                stmt.bindNull(5);
                stmt.bindNull(6);
            }
            stmt.bindLong(7, news.getTimestamp());
            stmt.bindString(8, news.getCreator());
            stmt.bindString(9, news.getCreatorName());
            stmt.bindLong(10, news.getType().getValue());
            stmt.bindLong(11, news.getReadCount());
            stmt.bindLong(12, news.getCommentsCount());
            stmt.bindLong(13, news.getLikesCount());
            stmt.bindLong(14, news.isPush() ? 1 : 0);
            stmt.bindLong(15, news.isBoardActive() ? 1 : 0);
            stmt.bindLong(16, news.isLike() ? 1 : 0);
            if (news.getConfirmationType() == null) {
                news.setConfirmationType(NewsConfirmationType.NONE);
            }
            stmt.bindLong(17, news.getConfirmationType().getValue());
            stmt.bindLong(18, news.isConfirmed() ? 1 : 0);
            if (isNew) {
                stmt.bindLong(19, ((news.getConfirmationType() == NewsConfirmationType.CONFIRM &&
                        !news.isConfirmed()) ? 1 : 0));
            } else {
                stmt.bindLong(19, news.isSticky() ? 1 : 0);
            }
            if (news.getMediaDownloadStatus() == null) {
                news.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            stmt.bindLong(20, news.getMediaDownloadStatus().getValue());
            Gson gson = new GsonBuilder().create();
            if (news.getAttachments() == null) {
                stmt.bindNull(21);
            } else {
                stmt.bindString(21, gson.toJson(news.getAttachments()));
            }
            stmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        insertNewsTags(news);
    }

    // Maps news rows into News objects. The query must select the news_* columns and
    // user_img_timestamp, which is why callers LEFT JOIN users on the creator. Tags are attached
    // after the cursor is closed.
    private synchronized ArrayList<News> getNews(String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<News> newsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                // The Gson instance is created only when there is at least one row.
                Gson gson = new GsonBuilder().create();
                do {
                    News news;
                    BaseMedia mediaObject = null;
                    String topic = cursor.getString(cursor.getColumnIndex("news_topic"));
                    String title = cursor.getString(cursor.getColumnIndex("news_title"));
                    String text = cursor.getString(cursor.getColumnIndex("news_text"));
                    // A NULL media type means no media. Otherwise type, source and preview make up
                    // the BaseMedia, whose fourth argument is left null.
                    if (!cursor.isNull(cursor.getColumnIndex("news_media_type"))) {
                        MediaType mediaType = MediaType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_media_type")));
                        String mediaSrc = cursor.getString(cursor.getColumnIndex("news_media_src"));
                        byte[] mediaPreviewBlob = cursor.getBlob(cursor.getColumnIndex("news_media_preview"));
                        mediaObject = new BaseMedia(mediaType, mediaSrc, mediaPreviewBlob, null);
                    }
                    long timestamp = cursor.getLong(cursor.getColumnIndex("news_timestamp"));
                    String creator = cursor.getString(cursor.getColumnIndex("news_creator"));
                    String creatorName = cursor.getString(cursor.getColumnIndex("news_creator_name"));
                    MessageType type = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_type")));
                    int readCount = cursor.getInt(cursor.getColumnIndex("news_read_count"));
                    int likesCount = cursor.getInt(cursor.getColumnIndex("news_likes_count"));
                    int commentsCount = cursor.getInt(cursor.getColumnIndex("news_comments_count"));
                    boolean isPush = (cursor.getInt(cursor.getColumnIndex("news_push")) == 1);
                    boolean isBoardActive = (cursor.getInt(cursor.getColumnIndex("news_board_active")) == 1);
                    boolean isLike = false;
                    // A NULL like column reads as not liked.
                    if (!cursor.isNull(cursor.getColumnIndex("news_like"))) {
                        isLike = (cursor.getInt(cursor.getColumnIndex("news_like")) == 1);
                    }
                    // The creator's profile image timestamp comes from the joined users row.
                    long avatarTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                    // A missing confirmation type or download status falls back to NONE or
                    // NOT_DOWNLOADED, matching the writers' defaults.
                    if (!cursor.isNull(cursor.getColumnIndex("news_confirm_type"))) {
                        confirmationType = NewsConfirmationType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_confirm_type")));
                    }
                    boolean isConfirmed = (cursor.getInt(cursor.getColumnIndex("news_confirmed")) == 1);
                    boolean isSticky = (cursor.getInt(cursor.getColumnIndex("news_sticky")) == 1);
                    MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;

                    if (!cursor.isNull(cursor.getColumnIndex("news_media_download_status"))) {
                        mediaDownloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex("news_media_download_status")));
                    }

                    List<BaseMedia> attachmentList;
                    // NULL attachments give an empty list; otherwise the JSON is parsed as a list
                    // of BaseMedia through a TypeToken.
                    if (cursor.isNull(cursor.getColumnIndex("news_attachments"))) {
                        attachmentList = new ArrayList<>();
                    } else {
                        attachmentList = gson.fromJson(cursor.getString(cursor.getColumnIndex("news_attachments")),
                                new TypeToken<List<BaseMedia>>() {}.getType());
                    }

                    // Tags start as an empty list and are filled in by addTagsToNews.
                    news = new News(topic, title, text, mediaObject, timestamp, creator, creatorName,
                            new ArrayList<Tag>(), type, readCount, likesCount, commentsCount,
                            isPush, isBoardActive, isLike, avatarTimestamp, confirmationType,
                            isConfirmed, isSticky, mediaDownloadStatus, attachmentList);
                    newsList.add(news);
                } while (cursor.moveToNext());
            }

        } finally {
            cursor.close();
        }
        // One tag lookup per news item, run after the cursor is closed.
        return addTagsToNews(newsList);
    }

    // Reads news_topic from every row, keeping the query's order.
    private synchronized List<String> getNewsTopics (String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        List<String> cardTopics = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    cardTopics.add(cursor.getString(cursor.getColumnIndex("news_topic")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return cardTopics;
    }

    // A page of 50 news items linked to a tag and older than time, sticky items first and then
    // newest first; offset is the number of items skipped. A null tag returns an empty list
    // without a query.
    public synchronized List<News> getNewsFromTag(String tagId, long time, int offset) {
        if (tagId != null) {
            // quotes are doubled so the value cannot leave the SQL string literal
            String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
                " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
                tagId.replace("'", "''") + "' AND news_timestamp < " + time +
                " ORDER BY news_sticky DESC, news_timestamp DESC LIMIT " + offset + ",50;";

            return getNews(query);
        } else {
            return new ArrayList<>();
        }

    }

    // News for a list of topics, newest first, paged by offset and limit. An empty or null list
    // returns an empty list.
    private List<News> getNewsWithTopics(List<String> cardTopics, int offset, int limit) {

        if (cardTopics != null && cardTopics.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT * FROM ")
                    .append("news")
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append("news_creator")
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" WHERE ")
                    .append("news_topic")
                    .append(" IN ('");

            // Every topic but the last is followed by "', '", and the last one closes the list.
            // Topics [a, b] give news_topic IN ('a', 'b').
            for (int index = 0; index < cardTopics.size() -1; index++) {
                stringBuilder.append(String.valueOf(cardTopics.get(index)).replace("'", "''"))
                        .append("', '");
            }

            stringBuilder.append(String.valueOf(cardTopics.get(cardTopics.size() - 1)).replace("'", "''"))
                    .append("')")
                    .append(" ORDER BY ")
                    .append("news_timestamp")
                    .append(" DESC LIMIT ")
                    .append(offset)
                    .append(",")
                    .append(limit)
                    .append(";");

            return getNews(stringBuilder.toString());
        } else {
            return new ArrayList<>();
        }
    }

    // The literal 0 is an int, so this calls the private (String, int, int) overload, not the
    // (String, long, int) one: offset 0, limit 50 and no time filter.
    public synchronized List<News> getNewsFromTag(String tagId) {
        return getNewsFromTag(tagId, 0, 50);
    }

    // Same private overload with the given offset and a limit of 50.
    public synchronized List<News> getNewsFromTag(String tagId, int offset) {
        return getNewsFromTag(tagId, offset, 50);
    }

    // A tag's news by timestamp, newest first, skipping offset items and returning at most limit;
    // sticky items get no priority here.
    private synchronized List<News> getNewsFromTag(String tagId, int offset, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' ORDER BY news_timestamp DESC LIMIT " +
            offset + "," + limit + ";";
        return getNews(query);
    }

    // Items strictly older than timestamp, newest first, at most limit. A null timestamp is
    // written into the SQL as null, and a comparison with NULL matches no row.
    public synchronized List<News> getOlderNewsFromTag(String tagId, Long timestamp, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' AND news_timestamp < " + timestamp +
            " ORDER BY news_timestamp DESC LIMIT " + limit + ";";
        return getNews(query);
    }

    // Items strictly newer than timestamp. They are read oldest first so that LIMIT keeps the ones
    // closest to timestamp, and then reversed: newer items at 10, 20, 30 and 40 after 5, with
    // limit 2, give 20, 10.
    public synchronized List<News> getNewerNewsFromTag(String tagId, Long timestamp, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' AND news_timestamp > " + timestamp +
            " ORDER BY news_timestamp ASC LIMIT " + limit + ";";
        ArrayList<News> newsList = getNews(query);
        Collections.reverse(newsList);
        return newsList;
    }

    // All news topics of a tag, ordered by topic text descending rather than by time.
    public synchronized List<String> getNewsTopicFromTag(String tagId) {
        String query = "SELECT news_topic FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic) LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
                String.valueOf(tagId).replace("'", "''") + "' ORDER BY tags_machting_topic DESC;";
        return getNewsTopics(query);
    }

    // Same list, 50 at a time from offset.
    public synchronized List<String> getNewsTopicFromTag(String tagId, int offset) {
        String query = "SELECT news_topic FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic) LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
                String.valueOf(tagId).replace("'", "''") + "' ORDER BY tags_machting_topic DESC LIMIT " +
                offset + ",50;";
        return getNewsTopics(query);
    }

    // Up to 20 news items on each side of timestamp with the given item in between, the whole list
    // newest first. Both queries use strict comparisons, so items at exactly that timestamp,
    // including the given item when timestamp is its own, are left out, and the given item appears
    // once. A null topic on the item returns an empty list.
    public List<News> getNewsAroundTime(String tagId, News news, long timestamp) {
        if (news.getTopic() == null) {
            return new ArrayList<>();
        }
        List<News> newsAroundList = getNewerNews(tagId, timestamp, 20);
        newsAroundList.add(news);
        List<News> olderNews = getOlderNews(tagId, timestamp, 20);
        if (olderNews != null && olderNews.size() > 0) {
            newsAroundList.addAll(olderNews);
        }
        return newsAroundList;
    }

    // Topic-only version of getNewsAroundTime, with the same 20-per-side window and ordering.
    public List<String> getNewsTopicsAroundTime(String tagId, String topic, long timestamp) {
        if (topic == null) {
            return new ArrayList<>();
        }
        List<String> newsTopicAroundList = getNewerNewsTopics(tagId, timestamp, 20);
        newsTopicAroundList.add(topic);
        List<String> olderTopicList = getOlderNewsTopic(tagId, timestamp, 20);
        if (olderTopicList.size() > 0) {
            newsTopicAroundList.addAll(olderTopicList);
        }
        return newsTopicAroundList;
    }

    // Topics strictly older than timestamp, newest first; a null tag searches all news.
    private synchronized List<String> getOlderNewsTopic(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();
        if (tagId == null) {
            stringBuilder.append("SELECT * FROM ")
                    .append("news")
                    .append(" WHERE ")
                    .append("news_timestamp")
                    .append(" < ")
                    .append(timestamp)
                    .append(" ORDER BY ")
                    .append("news_timestamp")
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(";");

        } else {
            stringBuilder.append("SELECT * FROM ")
                    .append("tags_matching")
                    .append(" INNER JOIN news ON (tags_machting_topic = news_topic")
                    .append(")")
                    .append(" LEFT OUTER JOIN ")
                    .append("users")
                    .append(" ON (")
                    .append("news_creator")
                    .append(" = ")
                    .append("user_id")
                    .append(")")
                    .append(" WHERE ")
                    .append("tags_machting_tag_id")
                    .append(" = '")
                    .append(tagId.replace("'", "''"))
                    .append("' AND ")
                    .append("news_timestamp")
                    .append(" < ")
                    .append(timestamp)
                    .append(" ORDER BY ")
                    .append("news_timestamp")
                    .append(" DESC LIMIT ")
                    .append(limit)
                    .append(";");
        }
        return getNewsTopics(stringBuilder.toString());
    }

    // Topics strictly newer than timestamp, read oldest first so the limit keeps the nearest ones,
    // then reversed to newest first.
    private synchronized List<String> getNewerNewsTopics(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tagId == null) {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("news");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" > ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" ASC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        else {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("tags_matching");
            stringBuilder.append(" INNER JOIN ");
            stringBuilder.append("news");
            stringBuilder.append(" ON (");
            stringBuilder.append("tags_machting_topic");
            stringBuilder.append(" = ");
            stringBuilder.append("news_topic");
            stringBuilder.append(")");
            stringBuilder.append(" LEFT OUTER JOIN ");
            stringBuilder.append("users");
            stringBuilder.append(" ON (");
            stringBuilder.append("news_creator");
            stringBuilder.append(" = ");
            stringBuilder.append("user_id");
            stringBuilder.append(")");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("tags_machting_tag_id");
            stringBuilder.append(" = ");
            // sqlEscapeString quotes the tag id and doubles any single quote inside it, the same
            // result as the replace used in the other tag queries.
            stringBuilder.append(DatabaseUtils.sqlEscapeString(tagId));
            stringBuilder.append(" AND ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" > ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" ASC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        List<String> newsIfs = getNewsTopics(stringBuilder.toString());
        Collections.reverse(newsIfs);
        return newsIfs;
    }

    // Older news for a tag, or for all news when the tag is null, newest first, at most limit.
    public synchronized List<News> getOlderNews(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tagId == null) {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("news");
            stringBuilder.append(" LEFT OUTER JOIN ");
            stringBuilder.append("users");
            stringBuilder.append(" ON (");
            stringBuilder.append("news_creator");
            stringBuilder.append(" = ");
            stringBuilder.append("user_id");
            stringBuilder.append(")");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" < ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" DESC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        else {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("tags_matching");
            stringBuilder.append(" INNER JOIN ");
            stringBuilder.append("news");
            stringBuilder.append(" ON (");
            stringBuilder.append("tags_machting_topic");
            stringBuilder.append(" = ");
            stringBuilder.append("news_topic");
            stringBuilder.append(")");
            stringBuilder.append(" LEFT OUTER JOIN ");
            stringBuilder.append("users");
            stringBuilder.append(" ON (");
            stringBuilder.append("news_creator");
            stringBuilder.append(" = ");
            stringBuilder.append("user_id");
            stringBuilder.append(")");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("tags_machting_tag_id");
            stringBuilder.append(" = ");
            stringBuilder.append(DatabaseUtils.sqlEscapeString(tagId));
            stringBuilder.append(" AND ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" < ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" DESC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        return getNews(stringBuilder.toString());
    }

    // Newer news for a tag or for all news. They are read oldest first so the limit keeps the
    // nearest ones, and returned newest first.
    public synchronized List<News> getNewerNews(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tagId == null) {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("news");
            stringBuilder.append(" LEFT OUTER JOIN ");
            stringBuilder.append("users");
            stringBuilder.append(" ON (");
            stringBuilder.append("news_creator");
            stringBuilder.append(" = ");
            stringBuilder.append("user_id");
            stringBuilder.append(")");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" > ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER ");
            stringBuilder.append("BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" ASC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        else {
            stringBuilder.append("SELECT * FROM ");
            stringBuilder.append("tags_matching");
            stringBuilder.append(" INNER JOIN ");
            stringBuilder.append("news");
            stringBuilder.append(" ON (");
            stringBuilder.append("tags_machting_topic");
            stringBuilder.append(" = ");
            stringBuilder.append("news_topic");
            stringBuilder.append(")");
            stringBuilder.append(" LEFT OUTER JOIN ");
            stringBuilder.append("users");
            stringBuilder.append(" ON (");
            stringBuilder.append("news_creator");
            stringBuilder.append(" = ");
            stringBuilder.append("user_id");
            stringBuilder.append(")");
            stringBuilder.append(" WHERE ");
            stringBuilder.append("tags_machting_tag_id");
            stringBuilder.append(" = ");
            stringBuilder.append(DatabaseUtils.sqlEscapeString(tagId));
            stringBuilder.append(" AND ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" > ");
            stringBuilder.append(timestamp);
            stringBuilder.append(" ORDER BY ");
            stringBuilder.append("news_timestamp");
            stringBuilder.append(" ASC LIMIT ");
            stringBuilder.append(limit);
            stringBuilder.append(";");
        }
        ArrayList<News> news = getNews(stringBuilder.toString());
        Collections.reverse(news);
        return news;
    }

    // News for the given topics, newest first; topics that are not stored are absent. Each topic
    // goes through sqlEscapeString.
    public synchronized List<News> getNews(List<String> newsTopics) {
        int queryTopicsCount = newsTopics.size();
        if (queryTopicsCount == 0)
            return new ArrayList<>();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT * FROM ");
        stringBuilder.append("news");
        stringBuilder.append(" LEFT OUTER JOIN ");
        stringBuilder.append("users");
        stringBuilder.append(" ON (");
        stringBuilder.append("news_creator");
        stringBuilder.append(" = ");
        stringBuilder.append("user_id");
        stringBuilder.append(")");
        stringBuilder.append(" WHERE ");
        stringBuilder.append("news_topic");
        stringBuilder.append(" IN (");

        for (int i = 0; i < queryTopicsCount - 1; ++i) {
            stringBuilder.append(DatabaseUtils.sqlEscapeString(newsTopics.get(i)));
            stringBuilder.append(", ");
        }

        stringBuilder.append(DatabaseUtils.sqlEscapeString(newsTopics.get(queryTopicsCount - 1)));
        stringBuilder.append(")");
        stringBuilder.append(" ORDER BY ");
        stringBuilder.append("news_timestamp");
        stringBuilder.append(" DESC;");

        return getNews(stringBuilder.toString());
    }

    // A page of 50 news items older than timestamp, sticky items first, then newest first.
    public synchronized List<News> getNews(long timestamp, int offset) {
        return getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE " +
                "news_timestamp < " + timestamp + " ORDER BY " +
                "news_sticky DESC, news_timestamp DESC LIMIT " + offset + ",50;");
    }

    // Clears the sticky flag of unconfirmed sticky news once they are old enough. An item's
    // timestamp is compared with the current time in whole seconds minus 1209600.
    public synchronized void checkStickyNews() {
        List<News> newsList = getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE news_sticky = 1 AND " +
                "news_confirmed = 0 ORDER BY news_timestamp DESC;");
        List<News> stickyNews = new ArrayList<>();
        // Milliseconds divided by 1000 gives whole seconds, the unit this comparison applies to
        // the news timestamps.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        for (News news : newsList) {
            if (news.getTimestamp() < currentTimestamp - 1209600L) {
                news.setSticky(false);
                stickyNews.add(news);
            }
        }
        if (stickyNews.size() > 0) {
            // Stores the aged items again with isNew false, so column 19 takes isSticky, which is
            // now false. The whole row is replaced and the tag links are written again.
            insertNews(stickyNews, false);
        }
    }

    // First page of news older than timestamp.
    public synchronized List<News> getNews(long timestamp) {
        return getNews(timestamp, 0);
    }

    // News whose title or text contains the text, newest first. The pattern is one escaped literal
    // used in both conditions.
    public synchronized List<News> queryNews(String query) {
        // the search text is quoted and escaped as a single pattern literal
        String pattern = DatabaseUtils.sqlEscapeString("%" + query + "%");
        return getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE news_title" +
                " LIKE " + pattern + " OR news_text LIKE " + pattern +
                " ORDER BY news_timestamp DESC;");
    }

    // One news item by topic with its tags, or null. The topic is passed directly as a bound
    // argument, so a null topic makes rawQuery throw; most other lookups wrap it in
    // String.valueOf.
    public synchronized News getNewsWithTopic(String newsTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        News news = null;
        Cursor cursor = db.rawQuery("SELECT * FROM news" +
                " LEFT OUTER JOIN users ON (news_creator = user_id)" +
                " WHERE news_topic = ?;", new String[]{newsTopic});
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("news_title"));
                String text = cursor.getString(cursor.getColumnIndex("news_text"));
                BaseMedia media = null;
                if (!cursor.isNull(cursor.getColumnIndex("news_media_type"))) {
                    MediaType mediaType = MediaType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_media_type")));
                    String mediaSrc = cursor.getString(cursor.getColumnIndex("news_media_src"));
                    byte[] mediaPreview = cursor.getBlob(cursor.getColumnIndex("news_media_preview"));
                    media = new BaseMedia(mediaType, mediaSrc, mediaPreview, null);
                }
                long timestamp = cursor.getLong(cursor.getColumnIndex("news_timestamp"));
                String creatorId = cursor.getString(cursor.getColumnIndex("news_creator"));
                String creatorName = cursor.getString(cursor.getColumnIndex("news_creator_name"));
                MessageType messageType = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_type")));
                int readCount = cursor.getInt(cursor.getColumnIndex("news_read_count"));
                int likesCount = cursor.getInt(cursor.getColumnIndex("news_likes_count"));
                int commentsCount = cursor.getInt(cursor.getColumnIndex("news_comments_count"));
                boolean push = cursor.getInt(cursor.getColumnIndex("news_push")) == 1;
                boolean boardActive = cursor.getInt(cursor.getColumnIndex("news_board_active")) == 1;
                boolean like = false;
                if (!cursor.isNull(cursor.getColumnIndex("news_like")))
                    like = cursor.getInt(cursor.getColumnIndex("news_like")) == 1;
                long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                if (!cursor.isNull(cursor.getColumnIndex("news_confirm_type")))
                    confirmationType = NewsConfirmationType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_confirm_type")));
                boolean confirmed = cursor.getInt(cursor.getColumnIndex("news_confirmed")) == 1;
                boolean sticky = cursor.getInt(cursor.getColumnIndex("news_sticky")) == 1;
                MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                if (!cursor.isNull(cursor.getColumnIndex("news_media_download_status")))
                    mediaDownloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex("news_media_download_status")));
                List<BaseMedia> attachments = cursor.isNull(cursor.getColumnIndex("news_attachments")) ?
                        new ArrayList<>() : new GsonBuilder().create().fromJson(cursor.getString(cursor.getColumnIndex("news_attachments")), new TypeToken<List<BaseMedia>>(){}.getType());
                news = new News(newsTopic, title, text, media, timestamp, creatorId, creatorName,
                        new ArrayList<Tag>(), messageType, readCount, likesCount, commentsCount, push, boardActive,
                        like, userImgTimestamp, confirmationType, confirmed, sticky, mediaDownloadStatus, attachments);
            }
        } finally {
            cursor.close();
        }
        // Tags are attached only when a row was found.
        return news != null ? addTagsToNews(news) : news;
    }

    // Replaces the item's tags with those linked to its topic in tags_matching.
    private News addTagsToNews(News newsIf) {
        newsIf.setTags(DbTagsManager.getTagsFromTopic(newsIf.getTopic(), true));
        return newsIf;
    }

    // Same for a list, with one tag query per item.
    private ArrayList<News> addTagsToNews(ArrayList<News> newsIfList) {
        for (News news : newsIfList)
            news.setTags(DbTagsManager.getTagsFromTopic(news.getTopic(), true));
        return newsIfList;
    }

    // Deletes the news row and then its tag links, as two separate statements.
    public synchronized void deleteNews(String newsTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("news", "news_topic = ?", new String[]{newsTopic});
        DbTagsManager.deleteTagMatching(newsTopic, null);
    }

    // Empties news and removes the tag-match rows whose topic starts with the prefix given in the
    // LIKE pattern.
    public synchronized void deleteNewsTable() {
        SQLiteDatabase db = mDbHelper.getDb();

        db.delete("news", null, null);
        db.delete("tags_matching",
                "tags_machting_topic LIKE 't/n%'", null);
    }

    // Links a wire news item's tag ids to its topic.
    private void insertNewsTagIds(NewsIf newsIf) {
        insertNewsTagIds(newsIf.getTopic(), newsIf.getTags());
    }

    // One tag-match row per tag id in a single transaction. A null tag list throws inside the
    // transaction, which then rolls back.
    private void insertNewsTagIds(String newsTopic, List<String> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();
        try {
            for (String tagId : tags) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, newsTopic);
                sqLiteStatement.bindString(2, tagId);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Wire items' tag ids go through insertNewsIfTags.
    private void insertNewsIfTags(NewsIf newsIf) {
        insertNewsIfTags(newsIf.getTopic(), newsIf.getTags());
    }

    // Model items carry Tag objects, which are stored by id.
    private void insertNewsTags(News news) {
        insertNewsTags(news.getTopic(), news.getTags());
    }

    // Same loop as insertNewsTagIds, used by insertNewsIf.
    private void insertNewsIfTags(String newsTopic, List<String> tagIds) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();
        try {
            for (String tagId : tagIds) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, newsTopic);
                sqLiteStatement.bindString(2, tagId);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Tag-object variant. A tag with a null id makes bindString throw and rolls back this item's
    // links.
    private void insertNewsTags(String newsTopic, List<Tag> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();
        try {
            for (Tag tag : tags) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, newsTopic);
                sqLiteStatement.bindString(2, tag.getId());
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Upserts wire opinions in one transaction, then stores, for each opinion, its tag links, its
    // poll options and the user's vote. Title, text, creator and creator name are bound without
    // null checks.
    public synchronized void insertOpinionsIf(List<BaseOpinionIf> opinionsIf) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OPINIONS_QUERY);

        db.beginTransaction();
        try {
            for (BaseOpinionIf opinionIf : opinionsIf) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, opinionIf.getTopic());
                sqLiteStatement.bindString(2, opinionIf.getTitle());
                // Unlike news, a null text is not replaced and makes bindString throw.
                sqLiteStatement.bindString(3, opinionIf.getText());
                sqLiteStatement.bindLong(4, opinionIf.getPollType().getValue());
                if (opinionIf.getMedia() != null) {
                    sqLiteStatement.bindLong(5, opinionIf.getMedia().getType().getValue());
                    sqLiteStatement.bindString(6, opinionIf.getMedia().getSrc());
                    sqLiteStatement.bindBlob(7, opinionIf.getMedia().getPreview());
                }
                else {
                    sqLiteStatement.bindNull(5);
                    sqLiteStatement.bindNull(6);
                    sqLiteStatement.bindNull(7);
                }
                sqLiteStatement.bindString(8, opinionIf.getCreator());
                sqLiteStatement.bindString(9, opinionIf.getCreatorName());
                sqLiteStatement.bindLong(10, opinionIf.getPublishTimestamp());
                sqLiteStatement.bindLong(11, opinionIf.getCommentsCount());
                sqLiteStatement.bindLong(12, opinionIf.isPush() ? 1 : 0);
                sqLiteStatement.bindLong(13, opinionIf.isBoardActive() ? 1 : 0);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The follow-up writes run after the opinion batch has committed; each helper opens its
        // own transaction.
        for (BaseOpinionIf opinionIf : opinionsIf) {
            insertOpinionTagIds(opinionIf);
            insertPollOptions(opinionIf);
            // Multiple-choice opinions must be MultipleChoiceOpinionIf objects and all others
            // OpinionIf, or the cast throws ClassCastException.
            if (opinionIf.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinionIf.getTopic(), ((MultipleChoiceOpinionIf)opinionIf).getVote());
            }
            else {
                // insertVote does not store a vote of -1 or below.
                insertVote(opinionIf.getTopic(), ((OpinionIf)opinionIf).getVote());
            }
        }
    }

    // Model version of insertOpinionsIf. The casts require MultipleChoiceOpinion for multiple
    // choice and Opinion for every other poll type.
    public synchronized void insertOpinions(List<BaseOpinion> opinions) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OPINIONS_QUERY);

        db.beginTransaction();
        try {
            for (BaseOpinion opinion : opinions) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, opinion.getTopic());
                sqLiteStatement.bindString(2, opinion.getTitle());
                sqLiteStatement.bindString(3, opinion.getText());
                sqLiteStatement.bindLong(4, opinion.getPollType().getValue());
                if (opinion.getMedia() != null) {
                    sqLiteStatement.bindLong(5, opinion.getMedia().getType().getValue());
                    sqLiteStatement.bindString(6, opinion.getMedia().getSrc());
                    sqLiteStatement.bindBlob(7, opinion.getMedia().getPreview());
                }
                else {
                    sqLiteStatement.bindNull(5);
                    sqLiteStatement.bindNull(6);
                    sqLiteStatement.bindNull(7);
                }
                sqLiteStatement.bindString(8, opinion.getCreator());
                sqLiteStatement.bindString(9, opinion.getCreatorName());
                sqLiteStatement.bindLong(10, opinion.getPublishTimestamp());
                sqLiteStatement.bindLong(11, opinion.getCommentsCount());
                sqLiteStatement.bindLong(12, opinion.isPush() ? 1 : 0);
                sqLiteStatement.bindLong(13, opinion.isBoardActive() ? 1 : 0);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        for (BaseOpinion opinion : opinions) {
            insertOpinionTags(opinion);
            insertPollOptions(opinion);
            if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinion.getTopic(), ((MultipleChoiceOpinion)opinion).getVote());
            }
            else {
                insertVote(opinion.getTopic(), ((Opinion)opinion).getVote());
            }
        }
    }

    // One wire opinion, followed by its tags, options and vote.
    public synchronized void insertOpinionIf(BaseOpinionIf opinion) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();
        try {
            sqLiteStatement.clearBindings();
            sqLiteStatement.clearBindings();
            sqLiteStatement.bindString(1, opinion.getTopic());
            sqLiteStatement.bindString(2, opinion.getTitle());
            sqLiteStatement.bindString(3, opinion.getText());
            sqLiteStatement.bindLong(4, opinion.getPollType().getValue());
            if (opinion.getMedia() != null) {
                sqLiteStatement.bindLong(5, opinion.getMedia().getType().getValue());
                sqLiteStatement.bindString(6, opinion.getMedia().getSrc());
                sqLiteStatement.bindBlob(7, opinion.getMedia().getPreview());
            }
            else {
                sqLiteStatement.bindNull(5);
                sqLiteStatement.bindNull(6);
                sqLiteStatement.bindNull(7);
            }
            sqLiteStatement.bindString(8, opinion.getCreator());
            sqLiteStatement.bindString(9, opinion.getCreatorName());
            sqLiteStatement.bindLong(10, opinion.getPublishTimestamp());
            sqLiteStatement.bindLong(11, opinion.getCommentsCount());
            sqLiteStatement.bindLong(12, opinion.isPush() ? 1 : 0);
            sqLiteStatement.bindLong(13, opinion.isBoardActive() ? 1 : 0);
            sqLiteStatement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        insertOpinionIfTags(opinion);
        insertPollOptions(opinion);
        if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
            insertVotes(opinion.getTopic(), ((MultipleChoiceOpinionIf)opinion).getVote());
        }
        else {
            insertVote(opinion.getTopic(), ((OpinionIf)opinion).getVote());
        }
    }

    /*
     *  INSERT
     */
    public synchronized void insertOpinion(BaseOpinion opinion) {
        // One model opinion, followed by its tags, options and vote, each in its own transaction.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement opinionSt = db.compileStatement(INSERT_OPINIONS_QUERY);
        db.beginTransaction();
        try {
            opinionSt.clearBindings();
            opinionSt.clearBindings();
            opinionSt.bindString(1, opinion.getTopic());
            opinionSt.bindString(2, opinion.getTitle());
            opinionSt.bindString(3, opinion.getText());
            opinionSt.bindLong(4, opinion.getPollType().getValue());
            if (opinion.getMedia() != null) {
                opinionSt.bindLong(5, opinion.getMedia().getType().getValue());
                opinionSt.bindString(6, opinion.getMedia().getSrc());
                opinionSt.bindBlob(7, opinion.getMedia().getPreview());
            } else {
                opinionSt.bindNull(5);
                opinionSt.bindNull(6);
                opinionSt.bindNull(7);
            }
            opinionSt.bindString(8, opinion.getCreator());
            opinionSt.bindString(9, opinion.getCreatorName());
            opinionSt.bindLong(10, opinion.getPublishTimestamp());
            opinionSt.bindLong(11, opinion.getCommentsCount());
            opinionSt.bindLong(12, opinion.isPush() ? 1 : 0);
            opinionSt.bindLong(13, opinion.isBoardActive() ? 1 : 0);
            opinionSt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        insertOpinionTags(opinion);
        insertPollOptions(opinion);
        if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
            insertVotes(opinion.getTopic(), ((MultipleChoiceOpinion) opinion).getVote());
        } else {
            insertVote(opinion.getTopic(), ((Opinion) opinion).getVote());
        }
    }

    /*
     * SELECT
     */

    private synchronized ArrayList<BaseOpinion> getOpinions(String query) {
        // Runs a query without bound arguments.
        return getOpinions(query, null);
    }

    // Builds opinions from a query of opinions LEFT JOIN users, wrapped in a subquery and LEFT
    // JOINed with votes. A single-choice opinion yields one row; a multiple-choice opinion yields
    // one row per vote, and those rows are folded into one object. The fold relies on the rows of
    // one topic arriving next to each other.
    private synchronized ArrayList<BaseOpinion> getOpinions(String query, String[] selectionArgs) {
        Cursor c = mDbHelper.getDb().rawQuery(query, selectionArgs);
        ArrayList<BaseOpinion> opinions = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                ArrayList<Integer> votes;
                String topic;
                PollType pollType;
                String postTitle;
                String text;
                BaseMedia media;
                String creatorId;
                String creatorName;
                long publishTimestamp;
                int commentsCount;
                boolean push;
                boolean boardActive;
                long userImgTimestamp;
                boolean hasNext = true;
                // The loop moves the cursor itself instead of using a do-while, because the
                // multiple-choice branch may consume several rows.
                while (hasNext) {
                    topic = c.getString(c.getColumnIndex("opinions_topic"));
                    pollType = PollType.fromInteger(c.getInt(c.getColumnIndex("opinions_poll_type")));
                    if (pollType == PollType.MULTIPLE_CHOICE) {
                        postTitle = c.getString(c.getColumnIndex("opinions_title"));
                        text = c.getString(c.getColumnIndex("opinions_text"));
                        media = !c.isNull(c.getColumnIndex("opinions_media_type")) ?
                                new BaseMedia(MediaType.fromInteger(c.getInt(c.getColumnIndex("opinions_media_type"))),
                                        c.getString(c.getColumnIndex("opinions_media_src")), c.getBlob(c.getColumnIndex("opinions_media_preview")), null)
                                : null;
                        creatorId = c.getString(c.getColumnIndex("opinions_creator"));
                        creatorName = c.getString(c.getColumnIndex("opinions_creator_name"));
                        publishTimestamp = c.getLong(c.getColumnIndex("opinions_timestamp"));
                        commentsCount = c.getInt(c.getColumnIndex("opinions_comments_count"));
                        push = c.getInt(c.getColumnIndex("opinions_push")) == 1;
                        boardActive = c.getInt(c.getColumnIndex("opinions_board_active")) == 1;
                        userImgTimestamp = c.getLong(c.getColumnIndex("user_img_timestamp"));
                        // A multiple-choice opinion spans one joined row per vote; collect them until the topic changes
                        votes = new ArrayList<>();
                        boolean isCurrent;
                        do {
                            // A NULL option means the opinion has no vote row, and such a row adds
                            // nothing to the list.
                            if (!c.isNull(c.getColumnIndex("votes_option"))) {
                                votes.add(c.getInt(c.getColumnIndex("votes_option")));
                            }
                            hasNext = c.moveToNext();
                            // Stops when the cursor is exhausted or the next row has another
                            // topic, compared without case. Rows (A, 1), (A, 3), (B, no vote) give
                            // A the votes [1, 3] and leave the cursor on B.
                            isCurrent = hasNext && topic.equalsIgnoreCase(c.getString(c.getColumnIndex("opinions_topic")));
                        } while (isCurrent);
                        // Tags and poll options start empty and are attached after the cursor
                        // closes; the download status is set to NOT_DOWNLOADED.
                        opinions.add(new MultipleChoiceOpinion(topic, postTitle, text, pollType, new ArrayList<>(), media,
                                new ArrayList<>(), creatorId, creatorName, publishTimestamp, commentsCount, push, boardActive, userImgTimestamp,
                                votes, MediaDownloadStatus.NOT_DOWNLOADED));
                    } else {
                        postTitle = c.getString(c.getColumnIndex("opinions_title"));
                        text = c.getString(c.getColumnIndex("opinions_text"));
                        media = !c.isNull(c.getColumnIndex("opinions_media_type")) ?
                                new BaseMedia(MediaType.fromInteger(c.getInt(c.getColumnIndex("opinions_media_type"))),
                                        c.getString(c.getColumnIndex("opinions_media_src")), c.getBlob(c.getColumnIndex("opinions_media_preview")), null)
                                : null;
                        creatorId = c.getString(c.getColumnIndex("opinions_creator"));
                        creatorName = c.getString(c.getColumnIndex("opinions_creator_name"));
                        publishTimestamp = c.getLong(c.getColumnIndex("opinions_timestamp"));
                        commentsCount = c.getInt(c.getColumnIndex("opinions_comments_count"));
                        push = c.getInt(c.getColumnIndex("opinions_push")) == 1;
                        boardActive = c.getInt(c.getColumnIndex("opinions_board_active")) == 1;
                        userImgTimestamp = c.getLong(c.getColumnIndex("user_img_timestamp"));
                        // -1 stands for no vote, the same value insertVote skips.
                        int vote = c.isNull(c.getColumnIndex("votes_option")) ? -1 : c.getInt(c.getColumnIndex("votes_option"));
                        opinions.add(new Opinion(topic, postTitle, text, pollType, new ArrayList<>(), media,
                                new ArrayList<>(), creatorId, creatorName, publishTimestamp, commentsCount, push, boardActive, userImgTimestamp,
                                vote, MediaDownloadStatus.NOT_DOWNLOADED));
                        // A single-choice opinion uses exactly one row.
                        hasNext = c.moveToNext();
                    }
                }

            }
        } finally {
            c.close();
        }
        // Tags first, then poll options, with one query of each kind per opinion.
        opinions = addTagsToOpinions(opinions);
        return addOptionsToOpinions(opinions);
    }

    private synchronized List<String> getOpinionTopics(String query) {
        return getOpinionTopics(query, null);
    }

    // Reads opinions_topic from each row in query order, with optional bound arguments.
    private synchronized List<String> getOpinionTopics(String query, String[] selectionArgs) {
        Cursor c = mDbHelper.getDb().rawQuery(query, selectionArgs);
        List<String> topics = new ArrayList<>();
        try {
            if (c.moveToFirst()) {
                do {
                    topics.add(c.getString(c.getColumnIndex("opinions_topic")));
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return topics;
    }

    // Opinions linked to any of the tags, 50 per page from offset.
    public synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset) {
        return getOpinionsFromTags(tags, offset, 50);
    }

    // Works in two steps: it collects candidate topics for all tags, then loads those opinions
    // with paging. The first query's LIMIT is offset, tags × limit + tags × offset, so two tags
    // with offset 50 and limit 50 give LIMIT 50,200. The topic list can repeat a topic once per
    // matching tag and once per vote row; the IN list of the second query matches each opinion
    // once.
    private synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset, int limit) {
        if (tags != null && tags.size() > 0) {
            StringBuilder topicsQuery = new StringBuilder();
            topicsQuery.append("SELECT * FROM ( ");
            topicsQuery.append("SELECT * FROM ");
            topicsQuery.append("tags_matching");
            topicsQuery.append(" INNER JOIN ");
            topicsQuery.append("opinions");
            topicsQuery.append(" ON (");
            topicsQuery.append("tags_machting_topic");
            topicsQuery.append(" = ");
            topicsQuery.append("opinions_topic");
            topicsQuery.append(")");
            topicsQuery.append(" LEFT OUTER JOIN ");
            topicsQuery.append("users");
            topicsQuery.append(" ON (");
            topicsQuery.append("opinions_creator");
            topicsQuery.append(" = ");
            topicsQuery.append("user_id");
            topicsQuery.append(")");
            topicsQuery.append(" WHERE ");
            topicsQuery.append("tags_machting_tag_id");
            String[] tagIds = new String[tags.size()];
            topicsQuery.append(" IN (");
            for (int i = 0; i < tags.size(); i++) {
                // Tag ids are bound as arguments, with one ? per tag.
                tagIds[i] = String.valueOf(tags.get(i).getId());
                topicsQuery.append(i == 0 ? "?" : ", ?");
            }
            topicsQuery.append(")");
            topicsQuery.append(" ORDER BY ");
            topicsQuery.append("opinions_timestamp");
            topicsQuery.append(" DESC LIMIT ");
            topicsQuery.append(offset);
            topicsQuery.append(",");
            topicsQuery.append((tags.size() * limit) + (tags.size() * offset));
            topicsQuery.append(" ");
            topicsQuery.append(") AS opinion LEFT OUTER JOIN ");
            topicsQuery.append("votes");
            topicsQuery.append(" ON (");
            topicsQuery.append("opinion.opinions_topic");
            topicsQuery.append(" = ");
            topicsQuery.append("votes_topic");
            topicsQuery.append(")");
            // The second query applies offset and limit again, this time to the collected topics.
            return getOpinionsWithTopics(getOpinionTopics(topicsQuery.toString(), tagIds), offset, limit);
        } else {
            return new ArrayList<>();
        }
    }

    // Opinions for the given topics. The subquery sorts newest first and applies offset and limit
    // before the votes join, so a multiple-choice opinion keeps all its vote rows.
    private List<BaseOpinion> getOpinionsWithTopics(List<String> topics, int offset, int limit) {
        if (topics != null && topics.size() > 0) {
            StringBuilder query = new StringBuilder();
            query.append("SELECT * FROM ( ");
            query.append("SELECT * FROM ");
            query.append("opinions");
            query.append(" LEFT OUTER JOIN ");
            query.append("users");
            query.append(" ON (");
            query.append("opinions_creator");
            query.append(" = ");
            query.append("user_id");
            query.append(")");
            query.append(" WHERE ");
            query.append("opinions_topic");
            String[] topicArgs = new String[topics.size()];
            query.append(" IN (");
            for (int i = 0; i < topics.size(); i++) {
                topicArgs[i] = String.valueOf(topics.get(i));
                query.append(i == 0 ? "?" : ", ?");
            }
            query.append(")");
            query.append(" ORDER BY ");
            query.append("opinions_timestamp");
            query.append(" DESC LIMIT ");
            query.append(offset);
            query.append(",");
            query.append(limit);
            query.append(" ");
            query.append(") AS opinion LEFT OUTER JOIN ");
            query.append("votes");
            query.append(" ON (");
            query.append("opinion.opinions_topic");
            query.append(" = ");
            query.append("votes_topic");
            query.append(")");
            return getOpinions(query.toString(), topicArgs);
        } else {
            return new ArrayList<>();
        }
    }

    // A page of 50 opinions for a tag, older than currentTimestamp, sorted newest first in the
    // subquery. A null tag returns an empty list.
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, long currentTimestamp, int offset) {
        if (tagId != null) {
            return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ?"
                    + " AND opinions_timestamp < " + currentTimestamp
                    + " ORDER BY opinions_timestamp DESC"
                    + " LIMIT " + offset
                    + ",50"
                    + ") AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{tagId});
        } else {
            return new ArrayList<>();
        }
    }

    // Every opinion of a tag, sorted newest first in the subquery, without paging.
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId) {
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? ORDER BY "
                + "opinions_timestamp DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    // A page of 50 from offset.
    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, int offset){
        return getOpinionsFromTag(tagId, offset, 50);
    }

    // Paging happens inside the subquery, before the votes join, so the limit counts opinions, not
    // vote rows.
    private synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, int offset, int limit) {
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? ORDER BY "
                + "opinions_timestamp DESC LIMIT " + offset + "," + limit + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    // The third argument is used as the LIMIT row count: items strictly older than
    // currentTimestamp, newest first, at most that many.
    public synchronized List<BaseOpinion> getOlderOpinionsFromTag(String tagId, Long currentTimestamp, int offset) {
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " < " + currentTimestamp + " ORDER BY opinions_timestamp DESC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    // Items strictly newer, read oldest first so the count keeps the nearest ones, then reversed
    // to newest first.
    public synchronized List<BaseOpinion> getNewerOpinionsFromTag(String tagId, Long currentTimestamp, int offset) {
        ArrayList<BaseOpinion> opinions = getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " > " + currentTimestamp + " ORDER BY opinions_timestamp ASC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
        Collections.reverse(opinions);
        return opinions;
    }

    // Topics of a tag; the subquery orders them by topic text descending. The outer votes join
    // returns a topic once per vote row, so a multiple-choice topic can appear several times.
    public synchronized List<String> getOpinionTopicFromTag(String tagId) {
        return getOpinionTopics(
                "SELECT * FROM ( SELECT opinions_topic"
                        + " FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic)"
                        + " LEFT OUTER JOIN users"
                        + " ON (opinions_creator = user_id)"
                        + " WHERE tags_machting_tag_id = ?"
                        + " ORDER BY tags_machting_topic DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)",
                new String[]{String.valueOf(tagId)});
    }

    // Same list, 50 opinions per page from offset.
    public synchronized List<String> getOpinionTopicFromTag(String tagId, int offset) {
        return getOpinionTopics(
                "SELECT * FROM ( SELECT opinions_topic"
                        + " FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic)"
                        + " LEFT OUTER JOIN users"
                        + " ON (opinions_creator = user_id)"
                        + " WHERE tags_machting_tag_id = ?"
                        + " ORDER BY tags_machting_topic DESC LIMIT " + offset + ",50"
                        + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)",
                new String[]{String.valueOf(tagId)});
    }

    // Up to 20 opinion topics on each side of publishTimestamp with the given topic in between,
    // newest first. Strict comparisons keep items at exactly that time out, so the given topic
    // appears once; a null topic returns an empty list.
    public List<String> getOpinionTopicsFromTagAroundTime(String tagId, String topic, long publishTimestamp) {
        if (topic == null)
            return new ArrayList<>();
        List<String> afterTopics = getNewerOpinionTopics(tagId, publishTimestamp, 20);
        afterTopics.add(topic);
        List<String> beforeTopics = getOlderOpinionTopics(tagId, publishTimestamp, 20);
        if (beforeTopics.size() > 0)
            afterTopics.addAll(beforeTopics);
        return afterTopics;
    }

    // Older side of the window, topics only.
    private synchronized List<String> getOlderOpinionTopics(String tagId, long currentTimestamp, int offset) {
        return getOpinionTopics("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " < " + currentTimestamp + " ORDER BY opinions_timestamp DESC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    // Newer side of the window, topics only, reversed to newest first.
    private synchronized List<String> getNewerOpinionTopics(String tagId, long currentTimestamp, int offset) {
        List<String> topics = getOpinionTopics("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " > " + currentTimestamp + " ORDER BY opinions_timestamp ASC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
        Collections.reverse(topics);
        return topics;
    }

    // Opinions for the given topics, sorted newest first in the subquery, with votes folded in. An
    // empty list returns at once without a query.
    public synchronized List<BaseOpinion> getOpinions(List<String> topics) {
        int size = topics.size();
        if (size == 0) {
            return new ArrayList<>();
        }
        StringBuilder topicsQuery = new StringBuilder();
        topicsQuery.append("SELECT * FROM ( ");
        topicsQuery.append("SELECT * FROM ");
        topicsQuery.append("opinions");
        topicsQuery.append(" LEFT OUTER JOIN ");
        topicsQuery.append("users");
        topicsQuery.append(" ON (");
        topicsQuery.append("opinions_creator");
        topicsQuery.append(" = ");
        topicsQuery.append("user_id");
        topicsQuery.append(")");
        topicsQuery.append(" WHERE ");
        topicsQuery.append("opinions_topic");
        String[] topicArgs = new String[size];
        topicsQuery.append(" IN (");
        for (int i = 0; i < size; i++) {
            topicArgs[i] = String.valueOf(topics.get(i));
            topicsQuery.append(i == 0 ? "?" : ", ?");
        }
        topicsQuery.append(")");
        topicsQuery.append(" ORDER BY opinions_timestamp DESC ");
        topicsQuery.append(") AS opinion LEFT OUTER JOIN ");
        topicsQuery.append("votes");
        topicsQuery.append(" ON (");
        topicsQuery.append("opinion.opinions_topic");
        topicsQuery.append(" = ");
        topicsQuery.append("votes_topic");
        topicsQuery.append(")");
        return getOpinions(topicsQuery.toString(), topicArgs);
    }

    // A page of 50 opinions older than ts, sorted newest first in the subquery.
    public synchronized List<BaseOpinion> getOpinions(long ts, int offset) {
        return getOpinions("SELECT * FROM ( SELECT * FROM opinions LEFT OUTER JOIN users ON (opinions_creator = user_id)"
                + " WHERE opinions_timestamp < " + ts
                + " ORDER BY opinions_timestamp DESC LIMIT " + offset + ",50 ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)");
    }

    // First page of opinions older than ts.
    public synchronized List<BaseOpinion> getOpinions(long ts) {
        return getOpinions(ts, 0);
    }

    // Opinions whose title or text contains the text, plus opinions with a poll option containing
    // it. The text sits between double quotes, so any double quote in it is doubled first.
    public synchronized List<BaseOpinion> queryOpinions(String query) {
        // Double quotes delimit the LIKE patterns, so they are doubled inside the search text
        String escapedQuery = query != null ? query.replace("\"", "\"\"") : null;
        List<BaseOpinion> opinions = getOpinions("SELECT * FROM ( SELECT * FROM opinions LEFT OUTER JOIN users ON (opinions_creator = user_id)"
                + " WHERE opinions_title LIKE \"%" + escapedQuery + "%\" OR opinions_text LIKE \"%" + escapedQuery + "%\""
                + " ORDER BY opinions_timestamp DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)");
        // queryPollOptions binds the text as an argument, so the raw text is passed to it.
        List<BaseOpinion> opinionsFromOptions = getOpinions(queryPollOptions(query));
        for (BaseOpinion o : opinionsFromOptions) {
            // An option match is added only for poll types other than OPEN and YES_NO, and only
            // when contains, which uses BaseOpinion's equals, does not already find it.
            if (!opinions.contains(o) && o.getPollType() != PollType.OPEN && o.getPollType() != PollType.YES_NO) {
                opinions.add(o);
            }
        }
        // The merged list is sorted by BaseOpinion's own ordering.
        Collections.sort(opinions);
        return opinions;
    }

    /**********************************
     *
     *        OPINIONS START
     *
     **********************************/

    public synchronized BaseOpinion getOpinionWithTopic(String topic) {

        // One opinion by topic with its votes, tags and poll options, or null.
        SQLiteDatabase db = mDbHelper.getDb();
        String query = "SELECT * FROM ( SELECT * FROM opinions " +
                    "LEFT OUTER JOIN users ON (opinions_creator = user_id) " +
                    "WHERE opinions_topic = ? ) AS opinion " +
                    "LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)";

        BaseOpinion opinion = null;

        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(topic)});
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("opinions_title"));
                String text = cursor.getString(cursor.getColumnIndex("opinions_text"));
                PollType pollType = PollType.fromInteger(
                        cursor.getInt(cursor.getColumnIndex("opinions_poll_type")));
                BaseMedia media = null;
                if (!cursor.isNull(cursor.getColumnIndex("opinions_media_type"))) {
                    MediaType mediaType = MediaType.fromInteger(
                            cursor.getInt(cursor.getColumnIndex("opinions_media_type")));
                    String src = cursor.getString(cursor.getColumnIndex("opinions_media_src"));
                    byte[] preview = cursor.getBlob(cursor.getColumnIndex("opinions_media_preview"));
                    media = new BaseMedia(mediaType, src, preview, null);
                }
                String creator = cursor.getString(cursor.getColumnIndex("opinions_creator"));
                String creatorName = cursor.getString(cursor.getColumnIndex(
                        "opinions_creator_name"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("opinions_timestamp"));

                int commentsCount = cursor.getInt(cursor.getColumnIndex(
                        "opinions_comments_count"));
                boolean push = cursor.getInt(cursor.getColumnIndex("opinions_push")) == 1;
                boolean boardActive = cursor.getInt(cursor.getColumnIndex(
                        "opinions_board_active")) == 1;
                long userImgTimestamp = cursor.getLong(cursor.getColumnIndex(
                        "user_img_timestamp"));

                // For multiple choice each joined row holds one vote, so every row of this
                // single-topic result is read.
                if (pollType == PollType.MULTIPLE_CHOICE) {
                    ArrayList<Integer> options = new ArrayList<>();

                    // one row per vote of the joined votes table
                    do {
                        if (!cursor.isNull(cursor.getColumnIndex("votes_option"))) {
                            options.add(
                                    cursor.getInt(cursor.getColumnIndex("votes_option")));
                        }
                    } while (cursor.moveToNext());
                    ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(topic, true);
                    List<PollOption> pollOptions = getPollOptions(topic);
                    MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                    opinion = new MultipleChoiceOpinion(topic, title, text, pollType, tags,
                            media, pollOptions, creator, creatorName, timestamp, commentsCount,
                            push, boardActive, userImgTimestamp, options, mediaDownloadStatus);
                } else {
                    int vote = -1;
                    // Single choice takes the first row's option, or -1 when there is none.
                    if (!cursor.isNull(cursor.getColumnIndex("votes_option"))) {
                        vote = cursor.getInt(cursor.getColumnIndex("votes_option"));
                    }
                    ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(topic, true);
                    List<PollOption> pollOptions = getPollOptions(topic);
                    MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                    opinion = new Opinion(topic, title, text, pollType, tags, media, pollOptions,
                            creator, creatorName, timestamp, commentsCount, push, boardActive,
                            userImgTimestamp, vote, mediaDownloadStatus);
                }
            }
        } finally {
            cursor.close();
        }
        // Tags and poll options are read again and set after the cursor is closed, replacing the
        // lists passed to the constructor.
        if (opinion != null) {
            ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(opinion.getTopic(), true);
            opinion.setTags(tags);
            List<PollOption> pollOptions = getPollOptions(opinion.getTopic());
            opinion.setPollOptions(pollOptions);
        }
        return opinion;
    }

    // Sets each opinion's tags from tags_matching, one query per opinion.
    private ArrayList<BaseOpinion> addTagsToOpinions(ArrayList<BaseOpinion> opinions) {
        for (BaseOpinion opinion : opinions) {
            ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(opinion.getTopic(), true);
            opinion.setTags(tags);
        }
        return opinions;
    }

    // Sets each opinion's poll options, one query per opinion.
    private ArrayList<BaseOpinion> addOptionsToOpinions(ArrayList<BaseOpinion> opinions) {
        for (BaseOpinion opinion : opinions) {
            List<PollOption> options = getPollOptions(opinion.getTopic());
            opinion.setPollOptions(options);
        }
        return opinions;
    }

    // Deletes the opinion row and its tag links; its poll options and votes stay in their tables.
    public synchronized void deleteOpinion(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("opinions", "opinions_topic = ?", new String[]{String.valueOf(topic)});
        DbTagsManager.deleteTagMatching(topic, null);
    }

    // Empties opinions and removes the tag-match rows whose topic starts with the prefix in the
    // LIKE pattern.
    public synchronized void deleteOpinionsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("opinions", null, null);
        db.delete("tags_matching",
                "tags_machting_topic LIKE 't/o%'", null);
    }

    /**********************************
     *
     *         OPINIONS END
     *
     **********************************/

    /**********************************
     *
     *        TAGS_MATCHING START
     *
     **********************************/

    private void insertOpinionTagIds(BaseOpinionIf opinion) {
        // Links a wire opinion's tag ids to its topic.
        insertOpinionTagIds(opinion.getTopic(), opinion.getTags());
    }

    // One row per tag id in one transaction; a repeated pair replaces the existing row.
    private void insertOpinionTagIds(String topic, List<String> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            for (String tag : tags) {

                statement.clearBindings();
                statement.bindString(1, topic);
                statement.bindString(2, tag);

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Used by insertOpinionIf; stores tag ids the same way as insertOpinionTagIds.
    private void insertOpinionIfTags(BaseOpinionIf opinion) {
        insertOpinionIfTags(opinion.getTopic(), opinion.getTags());
    }

    // Model opinions carry Tag objects, which are stored by id.
    private void insertOpinionTags(BaseOpinion opinion) {
        insertOpinionTags(opinion.getTopic(), opinion.getTags());
    }

    private void insertOpinionIfTags(String topic, List<String> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            for (String tag : tags) {

                statement.clearBindings();
                statement.bindString(1, topic);
                statement.bindString(2, tag);

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // A tag with a null id throws and rolls back this opinion's links.
    private void insertOpinionTags(String topic, List<Tag> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        db.beginTransaction();

        try {
            for (Tag tag : tags) {

                statement.clearBindings();
                statement.bindString(1, topic);
                statement.bindString(2, tag.getId());

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**********************************
     *
     *        TAGS_MATCHING END
     *
     **********************************/

    /**********************************
     *
     *       POLL_OPTIONS START
     *
     **********************************/

    public synchronized void insertPollOptions(String topic, List<PollOption> pollOptions) {
        // Upserts the options of one opinion in one transaction. Option id and topic form the key,
        // so storing an option again replaces its text and vote count; options missing from the
        // list stay stored.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);

        db.beginTransaction();

        try {
            for (PollOption option : pollOptions) {

                statement.clearBindings();

                statement.bindString(1, topic);
                statement.bindLong(2, option.getId());
                // A null option text throws and rolls back every option of this call.
                statement.bindString(3, option.getText());
                statement.bindLong(4, option.getVotes());

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Options of many opinion results in one transaction, keyed the same way as in
    // insertPollOptions.
    public synchronized void insertPollOptions(List<OpinionResult> opinions) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);

        db.beginTransaction();

        try {
            for (OpinionResult opinion : opinions) {

                String topic = opinion.getTopic();

                for (PollOption option : opinion.getPollOptions()) {

                    statement.clearBindings();

                    statement.bindString(1, topic);
                    statement.bindLong(2, option.getId());
                    statement.bindString(3, option.getText());
                    statement.bindLong(4, option.getVotes());

                    statement.execute();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    // Delegates with the model opinion's topic and option list.
    private synchronized void insertPollOptions(BaseOpinion opinion) {
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

    // Delegates with the wire opinion's topic and option list.
    private synchronized void insertPollOptions(BaseOpinionIf opinion) {
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

    // One option in its own transaction.
    public synchronized void insertPollOption(String topic, PollOption option) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);

        db.beginTransaction();

        try {
            statement.clearBindings();

            statement.bindString(1, topic);
            statement.bindLong(2, option.getId());
            statement.bindString(3, option.getText());
            statement.bindLong(4, option.getVotes());

            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // One option of an opinion, or null. The option id is written into the SQL as a number, the
    // topic is bound, and LIMIT 1 keeps at most one row.
    public synchronized PollOption getPollOption(String topic, int option) {
        String query = "SELECT * FROM poll_options" +
                " WHERE poll_options_topic = ?" +
                " AND poll_options_id = " + option +
                " ORDER BY poll_options_id COLLATE NOCASE ASC LIMIT 1;";
        SQLiteDatabase db = mDbHelper.getDb();
        PollOption pollOption = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(topic)});
        try {
            if (cursor.moveToFirst()) {
                String text = cursor.getString(cursor.getColumnIndex("poll_options_text"));
                int votes = cursor.getInt(cursor.getColumnIndex("poll_options_votes"));
                pollOption = new PollOption(option, text, votes);
            }
        } finally {
            cursor.close();
        }
        return pollOption;
    }

    // All options of an opinion in option-id order.
    private synchronized List<PollOption> getPollOptions(String topic) {
        String query = "SELECT * FROM poll_options WHERE " +
                "poll_options_topic = ?" +
                " ORDER BY poll_options_id COLLATE NOCASE ASC;";
        SQLiteDatabase db = mDbHelper.getDb();
        List<PollOption> pollOptions = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(topic)});
        try {
            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("poll_options_id"));
                    String text = cursor.getString(cursor.getColumnIndex("poll_options_text"));
                    int votes = cursor.getInt(cursor.getColumnIndex("poll_options_votes"));
                    pollOptions.add(new PollOption(id, text, votes));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return pollOptions;
    }

    // Distinct topics whose option text contains the text, matched as a bound pattern;
    // queryOpinions uses the result.
    private synchronized List<String> queryPollOptions(String text) {
        String query = "SELECT DISTINCT poll_options_topic FROM " +
                "poll_options WHERE " +
                "poll_options_text LIKE ?" +
                " ORDER BY poll_options_id COLLATE NOCASE ASC;";
        SQLiteDatabase db = mDbHelper.getDb();
        List<String> topics = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{"%" + text + "%"});
        try {
            if (cursor.moveToFirst()) {
                do {
                    topics.add(cursor.getString(
                            cursor.getColumnIndex("poll_options_topic")));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return topics;
    }

    // Removes every option of an opinion.
    public synchronized void deletePollOptions(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("poll_options",
                "poll_options_topic = ?", new String[]{String.valueOf(topic)});
    }

    // Removes one option; its id is written into the SQL as a number.
    public synchronized void deletePollOption(String topic, int option) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("poll_options",
                "poll_options_topic = ? AND " +
                        "poll_options_id = " + option, new String[]{String.valueOf(topic)});
    }

    // Empties poll_options; called from deleteAllDataTables.
    private synchronized void deletePollOptionsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("poll_options", null, null);
    }

    /**********************************
     *
     *       POLL_OPTIONS END
     *
     **********************************/

    /**********************************
     *
     *           VOTES START
     *
     **********************************/

    public synchronized void insertVote(String topic, int option) {
        // Stores one vote for a topic.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_VOTES_QUERY);

        db.beginTransaction();

        try {
            // Negative options, such as the -1 the readers use for no vote, are skipped, and the
            // empty transaction is still committed.
            if (option >= 0) {
                statement.clearBindings();
                statement.bindString(1, topic);
                statement.bindLong(2, option);
                statement.execute();
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Stores several votes for a topic in one transaction, skipping negative options. Not
    // synchronized. A null element in the list throws when it is unboxed, which rolls back the
    // call.
    public void insertVotes(String topic, List<Integer> options) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_VOTES_QUERY);

        db.beginTransaction();

        try {
            for (int option : options) {
                if (option >= 0) {
                    statement.clearBindings();
                    statement.bindString(1, topic);
                    statement.bindLong(2, option);
                    statement.execute();
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Empties votes; called from deleteAllDataTables.
    private synchronized void deleteVotesTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("votes", null, null);
    }

    // Maps vote rows to topic → option.
    private synchronized HashMap<String, Integer> getVotes(String query) {

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor cursor = db.rawQuery(query, null);

        HashMap<String, Integer> votes = new HashMap<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String topic = cursor.getString(cursor.getColumnIndex("votes_topic"));
                    int vote = cursor.getInt(cursor.getColumnIndex("votes_option"));
                    // When a topic has several vote rows, the last one read overwrites the others
                    // in the map.
                    votes.put(topic, vote);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return votes;
    }

    // First stored option for a topic, or -1 when there is none.
    public synchronized int getVote(String topic) {

        String query = "SELECT votes_option FROM votes"
                + " WHERE votes_topic = ?;";

        Cursor cursor = mDbHelper.getDb().rawQuery(query, new String[]{String.valueOf(topic)});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("votes_option"));
            }
        } finally {
            cursor.close();
        }

        return -1;
    }

    // Votes for the given opinions as topic → option. An empty list returns an empty map without a
    // query.
    public synchronized HashMap<String, Integer> getVotes(List<Opinion> opinions) {

        HashMap<String, Integer> votes = new HashMap<>();

        int size = opinions.size();
        if (size > 0) {

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ").append("votes");
            builder.append(" WHERE ");

            builder.append("votes_topic").append(" IN ('");

            // quotes inside topics are doubled to keep them inside the SQL literals
            int last = size - 1;
            // Every topic but the last is followed by "', '": topics [a, b] give votes_topic IN
            // ('a', 'b');
            for (int i = 0; i < last; i++) {
                builder.append(String.valueOf(opinions.get(i).getTopic()).replace("'", "''"))
                        .append("', '");
            }
            builder.append(String.valueOf(opinions.get(last).getTopic()).replace("'", "''"))
                    .append("');");

            return getVotes(builder.toString());
        }
        return votes;
    }

    // Same lookup for plain topic strings.
    public synchronized HashMap<String, Integer> getVotesFromTopics(List<String> topics) {

        HashMap<String, Integer> votes = new HashMap<>();

        int size = topics.size();
        if (size > 0) {

            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ").append("votes");
            builder.append(" WHERE ");

            // IN ('AAAAA', 'VVVVV', 'EEEEE')
            builder.append("votes_topic").append(" IN ('");

            int last = size - 1;
            for (int i = 0; i < last; i++) {
                builder.append(String.valueOf(topics.get(i)).replace("'", "''")).append("', '");
            }

            builder.append(String.valueOf(topics.get(last)).replace("'", "''")).append("');");

            return getVotes(builder.toString());
        }
        return votes;
    }

    /**********************************
     *
     *          VOTES END
     *
     **********************************/

    /**********************************
     *
     *        PINBOARDS START
     *
     **********************************/

    public synchronized void insertPinboardsIf(List<PinboardIf> pinboards) {
        // Upserts pinboards in one transaction, then stores their tag links one pinboard at a
        // time.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            for (PinboardIf pinboard : pinboards) {
                statement.clearBindings();
                statement.bindString(1, pinboard.getId());
                statement.bindString(2, pinboard.getTitle());

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        for (PinboardIf pinboard : pinboards) {
            insertPinboardIfTags(pinboard);
        }
    }

    // Package-private model version of insertPinboardsIf.
    synchronized void insertPinboards(List<Pinboard> pinboards) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            for (Pinboard pinboard : pinboards) {
                statement.clearBindings();
                statement.bindString(1, pinboard.getId());
                statement.bindString(2, pinboard.getTitle());

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        for (Pinboard pinboard : pinboards) {
            insertPinboardTags(pinboard);
        }
    }

    // One wire pinboard and its tag links.
    public synchronized void insertPinboard(PinboardIf pinboard) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            statement.clearBindings();
            statement.bindString(1, pinboard.getId());
            statement.bindString(2, pinboard.getTitle());

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        insertPinboardIfTags(pinboard);
    }

    // One model pinboard and its tag links.
    public synchronized void insertPinboard(Pinboard pinboard) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_PINBOARDS_QUERY);
        db.beginTransaction();

        try {
            statement.clearBindings();
            statement.bindString(1, pinboard.getId());
            statement.bindString(2, pinboard.getTitle());

            statement.execute();

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        insertPinboardTags(pinboard);
    }

    // Every stored pinboard with its tags, in the order SQLite returns them.
    public synchronized List<Pinboard> getPinboards() {

        String query = "SELECT * FROM " + "pinboards";

        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Pinboard> pinboards = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(
                            "pinboards_id"));
                    String title = cursor.getString(cursor.getColumnIndex(
                            "pinboards_title"));
                    // Tags start empty and are added by addTagsToPinboards after the cursor
                    // closes.
                    pinboards.add(new Pinboard(id, title, new ArrayList<>()));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return addTagsToPinboards(pinboards);
    }

    // One pinboard by id with its tags, or null.
    public synchronized Pinboard getPinboard(String id) {

        SQLiteDatabase db = mDbHelper.getDb();
        String query = "SELECT * FROM pinboards" +
                " WHERE pinboards_id = ?;";
        Pinboard pinboard = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(id)});

        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("pinboards_title"));
                pinboard = new Pinboard(id, title, new ArrayList<>());
            }

        } finally {
            cursor.close();
        }

        if (pinboard != null) {
            ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(pinboard.getId(), true);
            pinboard.setTags(tags);
        }

        return pinboard;
    }

    // Deletes the pinboard row and then its tag links.
    public synchronized void deletePinboard(String pinboardId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("pinboards",
                "pinboards_id = ?", new String[]{String.valueOf(pinboardId)});
        DbTagsManager.deleteTagMatching(pinboardId, null);
    }

    // Empties pinboards.
    public synchronized void deletePinboardsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("pinboards", null, null);
    }

    /**********************************
     *
     *        PINBOARDS END
     *
     **********************************/

    /**********************************
     *
     *   PINBOARDS_TAGS_MATCHING START
     *
     **********************************/

    private void insertPinboardTagIds(PinboardIf pinboard) {
        // Links a wire pinboard's tag ids to its id, which serves as the topic in tags_matching.
        insertPinboardTagIds(pinboard.getId(), pinboard.getTags());
    }

    // region VARIABLES

    // endregion VARIABLES

    // region QUERIES

    // endregion QUERIES

    // region HELPERS
    private void insertPinboardTagIds(String pid, List<String> tagIds)
    {
        // One tag-match row per tag id in one transaction.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();
        try
        {
            for (String tid : tagIds)
            {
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

    // Used by the wire pinboard inserts.
    private void insertPinboardIfTags(PinboardIf p)
    {
        insertPinboardIfTags(p.getId(), p.getTags());
    }

    // Model pinboards carry Tag objects, which are stored by id.
    private void insertPinboardTags(Pinboard p)
    {
        insertPinboardTags(p.getId(), p.getTags());
    }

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

    // A tag with a null id throws and rolls back this pinboard's links.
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

    // Sets one pinboard's tags from tags_matching.
    private Pinboard addTagsToPinboard(Pinboard p)
    {
        List<Tag> tags = DbTagsManager.getTagsFromTopic(p.getId(), true);
        p.setTags(tags);
        return p;
    }

    // Same for a list, with one query per pinboard.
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
        // Upserts custom links in one transaction. A null param is stored as an empty string. Null
        // tags or id leave their placeholders unbound, and clearBindings has already set those to
        // NULL.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_CUSTOM_LINKS);
        db.beginTransaction();
        try
        {
            for (CustomLink link : links)
            {
                statement.clearBindings();
                // The type is required; a null type throws and rolls the batch back.
                statement.bindLong(1, link.getType().getValue());
                statement.bindString(2, link.getTitle());

                if (link.getParam() == null)
                    statement.bindString(3, "");
                else
                    statement.bindString(3, link.getParam());

                if (link.getTags() != null)
                    statement.bindString(4, link.getTags());
                if (link.getId() != null)
                    statement.bindString(5, link.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    // Every custom link, ordered by title in lower case.
    public synchronized List<CustomLink> getCustomLinks()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM ")
                .append(CustomLinksTable.TABLE_NAME)
                .append(" ORDER BY LOWER(")
                .append(CustomLinksTable.TITLE)
                .append(") ASC;");

        Cursor c = mDbHelper.getDb().rawQuery(sb.toString(), null);
        ArrayList<CustomLink> customLinks = new ArrayList<>();

        try
        {
            if (c.moveToFirst())
            {
                do
                {
                    String id = c.isNull(c.getColumnIndex(CustomLinksTable.ID)) ? null
                            : c.getString(c.getColumnIndex(CustomLinksTable.ID));
                    CustomLinkType type = CustomLinkType.fromInteger(c.getInt(c.getColumnIndex(CustomLinksTable.TYPE)));
                    String title = c.getString(c.getColumnIndex(CustomLinksTable.TITLE));
                    String param = c.getString(c.getColumnIndex(CustomLinksTable.PARAM));
                    // A NULL id or tags column stays null in the CustomLink.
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
            c.close();
        }
        return customLinks;
    }

    // A custom link by title. Type and title form the key, so several types may share a title;
    // only the first row is used.
    public synchronized CustomLink getCustomLink(String title)
    {
        SQLiteDatabase db = mDbHelper.getDb();
        String sql = "SELECT * FROM custom_links WHERE custom_links_title = ?;";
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
                customLink = new CustomLink(id, type, title, param, tags);
            }
        }
        finally
        {
            c.close();
        }
        return customLink;
    }

    // Empties custom_links; called from deleteAllDataTables.
    public synchronized void deleteCustomLinksTable()
    {
        mDbHelper.getDb().delete(CustomLinksTable.TABLE_NAME, null, null);
    }

    // Next message id from a counter in the default SharedPreferences. With nothing stored it
    // returns 1 and stores 2, then returns 2 and stores 3. apply updates the in-memory value at
    // once.
    public synchronized long getNewMqttMessageId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        long id = prefs.getLong("message_id_count", 1);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        ++id;
        prefsEditor.putLong("message_id_count", id);
        prefsEditor.apply();
        return id - 1;
    }

    // endregion CUSTOM_LINKS

    // region TABLE_STRUCTURE

    public static final class SuggestionsTable
    {
        /**
         * Column names and CREATE statement for suggestions; the topic is the primary key.
         */
        public static final String TABLE_NAME = "suggestions";
        public static final String TOPIC = "suggestions_topic";
        public static final String TITLE = "suggestions_title";
        public static final String TEXT = "suggestions_text";
        public static final String TIMESTAMP = "suggestions_timestamp";
        public static final String STATE = "suggestions_state";
        /**
         * The state is declared text. insertSuggestions stores the enum's integer as a string, and
         * getSuggestions parses it back.
         */
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + TITLE + " text, "
                + TEXT + " text, "
                + TIMESTAMP + " integer, "
                + STATE + " text);";
    }

    public static final class NotesTable
    {
        /**
         * Notes table, one row per note id, holding the parts of the note's message that
         * insertNotes keeps.
         */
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
        /**
         * The message type is text holding the enum name; the timestamps are integers.
         */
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
        /**
         * Custom links table; the key is the (type, title) pair, not the id.
         */
        public static final String TABLE_NAME = "custom_links";
        public static final String TYPE = "custom_links_type";
        public static final String TITLE = "custom_links_title";
        public static final String PARAM = "custom_links_params";
        public static final String TAGS = "custom_links_tags";
        public static final String ID = "custom_links_id";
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
        /**
         * Pinboards: id as primary key and a title.
         */
        public static final String TABLE_NAME = "pinboards";
        public static final String ID = "pinboards_id";
        public static final String TITLE = "pinboards_title";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + ID + " text primary key, "
                + TITLE + " text);";
    }

    public static final class PollOptionsTable
    {
        /**
         * Poll options keyed by (option id, topic).
         */
        public static final String TABLE_NAME = "poll_options";
        public static final String TOPIC = "poll_options_topic";
        public static final String ID = "poll_options_id";
        public static final String TEXT = "poll_options_text";
        public static final String VOTES = "poll_options_votes";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text not null, "
                + ID + " integer not null, "
                + TEXT + " text, "
                + VOTES + " integer, "
                + "PRIMARY KEY (" + ID + "," + TOPIC + "));";
    }

    public static final class VotesTable
    {
        /**
         * Votes keyed by (topic, option); both columns are NOT NULL.
         */
        public static final String TABLE_NAME = "votes";
        public static final String TOPIC = "votes_topic";
        public static final String OPTION = "votes_option";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text not null, "
                + OPTION + " integer not null, "
                + "PRIMARY KEY (" + TOPIC + "," + OPTION + "));";
    }

    public static final class OpinionsTable
    {
        /**
         * Opinions keyed by topic. Poll type and media type are declared text but written with
         * bindLong and read with getInt.
         */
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
        /**
         * News keyed by topic. The media type is declared text; the flags and counters are
         * integers.
         */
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
        /**
         * Peer group details keyed by member topic; the peer group id and owner are NOT NULL.
         */
        public static final String TABLE_NAME = "peer_groups_details";
        public static final String ID = "pgd_id";
        public static final String TOPIC = "pgd_topic";
        public static final String LAST_MESSAGE_TIMESTAMP = "pgd_lm_timestamp";
        public static final String LAST_MESSAGE = "pgd_last_message";
        public static final String LAST_MESSAGE_USERNAME = "pgd_last_message_username";
        public static final String MESSAGE_COUNT = "pgd_msg_count";
        public static final String OWNER = "pgd_owner";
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
        /**
         * One last-visited time per topic.
         */
        public static final String TABLE_NAME = "group_last_visited";
        public static final String TOPIC = "glv_topic";
        public static final String LAST_VISITED = "glv_last_visited";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + TOPIC + " text primary key, "
                + LAST_VISITED + " integer not null);";
    }

    public static final class GroupsTable
    {
        /**
         * Groups keyed by topic. The CREATE column order differs from INSERT_GROUPS_QUERY, and the
         * writers bind by the insert's positions.
         */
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
        /**
         * Group membership keyed by (user, topic).
         */
        public static final String TABLE_NAME = "gu_matching";
        public static final String GROUP_TOPIC = "gu_group_topic";
        public static final String USER_ID = "gu_user_id";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + GROUP_TOPIC + " text not null, "
                + USER_ID + " text not null, "
                + "PRIMARY KEY (" + USER_ID + "," + GROUP_TOPIC + "));";
    }

    public static final class UsersTypeTable
    {
        /**
         * User types keyed by (type, user id), so a user may have one row per type.
         */
        public static final String TABLE_NAME = "userstype";
        public static final String USER_ID = "userstype_id";
        public static final String USER_TYPE = "userstype_type";
        public static final String TABLE_CREATE = "create table " + TABLE_NAME + " ("
                + USER_ID + " text not null, "
                + USER_TYPE + " integer not null, "
                + "PRIMARY KEY (" + USER_TYPE + "," + USER_ID + "));";
    }

    public static final class UsersTable
    {
        /**
         * Users keyed by id. Department and site are declared integer but receive tag ids bound as
         * strings, which the readers join against tags_id.
         */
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

    // region NOTES

    /**
     * Stores notes (a note arriving again replaces the stored one); only the text, type and id of
     * a note's message are kept.
     */
    public synchronized void insertNotes(List<Note> notes) {
        // Upserts notes in one transaction. Note id and pinboard id are bound without a check and
        // must be non-null. Optional values left unbound become NULL through clearBindings.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_NOTES_QUERY);
        db.beginTransaction();
        try {
            for (Note note : notes) {
                CommMessage msg = note.getMsg();
                statement.clearBindings();
                statement.bindString(1, note.getId());
                // Message id, text, user id and display name are bound only when present.
                if (msg != null && msg.getId() != null) {
                    statement.bindString(2, msg.getId());
                }
                if (msg != null && msg.getText() != null) {
                    statement.bindString(3, msg.getText());
                }
                // The message type is stored by enum name, with TEXT when the message or its type
                // is missing.
                statement.bindString(4, msg != null && msg.getType() != null ? msg.getType().name() : MessageType.TEXT.name());
                statement.bindLong(5, note.getTimestamp());
                statement.bindLong(6, note.getExpirationTimestamp());
                // The pinboard id is what getNotes and deleteNotes filter on.
                statement.bindString(7, note.getPinboardId());
                if (note.getUserId() != null) {
                    statement.bindString(8, note.getUserId());
                }
                if (note.getDisplayName() != null) {
                    statement.bindString(9, note.getDisplayName());
                }
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The pinboard's notes that have not expired (an expiration of 0 or less never expires),
     * oldest first, with the author's profile image timestamp.
     */
    public synchronized List<Note> getNotes(String pinboardId) {
        // Notes of a pinboard that have not yet expired, oldest first, each with its author's
        // image timestamp from users.
        SQLiteDatabase db = mDbHelper.getDb();
        String query = "SELECT notes.*, user_img_timestamp FROM notes" +
                " LEFT OUTER JOIN users ON (user_id = notes_user_id)" +
                " WHERE notes_pinboard_id = ? AND (notes_exp_timestamp <= 0 OR notes_exp_timestamp > ?)" +
                " ORDER BY notes_timestamp ASC;";
        // Milliseconds times 1000 gives microseconds, so stored expiration timestamps are compared
        // in microseconds.
        long nowMicros = System.currentTimeMillis() * 1000L;
        List<Note> notes = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, new String[]{pinboardId, String.valueOf(nowMicros)});
        try {
            // A fresh cursor starts before the first row, so moveToNext reads every row, and none
            // when the result is empty.
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex("notes_note_id"));
                String userId = cursor.getString(cursor.getColumnIndex("notes_user_id"));
                String displayName = cursor.getString(cursor.getColumnIndex("notes_user_display_name"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("notes_timestamp"));
                // An unknown or missing type name falls back to TEXT.
                MessageType type = MessageType.fromString(cursor.getString(cursor.getColumnIndex("notes_msg_type")));
                CommMessage msg = new CommMessage(type == null ? MessageType.TEXT : type,
                        cursor.getString(cursor.getColumnIndex("notes_msg_id")), null, userId, displayName,
                        pinboardId, timestamp, cursor.getString(cursor.getColumnIndex("notes_msg_text")),
                        null, 0L, null, null);
                // The expiration and image timestamps are read directly; the note gets the same
                // timestamp as its rebuilt message.
                notes.add(new Note(id, msg, timestamp, cursor.getLong(cursor.getColumnIndex("notes_exp_timestamp")),
                        pinboardId, userId, displayName, cursor.getLong(cursor.getColumnIndex("user_img_timestamp"))));
            }
        } finally {
            cursor.close();
        }
        return notes;
    }

    // Removes every note of a pinboard. The id is bound directly, so it must not be null.
    public synchronized void deleteNotes(String pinboardId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("notes", "notes_pinboard_id = ?", new String[]{pinboardId});
    }

    // endregion NOTES

    // region SUGGESTIONS

    /**
     * Stores suggestions by topic; the state is kept as its int value.
     */
    public synchronized void insertSuggestions(List<Suggestion> suggestions) {
        // Upserts suggestions by topic in one transaction; a missing title or text becomes an
        // empty string.
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_SUGGESTIONS_QUERY);
        db.beginTransaction();
        try {
            for (Suggestion suggestion : suggestions) {
                statement.clearBindings();
                statement.bindString(1, suggestion.getTopic());
                statement.bindString(2, suggestion.getTitle() == null ? "" : suggestion.getTitle());
                statement.bindString(3, suggestion.getText() == null ? "" : suggestion.getText());
                statement.bindLong(4, suggestion.getTimestamp());
                // A missing state is stored as PENDING.
                SuggestionState state = suggestion.getState() == null ? SuggestionState.PENDING : suggestion.getState();
                // The state's integer is stored as text, so a value of 2 is stored as "2".
                statement.bindString(5, String.valueOf(state.getValue()));
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored suggestions, newest first.
     */
    public synchronized List<Suggestion> getSuggestions() {
        // All stored suggestions, newest first.
        SQLiteDatabase db = mDbHelper.getDb();
        List<Suggestion> suggestions = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM suggestions ORDER BY suggestions_timestamp DESC;", null);
        try {
            while (cursor.moveToNext()) {
                // A NULL state reads as 0 before fromInteger; text that is not a number makes
                // parseInt throw NumberFormatException.
                String state = cursor.getString(cursor.getColumnIndex("suggestions_state"));
                suggestions.add(new Suggestion(cursor.getString(cursor.getColumnIndex("suggestions_topic")),
                        cursor.getString(cursor.getColumnIndex("suggestions_title")),
                        cursor.getString(cursor.getColumnIndex("suggestions_text")),
                        cursor.getLong(cursor.getColumnIndex("suggestions_timestamp")),
                        SuggestionState.fromInteger(state == null ? 0 : Integer.parseInt(state))));
            }
        } finally {
            cursor.close();
        }
        return suggestions;
    }

    // Empties suggestions.
    public synchronized void deleteSuggestionsTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("suggestions", null, null);
    }

    // endregion SUGGESTIONS

    // region TAGS_OF_TYPE

    /**
     * All stored tags of a type (departments, selectable tags ...), by name ignoring case.
     */
    public synchronized List<Tag> getTagsOfType(TagType type) {
        // Tags of one type ordered by name without case. The type's value is bound as a string
        // argument, and every returned Tag carries the requested type.
        SQLiteDatabase db = mDbHelper.getDb();
        List<Tag> tags = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM tags WHERE tags_tag_type = ? ORDER BY tags_name COLLATE NOCASE ASC;",
                new String[]{String.valueOf(type.getValue())});
        try {
            while (cursor.moveToNext()) {
                tags.add(new Tag(cursor.getString(cursor.getColumnIndex("tags_id")),
                        cursor.getString(cursor.getColumnIndex("tags_name")),
                        cursor.getString(cursor.getColumnIndex("tags_parent")), type));
            }
        } finally {
            cursor.close();
        }
        return tags;
    }

    // endregion TAGS_OF_TYPE
}
