package lanraren;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;

/**
 * Test helper: the event server stand-in (stubs/event_server.py) as its own process with a fresh
 * state per test, the app's process-wide state reset, waiting on the main looper, and screenshots.
 */
public final class TestSupport {
    private static Process server;
    /**
     * Public and static, because call and session build their URLs from it after startServer.
     */
    public static int port;

    private TestSupport() {
    }

    public static String startServer() throws Exception {
        // Stops any earlier process first, so each test gets a new process and fresh state.
        stopServer();
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File("target/stub").mkdirs();
        server = new ProcessBuilder("python3", "stubs/event_server.py", String.valueOf(port), "stubs/seed.json", "target/stub")
                .redirectErrorStream(true).redirectOutput(new File("target/stub/server.log")).start();
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                // The return value has the same host:port form that session writes into
                // API_DOMAIN.
                return "localhost:" + port;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the event server stand-in did not start");
    }

    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to exit, so it has ended before the next start.
            server.waitFor();
            server = null;
        }
    }

    /** Calls the stand-in directly, as another device or the event's back office would. */
    public static JSONObject call(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://localhost:" + port + "/api/v4/validation/" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // An error status makes getInputStream throw, so callers get an exception rather than the
        // error body.
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The "\\A" delimiter makes next() return the whole stream as one token.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    /** Sets the session that a login in this mode leaves, pointed at the running stand-in. */
    public static void session(String code, String appType, String mode) {
        GlobalVar.Code = code;
        GlobalVar.APP_TYPE = appType;
        GlobalVar.APP_MODE = mode;
        GlobalVar.Title = "Festival de Prueba";
        GlobalVar.ANDROID_ID = "device-1";
        GlobalVar.API_DOMAIN = "localhost:" + port;
        GlobalVar.LOGIN_URL = "https://localhost:" + port + "/api/v4/validation/";
    }

    /** Forgets the database singleton and the session held in GlobalVar. */
    public static void resetApp() throws Exception {
        // The field name must match DbHandler's. Clearing it makes the next getInstance build a
        // new instance.
        Field instance = DbHandler.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        GlobalVar.Code = null;
        GlobalVar.APP_TYPE = "validator_code/";
        GlobalVar.APP_MODE = "Validación";
        GlobalVar.VALIDATION_OPTION = "";
        GlobalVar.idCardType = "RUT";
        GlobalVar.midleAsociationCheck = false;
        GlobalVar.tempAsociationRut = null;
        GlobalVar.isValidating = false;
        GlobalVar.LAST_UPDATED = null;
        GlobalVar.API_DOMAIN = "eventgate.example";
        GlobalVar.LOGIN_URL = "https://eventgate.example/api/v4/validation/";
        GlobalVar.histories.clear();
        GlobalVar.permissions.clear();
        GlobalVar.coupons.clear();
        GlobalVar.models.clear();
        GlobalVar.statuses.clear();
        // The clock task asks a public time server; no test sends traffic off this machine.
        GlobalVar.OneTimeInitTask = true;
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Runs the tasks queued on the main looper, such as the updates posted by background
            // threads, before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The pause gives background threads time to progress between checks.
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** Types a code into the scan screen's field and sends it as a scanner's Done does. */
    public static void scan(Activity main, String code) throws InterruptedException {
        EditText input = (EditText) main.findViewById(lanraren.accessmanager.R.id.code_input);
        input.setText(code);
        // Sending IME_ACTION_DONE triggers the field's editor-action listener, as a scanner's
        // Enter does.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Returns only after GlobalVar.isValidating is false again.
        waitFor("the validation", () -> !GlobalVar.isValidating);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        // Runs pending main-looper work first, so queued updates appear in the image.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the window has no size yet, meaning it has not been laid out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
