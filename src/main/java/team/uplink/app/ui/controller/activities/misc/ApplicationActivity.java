/*
 * Shows one application record and lets the user change its state. The record is loaded from the
 * local database by the topic passed as the "topic" extra or kept in saved state. Each spinner
 * selection is sent through ApplicationsManager.updateApplicationState. While resumed, two
 * receivers listen on the ordered local broadcast manager. Update broadcasts for this topic
 * replace the record and rebuild the spinner; state-update errors reload the record from the
 * database and rebuild it. A bottom skittle opens BoardMessagingActivity for the same topic after
 * storage permission checks, and scrolling up shows the skittles while scrolling down hides them.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.NDSpinner;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

public class ApplicationActivity extends BaseActivity implements ApplicationUpdatedHandler, ErrorMessageHandler {
    /**
     * The record on screen. Every method after onCreate reads it without a null check, because
     * onCreate finishes when it is null or has no text. It is replaced in handleApplicationUpdated
     * and reloaded in handleErrorMessage.
     */
    Application mApplication;

    BottomSkittlesView mSkittlesView;


    /**
     * Both receivers exist only between onResume and onPause and are null otherwise, which is what
     * the unbind methods check before unregistering.
     */
    private ApplicationUpdatedReceiver mApplicationUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * Replaced by a new adapter on every initSpinner call, including rebuilds triggered by
     * broadcasts.
     */
    private StatesSpinAdapter mStateSpinAdapter;
    private NDSpinner mStatesSpinner;


    //<editor-fold desc="Lifecycle">
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_application);

        String topic = null;

        // A fresh launch takes the topic from the intent extras; a recreated activity takes the
        // value written by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                topic = extras.getString("topic", null);
            }
        } else {
            topic = savedInstanceState.getString("topic", null);
        }

        if (topic != null) {
            mApplication = DbApplicationsManager.getApplicationWithTopic(topic);
        }

        // Nothing is shown without a record or its text, so the activity closes before any view
        // setup.
        if (mApplication == null || mApplication.getText() == null) {
            finish();
        } else {
            initView();
            // initSkittles must run before the scroll listener below, which dereferences
            // mSkittlesView on every scroll.
            initSkittles();
            initAppBar();
            initSpinner();

            NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scroll);
            // The cast picks NestedScrollView's own listener interface, because View also declares
            // a setOnScrollChangeListener that a lambda of this shape could match.
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                //TODO calculate distance to know if to show the FAB
                if (scrollY < oldScrollY) {
                    if(!ApplicationActivity.this.mSkittlesView.areSkittlesVisible()) {
                        ApplicationActivity.this.mSkittlesView.showSkittles();
                    }
                } else if (scrollY > oldScrollY) {
                    if(ApplicationActivity.this.mSkittlesView.areSkittlesVisible()) {
                        ApplicationActivity.this.mSkittlesView.hideSkittles();
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause means broadcasts reach the handlers only
        // while this screen is in the foreground.
        bindApplicationUpdatedReceiver();
        bindErrorReceiver();

        // Clears pending notifications at the applications index each time the screen returns.
        NotificationsManager.getInstance().resetNotifications(NotificationsManager.APPLICATIONS_INDEX);
    }

    @Override
    protected void onPause() {
        unbindApplicationUpdatedReceiver();
        unbindErrorReceiver();

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the topic is saved; the record itself is re-read from the database on restore.
        outState.putString("topic", this.mApplication.getTopic());
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Overwrites the record loaded in onCreate with a fresh database copy for the saved topic.
        mApplication = DbApplicationsManager.getApplicationWithTopic(savedInstanceState.getString("topic"));
    }
    //</editor-fold>

    //<editor-fold desc="UI">
    private void initView() {
        TextView titleTv = (TextView) findViewById(R.id.item_title_tv);
        TextView textTv = (TextView) findViewById(R.id.item_text_tv);
        TextView timeTv = (TextView) findViewById(R.id.item_time_tv);
        TextView sourceTv = (TextView) findViewById(R.id.item_source_tv);

        titleTv.setText(mApplication.getTitle());
        textTv.setText(mApplication.getText());
        timeTv.setText(DateHelper.getDateFormattedFromMicros(mApplication.getTimestamp()));
        sourceTv.setText(mApplication.getCreatorName());
    }

    private void initAppBar() {
    }


    void initSkittles() {
        this.mSkittlesView = findViewById(R.id.item_skittles_view);
        // Skittles start visible; afterwards only the scroll listener toggles them.
        this.mSkittlesView.setSkittlesOnStartVisible(true);
        this.mSkittlesView.addOnClickListener(v -> {
            this.goToChat();
        });
        // The single skittle item carries the comments icon. Clicks on the view go to the listener
        // above, which opens the chat.
        this.mSkittlesView.addSkittleView(new BottomSkittlesItem(this, FontAwesome.Icon.faw_comments, R.color.white, R.color.accent, 0));
    }

    //</editor-fold>

    //<editor-fold desc="Spinner">
    private void initSpinner() {
        // Stays at the first entry when the record has no state or its state id is not in the
        // list. Example: states with ids [a, b, c] and current state b give index 1.
        int indexToSelect = 0;
        //Searching the current state to know the right index to be selected
        List<ApplicationState> states = DbApplicationsManager.getAllApplicationStates();

        if (mApplication.getState() != null) {
            for (int i = 0; i < states.size(); i++) {
                if (states.get(i).getId().equals(mApplication.getState().getId())) {
                    indexToSelect = i;
                    break;
                }
            }
        }

        // The last argument tells the adapter whether the record currently has a state.
        mStateSpinAdapter = new StatesSpinAdapter(this, R.layout.spinner_text_item, DbApplicationsManager.getAllApplicationStates(), true, mApplication.getState() != null);
        mStatesSpinner = (NDSpinner) findViewById(R.id.states_spinner);
        mStatesSpinner.setAdapter(mStateSpinAdapter);
        // The initial selection is set without animation, before the listener below is attached.
        mStatesSpinner.setSelection(indexToSelect, false);

        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection first changes the local record, then sends the new state id for
                // this topic, with null as the first argument.
                mApplication.setState(mStateSpinAdapter.getItem(position));

                // The outcome arrives later as an update or error broadcast, handled by the two
                // handler methods below.
                ApplicationsManager.updateApplicationState(null, mApplication.getTopic(), mApplication.getState().getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Bottom on click listener">
    private void goToChat() {
        // When write permission is missing, it is requested through Dexter and the chat opens only
        // if it is granted; otherwise the chat opens at once. On both paths a missing read
        // permission is requested, and the chat activity is started right after that request
        // without waiting for its result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(ApplicationActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ApplicationActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                        42);
                            }
                            Intent chatIntent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
                            chatIntent.putExtra("topic", mApplication.getTopic());
                            startActivity(chatIntent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // On denial the user stays on this screen and sees a short toast.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the request without showing any rationale first.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        42);
            }
            Intent chatIntent = new Intent(MyApplication.getContext(), BoardMessagingActivity.class);
            chatIntent.putExtra("topic", mApplication.getTopic());
            startActivity(chatIntent);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Receivers">
    private void bindApplicationUpdatedReceiver() {
        // A new receiver is created on every resume. The action name carries the company manager's
        // prefix, so only broadcasts sent with the same prefix match.
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        IntentFilter iF = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT"
        );
        // High priority on the ordered local manager lets this receiver get the broadcast ahead of
        // lower-priority registrations.
        iF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mApplicationUpdatedReceiver, iF);
    }

    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            // The handler is detached, then the receiver is unregistered. The field is nulled so a
            // repeated unbind does nothing.
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter iF = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        iF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, iF);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Message handlers">
    @Override
    public void handleApplicationUpdated(Application application) {
        // Updates for other topics are ignored. View work is posted with runOnUiThread so it runs
        // on the UI thread whatever thread delivers the update.
        if (application != null && mApplication != null
                && mApplication.getTopic().equals(application.getTopic())) {
            mApplication = application;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The old listener is removed before the rebuild; initSpinner attaches a fresh
                    // one after setting the new selection.
                    ApplicationActivity.this.mStatesSpinner.setOnItemSelectedListener(null);
                    initSpinner();
                    Toaster.showToastShort(findViewById(android.R.id.content), R.string.application_state_updated);
                }
            });

        }
    }

    @Override
    public void handleErrorMessage(StatusCode status, MessageType type) {
        if (mApplication != null) {
            // Reloading from the database replaces the in-memory state that onItemSelected set,
            // for any error type. Only UPDATE_APPLICATION_STATE errors also rebuild the spinner
            // and show the message.
            mApplication = DbApplicationsManager.getApplicationWithTopic(mApplication.getTopic());

            runOnUiThread(() -> {
                switch (type) {
                    case UPDATE_APPLICATION_STATE:
                        mStatesSpinner.setOnItemSelectedListener(null);
                        initSpinner();
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
                        break;

                    default:
                        break;
                }
            });
        }
    }
    //</editor-fold>
}
