/*
 * Exercises LoginActivity and SettingsActivity under Robolectric against the local event server
 * whose address TestSupport.startServer returns. setUp stores that address under api_domain in the
 * app's shared preferences, so every LoginActivity built afterwards points at it. Tests set the
 * login's fields directly, click, and then wait until the activity has either started another
 * activity or shown a toast. Afterwards they read the preferences back (app_type, app_mode, code,
 * title, time_zone, panic_button, id_card_type) to check what each login or settings action
 * stored. GlobalVar is the app's shared state, and some tests set it by hand before building an
 * activity.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import lanraren.TestSupport;
import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;

/**
 * Login, settings and the saved session, against the event server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private String domain;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        domain = TestSupport.startServer();
        // This file name must match the one the app opens, or the test would read and write
        // separate preferences.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("lanraren.accessmanager", Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but the value is visible in memory at once, so
        // the login built next reads it.
        prefs.edit().putString("api_domain", domain).apply();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    /**
     * setup() runs create, start and resume, so the spinner items and any saved-session dialog
     * exist when this returns.
     */
    private LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * Selects the mode by its index in normalModes. A mode missing from that array passes -1 to
     * setSelectedIndex.
     */
    private Intent loginWith(LoginActivity login, String code, String mode) throws Exception {
        login.inputValidatorCode.setText(code);
        login.spinner.setSelectedIndex(Arrays.asList(login.normalModes).indexOf(mode));
        login.btnLogin.performClick();
        // A login ends either by starting MainActivity or by showing a toast, so the test waits
        // for whichever comes first.
        TestSupport.waitFor("the login reply", () -> shadowOf(login).peekNextStartedActivity() != null
                || ShadowToast.getLatestToast() != null);
        // Returns null when the login ended with a toast. Otherwise it consumes the started
        // intent.
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void settingsPointTheAppAtTheServerAndCloseLeavesThem() throws Exception {
        // With the preferences cleared, the login starts without api_domain or id_card_type.
        prefs.edit().clear().apply();
        LoginActivity login = login();
        login.findViewById(R.id.btn_settings).performClick();
        // Settings are opened for a result, and the test builds SettingsActivity from the intent
        // it recorded.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        settings.apiUrl.setText(domain);
        // Index 1 of the ID card spinner is stored as "DNI", as the assertion below shows.
        settings.idCardSpinner.setSelectedIndex(1);
        settings.findViewById(R.id.btn_save).performClick();

        assertTrue(settings.isFinishing());
        assertEquals(domain, prefs.getString("api_domain", ""));
        assertEquals("DNI", prefs.getString("id_card_type", ""));
        assertEquals("https://" + domain + "/api/v4/validation/", GlobalVar.LOGIN_URL);
        // Even a cancelled result with no data makes the login reload its mode list, which then
        // offers restrictedModes.
        shadowOf(login).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(login.restrictedModes), login.spinner.getItems());
        login.inputValidatorCode.setText("BOX123");
        login.spinner.setSelectedIndex(Arrays.asList(login.restrictedModes).indexOf("Cupones"));
        login.btnLogin.performClick();
        // The coupon login only waits for MainActivity to start. The test then checks the app type
        // the login saved.
        TestSupport.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals("box_validator_code/", prefs.getString("app_type", ""));

        // Built without an intent. The close button finishes the activity and leaves the typed URL
        // unsaved.
        SettingsActivity closed = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        closed.apiUrl.setText("elsewhere:1");
        closed.findViewById(R.id.btn_close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(domain, prefs.getString("api_domain", ""));

        // Both globals are blanked so the check below can show that a new LoginActivity rebuilds
        // LOGIN_URL from the saved api_domain.
        GlobalVar.LOGIN_URL = "";
        GlobalVar.idCardType = "";
        LoginActivity restarted = login();
        assertEquals("https://" + domain + "/api/v4/validation/", GlobalVar.LOGIN_URL);
        assertEquals(Arrays.asList(restarted.restrictedModes), restarted.spinner.getItems());
    }

    @Test
    public void eachModeLogsInWithItsAppTypeAndSavesTheSession() throws Exception {
        // Each row holds a mode label, the validator code it logs in with, and the app_type
        // expected in preferences. "Completa" shares its code and app type with "Validación".
        String[][] modes = {{"Validación", "VAL123", "validator_code/"}, {"Revalidación", "REV123", "re_validator_code/"},
                {"Fútbol", "FUT123", "soccer_validator_code/"}, {"Cupones", "BOX123", "box_validator_code/"},
                {"Completa", "VAL123", "validator_code/"}};
        for (String[] mode : modes) {
            GlobalVar.Code = mode[1];
            // One stale code is stored before each login, so the count of 0 asserted later shows
            // that a successful login empties the codes table.
            DbHandler.getInstance(RuntimeEnvironment.getApplication()).bulkAddCode(new JSONObject(
                    "{\"Sale\":{\"General\":[{\"code\":\"OLD\",\"status\":1,\"ticket_id\":1,\"rut\":\"1\"}]}}"));
            LoginActivity login = login();
            Intent started = loginWith(login, mode[1], mode[0]);

            assertEquals(mode[0], MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(mode[2], prefs.getString("app_type", ""));
            assertEquals(mode[0], prefs.getString("app_mode", ""));
            assertEquals(mode[1], prefs.getString("code", ""));
            assertEquals("America/Santiago", prefs.getString("time_zone", ""));
            // The football code has its own event title, and every other code shares one.
            assertEquals(mode[1].equals("FUT123") ? "Clásico del Domingo" : "Festival de Prueba", prefs.getString("title", ""));
            // The default passed is true, so the assertion only passes for the codes other than
            // VAL123 if the login wrote false.
            assertEquals(mode[1].equals("VAL123"), prefs.getBoolean("panic_button", true));
            assertEquals(0, DbHandler.getInstance(login).countAllCodes());
            // The code field is emptied after a successful login.
            assertEquals("", login.inputValidatorCode.getText().toString());
        }
    }

    @Test
    public void wrongEmptyAndUnreachableLoginsStayOnTheLoginScreen() throws Exception {
        LoginActivity login = login();
        // An unknown code starts nothing and shows the invalid-login toast.
        assertNull(loginWith(login, "NOPE", "Validación"));
        assertEquals("Ingreso Inválido", ShadowToast.getTextOfLatestToast());

        // A code of another app type is refused as well.
        ShadowToast.reset();
        assertNull(loginWith(login, "BOX123", "Validación"));
        assertEquals("Ingreso Inválido", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A code made only of spaces counts as empty, so pressing done shows the empty-code toast
        // and starts nothing.
        login.inputValidatorCode.setText("   ");
        login.inputValidatorCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Debe Ingresar un Código", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ShadowToast.reset();
        // With the server gone, the request fails and the login reports a connection error instead
        // of an invalid login.
        TestSupport.stopServer();
        assertNull(loginWith(login, "VAL123", "Validación"));
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneOnTheKeyboardLogsInLikeTheButton() throws Exception {
        // No mode is selected here, so the spinner's default mode is used.
        LoginActivity login = login();
        login.inputValidatorCode.setText("VAL123");
        login.inputValidatorCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.waitFor("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSavedSessionIsRecoveredOrDiscarded() throws Exception {
        // A saved code, app type, mode and title make the login offer to recover that session as
        // soon as it is created.
        prefs.edit().putString("code", "FUT123").putString("app_type", "soccer_validator_code/")
                .putString("app_mode", "Fútbol").putString("title", "Clásico del Domingo").apply();
        LoginActivity login = login();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the dialog's button posted before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent recover = shadowOf(login).getNextStartedActivity();
        assertTrue(recover.getBooleanExtra("recover", false));
        // LoginActivity.active is false once the recovery has left the login screen.
        assertFalse(LoginActivity.active);

        // Code is cleared so that the value asserted next can only come from MainActivity
        // restoring the saved session.
        GlobalVar.Code = null;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, recover).setup();
        assertEquals("FUT123", GlobalVar.Code);
        assertEquals("soccer_validator_code/", GlobalVar.APP_TYPE);
        assertEquals("Clásico del Domingo", ((android.widget.TextView) main.get().findViewById(R.id.main_title)).getText().toString());
        // The recovered MainActivity is taken down before the next login is built.
        main.pause().stop().destroy();

        LoginActivity again = login();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The default "x" is not returned, so declining writes empty values for the session keys
        // rather than leaving them as they were.
        assertEquals("", prefs.getString("code", "x"));
        assertEquals("", prefs.getString("app_mode", "x"));
        assertNull(shadowOf(again).getNextStartedActivity());
        // Declining starts no activity and keeps the login screen open.
        assertFalse(again.isFinishing());
    }
}
