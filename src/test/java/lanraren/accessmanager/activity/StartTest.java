/*
 * Checks that the app starts on the login screen. After a reset, it takes the launch intent from
 * the package manager and builds the named activity with Robolectric. It then checks the login
 * controls and writes a screenshot of the screen.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import lanraren.TestSupport;
import lanraren.ValidationAppMain;

/**
 * The start: the launcher that the manifest names opens through the application class, and its
 * screen is written to target/screens/login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so state left by another test cannot change which screen or
        // controls appear.
        TestSupport.resetApp();
    }

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof ValidationAppMain);
        // The launcher activity comes from the manifest's launch intent, so the test follows
        // whatever class the package declares instead of naming one.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        // The cast fails unless the launcher activity is LoginActivity.
        LoginActivity login = (LoginActivity) activity;
        assertEquals(View.VISIBLE, login.inputValidatorCode.getVisibility());
        // The spinner must list exactly the normal modes, in the same order.
        assertEquals(Arrays.asList(login.normalModes), login.spinner.getItems());
        assertEquals(View.VISIBLE, login.btnLogin.getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(lanraren.accessmanager.R.id.btn_settings).getVisibility());
        // A non-empty result shows that the screenshot was written.
        assertTrue(TestSupport.screenshot(activity, "login").length() > 0);
    }
}
