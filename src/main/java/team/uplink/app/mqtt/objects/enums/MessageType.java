package team.uplink.app.mqtt.objects.enums;

/**
 * Type of every message the app exchanges: chat message kinds, news kinds, and the request and
 * response types of the server's topics. Gson sends it by name (the "mt" key of every payload);
 * the database, intents and upload parameters use the int value. New types go at the end, so the
 * stored values of the others stay the same.
 */
public enum MessageType {
    // chat messages
    TEXT(0), IMAGE(1), VIDEO(2), FILE(3), DATA(4), ADMIN(5), TYPING(6),
    // news kinds and media the screens show
    NEWS_TEXT(7), NEWS_PDF(8), NEWS_LINK(9), ATTACHMENT(10), USER_IMAGE(11), GROUP_IMAGE(12),
    // login, users and configuration
    CONNECT(13), TOKEN(14), CHANGE_PASSWORD(15), USERS(16), USER_PROFILE(17), USER_CONFIG(18),
    REPORT_USER(19), ALL_TAGS(20), MY_TAGS(21),
    // groups and chat messages
    GROUPS(22), ADMIN_PEER_GROUPS(23), CHAT_ALLOCATOR(24), MESSAGES_ACROSS_PEER(25),
    MESSAGE_BROADCAST(26), MESSAGE_UPDATED(27), MESSAGE_DELETED(28), MESSAGES_DELETED(29),
    MESSAGE_GET(30), MESSAGE_FORWARDED(31),
    // news
    GET_NEWS(32), SPECIFIC_NEWS(33), QUERY_NEWS(34), NEWS_UPDATE(35), NEWS_DELETE(36), NEWS_READ(37),
    NEWS_LIKE(38), NEWS_LIKES(39), NEWS_CONFIRM(40), NEWS_CONFIRMED(41), NEWS_EAVESDROPPER(42),
    // opinions
    OPINION(43), OPINIONS(44), MY_OPINIONS(45), SPECIFIC_OPINIONS(46), QUERY_OPINIONS(47),
    OPINION_DELETE(48), OPINION_VOTE(49), ALREADY_VOTED(50), OPINION_RESULTS(51),
    OPINION_EAVESDROPPER(52),
    // pinboards, suggestions, forms, applications, data
    MY_PINBOARDS(53), CREATE_NOTE(54), CREATE_SUGGESTION(55), MY_SUGGESTIONS(56),
    UPDATE_FORM_REQUEST(57), APPLICATIONS(58), GET_APPLICATION_STATES(59), UPDATE_APPLICATION(60),
    UPDATE_APPLICATION_STATE(61), CREATE_DATA(62),
    // company
    BROKER_SECRET(63),
    // groups
    CREATE_GROUP(64),
    // forms, notes, profile
    MY_FORMS(65), ALL_FORMS(66), MY_FORM_REQUESTS(67), ALL_FORM_REQUESTS(68), CREATE_FORM_REQUEST(69),
    GET_NOTES(70), UPDATE_USER_PROFILE(71),
    // applications pushed by the server
    APPLICATION_CREATED(72), APPLICATION_DELETED(73);

    private final int mValue;

    MessageType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * The int value as text, the form upload requests carry in their "t" parameter.
     */
    public static String getValue(MessageType type) {
        return String.valueOf(type.mValue);
    }

    /**
     * Unknown values give null.
     */
    public static MessageType fromInteger(int value) {
        for (MessageType type : values()) {
            if (type.mValue == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * Reads a type by its name, as push notifications carry it. Null or an unknown name gives null.
     */
    public static MessageType fromString(String name) {
        for (MessageType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
