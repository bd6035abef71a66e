/*
 * Lists the current user's suggestions and refreshes them through requests whose answers come back
 * as local broadcasts. Each resume or swipe posts mLoadTask, which turns the spinner on and
 * requests the list. A suggestions broadcast replaces the adapter contents and stops the spinner.
 * An error tagged MY_SUGGESTIONS shows a message and stops it, and a token broadcast for
 * MY_SUGGESTIONS sends the request again. Receivers, the refresh listener and the pending post
 * exist only between onResume and onPause, and tapping a row opens the messaging screen with that
 * suggestion passed as JSON.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.SuggestionsManager;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.MySuggestionsReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsTokenReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.MySuggestionsHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionsTokenHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.adapters.suggestion.SuggestionsAdapter;

/**
 * List of suggestions for the current user
 */

public class SuggestionsActivity
        extends BaseActivity
        implements
        View.OnClickListener, MySuggestionsHandler, SuggestionsTokenHandler, ErrorMessageHandler {


    private MinionResponseReceiver mMinionResponseRcv;
    private ErrorMessageReceiver mErrorMsgRcv;
    private SuggestionsTokenReceiver mSuggestionTokenReceiver;
    /**
     * These three receivers are bound in onResume and unbound and set to null in onPause.
     */
    private MySuggestionsReceiver mMySuggestionsReceiver;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * The task is stored in a field so that removeCallbacks in onPause can find and cancel the
     * same instance. A lambda created anew on each post could not be removed that way.
     */
    private final Runnable mLoadTask = () -> {
        mSwipeRefreshLayout.setRefreshing(true);
        // The spinner is cleared by handleMySuggestions or, for an error reply, by
        // handleErrorMessage.
        SuggestionsManager.getMySuggestions();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions);

        mRecyclerView = (RecyclerView) findViewById(R.id.suggestions_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
        // With no item animator, a list replaced by update() redraws without change animations.
        mRecyclerView.setItemAnimator(null);

        // The adapter starts empty and gets this activity as its click listener.
        // handleMySuggestions, onClick and onDestroy all cast getAdapter() to SuggestionsAdapter,
        // so they depend on this adapter staying in place.
        mRecyclerView.setAdapter(new SuggestionsAdapter(new ArrayList<Suggestion>(),this));
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.suggestions_srl);
        initAppBar();

        MyMessageManager.getInstance().getBrokerSecret(null);
    }

    @Override
    protected void onResume() {
        // Here super.onResume runs before the receivers are bound, whereas
        // CreateSuggestionActivity binds first.
        super.onResume();

        bindMySuggestionsReceiver();
        bindSuggestionTokenReceiver();
        bindErrorMessageReceiver();

        // The listener is set again on every resume and cleared in onPause, so a swipe while
        // paused starts no load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                setUpdating();
            }
        });

        // This turns off any spinner left showing. setUpdating then turns it back on 50 ms later,
        // when mLoadTask runs.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        setUpdating();
    }

    @Override
    protected void onPause() {
        unbindMySuggestionsReceiver();
        unbindSuggestionTokenReceiver();
        unbindErrorMessageReceiver();

        mSwipeRefreshLayout.setOnRefreshListener(null);
        // This cancels a load that was posted but has not run yet, including several posts of the
        // same task if a swipe happened while one was pending.
        mSwipeRefreshLayout.removeCallbacks(mLoadTask);
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The adapter is asked to drop its click listener, which is this activity, before the
        // activity is destroyed.
        if(mRecyclerView!=null&&mRecyclerView.getAdapter()!=null&& mRecyclerView.getAdapter()instanceof SuggestionsAdapter){
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).removeOnClickListener();
        }

        super.onDestroy();
    }

    private void setUpdating(){
        // Only mRecyclerView is null-checked, and mSwipeRefreshLayout is assumed set as well. Each
        // call queues another run, so a swipe within 50 ms of a resume loads twice.
        if(mRecyclerView!=null) {
            // onPause removes this post, so it does not run while no receiver is bound.
            mSwipeRefreshLayout.postDelayed(mLoadTask, 50);
        }

    }

    /********************* error message broadcast receiver ***************************************/
    private void bindErrorMessageReceiver(){
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);

        // This is the same shared error action that CreateSuggestionActivity listens to, which is
        // why handleErrorMessage filters by message type.
        IntentFilter errorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix()+"ERROR_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mErrorMsgRcv, errorIntentFilter);

    }
    private void unbindErrorMessageReceiver(){
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    /********************* my suggestion list broadcast receiver ***************************************/
    private void bindMySuggestionsReceiver(){
        mMySuggestionsReceiver = new MySuggestionsReceiver();
        mMySuggestionsReceiver.registerHandler(this);

        // Replies to SuggestionsManager.getMySuggestions are matched on the prefix plus
        // GET_SUGGESTIONS_INTENT.
        IntentFilter suggestionsInteFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "GET_SUGGESTIONS_INTENT");

        suggestionsInteFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mMySuggestionsReceiver, suggestionsInteFilter);
    }
    private void unbindMySuggestionsReceiver(){
        if (mMySuggestionsReceiver != null) {
            mMySuggestionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mMySuggestionsReceiver);
            mMySuggestionsReceiver = null;
        }
    }


    /********************* my suggestion token broadcast receiver ***************************************/
    private void bindSuggestionTokenReceiver(){
        mSuggestionTokenReceiver = new SuggestionsTokenReceiver();
        mSuggestionTokenReceiver.registerHandler(this);

        IntentFilter suggestionTokenIntentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "SUGGESTIONS_TOKEN_INTENT");
        suggestionTokenIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mSuggestionTokenReceiver, suggestionTokenIntentFilter);

    }
    private void unbindSuggestionTokenReceiver(){
        if (mSuggestionTokenReceiver != null) {
            mSuggestionTokenReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mSuggestionTokenReceiver);
            mSuggestionTokenReceiver = null;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.suggestions, menu);
        getSupportActionBar().setTitle(R.string.my_suggestions);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.suggestions_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /*********************************** listener implementation ******************************************************/
    @Override
    public void handleMySuggestions(List<Suggestion> suggestions) {
        // The adapter update and the spinner change are both posted to the main thread, because
        // the broadcast may be delivered on another thread.
        this.runOnUiThread(() -> {
            ((SuggestionsAdapter) mRecyclerView.getAdapter()).update(suggestions);
            if(mSwipeRefreshLayout.isRefreshing()) {mSwipeRefreshLayout.setRefreshing(false);}
        });

    }

    @Override
    public void handleSuggestionsToken(MessageType type) {
        // Only MY_SUGGESTIONS triggers a new request, which leaves the spinner as it is, and any
        // other type is ignored.
        switch (type){
            case MY_SUGGESTIONS:
                SuggestionsManager.getMySuggestions();
                break;
        }
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Errors for other message types are ignored, so they neither show a message nor stop the
        // spinner.
        if(type == MessageType.MY_SUGGESTIONS){
            this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            });
        }
    }

    /***********************************  action/button management ***************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After either case, super.onOptionsItemSelected still runs, and its return value is the
        // result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_new:
                openCreateSuggestion();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openCreateSuggestion() {
        Intent suggestionIntent = new Intent(this, CreateSuggestionActivity.class);
        startActivity(suggestionIntent);
    }

    @Override
    public void onClick(View view){
        Intent suggestionMessagingIntent = new Intent(this, SuggestionMessagingActivity.class);

        // The view tag must be an Integer row position set by the adapter. If the tag is null or
        // another type, the cast throws.
        Suggestion suggestion = ((SuggestionsAdapter) mRecyclerView.getAdapter()).getSuggestion((Integer) view.getTag());
        // The suggestion travels as a Gson JSON string under the key "json", so the receiving
        // activity must parse it back as a Suggestion.
        suggestionMessagingIntent.putExtra("json", new Gson().toJson(suggestion ,Suggestion.class));
        startActivity(suggestionMessagingIntent);
    }


}
