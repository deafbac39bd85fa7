/*
 * Starts MainActivity under Robolectric for each app mode and checks what its background tasks
 * download into DbHandler and GlobalVar and send back to the local event server. Each test saves a
 * session through TestSupport.session and may seed the server with TestSupport.call or the local
 * tables with DbHandler. It then builds the activity and waits on DbHandler counts and on
 * GlobalVar.statuses entries, which the tasks update as they finish. Server state is read back
 * through GET calls whose JSON replies the tests inspect. The last test walks the menu and back
 * buttons and checks visibility and finishing.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import lanraren.TestSupport;
import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;
import lanraren.model.BurnedCoupon;
import lanraren.model.History;

/**
 * The main screen's start of the background tasks per mode, against the event server stand-in,
 * its navigation, and the status screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityTest {
    /**
     * Stays null until start() runs, which is why tearDown checks it. A test that starts twice
     * replaces it.
     */
    private ActivityController<MainActivity> controller;
    private DbHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        TestSupport.stopServer();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Stores an unsent, valid history row stamped with the current time in seconds, with counter
     * mode 1.
     */
    private void addHistory(String code) {
        History history = new History();
        history.setCode(code);
        history.setValid(1);
        history.setCounterMode(1);
        history.setDescription("Validación correcta");
        history.setCreatedAt(System.currentTimeMillis() / 1000);
        db.addHistory(history);
    }

    @Test
    public void aTicketModeDownloadsItsTablesAndPostsItsHistory() throws Exception {
        TestSupport.session("VAL123", "validator_code/", "Validación");
        // A validation made on the server by another device before this one starts, so the
        // download has to bring it in as a remotely burned code.
        TestSupport.call("POST", "validator_code/VAL123/validate?device_id=device-2", "{\"code\":\"TK-1002\"}");
        addHistory("TK-1001");
        MainActivity main = start();

        // The tests read GlobalVar.statuses by position: entry 0 is renamed once the codes arrive,
        // entry 1 counts the validated codes, and entry 3 tracks the permissions.
        TestSupport.waitFor("the event's codes", () -> db.countAllCodes() == 5
                && GlobalVar.statuses.get(0).getStatusName().equals("Códigos"));
        TestSupport.waitFor("the permissions", () -> GlobalVar.statuses.get(3).getStatusName().equals("Permisos de validación"));
        // Zero unsent histories means the seeded history was posted.
        TestSupport.waitFor("the history sent", () -> db.countAllNotSentHistories() == 0);
        // The other device's validation, and this one's as its posted history made it known.
        TestSupport.waitFor("the validated codes", () -> db.countAllRemoteBurnedCodes() == 2
                && GlobalVar.statuses.get(1).getQuantityLabel().equals("2 descargadas"));
        // The server's counter-history quantity is 1: the one history this device posted.
        assertEquals(1, TestSupport.call("GET", "validator_code/VAL123/get_counter_histories_quantity", null).getInt("quantity"));
        assertEquals("Validación normal", text(main, R.id.validation_type_desc));
        assertEquals("Esperando código", text(main, R.id.scan_status_text_view));
        assertEquals(0, db.countAllCoupons());
        assertTrue(db.ticketHasValidDate(4));

        // Opening the home section shows the permissions list that the download filled.
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.btn_section_home).performClick();
        assertEquals(4, GlobalVar.permissions.size());
        // Each permission prints as a JSON array, and the first one is compared as a whole string.
        assertEquals("[\"General\",1,\"0\"]", GlobalVar.permissions.get(0).toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.permissions_list).getVisibility());
        TestSupport.screenshot(main, "main-permissions");

        // The status button starts StatusActivity, built here from the intent MainActivity
        // recorded.
        main.findViewById(R.id.btn_status).performClick();
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = (ListView) status.findViewById(R.id.status_list);
        assertEquals(6, list.getAdapter().getCount());
        TestSupport.screenshot(status, "status");
        status.findViewById(R.id.btn_close_status).performClick();
        assertTrue(status.isFinishing());
    }

    @Test
    public void historiesOfOtherDevicesDownloadIntoTheList() throws Exception {
        TestSupport.session("VAL123", "validator_code/", "Validación");
        // A history from another device is registered on the server before start.
        TestSupport.call("POST", "validator_code/VAL123/register_counter_history?devise=device-2",
                "[{\"code\":\"TK-1003\",\"captured_at\":1790000000,\"counter_mode\":1,\"description\":\"Intento\",\"is_valid\":0}]");
        start();
        TestSupport.waitFor("the other device's history", () -> GlobalVar.histories.size() == 1);
        assertEquals("TK-1003", GlobalVar.histories.get(0).getCode());
        // The downloaded history is not counted as unsent, so it will not be posted back.
        assertEquals(0, db.countAllNotSentHistories());
    }

    @Test
    public void futbolDownloadsTheBannedLists() throws Exception {
        TestSupport.session("FUT123", "soccer_validator_code/", "Fútbol");
        MainActivity main = start();
        // In football mode, entry 5 of the statuses shows the banned-list count and version once
        // they arrive.
        TestSupport.waitFor("the banned lists", () -> db.countAllRuts() == 1
                && "RUT: 1 - Version: 3".equals(GlobalVar.statuses.get(5).getQuantityLabel()));
        // The scan screen's texts switch to the football variant, which is polled like the
        // downloads.
        TestSupport.waitFor("the scan texts", () -> text(main, R.id.validation_type_desc).equals("Validación simple"));
    }

    @Test
    public void revalidationKeepsItsValidatedCodesApart() throws Exception {
        TestSupport.session("REV123", "re_validator_code/", "Revalidación");
        // In revalidation mode, another device's validation is stored as a re-burned code and
        // never as a burned one.
        TestSupport.call("POST", "re_validator_code/REV123/validate?device_id=device-2", "{\"code\":\"TK-1001\"}");
        MainActivity main = start();
        TestSupport.waitFor("the re-validated codes", () -> db.countAllRemoteReBurnedCodes() == 1);
        assertEquals(0, db.countAllRemoteBurnedCodes());
        assertEquals("Revalidación normal", text(main, R.id.validation_type_desc));
    }

    @Test
    public void couponModeDownloadsCouponsAndPostsItsBurnedCoupons() throws Exception {
        TestSupport.session("BOX123", "box_validator_code/", "Cupones");
        // A burned coupon saved locally and not yet sent, which the sync must post.
        db.addBurnedCoupon(new BurnedCoupon("CP-2001", 1));
        start();
        TestSupport.waitFor("the coupons", () -> db.countAllCoupons() == 3 && GlobalVar.coupons.size() == 3
                && "3 descargados".equals(GlobalVar.statuses.get(0).getQuantityLabel()));
        // Entry 2 of the statuses is renamed once no burned coupon is left to send.
        TestSupport.waitFor("the burned coupon sent", () -> db.countAllNotSentBurnedCoupons() == 0
                && "Cupones sincronizados".equals(GlobalVar.statuses.get(2).getStatusName()));
        TestSupport.waitFor("the confirmed coupons", () -> db.countAllRemoteBurnedCoupons() >= 1);
        assertEquals(2, TestSupport.call("GET", "box_validator_code/BOX123/get_confirmed_coupons_quantity", null).getInt("quantity"));
        // Coupon mode downloads no ticket codes.
        assertEquals(0, db.countAllCodes());
    }

    @Test
    public void aFailingServerLeavesThePermissionsStatusAndTheUnsentRows() throws Exception {
        // The stand-in answers 404 to every sync path of an unknown validator code.
        TestSupport.session("NOPE", "validator_code/", "Validación");
        addHistory("TK-1001");
        start();
        // Nothing changes when every sync fails, so there is no condition to wait on. Three
        // seconds on the clock give the tasks time to have run.
        long until = System.currentTimeMillis() + 3000;
        TestSupport.waitFor("three seconds of sync", () -> System.currentTimeMillis() > until);
        // Quantities that cannot be read count as 0, so only the permissions keep their status.
        assertEquals("Sincronizando", GlobalVar.statuses.get(3).getStatusName());
        // A failed post keeps the history row unsent.
        assertEquals(1, db.countAllNotSentHistories());
        assertEquals(0, db.countAllCodes());
    }

    @Test
    public void permissionsDownloadOnlyWhenTheServerIsNewer() throws Exception {
        TestSupport.session("VAL123", "validator_code/", "Validación");
        // With LAST_UPDATED already equal to the server's stamp, which the second start checks
        // for, the permissions download is skipped.
        GlobalVar.LAST_UPDATED = 1790000000L;
        MainActivity main = start();
        TestSupport.waitFor("the event's codes", () -> db.countAllCodes() == 5);
        // The date ranges keep their own stamp, so the shared one being current doesn't stop them.
        TestSupport.waitFor("the date ranges", () -> db.ticketHasValidDate(4));
        // There is no condition that shows an absence, so a short sleep gives the permissions task
        // time to run before the count is checked.
        Thread.sleep(500);
        assertEquals(0, db.getPermissions().getCount());
        // The first activity is taken down before the second start replaces controller.
        controller.pause().stop().destroy();

        // An older stamp makes the server's permissions newer, so they are downloaded and
        // LAST_UPDATED is raised to the server's value.
        GlobalVar.LAST_UPDATED = 1L;
        start();
        TestSupport.waitFor("the newer permissions", () -> db.getPermissions().getCount() == 4
                && GlobalVar.LAST_UPDATED == 1790000000L);
    }

    @Test
    public void backReturnsToScanningAndThenToLogin() throws Exception {
        TestSupport.session("VAL123", "validator_code/", "Validación");
        MainActivity main = start();
        main.findViewById(R.id.btn_menu).performClick();
        // The history button is polled rather than read at once, as the menu need not be visible
        // immediately after the click.
        TestSupport.waitFor("the menu", () -> main.findViewById(R.id.btn_section_history).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_section_attendees).getVisibility());
        // In validation mode the menu offers attendees but hides coupons.
        assertEquals(View.GONE, main.findViewById(R.id.btn_section_coupons).getVisibility());
        main.findViewById(R.id.btn_section_history).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_list).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fragment_container).getVisibility());

        // The first back press returns from a section to the scan fragment without finishing, and
        // the second one finishes the activity.
        main.findViewById(R.id.btn_back).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_container).getVisibility());
        assertTrue(!main.isFinishing());
        main.findViewById(R.id.btn_back).performClick();
        assertTrue(main.isFinishing());
    }
}
