package team.uplink.app.model.manager.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.media.BaseMedia;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;

public class DbManager {

    private final DatabaseHelper mDbHelper = DatabaseHelper.getInstance();

    /*
     *  INSERT
     */
    public synchronized void insertOpinion(BaseOpinion opinion) {
        // The statement is compiled for each call and bound positionally, so the bind indexes must
        // match the column order of INSERT_OPINIONS_QUERY.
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
            // Media type, source and preview are stored together or all as NULL; reading treats a
            // NULL media type as no media.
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
            // Booleans are stored as 1 or 0, and reading accepts only 1 as true.
            opinionSt.bindLong(12, opinion.isPush() ? 1 : 0);
            opinionSt.bindLong(13, opinion.isBoardActive() ? 1 : 0);
            opinionSt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Tags, poll options and votes are written after the opinion transaction has been
        // committed, each outside it, so a failure there leaves the opinion row stored without
        // them.
        insertOpinionTags(opinion);
        insertPollOptions(opinion);
        // The poll type decides the concrete class: MULTIPLE_CHOICE must be a
        // MultipleChoiceOpinion with a list of votes, every other type an Opinion with a single
        // vote, or the cast fails.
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
        return getOpinions(query, null);
    }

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
                        // The cursor must be ordered so that all rows of one topic are adjacent; a
                        // topic that reappears later produces a second, separate
                        // MultipleChoiceOpinion.
                        do {
                            // A NULL votes_option comes from the outer join to votes when no vote
                            // is stored; such a row still yields the opinion, with an empty vote
                            // list.
                            if (!c.isNull(c.getColumnIndex("votes_option"))) {
                                votes.add(c.getInt(c.getColumnIndex("votes_option")));
                            }
                            // This also advances the outer loop: when the do-while ends, the
                            // cursor already sits on the first row of the next topic, so the outer
                            // loop must not move it again.
                            hasNext = c.moveToNext();
                            // Topic comparison ignores case, so rows whose topics differ only in
                            // case are merged into one opinion with their votes combined.
                            isCurrent = hasNext && topic.equalsIgnoreCase(c.getString(c.getColumnIndex("opinions_topic")));
                        } while (isCurrent);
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
                        // A missing vote row is represented as -1 rather than null.
                        int vote = c.isNull(c.getColumnIndex("votes_option")) ? -1 : c.getInt(c.getColumnIndex("votes_option"));
                        opinions.add(new Opinion(topic, postTitle, text, pollType, new ArrayList<>(), media,
                                new ArrayList<>(), creatorId, creatorName, publishTimestamp, commentsCount, push, boardActive, userImgTimestamp,
                                vote, MediaDownloadStatus.NOT_DOWNLOADED));
                        // Only non-multiple-choice opinions move the cursor here; they are read
                        // from a single row each.
                        hasNext = c.moveToNext();
                    }
                }

            }
        } finally {
            c.close();
        }
        // Tags and poll options are attached after the cursor is closed, so each opinion is built
        // first with empty tag and option lists.
        opinions = addTagsToOpinions(opinions);
        return addOptionsToOpinions(opinions);
    }

    private synchronized List<String> getOpinionTopics(String query) {
        return getOpinionTopics(query, null);
    }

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

    public synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset) {
        // Pages hold 50 opinions by default.
        return getOpinionsFromTags(tags, offset, 50);
    }

    private synchronized List<BaseOpinion> getOpinionsFromTags(List<Tag> tags, int offset, int limit) {
        // A null or empty tag list returns an empty list without querying, which also avoids an
        // empty IN () clause.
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
            // Tag ids are bound as strings, one placeholder per tag, so the number of placeholders
            // always equals the argument count.
            String[] tagIds = new String[tags.size()];
            topicsQuery.append(" IN (");
            for (int i = 0; i < tags.size(); i++) {
                tagIds[i] = String.valueOf(tags.get(i).getId());
                topicsQuery.append(i == 0 ? "?" : ", ?");
            }
            topicsQuery.append(")");
            topicsQuery.append(" ORDER BY ");
            topicsQuery.append("news_timestamp");
            topicsQuery.append(" DESC LIMIT ");
            topicsQuery.append(offset);
            topicsQuery.append(",");
            // The inner limit grows with both the tag count and the offset, e.g. 3 tags, offset
            // 50, limit 50 gives LIMIT 50,300, so that topics matched by several tags still leave
            // enough distinct topics for the second paging step.
            topicsQuery.append((tags.size() * limit) + (tags.size() * offset));
            topicsQuery.append(" ");
            topicsQuery.append(") AS opinion LEFT OUTER JOIN ");
            topicsQuery.append("votes");
            topicsQuery.append(" ON (");
            topicsQuery.append("opinion.opinions_topic");
            topicsQuery.append(" = ");
            topicsQuery.append("votes_topic");
            topicsQuery.append(")");
            // Paging is applied twice: once on the joined tag rows to pick topics, then again with
            // the same offset and limit on the opinions of those topics.
            return getOpinionsWithTopics(getOpinionTopics(topicsQuery.toString(), tagIds), offset, limit);
        } else {
            return new ArrayList<>();
        }
    }

    private List<BaseOpinion> getOpinionsWithTopics(List<String> topics, int offset, int limit) {
        // An empty topic list returns early, because IN () with no placeholders is not valid SQL.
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

    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, long currentTimestamp, int offset) {
        if (tagId != null) {
            // Only the tag id is bound; the timestamp and offset are numeric values concatenated
            // into the SQL text.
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

    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId) {
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? ORDER BY "
                + "opinions_timestamp DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    public synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, int offset){
        return getOpinionsFromTag(tagId, offset, 50);
    }

    private synchronized List<BaseOpinion> getOpinionsFromTag(String tagId, int offset, int limit) {
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? ORDER BY "
                + "opinions_timestamp DESC LIMIT " + offset + "," + limit + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    public synchronized List<BaseOpinion> getOlderOpinionsFromTag(String tagId, Long currentTimestamp, int offset) {
        // Here the offset is used as the LIMIT count, not as a skip, so it sets how many older
        // opinions are returned.
        return getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " < " + currentTimestamp + " ORDER BY opinions_timestamp DESC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    public synchronized List<BaseOpinion> getNewerOpinionsFromTag(String tagId, Long currentTimestamp, int offset) {
        ArrayList<BaseOpinion> opinions = getOpinions("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " > " + currentTimestamp + " ORDER BY opinions_timestamp ASC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
        // Rows are fetched oldest-first so the LIMIT keeps the ones closest to currentTimestamp;
        // reversing restores newest-first order for the caller.
        Collections.reverse(opinions);
        return opinions;
    }

    public synchronized List<String> getOpinionTopicFromTag(String tagId) {
        return getOpinionTopics(
                "SELECT * FROM ( SELECT tags_machting_topic"
                        + " FROM tags_matching"
                        + " LEFT OUTER JOIN users"
                        + " ON (opinions_creator = user_id)"
                        + " WHERE tags_machting_tag_id = ?"
                        + " ORDER BY tags_machting_topic DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)",
                new String[]{String.valueOf(tagId)});
    }

    public synchronized List<String> getOpinionTopicFromTag(String tagId, int offset) {
        return getOpinionTopics(
                "SELECT * FROM ( SELECT tags_machting_topic"
                        + " FROM tags_matching"
                        + " LEFT OUTER JOIN users"
                        + " ON (opinions_creator = user_id)"
                        + " WHERE tags_machting_tag_id = ?"
                        + " ORDER BY tags_machting_topic DESC LIMIT " + offset + ",50"
                        + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)",
                new String[]{String.valueOf(tagId)});
    }

    /**
     * The result is ordered newest to oldest: up to 20 newer topics, then the given topic itself,
     * then up to 20 older ones. A null topic yields an empty list.
     */
    public List<String> getOpinionTopicsFromTagAroundTime(String tagId, String topic, long publishTimestamp) {
        if (topic == null)
            return new ArrayList<>();
        List<String> afterTopics = getNewerOpinionTopics(tagId, publishTimestamp, 20);
        // The anchor topic is added explicitly because both neighbour queries use strict
        // comparisons and so exclude opinions with exactly this timestamp.
        afterTopics.add(topic);
        List<String> beforeTopics = getOlderOpinionTopics(tagId, publishTimestamp, 20);
        if (beforeTopics.size() > 0)
            afterTopics.addAll(beforeTopics);
        return afterTopics;
    }

    private synchronized List<String> getOlderOpinionTopics(String tagId, long currentTimestamp, int offset) {
        return getOpinionTopics("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " < " + currentTimestamp + " ORDER BY opinions_timestamp DESC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
    }

    private synchronized List<String> getNewerOpinionTopics(String tagId, long currentTimestamp, int offset) {
        List<String> topics = getOpinionTopics("SELECT * FROM ( SELECT * FROM tags_matching INNER JOIN opinions ON (tags_machting_topic = opinions_topic) LEFT OUTER JOIN users ON (opinions_creator = user_id) WHERE tags_machting_tag_id = ? AND opinions_timestamp" +
                " > " + currentTimestamp + " ORDER BY opinions_timestamp ASC LIMIT " + offset + " ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)", new String[]{String.valueOf(tagId)});
        // Same as for opinions: ascending fetch keeps the topics nearest the timestamp, and the
        // reverse makes the list newest-first.
        Collections.reverse(topics);
        return topics;
    }

    public synchronized List<BaseOpinion> getOpinions(List<String> topics) {
        int size = topics.size();
        // An empty topic list returns an empty result, so no IN () clause is ever built.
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

    /**
     * Returns at most 50 opinions strictly older than ts, skipping the first offset of them.
     */
    public synchronized List<BaseOpinion> getOpinions(long ts, int offset) {
        return getOpinions("SELECT * FROM ( SELECT * FROM opinions LEFT OUTER JOIN users ON (opinions_creator = user_id)"
                + " WHERE opinions_timestamp < " + ts
                + " ORDER BY opinions_timestamp DESC LIMIT " + offset + ",50 ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)");
    }

    public synchronized List<BaseOpinion> getOpinions(long ts) {
        return getOpinions(ts, 0);
    }

    public synchronized List<BaseOpinion> queryOpinions(String query) {
        // Double quotes delimit the LIKE patterns, so they are doubled inside the search text
        String escapedQuery = query != null ? query.replace("\"", "\"\"") : null;
        List<BaseOpinion> opinions = getOpinions("SELECT * FROM ( SELECT * FROM opinions LEFT OUTER JOIN users ON (opinions_creator = user_id)"
                + " WHERE opinions_title LIKE \"%" + escapedQuery + "%\" OR opinions_text LIKE \"%" + escapedQuery + "%\""
                + " ORDER BY opinions_timestamp DESC ) AS opinion LEFT OUTER JOIN votes ON (opinion.opinions_topic = votes_topic)");
        List<BaseOpinion> opinionsFromOptions = getOpinions(queryPollOptions(query));
        for (BaseOpinion o : opinionsFromOptions) {
            // Opinions found through poll options are only added for poll types other than OPEN
            // and YES_NO, and only when not already matched by title or text; this relies on
            // BaseOpinion equality.
            if (!opinions.contains(o) && o.getPollType() != PollType.OPEN && o.getPollType() != PollType.YES_NO) {
                opinions.add(o);
            }
        }
        // Both result sets are merged and then sorted with BaseOpinion's natural ordering.
        Collections.sort(opinions);
        return opinions;
    }

}
