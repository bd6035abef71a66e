package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;

/**
 * Reads and writes the applications and appplication_states tables. An application stores the id
 * of its state; reads join the state's text back in. Its tags go through tags_matching under the
 * application's topic. The methods are static and synchronized on the class.
 */
public class DbApplicationsManager {

    static final String INSERT_APPLICATIONS_QUERY = DbManager.createInsert("applications",
            new String[]{
                    "applications_topic",
                    "applications_title",
                    "applications_text",
                    "applications_timestamp",
                    "applications_creator",
                    "applications_creator_name",
                    "applications_state"
            });

    private static final String SELECT_APPLICATIONS = "SELECT * FROM applications"
            + " LEFT OUTER JOIN appplication_states ON (appplication_states_id = applications_state)";

    /**
     * Stores the applications (a stored one with the same topic is replaced) in one transaction,
     * then their tag matches. Null texts are stored as "" and a null state as NULL.
     */
    public static synchronized void insertApplications(List<Application> applications) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_APPLICATIONS_QUERY);
        SQLiteStatement tagStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);
        db.beginTransaction();
        try {
            for (Application application : applications) {
                statement.clearBindings();
                statement.bindString(1, application.getTopic());
                statement.bindString(2, application.getTitle() == null ? "" : application.getTitle());
                statement.bindString(3, application.getText() == null ? "" : application.getText());
                statement.bindLong(4, application.getTimestamp());
                statement.bindString(5, application.getCreator() == null ? "" : application.getCreator());
                statement.bindString(6, application.getCreatorName() == null ? "" : application.getCreatorName());
                if (application.getState() != null) {
                    statement.bindString(7, application.getState().getId());
                }
                statement.execute();

                if (application.getTags() != null) {
                    for (Tag tag : application.getTags()) {
                        tagStatement.clearBindings();
                        tagStatement.bindString(1, application.getTopic());
                        tagStatement.bindString(2, tag.getId());
                        tagStatement.execute();
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
            tagStatement.close();
        }
    }

    /**
     * Replaces the stored states with the given list, which the server sends complete. They are
     * read back in this order.
     */
    public static synchronized void insertApplicationStates(List<ApplicationState> states) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(DbManager.INSERT_APPLICATIONS_STATES_QUERY);
        db.beginTransaction();
        try {
            db.delete("appplication_states", null, null);
            for (ApplicationState state : states) {
                statement.clearBindings();
                statement.bindString(1, state.getId());
                statement.bindString(2, state.getText() == null ? "" : state.getText());
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

    /**
     * One page of 50 applications older than timestamp (microseconds), newest first, skipping the
     * first offset of them.
     */
    public static synchronized List<Application> getApplications(long timestamp, int offset) {
        return getApplications(SELECT_APPLICATIONS + " WHERE applications_timestamp < ?"
                        + " ORDER BY applications_timestamp DESC LIMIT ?, 50",
                new String[]{String.valueOf(timestamp), String.valueOf(offset)});
    }

    /**
     * Every application matched to the tag, newest first.
     */
    public static synchronized List<Application> getApplicationsFromTag(String tagId) {
        return getApplications("SELECT * FROM tags_matching"
                        + " INNER JOIN applications ON (tags_machting_topic = applications_topic)"
                        + " LEFT OUTER JOIN appplication_states ON (appplication_states_id = applications_state)"
                        + " WHERE tags_machting_tag_id = ? ORDER BY applications_timestamp DESC",
                new String[]{String.valueOf(tagId)});
    }

    /**
     * Returns null when no application has this topic.
     */
    public static synchronized Application getApplicationWithTopic(String topic) {
        List<Application> applications = getApplications(SELECT_APPLICATIONS + " WHERE applications_topic = ?",
                new String[]{String.valueOf(topic)});
        return applications.isEmpty() ? null : applications.get(0);
    }

    /**
     * Removes the application and its tag matches.
     */
    public static synchronized void deleteApplication(String topic) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.delete("applications", "applications_topic = ?", new String[]{topic});
        db.delete("tags_matching", "tags_machting_topic = ?", new String[]{topic});
    }

    /**
     * All states in the order the server sent them. The list is a new one the caller may change.
     */
    public static synchronized List<ApplicationState> getAllApplicationStates() {
        Cursor cursor = DatabaseHelper.getInstance().getDb().rawQuery(
                "SELECT * FROM appplication_states ORDER BY rowid ASC", null);
        List<ApplicationState> states = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    states.add(new ApplicationState(
                            cursor.getString(cursor.getColumnIndex("appplication_states_id")),
                            cursor.getString(cursor.getColumnIndex("appplication_states_text"))));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return states;
    }

    static synchronized void deleteApplicationsTable() {
        DatabaseHelper.getInstance().getDb().delete("applications", null, null);
    }

    static synchronized void deleteApplicationStatesTable() {
        DatabaseHelper.getInstance().getDb().delete("appplication_states", null, null);
    }

    /**
     * Maps the rows of a query over applications joined with appplication_states. A state id
     * without a states row gives a state with a null text. Tags are read after the cursor closes.
     */
    private static List<Application> getApplications(String query, String[] selectionArgs) {
        Cursor cursor = DatabaseHelper.getInstance().getDb().rawQuery(query, selectionArgs);
        List<Application> applications = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    ApplicationState state = null;
                    if (!cursor.isNull(cursor.getColumnIndex("applications_state"))) {
                        state = new ApplicationState(
                                cursor.getString(cursor.getColumnIndex("applications_state")),
                                cursor.getString(cursor.getColumnIndex("appplication_states_text")));
                    }
                    applications.add(new Application(
                            cursor.getString(cursor.getColumnIndex("applications_topic")),
                            cursor.getString(cursor.getColumnIndex("applications_title")),
                            cursor.getString(cursor.getColumnIndex("applications_text")),
                            cursor.getLong(cursor.getColumnIndex("applications_timestamp")),
                            cursor.getString(cursor.getColumnIndex("applications_creator")),
                            cursor.getString(cursor.getColumnIndex("applications_creator_name")),
                            state,
                            new ArrayList<>()));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        for (Application application : applications) {
            application.setTags(DbTagsManager.getTagsFromTopic(application.getTopic(), true));
        }
        return applications;
    }
}
