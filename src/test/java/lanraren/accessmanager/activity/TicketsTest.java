/*
 * Drives the attendees section of MainActivity against the local server that TestSupport starts.
 * Setup opens a session, opens the menu and then the attendees section, and waits for five rows to
 * load. Tests read rows through the adapter and filter them with the search view. They open a
 * ticket detail by tapping a row, waiting for MainActivity to start the next activity after the
 * server's status reply, and then building TicketDetailActivity from that intent. Teardown
 * destroys the activity before it stops the server.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import lanraren.TestSupport;
import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;

/**
 * The attendees list, its search, and validating a ticket from its detail, against the event
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TicketsTest {
    /**
     * Set up afresh for each test; list is the attendees ListView that the helpers below read.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        TestSupport.session("VAL123", "validator_code/", "Validación");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // The menu must be open before the attendees section button can be clicked.
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.btn_section_attendees).performClick();
        list = (ListView) main.findViewById(R.id.tickets_list);
        // Rows load asynchronously, so setup waits until the adapter holds all five attendees.
        TestSupport.waitFor("the attendees", () -> list.getAdapter().getCount() == 5);
    }

    @After
    public void tearDown() throws Exception {
        // The activity is shut down while the server is still up, and only then is the server
        // stopped.
        controller.pause().stop().destroy();
        TestSupport.stopServer();
    }

    /**
     * Builds the row at position from the adapter with no recycled view, then returns the text of
     * the TextView with the given id inside it.
     */
    private String row(int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void search(String query) throws Exception {
        ((SearchView) main.findViewById(R.id.tickets_search)).setQuery(query, false);
        // Done once the count moves off five; an empty query counts as done at once, since
        // clearing the filter keeps all five rows.
        TestSupport.waitFor("the filter", () -> list.getAdapter().getCount() != 5 || query.isEmpty());
    }

    /** Volley's network dispatcher threads still running in this process. */
    private static long dispatchers() {
        // Matches threads by class name, so no Volley type is needed here; isAlive leaves out
        // dispatchers that have already ended.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().equals("com.android.volley.NetworkDispatcher")).count();
    }

    /**
     * Clicks the row at the given position, then waits until MainActivity has started the next
     * activity, which happens after the server's status reply.
     */
    private TicketDetailActivity open(int position) throws Exception {
        View view = list.getAdapter().getView(position, null, list);
        list.performItemClick(view, position, position);
        TestSupport.waitFor("the status reply", () -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent that peek only looked at, so a later open
        // waits for a new one.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TicketDetailActivity.class, intent).setup().get();
    }

    @Test
    public void theListShowsTheAttendeesAndSearchFiltersByNameOrRut() throws Exception {
        assertEquals("Ana Pérez", row(0, R.id.title_validado));
        assertEquals("123456785", row(0, R.id.rut_validado));
        TestSupport.screenshot(main, "attendees");
        search("carla");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Carla Soto", row(0, R.id.title_validado));
        // Digits of the RUT filter as well as names do.
        search("98765");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bruno Díaz", row(0, R.id.title_validado));
        // The row keeps the attendee's own index, so a tap after filtering opens Bruno.
        assertEquals("1", row(0, R.id.position));
        open(0);
        assertEquals("TK-1002", GlobalVar.MasterTicket.getString("code"));
    }

    @Test
    public void validatingFromTheDetailThenAgain() throws Exception {
        // Dispatchers already running are counted first, so the final wait only needs this test's
        // queues to stop.
        long running = dispatchers();
        TicketDetailActivity detail = open(3);
        assertEquals(View.VISIBLE, detail.validateButton.getVisibility());
        assertEquals(View.GONE, detail.validatedLabel.getVisibility());
        assertEquals("Código: TK-1004\nTipo: RRHH\nLocalidad: Backstage\nNombres: Diego Rojas\nDNI: 203334443",
                ((TextView) detail.findViewById(R.id.ticket_text)).getText().toString());
        TestSupport.screenshot(detail, "ticket-detail");
        detail.validateButton.performClick();
        TestSupport.waitFor("the validation", () -> ShadowToast.getLatestToast() != null);
        // assertSame requires the shared GlobalVar.Valido toast itself, not merely a toast with
        // the same text.
        assertSame(GlobalVar.Valido, ShadowToast.getLatestToast());
        assertEquals(View.GONE, detail.validateButton.getVisibility());
        assertEquals(View.VISIBLE, detail.validatedLabel.getVisibility());

        // Opening the row again fetches a fresh status, which now shows the ticket as validated.
        TicketDetailActivity again = open(3);
        assertEquals(View.GONE, again.validateButton.getVisibility());
        assertEquals(View.VISIBLE, again.validatedLabel.getVisibility());
        // Clears the earlier success toast, so the wait below sees only the new one.
        ShadowToast.reset();
        again.validateButton.performClick();
        TestSupport.waitFor("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertSame(GlobalVar.Invalido, ShadowToast.getLatestToast());
        // The refusal toast's own view carries the entry time as hours and minutes.
        String horario = ((TextView) GlobalVar.Invalido.getView().findViewById(R.id.horario)).getText().toString();
        assertTrue(horario.matches("Entró a las \\d\\d:\\d\\d"));
        // Each tap's request queue stops once its request has finished.
        TestSupport.waitFor("the request queues stopped", () -> dispatchers() <= running);
    }

    @Test
    public void aServerDownGivesTheConnectionErrors() throws Exception {
        TicketDetailActivity detail = open(0);
        // The server stops after the detail has opened, so only the validation request fails.
        TestSupport.stopServer();
        detail.validateButton.performClick();
        TestSupport.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A row tap now fails at the status request, which shows a different message that asks to
        // try again.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        TestSupport.waitFor("the error", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Error de conexión, vuelva a intentarlo", ShadowToast.getTextOfLatestToast());
    }
}
