/*
 * Shows one form request that arrives as JSON, listing who asked, every filled field and the
 * current state, and lets a reviewer accept or decline a request that is still in progress.
 * onCreate parses the JSON with Gson, then builds the requester header, the state area, the field
 * rows, the chat shortcut and the toolbar, in that order. Accepting or declining opens a dialog,
 * and its reason text is sent through FormsManager while a progress overlay blocks input. The
 * result comes back through two local broadcast receivers that exist only between onResume and
 * onPause. A success refreshes the state area and an error shows a message, and both remove the
 * overlay.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

import java.util.List;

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
 * Implements both handler interfaces so the receivers bound in onResume can call back here. Only
 * the update and error callbacks do any work; the other list and create callbacks are empty.
 */
public class FormRequestActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler {

    BottomSkittlesView mSkittlesView;

    /**
     * Parsed once in onCreate, and every later method reads it without a null check. Its state is
     * changed in place when an update succeeds.
     */
    private FormRequest mFormRequest;
    private ProgressBar mProgressBar;
    /**
     * Shown together with the progress bar while an update is pending, and hidden again by the
     * success or error callback.
     */
    private View mProgressBarInterceptor;
    /**
     * A new receiver is made on every resume and set back to null on pause, so the unbind methods
     * do nothing when the receiver was never bound.
     */
    private FormRequestUpdatedReceiver mFormRequestUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;
    /**
     * Points at the reason field of the dialog shown most recently; it is assigned only after the
     * dialog is shown.
     */
    private EditText mUpdateFormRequestEt;
    private View.OnClickListener mSkittleClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_request);
        // The registered adapter is needed so the request's FormRequestState value is read by
        // FormRequestStateDeserializer and not by Gson's default enum handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .create();
        String json;
        // After re-creation the JSON comes from the saved state; on a fresh start it comes from
        // the launching intent's "json" extra.
        if (savedInstanceState != null)
            json = savedInstanceState.getString("json");
        else {
            Bundle b = getIntent().getExtras();
            json = null;
            if (b != null)
                json = b.getString("json", null);
        }
        // With no JSON there is nothing to show, so the activity closes.
        if (json == null)
            finish();
        else {
            mFormRequest = gson.fromJson(json, FormRequest.class);
            if (mFormRequest != null) {
                if (savedInstanceState != null && savedInstanceState.getSerializable("state") != null)
                    mFormRequest.setState((FormRequestState) savedInstanceState.getSerializable("state"));
                // The requester id is looked up in the local database so its display name can be
                // shown; if no user is found, the raw requester string is shown instead.
                User user = DbManager.getInstance().getUser(mFormRequest.getRequester());
                if (user != null)
                    ((TextView) findViewById(R.id.applicant_tv)).setText(user.getName());
                else
                    ((TextView) findViewById(R.id.applicant_tv)).setText(mFormRequest.getRequester());
                setState();
                initFields();
                initSkittles();
                mProgressBar = findViewById(R.id.progress_bar);
                mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
                initAppBar();
            } else
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are registered only while the activity is in the foreground, so results that
        // arrive while it is paused are not delivered here.
        bindFormRequestUpdatedReceiver();
        bindErrorReceiver();
        if (mFormRequest.getForm().getPeerGroupId() != null && mSkittleClickListener != null)
            mSkittlesView.addOnClickListener(mSkittleClickListener);
    }

    @Override
    protected void onPause() {
        // Unregistering on every pause keeps each resume from leaving an extra receiver
        // registered.
        unbindFormRequestUpdatedReceiver();
        unbindErrorReceiver();
        if (mSkittleClickListener != null)
            mSkittlesView.removeOnClickListener(mSkittleClickListener);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle b = getIntent().getExtras();
        if (b != null)
            outState.putString("json", b.getString("json", null));
        if (mFormRequest != null)
            outState.putSerializable("state", mFormRequest.getState());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the options menu be shown, and it stays empty.
        return true;
    }

    /**
     * Reveals the accept and decline icons; each one opens the confirm dialog with the state it
     * would set.
     */
    private void initIcons() {
        findViewById(R.id.icons).setVisibility(View.VISIBLE);
        findViewById(R.id.icons).findViewById(R.id.decline_icon).setOnClickListener(view -> showConfirmDialog(FormRequestState.DECLINED));
        findViewById(R.id.icons).findViewById(R.id.accept_icon).setOnClickListener(view -> showConfirmDialog(FormRequestState.ACCEPTED));
    }

    /**
     * The view is read-only when the request is no longer IN_PROGRESS or belongs to the current
     * user; otherwise the action icons appear. For example, the user's own IN_PROGRESS request
     * shows its state text with a grey alert icon, while someone else's IN_PROGRESS request shows
     * the icons instead. So the IN_PROGRESS case below is reached only for the user's own
     * requests.
     */
    private void setState() {
        if (mFormRequest.getState() != FormRequestState.IN_PROGRESS || mFormRequest.isMyRequest()) {
            findViewById(R.id.icons).setVisibility(View.GONE);
            findViewById(R.id.state_tv).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.state_tv)).setText(mFormRequest.getState().getStringRepresentation(false));
            IconicsImageView iconicsImageView = findViewById(R.id.state_icon);
            iconicsImageView.setVisibility(View.VISIBLE);
            IconicsDrawable iconicsDrawable = null;
            switch (mFormRequest.getState()) {
                case IN_PROGRESS:
                    iconicsDrawable = new IconicsDrawable(MyApplication.getContext()).icon(CommunityMaterial.Icon.cmd_alert).color(IconicsColor.colorRes(R.color.grey)).size(IconicsSize.dp(25));
                    break;
                case ACCEPTED:
                    iconicsDrawable = new IconicsDrawable(MyApplication.getContext()).icon(CommunityMaterial.Icon.cmd_check).color(IconicsColor.colorRes(R.color.green)).size(IconicsSize.dp(25));
                    break;
                case DECLINED:
                    iconicsDrawable = new IconicsDrawable(MyApplication.getContext()).icon(CommunityMaterial.Icon.cmd_do_not_disturb).color(IconicsColor.colorRes(R.color.red)).size(IconicsSize.dp(25));
                    break;
            }
            // If the state is none of the three handled cases, the drawable stays null.
            iconicsImageView.setIcon(iconicsDrawable);
        } else {
            findViewById(R.id.state_tv).setVisibility(View.GONE);
            findViewById(R.id.state_icon).setVisibility(View.GONE);
            initIcons();
        }
    }

    /**
     * The chat shortcut is wired up only when the form has a peer group id, because the chat topic
     * is built from that id.
     */
    void initSkittles() {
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
     * Write storage permission is requested through Dexter when it is missing. After it is
     * granted, read permission is also requested if needed, but the chat starts at once without
     * waiting for that answer. Both branches build the same topic, peer group id, a slash, then
     * the requester, for example "g1/u7".
     */
    private void goToChat() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            if (ContextCompat.checkSelfPermission(FormRequestActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(FormRequestActivity.this,
                                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 0x2A);
                            }
                            Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
                            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        // Continues straight to the system prompt, with no custom explanation
                        // first.
                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) { token.continuePermissionRequest(); }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 0x2A);
            }
            Intent intent = new Intent(MyApplication.getContext(), PeerGroupMessagingActivity.class);
            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
            startActivity(intent);
        }
    }

    /**
     * The action is the prefix from MyCompanyManager followed by "UPDATE_FORM_REQUEST_INTENT", so
     * it matches only broadcasts built with the same prefix. The high priority places this
     * receiver early when OrderEnabledLocalBroadcastManager delivers to receivers in order.
     */
    private void bindFormRequestUpdatedReceiver() {
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);
        IntentFilter updateRecIF = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        updateRecIF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFormRequestUpdatedReceiver, updateRecIF);
    }

    /**
     * The handler is detached before the receiver is unregistered, and the field is cleared so
     * that calling this again does nothing.
     */
    private void unbindFormRequestUpdatedReceiver() {
        if (mFormRequestUpdatedReceiver != null) {
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        // Uses the same prefix scheme as the update receiver, with "ERROR_INTENT" as the suffix.
        IntentFilter errRecIF = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errRecIF.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorRcv, errRecIF);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * The title is the form's own title when there is one, otherwise a generic resource string.
     * The up arrow is enabled and is handled in onOptionsItemSelected.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (mFormRequest != null && mFormRequest.getForm() != null)
            getSupportActionBar().setTitle(mFormRequest.getForm().getTitle());
        else
            getSupportActionBar().setTitle(R.string.form_request);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow acts exactly like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row is built for each value the form defines, and the answer is looked up in the
     * request's values by that value's name. A field that is not required gets the "optional"
     * string appended after a space, so "Age" becomes "Age " followed by that text.
     */
    private void initFields() {
        LinearLayout layout = findViewById(R.id.layout);
        LayoutInflater inflater = getLayoutInflater();
        for (FormValue value : mFormRequest.getForm().getValues()) {
            View view = inflater.inflate(R.layout.form_request_field_item, null);
            if (value.isRequired())
                ((TextView) view.findViewById(R.id.header_tv)).setText(value.getName());
            else
                ((TextView) view.findViewById(R.id.header_tv)).setText(value.getName() + " " + MyApplication.getContext().getString(R.string.optional));
            switch (value.getType()) {
                case STRING:
                case DATE:
                case TIME:
                    view.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                    // STRING, DATE and TIME rows are added only when the value is not null, so a
                    // missing text answer leaves no row. INTEGER and BOOLEAN rows are added only
                    // when an answer exists.
                    String val = mFormRequest.getValues().get(value.getName()) != null ? mFormRequest.getValues().get(value.getName()).getAsString() : null;
                    if (val != null) {
                        ((TextView) view.findViewById(R.id.value_tv)).setText(val);
                        layout.addView(view);
                    }
                    break;
                case INTEGER:
                    if (mFormRequest.getValues().get(value.getName()) == null)
                        break;
                    view.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                    // Appending an empty string turns the int into its decimal text, for example 5
                    // becomes "5".
                    String valI = mFormRequest.getValues().get(value.getName()).getAsInt() + "";
                    ((TextView)view.findViewById(R.id.value_tv)).setText(valI);
                    layout.addView(view);
                    break;
                case BOOLEAN:
                    if (mFormRequest.getValues().get(value.getName()) == null)
                        break;
                    view.findViewById(R.id.value_tv).setVisibility(View.GONE);
                    view.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                    ((CheckBox)view.findViewById(R.id.boolean_cb)).setChecked(mFormRequest.getValues().get(value.getName()).getAsBoolean());
                    // The checkbox is disabled so it only shows the submitted answer and cannot be
                    // toggled.
                    view.findViewById(R.id.boolean_cb).setEnabled(false);
                    layout.addView(view);
                    break;
            }
        }
    }

    /**
     * Only ACCEPTED and DECLINED have a dialog title; any other state leaves stringId at -1, and
     * no dialog is shown.
     */
    private void showConfirmDialog(FormRequestState newState) {
        int stringId = -1;
        switch (newState) {
            case ACCEPTED:
                stringId = R.string.accept;
                break;
            case DECLINED:
                stringId = R.string.decline;
                break;
        }
        if (stringId != -1) {
            MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(stringId)
                    .customView(R.layout.dialog_update_form_request, true)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // The overlay stays up until handleFormRequestUpdated or
                            // handleErrorMessage hides it, which blocks further taps while the
                            // request is pending.
                            mProgressBar.setVisibility(View.VISIBLE);
                            mProgressBarInterceptor.setVisibility(View.VISIBLE);
                            // Sends the request id, the chosen state and the reason typed in the
                            // dialog; the field is cleared afterwards so old text does not carry
                            // over.
                            FormsManager.updateFormRequest(null, mFormRequest.getId(), newState, mUpdateFormRequestEt.getText().toString(), -1L);
                            mUpdateFormRequestEt.setText("");
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            mUpdateFormRequestEt.setText("");
                        }
                    })
                    .show();
            // The custom view exists only once the dialog is built, so the reason field is looked
            // up after show(); the button callbacks read it later, when they are clicked.
            mUpdateFormRequestEt = dialog.getCustomView().findViewById(R.id.reason_et);
        }
    }

    @Override
    public void handleAllFormRequests(List<FormRequest> requests) {
        //No use
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> requests) {
        //No use
    }

    @Override
    public void handleAllForms(List<Form> forms) {
        //No use
    }

    @Override
    public void handleMyForms(List<String> formIds) {
        //No use
    }

    @Override
    public void handleFormRequestCreated(String originalObjId) {
        //No use
    }

    /**
     * Can be called from the receiver outside the UI thread, so all view work is posted with
     * runOnUiThread. The local state is updated before setState runs again, so an ACCEPTED or
     * DECLINED result hides the action icons and shows the new state.
     */
    @Override
    public void handleFormRequestUpdated(String originalObjId, FormRequestState newState) {
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.form_request_updated_successfully));
            mFormRequest.setState(newState);
            setState();
        });
    }

    @Override
    public void handleFormRequestDeleted(String originalObjId) {
        //No use
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType ofType) {
        // Only errors about UPDATE_FORM_REQUEST messages are handled; others are ignored. Removing
        // the overlay here lets the user try again after the error message is shown.
        if (ofType == MessageType.UPDATE_FORM_REQUEST) {
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, ofType);
            });
        }
    }
}
