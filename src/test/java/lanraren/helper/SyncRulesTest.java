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

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import lanraren.TestSupport;

/**
 * The rules the sync tasks rest on: pages until the server's end, and the SNTP exchange.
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
        task.LIMIT = 2;
        assertEquals(5, (int) task.getRemoteCodesQuantity("VAL123"));
        assertTrue(task.getRemoteCodes(2, 0, 5));
        assertEquals(5, (int) task.getLocalCodesQuantity());
        assertEquals("General", DbHandler.getInstance(RuntimeEnvironment.getApplication()).getCodeByName("123456785").getTipoEntrada());

        GlobalVar.Code = "NOPE";
        assertFalse(task.getRemoteCodes(2, 0, 5));
        assertEquals(0, (int) task.getLocalCodesQuantity());
        assertEquals(0, (int) task.getRemoteCodesQuantity("NOPE"));
    }

    @Test
    public void sntpGivesTheServersTimeAndFailsWithoutAnAnswer() throws Exception {
        final long serverAhead = 3600_000L;
        try (DatagramSocket responder = new DatagramSocket(0)) {
            Thread thread = new Thread(() -> {
                try {
                    byte[] buffer = new byte[48];
                    DatagramPacket request = new DatagramPacket(buffer, 48);
                    responder.receive(request);
                    byte[] reply = new byte[48];
                    reply[0] = 4 | (3 << 3);
                    // Originate: the client's transmit time; receive and transmit: an hour ahead.
                    System.arraycopy(buffer, 40, reply, 24, 8);
                    long seconds = (System.currentTimeMillis() + serverAhead) / 1000 + 2208988800L;
                    for (int i = 0; i < 4; i++) {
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
            long now = client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference();
            assertEquals(System.currentTimeMillis() + serverAhead, now, 2000);
            thread.join();

            assertFalse(new SntpClient().requestTime("127.0.0.1", responder.getLocalPort(), 300));
        }
    }
}
