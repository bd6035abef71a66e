/*
 * Stores chat messages in SQLite and rebuilds them as TextMessage, MediaMessage and
 * AdminCommMessage objects. Each message is written as one common row in comm_msg plus one row in
 * the table for its type, both keyed by the message id; the insert methods write the common row in
 * one transaction and the type row afterwards in a second one. Reads take two passes: a filtered
 * query picks comm_msg ids (by topic, time window, type, status or text, optionally hiding senders
 * whose userstype row marks them blocked), then getMessagesWithIds loads each type by joining its
 * own table, merges the lists and sorts them. Further tables keep burp offers per topic and
 * timestamp, message ids recorded as deleted, and message tokens tied to message ids. Filters are
 * concatenated into the SQL text, with ids, topics and user ids passed through quote and numbers
 * appended as they are.
 */
package team.uplink.app.model.manager.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import team.uplink.app.model.manager.GroupsManager;
import team.uplink.app.model.objects.BurpOffer;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * Has no mutable fields, so all shared state lives in the database. Static synchronized methods
 * lock DbChatsManager.class, while the few instance synchronized methods (burp offers, getMessage
 * with topic, the media-around-time queries and paged type readers) lock the instance; the two
 * groups therefore do not exclude each other, and an instance method that calls a static one holds
 * the instance lock while it waits for the class lock.
 */
public class DbChatsManager {

    //region CREATE TABLE STATEMENTS

    public static final class CommMessagesTable {

        /**
         * Parent table: one row per message of any type, holding the columns all messages share.
         * The five type tables reference its ID with ON DELETE CASCADE, and the id-selecting
         * queries below all start from this table.
         */
        public static final String TABLE_NAME           = "comm_msg";


        /**
         * Text primary key holding the message id string; insertMessage is the only method that
         * parses it as a number, and only to spot -1.
         */
        public static final String ID                   = "comm_msg_id";
        public static final String CLIENT_ID            = "comm_msg_client_id";
        public static final String USER_ID              = "comm_msg_user_id";
        public static final String USER_DISPLAY_NAME    = "comm_msg_user_display_name";
        public static final String TOPIC                = "comm_msg_topic";
        /**
         * Message time as an integer; the paging, range, around-time and latest-timestamp queries
         * all compare and order on this column, and deleteMessagesOlderThan uses it as its cutoff.
         */
        public static final String TIMESTAMP            = "comm_msg_timestamp";
        /**
         * Holds MessageType.getValue(); readers turn it back with MessageType.fromInteger and use
         * the result to choose which type table to query.
         */
        public static final String TYPE                 = "comm_msg_type";
        /**
         * Message text; the insert paths replace a null text with an empty string before binding,
         * and queryMessages searches this column.
         */
        public static final String TEXT                 = "comm_msg_text";
        /**
         * Holds MessageStatus.getValue(); the insert paths default a missing status to DELIVERED,
         * and getMessagesWithStatus filters on this column.
         */
        public static final String STATUS               = "comm_msg_status";
        /**
         * Second timestamp carried with each message; it is stored and read back but no query here
         * filters or orders by it.
         */
        public static final String UPDATE_TIMESTAMP     = "comm_msg_update_timestamp";
        /**
         * JSON array written by Gson from the message's DoneMark list; a null or empty list is
         * stored as NULL, which the type readers turn into an empty list and getCommMessage leaves
         * as null.
         */
        public static final String DONE_MARKS           = "comm_msg_done_marks";
        /**
         * Forwarded-from value, stored as NULL when the message has none or an empty string, so an
         * empty value comes back as null.
         */
        public static final String FORWARDED            = "comm_msg_forwarded";
        /**
         * Id of the quoted message, stored as NULL when missing or empty; every reader checks
         * isNull before reading it.
         */
        public static final String QUOTED               = "comm_msg_quoted";




        /**
         * Inserts bind by position within the column array given to DbManager.createInsert, not by
         * the order declared here; the image insert shows this, its array placing DOWNLOAD_STATUS
         * fourth while this schema places it elsewhere.
         */
        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                ID + " text primary key, " +
                CLIENT_ID + " text, " +
                USER_ID + " text, " +
                USER_DISPLAY_NAME + " text, " +
                TOPIC + " text, " +
                TIMESTAMP + " integer, " +
                TYPE + " integer, " +
                TEXT + " text, " +
                STATUS + " integer, " +
                UPDATE_TIMESTAMP + " integer, " +
                DONE_MARKS + " text, " +
                FORWARDED + " text, " +
                QUOTED + " text" +
                ");";
    }

    public static final class TextMessagesTable {

        /**
         * Child table for TEXT messages: one row per message id with a second copy of the text.
         */
        public static final String TABLE_NAME       = "text_messages";


        public static final String MESSAGE          = "text_message_message";
        public static final String MESSAGE_ID       = "text_message_message_id";


        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE + " text, " +
                MESSAGE_ID + " text, " +
                "PRIMARY KEY (" + MESSAGE_ID + "), " +
                "FOREIGN KEY(" + MESSAGE_ID + ") REFERENCES " +
                CommMessagesTable.TABLE_NAME + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE " +
                ");";
    }

    public static final class ImageMessagesTable {

        /**
         * Child table for IMAGE messages, holding the source, optional preview bytes, download
         * state and file name.
         */
        public static final String TABLE_NAME           = "image_messages";


        public static final String MESSAGE              = "image_message_message";
        public static final String SRC                  = "image_message_src";
        /**
         * Stays NULL when the message has no preview, because the insert skips this bind after
         * clearBindings; extractImageMessage turns NULL into an empty array.
         */
        public static final String PREVIEW              = "image_message_preview";
        public static final String MESSAGE_ID           = "image_message_msg_id";
        /**
         * Holds MediaDownloadStatus.getValue(); the image inserts default a missing status to
         * NOT_DOWNLOADED and write that default back to the message object.
         */
        public static final String DOWNLOAD_STATUS      = "image_message_download_status";
        public static final String IMAGE_NAME           = "image_message_name";


        /**
         * The primary key on the message id allows at most one image row per message, and the
         * foreign key ties that row to its comm_msg row.
         */
        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE + " text, " +
                SRC + " integer, " +
                PREVIEW + " blob, " +
                MESSAGE_ID + " text, " +
                DOWNLOAD_STATUS + " integer, " +
                IMAGE_NAME + " text, " +
                "PRIMARY KEY (" + MESSAGE_ID + "), " +
                "FOREIGN KEY(" + MESSAGE_ID + ") REFERENCES " +
                CommMessagesTable.TABLE_NAME + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE " +
                ");";
    }

    public static final class VideoMessagesTable {

        /**
         * Child table for VIDEO messages, with the same shape as the image table: text, source,
         * preview, download status, name and message id.
         */
        public static final String TABLE_NAME           = "video_messages";


        public static final String MESSAGE              = "video_message_message";
        public static final String SRC                  = "video_message_src";
        public static final String PREVIEW              = "video_message_preview";
        public static final String MESSAGE_ID           = "video_message_msg_id";
        public static final String DOWNLOAD_STATUS      = "video_message__download_status";
        public static final String VIDEO_NAME           = "video_message__name";


        /**
         * One row per message id; both video readers turn a NULL preview into an empty array
         * instead of returning null.
         */
        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE + " text, " +
                SRC + " integer, " +
                PREVIEW + " blob, " +
                MESSAGE_ID + " text, " +
                DOWNLOAD_STATUS + " integer, " +
                VIDEO_NAME + " text, " +
                "PRIMARY KEY (" + MESSAGE_ID + "), " +
                "FOREIGN KEY(" + MESSAGE_ID + ") REFERENCES " +
                CommMessagesTable.TABLE_NAME + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE " +
                ");";
    }

    public static final class AdminCommMessagesTable {

        /**
         * Child table for ADMIN messages: text, admin message type and an object id, keyed by
         * message id.
         */
        public static final String TABLE_NAME       = "a_c_messages";


        public static final String MESSAGE          = "a_c_m_message";
        public static final String MESSAGE_ID       = "a_c_m_msg_id";
        /**
         * Holds AdminMessageType.getValue(), or NULL when the message has no admin type.
         */
        public static final String MESSAGE_TYPE     = "a_c_m_msg_type";
        /**
         * Object id string taken from the admin message, NULL when absent.
         */
        public static final String OBJECT_ID        = "a_c_m_object_id";


        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE + " text, " +
                MESSAGE_ID + " text, " +
                MESSAGE_TYPE + " integer, " +
                OBJECT_ID + " text, " +
                "PRIMARY KEY (" + MESSAGE_ID + "), " +
                "FOREIGN KEY(" + MESSAGE_ID + ") REFERENCES " +
                CommMessagesTable.TABLE_NAME + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE " +
                ");";
    }

    public static final class DataMessagesTable {

        /**
         * Child table for FILE messages; unlike image and video it has no preview or name column,
         * so the readers supply those arguments from other values.
         */
        public static final String TABLE_NAME       = "data_messages";


        public static final String MESSAGE          = "data_message_message";
        public static final String SRC              = "data_message_src";
        public static final String DOWNLOAD_STATUS  = "video_message__download_status";
        public static final String MESSAGE_ID       = "video_message_msg_id";


        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE + " text, " +
                SRC + " integer, " +
                MESSAGE_ID + " text, " +
                DOWNLOAD_STATUS + " integer, " +
                "PRIMARY KEY (" + MESSAGE_ID + "), " +
                "FOREIGN KEY(" + MESSAGE_ID + ") REFERENCES " +
                CommMessagesTable.TABLE_NAME + "(" + CommMessagesTable.ID + ") ON DELETE CASCADE " +
                ");";
    }

    public static final class BurpOffersTable {

        /**
         * Offers recorded per topic and timestamp, one row per client; it is independent of the
         * message tables and not cleared by deleteMessagesTables.
         */
        public static final String TABLE_NAME       = "burp_offers";


        public static final String TOPIC            = "burp_offers_topic";
        public static final String TIMESTAMP        = "burp_offers_timestamp";
        /**
         * Count supplied to insertBurpOffer and returned unchanged by getBurpOffers.
         */
        public static final String COUNT            = "burp_offers_count";
        public static final String CLIENT_ID        = "burp_offers_client_id";
        public static final String USER_ID          = "burp_offers_user_id";


        /**
         * Composite primary key on topic, timestamp and client id: a client has at most one row
         * per topic and timestamp, and the not-null constraints make those three values mandatory.
         */
        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                TOPIC + " text not null, " +
                TIMESTAMP + " integer not null, " +
                COUNT + " integer, " +
                CLIENT_ID + " text not null, " +
                USER_ID + " text, " +
                "PRIMARY KEY (" + TOPIC + "," + TIMESTAMP + "," + CLIENT_ID + ")" +
                ");";
    }

    public static final class DeletedMessageIdsTable {

        /**
         * Message ids recorded as deleted; isMessageIdDeleted removes an entry when it finds it.
         */
        public static final String TABLE_NAME   = "deleted_msg_ids";


        public static final String ID           = "deleted_msg_ids_id";


        /**
         * Primary key on the id, so each id is stored at most once.
         */
        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                ID + " text, " +
                "PRIMARY KEY (" + ID + ")" +
                ");";
    }

    public static final class MessageTokenTable {

        /**
         * Links a message id to a token id and a status; the status queries join against it
         * through EXISTS.
         */
        public static final String TABLE_NAME   = "message_tokens";


        /**
         * Primary key, so each message id has at most one token row.
         */
        public static final String MESSAGE_ID   = "message_token_message_id";
        /**
         * Token id as an integer; getMessagesWithStatus and getMessageWithStatus only return
         * messages whose token row holds -1 here, and getMessageTokenWithTokenId looks rows up by
         * it.
         */
        public static final String TOKEN_ID     = "message_token_id";
        /**
         * Holds MessageStatus.getValue() for the token.
         */
        public static final String STATUS       = "message_token_status";


        public static final String TABLE_CREATE = "create table " +
                TABLE_NAME + " " +
                "(" +
                MESSAGE_ID + " text primary key, " +
                TOKEN_ID + " integer, " +
                STATUS + " integer" +
                ");";
    }

    //endregion

    //region INSERT INTO COMM MESSAGES

    static final String INSERT_COMM_MESSAGES_QUERY = DbManager.createInsert(CommMessagesTable.TABLE_NAME,
            new String[]{
                    CommMessagesTable.ID,
                    CommMessagesTable.CLIENT_ID,
                    CommMessagesTable.USER_ID,
                    CommMessagesTable.USER_DISPLAY_NAME,
                    CommMessagesTable.TOPIC,
                    CommMessagesTable.TIMESTAMP,
                    CommMessagesTable.TYPE,
                    CommMessagesTable.TEXT,
                    CommMessagesTable.STATUS,
                    CommMessagesTable.UPDATE_TIMESTAMP,
                    CommMessagesTable.DONE_MARKS,
                    CommMessagesTable.FORWARDED,
                    CommMessagesTable.QUOTED
            });

    /**
     * Bulk insert: writes the comm_msg row of each message in one transaction, then groups the
     * messages by type and writes each non-empty group in a further transaction of its own.
     * Returns the ids in input order; a null or empty list returns an empty list without opening
     * the database. Message objects are changed in place: a null text becomes an empty string and
     * a null status becomes DELIVERED.
     */
    public static synchronized ArrayList<String> insertMessages(final List<CommMessage> msgList) {
        ArrayList<String> ids = new ArrayList<>();
        if (msgList == null || msgList.size() <= 0) {
            return ids;
        }
        // One Gson instance serializes the done marks of every message in the batch.
        Gson gson = new Gson();

        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // Compiled once and re-bound for each message rather than recompiled per row.
        SQLiteStatement insertStmt = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);
        // If any execute or cast below throws, endTransaction runs without
        // setTransactionSuccessful, all comm_msg rows of the batch roll back, and the exception
        // skips the type inserts after the block.
        db.beginTransaction();
        // Type buckets filled inside the loop and written only after the parent transaction
        // commits, so this method writes no type row for a parent row that was rolled back.
        List<TextMessage> txtMsg = new ArrayList<>();
        List<MediaMessage> imgMsg = new ArrayList<>();
        List<MediaMessage> vdoMsg = new ArrayList<>();
        List<MediaMessage> dataMsg = new ArrayList<>();
        List<AdminCommMessage> adminMsg = new ArrayList<>();
        try {
            for (CommMessage message : msgList) {
                // The id is collected before its row is written; when a later step throws, the
                // exception leaves the method and the list is never returned.
                ids.add(message.getId());
                // Clears the previous message's values so no binding carries over into this row.
                insertStmt.clearBindings();
                // bindString rejects null, so id, client id, user id, display name and topic must
                // all be non-null; a null one throws IllegalArgumentException and rolls back the
                // whole batch.
                insertStmt.bindString(1, message.getId());
                insertStmt.bindString(2, message.getClientId());
                insertStmt.bindString(3, message.getUserId());
                insertStmt.bindString(4, message.getDisplayName());
                insertStmt.bindString(5, message.getTopic());
                insertStmt.bindLong(6, message.getTimestamp());
                // getType() must be non-null: its value is bound here and the switch below
                // dispatches on it.
                insertStmt.bindLong(7, message.getType().getValue());
                // Defaulted rather than bound as NULL, and written back to the object so the type
                // row inserted later sees the same empty string.
                if (message.getText() == null) {
                    message.setText("");
                }
                insertStmt.bindString(8, message.getText());
                // A missing status is stored as DELIVERED and set on the object as well, so
                // callers see the stored value.
                if (message.getStatus() == null) {
                    message.setStatus(MessageStatus.DELIVERED);
                }
                insertStmt.bindLong(9, message.getStatus().getValue());
                insertStmt.bindLong(10, message.getUpdateTimestamp());
                // Both null and an empty list store NULL; a list of two DoneMark objects becomes a
                // JSON array of two elements.
                if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                    insertStmt.bindNull(11);
                } else {
                    String doneMarksStr = gson.toJson(message.getDoneMarks());
                    insertStmt.bindString(11, doneMarksStr);
                }

                // Empty and missing forwarded-from values are both stored as NULL.
                if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                    insertStmt.bindNull(12);
                } else {
                    insertStmt.bindString(12, message.getForwardedFrom());
                }

                if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                    insertStmt.bindNull(12);
                } else {
                    insertStmt.bindString(12, message.getForwardedFrom());
                }

                // Empty and missing quoted ids are both stored as NULL, which readers return as
                // null.
                if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                    insertStmt.bindNull(13);
                } else {
                    insertStmt.bindString(13, message.getQuotedMessageId());
                }
                insertStmt.execute();
                // Routes the message to its type bucket; the cast needs the runtime class to match
                // the declared type, so a TEXT message that is not a TextMessage throws
                // ClassCastException inside the transaction. Types other than the five listed keep
                // only their comm_msg row.
                switch (message.getType()) {
                    case TEXT:
                        txtMsg.add((TextMessage) message);
                        break;
                    case IMAGE:
                        imgMsg.add((MediaMessage) message);
                        break;
                    case VIDEO:
                        vdoMsg.add((MediaMessage) message);
                        break;
                    case FILE:
                        dataMsg.add((MediaMessage) message);
                        break;
                    case ADMIN:
                        adminMsg.add((AdminCommMessage) message);
                        break;
                }
            }
            // Reached only after every row executed; endTransaction then commits all parent rows
            // together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Each non-empty bucket goes to its batch insert, each with its own transaction; a failure
        // in one leaves the committed comm_msg rows and any earlier buckets in place.
        if (txtMsg.size() > 0) insertTextMessages(txtMsg);
        if (imgMsg.size() > 0) insertImageMessages(imgMsg);
        if (vdoMsg.size() > 0) insertVideoMessages(vdoMsg);
        if (dataMsg.size() > 0) insertDataMessages(dataMsg);
        if (adminMsg.size() > 0) insertAdminCommMessages(adminMsg);
        return ids;
    }

    /**
     * Inserts one message: the comm_msg row in one transaction, then its type row in another, then
     * hands the message to GroupsManager as the latest one. Returns the id actually stored, which
     * differs from the incoming id when that was -1. Like insertMessages it writes the text and
     * status defaults back into the object.
     */
    public static synchronized String insertMessage(CommMessage message) {
        try {
            // Ids are parsed only to spot -1: "-1" is replaced, "42" is kept, and a non-numeric id
            // such as "abc" throws NumberFormatException, which is ignored so that id is kept too.
            long msgId = Long.parseLong(message.getId());
            if (msgId == -1) {
                // The replacement id is whatever DbManager.getMessagesCount() returns, passed
                // straight to setId before any binding.
                message.setId(DbManager.getMessagesCount());
            }
        } catch (NumberFormatException ignore) {}
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement insertStmt = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);
        // Covers only the comm_msg row; the type row is written after this transaction has ended.
        db.beginTransaction();
        try {
            insertStmt.clearBindings();
            insertStmt.bindString(1, message.getId());
            insertStmt.bindString(2, message.getClientId());
            insertStmt.bindString(3, message.getUserId());
            insertStmt.bindString(4, message.getDisplayName());
            insertStmt.bindString(5, message.getTopic());
            insertStmt.bindLong(6, message.getTimestamp());
            insertStmt.bindLong(7, message.getType().getValue());
            if (message.getText() == null) {
                message.setText("");
            }
            insertStmt.bindString(8, message.getText());
            if (message.getStatus() == null) {
                message.setStatus(MessageStatus.DELIVERED);
            }
            insertStmt.bindLong(9, message.getStatus().getValue());
            insertStmt.bindLong(10, message.getUpdateTimestamp());
            if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                insertStmt.bindNull(11);
            } else {
                // Gson is created only when there are done marks to serialize.
                Gson gson = new Gson();
                String doneMarksStr = gson.toJson(message.getDoneMarks());
                insertStmt.bindString(11, doneMarksStr);
            }

            if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                insertStmt.bindNull(12);
            } else {
                insertStmt.bindString(12, message.getForwardedFrom());
            }

            if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                insertStmt.bindNull(13);
            } else {
                insertStmt.bindString(13, message.getQuotedMessageId());
            }
            insertStmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Type row written in a separate transaction after the parent committed; if it throws, the
        // comm_msg row stays without a type row and the GroupsManager call below is skipped.
        switch (message.getType()) {
            case TEXT:
                insertTextMessage((TextMessage) message);
                break;
            case IMAGE:
                insertImageMessage((MediaMessage) message);
                break;
            case VIDEO:
                insertVideoMessage((MediaMessage) message);
                break;
            case FILE:
                insertDataMessage((MediaMessage) message);
                break;
            case ADMIN:
                insertAdminCommMessage((AdminCommMessage) message);
                break;
        }
        // Runs after both writes, so GroupsManager only hears about messages whose inserts did not
        // throw.
        GroupsManager.getInstance().setLatestMessage(message);
        // Returns the id after any reassignment above.
        return message.getId();
    }

    /**
     * Writes the message again with the same insert statements insertMessage uses, so how an
     * existing id is handled depends on the statement DbManager.createInsert builds. Unlike
     * insertMessage it keeps the id as given, fills no defaults and does not notify GroupsManager.
     */
    public static synchronized String updateMessage(CommMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement insertStmt = db.compileStatement(INSERT_COMM_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            insertStmt.clearBindings();
            insertStmt.bindString(1, message.getId());
            insertStmt.bindString(2, message.getClientId());
            insertStmt.bindString(3, message.getUserId());
            insertStmt.bindString(4, message.getDisplayName());
            insertStmt.bindString(5, message.getTopic());
            insertStmt.bindLong(6, message.getTimestamp());
            insertStmt.bindLong(7, message.getType().getValue());
            // No default here: a null text makes bindString throw IllegalArgumentException and the
            // comm_msg write rolls back.
            insertStmt.bindString(8, message.getText());
            // A null status throws NullPointerException at this point, before the statement
            // executes.
            insertStmt.bindLong(9, message.getStatus().getValue());
            insertStmt.bindLong(10, message.getUpdateTimestamp());
            if (message.getDoneMarks() == null || message.getDoneMarks().size() == 0) {
                insertStmt.bindNull(11);
            } else {
                Gson gson = new Gson();
                String doneMarksStr = gson.toJson(message.getDoneMarks());
                insertStmt.bindString(11, doneMarksStr);
            }

            if (message.getForwardedFrom() == null || message.getForwardedFrom().length() == 0) {
                insertStmt.bindNull(12);
            } else {
                insertStmt.bindString(12, message.getForwardedFrom());
            }

            if (message.getQuotedMessageId() == null || message.getQuotedMessageId().length() == 0) {
                insertStmt.bindNull(13);
            } else {
                insertStmt.bindString(13, message.getQuotedMessageId());
            }
            insertStmt.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Type row rewritten through the single-message inserts insertMessage also uses, in its
        // own transaction.
        switch (message.getType()) {
            case TEXT:
                insertTextMessage((TextMessage) message);
                break;
            case IMAGE:
                insertImageMessage((MediaMessage) message);
                break;
            case VIDEO:
                insertVideoMessage((MediaMessage) message);
                break;
            case FILE:
                insertDataMessage((MediaMessage) message);
                break;
            case ADMIN:
                insertAdminCommMessage((AdminCommMessage) message);
                break;
        }
        return message.getId();
    }

    /**
     * Shared second half of the id queries: collects the comm_msg ids the statement returns and
     * loads full messages for them. The statement's WHERE, ORDER BY and LIMIT decide which ids are
     * chosen, while the returned order comes from the sort in getMessagesWithIds.
     */
    private static synchronized List<CommMessage> getMessages(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<String> ids = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    // The statement must select the comm_msg id column; any other selected column
                    // is ignored.
                    ids.add(cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID)));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        // An empty result gives an empty id list, and getMessagesWithIds then returns an empty
        // list without running any type query.
        return getMessagesWithIds(ids);
    }

    /**
     * Builds a plain CommMessage from the first row of the statement, or returns null when there
     * is none. The statement must return every comm_msg column plus user_img_timestamp, which the
     * users join provides.
     */
    private synchronized CommMessage getCommMessage(String statement) {
        CommMessage msg = null;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        try {
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                MessageType type = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE)));
                String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                // Stays null when the column is NULL, whereas the type readers return an empty
                // list in that case.
                List<DoneMark> doneMarks = null;
                if (doneMarksStr != null) {
                    Gson gson = new Gson();
                    doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
                }

                String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                // isNull is checked first so a message without a quote comes back with null.
                String quoted = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

                msg = new CommMessage(
                        type,
                        id,
                        clientId,
                        userId,
                        userDisplayName,
                        topic,
                        timestamp,
                        text,
                        status,
                        userImgTimestamp,
                        updateTimestamp,
                        doneMarks,
                        forwardedFrom,
                        quoted
                );
            }
        } finally {
            cursor.close();
        }
        return msg;
    }

    /**
     * All messages of one topic, newest first in SQL and without a limit; deleteMessages calls it
     * with fromGroup true so that messages from blocked senders are included.
     */
    private static synchronized List<CommMessage> getMessagesFromTopic(String topic, boolean fromGroup) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        // Left joins keep messages whose sender has no users or userstype row; userstype is
        // matched on users.user_id, so a sender missing from users also finds no userstype row and
        // the message is kept.
        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(topic));

        // fromGroup true leaves the blocked filter out entirely; otherwise the WHERE gains the
        // extra condition below before ORDER BY.
        if (fromGroup) {
            builder.append(" ORDER BY ");
        } else {
            // The IS NULL branch is needed because a NULL userstype_type compared with != is not
            // true in SQL; without it, senders with no userstype row would be dropped as well.
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        // Ordering by time only decides which ids are read here, since getMessagesWithIds sorts
        // the final list itself.
        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" DESC;");
        return getMessages(builder.toString());
    }

    /**
     * One page of 50 messages of a topic, always hiding blocked senders. LIMIT offset,50 skips
     * offset rows of the newest-first order and takes the next 50: offset 0 gives the 50 newest,
     * offset 50 the 51st to 100th newest.
     */
    public static synchronized List<CommMessage> getMessagesFromTopic(String jid, int offset) {
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " LEFT OUTER JOIN userstype" +
                " ON (userstype_id = user_id)" +
                " WHERE " + CommMessagesTable.TOPIC + " = " + quote(jid) +
                " AND (userstype_type IS NULL OR userstype_type != " + UserType.BLOCKED.getValue() + ")" +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC" +
                " LIMIT " + offset + ",50;";
        return getMessages(statement);
    }

    /**
     * Same page of 50 as the two-argument overload, with fromGroup choosing whether messages of
     * blocked senders are kept.
     */
    public static synchronized List<CommMessage> getMessagesFromTopic(String jid, int offset, boolean fromGroup) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(jid));

        if (fromGroup) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        // With offset 100 the clause reads "DESC LIMIT 100,50;", selecting the 101st to 150th
        // newest rows.
        builder.append(" DESC LIMIT ");
        builder.append(offset);
        builder.append(",50;");
        return getMessages(builder.toString());
    }

    /**
     * Page of 50 across several topics at once, newest first. The list must not be empty: with no
     * topics the code after the loop calls jidList.get(-1), which throws
     * IndexOutOfBoundsException.
     */
    public static synchronized List<CommMessage> getMessagesFromTopics(List<String> jidList, int offset, boolean fromGroup) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        int len = jidList.size();
        builder.append(" IN (");
        // Writes every topic but the last followed by a comma, then the last one alone: ["a", "b"]
        // becomes IN ('a', 'b').
        for (int i = 0; i < len - 1; i++) {
            builder.append(quote(jidList.get(i)));
            builder.append(", ");
        }
        builder.append(quote(jidList.get(len - 1)));
        builder.append(")");

        if (fromGroup) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" DESC LIMIT ");
        builder.append(offset);
        builder.append(",50;");
        return getMessages(builder.toString());
    }

    /**
     * Loads full messages for the given ids by querying each type table in turn and merging the
     * lists. Each type query inner-joins its own table, so an id appears only in the list of the
     * table that holds it, and an id with no row in any of the five tables is dropped. The merged
     * list is ordered by Collections.sort, meaning CommMessage's natural order, not the SQL order.
     */
    private static synchronized List<CommMessage> getMessagesWithIds(List<String> ids) {
        List<CommMessage> list = new ArrayList<>();
        List<TextMessage> txtList = getTextMessages(ids);
        List<MediaMessage> imgList = getImageMessages(ids);
        List<MediaMessage> vdoList = getVideoMessages(ids);
        List<MediaMessage> dataList = getDataMessages(ids);
        List<AdminCommMessage> adminList = getAdminCommMessages(ids);
        if (txtList.size() > 0) list.addAll(txtList);
        if (imgList.size() > 0) list.addAll(imgList);
        if (vdoList.size() > 0) list.addAll(vdoList);
        if (dataList.size() > 0) list.addAll(dataList);
        if (adminList.size() > 0) list.addAll(adminList);
        // Sorting after the concatenation interleaves the types; without it the result would be
        // grouped text, image, video, file, admin.
        Collections.sort(list);
        return list;
    }

    /**
     * Messages of a topic strictly older than timestamp, with no blocked filter even though
     * userstype is joined. With limit above 0 the newest limit of them are chosen: timestamp 1000
     * and limit 20 give the 20 latest below 1000. With limit 0 or less the clause has neither DESC
     * nor LIMIT, so every older message is returned.
     */
    public static synchronized List<CommMessage> getMessages(String jid, long timestamp, int limit) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(jid));
        builder.append(" AND ");
        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" < ");
        builder.append(timestamp);
        builder.append(" ORDER BY ");
        builder.append(CommMessagesTable.TIMESTAMP);
        // DESC is appended only together with a limit; without one the order is ascending, which
        // is harmless because all matching rows are returned and re-sorted anyway.
        if (limit > 0) {
            builder.append(" DESC LIMIT ");
            builder.append(limit);
        }
        builder.append(";");
        return getMessages(builder.toString());
    }

    /**
     * Messages of a topic in the half-open range from targetTimestamp up to currTimestamp: with
     * curr 2000 and target 1500, a message at 1500 is included and one at 2000 is not. No limit
     * and no blocked filter apply.
     */
    public static synchronized List<CommMessage> getMessagesUntil(String jid, long currTimestamp, long targetTimestamp) {
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " LEFT OUTER JOIN userstype" +
                " ON (userstype_id = user_id)" +
                " WHERE " + CommMessagesTable.TOPIC + " = " + quote(jid) +
                " AND " + CommMessagesTable.TIMESTAMP + " < " + currTimestamp +
                " AND " + CommMessagesTable.TIMESTAMP + " >= " + targetTimestamp +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC;";
        return getMessages(statement);
    }

    /**
     * Up to limit non-admin messages of a topic older than timestamp, newest first, with no
     * blocked filter. In SQLite a negative LIMIT means no bound, so limit -1 returns all of them,
     * while 0 returns none.
     */
    public synchronized List<CommMessage> getBurpMessages(String jid, long timestamp, int limit) {
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " LEFT OUTER JOIN userstype" +
                " ON (userstype_id = user_id)" +
                " WHERE " + CommMessagesTable.TOPIC + " = " + quote(jid) +
                " AND " + CommMessagesTable.TYPE + " != " + MessageType.ADMIN.getValue() +
                " AND " + CommMessagesTable.TIMESTAMP + " < " + timestamp +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC" +
                " LIMIT " + limit + ";";
        return getMessages(statement);
    }

    /**
     * Substring search over comm_msg text across every topic, excluding admin messages and
     * applying no blocked filter. SQLite's LIKE ignores case for ASCII letters, so a search for
     * "hello" also finds "Hello".
     */
    public static synchronized List<CommMessage> queryMessages(String query) {
        // double quotes delimit the pattern, so they are doubled inside it
        String escapedQuery = query != null ? query.replace("\"", "\"\"") : null;
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " LEFT OUTER JOIN userstype" +
                " ON (userstype_id = user_id)" +
                " WHERE " + CommMessagesTable.TEXT + " LIKE \"%" + escapedQuery + "%\" " +
                " AND " + CommMessagesTable.TYPE + " != " + MessageType.ADMIN.getValue() +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC;";
        return getMessages(statement);
    }

    /**
     * Messages with the given status whose token row has id -1, oldest first in SQL before the
     * final sort. The status is written as a quoted string; SQLite applies numeric affinity when
     * comparing it with the integer column, so '2' matches a stored 2.
     */
    public static synchronized List<CommMessage> getMessagesWithStatus(MessageStatus messageStatus) {
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " WHERE " + CommMessagesTable.STATUS + " = '" + messageStatus.getValue() + "'" +
                " AND EXISTS (SELECT * FROM  " + MessageTokenTable.TABLE_NAME +
                " WHERE " + MessageTokenTable.MESSAGE_ID + " = " + CommMessagesTable.ID +
                " AND " + MessageTokenTable.TOKEN_ID + " = -1)" +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " ASC;";
        return getMessages(statement);
    }

    /**
     * Returns the message with this id only when it has the given status and a token with id -1,
     * otherwise null. The first query reads just the type under those filters; the type-specific
     * lookup that follows uses the id alone, so the status and token conditions are checked only
     * in the first step.
     */
    public static synchronized CommMessage getMessageWithStatus(MessageStatus messageStatus, String msgId) {
        String statement = "SELECT " + CommMessagesTable.TYPE + " FROM " + CommMessagesTable.TABLE_NAME +
                " WHERE " + CommMessagesTable.STATUS + " = '" + messageStatus.getValue() + "'" +
                " AND " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND EXISTS (SELECT * FROM  " + MessageTokenTable.TABLE_NAME +
                " WHERE " + MessageTokenTable.MESSAGE_ID + " = " + CommMessagesTable.ID +
                " AND " + MessageTokenTable.TOKEN_ID + " = -1)" +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " ASC;";
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MessageType messageType = null;
        CommMessage msg = null;
        try {
            if (cursor.moveToFirst()) {
                messageType = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE)));
            }
        } finally {
            cursor.close();
        }

        // A null type means no row matched the filters; a type outside the five cases also leaves
        // msg null.
        if (messageType != null) {
            switch (messageType) {
                case TEXT:
                    msg = getTextMessage(msgId);
                    break;
                case IMAGE:
                    msg = getImageMessage(msgId);
                    break;
                case VIDEO:
                    msg = getVideoMessage(msgId);
                    break;
                case FILE:
                    msg = getDataMessage(msgId);
                    break;
                case ADMIN:
                    msg = getAdminCommMessage(msgId);
                    break;
            }
        }

        return msg;
    }

    /**
     * Looks up one message by id: first its type from comm_msg, then the full row from the
     * matching type table. Returns null when the id is unknown, and also when the type row is
     * missing, because each per-type query inner-joins that table.
     */
    public static synchronized CommMessage getMessage(String msgId) {
        String statement = "SELECT " + CommMessagesTable.TYPE + " FROM " + CommMessagesTable.TABLE_NAME +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MessageType messageType = null;
        CommMessage msg = null;
        try {
            if (cursor.moveToFirst()) {
                messageType = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE)));
            }
        } finally {
            cursor.close();
        }

        if (messageType != null) {
            switch (messageType) {
                case TEXT:
                    msg = getTextMessage(msgId);
                    break;
                case IMAGE:
                    msg = getImageMessage(msgId);
                    break;
                case VIDEO:
                    msg = getVideoMessage(msgId);
                    break;
                case FILE:
                    msg = getDataMessage(msgId);
                    break;
                case ADMIN:
                    msg = getAdminCommMessage(msgId);
                    break;
            }
        }

        return msg;
    }

    /**
     * True when a comm_msg row has this id, whether or not its type row exists; getCount suffices
     * because the id is the primary key and matches at most one row.
     */
    public static boolean messageIdExists(String msgId) {
        String statement = "SELECT " + CommMessagesTable.ID + " FROM " + CommMessagesTable.TABLE_NAME +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        boolean bool;
        try {
            bool = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        return bool;
    }

    /**
     * Largest message timestamp in the table, or -1 when the table is empty; ORDER BY DESC with
     * LIMIT 1 reads only that single value.
     */
    public static long getLatestMessageTimestamp() {
        String statement = "SELECT " + CommMessagesTable.TIMESTAMP +
                " FROM " + CommMessagesTable.TABLE_NAME +
                " ORDER BY " + CommMessagesTable.TIMESTAMP + " DESC LIMIT 1;";
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        long timestamp = -1;
        try {
            if (cursor.moveToFirst()) {
                timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
            }
        } finally {
            cursor.close();
        }
        return timestamp;
    }

    /**
     * Instance form of getMessage that also requires the topic to match. The text, image, video
     * and file lookups repeat the topic condition; an admin message is fetched by id alone, which
     * yields the same row because the first query already checked the topic.
     */
    public synchronized CommMessage getMessage(String msgId, String topic) {
        String statement = "SELECT " + CommMessagesTable.TYPE + " FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MessageType messageType = null;
        CommMessage msg = null;
        try {
            if (cursor.moveToFirst()) {
                messageType = MessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.TYPE)));
            }
        } finally {
            cursor.close();
        }

        if (messageType != null) {
            switch (messageType) {
                case TEXT:
                    msg = getTextMessage(msgId, topic);
                    break;
                case IMAGE:
                    msg = getImageMessage(msgId, topic);
                    break;
                case VIDEO:
                    msg = getVideoMessage(msgId, topic);
                    break;
                case FILE:
                    msg = getDataMessage(msgId, topic);
                    break;
                case ADMIN:
                    msg = getAdminCommMessage(msgId);
                    break;
            }
        }

        return msg;
    }

    /**
     * Deletes the comm_msg row and returns true when one was removed; its type row goes with it
     * only through ON DELETE CASCADE.
     */
    public static synchronized boolean deleteMessage(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        return db.delete(CommMessagesTable.TABLE_NAME, CommMessagesTable.ID + " = " + quote(id), null) > 0;
    }

    /**
     * Deletes every message of a topic, blocked senders included, by loading the messages and
     * deleting their ids in one IN clause. Only ids that getMessagesWithIds returns, those with a
     * type row, end up in the clause. A topic with no messages deletes nothing.
     */
    public static synchronized void deleteMessages(String topic) {
        List<CommMessage> messages = getMessagesFromTopic(topic, true);
        if (messages.size() > 0) {
            StringBuilder builder = new StringBuilder();
            int len = messages.size();
            // Builds " IN ('id1', 'id2')" with a leading space so it can follow the id column name
            // directly in the where clause.
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(messages.get(i).getId()));
                builder.append(", ");
            }
            builder.append(quote(messages.get(len - 1).getId()));
            builder.append(")");

            SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
            db.delete(CommMessagesTable.TABLE_NAME, CommMessagesTable.ID + builder.toString(), null);
        }
    }

    /**
     * Deletes every comm_msg row sent by this user id; type rows follow only through the cascade.
     */
    public static synchronized void deleteMessagesOfUser(String userId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME, CommMessagesTable.USER_ID + " = " + quote(userId), null);
    }

    /**
     * Deletes comm_msg rows strictly older than the cutoff; a row exactly at the cutoff stays.
     */
    public static void deleteMessagesOlderThan(long timestamp) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME, CommMessagesTable.TIMESTAMP + " < " + timestamp, null);
    }

    /**
     * Empties the message tables: comm_msg first, then each of the five type tables and the token
     * table explicitly, so the result does not depend on foreign key enforcement. Burp offers and
     * deleted ids have their own clearing methods.
     */
    static synchronized void deleteMessagesTables() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(CommMessagesTable.TABLE_NAME, null, null);
        deleteTextMessagesTable();
        deleteImageMessagesTable();
        deleteVideoMessagesTable();
        deleteDataMessagesTable();
        deleteAdminCommMessagesTable();
        deleteMessageTokenTable();
    }

    //endregion

    //region INSERT INTO TEXT MESSAGES

    static final String INSERT_TEXT_MESSAGES_QUERY = DbManager.createInsert(TextMessagesTable.TABLE_NAME,
            new String[]{
                    TextMessagesTable.MESSAGE,
                    TextMessagesTable.MESSAGE_ID
            });

    /**
     * Writes one text_messages row per message in a single transaction. insertMessages calls it
     * after the comm_msg rows committed and after replacing null texts with empty strings;
     * bindString would throw on a null text.
     */
    private static synchronized void insertTextMessages(final List<TextMessage> msgList) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_TEXT_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            for (TextMessage message : msgList) {
                statement.clearBindings();
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single-message form used by insertMessage and updateMessage; the text and id must be
     * non-null for bindString.
     */
    private static synchronized void insertTextMessage(TextMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_TEXT_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getId());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs a statement over comm_msg, users and text_messages and turns each row into a
     * TextMessage. The text is read from the comm_msg column, and a NULL done-marks column gives
     * an empty list. Gson and the list type are created once per query, not once per row.
     */
    private static synchronized List<TextMessage> getTextMessages(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<TextMessage> messages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                Type doneMarkList = new TypeToken<List<DoneMark>>() {}.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                    // Column supplied by the users join; the statement must include that join or
                    // getColumnIndex finds no such column.
                    long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                    String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    List<DoneMark> doneMarks = new ArrayList<>();
                    if (doneMarksStr != null) {
                        doneMarks = gson.fromJson(doneMarksStr, doneMarkList);
                    }

                    String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

                    messages.add(new TextMessage(
                            id,
                            clientId,
                            userId,
                            userDisplayName,
                            topic,
                            timestamp,
                            text,
                            status,
                            userImgTimestamp,
                            updateTimestamp,
                            doneMarks,
                            forwardedFrom,
                            quoted
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Text messages among the given ids, newest first in SQL; an empty id list returns an empty
     * list without querying, which also keeps the IN list below from being built with no elements.
     */
    private static synchronized List<TextMessage> getTextMessages(List<String> ids) {
        int len = ids.size();
        List<TextMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            // The inner join is what restricts results to text messages; ids without a
            // text_messages row produce nothing here.
            builder.append(" INNER JOIN ");
            builder.append(TextMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(TextMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            // Each id is quoted and separated by a comma, the last written without a trailing
            // comma, as in the topic list of getMessagesFromTopics.
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC;");
            messages = getTextMessages(builder.toString());
        }
        return messages;
    }

    /**
     * Same as the one-argument form but limited to a page of 50 after skipping offset rows, newest
     * first.
     */
    private synchronized List<TextMessage> getTextMessages(List<String> ids, int offset) {
        int len = ids.size();
        List<TextMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(TextMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(TextMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC LIMIT ");
            builder.append(offset);
            builder.append(",50;");
            messages = getTextMessages(builder.toString());
        }
        return messages;
    }

    /**
     * Returns the first row as a TextMessage through extractTextMessage, or null when the
     * statement matches nothing; the cursor is closed either way.
     */
    private static synchronized TextMessage getTextMessageWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        TextMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = extractTextMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Full text message by id, or null when the id has no text_messages row.
     */
    private static synchronized TextMessage getTextMessage(String msgId) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + TextMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + TextMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        return getTextMessageWithStatement(statement);
    }

    /**
     * As the id-only lookup, with the topic also required to match.
     */
    private synchronized TextMessage getTextMessage(String msgId, String topic) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + TextMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + TextMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        return getTextMessageWithStatement(statement);
    }

    /**
     * Removes every text_messages row and leaves comm_msg untouched.
     */
    private static synchronized void deleteTextMessagesTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(TextMessagesTable.TABLE_NAME, null, null);
    }

    //endregion

    //region INSERT INTO IMAGE MESSAGES

    static final String INSERT_IMAGE_MESSAGES_QUERY = DbManager.createInsert(ImageMessagesTable.TABLE_NAME,
            new String[]{
                    ImageMessagesTable.MESSAGE,
                    ImageMessagesTable.SRC,
                    ImageMessagesTable.PREVIEW,
                    ImageMessagesTable.DOWNLOAD_STATUS,
                    ImageMessagesTable.IMAGE_NAME,
                    ImageMessagesTable.MESSAGE_ID
            });

    /**
     * Writes image rows for a batch in one transaction. Binding follows the insert column order:
     * text, source, preview, download status, name, id. Source and name go through bindString
     * unconditionally here, so both must be non-null.
     */
    private static synchronized void insertImageMessages(final List<MediaMessage> msgList) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_IMAGE_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            for (MediaMessage message : msgList) {
                statement.clearBindings();
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getMediaSrc());
                // A null preview is simply not bound; after clearBindings the parameter stays
                // NULL.
                if (message.getMediaPreview() != null) {
                    statement.bindBlob(3, message.getMediaPreview());
                }
                // A missing download status defaults to NOT_DOWNLOADED and is written back to the
                // object before binding.
                if (message.getDownloadStatus() == null) {
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                statement.bindLong(4, message.getDownloadStatus().getValue());
                statement.bindString(5, message.getMediaName());
                statement.bindString(6, message.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single image insert; unlike the batch form a null source is left unbound and stored as NULL,
     * while the name must still be non-null.
     */
    private static synchronized void insertImageMessage(MediaMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_IMAGE_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());
            if (message.getMediaSrc() != null) {
                statement.bindString(2, message.getMediaSrc());
            }
            if (message.getMediaPreview() != null) {
                statement.bindBlob(3, message.getMediaPreview());
            }
            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(4, message.getDownloadStatus().getValue());
            statement.bindString(5, message.getMediaName());
            statement.bindString(6, message.getId());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns each joined row into an IMAGE MediaMessage. The text comes from the image table's own
     * message column, which the inserts fill from the same getText value written to comm_msg. Done
     * marks default to an empty list when NULL.
     */
    private static synchronized List<MediaMessage> getImageMessages(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<MediaMessage> messages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                Type doneMarkList = new TypeToken<List<DoneMark>>() {}.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.MESSAGE));
                    String src = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.SRC));
                    byte[] preview = cursor.getBlob(cursor.getColumnIndex(ImageMessagesTable.PREVIEW));
                    MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(ImageMessagesTable.DOWNLOAD_STATUS)));
                    String name = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.IMAGE_NAME));

                    MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                    long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                    String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    List<DoneMark> doneMarks = new ArrayList<>();
                    if (doneMarksStr != null) {
                        doneMarks = gson.fromJson(doneMarksStr, doneMarkList);
                    }

                    String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

                    messages.add(new MediaMessage(
                            MessageType.IMAGE,
                            id,
                            clientId,
                            userId,
                            userDisplayName,
                            topic,
                            timestamp,
                            text,
                            src,
                            preview,
                            downloadStatus,
                            name,
                            status,
                            userImgTimestamp,
                            updateTimestamp,
                            doneMarks,
                            forwardedFrom,
                            quoted
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Image messages among the ids, newest first in SQL; an empty id list returns an empty list
     * without querying.
     */
    private static synchronized List<MediaMessage> getImageMessages(List<String> ids) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(ImageMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(ImageMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC;");
            messages = getImageMessages(builder.toString());
        }
        return messages;
    }

    /**
     * Paged form: at most 50 image rows after skipping offset, newest first.
     */
    private static synchronized List<MediaMessage> getImageMessages(List<String> ids, int offset) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(ImageMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(ImageMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC LIMIT ");
            builder.append(offset);
            builder.append(",50;");
            messages = getImageMessages(builder.toString());
        }
        return messages;
    }

    /**
     * First matching row as an IMAGE MediaMessage through extractImageMessage, or null when
     * nothing matches.
     */
    private static synchronized MediaMessage getImageMessageWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MediaMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = extractImageMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Full image message by id, or null when the id has no image_messages row.
     */
    private static synchronized MediaMessage getImageMessage(String msgId) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + ImageMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + ImageMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        return getImageMessageWithStatement(statement);
    }

    /**
     * Image message by id that must also belong to the given topic.
     */
    private synchronized MediaMessage getImageMessage(String msgId, String topic) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + ImageMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + ImageMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        return getImageMessageWithStatement(statement);
    }

    /**
     * Empties image_messages only; comm_msg rows are not touched.
     */
    private static synchronized void deleteImageMessagesTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(ImageMessagesTable.TABLE_NAME, null, null);
    }

    //endregion

    //region INSERT INTO VIDEO MESSAGES

    static final String INSERT_VIDEO_MESSAGES_QUERY = DbManager.createInsert(VideoMessagesTable.TABLE_NAME,
            new String[]{
                    VideoMessagesTable.MESSAGE,
                    VideoMessagesTable.SRC,
                    VideoMessagesTable.PREVIEW,
                    VideoMessagesTable.DOWNLOAD_STATUS,
                    VideoMessagesTable.VIDEO_NAME,
                    VideoMessagesTable.MESSAGE_ID
            });

    /**
     * Batch video insert in one transaction; source and name must be non-null because both go
     * through bindString unconditionally.
     */
    private static synchronized void insertVideoMessages(final List<MediaMessage> msgList) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_VIDEO_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            for (MediaMessage message : msgList) {
                statement.clearBindings();
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getMediaSrc());
                // A null preview is left unbound and therefore stored as NULL.
                if (message.getMediaPreview() != null) {
                    statement.bindBlob(3, message.getMediaPreview());
                }
                if (message.getDownloadStatus() == null) {
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                statement.bindLong(4, message.getDownloadStatus().getValue());
                statement.bindString(5, message.getMediaName());
                statement.bindString(6, message.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single video insert with the same defaults and the same non-null requirements as the batch
     * form.
     */
    private static synchronized void insertVideoMessage(MediaMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_VIDEO_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getMediaSrc());
            if (message.getMediaPreview() != null) {
                statement.bindBlob(3, message.getMediaPreview());
            }
            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(4, message.getDownloadStatus().getValue());
            statement.bindString(5, message.getMediaName());
            statement.bindString(6, message.getId());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns each joined row into a VIDEO MediaMessage; text is read from comm_msg, a NULL preview
     * becomes an empty array, and NULL done marks an empty list.
     */
    private static synchronized List<MediaMessage> getVideoMessages(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<MediaMessage> messages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                Type doneMarkList = new TypeToken<List<DoneMark>>() {}.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    String src = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.SRC));
                    // An empty array instead of null, so callers always get a non-null preview
                    // from this reader.
                    byte[] preview = cursor.isNull(cursor.getColumnIndex(VideoMessagesTable.PREVIEW)) ? new byte[0] : cursor.getBlob(cursor.getColumnIndex(VideoMessagesTable.PREVIEW));
                    MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS)));
                    String name = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.VIDEO_NAME));

                    MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                    long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                    String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    List<DoneMark> doneMarks = new ArrayList<>();
                    if (doneMarksStr != null) {
                        doneMarks = gson.fromJson(doneMarksStr, doneMarkList);
                    }

                    String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

                    messages.add(new MediaMessage(
                            MessageType.VIDEO,
                            id,
                            clientId,
                            userId,
                            userDisplayName,
                            topic,
                            timestamp,
                            text,
                            src,
                            preview,
                            downloadStatus,
                            name,
                            status,
                            userImgTimestamp,
                            updateTimestamp,
                            doneMarks,
                            forwardedFrom,
                            quoted
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Video messages among the ids, newest first in SQL; an empty id list returns an empty list
     * without querying.
     */
    private static synchronized List<MediaMessage> getVideoMessages(List<String> ids) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(VideoMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(VideoMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC;");
            messages = getVideoMessages(builder.toString());
        }
        return messages;
    }

    /**
     * Paged form: at most 50 video rows after skipping offset, newest first.
     */
    private synchronized List<MediaMessage> getVideoMessages(List<String> ids, int offset) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(VideoMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(VideoMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC LIMIT ");
            builder.append(offset);
            builder.append(",50;");
            messages = getVideoMessages(builder.toString());
        }
        return messages;
    }

    /**
     * First matching row as a VIDEO MediaMessage through extractVideoMessage, or null when nothing
     * matches.
     */
    private static synchronized MediaMessage getVideoMessageWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MediaMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = extractVideoMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Full video message by id, or null when the id has no video_messages row.
     */
    private static synchronized MediaMessage getVideoMessage(String msgId) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + VideoMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + VideoMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        return getVideoMessageWithStatement(statement);
    }

    /**
     * Video message by id that must also belong to the given topic.
     */
    private synchronized MediaMessage getVideoMessage(String msgId, String topic) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + VideoMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + VideoMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        return getVideoMessageWithStatement(statement);
    }

    /**
     * Empties video_messages only.
     */
    private static synchronized void deleteVideoMessagesTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(VideoMessagesTable.TABLE_NAME, null, null);
    }

    //endregion

    //region INSERT INTO ADMIN COMM MESSAGES

    static final String INSERT_ADMIN_COMM_MESSAGES_QUERY = DbManager.createInsert(AdminCommMessagesTable.TABLE_NAME,
            new String[]{
                    AdminCommMessagesTable.MESSAGE,
                    AdminCommMessagesTable.MESSAGE_ID,
                    AdminCommMessagesTable.MESSAGE_TYPE,
                    AdminCommMessagesTable.OBJECT_ID
            });

    /**
     * Batch admin insert in one transaction; the text is bound without a default, relying on
     * insertMessages having already replaced a null text. Missing admin type and object id are
     * stored as NULL.
     */
    private static synchronized void insertAdminCommMessages(final List<AdminCommMessage> msgList) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_ADMIN_COMM_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            for (AdminCommMessage message : msgList) {
                statement.clearBindings();
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getId());
                if (message.getAdminMessageType() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, message.getAdminMessageType().getValue());
                }
                if (message.getObjectId() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, message.getObjectId());
                }
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single admin insert used by insertMessage and updateMessage, with the same NULL handling for
     * admin type and object id.
     */
    private static synchronized void insertAdminCommMessage(AdminCommMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_ADMIN_COMM_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getId());
            if (message.getAdminMessageType() == null) {
                statement.bindNull(3);
            } else {
                statement.bindLong(3, message.getAdminMessageType().getValue());
            }
            if (message.getObjectId() == null) {
                statement.bindNull(4);
            } else {
                statement.bindString(4, message.getObjectId());
            }
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns joined rows into AdminCommMessage objects; this type takes no forwarded or quoted
     * values, so those columns are not read.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<AdminCommMessage> messages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                Type doneMarkList = new TypeToken<List<DoneMark>>() {}.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                    long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));

                    AdminMessageType adminMessageType = AdminMessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(AdminCommMessagesTable.MESSAGE_TYPE)));
                    String objectId = cursor.getString(cursor.getColumnIndex(AdminCommMessagesTable.OBJECT_ID));
                    long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                    String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    List<DoneMark> doneMarks = new ArrayList<>();
                    if (doneMarksStr != null) {
                        doneMarks = gson.fromJson(doneMarksStr, doneMarkList);
                    }

                    messages.add(new AdminCommMessage(
                            id,
                            clientId,
                            userId,
                            userDisplayName,
                            topic,
                            timestamp,
                            text,
                            status,
                            userImgTimestamp,
                            adminMessageType,
                            objectId,
                            updateTimestamp,
                            doneMarks
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * Admin messages among the ids, newest first in SQL; an empty id list returns an empty list
     * without querying.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(List<String> ids) {
        int len = ids.size();
        List<AdminCommMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(AdminCommMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(AdminCommMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC;");
            messages = getAdminCommMessages(builder.toString());
        }
        return messages;
    }

    /**
     * Paged form: at most 50 admin rows after skipping offset, newest first.
     */
    private static synchronized List<AdminCommMessage> getAdminCommMessages(List<String> ids, int offset) {
        int len = ids.size();
        List<AdminCommMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(AdminCommMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(AdminCommMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC LIMIT ");
            builder.append(offset);
            builder.append(",50;");
            messages = getAdminCommMessages(builder.toString());
        }
        return messages;
    }

    /**
     * First matching row as an AdminCommMessage through extractAdminCommMessage, or null.
     */
    private static synchronized AdminCommMessage getAdminCommMessageWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        AdminCommMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = extractAdminCommMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Full admin message by id; getMessage with a topic also uses this form after checking the
     * topic itself.
     */
    private static synchronized AdminCommMessage getAdminCommMessage(String msgId) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + AdminCommMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + AdminCommMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        return getAdminCommMessageWithStatement(statement);
    }

    /**
     * Admin message by id that must also belong to the given topic.
     */
    private synchronized AdminCommMessage getAdminCommMessage(String msgId, String topic) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + AdminCommMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + AdminCommMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        return getAdminCommMessageWithStatement(statement);
    }

    /**
     * Empties a_c_messages only.
     */
    private static synchronized void deleteAdminCommMessagesTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(AdminCommMessagesTable.TABLE_NAME, null, null);
    }

    //endregion

    //region INSERT INTO DATA MESSAGES

    static final String INSERT_DATA_MESSAGES_QUERY = DbManager.createInsert(DataMessagesTable.TABLE_NAME,
            new String[]{
                    DataMessagesTable.MESSAGE,
                    DataMessagesTable.SRC,
                    DataMessagesTable.DOWNLOAD_STATUS,
                    DataMessagesTable.MESSAGE_ID
            });

    /**
     * Batch file insert: text, source, download status and id, with no preview or name stored. The
     * source must be non-null for bindString.
     */
    private static synchronized void insertDataMessages(final List<MediaMessage> msgList) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DATA_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            for (MediaMessage message : msgList) {
                statement.clearBindings();
                if (message.getText() == null) {
                    message.setText("");
                }
                statement.bindString(1, message.getText());
                statement.bindString(2, message.getMediaSrc());
                if (message.getDownloadStatus() == null) {
                    message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
                }
                statement.bindLong(3, message.getDownloadStatus().getValue());
                statement.bindString(4, message.getId());
                statement.execute();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Single file insert with the same defaults and requirements as the batch form.
     */
    private static synchronized void insertDataMessage(MediaMessage message) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DATA_MESSAGES_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            if (message.getText() == null) {
                message.setText("");
            }
            statement.bindString(1, message.getText());
            statement.bindString(2, message.getMediaSrc());
            if (message.getDownloadStatus() == null) {
                message.setDownloadStatus(MediaDownloadStatus.NOT_DOWNLOADED);
            }
            statement.bindLong(3, message.getDownloadStatus().getValue());
            statement.bindString(4, message.getId());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Turns joined rows into FILE MediaMessages; the preview argument is an empty array and the
     * name argument receives the source string, since the file table has neither column.
     */
    private static synchronized List<MediaMessage> getDataMessagesWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<MediaMessage> messages = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                Type doneMarkList = new TypeToken<List<DoneMark>>() {}.getType();
                do {
                    String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
                    String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
                    String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
                    String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
                    long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
                    String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
                    String src = cursor.getString(cursor.getColumnIndex(DataMessagesTable.SRC));
                    MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS)));

                    MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
                    long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
                    long updateTimeStamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));

                    String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
                    List<DoneMark> doneMarks = new ArrayList<>();
                    if (doneMarksStr != null) {
                        doneMarks = gson.fromJson(doneMarksStr, doneMarkList);
                    }

                    String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
                    String quoted = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

                    messages.add(new MediaMessage(
                            MessageType.FILE,
                            id,
                            clientId,
                            userId,
                            userDisplayName,
                            topic,
                            timestamp,
                            text,
                            src,
                            new byte[]{},
                            downloadStatus,
                            src,
                            status,
                            userImgTimestamp,
                            updateTimeStamp,
                            doneMarks,
                            forwardedFrom,
                            quoted
                    ));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }

        return messages;
    }

    /**
     * File messages among the ids, newest first in SQL; an empty id list returns an empty list
     * without querying.
     */
    private static synchronized List<MediaMessage> getDataMessages(List<String> ids) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(DataMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(DataMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC;");
            messages = getDataMessagesWithStatement(builder.toString());
        }
        return messages;
    }

    /**
     * Paged form: at most 50 file rows after skipping offset, newest first.
     */
    private static synchronized List<MediaMessage> getDataMessages(List<String> ids, int offset) {
        int len = ids.size();
        List<MediaMessage> messages = new ArrayList<>();
        if (len > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("SELECT * FROM ");
            builder.append(CommMessagesTable.TABLE_NAME);

            builder.append(" LEFT OUTER JOIN ");
            builder.append("users");
            builder.append(" ON (");
            builder.append(CommMessagesTable.USER_ID);
            builder.append(" = ");
            builder.append("user_id");
            builder.append(")");

            builder.append(" INNER JOIN ");
            builder.append(DataMessagesTable.TABLE_NAME);
            builder.append(" ON (");
            builder.append(CommMessagesTable.ID);
            builder.append(" = ");
            builder.append(DataMessagesTable.MESSAGE_ID);
            builder.append(")");

            builder.append(" WHERE ");
            builder.append(CommMessagesTable.ID);
            builder.append(" IN (");
            for (int i = 0; i < len - 1; i++) {
                builder.append(quote(ids.get(i)));
                builder.append(", ");
            }
            builder.append(quote(ids.get(len - 1)));
            builder.append(")");
            builder.append(" ORDER BY ");
            builder.append(CommMessagesTable.TIMESTAMP);
            builder.append(" DESC LIMIT ");
            builder.append(offset);
            builder.append(",50;");
            messages = getDataMessagesWithStatement(builder.toString());
        }
        return messages;
    }

    /**
     * First matching row as a FILE MediaMessage through extractDataMessage, or null.
     */
    private static synchronized MediaMessage getDataMessageWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MediaMessage message = null;
        try {
            if (cursor.moveToFirst()) {
                message = extractDataMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Full file message by id, or null when the id has no data_messages row.
     */
    private static synchronized MediaMessage getDataMessage(String msgId) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + DataMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + DataMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId);
        return getDataMessageWithStatement(statement);
    }

    /**
     * File message by id that must also belong to the given topic.
     */
    private synchronized MediaMessage getDataMessage(String msgId, String topic) {
        String statement = "SELECT * FROM " + CommMessagesTable.TABLE_NAME +
                " LEFT OUTER JOIN users" +
                " ON (" + CommMessagesTable.USER_ID + " = user_id)" +
                " INNER JOIN " + DataMessagesTable.TABLE_NAME +
                " ON (" + CommMessagesTable.ID + " = " + DataMessagesTable.MESSAGE_ID + ")" +
                " WHERE " + CommMessagesTable.ID + " = " + quote(msgId) +
                " AND " + CommMessagesTable.TOPIC + " = " + quote(topic);
        return getDataMessageWithStatement(statement);
    }

    /**
     * Empties data_messages only.
     */
    private static synchronized void deleteDataMessagesTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(DataMessagesTable.TABLE_NAME, null, null);
    }

    //endregion

    //region BURP OFFERS

    static final String INSERT_BURP_OFFERS_QUERY = DbManager.createInsert(BurpOffersTable.TABLE_NAME,
            new String[]{
                    BurpOffersTable.TOPIC,
                    BurpOffersTable.TIMESTAMP,
                    BurpOffersTable.COUNT,
                    BurpOffersTable.CLIENT_ID,
                    BurpOffersTable.USER_ID
            });

    /**
     * Records one offer in its own transaction. The user id goes through bindString, so it must be
     * non-null even though the column allows NULL; a second offer from the same client for the
     * same topic and timestamp meets the composite primary key.
     */
    public synchronized void insertBurpOffer(String topic, long timestamp, int count, String clientId, String userId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_BURP_OFFERS_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, topic);
            statement.bindLong(2, timestamp);
            statement.bindLong(3, count);
            statement.bindString(4, clientId);
            statement.bindString(5, userId);
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes all offers for a topic and timestamp, for every client at once.
     */
    public synchronized void deleteBurpOffers(String topic, long timestamp) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(BurpOffersTable.TABLE_NAME,
                BurpOffersTable.TOPIC + " = " + quote(topic) +
                        " AND " + BurpOffersTable.TIMESTAMP + " = " + timestamp,
                null);
    }

    /**
     * Empties the burp offers table; deleteMessagesTables does not call it.
     */
    static synchronized void deleteBurpOffersTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(BurpOffersTable.TABLE_NAME, null, null);
    }

    /**
     * All offers for a topic and timestamp, one per client, or an empty list when none match.
     * Topic and timestamp in each BurpOffer are the arguments themselves, not values read back
     * from the row.
     */
    public synchronized List<BurpOffer> getBurpOffers(String topic, long timestamp) {
        String statement = "SELECT * FROM " + BurpOffersTable.TABLE_NAME +
                " WHERE " + BurpOffersTable.TOPIC + " = " + quote(topic) +
                " AND " + BurpOffersTable.TIMESTAMP + " = " + timestamp;
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        List<BurpOffer> offers = new ArrayList<>();
        try {
            if (cursor.moveToFirst()) {
                do {
                    int count = cursor.getInt(cursor.getColumnIndex(BurpOffersTable.COUNT));
                    String clientId = cursor.getString(cursor.getColumnIndex(BurpOffersTable.CLIENT_ID));
                    String userId = cursor.getString(cursor.getColumnIndex(BurpOffersTable.USER_ID));
                    offers.add(new BurpOffer(topic, timestamp, count, clientId, userId));
                } while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return offers;
    }

    //endregion

    //region DELETED MESSAGE IDS

    static final String INSERT_DELETED_MESSAGE_ID_QUERY = DbManager.createInsert(DeletedMessageIdsTable.TABLE_NAME,
            new String[]{
                    DeletedMessageIdsTable.ID
            });

    /**
     * Records an id as deleted; the id is the primary key, so recording the same id twice collides
     * with the existing row.
     */
    public static synchronized void insertDeletedMessageId(String id) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_DELETED_MESSAGE_ID_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, id);
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // A found id is removed from the table, so each id is reported as deleted only once
    public static synchronized boolean isMessageIdDeleted(String id) {
        String statement = "SELECT * FROM " + DeletedMessageIdsTable.TABLE_NAME +
                " WHERE " + DeletedMessageIdsTable.ID + " = " + quote(id) + ";";
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        boolean exists;
        try {
            // moveToFirst is true exactly when a row with this id exists.
            exists = cursor.moveToFirst();
        } finally {
            cursor.close();
        }
        // The delete runs after the cursor is closed and within the same class lock as the check,
        // so another static synchronized caller cannot see the id between the two steps.
        if (exists) {
            db.delete(DeletedMessageIdsTable.TABLE_NAME, DeletedMessageIdsTable.ID + " = " + quote(id), null);
        }
        return exists;
    }

    /**
     * Empties the deleted-ids table; deleteMessagesTables does not call it.
     */
    static synchronized void deleteDeletedMessageIdsTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(DeletedMessageIdsTable.TABLE_NAME, null, null);
    }

    //endregion

    //region MESSAGE TOKENS

    static final String INSERT_MESSAGE_TOKEN_QUERY = DbManager.createInsert(MessageTokenTable.TABLE_NAME,
            new String[]{
                    MessageTokenTable.MESSAGE_ID,
                    MessageTokenTable.TOKEN_ID,
                    MessageTokenTable.STATUS
            });

    /**
     * Stores a token for a message in its own transaction; getStatus() must be non-null, and the
     * message id primary key allows one token per message.
     */
    public static synchronized void insertMessageToken(MessageToken mt) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(INSERT_MESSAGE_TOKEN_QUERY);
        db.beginTransaction();
        try {
            statement.clearBindings();
            statement.bindString(1, mt.getMessageId());
            statement.bindLong(2, mt.getTokenId());
            statement.bindLong(3, mt.getStatus().getValue());
            statement.execute();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * First matching token row as a MessageToken, or null; the token id is read back with getInt.
     */
    private static synchronized MessageToken getMessageTokenWithStatement(String statement) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        Cursor cursor = db.rawQuery(statement, null);
        MessageToken messageToken = null;
        try {
            if (cursor.moveToFirst()) {
                String messageId = cursor.getString(cursor.getColumnIndex(MessageTokenTable.MESSAGE_ID));
                int tokenId = cursor.getInt(cursor.getColumnIndex(MessageTokenTable.TOKEN_ID));
                MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(MessageTokenTable.STATUS)));
                messageToken = new MessageToken(messageId, tokenId, status);
            }
        } finally {
            cursor.close();
        }
        return messageToken;
    }

    /**
     * Token by message id; at most one row can match because the message id is the primary key.
     */
    public static synchronized MessageToken getMessageTokenWithMessageId(String messageId) {
        String statement = "SELECT * FROM " + MessageTokenTable.TABLE_NAME +
                " WHERE " + MessageTokenTable.MESSAGE_ID + " = " + quote(messageId);
        return getMessageTokenWithStatement(statement);
    }

    /**
     * Token by token id; the schema does not make token ids unique, so with several matches the
     * first row the query returns is used.
     */
    public static synchronized MessageToken getMessageTokenWithTokenId(long tokenId) {
        String statement = "SELECT * FROM " + MessageTokenTable.TABLE_NAME +
                " WHERE " + MessageTokenTable.TOKEN_ID + " = " + tokenId;
        return getMessageTokenWithStatement(statement);
    }

    /**
     * Deletes the token of a message and logs under the "mqtt" tag whether or not a row matched.
     */
    public static synchronized void deleteMessageTokenWithMessageId(String messageId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME, MessageTokenTable.MESSAGE_ID + " = " + quote(messageId), null);
        Log.i("mqtt", "token deleted");
    }

    /**
     * Deletes every token row carrying this token id.
     */
    public static synchronized void deleteMessageTokenWithTokenId(long tokenId) {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME, MessageTokenTable.TOKEN_ID + " = " + tokenId, null);
    }

    /**
     * Empties the token table; deleteMessagesTables calls it together with the message tables.
     */
    static synchronized void deleteMessageTokenTable() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getDb();
        db.delete(MessageTokenTable.TABLE_NAME, null, null);
    }

    //endregion

    //region Extract messages

    private static synchronized TextMessage extractTextMessage(Cursor cursor) {
        // Reads the current row of a comm_msg, users and text_messages cursor into a TextMessage;
        // the caller positions the cursor and closes it afterwards.
        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
        long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        // The column is checked with isNull before getString, so a NULL column leaves the empty
        // list in place.
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (doneMarksStr != null) {
                Gson gson = new Gson();
                doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
            }
        }

        String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quotedId = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

        return new TextMessage(
                id,
                clientId,
                userId,
                userDisplayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedId
        );
    }

    private static synchronized MediaMessage extractImageMessage(Cursor cursor) {
        // Reads the current row into an IMAGE MediaMessage; the text comes from comm_msg, and a
        // NULL preview becomes an empty array.
        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.SRC));
        byte[] preview = cursor.isNull(cursor.getColumnIndex(ImageMessagesTable.PREVIEW))
                ? new byte[0]
                : cursor.getBlob(cursor.getColumnIndex(ImageMessagesTable.PREVIEW));
        MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(ImageMessagesTable.DOWNLOAD_STATUS)));
        String name = cursor.getString(cursor.getColumnIndex(ImageMessagesTable.IMAGE_NAME));
        MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
        long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (doneMarksStr != null) {
                Gson gson = new Gson();
                doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
            }
        }

        String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quotedMessageId = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

        return new MediaMessage(
                MessageType.IMAGE,
                id,
                clientId,
                userId,
                userDisplayName,
                topic,
                timestamp,
                text,
                src,
                preview,
                downloadStatus,
                name,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedMessageId
        );
    }

    private static synchronized MediaMessage extractVideoMessage(Cursor cursor) {
        // Reads the current row into a VIDEO MediaMessage with the same NULL handling as the image
        // extractor.
        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.SRC));
        byte[] preview = cursor.isNull(cursor.getColumnIndex(VideoMessagesTable.PREVIEW))
                ? new byte[0]
                : cursor.getBlob(cursor.getColumnIndex(VideoMessagesTable.PREVIEW));
        MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS)));
        String name = cursor.getString(cursor.getColumnIndex(VideoMessagesTable.VIDEO_NAME));
        MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
        long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (doneMarksStr != null) {
                Gson gson = new Gson();
                doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
            }
        }

        String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quotedMessageId = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

        return new MediaMessage(
                MessageType.VIDEO,
                id,
                clientId,
                userId,
                userDisplayName,
                topic,
                timestamp,
                text,
                src,
                preview,
                downloadStatus,
                name,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedMessageId
        );
    }

    private static synchronized AdminCommMessage extractAdminCommMessage(Cursor cursor) {
        // Reads the current row into an AdminCommMessage, taking admin type and object id from the
        // a_c_messages columns of the join.
        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
        long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        AdminMessageType adminMessageType = AdminMessageType.fromInteger(cursor.getInt(cursor.getColumnIndex(AdminCommMessagesTable.MESSAGE_TYPE)));
        String objectId = cursor.getString(cursor.getColumnIndex(AdminCommMessagesTable.OBJECT_ID));

        long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (doneMarksStr != null) {
                Gson gson = new Gson();
                doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
            }
        }

        return new AdminCommMessage(
                id,
                clientId,
                userId,
                userDisplayName,
                topic,
                timestamp,
                text,
                status,
                userImgTimestamp,
                adminMessageType,
                objectId,
                updateTimestamp,
                doneMarks
        );
    }

    private static synchronized MediaMessage extractDataMessage(Cursor cursor) {
        // Reads the current row into a FILE MediaMessage with an empty preview, since the file
        // table stores none.
        String id = cursor.getString(cursor.getColumnIndex(CommMessagesTable.ID));
        String clientId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.CLIENT_ID));
        String userId = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_ID));
        String userDisplayName = cursor.getString(cursor.getColumnIndex(CommMessagesTable.USER_DISPLAY_NAME));
        String topic = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TOPIC));
        long timestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.TIMESTAMP));
        String text = cursor.getString(cursor.getColumnIndex(CommMessagesTable.TEXT));
        String src = cursor.getString(cursor.getColumnIndex(DataMessagesTable.SRC));
        MediaDownloadStatus downloadStatus = MediaDownloadStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(VideoMessagesTable.DOWNLOAD_STATUS)));
        MessageStatus status = MessageStatus.fromInteger(cursor.getInt(cursor.getColumnIndex(CommMessagesTable.STATUS)));
        long userImgTimestamp = cursor.getLong(cursor.getColumnIndex("user_img_timestamp"));
        long updateTimestamp = cursor.getLong(cursor.getColumnIndex(CommMessagesTable.UPDATE_TIMESTAMP));
        List<DoneMark> doneMarks = new ArrayList<>();
        if (!cursor.isNull(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS))) {
            String doneMarksStr = cursor.getString(cursor.getColumnIndex(CommMessagesTable.DONE_MARKS));
            if (doneMarksStr != null) {
                Gson gson = new Gson();
                doneMarks = gson.fromJson(doneMarksStr, new TypeToken<List<DoneMark>>() {}.getType());
            }
        }

        String forwardedFrom = cursor.getString(cursor.getColumnIndex(CommMessagesTable.FORWARDED));
        String quotedMessageId = cursor.isNull(cursor.getColumnIndex(CommMessagesTable.QUOTED)) ? null : cursor.getString(cursor.getColumnIndex(CommMessagesTable.QUOTED));

        // The name argument receives the message text here, as the file table has no name column.
        return new MediaMessage(
                MessageType.FILE,
                id,
                clientId,
                userId,
                userDisplayName,
                topic,
                timestamp,
                text,
                src,
                new byte[]{},
                downloadStatus,
                text,
                status,
                userImgTimestamp,
                updateTimestamp,
                doneMarks,
                forwardedFrom,
                quotedMessageId
        );
    }

    /**
     * Builds a strip of up to limit newer image or video messages, the anchor itself, and up to
     * limit older ones from the same topic, at most 2 * limit + 1 entries: limit 3 gives at most
     * 7. The method is not synchronized; each helper takes its own locks. A null anchor yields an
     * empty list.
     */
    public List<CommMessage> getMediaMessagesAroundTime(CommMessage message, int limit, boolean showBlocked) {
        if (message == null) {
            return new ArrayList<>();
        }
        List<CommMessage> messages;
        // The list comes from getMessagesWithIds as a fresh ArrayList, so appending to it is
        // allowed; it is already sorted in CommMessage's natural order.
        messages = getNewerMediaMessages(message, limit, showBlocked);
        // The anchor is appended between the two groups without re-sorting, and neither query
        // returns it because both time comparisons are strict.
        messages.add(message);
        List<CommMessage> older = getOlderMediaMessages(message, limit, showBlocked);
        if (older != null && older.size() > 0) messages.addAll(older);
        return messages;
    }

    /**
     * Image and video messages of the anchor's topic strictly older than it; DESC with LIMIT keeps
     * the limit closest ones. A message at exactly the anchor's timestamp is returned by neither
     * this query nor the newer one.
     */
    private synchronized List<CommMessage> getOlderMediaMessages(CommMessage message, int limit, boolean showBlocked) {

        if (message == null) {
            return new ArrayList<>();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(message.getTopic()));
        builder.append(" AND ");
        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" < ");
        builder.append(message.getTimestamp());
        builder.append(" AND (");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.IMAGE.getValue());
        builder.append(" OR ");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.VIDEO.getValue());
        builder.append(")");

        // showBlocked true keeps messages of blocked senders; otherwise the IS NULL OR != filter
        // removes them while keeping senders with no userstype row.
        if (showBlocked) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" DESC LIMIT ");
        builder.append(limit);
        builder.append(";");
        return getMessages(builder.toString());
    }

    /**
     * Image and video messages in the same topic strictly newer than the anchor. ASC with LIMIT
     * picks the ones closest to the anchor.
     */
    public synchronized List<CommMessage> getNewerMediaMessages(CommMessage message, int limit, boolean showBlocked) {
        if (message == null) {
            return new ArrayList<>();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(message.getTopic()));
        builder.append(" AND ");
        builder.append(CommMessagesTable.TIMESTAMP);
        // Strictly greater, so the anchor and any message sharing its timestamp stay out of the
        // newer group.
        builder.append(" > ");
        builder.append(message.getTimestamp());
        builder.append(" AND (");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.IMAGE.getValue());
        builder.append(" OR ");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.VIDEO.getValue());
        builder.append(")");

        // Same blocked-sender switch as the older query, so both halves of the strip apply one
        // rule.
        if (showBlocked) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" ASC LIMIT ");
        builder.append(limit);
        builder.append(";");
        return getMessages(builder.toString());
    }

    /**
     * Image-only strip around the anchor: older images reversed, the anchor, then newer images
     * reversed. Each group arrives sorted in CommMessage's natural order and Collections.reverse
     * flips it, so changing that order changes this strip as well. Static and not synchronized;
     * the helpers take the class lock.
     */
    public static List<CommMessage> getImageMessagesAroundTime(CommMessage message, int limit, boolean showBlocked) {
        if (message == null) {
            return new ArrayList<>();
        }
        List<CommMessage> messages;
        messages = getOlderImageMessages(message, limit, showBlocked);
        if (messages.size() > 0) Collections.reverse(messages);
        messages.add(message);
        List<CommMessage> newer = getNewerImageMessages(message, limit, showBlocked);
        if (newer != null && newer.size() > 0) {
            Collections.reverse(newer);
            messages.addAll(newer);
        }
        return messages;
    }

    /**
     * Images only, strictly older than the anchor in its topic, with DESC LIMIT keeping the limit
     * closest ones.
     */
    public static synchronized List<CommMessage> getOlderImageMessages(CommMessage message, int limit, boolean showBlocked) {

        if (message == null) {
            return new ArrayList<>();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(message.getTopic()));
        builder.append(" AND ");
        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" < ");
        builder.append(message.getTimestamp());
        builder.append(" AND ");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.IMAGE.getValue());

        if (showBlocked) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" DESC LIMIT ");
        builder.append(limit);
        builder.append(";");
        return getMessages(builder.toString());
    }

    /**
     * Images only, strictly newer than the anchor in its topic, with ASC LIMIT keeping the limit
     * closest ones.
     */
    public static synchronized List<CommMessage> getNewerImageMessages(CommMessage message, int limit, boolean showBlocked) {
        if (message == null) {
            return new ArrayList<>();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("SELECT ");
        builder.append(CommMessagesTable.ID);
        builder.append(" FROM ");
        builder.append(CommMessagesTable.TABLE_NAME);

        builder.append(" LEFT OUTER JOIN ");
        builder.append("users");
        builder.append(" ON (");
        builder.append(CommMessagesTable.USER_ID);
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" LEFT OUTER JOIN ");
        builder.append("userstype");
        builder.append(" ON (");
        builder.append("userstype_id");
        builder.append(" = ");
        builder.append("user_id");
        builder.append(")");

        builder.append(" WHERE ");
        builder.append(CommMessagesTable.TOPIC);
        builder.append(" = ");
        builder.append(quote(message.getTopic()));
        builder.append(" AND ");
        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" > ");
        builder.append(message.getTimestamp());
        builder.append(" AND ");
        builder.append(CommMessagesTable.TYPE);
        builder.append(" = ");
        builder.append(MessageType.IMAGE.getValue());

        if (showBlocked) {
            builder.append(" ORDER BY ");
        } else {
            builder.append(" AND (");
            builder.append("userstype_type");
            builder.append(" IS NULL OR ");
            builder.append("userstype_type");
            builder.append(" != ");
            builder.append(UserType.BLOCKED.getValue());
            builder.append(")");
            builder.append(" ORDER BY ");
        }

        builder.append(CommMessagesTable.TIMESTAMP);
        builder.append(" ASC LIMIT ");
        builder.append(limit);
        builder.append(";");
        return getMessages(builder.toString());
    }

    //endregion

    private static String quote(Object value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

}
