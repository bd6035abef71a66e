package team.uplink.app.model.manager.db;
import android.app.SearchManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import team.uplink.app.model.objects.CompanySettings;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.GroupIf;

/**
 * Reads and writes the users, userstype, tags and gu_matching tables. Every public method is
 * synchronized on this instance, so calls through one DbManager never overlap.
 */
public class DbManager {

    private static final String INSERT_USERS_TYPE_QUERY =
            createInsert(
                    "userstype",
                    new String[]{"userstype_id", "userstype_type"});

    static final String INSERT_GROUPS_USERS_QUERY =
            createInsert(
                    "gu_matching",
                    new String[]{"gu_group_topic", "gu_user_id"});

    /**
     * All methods go through this one shared helper instance for their database handles.
     */
    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    public synchronized List<User> getUsers(List<String> usersId) {
        List<User> returnList = new ArrayList<>();

        //empty list, return empty users list
        if(usersId.size() == 0){
            // An empty list returns an empty result without querying, because "IN ()" cannot be
            // built by the code below.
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

        // lo is the index of the last id. It needs at least one element, which the early return
        // above guarantees. For example, three ids give "IN ('a', 'b', 'c')".
        int lo = usersId.size() - 1;

        //single quotes are doubled so every id stays inside its literal
        for(int i=0; i<lo; ++i){
            sb.append("'");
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

        returnList = getUsers(sb.toString());

        return returnList;
    }

    //NOTA - uso di un cursore fuori da questo oggetto
    //  usare un cursore significa anche la gestione del life cycle
    public synchronized Cursor getUsersCursor(String userId) {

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

        // String.valueOf turns a null id into the text "null", so a null id matches no real user
        // rather than failing the bind.
        return db.rawQuery(sb.toString(), new String[]{String.valueOf(userId)});
    }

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

        // SQLite reads "LIMIT a,b" as offset a, count b. For example, numOfUsersInQuery = 100
        // returns the 101st to 150th users in sort order, and 0 returns the first page.
        sb.append(" LIMIT ").append(numOfUsersInQuery).append(",50;");

        return getUsers(sb.toString());
    }

    /**
     * The INNER JOIN with users drops any association whose user id has no users row. Only stored
     * users come back.
     */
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
        // The topic is inlined with doubled quotes. A null topic becomes the text "null".
        sb.append(String.valueOf(topic).replace("'", "''")).append("'");

        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        sb.append("user_surname").append(" COLLATE NOCASE ASC, ");
        sb.append("user_forename").append(" COLLATE NOCASE ASC, ");
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        return getUsers(sb.toString());
    }


    public synchronized void insertGroupIfUserAssoc(String topic, List<String> membersIds) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        // All rows go in one transaction. endTransaction in finally commits only if
        // setTransactionSuccessful was reached, so a failing execute rolls back every row of this
        // call.
        db.beginTransaction();
        try {

            for(String userId : membersIds){
                // One compiled statement is reused for every row. Clearing the bindings first
                // means no value from the previous row can carry over.
                statement.clearBindings();

                // bindString throws on a null value. A null topic or member id aborts the
                // transaction and nothing is kept.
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

    public synchronized void insertGroupUserAssoc(String topic, List<User> members) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            for(User user : members){
                statement.clearBindings();

                statement.bindString(1, topic);
                // A null User in the list fails at getId and rolls back the whole batch.
                statement.bindString(2, user.getId());

                statement.execute();
            }

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    /**
     * All groups share one transaction, so the outcome is all or nothing across the whole list.
     */
    public synchronized void insertGroupsIfUsersAssoc(List<GroupIf> groups) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {
            for(GroupIf group : groups) {
                String topic = group.getTopic();
                List<String> membersIds = group.getMembers();
                // Groups without a member list are skipped, so they do not abort the batch. A
                // group with an empty list simply writes nothing.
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

    public synchronized void insertGroupsUsersAssoc(List<Group> groups) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_GROUPS_USERS_QUERY);

        db.beginTransaction();
        try {

            for(Group group : groups){
                String topic = group.getTopic();
                List<User> members = group.getMembers();
                // Groups with a null member list are skipped and the other groups are still
                // written.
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

    /**
     * This is a single row, but it uses the same transaction pattern as the batch methods.
     */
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

    /**
     * This removes every member association of the topic. The users themselves stay in the users
     * table.
     */
    public synchronized void deleteGroupUserAssoc(String topic) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "gu_matching",
                "gu_group_topic" + " = ?",
                new String[]{String.valueOf(topic)}
                );
    }

    /**
     * This removes only the one row pairing this topic with this member.
     */
    public synchronized void deleteGroupUserAssoc(String topic, String memberId) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "gu_matching",
                "gu_group_topic" + " = ? AND " +
                "gu_user_id" + " = ?",
                new String[]{String.valueOf(topic), String.valueOf(memberId)}
        );
    }

    public synchronized void deleteGroupUsersAssoc(String topic, List<String> membersIds) {

        //nothing to delete
        if(membersIds.isEmpty()){
            return;
        }

        SQLiteDatabase db = mDbHelper.getDb();

        //single quotes are doubled so topic and ids stay inside their literals
        StringBuilder sb = new StringBuilder(
                "gu_group_topic" + " LIKE '" + String.valueOf(topic).replace("'", "''") +
                "' AND " + "gu_user_id" + " IN ("
        );

        // lo is the index of the last member id. It is safe only because an empty list has already
        // returned.
        int lo = membersIds.size() - 1;

        for(int i=0; i<lo; ++i){
            sb.append("'");
            sb.append(String.valueOf(membersIds.get(i)).replace("'", "''"));
            sb.append("', ");
        }
        //add last with ')' instead ','
        sb.append("'").append(String.valueOf(membersIds.get(lo)).replace("'", "''")).append("');");

        // The whole condition is already inside the string, so there are no arguments to bind.
        db.delete(
                "gu_matching",
                sb.toString(),
                null
        );
    }


    private synchronized void deleteGroupUserAssocTable() {

        mDbHelper.getDb().delete(
                "gu_matching",
                null,
                null
        );
    }

    /**
     * type.getValue() is stored as an integer. getUser turns it back with UserType.fromInteger.
     */
    public synchronized void insertUserType(String id, UserType type) {

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_USERS_TYPE_QUERY);

        db.beginTransaction();
        try {

            statement.clearBindings();

            statement.bindString(1, id);
            // A null type throws here, before execute, and the transaction rolls back.
            statement.bindLong(2, type.getValue());

            statement.execute();

            db.setTransactionSuccessful();

        }
        finally {

            db.endTransaction();
        }
    }

    /**
     * After this delete, getUser reports the user as UserType.USER.
     */
    public synchronized void deleteUserType(String id) {

        SQLiteDatabase db = mDbHelper.getDb();

        db.delete(
                "userstype",
                "userstype_id" + " = ?",
                new String[]{String.valueOf(id)}
        );
    }

    private synchronized void deleteUsersTypeTable() {

        mDbHelper.getDb().delete(
                "userstype",
                null,
                null
        );
    }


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

        // This is the only query here that selects user_custom_fields. It is needed for the "z"
        // search field.
        sb.append("user_custom_fields").append(", ");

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
        // Unlike the other user queries, this one does not join userstype, so its rows carry no
        // userstype columns.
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

        // The first condition always tests user_display_name, whatever USER_SEARCH_FIELDS[0]
        // holds. The loop below starts at index 1, so only the later entries add columns.
        if(CompanySettings.USER_SEARCH_FIELDS.length == 1){
            sb.append("user_display_name").append(" LIKE '%").append(escapedQuery).append("%' ");
        }
        else{
            // The parentheses keep the OR group together, so the role filter appended below
            // applies to the whole group and not only to its last branch.
            sb.append("(");
            sb.append("user_display_name").append(" LIKE '%").append(escapedQuery).append("%' ");
            // Each extra entry adds an OR branch. With three fields, "n", "p" and "d", the clause
            // becomes (user_display_name LIKE '%q%' OR user_position LIKE '%q%' OR d_tags_name
            // LIKE '%q%').
            for(int i=1; i< CompanySettings.USER_SEARCH_FIELDS.length; ++i){
                sb.append(" OR ");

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

        // A null role means no role filter. Otherwise the role value is written into the SQL as a
        // bare integer.
        if(role != null) {
            sb.append(" AND ");
            sb.append("user_role").append(" = ");
            sb.append(role.getValue());
        }
        //ORDER BY AND  CLOSE QUERY
        sb.append(" ORDER BY ");
        // Search results are ordered only by display name, ignoring case.
        sb.append("user_display_name").append(" COLLATE NOCASE ASC;");

        return getUsers(sb.toString());
    }

    //NOTA - uso di un cursore fuori da questo oggetto
    //  usare un cursore significa anche la gestione del life cycle
    public synchronized Cursor queryUsersCursor(String queryString) {
        SQLiteDatabase db = mDbHelper.getDb();
        StringBuilder sb = new StringBuilder();

        //USER TABLE
        sb.append("SELECT ");
        sb.append("user_id");
        // Aliasing the id to BaseColumns._ID and the names to the SearchManager suggestion columns
        // lets this cursor feed CursorAdapter and search suggestion lists, which look columns up
        // by those names.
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

        // The text is bound as a parameter, and the surrounding percent signs make it a "contains"
        // match. Percent or underscore signs inside queryString also act as wildcards.
        Cursor returnCursor = db.rawQuery(sb.toString(), new String[]{"%" + queryString + "%"});

        if(returnCursor == null){
            return null;
        }
        // An empty result is closed here and reported as null. Callers see null for both "no
        // cursor" and "no match", and own and must close any cursor they get back.
        if(!returnCursor.moveToFirst()){
            returnCursor.close();
            return null;
        }

        return returnCursor;
    }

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
            // Only the first row is read. If nothing matches, the method returns null.
            if (cursor.moveToFirst()) {

                id = cursor.getString(cursor.getColumnIndex("user_id"));
                displayName = cursor.getString(cursor.getColumnIndex("user_display_name"));
                name = cursor.getString(cursor.getColumnIndex("user_forename"));
                surname = cursor.getString(cursor.getColumnIndex("user_surname"));
                position = cursor.getString(cursor.getColumnIndex("user_position"));

                // The department and site joins are LEFT OUTER, so their columns are null when no
                // tag row matches. In that case the Tag is null instead of being built from null
                // fields.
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

                // When no userstype row matches, the user is treated as UserType.USER.
                if(!cursor.isNull(cursor.getColumnIndex("userstype_type"))) {

                    userType = UserType.fromInteger(cursor.getInt(cursor.getColumnIndex("userstype_type")));
                }
                else{
                    userType = UserType.USER;
                }

                imgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                userRole = UserRole.fromInteger(cursor.getInt(cursor.getColumnIndex("user_role")));

                // A null state defaults to UserState.AVAILABLE. user_role, read just above, has no
                // such fallback and relies on cursor.getInt for a null column.
                if(!cursor.isNull(cursor.getColumnIndex("user_state"))) {

                    userState = UserState.fromInteger(cursor.getInt(cursor.getColumnIndex("user_state")));
                }
                else{
                    userState = UserState.AVAILABLE;
                }

                returnUser = new User(id, displayName, position, department, site, userType, imgTimestamp, userRole, name, surname, userState);
            }
        } finally {
            // The cursor is closed in finally, so it is released even if a column lookup or enum
            // conversion throws.
            cursor.close();
        }

        return returnUser;
    }

    public synchronized void deleteUser(String userId) {

        SQLiteDatabase db = mDbHelper.getDb();

        // The user row and the user's group associations are deleted by two separate calls that
        // share no transaction.
        db.delete(
                "users",
                "user_id" + " = ?",
                new String[]{String.valueOf(userId)}
        );

        // This removes the deleted user from every group, so group queries do not keep a reference
        // to a missing user.
        db.delete(
                "gu_matching",
                "gu_user_id" + " = ?",
                new String[]{String.valueOf(userId)}
        );
    }

    private synchronized void deleteUsersTable() {

        mDbHelper.getDb().delete(
                "users",
                null,
                null
        );
    }
}
