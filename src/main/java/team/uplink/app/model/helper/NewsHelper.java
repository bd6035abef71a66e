package team.uplink.app.model.helper;

/**
 * Prepares news texts for display.
 */
public class NewsHelper {

    /**
     * Wraps the HTML text of a news item into a page whose font matches the app's text views
     * (sans-serif, 16px, dark grey) and whose images fit the screen width.
     */
    public static String getStyledFont(String html) {
        return "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style type=\"text/css\">body{font-family:sans-serif;font-size:16px;color:#212121;margin:0;"
                + "word-wrap:break-word;}img{max-width:100%;height:auto;}</style></head><body>"
                + (html == null ? "" : html)
                + "</body></html>";
    }
}
