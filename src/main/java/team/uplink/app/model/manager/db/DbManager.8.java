package team.uplink.app.model.manager.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.PinboardIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class DbManager {

    /**
     * Every method shares the one DatabaseHelper instance. Most public methods are synchronized on
     * this manager.
     */
    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    /**********************************
     *
     *        OPINIONS START
     *
     **********************************/

    public synchronized BaseOpinion getOpinionWithTopic(String topic) {

        SQLiteDatabase db = mDbHelper.getDb();
        // The inner select narrows opinions to one topic before the votes join, so the outer join
        // yields one row per stored vote for that topic, or a single row with null vote columns
        // when there are none.
        String query = "SELECT * FROM ( SELECT * FROM opinions " +
                    "LEFT OUTER JOIN users ON (opinions_creator = user_id) " +
                    "WHERE opinions_topic = ? ) AS opinion " +
                    "LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)";

        BaseOpinion opinion = null;

        // Returns null when no opinion row exists for the topic.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(topic)});
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("opinions_title"));
                String text = cursor.getString(cursor.getColumnIndex("opinions_text"));
                PollType pollType = PollType.fromInteger(
                        cursor.getInt(cursor.getColumnIndex("opinions_poll_type")));
                BaseMedia media = null;
                // Media is built only when a media type is stored. A null type means the opinion
                // has no media, and the src and preview columns are then not read.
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
                // Boolean flags are stored as integers; only 1 counts as true, so any other value
                // reads as false.
                boolean push = cursor.getInt(cursor.getColumnIndex("opinions_push")) == 1;
                boolean boardActive = cursor.getInt(cursor.getColumnIndex(
                        "opinions_board_active")) == 1;
                long userImgTimestamp = cursor.getLong(cursor.getColumnIndex(
                        "user_img_timestamp"));

                // Multiple-choice opinions gather every joined vote row. Single-choice ones read
                // only the first row, so any extra vote rows for the topic are ignored there.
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
                    // -1 stands for "no vote". It matches the value getVote returns and the values
                    // insertVote refuses to store.
                    int vote = -1;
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
        // Tags and poll options are loaded again here and replace the ones passed to the
        // constructor, so the returned object always carries the current tag and option rows. With
        // no matching row, null is returned and nothing more is queried.
        if (opinion != null) {
            ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(opinion.getTopic(), true);
            opinion.setTags(tags);
            List<PollOption> pollOptions = getPollOptions(opinion.getTopic());
            opinion.setPollOptions(pollOptions);
        }
        return opinion;
    }

    private ArrayList<BaseOpinion> addTagsToOpinions(ArrayList<BaseOpinion> opinions) {
        for (BaseOpinion opinion : opinions) {
            ArrayList<Tag> tags = DbTagsManager.getTagsFromTopic(opinion.getTopic(), true);
            opinion.setTags(tags);
        }
        return opinions;
    }

    private ArrayList<BaseOpinion> addOptionsToOpinions(ArrayList<BaseOpinion> opinions) {
        for (BaseOpinion opinion : opinions) {
            List<PollOption> options = getPollOptions(opinion.getTopic());
            opinion.setPollOptions(options);
        }
        return opinions;
    }

    /**
     * Removes the opinion row and its tag matches. Its poll options and votes are kept; use
     * deletePollOptions for those.
     */
    public synchronized void deleteOpinion(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("opinions", "opinions_topic = ?", new String[]{String.valueOf(topic)});
        DbTagsManager.deleteTagMatching(topic, null);
    }

    /**
     * Clears every opinion, but only the tag matches whose topic starts with the opinion prefix.
     * Pinboard tag matches stay.
     */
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
        insertOpinionTagIds(opinion.getTopic(), opinion.getTags());
    }

    /**
     * All tags for the topic are written in one transaction, so a failure leaves none of them
     * written. An empty list commits an empty transaction.
     */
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

    private void insertOpinionIfTags(BaseOpinionIf opinion) {
        insertOpinionIfTags(opinion.getTopic(), opinion.getTags());
    }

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

    /**
     * Same as the string version, but binds each Tag's id.
     */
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

    static final String INSERT_POLL_OPTIONS_QUERY =
            createInsert("poll_options", new String[]{
                    "poll_options_topic",
                    "poll_options_id",
                    "poll_options_text",
                    "poll_options_votes"});

    /**
     * All options are written in one transaction. Ids and vote counts are bound as longs, and the
     * text must be non-null because bindString rejects null.
     */
    public synchronized void insertPollOptions(String topic, List<PollOption> pollOptions) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_POLL_OPTIONS_QUERY);

        db.beginTransaction();

        try {
            for (PollOption option : pollOptions) {

                statement.clearBindings();

                statement.bindString(1, topic);
                statement.bindLong(2, option.getId());
                statement.bindString(3, option.getText());
                statement.bindLong(4, option.getVotes());

                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes the options of many opinions in a single transaction, so one failing row rolls back
     * the whole batch.
     */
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

    private synchronized void insertPollOptions(BaseOpinion opinion) {
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

    private synchronized void insertPollOptions(BaseOpinionIf opinion) {
        insertPollOptions(opinion.getTopic(), opinion.getPollOptions());
    }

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

    /**
     * The option number is appended to the SQL directly. Being an int, it can only add digits and
     * a sign to the statement. Returns null when no row matches.
     */
    public synchronized PollOption getPollOption(String topic, int option) {
        String query = "SELECT * FROM poll_options" +
                " WHERE poll_options_topic = ?" +
                " AND poll_options_id = " + option +
                " COLLATE NOCASE ASC LIMIT 1;";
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

    /**
     * Options come back sorted by id. An unknown topic gives an empty list, never null.
     */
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

    /**
     * The text is wrapped in % on both sides, so any % or _ it contains also acts as a LIKE
     * wildcard. DISTINCT gives each topic once even when several of its options match.
     */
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

    public synchronized void deletePollOptions(String topic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("poll_options",
                "poll_options_topic = ?", new String[]{String.valueOf(topic)});
    }

    /**
     * As in getPollOption, the int option is concatenated into the where clause and only the topic
     * is bound.
     */
    public synchronized void deletePollOption(String topic, int option) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("poll_options",
                "poll_options_topic = ? AND " +
                        "poll_options_id = " + option, new String[]{String.valueOf(topic)});
    }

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

    static final String INSERT_VOTES_QUERY =
            createInsert("votes", new String[]{
                    "votes_topic", "votes_option"});

    /**
     * Negative options are not stored, so passing -1 commits an empty transaction and leaves the
     * table unchanged.
     */
    public synchronized void insertVote(String topic, int option) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        SQLiteStatement statement = db.compileStatement(INSERT_VOTES_QUERY);

        db.beginTransaction();

        try {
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

    /**
     * Every non-negative option is inserted in one transaction; negative entries are skipped one
     * by one. Unlike the other writers, this method is not synchronized.
     */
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

    private synchronized void deleteVotesTable() {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("votes", null, null);
    }

    /**
     * Runs a prebuilt query and maps topic to option. When a topic has several vote rows, put
     * overwrites the entry, so only the last row read for each topic is kept.
     */
    private synchronized HashMap<String, Integer> getVotes(String query) {

        SQLiteDatabase db = mDbHelper.getDb();

        Cursor cursor = db.rawQuery(query, null);

        HashMap<String, Integer> votes = new HashMap<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    String topic = cursor.getString(cursor.getColumnIndex("votes_topic"));
                    int vote = cursor.getInt(cursor.getColumnIndex("votes_option"));
                    votes.put(topic, vote);

                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return votes;
    }

    /**
     * Returns the option of the first stored vote for the topic, or -1 when there is none.
     */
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

    /**
     * An empty list returns an empty map without running any query. Otherwise topics are inlined
     * as quoted literals.
     */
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
            // Every topic except the last is followed by a separator, and the last one closes the
            // list. For example, topics a and b'c give IN ('a', 'b''c');
            for (int i = 0; i < last; i++) {
                // String.valueOf turns a null topic into the text "null", so no NPE is thrown
                // here.
                builder.append(String.valueOf(opinions.get(i).getTopic()).replace("'", "''"))
                        .append("', '");
            }
            builder.append(String.valueOf(opinions.get(last).getTopic()).replace("'", "''"))
                    .append("');");

            return getVotes(builder.toString());
        }
        return votes;
    }

    /**
     * Same construction as getVotes(List<Opinion>), but it takes the topics directly. An empty
     * list skips the query and returns an empty map.
     */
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

    static final String INSERT_PINBOARDS_QUERY = createInsert("pinboards",
            new String[]{"pinboards_id", "pinboards_title"});

    /**
     * Pinboard rows are committed first. Their tags are written afterwards, outside that
     * transaction, so a tag failure leaves the pinboards already stored.
     */
    public synchronized void insertPinboardsIf(List<PinboardIf> pinboards) {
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

        // Tags are inserted one pinboard at a time, and each call opens its own transaction.
        for (PinboardIf pinboard : pinboards) {
            insertPinboardIfTags(pinboard);
        }
    }

    /**
     * Package-private counterpart of insertPinboardsIf for model Pinboards. It has the same
     * commit-then-tags order.
     */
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

    /**
     * The tags are written after the pinboard row has committed, in a separate step.
     */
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

    /**
     * Pinboards are built with empty tag lists. addTagsToPinboards then fills the tags in before
     * the list is returned.
     */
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
                    pinboards.add(new Pinboard(id, title, new ArrayList<>()));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return addTagsToPinboards(pinboards);
    }

    /**
     * Returns null when no row has this id. Tags are attached only after the cursor is closed.
     */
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

    /**
     * Removes the pinboard and every tag match stored under its id.
     */
    public synchronized void deletePinboard(String pinboardId) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("pinboards",
                "pinboards_id = ?", new String[]{String.valueOf(pinboardId)});
        DbTagsManager.deleteTagMatching(pinboardId, null);
    }

    /**
     * Only the pinboard rows are cleared; their tag matches stay in tags_matching.
     */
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
        insertPinboardTagIds(pinboard.getId(), pinboard.getTags());
    }

}
