/*
 * Drives MainActivity's history section and coupon section under Robolectric, with
 * TestSupport.resetApp and TestSupport.startServer running before each test. Each test saves a
 * session through TestSupport.session and builds MainActivity. It then waits until the background
 * downloads have filled DbHandler and GlobalVar, opens a section from the menu, and inspects the
 * rows its list adapter builds. A click on a row starts a detail activity. The test reads the
 * intent Robolectric recorded on MainActivity and builds the detail activity from it, so each
 * click must be followed by exactly one read of the next started intent. The DbHandler instance
 * and GlobalVar are the same ones the app writes, which lets assertions read what the activity's
 * tasks stored.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import lanraren.model.Coupon;
import lanraren.model.History;

/**
 * The history list and its detail, and in Cupones the coupon list, search, validation and the
 * statistics, against the event server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HistoryAndCouponsTest {
    /**
     * tearDown calls pause, stop and destroy on this without a null check, so every test here must
     * call start before it ends.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DbHandler db;

    @Before
    public void setUp() throws Exception {
        // The app is reset before the server starts, so each test begins from the same state no
        // matter what ran before.
        TestSupport.resetApp();
        TestSupport.startServer();
        // This is the instance getInstance returns for the application, the one the activity's
        // tasks write to.
        db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        // The activity is taken down through its lifecycle before the server stops.
        controller.pause().stop().destroy();
        TestSupport.stopServer();
    }

    /**
     * The session is saved before setup(), so it already exists when the activity is created,
     * started and resumed.
     */
    private void start(String code, String appType, String mode) {
        TestSupport.session(code, appType, mode);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private void scan(String code) throws Exception {
        TestSupport.scan(main, code);
    }

    /**
     * The section buttons are clicked only after the menu button, the same two taps a user makes.
     */
    private void section(int button) {
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(button).performClick();
    }

    /**
     * Takes any Activity because it reads both MainActivity and the detail activities built from
     * its intents.
     */
    private String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getView with a null convertView builds a fresh row, and the position is passed as both
     * position and id.
     */
    private HistoryDetailActivity openHistory(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // Consumes the intent the click started, so a second call needs a second click.
        return Robolectric.buildActivity(HistoryDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void historyListsTheScansAndTheDetailShowsTheEarlierOnes() throws Exception {
        start("VAL123", "validator_code/", "Validación");
        // Five codes plus a non-empty validation option mark the downloads as done, so the scans
        // below are checked against local tables.
        TestSupport.waitFor("the event's tables", () -> db.countAllCodes() == 5 && !GlobalVar.VALIDATION_OPTION.isEmpty());
        // The same code is scanned twice: the first scan is valid and the second is refused, and
        // both are written to history.
        scan("TK-1001");
        scan("TK-1001");
        // A history row built by hand, whose code carries a "[force]" prefix, as a forced entry
        // would.
        History panic = new History();
        panic.setCode("[force]TK-1004");
        panic.setValid(1);
        panic.setDescription("Validación correcta");
        panic.setCreatedAt(1790000000L);
        db.addHistory(panic);

        // The list then holds three rows: the inserted row at position 0, the repeated scan at 1
        // and the first scan at 2.
        section(R.id.btn_section_history);
        ListView list = (ListView) main.findViewById(R.id.history_list);
        TestSupport.waitFor("the history", () -> list.getAdapter().getCount() == 3);
        // The row shows the code with the "[force]" prefix removed.
        assertEquals("TK-1004", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_history_code)).getText());
        assertEquals("Inválido", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item_history_state)).getText());
        assertEquals("Válido", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.item_history_state)).getText());
        TestSupport.screenshot(main, "history");

        // The repeated scan's detail lists the other scan of the same code: its date, two spaces,
        // then its state.
        HistoryDetailActivity detail = openHistory(list, 1);
        assertEquals("TK-1001", text(detail, R.id.history_code));
        assertEquals("Ya fué validado", text(detail, R.id.history_description));
        assertTrue(text(detail, R.id.history_others).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d  Válido"));
        TestSupport.screenshot(detail, "history-detail");
        // The close button finishes the detail activity, which is all isFinishing can show here.
        detail.findViewById(R.id.btn_close_history).performClick();
        assertTrue(detail.isFinishing());

        // The inserted row's code was scanned no other time, so its detail reports that no other
        // scans exist.
        HistoryDetailActivity alone = openHistory(list, 0);
        assertEquals("TK-1004", text(alone, R.id.history_code));
        // 1790000000 is 2026-09-21 14:13:20 UTC, 11:13:20 in Santiago.
        assertEquals("21-09-2026 11:13:20", text(alone, R.id.history_date));
        assertEquals("Sin otros escaneos", text(alone, R.id.history_others));
    }

    /**
     * Finds the row by the Coupon item's full name. The loop does not stop at a match, so
     * duplicate names would click each matching row, and a name with no match clicks nothing.
     */
    private CouponDetailActivity openCoupon(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Coupon) list.getAdapter().getItem(i)).getFullName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return Robolectric.buildActivity(CouponDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the bound row views rather than the Coupon items, so it checks the text the adapter
     * actually shows, and returns null when no row has the name.
     */
    private String status(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.full_name_text_view)).getText().toString().equals(name)) {
                return ((TextView) row.findViewById(R.id.status_coupon)).getText().toString();
            }
        }
        return null;
    }

    /**
     * submit is false, so only the text changes. The count is polled because the list's filtering
     * can finish after setQuery returns.
     */
    private void search(ListView list, String query, int count) throws Exception {
        ((SearchView) main.findViewById(R.id.coupon_search)).setQuery(query, false);
        TestSupport.waitFor("the filter", () -> list.getAdapter().getCount() == count);
    }

    @Test
    public void couponsAreListedSearchedValidatedAndCounted() throws Exception {
        start("BOX123", "box_validator_code/", "Cupones");
        // Three coupons in GlobalVar plus one coupon burned remotely in the database mark the
        // coupon downloads as done.
        TestSupport.waitFor("the coupons", () -> GlobalVar.coupons.size() == 3 && db.countAllRemoteBurnedCoupons() == 1);
        section(R.id.btn_section_coupons);
        ListView list = (ListView) main.findViewById(R.id.coupon_list);
        assertEquals(3, list.getAdapter().getCount());
        // One coupon is still open and one was already validated on the server before this device
        // started.
        assertEquals("Por validar", status(list, "Gabriela Fuentes"));
        assertEquals("Validado", status(list, "Isabel Reyes"));
        // Matching is case-insensitive on the name, and an email prefix also finds its coupon.
        search(list, "gabriela", 1);
        search(list, "hernan@correo", 1);
        assertEquals("Hernán Castro", ((Coupon) list.getAdapter().getItem(0)).getFullName());
        // An empty query restores all three coupons.
        search(list, "", 3);

        CouponDetailActivity coupon = openCoupon(list, "Gabriela Fuentes");
        coupon.findViewById(R.id.btn_validate_coupon).performClick();
        // A successful validation shows three lines (message, full name, email) and writes one
        // history row.
        assertEquals("Cupón validado con éxito\nGabriela Fuentes\ngabriela@correo.cl", text(coupon, R.id.coupon_result));
        assertEquals(1, db.getHistory().length());
        TestSupport.screenshot(coupon, "coupon-validated");
        // Validating the same coupon again reports the hour it entered and adds no history row, so
        // the count stays at 1.
        coupon.findViewById(R.id.btn_validate_coupon).performClick();
        assertTrue(text(coupon, R.id.coupon_result).matches("Código: CP-2001 ya entró a las \\d\\d:\\d\\d"));
        assertEquals(1, db.getHistory().length());
        // The row in MainActivity's list now shows the coupon as validated.
        assertEquals("Validado", status(list, "Gabriela Fuentes"));

        CouponDetailActivity confirmed = openCoupon(list, "Isabel Reyes");
        confirmed.findViewById(R.id.btn_validate_coupon).performClick();
        // For a coupon validated on the server, the hour comes from the server's burn time:
        // seconds times 1000 gives the milliseconds DateFormat.format expects, formatted in the
        // default time zone.
        assertEquals("Código: CP-2003 ya entró a las " + DateFormat.format("HH:mm", 1790000000L * 1000),
                text(confirmed, R.id.coupon_result));

        // A scanned coupon code opens its detail; an unknown one is refused.
        scan("CP-2002");
        CouponDetailActivity scanned = Robolectric.buildActivity(CouponDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(text(scanned, R.id.coupon_text).startsWith("Código: CP-2002\nHernán Castro"));
        scanned.findViewById(R.id.btn_validate_coupon).performClick();
        // An unknown coupon code is reported in the main screen's result title and opens no
        // detail.
        scan("CP-9999");
        assertEquals("Cupón no encontrado", text(main, R.id.result_title));

        // The statistics list has one entry per day, and here all validations fall on a single
        // day.
        section(R.id.btn_section_statistics);
        ListView statistics = (ListView) main.findViewById(R.id.statistics_list);
        assertEquals(1, statistics.getAdapter().getCount());
        View day = statistics.getAdapter().getView(0, null, statistics);
        assertEquals("$7500", ((TextView) day.findViewById(R.id.total_amount)).getText().toString());
        TableLayout table = (TableLayout) day.findViewById(R.id.statistic_table);
        // The day's table has three children: a header row followed by the day's rows.
        assertEquals(3, table.getChildCount());
        TableRow drinks = (TableRow) table.getChildAt(1);
        // Joins the four text cells of the first row after the header with spaces and compares the
        // whole line.
        assertEquals("Bebida 2500 1 2500", ((TextView) drinks.getChildAt(0)).getText() + " " + ((TextView) drinks.getChildAt(1)).getText()
                + " " + ((TextView) drinks.getChildAt(2)).getText() + " " + ((TextView) drinks.getChildAt(3)).getText());
        // A recycled row bound again, as in scrolling, holds the header and the day's rows only.
        statistics.getAdapter().getView(0, day, statistics);
        assertEquals(3, table.getChildCount());
        TestSupport.screenshot(main, "statistics");
    }
}
