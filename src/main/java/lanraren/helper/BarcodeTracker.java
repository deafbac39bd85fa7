package lanraren.helper;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.function.Consumer;

import lanraren.ui.camera.GraphicOverlay;

/**
 * Follows one barcode across camera frames: outlines it on the overlay while it is seen and hands
 * its value on once, when it first appears.
 */
public class BarcodeTracker extends Tracker<Barcode> {
    private final GraphicOverlay overlay;
    private final BarcodeGraphic graphic;
    private final Consumer<String> onDetected;

    public BarcodeTracker(GraphicOverlay overlay, Consumer<String> onDetected) {
        this.overlay = overlay;
        this.graphic = new BarcodeGraphic(overlay);
        this.onDetected = onDetected;
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        graphic.setId(id);
        // This runs only when a tracked item first appears, so a barcode held in view is reported
        // once rather than on every frame.
        onDetected.accept(item.rawValue);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Adding on every update brings the outline back after onMissing removed it; the overlay
        // keeps graphics in a set, so repeated adds leave one entry.
        overlay.add(graphic);
        graphic.updateItem(item);
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        overlay.remove(graphic);
    }

    @Override
    public void onDone() {
        overlay.remove(graphic);
    }
}
