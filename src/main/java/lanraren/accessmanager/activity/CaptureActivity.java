/*
 * Runs a camera preview whose frames feed a barcode detector, and routes each detected code on the
 * UI thread through ScanFragment.handleCode. A non-null outcome is returned to the caller as the
 * "result" extra and closes the screen, while a null outcome only refreshes the association
 * labels. The camera is opened in onResume and released in onPause, but the detector lives from
 * onCreate to onDestroy. The preview surface arrives through the SurfaceHolder callbacks either
 * before or after the camera opens, so the preview is started by whichever of the two comes
 * second.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.nio.ByteBuffer;

import lanraren.accessmanager.R;
import lanraren.accessmanager.fragment.ScanFragment;
import lanraren.helper.BarcodeTracker;
import lanraren.helper.GlobalVar;
import lanraren.helper.ValidationHelper;
import lanraren.ui.camera.GraphicOverlay;

/**
 * Reads codes with the camera: preview frames go to the barcode detector, a detected code goes
 * the scan screen's way, and its outcome returns to the scan screen as a ValidationResult.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    View clearRutButton;
    TextView asociationRutText;
    TextView waitingAsociationText;
    Camera camera;
    BarcodeDetector detector;
    Detector.Processor<Barcode> processor;
    private GraphicOverlay overlay;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        overlay = (GraphicOverlay) findViewById(R.id.graphic_overlay);
        clearRutButton = findViewById(R.id.clear_rut_button);
        asociationRutText = (TextView) findViewById(R.id.asociation_rut_text);
        waitingAsociationText = (TextView) findViewById(R.id.waiting_asociation_text);
        clearRutButton.setOnClickListener(new ClearRutListener(this));
        findViewById(R.id.flash_button).setOnClickListener(new FlashToggleListener(this));
        ((SurfaceView) findViewById(R.id.camera_preview)).getHolder().addCallback(this);

        // MultiProcessor gives each tracked barcode its own BarcodeTracker. The tracker's callback
        // is posted to the UI thread because handleCode shows toasts, starts activities and
        // updates views.
        processor = new MultiProcessor.Builder<Barcode>(barcode -> new BarcodeTracker(overlay,
                code -> runOnUiThread(() -> ScanFragment.handleCode(this, code, result -> {
                    // A non-null result is a finished validation or a rejection, handed back so
                    // ScanFragment.onActivityResult can show it. Null means the code was ignored,
                    // opened another screen or was kept as an association's ID card, so the camera
                    // stays open and only the labels change.
                    if (result != null) {
                        setResult(RESULT_OK, new Intent().putExtra("result", result));
                        finish();
                    } else {
                        showAssociation();
                    }
                })))).build();
        detector = new BarcodeDetector.Builder(getApplicationContext()).build();
        // The processor must be attached before onResume starts feeding frames through
        // receiveFrame.
        detector.setProcessor(processor);
        showAssociation();
    }

    /**
     * Mirrors ScanFragment.showAssociation: midleAsociationCheck true means an ID card is already
     * held and a ticket is awaited. Outside "asociada" mode the status text is generic, yet the
     * held RUT and clear button still show if the flag is set.
     */
    private void showAssociation() {
        boolean waitingTicket = GlobalVar.midleAsociationCheck;
        if (!GlobalVar.VALIDATION_OPTION.equals("asociada")) {
            waitingAsociationText.setText("Esperando código");
        } else {
            waitingAsociationText.setText(waitingTicket ? "Esperando entrada" : "Esperando " + ValidationHelper.getIdCardName(true));
        }
        asociationRutText.setText(waitingTicket ? GlobalVar.tempAsociationRut : "");
        asociationRutText.setVisibility(waitingTicket ? View.VISIBLE : View.INVISIBLE);
        clearRutButton.setVisibility(waitingTicket ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        // The preview size is read once and captured by the callback, so every frame is described
        // with the same width and height; NV21 is the camera's default preview format.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        overlay.setPreviewSize(size.width, size.height);
        camera.setPreviewCallback((data, cam) -> {
            // Frames are dropped while the detector is not yet operational, for example while its
            // native parts are still being made available.
            if (detector.isOperational()) {
                detector.receiveFrame(new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), size.width, size.height, ImageFormat.NV21).build());
            }
        });
        // Attaches the holder only if the surface already exists; otherwise surfaceCreated starts
        // the preview once it does.
        startPreview();
    }

    private void startPreview() {
        try {
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared first so no frame reaches the detector from a released camera;
        // setting camera to null tells surfaceCreated the camera is closed.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    protected void onDestroy() {
        detector.release();
        super.onDestroy();
    }

    /**
     * Any flash mode other than torch, including off or auto, switches to torch; torch switches to
     * off. Valid only between onResume and onPause, while camera is open.
     */
    void toggleFlash() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The holder is kept so a later onResume can attach it; if onResume already opened the
        // camera, the preview starts here.
        holder = surfaceHolder;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so the next onResume does not attach a destroyed surface.
        holder = null;
    }
}
