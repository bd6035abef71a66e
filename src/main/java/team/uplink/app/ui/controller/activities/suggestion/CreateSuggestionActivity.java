/*
 * Collects a title and a body from two text fields and, when both are non-empty, shows a progress
 * overlay and asks SuggestionsManager to create the suggestion. The answer arrives later as a
 * local broadcast, through three receivers that are created in onResume, removed in onPause, and
 * forward to this activity as their handler. A creation broadcast closes the screen. An error
 * broadcast tagged CREATE_SUGGESTION shows a message and hides the overlay so the user can try
 * again, and snackbar broadcasts are received but ignored.
 */
package team.uplink.app.ui.controller.activities.suggestion;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.SuggestionsManager;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.suggestion.SuggestionsCreatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.suggestion.SuggestionCreatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;

/**
 * Activity where creating a new suggestion is performed
 */
public class CreateSuggestionActivity
        extends BaseActivity
        implements SuggestionCreatedHandler, ErrorMessageHandler, SnackBarMessageHandler, View.OnClickListener {

    /**
     * Each receiver is non-null only between onResume and onPause, because the unbind methods set
     * it back to null.
     */
    private SuggestionsCreatedReceiver mSuggestionCreatedRcv;
    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;

    private EditText mTitleEt;
    private EditText mTextEt;
    private View mDoneButton;
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_suggestion);

        mTitleEt = (EditText) findViewById(R.id.title_et);
        mTextEt = (EditText) findViewById(R.id.text_et);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
        mDoneButton = findViewById(R.id.done_layout);
        // The activity is the click listener, so onClick below runs for every tap on the done
        // view.
        mDoneButton.setOnClickListener(this);

        initAppBar();
    }

    @Override
    protected void onResume() {
        // Each bind creates a new receiver object, and the matching unbind in onPause removes it,
        // so registrations do not build up over repeated resume and pause cycles.
        bindSuggestionCreatedReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();

        super.onResume();
    }

    @Override
    protected void onPause() {
        unbindSuggestionCreatedReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();

        super.onPause();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        // The title is set here as well as in initAppBar, so it is applied again whenever the menu
        // is built.
        getSupportActionBar().setTitle(R.string.new_suggestion);
        return true;
    }

    private void initAppBar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.new_suggestion);
    }


    /********************* new suggestion broadcast receiver ***************************************/
    private void bindSuggestionCreatedReceiver() {
        mSuggestionCreatedRcv = new SuggestionsCreatedReceiver();
        mSuggestionCreatedRcv.registerHandler(this);

        // The action is the company prefix plus a fixed suffix. The prefix is read at bind time,
        // so a changed prefix takes effect only at the next onResume.
        IntentFilter suggestionCreatedIntentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "CREATE_SUGGESTIONS_INTENT");
        // The creation and snackbar filters carry SYSTEM_HIGH_PRIORITY for the ordering broadcast
        // manager, but the error filter below carries none.
        suggestionCreatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mSuggestionCreatedRcv, suggestionCreatedIntentFilter);
    }

    private void unbindSuggestionCreatedReceiver() {
        // The null check lets unbind run safely when nothing is bound, and nulling the field
        // afterwards makes a second call do nothing.
        if (mSuggestionCreatedRcv != null) {
            mSuggestionCreatedRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mSuggestionCreatedRcv);
            mSuggestionCreatedRcv = null;
        }
    }

    /********************* error message broadcast receiver ***************************************/
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);

        IntentFilter errorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mErrorMsgRcv, errorIntentFilter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }


    /********************* snackbar message broadcast receiver ***************************************/
    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);

        IntentFilter snackbarIntentFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        snackbarIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mSnackbarMessageRcv, snackbarIntentFilter);
    }

    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Both fields need at least one character, and whitespace counts, so a title of two spaces
        // passes. If either field is empty, the tap does nothing and gives no feedback.
        if (mTitleEt.getText().length() > 0 && mTextEt.getText().length() > 0) {
            createSuggestion(mTitleEt.getText().toString(), mTextEt.getText().toString());
        }
    }

    /*********************************** listener implementation ******************************************************/
    @Override
    public void handleSuggestionCreated(String suggestionId) {
        // The suggestion id is not used, and the progress overlay is not hidden because the screen
        // is closing.
        finish();
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Error broadcasts share one action across screens, so only errors for CREATE_SUGGESTION
        // are handled here and all others are dropped.
        if (type == MessageType.CREATE_SUGGESTION) {
            // runOnUiThread makes the view changes happen on the main thread whichever thread
            // delivers the broadcast.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                    hideProgressBar();
                }
            });
        }
    }

    @Override
    public void handleSnackbarMessage(String key) {
        // snackbar messages are not shown on this screen
    }


    /*********************************** helper methods ****************************************************************/
    private void createSuggestion(String title,String contents) {
        // The overlay stays visible until a creation broadcast finishes the activity or a matching
        // error hides it. If neither broadcast arrives, it stays up.
        showProgressBar();
        SuggestionsManager.createSuggestion(title, contents);
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

}
