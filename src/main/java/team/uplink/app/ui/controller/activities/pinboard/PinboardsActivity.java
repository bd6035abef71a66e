/*
 * Lists the user's pinboards in a RecyclerView and opens a pinboard's notes when one is tapped.
 * Each onResume shows the list cached in the database, then registers local broadcast receivers
 * for pinboard lists and errors. A pull-to-refresh asks PinboardsManager for fresh data. The reply
 * comes back through MyPinboardsReceiver to handleMyPinboards, which updates the adapter on the UI
 * thread and ends the spinner. Receivers and the refresh listener exist only between onResume and
 * onPause.
 */
package team.uplink.app.ui.controller.activities.pinboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.pinboard.PinboardsAdapter;

/**
 * Class representing the Pinboards overview activity.
 *
 */
public class PinboardsActivity extends BaseActivity implements MyPinboardsHandler, ErrorMessageHandler {

	private MyPinboardsReceiver mPinboardsReceiver;
	private ErrorMessageReceiver mErrorRcv;
	private RecyclerView mRecyclerView;
	private PinboardsAdapter mPinboardsAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Created in onResume and dropped in onPause, together with the receivers.
	 */
	private PinboardsSwipeRefreshListener mSwipeRefreshListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinboards_overview);

		// The adapter calls back into this listener with the pinboard that was tapped.
		mPinboardsAdapter = new PinboardsAdapter(new OnPinboardClickListener());

		mRecyclerView = (RecyclerView) findViewById(R.id.pinboards_overview_recycler_view);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
		mRecyclerView.setAdapter(mPinboardsAdapter);

		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pinboards_srl);

		initAppBar();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Binding here and unbinding in onPause means replies and errors are handled only while
		// the screen is in the foreground.
		bindMyPinboardsReceiver();
		bindErrorReceiver();

		if (mSwipeRefreshListener == null) {
			mSwipeRefreshListener = new PinboardsSwipeRefreshListener();
		}
		mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
		// A spinner left over from before the pause is reset, because the listener that would have
		// received its reply was unbound.
		if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
			mSwipeRefreshLayout.setRefreshing(false);
		}
		setUpdating();

		NotificationsManager.getInstance().resetNotifications(NotificationsManager.PINBOARDS_INDEX);
	}

	@Override
	protected void onPause() {
		unbindMyPinboardsReceiver();
		unbindErrorReceiver();

		// A refresh can only start while the receivers that deliver its reply are registered.
		mSwipeRefreshLayout.setOnRefreshListener(null);
		mSwipeRefreshListener = null;

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.empty_menu, menu);
		getSupportActionBar().setTitle(R.string.pinboards);
		return true;
	}

	/**
	 * Small class to implement click action on the recycler view.
	 */
	public class OnPinboardClickListener {
		/**
		 * A null pinboard is ignored. Otherwise NotesActivity gets the pinboard's id and title as
		 * extras.
		 */
		public void onClick(Pinboard pinboard) {
			if (pinboard != null) {
				Intent intent = new Intent(PinboardsActivity.this, NotesActivity.class);
				intent.putExtra("id", pinboard.getId());
				intent.putExtra("title", pinboard.getTitle());
				startActivity(intent);
			}
		}
	}

	/**
	 * Miniclass to implement the SwipeRefreshListener
	 */
	private class PinboardsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		@Override
		public void onRefresh() {
			// Starts the fetch only. The list arrives later as a broadcast, and handleMyPinboards
			// stops the spinner.
			PinboardsManager.getMyPinboards(null);
		}
	}

	/**
	 * Method to initialize the app bar.
	 */
	private void initAppBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.pinboards_overview_toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.pinboards);
	}

	@Override
	public void onBackPressed() {
		// Closes the activity directly instead of using the default back handling.
		finish();
	}

	/**
	 * Binds the MyPinboards broadcast receiver.
	 */
	private void bindMyPinboardsReceiver() {
		// A new receiver is made on each bind and the field is cleared on unbind, so each resume
		// gets a fresh instance.
		mPinboardsReceiver = new MyPinboardsReceiver();
		mPinboardsReceiver.registerHandler(this);

		// The action is built from the company prefix, so it must match the prefix the sender
		// uses. Priority 1000 is set on the filter.
		IntentFilter intFilt = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
		intFilt.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mPinboardsReceiver, intFilt);
	}

	/**
	 * Unbinds the MyPinboards broadcast receiver.
	 */
	private void unbindMyPinboardsReceiver() {
		// Does nothing when not bound. Clearing the field makes a second call a no-op.
		if (mPinboardsReceiver != null) {
			mPinboardsReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mPinboardsReceiver);
			mPinboardsReceiver = null;
		}
	}

	/**
	 * Method to bind the error receiver to this activity
	 */
	private void bindErrorReceiver() {
		mErrorRcv = new ErrorMessageReceiver();
		mErrorRcv.registerHandler(this);

		IntentFilter intFilt = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
		intFilt.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, intFilt);
	}

	/**
	 * Method to unbind the error receiver from this activity
	 */
	private void unbindErrorReceiver() {
		if (mErrorRcv != null) {
			mErrorRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
			mErrorRcv = null;
		}
	}

	@Override
	public void handleErrorMessage(StatusCode code, MessageType type) {
		// Only errors for the MY_PINBOARDS message type are shown; errors for other types are
		// ignored on this screen.
		switch (type) {
		case MY_PINBOARDS: {
			ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), code, type);
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
			break;
		}

		default:
			break;
		}
	}

	@Override
	public void handleMyPinboards(final List<Pinboard> pb) {
		// The adapter is updated on the UI thread, whatever thread the receiver calls from.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPinboardsAdapter.update(pb);
				if (mSwipeRefreshLayout != null) {
					// The spinner is stopped 50 ms after the adapter update.
					mSwipeRefreshLayout.postDelayed(new Runnable() {
						@Override
						public void run() {
							mSwipeRefreshLayout.setRefreshing(false);
						}
					}, 50);
				}
			}
		});
	}

	/**
	 * Convenience method for updating.
	 */
	private void setUpdating() {
		// Shows the cached database list at once and stops the spinner. Newer data arrives only
		// through a refresh.
		if (mRecyclerView != null) {
			mPinboardsAdapter.update(team.uplink.app.model.manager.db.DbManager.getInstance().getPinboards());
			mSwipeRefreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					mSwipeRefreshLayout.setRefreshing(false);
				}
			}, 50);
		}
	}
}
