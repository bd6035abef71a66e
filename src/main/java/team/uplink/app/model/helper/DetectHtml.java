package team.uplink.app.model.helper;

import java.util.regex.Pattern;

/**
 * Tells HTML text (news written in the editor) from plain text.
 */
public class DetectHtml {

    /**
     * An opening, closing or self-closing tag such as &lt;p&gt;, &lt;/b&gt;, &lt;br/&gt; or
     * &lt;a href="..."&gt;, or a character entity such as &amp;amp; or &amp;#228;.
     */
    private static final Pattern HTML_PATTERN = Pattern.compile(
            "</?[a-zA-Z][a-zA-Z0-9]*(\\s[^<>]*)?/?>|&(#[0-9]+|#x[0-9a-fA-F]+|[a-zA-Z]+);");

    /**
     * False for null or text without tags and entities.
     */
    public static boolean isHtml(String text) {
        return text != null && HTML_PATTERN.matcher(text).find();
    }
}
