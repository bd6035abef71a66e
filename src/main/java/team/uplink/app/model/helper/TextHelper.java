package team.uplink.app.model.helper;

/**
 * Texts shown for messages.
 */
public class TextHelper {

    /**
     * The file name shown for a file message: the last segment of its media source (a local path
     * or the server's name), e.g. "/storage/files/report.pdf" gives "report.pdf". Null gives "".
     */
    public static String getFileText(String mediaSrc) {
        if (mediaSrc == null) {
            return "";
        }
        return mediaSrc.substring(mediaSrc.lastIndexOf('/') + 1);
    }
}
