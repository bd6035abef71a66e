package team.uplink.app.ui.objects.views.richLinkPreview;

/**
 * Receives the result of RichPreview.getPreview on the main thread, together with the url and
 * the list position the caller passed in.
 */
public interface ResponseListener {

    void onData(MetaData metaData, String url, int position);

    void onError(Exception e, int position);
}
