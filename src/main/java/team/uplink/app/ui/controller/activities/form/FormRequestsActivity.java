/*
 * Lists form requests of one kind, either general forms or sick reports, merging the user's own
 * requests with everyone else's into one list without duplicates. Each resume binds five broadcast
 * receivers and then asks FormsManager for both request lists. Each reply replaces its own list
 * and rebuilds the rows, while a created, updated or deleted request triggers a full refetch. The
 * new action sets a flag and fetches all forms, and the forms reply opens the create screen only
 * while that flag is set.
 */
package team.uplink.app.ui.controller.activities.form;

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
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.AllFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormRequestsAdapter;

/**
 * Lists the form requests the user filed and those filed to the forms the user handles (sick
 * reports, forms titled "Krank...", have their own screen). A tap opens a request, the new action
 * fetches all forms and opens the create screen with them. Receivers are bound only while resumed.
 */
public class FormRequestsActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler, View.OnClickListener {

    /**
     * The title prefix of sick report forms, as the create screens filter them.
     */
    private static final String SICK_REPORT_PREFIX = "Krank";

    private RecyclerView mRecyclerView;
    private FormRequestsAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Starts empty, so rows can be built when only one of the two replies has arrived; each reply
     * replaces this list rather than merging into it.
     */
    private List<FormRequest> mMyFormRequests = new ArrayList<>();
    private List<FormRequest> mOtherFormRequests = new ArrayList<>();
    /**
     * Set by the new action: the next forms broadcast opens the create screen.
     */
    private boolean mCreateRequested;

    /**
     * The receivers exist only between bindReceivers and unbindReceivers and are null otherwise,
     * which unbindReceivers checks before releasing each one.
     */
    private FormRequestsReceiver mFormRequestsRcv;
    private AllFormsReceiver mAllFormsRcv;
    private FormRequestCreatedReceiver mFormRequestCreatedRcv;
    private FormRequestUpdatedReceiver mFormRequestUpdatedRcv;
    private ErrorMessageReceiver mErrorMsgRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_requests);

        // The adapter is given the same screen-kind flag that picks the toolbar title below.
        mAdapter = new FormRequestsAdapter(this, isSickReports());
        mRecyclerView = findViewById(R.id.form_requests_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.getContext()));
        mRecyclerView.setAdapter(mAdapter);
        mSwipeRefreshLayout = findViewById(R.id.form_requests_srl);

        Toolbar toolbar = findViewById(R.id.form_requests_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(isSickReports() ? R.string.sick_reports_title : R.string.form_requests_title);
    }

    /**
     * true: this screen shows sick reports.
     */
    protected boolean isSickReports() {
        // Returning true here in a subclass switches the adapter, the title, the belongsHere
        // filter and the screens opened by a tap or the new action over to sick reports.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are bound before refresh, so the replies it requests cannot arrive while no
        // handler is registered.
        bindReceivers();
        // The pull gesture is wired only while resumed, matching the time the receivers are bound
        // to deliver its replies.
        mSwipeRefreshLayout.setOnRefreshListener(this::refresh);
        refresh();
    }

    @Override
    protected void onPause() {
        unbindReceivers();
        mSwipeRefreshLayout.setOnRefreshListener(null);
        // Replies that arrive after the pause are not received, so the indicator is stopped here
        // or it would keep spinning.
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    private void refresh() {
        // Both requests run at once, and the indicator stops with whichever reply comes first,
        // because each reply ends in showFormRequests.
        mSwipeRefreshLayout.setRefreshing(true);
        FormsManager.getMyFormRequests(null);
        FormsManager.getAllFormRequests(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.form_requests, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_new) {
            // The flag is set before the fetch, so even a fast forms reply is taken as the answer
            // to this tap.
            mCreateRequested = true;
            FormsManager.getAllForms(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the tapped request; its state goes as the int value the request screens read.
     */
    @Override
    public void onClick(View view) {
        // The view's tag is read as an Integer row position and used to look up its request.
        FormRequest request = mAdapter.getFormRequest((Integer) view.getTag());
        JsonObject json = new Gson().toJsonTree(request).getAsJsonObject();
        // Adds property "s" to the request's Gson JSON: the state enum's value, or 0 when the
        // state is null.
        json.addProperty("s", request.getState() == null ? 0 : request.getState().getValue());
        Intent intent = new Intent(this, isSickReports() ? SickReportActivity.class : FormRequestActivity.class);
        intent.putExtra("json", json.toString());
        startActivity(intent);
    }

    private boolean belongsHere(String formTitle) {
        // Keeps a form only when "title starts with the prefix" equals the screen kind. On the
        // general screen a title starting with "Krank" gives true == false and is hidden. A null
        // title is hidden on both screens.
        return formTitle != null && formTitle.startsWith(SICK_REPORT_PREFIX) == isSickReports();
    }

    /**
     * The user's own requests first, then the others'; each request once.
     */
    private void showFormRequests() {
        List<FormRequest> shown = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        // Own requests are visited first, so a request found in both lists keeps its place among
        // the own ones; for example, id "a" in both lists yields a single row.
        for (List<FormRequest> list : new List[]{mMyFormRequests, mOtherFormRequests}) {
            for (FormRequest request : list) {
                if (request.getForm() != null && belongsHere(request.getForm().getTitle()) && !ids.contains(request.getId())) {
                    ids.add(request.getId());
                    shown.add(request);
                }
            }
        }
        // The rows are built on the calling thread, and only the adapter and indicator updates are
        // posted to the UI thread.
        runOnUiThread(() -> {
            mAdapter.update(shown);
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {
        // Only this list is replaced, and the other stays as last received.
        mMyFormRequests = formRequests;
        showFormRequests();
    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {
        mOtherFormRequests = formRequests;
        showFormRequests();
    }

    @Override
    public void handleAllForms(List<Form> forms) {
        // A forms reply with no pending new action is ignored, and clearing the flag means one tap
        // opens at most one create screen.
        if (!mCreateRequested) {
            return;
        }
        mCreateRequested = false;
        Intent intent = new Intent(this, isSickReports() ? CreateSickReportActivity.class : CreateFormRequestActivity.class);
        // All forms are passed as one Gson JSON array under "json".
        intent.putExtra("json", new Gson().toJson(forms));
        startActivity(intent);
    }

    @Override
    public void handleFormRequestCreated(String formRequestId) {
        // Any change reloads both lists instead of patching the shown rows; the call is posted
        // because refresh touches the indicator.
        runOnUiThread(this::refresh);
    }

    @Override
    public void handleFormRequestUpdated(String formRequestId, FormRequestState state) {
        runOnUiThread(this::refresh);
    }

    @Override
    public void handleFormRequestDeleted(String formRequestId) {
        runOnUiThread(this::refresh);
    }

    @Override
    public void handleMyForms(List<String> formIds) {
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Only errors from the three fetches this screen starts are handled here.
        if (messageType == MessageType.MY_FORM_REQUESTS || messageType == MessageType.ALL_FORM_REQUESTS
                || messageType == MessageType.ALL_FORMS) {
            // Clearing the flag keeps a later forms reply from opening the create screen after a
            // failed fetch.
            mCreateRequested = false;
            runOnUiThread(() -> {
                mSwipeRefreshLayout.setRefreshing(false);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            });
        }
    }

    private IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            // Each action name is prefixed with the company prefix, so the filter matches only the
            // prefixed action.
            filter.addAction(MyCompanyManager.getInstance().getPrefix() + action);
        }
        filter.setPriority(1000);
        return filter;
    }

    private void bindReceivers() {
        OrderEnabledLocalBroadcastManager manager = OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext());

        // A fresh receiver is made on each bind, and its handler is registered before the receiver
        // is added to the manager, so the first broadcast has a handler.
        mFormRequestsRcv = new FormRequestsReceiver();
        mFormRequestsRcv.registerHandler(this);
        manager.registerReceiver(mFormRequestsRcv, filter("MY_FORM_REQUESTS_INTENT", "ALL_FORM_REQUESTS_INTENT"));

        mAllFormsRcv = new AllFormsReceiver();
        mAllFormsRcv.registerHandler(this);
        manager.registerReceiver(mAllFormsRcv, filter("ALL_FORMS_INTENT"));

        mFormRequestCreatedRcv = new FormRequestCreatedReceiver();
        mFormRequestCreatedRcv.registerHandler(this);
        manager.registerReceiver(mFormRequestCreatedRcv, filter("CREATE_FORM_REQUEST_INTENT"));

        mFormRequestUpdatedRcv = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedRcv.registerHandler(this);
        manager.registerReceiver(mFormRequestUpdatedRcv, filter("UPDATE_FORM_REQUEST_INTENT"));

        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        manager.registerReceiver(mErrorMsgRcv, filter("ERROR_INTENT"));
    }

    private void unbindReceivers() {
        OrderEnabledLocalBroadcastManager manager = OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext());
        // The null checks let an unbind without a prior bind, or a second unbind, do nothing. Each
        // handler is detached before its receiver is unregistered and the field cleared.
        if (mFormRequestsRcv != null) {
            mFormRequestsRcv.unregisterHandler(this);
            manager.unregisterReceiver(mFormRequestsRcv);
            mFormRequestsRcv = null;
        }
        if (mAllFormsRcv != null) {
            mAllFormsRcv.unregisterHandler(this);
            manager.unregisterReceiver(mAllFormsRcv);
            mAllFormsRcv = null;
        }
        if (mFormRequestCreatedRcv != null) {
            mFormRequestCreatedRcv.unregisterHandler(this);
            manager.unregisterReceiver(mFormRequestCreatedRcv);
            mFormRequestCreatedRcv = null;
        }
        if (mFormRequestUpdatedRcv != null) {
            mFormRequestUpdatedRcv.unregisterHandler(this);
            manager.unregisterReceiver(mFormRequestUpdatedRcv);
            mFormRequestUpdatedRcv = null;
        }
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            manager.unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }
}
