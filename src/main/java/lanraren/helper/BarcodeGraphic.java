/*
 * Draws a green four-pixel outline around one detected barcode on a camera GraphicOverlay.
 * updateItem stores the latest detection in a volatile field and asks the overlay to redraw. draw
 * skips drawing while no barcode is set and maps the box from camera to view coordinates with
 * translateX and translateY before stroking it.
 */
package lanraren.helper;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import lanraren.ui.camera.GraphicOverlay;

public class BarcodeGraphic extends GraphicOverlay.Graphic {
   private int mId;
    private Paint mRectPaint;
    private volatile Barcode mBarcode;
    //Area to show view detection
    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        mRectPaint = new Paint();
        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        // Reading the volatile field once keeps the null check and the box from coming from two
        // different detections.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }
        RectF rect = new RectF(barcode.getBoundingBox());

        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        canvas.drawRect(rect, mRectPaint);
    }
}
