package team.uplink.app;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.testing.AppHost;
import team.uplink.app.testing.Screens;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;

/**
 * The README's start command (build/start.sh): launches the app in Robolectric as its users start
 * it, MyApplication and then MainActivity, and prints what each screen shows. With the system
 * properties app.user and app.password it logs in through the login form and prints the main
 * screen. Not a test of its own: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MyApplication application = (MyApplication) RuntimeEnvironment.getApplication();
        AppHost.install(application);
        application.onMoveToForeground();

        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<LoginActivity> loginScreen = Screens.startNext(application, LoginActivity.class, start);
        LoginActivity login = loginScreen == null ? null : loginScreen.get();
        print(login != null ? login : start.get());

        String user = System.getProperty("app.user", "");
        if (login != null && !user.isEmpty()) {
            ((EditText) login.findViewById(R.id.input_userid_et)).setText(user);
            ((EditText) login.findViewById(R.id.input_password_et)).setText(System.getProperty("app.password", ""));
            ((CheckBox) login.findViewById(R.id.tac_checkbox)).setChecked(true);
            ((CheckBox) login.findViewById(R.id.custom_checkbox)).setChecked(true);
            login.findViewById(R.id.login_ok_btn).performClick();

            List<ActivityController<MainActivity>> main = new ArrayList<>();
            AppHost.waitFor(application, () -> addIfStarted(main, Screens.startNext(application, MainActivity.class, loginScreen))
                    || login.isFinishing() && !MyUserManager.getInstance().isLoggedIn(), 60000);
            if (main.isEmpty()) {
                print(login);
                return;
            }
            AppHost.waitFor(application, () -> false, 3000);
            print(main.get(0).get());
        }
        AppHost.shutdown();
    }

    private static <T> boolean addIfStarted(List<T> list, T item) {
        return item != null && list.add(item);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : Screens.visibleTexts(screen)) {
            System.out.println(text);
        }
    }
}
