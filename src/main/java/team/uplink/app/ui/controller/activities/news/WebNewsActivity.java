/*
 * Shows one news item as a web page inside a WebView, with a title, pull-to-refresh and a share
 * button that opens the same link in another app. onCreate takes either a topic, which is looked
 * up in the database, or a JSON news object, from the launch extras or the saved state, and the
 * news text is loaded as the page URL. The WebView, the SwipeRefreshLayout and mNews are shared by
 * the lifecycle methods. A reload is started by setUpdating, and the WebViewClient stops the
 * spinner when the page finishes. onStart and onStop add and remove a scroll listener that allows
 * pull-to-refresh only when the page is at its top.
 */
package team.uplink.app.ui.controller.activities.news;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.News;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Class representing the web-based news item activity.
 *
 */
public class WebNewsActivity extends BaseNewsActivity implements View.OnClickListener {

	private WebView mWebView;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Set true at the end of a successful onCreate and cleared by every onResume, so only a resume
	 * that did not directly follow onCreate can restart a stuck load.
	 */
	private boolean mOnCreateCalled;
	private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
	/**
	 * Null means the item came as JSON and was not looked up by topic in the database.
	 */
	private String mTopic;
	View mShareItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_news_web_item);

		String json = null;
		// A fresh launch reads the intent extras; a recreated activity reads the bundle written by
		// onSaveInstanceState, which stores "topic" and, for a JSON item, "json".
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mTopic = extras.getString("topic", null);
				json = extras.getString("json", null);
			}
		}
		else {
			mTopic = savedInstanceState.getString("topic", null);
			json = savedInstanceState.getString("json", null);
		}

		if (mTopic == null) {
			mNews = new GsonBuilder().create().fromJson(json, News.class);
			mIsNormalNews = false;
		}
		else {
			mNews = DbManager.getInstance().getNewsWithTopic(mTopic);
		}

		// The news text is the page URL, so an item with no text has nothing to show and the
		// activity finishes instead of building the views.
		if (mNews == null || mNews.getText() == null) {
			finish();
		}
		else {
			TextView title = (TextView)findViewById(R.id.news_item_title_tv);
			title.setText(mNews.getTitle());

			// Cookies are set up before any page is loaded.
			CookieSyncManager.createInstance(MyApplication.getContext());
			android.webkit.CookieManager.getInstance().setAcceptCookie(true);

			mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.news_srl);
			mWebView = (WebView)findViewById(R.id.news_webview);

			// Third-party cookie acceptance is set per WebView and exists only from Lollipop on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
			}

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDomStorageEnabled(true);
			mWebView.getSettings().setUseWideViewPort(true);
			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.getSettings().setLoadsImagesAutomatically(true);
			mWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
			mWebView.getSettings().setBuiltInZoomControls(true);
			mWebView.getSettings().setDisplayZoomControls(false);

			mWebView.getSettings().setSupportMultipleWindows(true);
			// Setting a WebViewClient keeps link navigation inside this WebView. onPageFinished is
			// the only place that ends the spinner started by setUpdating.
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					if (mSwipeRefreshLayout.isRefreshing()) {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			});

			initSkittles();
			initAppBar();

			mShareItem = findViewById(R.id.share_rl);
			mShareItem.setVisibility(View.VISIBLE);
			mShareItem.setOnClickListener(this);
			NewsManager.sendNewsRead(null, mTopic);

			// The first page load runs through the same deferred path as later reloads.
			setUpdating();

			mOnCreateCalled = true;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("topic", mTopic);
		if (mTopic == null) {
			outState.putString("json", new GsonBuilder().create().toJson(mNews));
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		String topic = savedInstanceState.getString("topic");
		mNews = mTopic != null ? DbManager.getInstance().getNewsWithTopic(topic)
				: new GsonBuilder().create().fromJson(savedInstanceState.getString("json"), News.class);
	}

	@Override
	protected void onResume() {
		// Started here and stopped in onPause, so cookies sync only while the screen is in the
		// foreground.
		CookieSyncManager.getInstance().startSync();

		// If there is no connection, this listener at once ends the spinner the user just pulled
		// and shows a toast.
		mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (!ConnectionDetector.isConnectingToInternet(MyApplication.getContext())) {
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
            }
            else {
                setUpdating();
            }
        });

		// Example: onCreate sets the flag, so the first onResume skips this and clears it. After a
		// later pause and resume, a spinner that is still running is reset and the page is loaded
		// again.
		if (!mOnCreateCalled && mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
			setUpdating();
		}
		mOnCreateCalled = false;

		NotificationManagerCompat nMgr = NotificationManagerCompat.from(MyApplication.getContext());
		nMgr.cancel(2);

		// The base class's onResume runs only after the local setup is done.
		super.onResume();
	}

	@Override
	protected void onPause() {
		CookieSyncManager.getInstance().stopSync();
		super.onPause();
	}

	private void setUpdating() {
		// The work is posted to the layout's queue with a 50 ms delay. It then shows the spinner
		// and loads mNews.getText() as a URL.
		mSwipeRefreshLayout.postDelayed(() -> {
            mSwipeRefreshLayout.setRefreshing(true);
            mWebView.loadUrl(mNews.getText());
        }, 50);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The listener is kept in a field so onStop removes the same instance. Example: with
		// scrollY 0 a pull refreshes; with scrollY 120 the layout is disabled, so dragging down
		// scrolls the page instead.
		mSwipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(mOnScrollChangedListener = () -> {
            int scrollY = mWebView.getScrollY();

            if(scrollY == 0) {
                mSwipeRefreshLayout.setEnabled(true);
            } else {
                mSwipeRefreshLayout.setEnabled(false);
            }
        });
	}

	@Override
	public void onStop() {
		mSwipeRefreshLayout.getViewTreeObserver().removeOnScrollChangedListener(mOnScrollChangedListener);
		super.onStop();
	}

	/**
	 * Method to initialize the app bar.
	 */
	private void initAppBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.news_item_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Loads a blank page and clears the cache before leaving. Passing true also removes files
		// cached on disk.
		mWebView.loadUrl("about:blank");
		mWebView.clearCache(true);

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		String link = mNews.getText();
		
		if (!link.startsWith("http://") && !link.startsWith("https://")) {
			link = "https://" + link;
		}
		
		// ACTION_VIEW hands the link to whichever installed app handles the URI.
		Intent linkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		startActivity(linkIntent);
	}

	private void goToChat() {
		// WRITE_EXTERNAL_STORAGE is requested through Dexter if missing. In both branches
		// READ_EXTERNAL_STORAGE is then requested without waiting for the answer, and the chat for
		// this topic opens at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Dexter.withContext(MyApplication.getContext())
				.withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new PermissionListener() {
				@Override public void onPermissionGranted(PermissionGrantedResponse response) {
					if (ContextCompat.checkSelfPermission(WebNewsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(WebNewsActivity.this,
								new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42); //TODO REQUEST CODE
					}

					Intent chatIntent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
					chatIntent.putExtra("topic", mNews.getTopic());
					startActivity(chatIntent);
				}
				@Override public void onPermissionDenied(PermissionDeniedResponse response) {
					Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
				}
				// The request goes on directly without showing any rationale to the user.
				@Override public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
					token.continuePermissionRequest();
				}
			}).check();
		}
		else {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42); //TODO REQUEST CODE
			}

			Intent chatIntent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
			chatIntent.putExtra("topic", mNews.getTopic());
			startActivity(chatIntent);
		}
	}
}
