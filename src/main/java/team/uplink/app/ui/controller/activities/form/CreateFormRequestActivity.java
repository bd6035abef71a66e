/*
 * Lets the user pick one of their forms, fill in its typed fields and send a new form request over
 * the app's messaging layer. The full form list arrives as JSON in the launching intent (or the
 * saved state). A request for the user's own form ids goes out from onCreate, and handleMyForms
 * narrows the full list to the spinner's choices. Choosing a spinner entry rebuilds one input row
 * per form value. The done button reads those rows back into a JsonObject and calls
 * createFormRequest, and the created-receiver callback closes the screen. The four receivers exist
 * only between onResume and onPause.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormsSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Acts as its own handler for form, error and snackbar broadcasts and as the click listener of the
 * done button.
 */
public class CreateFormRequestActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler, SnackBarMessageHandler, View.OnClickListener {

    private Spinner mSpinner;
    private FormsSpinAdapter mSpinAdapter;
    private EditText mTitleEt;
    private EditText mTextEt;

    private LinearLayout mFieldLayout;

    /**
     * Spinner choices: index 0 is the placeholder entry added by initSpinner, and every later
     * index is a form the user may request.
     */
    private List<Form> mMyForms;
    /**
     * Every form parsed from the intent JSON; handleMyForms only filters it and never reloads it.
     */
    private List<Form> mAllForms;

    private View mDoneButton;
    private View mProgressBarInterceptor;

    /**
     * Form chosen in the spinner, or null while the placeholder is selected; onClick reads its
     * values to collect the inputs.
     */
    private Form mCurrentForm;

    /**
     * Id of the chosen form; onClick does nothing while it is null.
     */
    private String mNewRequestFormId;

    /**
     * Raw JSON kept only so onSaveInstanceState can hand it back when the activity is recreated.
     */
    private String mJson;

    private ProgressBar mProgressBar;

    private MyFormsReceiver mMyFormsReceiver;
    private FormRequestCreatedReceiver mFormRequestCreatedReceiver;

    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;

    /**
     * Reads the form JSON from the intent on first start and from the saved bundle after
     * recreation, and finishes at once if neither holds it. The views must be looked up before the
     * forms request is sent, because its callback touches the spinner and the fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_form_request);

        String json = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                json = extras.getString("json", null);
            }
        } else {
            json = savedInstanceState.getString("json");
        }

        if(json == null) {
            finish();
            return;
        }

        mJson = json;
        mMyForms = new ArrayList<>();
        // Gson turns the JSON array into the full form list; mMyForms stays empty until
        // handleMyForms fills it, so the first spinner shows only the placeholder.
        mAllForms = new GsonBuilder().create().fromJson(json, new TypeToken<List<Form>>(){}.getType());

        initAppBar();
        initSpinner();

        mTitleEt = findViewById(R.id.title_et);
        mTextEt = findViewById(R.id.text_et);
        mFieldLayout = findViewById(R.id.layout);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);

        // Asks for the ids of the user's forms; the answer comes back through MyFormsReceiver into
        // handleMyForms.
        FormsManager.getMyForms(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("json", mJson);
    }

    /**
     * Receivers are registered only while the activity is in the foreground, so answers that
     * arrive while it is paused reach no handler here.
     */
    @Override
    protected void onResume() {
        bindMyFormsReceiver();
        bindFormRequestCreatedReceiver();

        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();
        super.onResume();
    }

    /**
     * Each unbind method checks its field for null, so a pause without a matching resume does no
     * harm.
     */
    @Override
    protected void onPause() {
        unbindMyFormsReceiver();
        unbindFormRequestCreatedReceiver();

        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_form_request);
    }

    /**
     * Rebuilds the spinner from mMyForms and is called both at startup and after handleMyForms
     * replaces that list. The placeholder must go in at index 0 after any sorting, because the
     * listener treats position 0 as "no form".
     */
    private void initSpinner() {
        mMyForms.add(0, new Form(MyApplication.getContext().getString(R.string.select_form), MyApplication.getContext().getString(R.string.select_form), new ArrayList<FormValue>(), null, "", ""));
        mSpinAdapter = new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms);

        mSpinner = findViewById(R.id.spinner);
        FormsSpinAdapter customAdapter = new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms);
        mSpinner.setAdapter(customAdapter);

        // Selecting position 0 without animation keeps the placeholder shown after a rebuild.
        if(mMyForms.size() > 0) {
            mSpinner.setSelection(0, false);
        }

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions map straight onto mMyForms. For example, with [placeholder, A, B],
                // position 2 selects B, shows the done button and builds B's rows, while position
                // 0 clears the selection and hides the button.
                if(i == 0) {
                    mCurrentForm = null;
                    mNewRequestFormId = null;
                    mDoneButton.setVisibility(View.GONE);
                } else {
                    mCurrentForm = mMyForms.get(i);
                    mNewRequestFormId = mCurrentForm.getId();
                    mDoneButton.setVisibility(View.VISIBLE);
                }
                initFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds one row per value of mCurrentForm, and only the input that matches the value's type
     * is made visible. With no form chosen, the layout is simply left empty.
     */
    private void initFields() {
        mFieldLayout.removeAllViews();

        if(mCurrentForm != null) {
            LayoutInflater vi = getLayoutInflater();
            for (FormValue v : mCurrentForm.getValues()) {
                View row;
                row = vi.inflate(R.layout.form_request_create_field_item, null);
                // The row is tagged with the value's position so that onClick can find it again
                // with findViewWithTag. If two values share a position, both lookups return the
                // first such row.
                row.setTag(v.getPosition());

                if(v.isRequired()) {
                    ((TextView) row.findViewById(R.id.tv)).setText(v.getName());
                } else {
                    ((TextView) row.findViewById(R.id.tv)).setText(v.getName() + " " + MyApplication.getContext().getString(R.string.optional));
                }

                // Every input is hidden first because the row layout holds all five kinds, and the
                // switch then shows just one.
                row.findViewById(R.id.string_et).setVisibility(View.GONE);
                row.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                row.findViewById(R.id.integer_et).setVisibility(View.GONE);
                row.findViewById(R.id.date_et).setVisibility(View.GONE);
                row.findViewById(R.id.time_et).setVisibility(View.GONE);

                switch(v.getType()) {
                    case STRING:
                        row.findViewById(R.id.string_et).setVisibility(View.VISIBLE);
                        break;
                    case BOOLEAN:
                        row.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                        break;
                    case INTEGER:
                        row.findViewById(R.id.integer_et).setVisibility(View.VISIBLE);
                        break;
                    case DATE:
                        row.findViewById(R.id.date_et).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.date_et).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                Calendar calendar = Calendar.getInstance();
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                                        Calendar cal = Calendar.getInstance();
                                        // Stores midnight of the chosen day as epoch milliseconds
                                        // in the field's tag, while the text shows the date
                                        // formatted from seconds. onClick submits the text, not
                                        // the tag.
                                        cal.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
                                        clickedView.findViewById(R.id.date_et).setTag(cal.getTimeInMillis());
                                        ((TextView)clickedView.findViewById(R.id.date_et)).setText(DateHelper.getDateOnlyFormattedFromSeconds(cal.getTimeInMillis() / 1000));
                                    }
                                }, year, month, day);
                                datePickerDialog.setTitle(MyApplication.getContext().getString(R.string.valid_until));
                                // The minimum is the current moment, so days before today cannot
                                // be picked.
                                datePickerDialog.setMinDate(calendar);
                                datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                            }
                        });
                        break;
                    case TIME:
                        row.findViewById(R.id.time_et).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.time_et).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clickedView) {
                                Calendar calendar = Calendar.getInstance();
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);

                                // The time picker starts at the current hour and minute and uses
                                // the device's 12/24-hour setting.
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);

                                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                        Calendar cal = Calendar.getInstance();
                                        // The date picker's callback leaves the chosen date in the
                                        // tag as milliseconds. When it is present, that day is
                                        // kept and only the time of day is replaced; without it,
                                        // today's date is used.
                                        if(clickedView.findViewById(R.id.time_et).getTag() != null) {
                                            long milliseconds = (long) clickedView.findViewById(R.id.time_et).getTag();
                                            cal.setTimeInMillis(milliseconds);
                                        }
                                        // Re-setting year, month and day from the same calendar
                                        // keeps the date and overwrites hour, minute and second.
                                        // For example, a tag of 5 March 09:12 followed by a chosen
                                        // time of 14:30:00 gives 5 March 14:30:00.
                                        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, second);

                                        clickedView.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                                        ((TextView)clickedView.findViewById(R.id.time_et)).setText(DateHelper.getDateAndTimeFormattedFromSeconds(cal.getTimeInMillis() / 1000));
                                    }
                                }, hour, minute, DateFormat.is24HourFormat(MyApplication.getContext()));
                                timePickerDialog.show(getSupportFragmentManager(), "Time Picker");

                                // Shown on top of the time picker, so the date is chosen first and stored in the tag
                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePickerDialog view, int selectedYear, int selectedMonth, int selectedDay) {
                                        Calendar cal = Calendar.getInstance();
                                        // The current time of day is used only as a placeholder
                                        // until onTimeSet replaces it. This callback writes the
                                        // tag and does not set the field's text.
                                        cal.set(selectedYear, selectedMonth, selectedDay, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                                        clickedView.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                                    }
                                }, year, month, day);
                                datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                            }
                        });
                        break;
                    default:
                        break;
                }

                mFieldLayout.addView(row);
            }
        }
    }

    /**
     * The action name is the company prefix plus a fixed suffix. The high priority is set on the
     * filter passed to the app's ordered local broadcast manager.
     */
    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mFormRequestCreatedReceiver, filter);
    }

    private void unbindFormRequestCreatedReceiver() {
        if(mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mMyFormsReceiver, filter);
    }

    private void unbindMyFormsReceiver() {
        if(mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    /**
     * Unlike the other three receivers, this filter keeps the default priority.
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mErrorMsgRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        if(mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).registerReceiver(mSnackbarMessageRcv, filter);
    }

    private void unbindSnackbarMessageReceiver() {
        if(mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }


    /**
     * Works only when a form is selected. It walks the form's values, reads each matching row into
     * a JsonObject keyed by value name, and sends the request only if no required value is
     * missing. Each missing required value shows its own toast, because the loop continues after a
     * failure.
     */
    @Override
    public void onClick(View view) {
        if(mNewRequestFormId != null) {
            JsonObject values = new JsonObject();

            boolean isFormFilledOut = true;

            for(FormValue v : mCurrentForm.getValues()) {
                // Looks up the row built by initFields through its position tag.
                View fieldView = mFieldLayout.findViewWithTag(v.getPosition());
                if(fieldView != null) {
                    switch (v.getType()) {
                        case STRING:
                            String stringValue = ((TextView) fieldView.findViewById(R.id.string_et)).getText().toString();
                            // An empty optional string is left out of the JSON rather than sent as
                            // "".
                            if (stringValue.length() > 0) {
                                values.addProperty(v.getName(), stringValue);
                            } else {
                                if(v.isRequired()) {
                                    isFormFilledOut = false;
                                    showValueNotSetError(v.getName());
                                }
                            }
                            break;
                        case BOOLEAN:
                            // A checkbox always gives a value, so boolean fields are always sent
                            // and are never reported as missing, with unchecked sent as false.
                            boolean boolValue = ((CheckBox) fieldView.findViewById(R.id.boolean_cb)).isChecked();
                            values.addProperty(v.getName(), boolValue);
                            break;
                        case INTEGER:
                            String intString = ((TextView) fieldView.findViewById(R.id.integer_et)).getText().toString();
                            // Empty text, non-digits and numbers beyond int range (such as
                            // "3000000000") all throw here, so they count as unset. An optional
                            // field is then dropped silently, and a required one blocks sending.
                            try {
                                int intValue = Integer.parseInt(intString);
                                values.addProperty(v.getName(), intValue);
                            } catch (NumberFormatException ex) {
                                if(v.isRequired()) {
                                    isFormFilledOut = false;
                                    showValueNotSetError(v.getName());
                                }
                            }
                            break;
                        case DATE:
                            // Sends the formatted display text, not the millisecond tag.
                            String dateValue = ((TextView) fieldView.findViewById(R.id.date_et)).getText().toString();
                            if (dateValue.length() > 0) {
                                values.addProperty(v.getName(), dateValue);
                            } else {
                                if(v.isRequired()) {
                                    isFormFilledOut = false;
                                    showValueNotSetError(v.getName());
                                }
                            }
                            break;
                        case TIME:
                            // Like the date case, this sends the formatted date-and-time text, not
                            // the tag.
                            String timeValue = ((TextView) fieldView.findViewById(R.id.time_et)).getText().toString();
                            if (timeValue.length() > 0) {
                                values.addProperty(v.getName(), timeValue);
                            } else {
                                if(v.isRequired()) {
                                    isFormFilledOut = false;
                                    showValueNotSetError(v.getName());
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // A required value with no row blocks sending without a toast, and the break
                    // ends the whole loop, so later values are not checked.
                    if(v.isRequired()) {
                        isFormFilledOut = false;
                        break;
                    }
                }

            }

            // The progress bar and its interceptor stay up until a created or error callback hides
            // them.
            if(isFormFilledOut) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarInterceptor.setVisibility(View.VISIBLE);
                FormsManager.createFormRequest(null, mNewRequestFormId, values, MyUserManager.getInstance().getUserId());
            }

        }
    }

    /**
     * Also hides the progress views, so a failed check never leaves the screen blocked.
     */
    private void showValueNotSetError(String name) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        Toaster.showToastShort(findViewById(android.R.id.content), String.format(MyApplication.getContext().getString(R.string.form_request_value_not_set), name));
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleFormRequestUpdated(String requestId, FormRequestState state) {

    }

    @Override
    public void handleFormRequestDeleted(String requestId) {

    }

    /**
     * Called through FormRequestCreatedReceiver once the request exists. The UI work is posted
     * with runOnUiThread before the progress views are hidden, a toast is shown and the activity
     * finishes.
     */
    @Override
    public void handleFormRequestCreated(String requestId) {
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.getContext().getString(R.string.form_request_created_successfully));
            finish();
        });
    }

    /**
     * Only errors tagged CREATE_SUGGESTION are shown here, along with hiding the progress views.
     * Errors of any other type leave the progress views visible.
     */
    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        if(type == MessageType.CREATE_SUGGESTION) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                    hideProgressBar();
                }
            });
        }
    }

    /**
     * Builds the spinner choices from the returned ids. Each id is matched case-insensitively
     * against the full form list, and a form is kept only if the local database has the group for
     * its peer group topic with this user.
     */
    @Override
    public void handleMyForms(List<String> ids) {
        mMyForms = new ArrayList<>();
        for(String id : ids) {
            for (Form f : mAllForms) {
                // Forms whose title starts with this literal prefix are never offered, even when
                // their id is returned.
                if(!f.getTitle().startsWith("Krank")) {
                    if (id.equalsIgnoreCase(f.getId())) {
                        if(DbManager.getInstance().getGroup(GroupsHelper.getPeerGroupTopic(f.getPeerGroupId(), MyUserManager.getInstance().getUserId())) != null) {
                            mMyForms.add(f);
                        }
                        // Only the first form whose id matches is looked at, whether or not its
                        // group exists. For example, ids [a, b] with forms [A(a), B(b), C(c)] and
                        // both groups present give [A, B].
                        break;
                    }
                }
            }
        }
        // Sorting relies on Form's natural ordering and runs before initSpinner inserts the
        // placeholder, so the placeholder stays at index 0.
        Collections.sort(mMyForms);
        // The spinner is rebuilt with runOnUiThread because it touches views.
        runOnUiThread(() -> {
            initSpinner();
        });
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleSnackbarMessage(String message) {

    }

    @Override
    public void handleAllForms(List<Form> formRequests) {

    }
}
