/*
 * Shows one link news item: the title, a web view loading the news text as a URL, pull-to-refresh
 * and a share button. onCreateView sets up the web view and starts the first load 50 ms later.
 * onStart and onStop add and remove a scroll listener, and onDestroyView blanks the page. Both the
 * first load and onClick add an https scheme to a link that lacks one.
 */
package team.uplink.app.ui.controller.fragments.news;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Pager page of a link news item, as WebNewsActivity shows one: the linked page (the news text is
 * its URL) in a web view, pulled down to load again, and a share button that opens the link in
 * another app.
 */
public class WebNewsFragment extends BaseNewsFragment implements View.OnClickListener {
    /**
     * This field, mWebView and mOnScrollChangedListener stay null when the item has no text, which
     * is why each lifecycle method checks before using them.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebView mWebView;
    /**
     * Kept so onStop removes the exact listener instance that onStart added.
     */
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;

    public static WebNewsFragment newInstance(String topic) {
        return withTopic(new WebNewsFragment(), topic);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news_web_item, container, false);
        // The news text is the page URL, so an item without text has nothing to show.
        if (mNews == null || mNews.getText() == null) {
            return view;
        }
        ((TextView) view.findViewById(R.id.news_item_title_tv)).setText(mNews.getTitle());

        // Accepts cookies, including third-party ones for this web view, so pages that rely on
        // cookies keep working.
        CookieManager.getInstance().setAcceptCookie(true);
        mSwipeRefreshLayout = view.findViewById(R.id.news_srl);
        mWebView = view.findViewById(R.id.news_webview);
        CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        // JavaScript and DOM storage are on. Wide viewport and overview mode fit the page to the
        // screen width. Zoom works by gesture, without on-screen buttons.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);
        // A plain chrome client lets the page use the browser features that the web view only
        // supports when a client is set.
        mWebView.setWebChromeClient(new WebChromeClient());
        // Links open inside the web view; a finished page ends the refresh spinner.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
        // A pull reloads only when online; offline the spinner is stopped at once and a toast
        // explains why.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (ConnectionDetector.isConnectingToInternet(MyApplication.getContext())) {
                mWebView.reload();
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(getRootView(), R.string.no_internet_connection);
            }
        });

        initSkittles(view);

        View shareItem = view.findViewById(R.id.share_rl);
        shareItem.setVisibility(View.VISIBLE);
        shareItem.setOnClickListener(this);

        mSwipeRefreshLayout.postDelayed(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            String link = mNews.getText();
            if (!link.startsWith("http://") && !link.startsWith("https://")) {
                link = "https://" + link;
            }
            mWebView.loadUrl(link);
        }, 50);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pulling refreshes only at the top of the page; further down it scrolls the page.
        if (mSwipeRefreshLayout != null) {
            // The new listener is also stored in the field, so onStop can remove it later.
            mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener =
                    () -> mSwipeRefreshLayout.setEnabled(mWebView.getScrollY() == 0));
        }
    }

    @Override
    public void onStop() {
        // Removed before super.onStop so the listener does not outlive the visible page.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
        }
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mWebView != null) {
            // Replaces the loaded page with an empty one, so its scripts and media stop before the
            // view is released.
            mWebView.loadUrl("about:blank");
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Same normalisation as the first load, so the shared link matches the page that was
        // shown.
        String link = mNews.getText();
        if (!link.startsWith("http://") && !link.startsWith("https://")) {
            link = "https://" + link;
        }
        // Hands the URL to any app that can view it, for example a browser.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }
}
