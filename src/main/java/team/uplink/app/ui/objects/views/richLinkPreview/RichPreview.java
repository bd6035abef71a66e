/*
 * Each getPreview call starts a new thread. On it, load fetches the page with one shared OkHttp
 * client and cuts the text, and parse turns its meta tags into a MetaData. The result or the
 * exception is posted back through a handler on the main looper. parse is static and
 * package-visible, so it can be run on html text directly.
 */
package team.uplink.app.ui.objects.views.richLinkPreview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds a link preview: loads the page on a background thread and reads its title, description,
 * image from the head's meta tags (Open Graph first, then the plain ones).
 * The result goes to the listener on the main thread.
 */
public class RichPreview {

    /** Only the start of a page is read; the head tags sit there. */
    private static final int MAX_CHARS = 200_000;

    /**
     * One client is shared by every instance and thread. Each request gets 10 seconds to connect
     * and 10 seconds per read.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * TAG_PATTERN captures the attribute text of each meta tag. ATTR_PATTERN then takes name=value
     * pairs whose value is in double quotes (group 3) or single quotes (group 4), so unquoted
     * values are not read.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<meta\\s([^>]*)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR_PATTERN = Pattern.compile("([a-zA-Z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    /**
     * Matches only a title with no inner tags; it is used only when there is no og:title.
     */
    private static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>([^<]*)</title>", Pattern.CASE_INSENSITIVE);

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Fetches the page at url and reports its MetaData (or the failure) with the given position.
     * A url without a scheme is loaded over http.
     */
    public void getPreview(final ResponseListener listener, final String url, final int position) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MetaData metaData = load(url);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onData(metaData, url, position);
                        }
                    });
                } catch (final Exception e) {
                    Log.w("link preview", "no preview for " + url, e);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e, position);
                        }
                    });
                }
            }
        }, "link preview").start();
    }

    private MetaData load(String url) throws IOException {
        String address = url.contains("://") ? url : "http://" + url;
        Request request = new Request.Builder().url(address).build();
        // try-with-resources closes the response on every path, including the thrown IOException.
        try (Response response = sClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body is reported as an IOException that carries the
            // status code.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            // body.string() reads the whole body into memory. The cut to MAX_CHARS comes
            // afterwards, so it limits the regex work, not the download.
            String html = body.string();
            if (html.length() > MAX_CHARS) {
                html = html.substring(0, MAX_CHARS);
            }
            // The final request's url is passed, so after redirects relative image addresses
            // resolve against the page that was actually loaded.
            return parse(html, response.request().url().toString());
        }
    }

    /**
     * Reads the preview values from the html of the page found at pageUrl. A relative image
     * address is resolved against pageUrl.
     */
    static MetaData parse(String html, String pageUrl) {
        // Keys are lower-cased. The first meta tag for a key wins, and later duplicates are
        // ignored.
        Map<String, String> meta = new HashMap<>();
        Matcher tag = TAG_PATTERN.matcher(html);
        while (tag.find()) {
            Map<String, String> attrs = new HashMap<>();
            Matcher attr = ATTR_PATTERN.matcher(tag.group(1));
            while (attr.find()) {
                // Attribute names are lower-cased but values keep their case; a repeated attribute
                // keeps its last value.
                String value = attr.group(3) != null ? attr.group(3) : attr.group(4);
                attrs.put(attr.group(1).toLowerCase(Locale.ROOT), unescape(value));
            }
            // property is preferred over name. A tag with neither, or without content, adds
            // nothing.
            String key = attrs.containsKey("property") ? attrs.get("property") : attrs.get("name");
            String content = attrs.get("content");
            if (key != null && content != null && !meta.containsKey(key.toLowerCase(Locale.ROOT))) {
                meta.put(key.toLowerCase(Locale.ROOT), content.trim());
            }
        }

        MetaData metaData = new MetaData();
        metaData.setUrl(first(meta.get("og:url"), pageUrl));
        String title = meta.get("og:title");
        if (title == null) {
            Matcher titleMatcher = TITLE_PATTERN.matcher(html);
            if (titleMatcher.find()) {
                title = unescape(titleMatcher.group(1)).trim();
            }
        }
        metaData.setTitle(first(title, ""));
        // first treats empty values as missing, so an empty og:description falls back to
        // description and then to an empty string.
        metaData.setDescription(first(meta.get("og:description"), first(meta.get("description"), "")));
        // og:image comes first, then twitter:image; if both are missing, resolve returns an empty
        // string.
        metaData.setImageurl(resolve(pageUrl, first(meta.get("og:image"), meta.get("twitter:image"))));
        return metaData;
    }

    private static String first(String value, String fallback) {
        return value != null && value.length() > 0 ? value : fallback;
    }

    private static String resolve(String base, String href) {
        if (href == null || href.length() == 0) {
            return "";
        }
        if (href.startsWith("//")) {
            return Uri.parse(base).getScheme() + ":" + href;
        }
        if (href.contains("://")) {
            return href;
        }
        Uri baseUri = Uri.parse(base);
        String root = baseUri.getScheme() + "://" + baseUri.getEncodedAuthority();
        if (href.startsWith("/")) {
            return root + href;
        }
        String path = baseUri.getEncodedPath();
        if (path == null || path.length() == 0) {
            path = "/";
        }
        return root + path.substring(0, path.lastIndexOf('/') + 1) + href;
    }

    /**
     * &amp; is replaced last, so "&amp;lt;" becomes "&lt;" and not "<". Other entities are left as
     * they are.
     */
    private static String unescape(String s) {
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
