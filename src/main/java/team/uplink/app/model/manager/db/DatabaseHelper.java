/*
 * Opens and maintains the app's single SQLite database. One shared helper opens a writable
 * connection in its constructor and keeps it for the life of the process; the same package reaches
 * that connection through getDb. On first open, onCreate builds every table and index at the
 * current version. Older databases go through onUpgrade, where a fall-through switch applies each
 * schema step after the stored version. onConfigure turns on foreign keys before either path runs,
 * and existsColumnInTable lets most upgrade steps skip columns that are already present.
 */
package team.uplink.app.model.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.messages.UserMessagesManager;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The one shared instance. getInstance creates it lazily, and nothing in this class clears or
	 * replaces it afterwards.
	 */
	private static DatabaseHelper mDbHelper;

	private static final String DATABASE_NAME = "uplink.sqlite";
	/**
	 * Android compares this with the version stored in the file and calls onUpgrade with the
	 * stored value when that value is lower. The switch in onUpgrade ends at case 20, so raising
	 * this number needs a new case after 20 and the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 21;
	/**
	 * Opened once in the constructor and returned unchanged by getDb, so every caller in the
	 * package shares this one connection.
	 */
	private final SQLiteDatabase mDb;

	private DatabaseHelper( Context context ) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
		// getWritableDatabase opens or creates the file and runs onConfigure and then onCreate or
		// onUpgrade before it returns. If it throws, the constructor fails and mDbHelper stays
		// null, so the next getInstance call tries again.
		mDb = getWritableDatabase();
	}

	/**
	 * The lazy check is synchronized, so threads that call this at the same time share one
	 * helper.
	 */
	public static synchronized DatabaseHelper getInstance() {

		// The first call does the whole open on the calling thread, including any table creation
		// or upgrade steps, so it can take longer than later calls.
		if ( mDbHelper == null ) {
			mDbHelper = new DatabaseHelper( MyApplication.getContext() );
		}
		return mDbHelper;
	}


	@Override
	public void onConfigure( SQLiteDatabase db ) {
		// SQLite leaves foreign keys off for each connection by default. Without this call, the ON
		// DELETE CASCADE clauses on the message detail tables would not remove detail rows when
		// their comm_msg row is deleted.
		db.setForeignKeyConstraintsEnabled( true );
	}

	/**
	 * Runs only when no database file exists yet. It must produce the same schema that onUpgrade
	 * reaches from any older version, so a new column or table belongs both here and in a new
	 * upgrade case.
	 */
	@Override
	public void onCreate( SQLiteDatabase db ) {

		//Database objects create
		db.execSQL( "create table tags (" +
				    "tags_id text primary key, " +//0
				    "tags_name text not null, " +//1
				    "tags_parent text, " +//2
						"tags_tag_type integer);" );//3


		// The primary key is the only column, so each tag id can be stored at most once.
		db.execSQL( "create table my_tags (" +
				    "my_tags_tag_id text, " +//0
				    "PRIMARY KEY (" +
				    "my_tags_tag_id));" );

		// The key covers both columns, so a tag can be linked to many topics and a topic to many
		// tags, but each pair appears only once.
		db.execSQL( "create table tags_matching (" +
				    "tags_machting_tag_id text not null, " +//0
				    "tags_machting_topic text not null, " +//1
				    "PRIMARY KEY (" +
				    "tags_machting_topic," +
				    "tags_machting_tag_id));" );

		db.execSQL( "create table users (" +
				    "user_id text primary key, " + //0
				    "user_display_name text, " +//1
				    "user_position text, " +//2
				    "user_department integer, " +//3
				    "user_site integer, " +//4
				    "user_img_timestamp integer, " +//5
				    "user_role integer, " +//6
				    "user_forename text, " +//7
				    "user_surname text, " +//8
						"user_custom_fields text, " +//9
						"user_state integer" +//10
						");" );
		// With the composite key, one id can hold several types, while each (type, id) pair stays
		// unique.
		db.execSQL( "create table userstype (" +
				    "userstype_id text not null, " +//0
				    "userstype_type integer not null, " +//1
				    "PRIMARY KEY (" +
				    "userstype_type," +
				    "userstype_id));" );
		// The primary key index starts with userstype_type, so it cannot serve lookups by
		// userstype_id alone. This separate index covers those lookups.
		db.execSQL( "CREATE INDEX ut_id_idx ON userstype (userstype_id);" );

		db.execSQL( "create table groups (" +
				    "group_topic text primary key, " +//0
				    "group_title text, " +//1
				    "group_owner text, " +//2
				    "group_lm_timestamp integer, " +//3
				    "group_last_message text, " +//4
				    "group_last_message_username text, " +//5
				    "group_msg_count integer, " +//6
				    "group_type integer, " +//7
				    "group_tag text, " +//8
				    "group_img_timestamp integer, " +//9
				    "group_pg_id text, " + //10
						"group_fixed_members text, " +//11
						"group_muted integer, " +//12
						"group_custom_fields text" +//13
						");" );
		db.execSQL( "create table group_last_visited (" +
				    "glv_topic text primary key, " +//0
				    "glv_last_visited integer not null" +//1
				    ");" );
		// The key starts with gu_user_id, which makes this index good for finding the groups of a
		// user.
		db.execSQL( "create table gu_matching (" +
				    "gu_group_topic text not null, " +//0
				    "gu_user_id text not null, " +//1
				    "PRIMARY KEY (" +
				    "gu_user_id," +
				    "gu_group_topic" +
				    "));" );
		// Covers the opposite lookup, the members of a group by topic, which the primary key index
		// cannot serve because it starts with the user id.
		db.execSQL( "CREATE INDEX gu_topic_idx ON gu_matching (gu_group_topic);" );
		db.execSQL( "create table peer_groups_details (" +
				    "pgd_topic text primary key, " + //0
				    "pgd_id text not null, " +//1
				    "pgd_lm_timestamp integer, " +//2
				    "pgd_last_message text, " +//3
				    "pgd_last_message_username text, " +//4
				    "pgd_msg_count integer, " +//5
				    "pgd_owner text not null" +//6
				    ");" );
		// Both indexes speed up searches by pgd_id and by owner. The primary key already covers
		// searches by topic.
		db.execSQL( "CREATE INDEX pgd_id_idx ON peer_groups_details (pgd_id);" );
		db.execSQL( "CREATE INDEX pgd_owner_idx ON peer_groups_details (pgd_owner);" );

		db.execSQL( "create table comm_msg (" +
				    "comm_msg_id text primary key, " +//0
				    "comm_msg_client_id text, " +//1
				    "comm_msg_user_id text, " + //2
				    "comm_msg_user_display_name text, " +//3
				    "comm_msg_topic text, " +//4
				    "comm_msg_timestamp integer, " +//5
				    "comm_msg_type integer, " +//6
				    "comm_msg_text text, " +//7
				    "comm_msg_status integer, " +//8
				    "comm_msg_update_timestamp integer, " +//9
				    "comm_msg_done_marks text, " +//10
						"comm_msg_forwarded text, " +//11
						"comm_msg_quoted text" +//12
						");" );

		// This table and the detail tables after it are each keyed by the id of a comm_msg row, so
		// a message has at most one detail row per table, and that row is removed along with the
		// message.
		db.execSQL( "create table text_messages (" +
				    "text_message_message text, " +//0
				    "text_message_message_id text, " +//1
				    "PRIMARY KEY (" +
				    "text_message_message_id), " +
				    "FOREIGN KEY(text_message_message_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );" );

		db.execSQL( "create table image_messages (" +
				    "image_message_message text, " +//0
				    "image_message_src integer, " +//1
				    "image_message_preview blob, " +//2
				    "image_message_msg_id text, " +//3
				    "image_message_download_status integer, " +//4
				    "image_message_name text, " +//5
				    "PRIMARY KEY (" +
				    "image_message_msg_id), " +
				    "FOREIGN KEY(image_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );" );

		db.execSQL( "create table video_messages (" +
				    "video_message_message text, " +//0
				    "video_message_src integer, " +//1
				    "video_message_preview blob, " +//2
				    "video_message_msg_id text, " +//3
				    "video_message__download_status integer, " +//4
				    "video_message__name text, " +//5
				    "PRIMARY KEY (" +
				    "video_message_msg_id), " +
				    "FOREIGN KEY(video_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );" );

		// Rows are keyed and linked to comm_msg through the video_message_msg_id column as
		// declared here.
		db.execSQL( "create table data_messages (" +
				    "data_message_message text, " +//0
				    "data_message_src integer, " +//1
				    "video_message_msg_id text, " +//2
				    "video_message__download_status integer, " +//3
				    "PRIMARY KEY (" +
				    "video_message_msg_id), " +
				    "FOREIGN KEY(video_message_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );" );

		db.execSQL( "create table a_c_messages (" +
				    "a_c_m_message text, " +//0
				    "a_c_m_msg_id text, " +//1
				    "a_c_m_msg_type integer, " +//2
				    "a_c_m_object_id text, " +//3
				    "PRIMARY KEY (" +
				    "a_c_m_msg_id), " +
				    "FOREIGN KEY(a_c_m_msg_id) REFERENCES comm_msg(comm_msg_id) ON DELETE CASCADE );" );


		// One row per topic, timestamp and client id combination. A repeat of the same triple
		// breaks the key.
		db.execSQL( "create table burp_offers (" +
				    "burp_offers_topic text not null, " + //0
				    "burp_offers_timestamp integer not null, " + //1
				    "burp_offers_count integer, " + //2
				    "burp_offers_client_id text not null, " + //3
				    "burp_offers_user_id text, " + //4
				    "PRIMARY KEY (" +
				    "burp_offers_topic," +
				    "burp_offers_timestamp," +
				    "burp_offers_client_id));" );

		db.execSQL( "create table deleted_msg_ids (" +
				    "deleted_msg_ids_id text, " +//0
				    "PRIMARY KEY (" +
				    "deleted_msg_ids_id));" );

		db.execSQL( "create table message_tokens (" +
				    "message_token_message_id text primary key, " + //0
				    "message_token_id integer, " + //1
				    "message_token_status integer" + //2
				    ");" );

		db.execSQL( "create table news (" +
				    "news_topic text primary key, " +//0
				    "news_title text, " +//1
				    "news_text text, " +//2
				    "news_media_type text, " +//3
				    "news_media_src text, " +//4
				    "news_media_preview blob, " +//5
				    "news_timestamp integer, " +//6
				    "news_creator text, " + //7
				    "news_creator_name text, " + //8
				    "news_type integer, " + //9
				    "news_read_count integer, " + //10
				    "news_comments_count integer, " + //11
				    "news_likes_count integer, " + //12
				    "news_push integer, " + //13
				    "news_board_active integer, " + //14
				    "news_like integer, " + //15
				    "news_confirm_type integer, " + //16
				    "news_confirmed integer, " + //17
				    "news_sticky integer, " + //18
				    "news_media_download_status integer, " +//19
				    "news_attachments text" + //20
				    ");" );

		db.execSQL( "create table opinions (" +
				    "opinions_topic text primary key, " +//0
				    "opinions_title text, " +//1
				    "opinions_text text, " +//2
				    "opinions_poll_type text, " +//3
				    "opinions_media_type text, " +//4
				    "opinions_media_src text, " +//5
				    "opinions_media_preview blob, " +//6
				    "opinions_timestamp integer, " +//7
				    "opinions_creator text, " + //8
				    "opinions_creator_name text, " + //9
				    "opinions_comments_count integer, " + //10
				    "opinions_push integer, " + //11
				    "opinions_board_active integer" + //12
				    ");" );

		// Option ids are unique only within a topic, so the same id can appear under many topics.
		db.execSQL( "create table poll_options (" +
				    "poll_options_topic text not null, " + //0
				    "poll_options_id integer not null, " +//1
				    "poll_options_text text, " +//2
				    "poll_options_votes integer, " +//3
				    "PRIMARY KEY (" +
				    "poll_options_id," +
				    "poll_options_topic));" );

		// A topic can hold several options, but each (topic, option) pair only once.
		db.execSQL( "create table votes (" +
				    "votes_topic text not null, " + //0
				    "votes_option integer not null, " +//1
				    "PRIMARY KEY (" +
				    "votes_topic," +
				    "votes_option));" );

		db.execSQL( "create table pinboards (" +
				    "pinboards_id text primary key, " +//0
				    "pinboards_title text" +//1
				    ");" );

		db.execSQL( "create table notes (" +
				    "notes_note_id text primary key, " +//0
				    "notes_msg_id text, " +//1
				    "notes_msg_text text, " +//2
				    "notes_msg_type text, " +//3
				    "notes_timestamp integer, " +//4
				    "notes_exp_timestamp integer, " +//5
				    "notes_pinboard_id text, " +//6
				    "notes_user_id text, " +//7
				    "notes_user_display_name text" +//8
				    ");" );

		db.execSQL( "create table suggestions (" +
				    "suggestions_topic text primary key, " +//0
				    "suggestions_title text, " + //1
				    "suggestions_text text, " + //2
				    "suggestions_timestamp integer, " + //3
				    "suggestions_state text" + //4
				    ");" );

		db.execSQL( "create table applications (" +
				    "applications_topic text primary key, " +//0
				    "applications_title text, " + //1
				    "applications_text text, " + //2
				    "applications_timestamp integer, " + //3
				    "applications_creator text, " + //4
				    "applications_creator_name text, " + //5
				    "applications_state text" + //6
				    ");" );

		db.execSQL( "create table appplication_states (" +
				    "appplication_states_id text primary key, " +//0
				    "appplication_states_text text not null" + //1
				    ");" );

		db.execSQL( "create table data_last_updated (" +
				    "dlu_path text primary key, " + //0
				    "dlu_update_timestamp integer not null" + //1
				    ");" );

		// Both the type and the title are part of the key, so the same title can appear under
		// different types.
		db.execSQL( "create table custom_links (" +
				    "custom_links_type integer, " + //0
				    "custom_links_title text, " + //1
				    "custom_links_params text, " + //2
						"custom_links_tags text, " + //3
						"custom_links_id text, " + //4
						//Unique for type and title
						"primary key (" +
						"custom_links_type, " +
						"custom_links_title));" );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

		// Cases fall through so every step after oldVersion is applied
		switch ( oldVersion ) {
			case 1:
				db.execSQL( "ALTER TABLE users ADD COLUMN user_forename TEXT DEFAULT ''" );
				db.execSQL( "ALTER TABLE users ADD COLUMN user_surname TEXT DEFAULT ''" );

				// The user reload runs on the timer's own thread 500 ms after it is scheduled, so
				// the upgrade does not wait for it. The reload is skipped if the app is not in the
				// foreground when the timer fires.
				new Timer().schedule( new TimerTask() {
					@Override
					public void run() {
						if ( MyApplication.isInForeground() ) {
							UserMessagesManager.getUsers( null, null
							);
						}
					}
				}, 500 );
			case 2:
				// Adds the same two indexes that onCreate creates, so databases from before
				// version 3 match new installs.
				db.execSQL( "CREATE INDEX ut_id_idx ON userstype (userstype_id);" );
				db.execSQL( "CREATE INDEX gu_topic_idx ON gu_matching (gu_group_topic);" );
			case 3:
				// The column is checked before it is added, so the ALTER statement is skipped when
				// the groups table already has it.
				if ( !existsColumnInTable( db, "groups", "group_pg_id" ) ) {
					db.execSQL( "ALTER TABLE groups ADD COLUMN group_pg_id TEXT" );
				}
				db.execSQL( "create table peer_groups_details (" +
						    "pgd_topic text primary key, " +//0
						    "pgd_id text not null, " +//1
						    "pgd_lm_timestamp integer, " +//2
						    "pgd_last_message text, " +//3
						    "pgd_last_message_username text, " +//4
						    "pgd_msg_count integer, " +//5
						    "pgd_owner text not null" +//6
						    ");" );
				db.execSQL( "CREATE INDEX pgd_id_idx ON peer_groups_details (pgd_id);" );
				db.execSQL( "CREATE INDEX pgd_owner_idx ON peer_groups_details (pgd_owner);" );
			case 4:
				// When the switch falls through from case 3, peer_groups_details was just created
				// with all its columns. This inner check limits the ALTER block to databases that
				// start at version 4.
				if ( oldVersion == 4 ) {
					// Only the first new column is checked, so finding it is taken to mean that
					// all four columns exist.
					if ( !existsColumnInTable( db, "peer_groups_details", "pgd_lm_timestamp" ) ) {
						db.execSQL( "ALTER TABLE peer_groups_details ADD COLUMN pgd_lm_timestamp integer" );
						db.execSQL( "ALTER TABLE peer_groups_details ADD COLUMN pgd_last_message text" );
						db.execSQL( "ALTER TABLE peer_groups_details ADD COLUMN pgd_last_message_username text" );
						db.execSQL( "ALTER TABLE peer_groups_details ADD COLUMN pgd_msg_count integer" );
					}
				}
			case 5:
				// A single check covers both columns. If comm_msg_update_timestamp exists, both
				// ALTER statements are skipped.
				if ( !existsColumnInTable( db, "comm_msg", "comm_msg_update_timestamp" ) ) {
					db.execSQL( "ALTER TABLE comm_msg ADD COLUMN comm_msg_update_timestamp integer" );
					db.execSQL( "ALTER TABLE comm_msg ADD COLUMN comm_msg_done_marks text" );
				}
			case 6:
				// As above, finding group_fixed_members also skips adding group_muted.
				if ( !existsColumnInTable( db, "groups", "group_fixed_members" ) ) {
					db.execSQL( "ALTER TABLE groups ADD COLUMN group_fixed_members text" );
					db.execSQL( "ALTER TABLE groups ADD COLUMN group_muted integer" );
				}
			case 7:
				// Here each news column is checked on its own, so a table that has only some of
				// them gets just the missing ones.
				if ( !existsColumnInTable( db, "news", "news_confirm_type" ) ) {
					db.execSQL( "ALTER TABLE news ADD COLUMN news_confirm_type integer" );
				}
				if ( !existsColumnInTable( db, "news", "news_confirmed" ) ) {
					db.execSQL( "ALTER TABLE news ADD COLUMN news_confirmed integer" );
				}
				if ( !existsColumnInTable( db, "news", "news_sticky" ) ) {
					db.execSQL( "ALTER TABLE news ADD COLUMN news_sticky integer" );
				}
			case 8:
				db.execSQL( "create table applications (" +
						    "applications_topic text primary key, " +//0
						    "applications_title text, " + //1
						    "applications_text text, " + //2
						    "applications_timestamp integer, " + //3
						    "applications_creator text, " + //4
						    "applications_creator_name text, " + //5
						    "applications_state text" + //6
						    ");" );

				db.execSQL( "create table appplication_states (" +
						    "appplication_states_id text primary key, " +//0
						    "appplication_states_text text not null" + //1
						    ");" );
			// Version 9 has no step of its own. Versions 9 and 10 both start by adding
			// news_media_download_status.
			case 9:
			case 10:
				if ( !existsColumnInTable( db, "news", "news_media_download_status" ) ) {
					db.execSQL( "ALTER TABLE news ADD COLUMN news_media_download_status integer" );
				}
			case 11:
				if ( !existsColumnInTable( db, "tags", "tags_tag_type" ) ) {
					db.execSQL( "ALTER TABLE tags ADD COLUMN tags_tag_type INTEGER DEFAULT 0" );
				}
			case 12:
				db.execSQL( "create table data_last_updated (" +
						    "dlu_path text primary key, " + //0
						    "dlu_update_timestamp integer not null" + //1
						    ");" );
			case 13:
				if ( !existsColumnInTable( db, "comm_msg", "comm_msg_forwarded" ) ) {
					db.execSQL( "ALTER TABLE comm_msg ADD COLUMN comm_msg_forwarded text" );
				}
				if ( !existsColumnInTable( db, "groups", "group_custom_fields" ) ) {
					db.execSQL( "ALTER TABLE groups ADD COLUMN group_custom_fields text" );
				}
			case 14:
				if ( !existsColumnInTable( db, "news", "news_attachments" ) ) {
					db.execSQL( "ALTER TABLE news ADD COLUMN news_attachments text" );
				}
			case 15:
				if ( !existsColumnInTable( db, "users", "user_custom_fields" ) ) {
					db.execSQL( "ALTER TABLE users ADD COLUMN user_custom_fields text" );
				}
			case 16:
				// Databases from before version 17 get custom_links already with its tags and id
				// columns, and the checks in cases 17 and 18 then find those columns and skip the
				// ALTER statements.
				db.execSQL( "create table custom_links (" +
						    "custom_links_type integer, " + //0
						    "custom_links_title text, " + //1
						    "custom_links_params text, " + //2
						    "custom_links_tags text, " + //3
						    "custom_links_id text, " + //4
						    "primary key (" +
						    "custom_links_type, " +
						    "custom_links_title));" );
			case 17:
				if ( !existsColumnInTable( db, "custom_links", "custom_links_tags" ) ) {
					db.execSQL( "ALTER TABLE custom_links ADD COLUMN custom_links_tags text" );
				}
			case 18:
				if ( !existsColumnInTable( db, "custom_links", "custom_links_id" ) ) {
					db.execSQL( "ALTER TABLE custom_links ADD COLUMN custom_links_id text" );
				}
			case 19:
				// SQLite's ALTER TABLE cannot change a table's primary key. The table is therefore
				// renamed, created again with the composite key, filled from the renamed copy and
				// then dropped. If the old table holds duplicate (topic, option) pairs, they
				// conflict with the new key and the INSERT fails.
				db.execSQL( "ALTER TABLE votes RENAME TO votesTemp" );
				db.execSQL( "create table votes (" +
						    "votes_topic text not null, " + //0
						    "votes_option integer not null, " +//1
						    "PRIMARY KEY (" +
						    "votes_topic," +
						    "votes_option));" );
				// Only the two listed columns are copied into the new table.
				db.execSQL( "INSERT INTO votes (votes_topic, votes_option) SELECT votes_topic, votes_option FROM votesTemp" );
				db.execSQL( "DROP TABLE votesTemp" );
			// This is the last step and brings the database to version 21. Each column is checked
			// separately, so comm_msg and users are each updated only where needed.
			case 20:
				if ( !existsColumnInTable( db, "comm_msg", "comm_msg_quoted" ) ) {
					db.execSQL( "ALTER TABLE comm_msg ADD COLUMN comm_msg_quoted text" );
				}
				if ( !existsColumnInTable( db, "users", "user_state" ) ) {
					db.execSQL( "ALTER TABLE users ADD COLUMN user_state integer" );
				}
		}

	}

	/**
	 * Package-private. It returns the connection opened in the constructor, so calling it never
	 * opens a new one.
	 */
	SQLiteDatabase getDb() {
		return mDb;
	}

	/**
	 * Returns true when the named column is in the table's result set. Example: for "news" and
	 * "news_sticky" on an upgraded table, getColumnIndex gives an index of 0 or more, so the
	 * result is true. Any exception gives false, which includes a table that does not exist, so a
	 * missing table reads the same as a missing column. The table name is joined into the SQL as
	 * it is, and every caller in this class passes a constant.
	 */
	private boolean existsColumnInTable( SQLiteDatabase inDatabase, String inTable, String columnToCheck ) {
		Cursor mCursor = null;
		try {
			// Query no rows, only the column layout is needed
			mCursor = inDatabase.rawQuery( "SELECT * FROM " + inTable + " LIMIT 0", null );

			// getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1
			return mCursor.getColumnIndex( columnToCheck ) != -1;

		} catch ( Exception Exp ) {
			// Should return false in case of an Exception
			return false;
		} finally {
			// Runs on both the return path and the exception path, so the cursor is closed in
			// every case where rawQuery returned one.
			if ( mCursor != null ) {
				mCursor.close();
			}
		}
	}
}
