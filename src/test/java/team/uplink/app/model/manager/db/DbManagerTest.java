/*
 * Exercises the app's SQLite layer under Robolectric. Each test inserts users, groups, news,
 * opinions, chat messages or rows of every data kind through DbManager, DbChatsManager,
 * DbTagsManager and DbApplicationsManager. It then reads them back through the query methods and
 * checks their contents, sort order and filtering. setUp clears the static helper and manager
 * singletons, so each test opens the fresh database of its own app, and inserts four tags that the
 * fixtures refer to; tearDown closes the helper. Small builders create the fixtures, and the id
 * helpers turn results into lists of ids so that whole orders compare in one assertion.
 */
package team.uplink.app.model.manager.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.DoneMark;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.MessageToken;
import team.uplink.app.model.objects.MultipleChoiceOpinion;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.CustomLinkType;
import team.uplink.app.model.objects.enums.NewsConfirmationType;
import team.uplink.app.model.objects.enums.PollType;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.objects.enums.UserType;
import team.uplink.app.mqtt.objects.enums.AdminMessageType;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MediaDownloadStatus;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.messages.communication.AdminCommMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.communication.MediaMessage;
import team.uplink.app.mqtt.objects.messages.communication.TextMessage;

/**
 * The local database layer (DatabaseHelper's schema, DbManager, DbChatsManager, DbTagsManager,
 * DbApplicationsManager) on Robolectric's SQLite.
 */
@RunWith(RobolectricTestRunner.class)
public class DbManagerTest {

    /**
     * Tags inserted in every setUp; users, groups, news and opinions refer to them, and their
     * names are what the read-back and search checks see.
     */
    private static final Tag WARD = new Tag("d1", "Ward", null, TagType.DEPARTMENT);
    private static final Tag CLINIC = new Tag("s1", "Clinic", null, TagType.SITE);
    private static final Tag KITCHEN = new Tag("t1", "Kitchen", null, TagType.SELECTABLE);
    private static final Tag BAR = new Tag("t2", "Bar", null, TagType.SELECTABLE);

    private DbManager mDb;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a new app and data folder but keeps static fields, so the
        // singletons holding the previous test's database are dropped.
        clearStatic(DatabaseHelper.class, "mDbHelper");
        clearStatic(DbManager.class, "mDbManager");
        // getInstance, called after the reset, builds a new manager over the new database.
        mDb = DbManager.getInstance();
        DbTagsManager.insertTags(Arrays.asList(WARD, CLINIC, KITCHEN, BAR));
    }

    @After
    public void tearDown() {
        // Closes the database this test opened through the helper.
        DatabaseHelper.getInstance().close();
    }

    @Test
    public void usersComeBackWithDepartmentSiteTypeAndFilters() {
        mDb.insertUsers(Arrays.asList(
                user("u1", "Anna", "Berg", WARD, CLINIC, UserRole.USER),
                user("u2", "Carl", "Adler", null, null, UserRole.ADMIN),
                user("u3", "Eva", "Zorn", WARD, null, UserRole.USER)));
        // Overrides u3's type after insertion; the type filters below depend on it.
        mDb.insertUserType("u3", UserType.BLOCKED);

        User anna = mDb.getUser("u1");
        assertEquals("Anna Berg", anna.getName());
        assertEquals("Ward", anna.getDepartment().getName());
        assertEquals(TagType.SITE, anna.getSite().getTagType());
        assertEquals(UserType.USER, anna.getType());
        assertEquals(UserState.AVAILABLE, anna.getState());
        assertNull(mDb.getUser("u2").getDepartment());
        assertEquals(UserType.BLOCKED, mDb.getUser("u3").getType());
        assertNull(mDb.getUser("nobody"));

        // sorted by surname
        assertEquals(Arrays.asList("u2", "u1", "u3"), userIds(mDb.getUsers()));
        // getUsers(UserType.USER) drops the blocked u3 but keeps the admin u2, so type and role
        // are filtered separately.
        assertEquals(Arrays.asList("u2", "u1"), userIds(mDb.getUsers(UserType.USER)));
        assertEquals(Collections.singletonList("u3"), userIds(mDb.getUsers(UserType.BLOCKED)));
        assertEquals(Collections.singletonList("u2"), userIds(mDb.getUsers(UserRole.ADMIN)));
        // Unknown ids are skipped, and the result follows surname order rather than the order
        // asked for: u1 (Berg) comes before u3 (Zorn).
        assertEquals(Arrays.asList("u1", "u3"), userIds(mDb.getUsers(Arrays.asList("u3", "u1", "nobody"))));

        // search over name, position, department and site names
        assertEquals(Collections.singletonList("u1"), userIds(mDb.queryUsers(UserRole.USER, "ann")));
        // The search is not case-sensitive, and "ward" matches the department of both u1 and u3;
        // u3 comes back although blocked, so this search filters by role and not by type.
        assertEquals(Arrays.asList("u1", "u3"), userIds(mDb.queryUsers(UserRole.USER, "ward")));
        assertEquals(Collections.singletonList("u1"), userIds(mDb.queryUsers(null, "clinic")));

        mDb.deleteUser("u1");
        assertNull(mDb.getUser("u1"));
    }

    @Test
    public void groupsComeBackWithMembersAndTag() {
        User anna = user("u1", "Anna", "Berg", WARD, null, UserRole.USER);
        User carl = user("u2", "Carl", "Adler", null, null, UserRole.USER);
        mDb.insertUsers(Arrays.asList(anna, carl));
        // The tag group holds both users and is muted; the user group has only u2 as member and no
        // tag.
        Group kitchen = new Group("t/g/1", "Kitchen team", Arrays.asList(anna, carl), "u1", GroupType.TAG, KITCHEN,
                "Hello", "Anna", 200L, 3, 0L, null, true, new JsonObject());
        Group chat = new Group("t/g/2", "Anna and Carl", Collections.singletonList(carl), "u2", GroupType.USER, null,
                0L, null, false, new JsonObject());
        mDb.insertGroups(Arrays.asList(kitchen, chat));
        // Memberships are stored through their own call, after the groups themselves.
        mDb.insertGroupsUsersAssoc(Arrays.asList(kitchen, chat));

        Group stored = mDb.getGroup("t/g/1");
        assertEquals("Kitchen team", stored.getTitle());
        assertEquals("Kitchen", stored.getTag().getName());
        assertTrue(stored.isMuted());
        // Members come back in surname order: Adler (u2) before Berg (u1).
        assertEquals(Arrays.asList("u2", "u1"), userIds(stored.getMembers()));
        assertNull(mDb.getGroup("t/g/2").getTag());
        assertNull(mDb.getGroup("t/g/3"));

        assertEquals(Collections.singletonList("t/g/1"), groupTopics(mDb.getGroups(GroupType.TAG)));
        assertEquals(Collections.singletonList("t/g/1"), groupTopics(mDb.getGroupsWithTag("t1")));
        assertEquals(3, mDb.getGroupNotificationSum());

        mDb.deleteGroupUsersAssoc("t/g/1", Collections.singletonList("u2"));
        assertEquals(Collections.singletonList("u1"), userIds(mDb.getGroup("t/g/1").getMembers()));
        // After the group is deleted, no gu_matching row for its topic may remain, as the count
        // below checks.
        mDb.deleteGroup("t/g/1", true);
        assertNull(mDb.getGroup("t/g/1"));
        assertEquals(0, count("gu_matching WHERE gu_group_topic = 't/g/1'"));
    }

    @Test
    public void newsAreFoundByTagAroundATime() {
        mDb.insertUsers(Collections.singletonList(user("u1", "Anna", "Berg", null, null, UserRole.ADMIN)));
        // Four news items at timestamps 100 to 400: items 1, 2 and 4 carry Kitchen (t1), items 2
        // and 3 carry Bar (t2).
        mDb.insertNews(Arrays.asList(
                news("t/n/1", 100L, KITCHEN),
                news("t/n/2", 200L, KITCHEN, BAR),
                news("t/n/3", 300L, BAR),
                news("t/n/4", 400L, KITCHEN)), true);

        News second = mDb.getNewsWithTopic("t/n/2");
        assertEquals("Title t/n/2", second.getTitle());
        // The tags come back t2 before t1, although the item was built with Kitchen first and Bar
        // second.
        assertEquals(Arrays.asList("t2", "t1"), tagIds(second.getTags()));

        // newest first, per tag
        assertEquals(Arrays.asList("t/n/4", "t/n/2", "t/n/1"), newsTopics(mDb.getNewsFromTag("t1")));
        // With time 300 only older items are returned, t/n/2 (200) and t/n/1 (100); the 0 argument
        // does not empty the list.
        assertEquals(Arrays.asList("t/n/2", "t/n/1"), newsTopics(mDb.getNewsFromTag("t1", 300L, 0)));
        // Older than 400 with a limit of 2 gives t/n/2 and t/n/1, because t/n/3 carries only t2.
        assertEquals(Arrays.asList("t/n/2", "t/n/1"), newsTopics(mDb.getOlderNews("t1", 400L, 2)));
        // Newer is strict: with 200, the item at 200 is itself excluded, leaving t/n/4 for t1 and
        // t/n/3 for t2.
        assertEquals(Collections.singletonList("t/n/4"), newsTopics(mDb.getNewerNews("t1", 200L, 5)));
        assertEquals(Collections.singletonList("t/n/3"), newsTopics(mDb.getNewerNews("t2", 200L, 5)));
        // without a tag, the news of every tag count
        assertEquals(Collections.singletonList("t/n/1"), newsTopics(mDb.getOlderNews(null, 200L, 5)));
        assertEquals(Arrays.asList("t/n/4", "t/n/3"), newsTopics(mDb.getNewerNews(null, 200L, 5)));
        assertEquals(Arrays.asList("t/n/4", "t/n/3", "t/n/2", "t/n/1"),
                mDb.getNewsTopicsAroundTime(null, "t/n/2", 200L));
        assertEquals(Arrays.asList("t/n/4", "t/n/2", "t/n/1"), newsTopics(mDb.getNewsAroundTime("t1", second, 200L)));
        // Results come back newest first, whatever the order of the requested topics.
        assertEquals(Arrays.asList("t/n/4", "t/n/3"), newsTopics(mDb.getNews(Arrays.asList("t/n/3", "t/n/4"))));

        mDb.deleteNews("t/n/2");
        assertNull(mDb.getNewsWithTopic("t/n/2"));
        // After t/n/2 is deleted, t1 still holds t/n/4 and t/n/1.
        assertEquals(Arrays.asList("t/n/4", "t/n/1"), newsTopics(mDb.getNewsFromTag("t1")));
    }

    @Test
    public void opinionsComeBackWithPollOptionsAndVotes() {
        // The yes/no poll stores vote 1 among two options; the multiple-choice poll stores votes 0
        // and 2 among three options.
        List<PollOption> options = Arrays.asList(new PollOption(0, "Yes", 4), new PollOption(1, "No", 1));
        mDb.insertOpinion(new Opinion("t/o/1", "Lunch?", "Pizza", PollType.YES_NO, Collections.singletonList(KITCHEN),
                null, options, "u1", "Anna", 100L, 0, false, true, 0L, 1, MediaDownloadStatus.NOT_DOWNLOADED));
        mDb.insertOpinion(new MultipleChoiceOpinion("t/o/2", "Which days?", "", PollType.MULTIPLE_CHOICE,
                Collections.singletonList(BAR), null,
                Arrays.asList(new PollOption(0, "Mon", 2), new PollOption(1, "Tue", 0), new PollOption(2, "Wed", 5)),
                "u1", "Anna", 200L, 0, false, true, 0L, new ArrayList<>(Arrays.asList(0, 2)),
                MediaDownloadStatus.NOT_DOWNLOADED));

        Opinion single = (Opinion) mDb.getOpinionWithTopic("t/o/1");
        assertEquals(1, single.getVote());
        assertEquals(Arrays.asList("Yes", "No"), optionTexts(single.getPollOptions()));
        assertEquals(Collections.singletonList("t1"), tagIds(single.getTags()));
        MultipleChoiceOpinion multiple = (MultipleChoiceOpinion) mDb.getOpinionWithTopic("t/o/2");
        assertEquals(Arrays.asList(0, 2), multiple.getVote());
        assertEquals(3, multiple.getPollOptions().size());

        // the votes of a multiple-choice opinion are folded into one item
        List<BaseOpinion> all = mDb.getOpinions(1000L);
        // Two items for two opinions, newest first: t/o/2 at 200 with its two votes as one list,
        // then t/o/1 at 100.
        assertEquals(2, all.size());
        assertEquals(Arrays.asList(0, 2), ((MultipleChoiceOpinion) all.get(0)).getVote());
        assertEquals(1, ((Opinion) all.get(1)).getVote());
        assertEquals(Collections.singletonList("t/o/2"), opinionTopics(mDb.getOpinionsFromTag("t2")));

        // New poll results replace the stored vote counts, so Yes goes from 4 to 5.
        mDb.insertPollOptions(Collections.singletonList(new OpinionResult("t/o/1",
                Arrays.asList(new PollOption(0, "Yes", 5), new PollOption(1, "No", 2)))));
        assertEquals(5, mDb.getOpinionWithTopic("t/o/1").getPollOptions().get(0).getVotes());
        // A topic with no stored opinion is left out of the map, and getVote answers -1 for it.
        HashMap<String, Integer> votes = mDb.getVotesFromTopics(Arrays.asList("t/o/1", "t/o/3"));
        assertEquals(Collections.singletonMap("t/o/1", 1), votes);
        assertEquals(-1, mDb.getVote("t/o/3"));
        // The search matches the option text "Tue", which only t/o/2 contains.
        assertEquals(Collections.singletonList("t/o/2"), opinionTopics(mDb.queryOpinions("Tue")));

        mDb.deleteOpinion("t/o/1");
        assertNull(mDb.getOpinionWithTopic("t/o/1"));
    }

    @Test
    public void chatMessagesOfEachKindComeBackWithDoneMarks() {
        mDb.insertUsers(Arrays.asList(user("u1", "Anna", "Berg", null, null, UserRole.USER),
                user("u2", "Carl", "Adler", null, null, UserRole.USER)));
        // Done marks are stored u2 then u1 and are read back in that order.
        List<DoneMark> marks = Arrays.asList(new DoneMark("u2", 150L), new DoneMark("u1", 160L));
        DbChatsManager.insertMessages(Arrays.asList(
                new TextMessage("m1", "c1", "u1", "Anna", "t/g/1", 100L, "Hi", MessageStatus.DELIVERED, 0L,
                        0L, marks, null, null),
                media(MessageType.IMAGE, "m2", 200L),
                media(MessageType.VIDEO, "m3", 300L),
                media(MessageType.FILE, "m4", 400L),
                new AdminCommMessage("m5", "c1", "u1", "Anna", "t/g/1", 500L, "Carl joined", MessageStatus.DELIVERED,
                        0L, AdminMessageType.USER_ADDED, "u2", 0L, null),
                new TextMessage("m6", "c2", "u2", "Carl", "t/g/1", 600L, "Me too", null, 0L, null, "m1")));

        // All messages of the topic come back newest first, from m6 at 600 down to m1 at 100.
        List<CommMessage> messages = DbChatsManager.getMessagesFromTopic("t/g/1", 0);
        assertEquals(Arrays.asList("m6", "m5", "m4", "m3", "m2", "m1"), messageIds(messages));
        CommMessage text = DbChatsManager.getMessage("m1");
        assertTrue(text instanceof TextMessage);
        assertEquals("Hi", text.getText());
        assertEquals(2, text.getDoneMarks().size());
        assertEquals("u2", text.getDoneMarks().get(0).getUserId());
        assertEquals(160L, text.getDoneMarks().get(1).getTimestamp());
        assertEquals("m1", DbChatsManager.getMessage("m6").getQuotedMessageId());
        // m6 was built with a null status and is read back as DELIVERED.
        assertEquals(MessageStatus.DELIVERED, DbChatsManager.getMessage("m6").getStatus());
        MediaMessage image = (MediaMessage) DbChatsManager.getMessage("m2");
        assertEquals(MessageType.IMAGE, image.getType());
        assertEquals("src-m2", image.getMediaSrc());
        assertEquals("name-m2", image.getMediaName());
        assertEquals(MediaDownloadStatus.DOWNLOADED, image.getDownloadStatus());
        assertEquals(MessageType.VIDEO, DbChatsManager.getMessage("m3").getType());
        assertEquals("src-m4", ((MediaMessage) DbChatsManager.getMessage("m4")).getMediaSrc());
        AdminCommMessage admin = (AdminCommMessage) DbChatsManager.getMessage("m5");
        assertEquals(AdminMessageType.USER_ADDED, admin.getAdminMessageType());
        assertEquals("u2", admin.getObjectId());

        // paging back from a timestamp, and the blocked user's messages hidden
        assertEquals(Arrays.asList("m3", "m2"), messageIds(DbChatsManager.getMessages("t/g/1", 400L, 2)));
        // The page above, going back from 400 by 2, gave m3 and m2, so the message at 400 is
        // excluded. Blocking u2 hides only m6, which u2 sent; m5 stays, since u1 sent it and it
        // only names u2 as its object.
        mDb.insertUserType("u2", UserType.BLOCKED);
        assertEquals(Arrays.asList("m5", "m4", "m3", "m2", "m1"),
                messageIds(DbChatsManager.getMessagesFromTopic("t/g/1", 0)));
        // With true as the third argument all six messages come back, including the blocked
        // user's.
        assertEquals(6, DbChatsManager.getMessagesFromTopic("t/g/1", 0, true).size());

        // done marks change through an update; deleting the topic removes the detail rows too
        text.getDoneMarks().add(new DoneMark("u3", 170L));
        // updateMessage stores the done marks of the given object, so the added third mark is read
        // back.
        DbChatsManager.updateMessage(text);
        assertEquals(3, DbChatsManager.getMessage("m1").getDoneMarks().size());
        DbChatsManager.deleteMessages("t/g/1");
        assertEquals(0, mDb.getGroupMessagesCount("t/g/1"));
        // All messages were in t/g/1, so each of the five per-kind detail tables must now be
        // empty.
        assertEquals(0, count("text_messages") + count("image_messages") + count("video_messages")
                + count("data_messages") + count("a_c_messages"));
    }

    @Test
    public void deleteAllDataTablesEmptiesEveryDataTable() {
        // Every data table is filled first, some through manager methods and the rest by raw SQL,
        // so that the check below can require a row in each.
        DbTagsManager.insertMyTags(Collections.singletonList("t1"));
        assertEquals(Collections.singletonList("t1"), tagIds(DbTagsManager.getMyTags(false)));
        User anna = user("u1", "Anna", "Berg", WARD, null, UserRole.USER);
        mDb.insertUser(anna, UserType.BLOCKED);
        Group group = new Group("t/g/1", "Team", Collections.singletonList(anna), "u1", GroupType.TAG, KITCHEN,
                0L, null, false, new JsonObject());
        mDb.insertGroup(group);
        mDb.insertGroupUserAssoc("t/g/1", "u1");
        mDb.insertGroupLastVisited("t/g/1", 10L);
        DbChatsManager.insertMessages(Arrays.asList(
                new TextMessage("m1", "c1", "u1", "Anna", "t/g/1", 100L, "Hi", MessageStatus.DELIVERED, 0L, null, null),
                media(MessageType.IMAGE, "m2", 200L), media(MessageType.VIDEO, "m3", 300L),
                media(MessageType.FILE, "m4", 400L),
                new AdminCommMessage("m5", "c1", "u1", "Anna", "t/g/1", 500L, "x", MessageStatus.DELIVERED, 0L,
                        AdminMessageType.GROUP_CREATED, null)));
        DbChatsManager.insertMessageToken(new MessageToken("m1", -1, MessageStatus.PENDING));
        // insertBurpOffer is an instance method, hence the new DbChatsManager().
        new DbChatsManager().insertBurpOffer("t/g/1", 100L, 2, "c1", "u1");
        DbChatsManager.insertDeletedMessageId("m9");
        mDb.insertNews(news("t/n/1", 100L, KITCHEN), true);
        mDb.insertOpinion(new Opinion("t/o/1", "Lunch?", "Pizza", PollType.YES_NO, Collections.singletonList(KITCHEN),
                null, Collections.singletonList(new PollOption(0, "Yes", 1)), "u1", "Anna", 100L, 0, false, true, 0L, 0,
                MediaDownloadStatus.NOT_DOWNLOADED));
        mDb.insertPinboard(new Pinboard("p1", "Board", Collections.singletonList(KITCHEN)));
        DbApplicationsManager.insertApplicationStates(Collections.singletonList(new ApplicationState("s1", "Open")));
        DbApplicationsManager.insertApplications(Collections.singletonList(
                new Application("t/a/1", "Leave", "", 100L, "u1", "Anna", null, Collections.singletonList(KITCHEN))));
        // These tables are filled by raw SQL in this test.
        db().execSQL("INSERT INTO data_last_updated (dlu_path, dlu_update_timestamp) VALUES ('users', 1)");
        db().execSQL("INSERT INTO peer_groups_details (pgd_topic, pgd_id, pgd_owner) VALUES ('t/g/9', 'pg1', 'u1')");
        mDb.insertCustomLinks(Collections.singletonList(new CustomLink("l1", CustomLinkType.WEB, "Web", "x", null)));
        db().execSQL("INSERT INTO notes (notes_note_id) VALUES ('n1')");
        db().execSQL("INSERT INTO suggestions (suggestions_topic) VALUES ('t/s/1')");

        List<String> dataTables = new ArrayList<>();
        // Lists every table except SQLite's and Android's own bookkeeping tables and the two
        // tables that must survive the wipe.
        Cursor cursor = db().rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('android_metadata', 'sqlite_sequence', 'notes', 'suggestions')", null);
        while (cursor.moveToNext()) {
            dataTables.add(cursor.getString(0));
        }
        cursor.close();
        // Exactly 27 data tables: a table added to the schema changes this count, and it must then
        // also be filled above, or the filled check fails.
        assertEquals(27, dataTables.size());
        for (String table : dataTables) {
            assertTrue(table + " was filled", count(table) > 0);
        }

        mDb.deleteAllDataTables();

        for (String table : dataTables) {
            assertEquals(table + " is empty", 0, count(table));
        }
        // notes and suggestions are no data tables
        assertEquals(1, count("notes"));
        assertEquals(1, count("suggestions"));
        // The user's own tags count as data too and are gone after the wipe.
        assertTrue(DbTagsManager.getMyTags(false).isEmpty());
    }

    private static User user(String id, String forename, String surname, Tag department, Tag site, UserRole role) {
        // Every user gets the position "Nurse", type USER and forename plus surname as display
        // name; tests change the type afterwards through insertUserType where needed.
        return new User(id, forename + " " + surname, "Nurse", department, site, UserType.USER, 0L, role,
                forename, surname, null);
    }

    private static News news(String topic, long timestamp, Tag... tags) {
        // The title is "Title " followed by the topic, which is what the read-back check expects;
        // u1 is the author.
        return new News(topic, "Title " + topic, "Text", null, timestamp, "u1", "Anna", Arrays.asList(tags),
                MessageType.NEWS_TEXT, 0, 0, 0, false, true, 0L, NewsConfirmationType.NONE, false, false,
                MediaDownloadStatus.NOT_DOWNLOADED, null);
    }

    private static MediaMessage media(MessageType type, String id, long timestamp) {
        // Media rows are stored DOWNLOADED, with source "src-" plus the id and name "name-" plus
        // the id, all in topic t/g/1.
        return new MediaMessage(type, id, "c1", "u1", "Anna", "t/g/1", timestamp, "", "src-" + id, new byte[]{1, 2},
                MediaDownloadStatus.DOWNLOADED, "name-" + id, MessageStatus.DELIVERED, 0L, null, null);
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getDb();
    }

    /**
     * The argument is appended after FROM, so it can be a bare table or a table with a WHERE
     * clause, as in the gu_matching check; the cursor is closed in finally even when reading
     * fails.
     */
    private static int count(String tableAndCondition) {
        Cursor cursor = db().rawQuery("SELECT count(*) FROM " + tableAndCondition, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets a private static field to null by reflection, which setUp uses for the two singletons.
     */
    private static void clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Turns the results into an id list so that a whole order can be compared in one assertEquals;
     * the other helpers below do the same for their types.
     */
    private static List<String> userIds(List<User> users) {
        List<String> ids = new ArrayList<>();
        for (User u : users) ids.add(u.getId());
        return ids;
    }

    private static List<String> groupTopics(List<Group> groups) {
        List<String> topics = new ArrayList<>();
        for (Group g : groups) topics.add(g.getTopic());
        return topics;
    }

    private static List<String> tagIds(List<Tag> tags) {
        List<String> ids = new ArrayList<>();
        for (Tag t : tags) ids.add(t.getId());
        return ids;
    }

    private static List<String> newsTopics(List<News> newsList) {
        List<String> topics = new ArrayList<>();
        for (News n : newsList) topics.add(n.getTopic());
        return topics;
    }

    private static List<String> opinionTopics(List<BaseOpinion> opinions) {
        List<String> topics = new ArrayList<>();
        for (BaseOpinion o : opinions) topics.add(o.getTopic());
        return topics;
    }

    private static List<String> optionTexts(List<PollOption> options) {
        List<String> texts = new ArrayList<>();
        for (PollOption o : options) texts.add(o.getText());
        return texts;
    }

    private static List<String> messageIds(List<CommMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (CommMessage m : messages) ids.add(m.getId());
        return ids;
    }
}
