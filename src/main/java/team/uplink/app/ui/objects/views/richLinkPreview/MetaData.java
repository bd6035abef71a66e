package team.uplink.app.ui.objects.views.richLinkPreview;

/**
 * What a link preview shows of a web page: its address, title, description and preview image,
 * read from the page's meta tags by RichPreview. Missing values stay empty strings.
 */
public class MetaData {

    private String mUrl = "";
    private String mTitle = "";
    private String mDescription = "";
    private String mImageurl = "";

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getImageurl() {
        return mImageurl;
    }

    public void setImageurl(String imageurl) {
        mImageurl = imageurl;
    }
}
