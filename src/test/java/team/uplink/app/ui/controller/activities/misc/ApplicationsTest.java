package team.uplink.app.ui.controller.activities.misc;

import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.testing.AppHost;

/**
 * Applications of the user's tags (david: kitchen), listed from the server stand-in, and their
 * state changed from a row.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationsTest {

    private MyApplication mApplication;

    @Before
    public void logIn() {
        mApplication = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(mApplication);
        MyUserManager.getInstance().setUserId("david");
        MyUserManager.getInstance().setToken("david-pass-4");
        MyUserManager.getInstance().setLoggedIn(true);
        mApplication.onMoveToForeground();
        MqttServiceDelegate.startService(mApplication);
        assertTrue(AppHost.waitFor(mApplication, () -> MyUserManager.getInstance().isConnected(), 20000));
        // what the login loads when the company's applications switch is on
        ApplicationsManager.getApplicationStates(null);
        assertTrue(AppHost.waitFor(mApplication, () -> !DbApplicationsManager.getAllApplicationStates().isEmpty(), 20000));
    }

    @After
    public void tearDown() {
        AppHost.shutdown();
    }

    @Test
    public void stateChangedFromItsRowIsStored() {
        ApplicationsActivity activity = Robolectric.buildActivity(ApplicationsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv);
        assertTrue(AppHost.waitFor(mApplication, () -> list.getChildCount() > 0, 20000));

        // the newest application of the user's tags; its row's spinner carries its topic
        Spinner states = list.getChildAt(0).findViewById(R.id.states_spinner);
        String topic = (String) states.getTag();
        String before = DbApplicationsManager.getApplicationWithTopic(topic).getState().getId();
        // the row spinner lists the states as the server sent them
        int other = positionOfState("declined".equals(before) ? "open" : "declined");
        states.setSelection(other);

        String wanted = DbApplicationsManager.getAllApplicationStates().get(other).getId();
        assertTrue(AppHost.waitFor(mApplication,
                () -> wanted.equals(DbApplicationsManager.getApplicationWithTopic(topic).getState().getId()), 20000));
    }

    private static int positionOfState(String stateId) {
        int i = 0;
        for (team.uplink.app.model.objects.ApplicationState state : DbApplicationsManager.getAllApplicationStates()) {
            if (state.getId().equals(stateId)) {
                return i;
            }
            i++;
        }
        throw new AssertionError("no state " + stateId);
    }
}
