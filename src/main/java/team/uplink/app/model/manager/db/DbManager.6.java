package team.uplink.app.model.manager.db;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.BaseOpinionIf;
import team.uplink.app.mqtt.objects.MultipleChoiceOpinionIf;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.OpinionIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class DbManager {

    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    /**
     * Returns only topics, for news newer than the timestamp, newest first. A null tagId searches
     * all news without the tag join.
     */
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
            // The tag id is quoted and escaped by sqlEscapeString before it is placed in the SQL
            // text; timestamp and limit are numbers and go in as they are.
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
        // The query takes the oldest rows after the timestamp first so LIMIT keeps the ones
        // closest to it; reversing then returns them newest first, matching the other lists.
        Collections.reverse(newsIfs);
        return newsIfs;
    }

    /**
     * Pages backwards from the timestamp: rows strictly older, newest first, at most limit of
     * them.
     */
    public synchronized List<News> getOlderNews(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tagId == null) {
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

    /**
     * Returns up to limit rows strictly newer than the timestamp, newest first after the reverse.
     */
    public synchronized List<News> getNewerNews(String tagId, long timestamp, int limit) {
        StringBuilder stringBuilder = new StringBuilder();

        if (tagId == null) {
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
        // Same as in the topic variant: ASC with LIMIT picks the nearest newer rows, and the
        // reverse restores newest-first order for callers.
        Collections.reverse(news);
        return news;
    }

    /**
     * Loads the news for the given topics, newest first; topics with no stored row are simply
     * absent.
     */
    public synchronized List<News> getNews(List<String> newsTopics) {
        int queryTopicsCount = newsTopics.size();
        // An empty list would produce "IN ()", which SQLite rejects, so it returns an empty result
        // without querying.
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

        // All topics but the last are written with a trailing comma, and the last closes the list,
        // so the IN clause never ends in a stray separator. Example: three topics give 'a', 'b',
        // 'c'.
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

    public synchronized List<News> getNews(long timestamp, int offset) {
        // LIMIT offset,50 skips offset rows and returns at most 50. Sticky news sorts ahead of
        // everything else, then newest first within each group.
        return getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE " +
                "news_timestamp < " + timestamp + " ORDER BY " +
                "news_sticky DESC, news_timestamp DESC LIMIT " + offset + ",50;");
    }

    /**
     * Unsticks unconfirmed sticky news older than two weeks and saves the change.
     */
    public synchronized void checkStickyNews() {
        List<News> newsList = getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE news_sticky = 1 AND " +
                "news_confirmed = 0 ORDER BY news_timestamp DESC;");
        List<News> stickyNews = new ArrayList<>();
        // News timestamps are in seconds, so the millisecond clock is scaled down before
        // comparing.
        long currentTimestamp = System.currentTimeMillis() / 1000;
        for (News news : newsList) {
            // 1209600 seconds is 14 days (14 * 24 * 3600); timestamps are compared in seconds, so
            // currentTimestamp is divided by 1000 from milliseconds.
            if (news.getTimestamp() < currentTimestamp - 1209600L) {
                news.setSticky(false);
                stickyNews.add(news);
            }
        }
        if (stickyNews.size() > 0) {
            // Only the rows that lost their sticky flag are written back; when none are older than
            // two weeks, nothing is written.
            insertNews(stickyNews, false);
        }
    }

    public synchronized List<News> getNews(long timestamp) {
        // Starts at the first page, with offset 0.
        return getNews(timestamp, 0);
    }

    public synchronized List<News> queryNews(String query) {
        // the search text is quoted and escaped as a single pattern literal
        String pattern = DatabaseUtils.sqlEscapeString("%" + query + "%");
        return getNews("SELECT * FROM news LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE news_title" +
                " LIKE " + pattern + " OR news_text LIKE " + pattern +
                " ORDER BY news_timestamp DESC;");
    }

    /**
     * Returns the single news for a topic with its tags, or null when none is stored.
     */
    public synchronized News getNewsWithTopic(String newsTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        News news = null;
        // The topic is passed as a bound argument, so no escaping is needed here.
        Cursor cursor = db.rawQuery("SELECT * FROM news" +
                " LEFT OUTER JOIN users ON (news_creator = user_id)" +
                " WHERE news_topic = ?;", new String[]{newsTopic});
        try {
            if (cursor.moveToFirst()) {
                String title = cursor.getString(cursor.getColumnIndex("news_title"));
                String text = cursor.getString(cursor.getColumnIndex("news_text"));
                BaseMedia media = null;
                // Media fields are read only when a media type is stored; otherwise media stays
                // null.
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
                // A NULL like is read as false rather than as the integer 0 from getInt.
                if (!cursor.isNull(cursor.getColumnIndex("news_like")))
                    like = cursor.getInt(cursor.getColumnIndex("news_like")) == 1;
                // With the LEFT OUTER JOIN a news item whose creator has no users row yields NULL
                // here, which getLong reads as 0.
                long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                if (!cursor.isNull(cursor.getColumnIndex("news_confirm_type")))
                    confirmationType = NewsConfirmationType.fromInteger(cursor.getInt(cursor.getColumnIndex("news_confirm_type")));
                boolean confirmed = cursor.getInt(cursor.getColumnIndex("news_confirmed")) == 1;
                boolean sticky = cursor.getInt(cursor.getColumnIndex("news_sticky")) == 1;
                MediaDownloadStatus mediaDownloadStatus = MediaDownloadStatus.NOT_DOWNLOADED;
                if (!cursor.isNull(cursor.getColumnIndex("news_media_download_status")))
                    mediaDownloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex("news_media_download_status")));
                // Attachments are stored as a JSON list; a NULL column gives an empty list rather
                // than null.
                List<BaseMedia> attachments = cursor.isNull(cursor.getColumnIndex("news_attachments")) ?
                        new ArrayList<>() : new GsonBuilder().create().fromJson(cursor.getString(cursor.getColumnIndex("news_attachments")), new TypeToken<List<BaseMedia>>(){}.getType());
                news = new News(newsTopic, title, text, media, timestamp, creatorId, creatorName,
                        new ArrayList<Tag>(), messageType, readCount, likesCount, commentsCount, push, boardActive,
                        like, userImgTimestamp, confirmationType, confirmed, sticky, mediaDownloadStatus, attachments);
            }
        } finally {
            // The cursor is closed even if reading a column or parsing the attachments throws.
            cursor.close();
        }
        // Tags are attached only when a row was found; with no match the method returns null.
        return news != null ? addTagsToNews(news) : news;
    }

    private News addTagsToNews(News newsIf) {
        // Tags come from a separate lookup keyed by topic and replace whatever tags the object
        // held.
        newsIf.setTags(DbTagsManager.getTagsFromTopic(newsIf.getTopic(), true));
        return newsIf;
    }

    private ArrayList<News> addTagsToNews(ArrayList<News> newsIfList) {
        for (News news : newsIfList)
            news.setTags(DbTagsManager.getTagsFromTopic(news.getTopic(), true));
        return newsIfList;
    }

    public synchronized void deleteNews(String newsTopic) {
        SQLiteDatabase db = mDbHelper.getDb();
        db.delete("news", "news_topic = ?", new String[]{newsTopic});
        // The tag matchings for this topic are removed along with the news row so no orphan rows
        // remain in tags_matching.
        DbTagsManager.deleteTagMatching(newsTopic, null);
    }

    public synchronized void deleteNewsTable() {
        SQLiteDatabase db = mDbHelper.getDb();

        db.delete("news", null, null);
        // Only matchings whose topic starts with 't/n' are removed, so matchings for other kinds
        // of topics survive clearing the news table.
        db.delete("tags_matching",
                "tags_machting_topic LIKE 't/n%'", null);
    }

    private void insertNewsTagIds(NewsIf newsIf) {
        insertNewsTagIds(newsIf.getTopic(), newsIf.getTags());
    }

    private void insertNewsTagIds(String newsTopic, List<String> tags) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // One compiled statement is reused for every tag; clearBindings resets it before each row.
        SQLiteStatement sqLiteStatement = db.compileStatement(DbTagsManager.INSERT_TAGS_MATCHING_QUERY);

        // All tag rows are written in one transaction, so a failure part-way commits none of them.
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
            // endTransaction commits only if setTransactionSuccessful was reached; an exception
            // rolls back.
            db.endTransaction();
        }
    }

    private void insertNewsIfTags(NewsIf newsIf) {
        insertNewsIfTags(newsIf.getTopic(), newsIf.getTags());
    }

    private void insertNewsTags(News news) {
        insertNewsTags(news.getTopic(), news.getTags());
    }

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

    public synchronized void insertOpinionsIf(List<BaseOpinionIf> opinionsIf) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // The statement binds 13 parameters in this order: topic, title, text, poll type, media
        // type, media source, media preview, creator, creator name, publish timestamp, comments
        // count, push and board-active flags.
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OPINIONS_QUERY);

        db.beginTransaction();
        try {
            for (BaseOpinionIf opinionIf : opinionsIf) {
                sqLiteStatement.clearBindings();
                sqLiteStatement.bindString(1, opinionIf.getTopic());
                sqLiteStatement.bindString(2, opinionIf.getTitle());
                sqLiteStatement.bindString(3, opinionIf.getText());
                sqLiteStatement.bindLong(4, opinionIf.getPollType().getValue());
                if (opinionIf.getMedia() != null) {
                    sqLiteStatement.bindLong(5, opinionIf.getMedia().getType().getValue());
                    sqLiteStatement.bindString(6, opinionIf.getMedia().getSrc());
                    sqLiteStatement.bindBlob(7, opinionIf.getMedia().getPreview());
                }
                else {
                    // Without media the three media columns are bound to NULL so no value from an
                    // earlier row stays in place.
                    sqLiteStatement.bindNull(5);
                    sqLiteStatement.bindNull(6);
                    sqLiteStatement.bindNull(7);
                }
                sqLiteStatement.bindString(8, opinionIf.getCreator());
                sqLiteStatement.bindString(9, opinionIf.getCreatorName());
                sqLiteStatement.bindLong(10, opinionIf.getPublishTimestamp());
                sqLiteStatement.bindLong(11, opinionIf.getCommentsCount());
                // Booleans are stored as 1 or 0.
                sqLiteStatement.bindLong(12, opinionIf.isPush() ? 1 : 0);
                sqLiteStatement.bindLong(13, opinionIf.isBoardActive() ? 1 : 0);
                sqLiteStatement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Tags, poll options and votes are written after the opinion rows have been committed,
        // each in its own step, so a failure there leaves the opinions in place.
        for (BaseOpinionIf opinionIf : opinionsIf) {
            insertOpinionTagIds(opinionIf);
            insertPollOptions(opinionIf);
            // Multiple-choice opinions are cast to MultipleChoiceOpinionIf and store a list of
            // votes; any other poll type is cast to OpinionIf with a single vote, so the poll type
            // must match the object's class or the cast fails.
            if (opinionIf.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinionIf.getTopic(), ((MultipleChoiceOpinionIf)opinionIf).getVote());
            }
            else {
                insertVote(opinionIf.getTopic(), ((OpinionIf)opinionIf).getVote());
            }
        }
    }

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
            // The poll type decides the cast: MULTIPLE_CHOICE must be a MultipleChoiceOpinion,
            // every other type an Opinion.
            if (opinion.getPollType() == PollType.MULTIPLE_CHOICE) {
                insertVotes(opinion.getTopic(), ((MultipleChoiceOpinion)opinion).getVote());
            }
            else {
                insertVote(opinion.getTopic(), ((Opinion)opinion).getVote());
            }
        }
    }

    public synchronized void insertOpinionIf(BaseOpinionIf opinion) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        SQLiteStatement sqLiteStatement = db.compileStatement(INSERT_OPINIONS_QUERY);
        // The single opinion row is written in its own transaction before its tags, options and
        // vote.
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

}
