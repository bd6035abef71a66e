/*
 * Shows one sick report read-only and lets the user end it by choosing a healthy-from date. The
 * report arrives as JSON under the key "json", either in the starting intent or in the saved state
 * bundle. It is parsed with Gson into a FormRequest, and each field defined by its form is
 * rendered from the request's value map. When the report is IN_PROGRESS, a chosen date is sent
 * through FormsManager as an ACCEPTED update. The reply comes back through two local broadcast
 * receivers, which are registered in onResume and removed in onPause. They hide the progress views
 * and then either refresh the state display or show an error. If the form has a peer group,
 * tapping the bottom bar opens a chat with the requester once storage permission is held.
 */
package team.uplink.app.ui.controller.activities.form;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * The two handler interfaces let the receivers bound in onResume call back into this screen. Only
 * handleFormRequestUpdated and handleErrorMessage act; the remaining FormsHandler callbacks are
 * empty.
 */
public class SickReportActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler {

    /**
     * The report on display, built once in onCreate. Every later method reads it without a null
     * check, which holds because onCreate finishes and returns early whenever it cannot be built.
     * Its state is overwritten in place when an update reply arrives.
     */
    private FormRequest mFormRequest;

    private ProgressBar mProgressBar;
    /**
     * Paired with mProgressBar; both are hidden together whenever a reply or an error for an
     * update arrives.
     */
    private View mProgressBarInterceptor;
    private EditText mUpdateFormRequestEt;

    Button mHealthyBtn;

    BottomSkittlesView mSkittlesView;
    /**
     * Added to mSkittlesView in onResume and removed in onPause, in each case only when it is
     * non-null.
     */
    private View.OnClickListener mSkittleClickListener;

    /**
     * Both receivers are created anew on every onResume and set back to null in onPause, so a
     * non-null field means that receiver is currently registered.
     */
    private FormRequestUpdatedReceiver mFormRequestUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sick_report);

        // The type adapter makes Gson parse the state field with FormRequestStateDeserializer
        // rather than the default enum handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .create();

        String jsonStr;

        // A fresh start reads the "json" extra, and a missing extras bundle leaves jsonStr null; a
        // re-created activity reads the same key from the saved bundle instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            jsonStr = null;
            if (extras != null) {
                jsonStr = extras.getString("json", null);
            }
        } else {
            jsonStr = savedInstanceState.getString("json");
        }

        // Without JSON there is nothing to show, so the screen closes and returns before any view
        // is filled.
        if (jsonStr == null) {
            finish();
            return;
        }

        mFormRequest = gson.fromJson(jsonStr, FormRequest.class);
        // A parse that yields null is treated like missing JSON, so no later step ever runs with a
        // null mFormRequest.
        if (mFormRequest == null) {
            finish();
            return;
        }

        // The requester is shown by the name stored in the local database when that user is known,
        // and by the raw requester value otherwise.
        User user = DbManager.getInstance().getUser(mFormRequest.getRequester());
        if (user != null) {
            ((TextView) findViewById(R.id.applicant_tv)).setText(user.getName());
        } else {
            ((TextView) findViewById(R.id.applicant_tv)).setText(mFormRequest.getRequester());
        }

        // The button must be looked up before setState runs, because setState shows or hides it
        // and attaches its click handler.
        mHealthyBtn = findViewById(R.id.set_healthy_btn);
        setState();

        initFields();
        initSkittles();
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        initAppBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindFormRequestUpdatedReceiver();
        bindErrorReceiver();

        // The chat click listener only matters for forms linked to a peer group, so for other
        // forms it is never added.
        if (mFormRequest.getForm().getPeerGroupId() != null) {
            if (mSkittleClickListener != null) {
                mSkittlesView.addOnClickListener(mSkittleClickListener);
            }
        }
    }

    @Override
    protected void onPause() {
        // Receivers are removed before super.onPause, so no update or error is delivered to the
        // handler methods while the screen is not in the foreground.
        unbindFormRequestUpdatedReceiver();
        unbindErrorReceiver();

        if (mSkittleClickListener != null) {
            mSkittlesView.removeOnClickListener(mSkittleClickListener);
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putString("json", extras.getString("json", null));
        }
    }

    /**
     * Fills the state label and icon from mFormRequest's current state. It runs once from onCreate
     * and again after every successful update, so it must be safe to repeat; each run replaces the
     * icon and re-decides whether the button is visible.
     */
    private void setState() {
        findViewById(R.id.state_tv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.state_tv)).setText(mFormRequest.getState().getStringRepresentation(true));
        IconicsImageView icon = findViewById(R.id.state_icon);
        icon.setVisibility(View.VISIBLE);
        IconicsDrawable iconDrawable = null;
        // Only IN_PROGRESS (red do-not-disturb) and ACCEPTED (green check) have icons. Any other
        // state leaves iconDrawable null, and the icon view keeps whatever it showed before.
        switch (mFormRequest.getState()) {
            case IN_PROGRESS:
                iconDrawable = new IconicsDrawable(MyApplication.getContext())
                        .icon(CommunityMaterial.Icon.cmd_do_not_disturb)
                        .color(IconicsColor.Companion.colorRes(R.color.red))
                        .size(IconicsSize.Companion.dp(25));
                break;
            case ACCEPTED:
                iconDrawable = new IconicsDrawable(MyApplication.getContext())
                        .icon(CommunityMaterial.Icon.cmd_check)
                        .color(IconicsColor.Companion.colorRes(R.color.green))
                        .size(IconicsSize.Companion.dp(25));
                break;
        }
        if (iconDrawable != null) {
            icon.setIcon(iconDrawable);
        }

        // The healthy button is offered only while the report is IN_PROGRESS. After an update to
        // ACCEPTED, the second setState call hides it, so a report cannot be closed twice from
        // this screen.
        if (mFormRequest.getState() == FormRequestState.IN_PROGRESS) {
            mHealthyBtn.setVisibility(View.VISIBLE);
            mHealthyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setHealthyDate();
                }
            });
        } else {
            mHealthyBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker that starts on today and will not allow earlier days. Today's year,
     * month and day are taken in UTC, so they can differ from the local date near midnight.
     */
    private void setHealthyDate() {
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((view, year1, monthOfYear, dayOfMonth) -> {
            // Calendar.getInstance uses the device's default time zone, so the picked day is read
            // as local 00:00:01, not UTC. monthOfYear is zero-based, as Calendar.MONTH expects, so
            // it is passed on unchanged.
            Calendar calendar = Calendar.getInstance();
            calendar.set(year1, monthOfYear, dayOfMonth, 0, 0, 1);
            // Integer division turns milliseconds into epoch seconds and drops the leftover
            // milliseconds that calendar.set keeps from the current time. For example, 5,000,999
            // ms becomes 5,000 s.
            long timestamp = calendar.getTimeInMillis() / 1000L;
            // The update carries the ACCEPTED state, an empty text and the seconds timestamp. Its
            // outcome comes back asynchronously through handleFormRequestUpdated or
            // handleErrorMessage, not from this call.
            FormsManager.updateFormRequest(null, mFormRequest.getId(), FormRequestState.ACCEPTED, "", timestamp);
        }, year, month, day);
        datePickerDialog.setTitle(MyApplication.getContext().getString(R.string.healthy_from));
        // setMinDate receives the same UTC calendar, so the earliest day the user can pick is
        // today's UTC date.
        datePickerDialog.setMinDate(now);
        datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
    }

    void initSkittles() {
        // Without a peer group id there is no chat topic to open, so the bottom bar gets no click
        // action.
        if (mFormRequest.getForm().getPeerGroupId() != null) {
            findViewById(R.id.bottom_skittles_item_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToChat();
                }
            });
        }
    }

    /**
     * Opens the peer group chat for this requester once write-storage permission is held. If it is
     * already granted, the chat starts at once; if not, Dexter asks for it first and the chat
     * starts only when it is granted.
     */
    private void goToChat() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // Read permission is requested with code 42, but the chat activity is started
                // straight after without waiting for the user's answer.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
            // The chat topic is the form's peer group id and the requester joined by a slash, so
            // each requester has a separate thread per group.
            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
            startActivity(intent);
        } else { // Permission to access the storage is missing, request it
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if(ContextCompat.checkSelfPermission(SickReportActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED){
                                ActivityCompat.requestPermissions(SickReportActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A denial shows a short toast and does not open the chat.
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // The request continues without showing any rationale to the user
                            // first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
    }

    private void bindFormRequestUpdatedReceiver() {
        // A new receiver is built on every call; unbindFormRequestUpdatedReceiver must run before
        // the next bind, or the earlier instance stays registered.
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);
        // The action name carries the company prefix, so this receiver matches only update
        // broadcasts sent under the same prefix.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(
                MyApplication.getContext()).registerReceiver(
                mFormRequestUpdatedReceiver, intentFilter);
    }

    private void unbindFormRequestUpdatedReceiver() {
        // The null check makes a second unbind, or an unbind before any bind, do nothing.
        if (mFormRequestUpdatedReceiver != null) {
            // The handler is detached before the receiver is unregistered, so a broadcast still
            // being delivered cannot reach this activity.
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(
                    MyApplication.getContext()).unregisterReceiver(
                    mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        // Errors use their own prefixed action. handleErrorMessage then keeps only errors whose
        // type is UPDATE_FORM_REQUEST.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(
                MyApplication.getContext()).registerReceiver(
                mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(
                    MyApplication.getContext()).unregisterReceiver(
                    mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no option items.
        return true;
    }

    private void initAppBar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.sick_report);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is routed to onBackPressed, so it behaves the same as the back
        // button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds one row per field in the form definition and looks up each answer by the field's name
     * in the request's value map. A field with no answer, or a type other than the five handled,
     * inflates a row that is never added to the layout.
     */
    private void initFields() {
        LinearLayout layout = findViewById(R.id.layout);

        LayoutInflater inflater = getLayoutInflater();
        List<FormValue> values = mFormRequest.getForm().getValues();
        for (FormValue value : values) {
            View view = inflater.inflate(R.layout.form_request_field_item, null);
            // Optional fields get the localized optional word after their name, separated by a
            // space, for example "Phone" becomes "Phone " followed by that word. Required fields
            // show just the name.
            if (value.isRequired()) {
                ((TextView) view.findViewById(R.id.header_tv)).setText(value.getName());
            } else {
                ((TextView) view.findViewById(R.id.header_tv)).setText(value.getName() + " " + MyApplication.getContext().getString(R.string.optional));
            }

            switch (value.getType()) {
                case STRING:
                case DATE:
                case TIME:
                    // STRING, DATE and TIME answers are all shown as the JSON value's string text,
                    // with no date or time formatting applied.
                    JsonElement stringJsonElement = mFormRequest.getValues().get(value.getName());
                    if (stringJsonElement != null) {
                        String stringValue = stringJsonElement.getAsString();
                        if (stringValue != null) {
                            view.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                            ((TextView) view.findViewById(R.id.value_tv)).setText(stringValue);
                            layout.addView(view);
                        }
                    }
                    break;
                case BOOLEAN:
                    JsonElement boolJsonElement = mFormRequest.getValues().get(value.getName());
                    if (boolJsonElement != null) {
                        view.findViewById(R.id.value_tv).setVisibility(View.GONE);
                        view.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                        ((CheckBox) view.findViewById(R.id.boolean_cb)).setChecked(boolJsonElement.getAsBoolean());
                        view.findViewById(R.id.boolean_cb).setEnabled(false);
                        layout.addView(view);
                    }
                    break;
                case INTEGER:
                    JsonElement intJsonElement = mFormRequest.getValues().get(value.getName());
                    if (intJsonElement != null) {
                        view.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                        // The answer is read as an int and concatenated with an empty string to
                        // get its decimal text, for example 12 becomes "12".
                        String intValue = "" + intJsonElement.getAsInt();
                        ((TextView) view.findViewById(R.id.value_tv)).setText(intValue);
                        layout.addView(view);
                    }
                    break;
            }
        }
    }

    @Override
    public void handleErrorMessage(StatusCode status, MessageType type) {
        // Errors for other message types are ignored here, so only a failed update hides the
        // progress views and shows a message.
        if (type == MessageType.UPDATE_FORM_REQUEST) {
            // The views are changed inside runOnUiThread, so this handler can be called from any
            // thread.
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
            });
        }
    }

    @Override
    public void handleFormRequestUpdated(String id, FormRequestState state) {
        // The state change, the UI refresh and the toast all happen on the UI thread. setState is
        // called after setState(state) so that the label, the icon and the healthy button reflect
        // the new state.
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.form_request_updated_successfully));
            mFormRequest.setState(state);
            setState();
        });
    }

    /**
     * This screen shows a single report, so the list and create/delete callbacks of FormsHandler
     * are left empty.
     */
    @Override
    public void handleMyForms(List<String> formIds) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleFormRequestCreated(String s) {

    }

    @Override
    public void handleAllForms(List<Form> forms) {

    }

    @Override
    public void handleFormRequestDeleted(String id) {

    }
}
