package team.uplink.app.model.manager.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.NewsIf;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;

public class DbManager {

    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    public synchronized void insertNewsListIf(List<NewsIf> newsIfList) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // All four insert methods bind the same 21 positional parameters of INSERT_NEWS_QUERY; the
        // bind order must stay in step with that statement's column list.
        SQLiteStatement stmt = db.compileStatement(INSERT_NEWS_QUERY);
        db.beginTransaction();
        Gson gson = new GsonBuilder().create();

        try {
            for (NewsIf newsIf : newsIfList) {
                // Bindings are cleared per row because the one compiled statement is reused; a
                // parameter not rebound would otherwise carry the previous row's value.
                stmt.clearBindings();
                stmt.bindString(1, newsIf.getTopic());
                stmt.bindString(2, newsIf.getTitle());
                if (newsIf.getText() == null) {
                    // A null text is stored as an empty string, so reads from getNews never return
                    // null text for rows written here.
                    stmt.bindString(3, "");
                } else {
                    stmt.bindString(3, newsIf.getText());
                }

                if (newsIf.getMedia() != null) {
                    // Media type, source and preview are written together or all as NULL; getNews
                    // uses a NULL media type alone to decide there is no media and skips the other
                    // two columns.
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
                stmt.bindLong(14, newsIf.isPush() ? 1 : 0);
                stmt.bindLong(15, newsIf.isBoardActive() ? 1 : 0);
                stmt.bindLong(16, newsIf.isLike() ? 1 : 0);

                // A null confirmation type is replaced on the passed object itself before binding,
                // so callers see NONE afterwards.
                if (newsIf.getConfirmationType() == null) {
                    newsIf.setConfirmationType(NewsConfirmationType.NONE);
                }
                stmt.bindLong(17, newsIf.getConfirmationType().getValue());
                stmt.bindLong(18, newsIf.isConfirmed() ? 1 : 0);
                stmt.bindLong(19, ((newsIf.getConfirmationType() == NewsConfirmationType.CONFIRM &&
                                !newsIf.isConfirmed()) ? 1 : 0));
                // Likewise a null download status is written back to the object as NOT_DOWNLOADED
                // before its value is bound.
                if (newsIf.getMediaDownloadStatus() == null) {
                    newsIf.setMediaDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                stmt.bindLong(20, newsIf.getMediaDownloadStatus().getValue());
                if (newsIf.getAttachments() == null) {
                    stmt.bindNull(21);
                } else {
                    // Attachments are stored as a JSON array; getNews parses it back as
                    // List<BaseMedia>, and a NULL column is read as an empty list.
                    stmt.bindString(21, gson.toJson(newsIf.getAttachments()));
                }
                stmt.execute();
            }

            // Only marked successful after every row executed; any exception rolls back the whole
            // batch in endTransaction.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Tags are written after the news transaction has ended, each in its own call, so a
        // failure here leaves the news rows committed without their tag rows.
        for (NewsIf newsIf : newsIfList) {
            insertNewsTagIds(newsIf);
        }
    }

    /**
     * isNew selects how column 19 (sticky) is filled; see below.
     */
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
                // When isNew is false the stored sticky flag is kept as is; when true it is
                // recomputed from the confirmation state, discarding whatever isSticky holds.
                // Example: CONFIRM with isConfirmed false gives 1, CONFIRM with isConfirmed true
                // gives 0.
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

        for (News news: newsList) {
            insertNewsTags(news);
        }
    }

    /**
     * Single-item form of insertNewsListIf, always deriving the sticky column from the
     * confirmation state.
     */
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

    /**
     * Single-item form of insertNews(List, boolean); the same isNew rule applies to column 19.
     */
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

    /**
     * Runs a raw query and maps every row to a News. The query must return the news columns and
     * user_img_timestamp, which comes from the joined users table. Tags start empty and are filled
     * by addTagsToNews after the cursor is closed.
     */
    private synchronized ArrayList<News> getNews(String query) {
        SQLiteDatabase db = mDbHelper.getDb();
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<News> newsList = new ArrayList<>();

        try {
            if (cursor.moveToFirst()) {
                Gson gson = new GsonBuilder().create();
                do {
                    News news;
                    BaseMedia mediaObject = null;
                    String topic = cursor.getString(cursor.getColumnIndex("news_topic"));
                    String title = cursor.getString(cursor.getColumnIndex("news_title"));
                    String text = cursor.getString(cursor.getColumnIndex("news_text"));
                    // Media is built only when a media type is stored, matching how the inserts
                    // write the three media columns.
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
                    // A NULL like column is read as false.
                    if (!cursor.isNull(cursor.getColumnIndex("news_like"))) {
                        isLike = (cursor.getInt(cursor.getColumnIndex("news_like")) == 1);
                    }
                    // With the LEFT OUTER JOIN a news row without a matching user gives NULL here,
                    // which getLong returns as 0.
                    long avatarTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    NewsConfirmationType confirmationType = NewsConfirmationType.NONE;
                    // A NULL confirmation type reads as NONE, the same default the inserts apply.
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
                    if (cursor.isNull(cursor.getColumnIndex("news_attachments"))) {
                        attachmentList = new ArrayList<>();
                    } else {
                        attachmentList = gson.fromJson(cursor.getString(cursor.getColumnIndex("news_attachments")),
                                new TypeToken<List<BaseMedia>>() {}.getType());
                    }

                    news = new News(topic, title, text, mediaObject, timestamp, creator, creatorName,
                            new ArrayList<Tag>(), type, readCount, likesCount, commentsCount,
                            isPush, isBoardActive, isLike, avatarTimestamp, confirmationType,
                            isConfirmed, isSticky, mediaDownloadStatus, attachmentList);
                    newsList.add(news);
                } while (cursor.moveToNext());
            }

        } finally {
            // The cursor is closed even if mapping a row throws.
            cursor.close();
        }
        return addTagsToNews(newsList);
    }

    /**
     * Collects only the news_topic column; the query must select a column with that name.
     */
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

    /**
     * Paged variant: only news strictly older than time, sticky items first, then newest first, 50
     * rows starting at offset. A null tagId returns an empty list without querying.
     */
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

    /**
     * Builds an IN list from the topics, each quoted with single quotes doubled. Example: ["a",
     * "b'c"] becomes IN ('a', 'b''c'). An empty or null list returns an empty result without
     * querying.
     */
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

            // All but the last topic are followed by a separator; the last is appended after the
            // loop so no trailing comma is produced.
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

    public synchronized List<News> getNewsFromTag(String tagId) {
        return getNewsFromTag(tagId, 0, 50);
    }

    public synchronized List<News> getNewsFromTag(String tagId, int offset) {
        return getNewsFromTag(tagId, offset, 50);
    }

    /**
     * Unlike the timestamped variant this one orders by timestamp only, without putting sticky
     * items first. String.valueOf turns a null tagId into the text "null" instead of throwing.
     */
    private synchronized List<News> getNewsFromTag(String tagId, int offset, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' ORDER BY news_timestamp DESC LIMIT " +
            offset + "," + limit + ";";
        return getNews(query);
    }

    public synchronized List<News> getOlderNewsFromTag(String tagId, Long timestamp, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' AND news_timestamp < " + timestamp +
            " ORDER BY news_timestamp DESC LIMIT " + limit + ";";
        return getNews(query);
    }

    /**
     * Rows are fetched oldest-first so the limit picks the ones closest to timestamp, then
     * reversed so the result is newest-first like the other queries.
     */
    public synchronized List<News> getNewerNewsFromTag(String tagId, Long timestamp, int limit) {
        String query = "SELECT * FROM tags_matching INNER JOIN news ON (tags_machting_topic = news_topic)" +
            " LEFT OUTER JOIN users ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
            String.valueOf(tagId).replace("'", "''") + "' AND news_timestamp > " + timestamp +
            " ORDER BY news_timestamp ASC LIMIT " + limit + ";";
        ArrayList<News> newsList = getNews(query);
        // Example: timestamps 11, 12, 13 above 10 with limit 3 are read as 11, 12, 13 and returned
        // as 13, 12, 11.
        Collections.reverse(newsList);
        return newsList;
    }

    public synchronized List<String> getNewsTopicFromTag(String tagId) {
        String query = "SELECT tags_machting_topic FROM tags_matching LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
                String.valueOf(tagId).replace("'", "''") + "' ORDER BY tags_machting_topic DESC;";
        return getNewsTopics(query);
    }

    public synchronized List<String> getNewsTopicFromTag(String tagId, int offset) {
        String query = "SELECT tags_machting_topic FROM tags_matching LEFT OUTER JOIN users" +
                " ON (news_creator = user_id) WHERE tags_machting_tag_id = '" +
                String.valueOf(tagId).replace("'", "''") + "' ORDER BY tags_machting_topic DESC LIMIT " +
                offset + ",50;";
        return getNewsTopics(query);
    }

    /**
     * Builds a newest-first window around one item: up to 20 newer items, the item itself, then up
     * to 20 older items. A news with a null topic gives an empty list.
     */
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

    /**
     * Topic-only counterpart of getNewsAroundTime with the same newer, self, older order and
     * 20-item sides.
     */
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

    /**
     * A null tagId searches all news instead of those matching a tag; both branches return topics
     * newest-first, older than timestamp.
     */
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

}
