/*
 * Feeds codes into MainActivity's scan screen and into CaptureActivity, then checks the result
 * texts, the background color set on GlobalVar.rootView, and the rows DbHandler stores. Typed or
 * scanner input goes through TestSupport.scan. Camera input is simulated by handing a Barcode
 * detection straight to CaptureActivity.processor and idling the main looper. start() saves the
 * session, builds MainActivity and waits for the event's codes, a ticket's date range and the
 * validation option, so scans run against local tables unless a test empties them. Under the
 * ASO123 session, the screen waits for an ID card number before a ticket and stores that number
 * with the burned code.
 */
package lanraren.accessmanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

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
import org.robolectric.shadows.ShadowToast;

import lanraren.TestSupport;
import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;
import lanraren.model.ValidationResult;

/**
 * Scanning on the scan screen (typed or scanner input) and with the camera, against the event
 * server stand-in, with the tables its tasks download.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanTest {
    /**
     * ARGB colors compared with the background's ColorDrawable: GREEN for a valid scan, AMBER for
     * a wrong gate, RED for a refusal.
     */
    private static final int GREEN = 0xFF66BB6A;
    private static final int AMBER = 0xFFFFCA28;
    private static final int RED = 0xFFEF5350;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DbHandler db;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        TestSupport.startServer();
        db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        TestSupport.stopServer();
    }

    private void start(String code, String appType, String mode) throws Exception {
        TestSupport.session(code, appType, mode);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Scans run only once the codes, a ticket's date range and the validation option are all
        // present.
        TestSupport.waitFor("the event's tables", () -> db.countAllCodes() == 5 && db.ticketHasValidDate(4)
                && !GlobalVar.VALIDATION_OPTION.isEmpty());
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int background() {
        // Assumes the root view's background is a ColorDrawable. Any other drawable would make the
        // cast throw.
        return ((ColorDrawable) GlobalVar.rootView.getBackground()).getColor();
    }

    private void scan(String code) throws Exception {
        TestSupport.scan(main, code);
    }

    @Test
    public void aTicketIsValidOnceThenAlreadyValidated() throws Exception {
        start("VAL123", "validator_code/", "Validación");
        scan("TK-1001");
        assertEquals("Validación correcta", text(R.id.result_title));
        assertTrue(text(R.id.result_text).startsWith("Código: TK-1001\nTipo: Venta\nTicket: General\nNombres: Ana Pérez"));
        assertEquals(GREEN, background());
        // The valid scan's history entry is present as soon as the scan returns, while the refused
        // scan's entry below is waited for.
        assertEquals(1, GlobalVar.histories.size());
        TestSupport.screenshot(main, "scan-valid");

        scan("TK-1001");
        assertEquals("Ya fué validado", text(R.id.result_title));
        // (?s) lets the trailing .* match across the newlines of the rest of the result text.
        assertTrue(text(R.id.result_text).matches("(?s)✖ Inválida: Ya entró a las \\d\\d:\\d\\d\nCódigo: TK-1001.*"));
        assertEquals(RED, background());
        TestSupport.waitFor("the history", () -> GlobalVar.histories.size() == 2);
        TestSupport.screenshot(main, "scan-burned");
    }

    @Test
    public void expiredWrongGateRutAndUnknownCodes() throws Exception {
        start("VAL123", "validator_code/", "Validación");
        scan("TK-1005");
        assertEquals("Entrada ya expiró", text(R.id.result_title));
        assertEquals(RED, background());

        // A ticket for another gate is flagged in amber rather than refused in red.
        scan("TK-1003");
        assertEquals("Intento de ingreso por puerta erronea", text(R.id.result_title));
        assertEquals(AMBER, background());

        // An ID card's URL gives its RUT, and the ticket is found by it.
        scan("https://portal.sidiv.registrocivil.cl/docstatus?RUN=12345678-5&type=CEDULA");
        assertEquals("Validación correcta", text(R.id.result_title));
        assertTrue(text(R.id.result_text).contains("Nombres: Ana Pérez"));

        // An unknown code sets the result title and the result text separately.
        scan("ZZZ-404");
        assertEquals("Código inválido", text(R.id.result_title));
        assertEquals("Código no encontrado", text(R.id.result_text));
        // Four '@' fields hold no RUT, so the text goes to the server as a code.
        scan("ZZZ-404@Cancha@C@4");
        assertEquals("Código no encontrado", text(R.id.result_text));

        ShadowToast.reset();
        // Input made only of spaces is refused with a toast, and the result area is not used.
        scan("   ");
        assertEquals("Debe Ingresar un Código", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCodeNotHeldLocallyIsValidatedByTheServer() throws Exception {
        start("VAL123", "validator_code/", "Validación");
        // With the codes table emptied, the scan is sent to the server, which both validates it
        // and reports it as already validated on a second scan.
        db.truncateCodesTable();
        scan("TK-1002");
        assertEquals("Validación correcta", text(R.id.result_title));
        assertTrue(text(R.id.result_text).contains("Nombres: Bruno Díaz"));
        assertEquals(GREEN, background());
        scan("TK-1002");
        assertEquals("Ya fué validado", text(R.id.result_title));

        // Once the server is stopped, a server validation reports a connection error in the result
        // title instead of a toast.
        TestSupport.stopServer();
        scan("TK-1004");
        assertEquals("Error de conexión", text(R.id.result_title));
    }

    @Test
    public void aBannedRutIsStoppedInFutbol() throws Exception {
        start("FUT123", "soccer_validator_code/", "Fútbol");
        TestSupport.waitFor("the banned lists", () -> db.countAllRuts() == 1);
        // A bare RUT scanned in football mode is checked against the downloaded banned list.
        scan("112223339");
        assertEquals("Acceso prohibido", text(R.id.result_title));
        assertEquals("El RUT 112223339 corresponde a Hugo Torres Vega, tiene prohibición Administrativa-Derecho de admisión",
                text(R.id.result_text));
        assertEquals(RED, background());
    }

    @Test
    public void associationTakesTheIdCardThenTheTicket() throws Exception {
        start("ASO123", "validator_code/", "Validación");
        assertEquals("Validación asociada", text(R.id.validation_type_desc));
        // Under association a ticket alone is held back: the screen asks for the ID card first.
        scan("TK-1002");
        assertEquals("Esperando RUT", text(R.id.result_title));

        scan("151112226");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rut_label).getVisibility());
        assertEquals("RUT: 151112226", text(R.id.rut_label));
        main.findViewById(R.id.clear_rut_button).performClick();
        // The label becomes INVISIBLE rather than GONE, so it keeps its space in the layout.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rut_label).getVisibility());
        assertEquals("Esperando RUT", text(R.id.scan_status_text_view));

        scan("98765433");
        // Once a RUT is held, the screen waits for the ticket.
        assertEquals("Esperando entrada", text(R.id.scan_status_text_view));
        scan("TK-1002");
        assertEquals("Validación correcta", text(R.id.result_title));
        // Reads the burned row straight from SQLite to check the RUT stored with it, and closes
        // the cursor afterwards.
        android.database.Cursor burned = db.getReadableDatabase().rawQuery("SELECT rut FROM burned_codes WHERE code = ?", new String[]{"TK-1002"});
        assertTrue(burned.moveToFirst());
        assertEquals("98765433", burned.getString(0));
        burned.close();
        // After a ticket is burned the held RUT is dropped, so each ticket needs its own ID card.
        assertEquals("Esperando RUT", text(R.id.scan_status_text_view));
    }

    @Test
    public void aDniAssociationReadsTheCardsBarcode() throws Exception {
        // Set before start, so the association asks for a DNI instead of a RUT.
        GlobalVar.idCardType = "DNI";
        start("ASO123", "validator_code/", "Validación");
        // Four fields hold no ID number: the screen still waits for the card.
        scan("00412345678@MUÑOZ@ELENA@F");
        assertEquals("Esperando DNI", text(R.id.result_title));
        // In the eight-field reading the fifth '@' field is the number taken: 30111222.
        scan("00412345678@MUÑOZ@ELENA@F@30111222@A@01/02/1990@03/04/2020");
        assertEquals("DNI: 30111222", text(R.id.rut_label));
        scan("TK-1001");
        assertEquals("Validación correcta", text(R.id.result_title));
        android.database.Cursor burned = db.getReadableDatabase().rawQuery("SELECT rut FROM burned_codes WHERE code = ?", new String[]{"TK-1001"});
        assertTrue(burned.moveToFirst());
        assertEquals("30111222", burned.getString(0));
        burned.close();
    }

    @Test
    public void revalidationBurnsIntoItsOwnTable() throws Exception {
        start("REV123", "re_validator_code/", "Revalidación");
        scan("TK-1001");
        assertEquals("Validación correcta", text(R.id.result_title));
        // A revalidation is stored in the re-burned table only, so the burned table has no row for
        // the code.
        assertEquals("TK-1001", db.getReBurnedCodeByCode("TK-1001").getCode());
        assertNull(db.getBurnedCodeByCode("TK-1001"));
        // The home list counts the re-validation under its ticket type.
        assertEquals("[\"General\",1,\"1\"]", GlobalVar.permissions.get(0).toString());
    }

    /**
     * Builds a single detection with the raw value and four corner points, keyed by the code's
     * hash, and flagged as operational.
     */
    private void detect(CaptureActivity capture, String code) {
        Barcode barcode = new Barcode();
        barcode.rawValue = code;
        barcode.cornerPoints = new Point[]{new Point(10, 10), new Point(90, 10), new Point(90, 40), new Point(10, 40)};
        SparseArray<Barcode> items = new SparseArray<>();
        items.put(code.hashCode(), barcode);
        capture.processor.receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
        // Idles the main looper so anything the processor posted there runs before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theCameraTakesTheIdCardOfAnAssociationAndClearsIt() throws Exception {
        start("ASO123", "validator_code/", "Validación");
        // Built without an intent. The capture screen takes the association state from GlobalVar.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        assertEquals("Esperando RUT", capture.waitingAsociationText.getText().toString());
        detect(capture, "151112226");
        assertEquals("Esperando entrada", capture.waitingAsociationText.getText().toString());
        assertEquals("151112226", capture.asociationRutText.getText().toString());
        assertEquals(View.VISIBLE, capture.clearRutButton.getVisibility());
        capture.clearRutButton.performClick();
        assertEquals("Esperando RUT", capture.waitingAsociationText.getText().toString());
        assertEquals(View.INVISIBLE, capture.asociationRutText.getVisibility());
        // Clearing the RUT also resets GlobalVar.midleAsociationCheck.
        assertTrue(!GlobalVar.midleAsociationCheck);
    }

    @Test
    public void theCameraReadsACodeAndReturnsItsOutcome() throws Exception {
        start("VAL123", "validator_code/", "Validación");
        // The camera permission is granted first, so the camera button can start CaptureActivity
        // for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        main.findViewById(R.id.camera_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();

        // The flash button toggles the camera between torch and off.
        capture.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, capture.camera.getParameters().getFlashMode());
        capture.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, capture.camera.getParameters().getFlashMode());
        TestSupport.screenshot(capture, "capture");

        detect(capture, "TK-1004");
        // After a detection, the capture screen finishes on its own once its outcome is set.
        TestSupport.waitFor("the camera's outcome", capture::isFinishing);

        Intent data = shadowOf(capture).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertTrue(((ValidationResult) data.getParcelableExtra("result")).isValid());
        // The result is delivered back with the same intent the capture was started with, and
        // MainActivity shows it as it would a typed scan.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, data);
        assertEquals("Validación correcta", text(R.id.result_title));
        assertTrue(text(R.id.result_text).contains("Nombres: Diego Rojas"));

        // This web address is not validated: it is handed unchanged to an ACTION_VIEW intent.
        scan("https://scanmevacuno.gob.cl/?id=42");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://scanmevacuno.gob.cl/?id=42", view.getDataString());
    }
}
