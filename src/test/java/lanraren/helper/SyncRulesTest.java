/*
 * Exercises the sync tasks' rules against HTTP servers on this machine and a UDP responder. It
 * covers codes paged to the server's end, history and coupon page chains, the banned list's
 * version, and an SNTP exchange. Each test starts from a reset app with TestSupport's server
 * running. Tests that need replies that server lacks start their own HttpServer through answering,
 * which points GlobalVar.LOGIN_URL at it. Results are read back through DbHandler counts and its
 * config table.
 */
package lanraren.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import lanraren.TestSupport;

/**
 * The rules the sync tasks rest on: pages until the server's end, lists kept whole, and the SNTP
 * exchange.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopServer();
    }

    @Test
    public void codesArePagedToTheEndAndAFailedChainSavesNothing() {
        TestSupport.session("VAL123", "validator_code/", "Validación");
        GlobalVar.statuses.add(new lanraren.model.Status("", ""));
        SyncCodeTask task = new SyncCodeTask(RuntimeEnvironment.getApplication());
        // With a limit of 2, the five codes come in three pages of 2, 2 and 1, so the chain must
        // follow the pages to the end.
        task.LIMIT = 2;
        assertEquals(5, (int) task.getRemoteCodesQuantity("VAL123"));
        assertTrue(task.getRemoteCodes(2, 0, 5));
        assertEquals(5, (int) task.getLocalCodesQuantity());
        assertEquals("General", DbHandler.getInstance(RuntimeEnvironment.getApplication()).getCodeByName("123456785").getTipoEntrada());

        // An unknown code makes the chain fail, and the checks below show that the local code
        // count drops to zero afterwards.
        GlobalVar.Code = "NOPE";
        assertFalse(task.getRemoteCodes(2, 0, 5));
        assertEquals(0, (int) task.getLocalCodesQuantity());
        assertEquals(0, (int) task.getRemoteCodesQuantity("NOPE"));
    }

    /**
     * A server on this machine for replies the stand-in never gives: each request gets the body
     * that the test's function gives for its path and query, or a 500 when it gives null.
     */
    private static HttpServer answering(Function<String, String> replies) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = replies.apply(exchange.getRequestURI().toString());
            // For null, status 500 is sent with length -1, which in HttpServer means no body, so
            // writing the empty array sends nothing.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Otherwise the length is that of the UTF-8 bytes, which differs from the character
            // count for accented text.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        TestSupport.session("VAL123", "validator_code/", "Validación");
        // Points the sync requests at this server's chosen port.
        GlobalVar.LOGIN_URL = "http://localhost:" + server.getAddress().getPort() + "/api/v4/validation/";
        return server;
    }

    @Test
    public void aPageChainEndsOnAnEmptyPageAndKeepsThePagesBeforeAFailure() throws Exception {
        // Only offset=0 requests get a coupon and a history. Any other history page gets an empty
        // list, and any other coupon page gets null, that is, a 500.
        HttpServer server = answering(uri -> uri.contains("offset=0")
                ? "{\"success\":true,\"coupons\":[{\"code\":\"CP-2001\",\"created_at\":1790000000}],"
                + "\"histories\":[{\"code\":\"TK-1001\",\"validator_code\":\"VAL123\",\"captured_at\":1790000000,"
                + "\"sale_detail_id\":0,\"is_valid\":1,\"devise_id\":\"device-2\",\"description\":\"\"}]}"
                : uri.contains("get_counter_histories") ? "{\"success\":true,\"histories\":[]}" : null);
        try {
            DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
            // A server that answers success with an empty page past the end.
            assertTrue(new syncRemoteHistoryTask(RuntimeEnvironment.getApplication()).getRemoteHistories(10000, 0, 0, 1));
            assertEquals(1, (int) db.getCountAllHistory());
            // The second page fails: the first one stays, and the next run goes on after it.
            assertFalse(new syncRemoteBurnedCouponTask(RuntimeEnvironment.getApplication()).getRemoteCoupons(10000, 0, 0, 2));
            assertEquals(1, db.countAllRemoteBurnedCoupons());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aBannedListThatFailsToSaveKeepsTheEarlierListAndVersion() throws Exception {
        // The first request (rut_version=0) gets version 3 with a fifth row element, the
        // prohibition type. Later requests get version 4 with a row that lacks that element.
        HttpServer server = answering(uri -> "{\"success\":true,\"version\":\"" + (uri.endsWith("rut_version=0") ? "3" : "4")
                + "\",\"ruts\":{\"Derecho de admisión\":[[\"112223339\",\"Hugo\",\"Torres\",\"Vega\""
                + (uri.endsWith("rut_version=0") ? ",\"Administrativa\"" : "") + "]]}}");
        try {
            DbHandler db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
            DownloadBannedRutsList task = new DownloadBannedRutsList(RuntimeEnvironment.getApplication());
            task.getRuts();
            assertEquals("3", db.getDbConfigByName("rut_version").getConfig());
            // The next list lacks a prohibition type: the earlier list and its version stay.
            task.getRuts();
            assertEquals("3", db.getDbConfigByName("rut_version").getConfig());
            // Still one RUT: the earlier row was not replaced or lost.
            assertEquals(1, db.countAllRuts());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sntpGivesTheServersTimeAndFailsWithoutAnAnswer() throws Exception {
        // The responder's clock runs one hour ahead, so a right answer is easy to tell apart from
        // local time.
        final long serverAhead = 3600_000L;
        // Port 0 gives a free port; try-with-resources closes the socket after the failing request
        // as well.
        try (DatagramSocket responder = new DatagramSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    byte[] buffer = new byte[48];
                    DatagramPacket request = new DatagramPacket(buffer, 48);
                    responder.receive(request);
                    byte[] reply = new byte[48];
                    // First byte: mode 4 (server) in the low three bits and version 3 in the next
                    // three, as SNTP lays them out.
                    reply[0] = 4 | (3 << 3);
                    // Originate: the client's transmit time; receive and transmit: an hour ahead.
                    System.arraycopy(buffer, 40, reply, 24, 8);
                    // Adding 2208988800 turns Unix seconds into NTP seconds counted from 1900;
                    // only the whole-second field is filled, and the fraction stays zero.
                    long seconds = (System.currentTimeMillis() + serverAhead) / 1000 + 2208988800L;
                    for (int i = 0; i < 4; i++) {
                        // Big-endian: i=0 writes the top byte. The same seconds go into the
                        // receive (32) and transmit (40) timestamps.
                        reply[32 + i] = reply[40 + i] = (byte) (seconds >> (24 - 8 * i));
                    }
                    responder.send(new DatagramPacket(reply, 48, request.getSocketAddress()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            thread.start();
            SntpClient client = new SntpClient();
            assertTrue(client.requestTime("127.0.0.1", responder.getLocalPort(), 5000));
            // Current time is the server time at the reply plus the time elapsed since the
            // client's reference reading.
            long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            // The 2000 ms delta absorbs the dropped fraction of a second and the round trip.
            assertEquals(System.currentTimeMillis() + serverAhead, now, 2000);
            // Joining makes sure the responder has finished, so nothing answers the next request.
            thread.join();

            // No reply arrives, so the request gives up after 300 ms and returns false.
            assertFalse(new SntpClient().requestTime("127.0.0.1", responder.getLocalPort(), 300));
        }
    }
}
