/*
 * Shows a screen where the user picks one of their sick-report forms, fills in its typed fields
 * and submits them as a new form request. The full form list arrives as JSON in the launching
 * intent, while the user's own form ids arrive later through a broadcast. handleMyForms intersects
 * the two, keeps forms whose title starts with "Krank" and whose peer group exists in the local
 * database, and rebuilds the spinner. Selecting a form builds one input row per form value, and
 * the done button collects those rows into a JsonObject and sends it through FormsManager.
 * Receivers are registered in onResume and removed in onPause, so replies are handled only while
 * the screen is resumed, and each reply is moved onto the UI thread before views are touched.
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

import com.google.gson.Gson;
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
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormsSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Screen for creating a sick report from a form
 */
public class CreateSickReportActivity
        extends BaseActivity
        implements
        FormsHandler,
        ErrorMessageHandler,
        SnackBarMessageHandler,
        UsersHandler,
        View.OnClickListener {
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private Spinner mSpinner;
    private LinearLayout mFieldLayout;
    private View mDoneButton;
    private EditText mTitleEt;
    private EditText mTextEt;

    /**
     * Id of the form picked in the spinner; it stays null until the spinner's listener fires, and
     * while it is null a click on the done button does nothing.
     */
    private String mNewRequestFormId;
    /**
     * Replaced by handleUsers whenever a users reply arrives for the selected form's tag.
     */
    private List<User> mUsers;
    /**
     * Every form decoded from the "json" string; handleMyForms filters it and never changes it.
     */
    private List<Form> mAllForms;
    /**
     * Forms offered in the spinner, so a spinner position is an index into this list; it starts
     * empty and is replaced as a whole by handleMyForms.
     */
    private List<Form> mMyForms;
    /**
     * Form whose values are shown as input rows and read back by onClick; it must match the rows
     * in mFieldLayout, which initFields rebuilds on every selection.
     */
    private Form mCurrentForm;
    private FormsSpinAdapter mSpinAdapter;
    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    private MyFormsReceiver mMyFormsReceiver;
    private FormRequestCreatedReceiver mFormRequestCreatedReceiver;
    private UsersReceiver mUsersReceiver;
    /**
     * The "json" string this screen was started with, kept so it can be restored on recreation.
     */
    private String mJsonList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The "json" value comes from the launching intent on a fresh start and from the saved
        // state when the activity is recreated; without it there is no form data and the screen
        // closes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sick_report);

        String jsonList = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                jsonList = extras.getString("json", null);
            }
        } else {
            jsonList = (String) savedInstanceState.getString("json");
        }
        if (jsonList == null) {
            // Nothing below runs in this case, so the view fields and lists stay null.
            finish();
        } else {
            // Starts empty so the spinner can be built now; it is filled once the my-forms reply
            // arrives.
            mMyForms = new ArrayList<>();
            Gson gson = new GsonBuilder().create();
            // The TypeToken keeps the generic element type, so Gson builds Form objects rather
            // than plain maps.
            mAllForms = gson.fromJson(jsonList, new TypeToken<List<Form>>(){}.getType());

            mUsers = new ArrayList<>();
            mJsonList = jsonList;

            initAppBar();
            initFormSpinner();

            mTitleEt = findViewById(R.id.title_et);
            mTextEt = findViewById(R.id.text_et);
            mFieldLayout = findViewById(R.id.layout);
            mProgressBar = findViewById(R.id.progress_bar);
            mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
            mDoneButton = findViewById(R.id.done_layout);
            mDoneButton.setOnClickListener(this);

            // Asks for the user's own form ids; the answer comes back through the MyFormsReceiver
            // bound in onResume and ends in handleMyForms.
            FormsManager.getMyForms(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mJsonList != null) {
            outState.putString("json", mJsonList);
        }
    }

    @Override
    protected void onResume() {
        // Receivers are bound here and unbound in onPause, so each resume creates and registers
        // fresh receivers and broadcasts sent while paused are not handled.
        bindMyFormsReceiver();
        bindFormRequestCreatedReceiver();
        bindUsersReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each unbind call checks its field for null and clears it, so a repeated pause, or a
        // pause after onCreate called finish, does nothing extra.
        unbindMyFormsReceiver();
        unbindFormRequestCreatedReceiver();
        unbindUsersReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    /**
     * initialize the app bar
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar set on the line above, so it is not null here.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_sick_report);
    }

    /**
     * initialize the form spinner
     */
    private void initFormSpinner() {
        // Builds the spinner from the current contents of mMyForms; handleMyForms calls this again
        // after replacing that list, because the adapter is created from the list object it is
        // given.
        mSpinAdapter = new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms);

        mSpinner = findViewById(R.id.spinner);
        FormsSpinAdapter adapter = new FormsSpinAdapter(
                this,
                R.layout.spinner_text_item,
                mMyForms);
        mSpinner.setAdapter(adapter);

        // With an empty list nothing is selected and no users are requested, which is the state
        // right after onCreate.
        if (mMyForms.size() > 0) {
            mSpinner.setSelection(0, false);
            mCurrentForm = mMyForms.get(0);
            // Requests the users for the first form's tag; the reply arrives in handleUsers.
            UserMessagesManager.getUsers(null, mCurrentForm.getTag());
        }

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The position indexes mMyForms, which must still be the list the adapter was
                // built with.
                mCurrentForm = mMyForms.get(position);
                mNewRequestFormId = mCurrentForm.getId();
                // Storing the id here is what enables submission in onClick; the rows for the new
                // form are then rebuilt from scratch.
                mDoneButton.setVisibility(View.VISIBLE);
                initFields();

                UserMessagesManager.getUsers(null, mCurrentForm.getTag());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * initialize all user filled fields of the form
     */
    private void initFields() {
        // Old rows are removed first, so switching forms never leaves rows of the previous form
        // behind.
        mFieldLayout.removeAllViews();
        if (mCurrentForm != null) {
            LayoutInflater layoutInflater = getLayoutInflater();

            for (FormValue formValue : mCurrentForm.getValues()) {
                // Inflating with a null parent means the row is created unattached; addView at the
                // end of the loop puts it into mFieldLayout.
                View view = layoutInflater.inflate(R.layout.form_request_create_field_item, null);

                // The row is tagged with the value's position so onClick can find it with
                // findViewWithTag; if two values share a position, the lookup returns the first
                // such row for both.
                view.setTag(formValue.getPosition());

                // Optional values get the localized "optional" word appended to their label, for
                // example a name "Note" becomes "Note" plus a space and that word.
                if (formValue.isRequired()) {
                    ((TextView) view.findViewById(R.id.tv)).setText(formValue.getName());
                } else {
                    ((TextView) view.findViewById(R.id.tv)).setText(
                            formValue.getName() + " " + MyApplication.getContext().getString(R.string.optional));
                }

                // Every input is hidden first and only the one matching the value's type is shown
                // below; a type not listed in the switch leaves the row with no visible input.
                view.findViewById(R.id.string_et).setVisibility(View.GONE);
                view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                view.findViewById(R.id.integer_et).setVisibility(View.GONE);
                view.findViewById(R.id.date_et).setVisibility(View.GONE);
                view.findViewById(R.id.time_et).setVisibility(View.GONE);

                // The final copy lets the picker callbacks below reach this row's inputs after the
                // loop has moved on.
                final View v = view;
                switch (formValue.getType()) {
                    case STRING:
                        v.findViewById(R.id.string_et).setVisibility(View.VISIBLE);
                        break;
                    case BOOLEAN:
                        v.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                        break;
                    case INTEGER:
                        v.findViewById(R.id.integer_et).setVisibility(View.VISIBLE);
                        break;
                    case DATE:
                        v.findViewById(R.id.date_et).setVisibility(View.VISIBLE);
                        // A DATE value named "Von", compared ignoring case, is prefilled with
                        // today's date; the calendar is set to 00:00:01 of the current day and
                        // divided by 1000 because DateHelper takes seconds.
                        if (formValue.getName().equalsIgnoreCase("Von")) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 1);

                            ((TextView)v.findViewById(R.id.date_et)).setText(
                                DateHelper.getDateOnlyFormattedFromSeconds(calendar.getTimeInMillis() / 1000));
                        }
                        // Opens a date picker preset to today; setMinDate with the same calendar
                        // prevents choosing a day before today.
                        v.findViewById(R.id.date_et).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Calendar calendar = Calendar.getInstance();
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog datepickerdialog = DatePickerDialog.newInstance(
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                            // Set the chosen year, month and day at midnight
                                            Calendar calendar = Calendar.getInstance();
                                            // The time of day is forced to midnight, while the
                                            // milliseconds of the current instant are left as they
                                            // were; dividing by 1000 below drops them from the
                                            // displayed value.
                                            calendar.set(year, month, day, 0, 0, 0);

                                            // The tag keeps the chosen instant in milliseconds,
                                            // but onClick submits the displayed text, not this
                                            // tag.
                                            v.findViewById(R.id.date_et).setTag(calendar.getTimeInMillis());
                                            ((TextView)v.findViewById(R.id.date_et)).setText(
                                                DateHelper.getDateOnlyFormattedFromSeconds(calendar.getTimeInMillis() / 1000));
                                        }
                                    },
                                        year, month, day
                                );

                                datepickerdialog.setTitle(MyApplication.getContext().getString(R.string.valid_until));
                                datepickerdialog.setMinDate(calendar);
                                datepickerdialog.show(getSupportFragmentManager(), "Date Picker");
                            }
                        });
                        break;
                    case TIME:
                        view.findViewById(R.id.time_et).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.time_et).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The current date and time are read here to preset both pickers.
                                Calendar calendar = Calendar.getInstance();
                                int year = calendar.get(Calendar.YEAR);
                                int month = calendar.get(Calendar.MONTH);
                                int day = calendar.get(Calendar.DAY_OF_MONTH);
                                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                int minute = calendar.get(Calendar.MINUTE);

                                // The time picker starts at the current hour and minute and
                                // follows the device's 12 or 24 hour setting.
                                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                                    new TimePickerDialog.OnTimeSetListener() {
                                        @Override
                                        public void onTimeSet(TimePickerDialog view, int hour, int minute, int second) {
                                            Calendar cal = Calendar.getInstance();
                                            // The tag holds a date chosen in the date picker below
                                            // or an earlier time selection; when it is null,
                                            // today's date is used.
                                            Object tag = v.findViewById(R.id.time_et).getTag();
                                            if (tag != null) {
                                                cal.setTimeInMillis((Long)tag);
                                            }

                                            // Keeps the year, month and day from the tag and
                                            // replaces only the time of day; for example a tag on
                                            // some day at 09:15:00 and a pick of 14:30:00 gives
                                            // that day at 14:30:00.
                                            cal.set(
                                                    cal.get(Calendar.YEAR),
                                                    cal.get(Calendar.MONTH),
                                                    cal.get(Calendar.DAY_OF_MONTH),
                                                    hour,
                                                    minute,
                                                    second);
                                            // Saving the combined instant lets a later time pick
                                            // keep the same date.
                                            v.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                                            ((TextView)v.findViewById(R.id.time_et)).setText(
                                                    DateHelper.getDateAndTimeFormattedFromSeconds(cal.getTimeInMillis() / 1000));
                                        }
                                    },
                                    hour,
                                    minute,
                                    DateFormat.is24HourFormat(MyApplication.getContext()));

                                // Both pickers are shown from one click: the time picker first,
                                // then the date picker.
                                timePickerDialog.show(getSupportFragmentManager(), "Time Picker");

                                // The date picker only writes the tag, so the displayed text
                                // changes only after a time is chosen; a date picked after the
                                // time is kept for the next time pick.
                                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                                    new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                                            // Store the chosen year, month and day.
                                            // The time will be set after the time picker dialog
                                            // got its selection
                                            Calendar cal = Calendar.getInstance();
                                            // The chosen day keeps the current time of day, which
                                            // onTimeSet later replaces with the picked time.
                                            cal.set(year, month, day, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                                            v.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                                        }
                                    },
                                    year, month, day);

                                datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                            }
                        });
                        break;
                }
                // Rows are added in the order of getValues, which is the order they appear on
                // screen.
                mFieldLayout.addView(view);
            }
        }
    }

    /**
     * bind receiver for the my_forms broadcast message
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        // The action name carries the company prefix, so only broadcasts built with the same
        // prefix reach this receiver.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        // Priority 1000 is set on every filter here except the one for error messages.
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mMyFormsReceiver, filter);
    }

    /**
     * unbind receiver for the my_forms broadcast message
     */
    private void unbindMyFormsReceiver() {
        if (mMyFormsReceiver != null) {
            // The handler is removed from the receiver before the receiver is unregistered, and
            // the field is cleared so a later bind creates a new one.
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    /**
     * bind receiver for the create_form_request broadcast message
     */
    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        // Replies to the createFormRequest call in onClick arrive under this action and lead to
        // handleFormRequestCreated.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mFormRequestCreatedReceiver, filter);
    }

    /**
     * unbind receiver for the create_form_request broadcast message
     */
    private void unbindFormRequestCreatedReceiver() {
        if (mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    /**
     * bind UserReceiver to reflect updates
     */
    private void bindUsersReceiver() {
        // Unlike the other bind methods, this one keeps an existing receiver instead of creating a
        // second one.
        if (mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            // Replies to the getUsers calls made on spinner selection arrive under this action and
            // lead to handleUsers.
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            filter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .registerReceiver(mUsersReceiver, filter);
        }
    }

    /**
     * unbind UserReceiver to reflect updates
     */
    private void unbindUsersReceiver() {
        if (mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    /**
     * bind the ErrorMessageReceiver for utilizing the error message bus
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        // This filter gets the default priority rather than 1000.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mErrorMsgRcv, new IntentFilter(
                        MyCompanyManager.getInstance().getPrefix()
                                + "ERROR_INTENT"));
    }

    /**
     * unbind the ErrorMessageReceiver for utilizing the error message bus
     */
    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    /**
     * Bind SnackbarMessageReceiver for utilizing the snackbar options
     */
    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        // Incoming snackbar messages reach handleSnackbarMessage, which does nothing on this
        // screen.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                .registerReceiver(mSnackbarMessageRcv, filter);
    }

    /**
     *
     * Unbind SnackbarMessageReceiver for utilizing the snackbar options
     */
    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.getContext())
                    .unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    @Override
    public void onClick(View v) {

        // Until a form has been selected in the spinner there is nothing to submit, so the click
        // is ignored.
        if (mNewRequestFormId != null) {
            JsonObject formValues = new JsonObject();
            // Set by any missing required value; the loop keeps going after most errors, so
            // showValueNotSetError may run once for each missing field.
            boolean valueError = false;

            for (FormValue formValue: mCurrentForm.getValues()) {
                // Finds the row built by initFields through the tag holding the value's position.
                View valueView = mFieldLayout.findViewWithTag(formValue.getPosition());

                if (valueView != null) {
                    switch (formValue.getType()) {
                        case STRING:
                            String stringValue = ((TextView)valueView.findViewById(R.id.string_et)).getText().toString();

                            // An empty optional string is left out of the JSON instead of being
                            // sent as an empty string.
                            if (stringValue.length() > 0) {
                                formValues.addProperty(formValue.getName(), stringValue);
                            } else if (formValue.isRequired()) {
                                valueError = true;
                                showValueNotSetError(formValue.getName());
                            }
                            break;
                        case BOOLEAN:
                            boolean boolValue = ((CheckBox)valueView.findViewById(R.id.boolean_cb)).isChecked();
                            // A checkbox always has a value, so boolean fields are always sent,
                            // checked or not.
                            formValues.addProperty(formValue.getName(), boolValue);
                            break;
                        case INTEGER:
                            String numValueStr = ((TextView)valueView.findViewById(R.id.integer_et)).getText().toString();

                            try {
                                // Empty text, text such as "12a" or a number beyond int range such
                                // as "3000000000" throws, and the value then counts as not set;
                                // "007" is sent as 7.
                                int numValue = Integer.parseInt(numValueStr);
                                formValues.addProperty(formValue.getName(), numValue);
                            } catch (NumberFormatException e) {
                                if (formValue.isRequired()) {
                                    valueError = true;
                                    showValueNotSetError(formValue.getName());
                                }
                            }
                            break;
                        case DATE:
                            String myDate = ((TextView)valueView.findViewById(R.id.date_et)).getText().toString();

                            if (myDate.length() > 0) {
                                // The date is sent as the text DateHelper displayed, not as the
                                // numeric tag.
                                formValues.addProperty(formValue.getName(), myDate);
                            } else if (formValue.isRequired()) {
                                valueError = true;
                                showValueNotSetError(formValue.getName());
                            }
                            break;
                        case TIME:
                            String myTime = ((TextView)valueView.findViewById(R.id.time_et)).getText().toString();

                            if (myTime.length() > 0) {
                                // Like dates, the combined date and time is sent as its displayed
                                // text.
                                formValues.addProperty(formValue.getName(), myTime);
                            } else if (formValue.isRequired()) {
                                valueError = true;
                                showValueNotSetError(formValue.getName());
                            }
                            break;
                    }

                } else if (formValue.isRequired()) {
                    valueError = true;
                    break;
                }
            }

            // A single missing required value is enough to send nothing; the user must fix it and
            // click again.
            if (!valueError) {
                // The progress bar and its interceptor view stay visible until
                // handleFormRequestCreated or an error of type CREATE_SUGGESTION hides them.
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarInterceptor.setVisibility(View.VISIBLE);
                // Sends the collected values for the selected form together with the current
                // user's id; the reply arrives through the created or error receivers.
                FormsManager.createFormRequest(null, mNewRequestFormId, formValues, MyUserManager.getInstance().getUserId());
            }
        }
    }

    /**
     * shows a short info toast message telling some expected form value wasn't set by the user
     *
     * @param name name of the value
     */
    private void showValueNotSetError(String name ) {
        // The progress views are hidden here as well, so the screen is left in its editable state.
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        Toaster.showToastShort(findViewById(android.R.id.content),
                String.format(MyApplication.getContext().getString(R.string.form_request_value_not_set), name));

    }

    /**
     * dismisses the user uneditable state
     */
    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    /**
     * shows the user the form can't be edited at the moment
     */
    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    @Override
    public void handleErrorMessage(StatusCode error, MessageType type) {

        // Only errors of type CREATE_SUGGESTION are shown here; any other type is ignored by this
        // screen.
        if (type == MessageType.CREATE_SUGGESTION) {
            // The receiver may call in off the UI thread, so the message and the hiding of the
            // progress views run through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(
                        findViewById(android.R.id.content), error, type);
                    hideProgressBar();
                }
            });
        }
    }

    @Override
    public void handleAllForms(List<Form> formList) {

    }

    @Override
    public void handleMyForms(List<String> formIds) {
        // A new list replaces the old one instead of filling it, and initFormSpinner then builds a
        // new adapter around it.
        mMyForms = new ArrayList<>();

        // For example ids a and b with a form id a titled with the "Krank" prefix and a form id b
        // titled otherwise: only form a is considered, and it is kept only if its peer group is
        // stored locally.
        for (String id: formIds) {

            for (Form form: mAllForms) {
                // Forms whose title does not start with "Krank" are never compared with the ids.
                if (form.getTitle().startsWith("Krank")) {
                    // Ids are compared ignoring case, and the first matching form ends the inner
                    // loop whether or not it was added.
                    if (id.equalsIgnoreCase(form.getId())) {
                        // The group is looked up by a topic built from the form's peer group id
                        // and the current user's id; a missing group drops the form from the list.
                        if (DbManager.getInstance().getGroup(
                            GroupsHelper.getPeerGroupTopic(form.getPeerGroupId(), MyUserManager.getInstance().getUserId())) != null) {
                            mMyForms.add(form);
                        }
                        break;
                    }
                }
            }
        }

        // Sorting uses the natural order of Form, so the spinner order does not depend on the
        // order of the ids.
        Collections.sort(mMyForms);

        // The list is built on the calling thread, and the spinner is rebuilt on the UI thread.
        runOnUiThread(() -> initFormSpinner());
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequestList) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequestList) {

    }

    @Override
    public void handleFormRequestCreated(String requestId) {
        // Any created request, whatever its id, hides the progress views, shows the success toast
        // and closes the screen.
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content),
                MyApplication.getContext().getString(R.string.sick_report_created_successfully));
            finish();
        });
    }

    @Override
    public void handleFormRequestDeleted(String requestId) {

    }

    @Override
    public void handleFormRequestUpdated(String requestId, FormRequestState state) {

    }

    @Override
    public void handleSnackbarMessage(String msg) {
    }

    @Override
    public void handleUsers(List<User> userList) {
        // The list is replaced rather than merged, so it always holds the latest reply for the
        // most recently requested tag.
        runOnUiThread(() -> mUsers = userList);
    }
}
