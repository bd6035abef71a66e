/*
 * Per-deployment configuration held as compile-time constants: the company name, broker host and
 * port, feature switches, and limits on passwords and media. Nested classes group related settings
 * by area, and the two Lite classes repeat the main feature and user switches. Java inlines static
 * final primitives and strings into the code that reads them, so any caller must be recompiled
 * after a value changes here. Nothing in this class is computed at runtime.
 */
package team.uplink.app.model.objects;

/**
 * Final, with only static constants; no instances are needed to read any value.
 */
public final class CompanySettings {

    public static final String COMPANY_NAME = "Wave-Park";
    public static final String BROKER_HOST_NAME = "wave-park.example";
    /**
     * 8883 is the port registered for MQTT over TLS.
     */
    public static final int BROKER_PORT_NUMBER = 8883;

    public static final String PREFIX = "team.uplink.app.eurothermen.";

    /**
     * An empty array means no profile field is excluded.
     */
    public static final String[] EXCLUDED_PROFILE_FIELDS = {};
    /**
     * These entries are plain strings with no check against any field list, so a typo fails
     * silently.
     */
    public static final String[] USER_SEARCH_FIELDS = {"n", "p", "d", "x"};

    /**
     * Code inside an if on a constant false flag can be dropped at compile time. Flipping a flag
     * therefore needs a rebuild, not just a config change.
     */
    public static final boolean APPLICATIONS_ENABLED = false;
    public static final boolean CHATS_ENABLED = true;
    public static final boolean CUSTOM_LINKS_ENABLED = true;
    public static final boolean DOCUMENTS_ENABLED = true;
    public static final boolean FORMS_ENABLED = false;
    public static final boolean NEWS_ENABLED = true;
    public static final boolean ONE_ONE_ONE_GROUPS_ENABLED = true;
    public static final boolean OPINIONS_ENABLED = true;
    public static final boolean PEER_GROUPS_ENABLED = true;
    public static final boolean PINBOARD_ENABLED = false;
    public static final boolean PRIVATE_GROUPS_ENABLED = false;
    public static final boolean SELECTABLE_TAGS_ENABLED = true;
    public static final boolean SITES_ENABLED = false;
    public static final boolean SUGGESTIONS_ENABLED = false;

    public static final boolean IS_TEST_VERSION = false;
    public static final boolean BADGE_COUNT_MUTABLE = false;

    public static final boolean PIN_ON_FOREGROUND = false;
    public static final boolean DEVICE_LOCK_MANDATORY = false;

    public static final String ADMIN_TOOL_URL = "https://wave-park.example/admin";

    public static final int MIN_PASSWORD_LENGTH = 6;

    public static final boolean MESSAGE_FORWARDING_ENABLED = true;

    public static final boolean TYPING_ENABLED = false;

    public static final int MAX_VIDEO_SIZE_MB = 150;

    /**
     * COMPANY_DIRECTORY reuses COMPANY_NAME, so renaming the company also renames this directory.
     */
    public final class Storage {
        public static final String COMPANY_DIRECTORY = COMPANY_NAME;
        public static final boolean ONLY_INTERNAL = false;
    }

    /**
     * Mirrors the top-level feature flags and adds SHOW_AS_EMPLOYEES and SHOW_STAFF_DIRECTORY. Its
     * values are kept separately, so changing a top-level flag does not change its copy here.
     */
    public final class Lite {
        public static final boolean APPLICATIONS_ENABLED = false;
        public static final boolean CHATS_ENABLED = true;
        public static final boolean CUSTOM_LINKS_ENABLED = true;
        public static final boolean DOCUMENTS_ENABLED = true;
        public static final boolean FORMS_ENABLED = false;
        public static final boolean NEWS_ENABLED = true;
        public static final boolean ONE_ONE_ONE_GROUPS_ENABLED = true;
        public static final boolean OPINIONS_ENABLED = true;
        public static final boolean PEER_GROUPS_ENABLED = true;
        public static final boolean PINBOARD_ENABLED = false;
        public static final boolean PRIVATE_GROUPS_ENABLED = false;
        public static final boolean SELECTABLE_TAGS_ENABLED = true;
        public static final boolean SHOW_AS_EMPLOYEES = false;
        public static final boolean SHOW_STAFF_DIRECTORY = false;
        public static final boolean SITES_ENABLED = false;
        public static final boolean SUGGESTIONS_ENABLED = false;
    }

    public final class Login {
        public final static boolean CUSTOM_CHECKBOX = true;
        /**
         * Empty string; code reading it needs to handle that case.
         */
        public final static String FORGOT_PW_MAIL = "";
        public final static boolean PW_CHANGE_PROMPT = true;
    }

    public final class Media {
        public static final boolean ONLY_FROM_APP = false;

        public final class Image {
            public static final int MAX_BITMAP_SIZE = 1920;
            public static final int IMAGE_QUALITY = 100;
        }
    }

    public final class Pinboard {
        public static final boolean ONLY_READABLE = false;
    }

    public final class User {
        public static final boolean STATUS_ENABLED = false;
        public static final boolean PROFILE_EDITABLE = true;
        public static final boolean PASSWORD_EDITABLE = true;

        /**
         * Same three switches as User, kept as separate values for the Lite variant.
         */
        public final class Lite {
            public static final boolean STATUS_ENABLED = false;
            public static final boolean PROFILE_EDITABLE = true;
            public static final boolean PASSWORD_EDITABLE = true;
        }

    }

    public final class Groups {
        public static final boolean SHOW_CUSTOM_LABELS = false;
        public static final boolean SECTIONING = false;

        public final class CustomFields {
            /**
             * Empty string, so any lookup by this key uses an empty key.
             */
            public static final String DOWNLOADABLE_DATA_KEY = "";
        }
    }

    public final class Messages {
        public static final boolean REPLY_ENABLED = true;
        public static final boolean SEND_FILES_ENABLED = true;
        public static final boolean SHARE_TO_ENABLED = true;
        public static final boolean PRIVATE_MESSAGES_DELETABLE = true;
        public static final boolean PUBLIC_MESSAGES_DELETABLE = true;
        public static final boolean AUDIO_MESSAGE_ENABLED = true;
        public static final long MAX_STORING_TIME_MILLIS = -1;
    }

    public final class Suggestions {
        public static final boolean PIN_ENABLED = false;
    }
}
