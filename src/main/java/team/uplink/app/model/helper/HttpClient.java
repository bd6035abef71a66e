package team.uplink.app.model.helper;

import okhttp3.OkHttpClient;

/**
 * Holds the one HTTP client the app downloads media with (https://&lt;broker host&gt;:8042/v1/...,
 * see MediaUtils). Callers build each request themselves, with the Basic authorization header of
 * MediaUtils.getBase64AuthString, and enqueue it on this client; sharing one client shares its
 * connection pool and threads.
 */
public final class HttpClient {

    private static OkHttpClient sInstance;

    private HttpClient() {
    }

    /**
     * get the shared client.
     *
     * @return the OkHttpClient all media downloads use
     */
    public static synchronized OkHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpClient();
        }
        return sInstance;
    }
}
