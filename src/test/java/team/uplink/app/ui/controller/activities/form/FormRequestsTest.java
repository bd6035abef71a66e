/*
 * Drives the form request screens under Robolectric over a real MQTT connection. Each test first
 * calls logIn, which sets credentials, starts the MQTT service and waits until the user is
 * connected. Requests are filed in one of two ways. The create screen path goes through
 * openCreateScreen and fill: openCreateScreen stores a peer group, passes the form JSON as an
 * intent extra and picks the last spinner entry, and fill writes into rows matched by their label.
 * The other path is fileAsBen, which publishes straight from a separate Paho client. The list
 * screens are then polled through position until the adapter holds the request, matched by one of
 * its values. Requests outlive a run, so each test makes its key value unique with
 * System.nanoTime.
 */
package team.uplink.app.ui.controller.activities.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.objects.GroupIf;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.adapters.form.FormRequestsAdapter;

/**
 * Form requests of the seed's "vacation" form (tag front: ben files; peer group g/p/1: carla
 * handles), filed on the create screen, listed from the server stand-in's answer and declined.
 */
@RunWith(RobolectricTestRunner.class)
public class FormRequestsTest {

    /** The seed's forms as ALL_FORMS sends them; the vacation form has two required fields. */
    private static final String FORMS = "[{\"i\":\"vacation\",\"t\":\"Vacation request\",\"g\":\"front\",\"f\":\"\","
            + "\"p\":\"g/p/1\",\"v\":[{\"n\":\"First day\",\"p\":0,\"t\":\"d\",\"r\":true},"
            + "{\"n\":\"Days\",\"p\":1,\"t\":\"i\",\"r\":true},{\"n\":\"Note\",\"p\":2,\"t\":\"s\",\"r\":false}]},"
            + "{\"i\":\"sick\",\"t\":\"Krankmeldung\",\"g\":\"front\",\"f\":\"\",\"p\":\"g/p/1\","
            + "\"v\":[{\"n\":\"Sick since\",\"p\":0,\"t\":\"d\",\"r\":true},"
            + "{\"n\":\"Certificate\",\"p\":1,\"t\":\"b\",\"r\":false}]}]";

    /**
     * Set in logIn at the start of each test; the waits, string lookups and intents all use it, so
     * only the static helpers may run before logIn.
     */
    private MyApplication mApplication;

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, to undo the AppHost.install made in logIn.
        AppHost.shutdown();
    }

    @Test
    public void filedRequestIsListed() {
        logIn("ben", "ben-pass-2", true);
        // The nanoTime suffix makes the note unique, so position finds this run's request and not
        // one filed by an earlier run.
        String note = "Family visit " + System.nanoTime();
        CreateFormRequestActivity create = openCreateScreen(FORMS);
        fill(create, "First day", R.id.date_et, "01.03.2027");
        fill(create, "Days", R.id.integer_et, "3");
        fill(create, "Note", R.id.string_et, note);
        // The screen finishes only when the create succeeds, so isFinishing is what the wait polls
        // as the success signal.
        create.findViewById(R.id.done_layout).performClick();
        assertTrue(AppHost.waitFor(mApplication, create::isFinishing, 20000));

        // A fresh list screen is built after the create; the wait polls until the request with
        // this run's note is in its adapter.
        FormRequestsActivity list = Robolectric.buildActivity(FormRequestsActivity.class).setup().get();
        assertTrue(AppHost.waitFor(mApplication, () -> position(list, note) >= 0, 20000));
        // The position is looked up again because the wait's lambda keeps no result.
        FormRequest request = adapter(list).getFormRequest(position(list, note));
        assertEquals("ben", request.getRequester());
        assertEquals(FormRequestState.IN_PROGRESS, request.getState());
    }

    @Test
    public void emptyRequiredValueIsRefusedOnTheScreen() {
        logIn("ben", "ben-pass-2", true);
        CreateFormRequestActivity create = openCreateScreen(FORMS);
        // Only First day is filled, so the required Days field stays empty.
        fill(create, "First day", R.id.date_et, "01.03.2027");
        create.findViewById(R.id.done_layout).performClick();

        // The expected toast is built from the same resource, with the missing field's name as its
        // argument.
        String expected = mApplication.getString(R.string.form_request_value_not_set, "Days");
        assertTrue(AppHost.waitFor(mApplication, () -> expected.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The refusal stays on the screen: it is not finishing and the progress overlay is hidden.
        assertFalse(create.isFinishing());
        assertEquals(View.GONE, create.findViewById(R.id.progress_bar_interceptor).getVisibility());
    }

    @Test
    public void refusedCreateLiftsTheOverlay() {
        logIn("ben", "ben-pass-2", true);
        // forms the screen got before the company made "Days" required: the server refuses the request
        CreateFormRequestActivity create = openCreateScreen(FORMS.replace("\"n\":\"Days\",\"p\":1,\"t\":\"i\",\"r\":true",
                "\"n\":\"Days\",\"p\":1,\"t\":\"i\",\"r\":false"));
        // The screen's copy of the form has Days optional, so leaving it empty passes the screen's
        // own check and the request goes out.
        fill(create, "First day", R.id.date_et, "01.03.2027");
        create.findViewById(R.id.done_layout).performClick();
        // Right after the click the overlay is shown for the round trip; the wait below then
        // expects it hidden again after the refusal.
        assertEquals(View.VISIBLE, create.findViewById(R.id.progress_bar_interceptor).getVisibility());

        assertTrue(AppHost.waitFor(mApplication,
                () -> create.findViewById(R.id.progress_bar_interceptor).getVisibility() == View.GONE, 20000));
        // The server's refusal surfaces as the invalid-params toast, and the screen stays open for
        // another try.
        assertEquals(mApplication.getString(R.string.error_invalid_params), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
    }

    @Test
    public void declinedWithReasonChangesItsState() throws Exception {
        String note = "Wedding " + System.nanoTime();
        // The keys of the values object are the vacation form's field names; Days is sent as a
        // number, and the unique note is what position matches.
        fileAsBen("{\"f\":\"vacation\",\"v\":{\"First day\":\"02.03.2027\",\"Days\":2,\"Note\":\"" + note
                + "\"},\"u\":\"ben\",\"ri\":1}");
        // carla has never been active; the test must not change that (the login tests rely on it)
        logIn("carla", "carla-pass-3", false);

        // Kept as a controller so the list can be restarted later and passed to Screens.startNext,
        // which follows the intent the list fires.
        ActivityController<FormRequestsActivity> list = Robolectric.buildActivity(FormRequestsActivity.class).setup();
        assertTrue(AppHost.waitFor(mApplication, () -> position(list.get(), note) >= 0, 20000));
        RecyclerView rv = list.get().findViewById(R.id.form_requests_rv);
        // A view holder exists only for a laid-out row; clicking its item view launches the
        // request's detail screen.
        rv.findViewHolderForAdapterPosition(position(list.get(), note)).itemView.performClick();
        // The detail screen is built from the intent the list fired; the assert below fails the
        // test if none was started.
        ActivityController<FormRequestActivity> screen = Screens.startNext(mApplication, FormRequestActivity.class, list);
        assertNotNull(screen);
        FormRequestActivity activity = screen.get();

        // Decline opens a MaterialDialog whose custom view holds the reason field; the reason is
        // typed in and the positive action sends it.
        activity.findViewById(R.id.decline_icon).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.reason_et)).setText("Short of staff that week");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        TextView state = activity.findViewById(R.id.state_tv);
        // The state text is shown with the declined string only once the server's answer has been
        // handled.
        assertTrue(AppHost.waitFor(mApplication, () -> state.getVisibility() == View.VISIBLE
                && mApplication.getString(R.string.declined).contentEquals(state.getText()), 20000));
        // The accept and decline icons are hidden once the request is decided.
        assertEquals(View.GONE, activity.findViewById(R.id.icons).getVisibility());

        // the stand-in keeps the new state: the list, back in front, shows it
        screen.pause().stop().destroy();
        // The detail screen is torn down and the list brought back to front; the wait then expects
        // the request in the adapter with state DECLINED.
        list.restart().resume();
        assertTrue(AppHost.waitFor(mApplication, () -> position(list.get(), note) >= 0
                && adapter(list.get()).getFormRequest(position(list.get(), note)).getState() == FormRequestState.DECLINED,
                20000));
    }

    /** A request whose optional note was left empty opens for the handler with the values it has. */
    @Test
    public void requestWithoutItsOptionalNoteOpens() throws Exception {
        long r = System.nanoTime() / 1000;
        // Builds a date from the microsecond count r: day 1 + r % 28, month 1 + (r / 28) % 12,
        // year 2030 + (r / 336) % 60. For r = 1000 this gives "21.12.2032". Capping the day at 28
        // keeps every month valid, and the date serves as the request's unique key.
        String firstDay = String.format("%02d.%02d.%d", 1 + r % 28, 1 + (r / 28) % 12, 2030 + (r / 336) % 60);
        // The values carry no Note key, so the optional field is absent.
        fileAsBen("{\"f\":\"vacation\",\"v\":{\"First day\":\"" + firstDay + "\",\"Days\":2},\"u\":\"ben\",\"ri\":1}");
        logIn("carla", "carla-pass-3", false);

        ActivityController<FormRequestsActivity> list = Robolectric.buildActivity(FormRequestsActivity.class).setup();
        // The request has no note, so it is matched by its First day value.
        assertTrue(AppHost.waitFor(mApplication, () -> position(list.get(), "First day", firstDay) >= 0, 20000));
        RecyclerView rv = list.get().findViewById(R.id.form_requests_rv);
        rv.findViewHolderForAdapterPosition(position(list.get(), "First day", firstDay)).itemView.performClick();
        ActivityController<FormRequestActivity> screen = Screens.startNext(mApplication, FormRequestActivity.class, list);
        assertNotNull(screen);
        // The visible texts are the failure message, so a failing run shows what the screen held.
        assertTrue(Screens.visibleTexts(screen.get()).toString(), Screens.visibleTexts(screen.get()).contains(firstDay));
    }

    @Test
    public void filedSickReportIsMarkedHealthy() {
        logIn("ben", "ben-pass-2", true);
        long r = System.nanoTime() / 1000;
        // The same date scheme as above, used here as the sick report's lookup key.
        String since = String.format("%02d.%02d.%d", 1 + r % 28, 1 + (r / 28) % 12, 2030 + (r / 336) % 60);
        // One entry is expected: the sick form alone, with no placeholder on this screen.
        CreateSickReportActivity create = openCreateScreen(CreateSickReportActivity.class, FORMS, 1);
        fill(create, "Sick since", R.id.date_et, since);
        create.findViewById(R.id.done_layout).performClick();
        assertTrue(AppHost.waitFor(mApplication, create::isFinishing, 20000));

        // Sick reports are listed by their own screen, which shares the form_requests_rv list and
        // the position helpers.
        ActivityController<SickReportsActivity> list = Robolectric.buildActivity(SickReportsActivity.class).setup();
        assertTrue(AppHost.waitFor(mApplication, () -> position(list.get(), "Sick since", since) >= 0, 20000));
        RecyclerView rv = list.get().findViewById(R.id.form_requests_rv);
        rv.findViewHolderForAdapterPosition(position(list.get(), "Sick since", since)).itemView.performClick();
        ActivityController<SickReportActivity> screen = Screens.startNext(mApplication, SickReportActivity.class, list);
        assertNotNull(screen);
        SickReportActivity report = screen.get();

        report.findViewById(R.id.set_healthy_btn).performClick();
        // Idling the main looper lets the date picker's fragment transaction commit, so the lookup
        // by tag below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) report.getSupportFragmentManager().findFragmentByTag("Date Picker");
        // Delivers the picker's current date to its listener, as if the user had confirmed it.
        picker.notifyOnDateListener();

        TextView state = report.findViewById(R.id.state_tv);
        assertTrue(AppHost.waitFor(mApplication,
                () -> mApplication.getString(R.string.healthy).contentEquals(state.getText()), 20000));
        // The set healthy button is hidden once the report is marked healthy.
        assertEquals(View.GONE, report.findViewById(R.id.set_healthy_btn).getVisibility());
    }

    /**
     * Connects as the user. markActive false: the app comes to the foreground before the user is
     * logged in, so its delayed user_active is not sent.
     */
    private void logIn(String userId, String password, boolean markActive) {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApplication);
        MyUserManager.getInstance().setUserId(userId);
        MyUserManager.getInstance().setToken(password);
        MyUserManager.getInstance().setLoggedIn(markActive);
        // The app goes to the foreground with the logged-in flag as markActive gives it; the flag
        // decides whether the delayed user_active goes out.
        mApplication.onMoveToForeground();
        if (!markActive) {
            // A condition that is never true turns waitFor into a plain 800 ms pause, which lets
            // the delayed send pass while the user still counts as logged out.
            AppHost.waitFor(mApplication, () -> false, 800);
            MyUserManager.getInstance().setLoggedIn(true);
        }
        // The service starts only after the credentials and flags are set, and the assert waits
        // for the connection.
        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
    }

    /** The create screen with the given forms, once the user's form (its peer group stored) is chosen. */
    private CreateFormRequestActivity openCreateScreen(String forms) {
        // Two entries: the placeholder and the vacation form, the one form of this screen's kind
        // in FORMS.
        return openCreateScreen(CreateFormRequestActivity.class, forms, 2);
    }

    /** entries: of the spinner, the placeholder (form requests only) and the user's forms of the screen's kind */
    private <T extends Activity> T openCreateScreen(Class<T> type, String forms, int entries) {
        // what the login stores of groups_mine: ben's member topic of the forms' peer group (not
        // subscribed: chat traffic of other tests stays out)
        DbManager.getInstance().insertGroup(MyMessageManager.getInstance().getGson().fromJson(
                "{\"p\":\"g/p/1/ben\",\"t\":\"Ask the spa team\",\"ty\":\"PEER\",\"o\":\"ben\",\"m\":[\"ben\",\"carla\"]}",
                GroupIf.class));

        // The forms reach the screen as JSON in the "json" extra rather than from the server.
        Intent intent = new Intent(mApplication, type).putExtra("json", forms);
        T create = Robolectric.buildActivity(type, intent).setup().get();
        Spinner spinner = create.findViewById(R.id.spinner);
        // The spinner fills asynchronously, so its count is polled until it reaches the expected
        // number of entries.
        assertTrue(AppHost.waitFor(mApplication, () -> spinner.getCount() == entries, 20000));
        // The last entry is the user's form, after the placeholder if there is one.
        spinner.setSelection(spinner.getCount() - 1);
        // The done button appears once a form is chosen, so waiting for it confirms the selection
        // took effect.
        assertTrue(AppHost.waitFor(mApplication, () -> create.findViewById(R.id.done_layout).getVisibility() == View.VISIBLE, 5000));
        return create;
    }

    /**
     * Finds the row whose label starts with the field name, so a label with extra text after the
     * name still matches, and sets the text of the given input in it. A name with no matching row
     * fails the test.
     */
    private static void fill(Activity create, String field, int inputId, String value) {
        android.view.ViewGroup rows = create.findViewById(R.id.layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv)).getText().toString().startsWith(field)) {
                ((TextView) row.findViewById(inputId)).setText(value);
                return;
            }
        }
        throw new AssertionError("no field " + field);
    }

    private static FormRequestsAdapter adapter(FormRequestsActivity list) {
        // The adapter is read from the list's RecyclerView, so the list screen must be set up.
        return (FormRequestsAdapter) ((RecyclerView) list.findViewById(R.id.form_requests_rv)).getAdapter();
    }

    /** the position of the request with the given note, -1 if not listed */
    private static int position(FormRequestsActivity list, String note) {
        return position(list, "Note", note);
    }

    /**
     * Scans the adapter in order and returns the first request whose values hold the field with
     * the given text. Requests with no values, or without that field, are skipped; values are
     * compared through getAsString.
     */
    private static int position(FormRequestsActivity list, String field, String value) {
        FormRequestsAdapter adapter = adapter(list);
        for (int i = 0; i < adapter.getItemCount(); i++) {
            FormRequest request = adapter.getFormRequest(i);
            if (request.getValues() != null && request.getValues().has(field)
                    && value.equals(request.getValues().get(field).getAsString())) {
                return i;
            }
        }
        return -1;
    }

    /** ben files a request from another device (the answer goes to that device). */
    private static void fileAsBen(String payload) throws Exception {
        // Each call uses its own client id and in-memory persistence, so the client does not clash
        // with the app's session and writes nothing to disk.
        MqttClient client = new MqttClient("ssl://broker.sample-resort.example:8883", "forms-test-" + System.nanoTime(),
                new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("ben");
        options.setPassword("ben-pass-2".toCharArray());
        client.connect(options);
        // Published at QoS 2 and not retained, so the broker holds no copy for later subscribers.
        client.publish("b/m/v1/form_request_create", payload.getBytes(StandardCharsets.UTF_8), 2, false);
        client.disconnect();
        client.close();
    }
}
