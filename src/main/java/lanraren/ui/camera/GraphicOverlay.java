/*
 * Keeps a set of Graphic objects and draws each of them on every onDraw, while other threads add
 * and remove them. A lock guards the set between those threads and the drawing on the UI thread.
 * Each change calls postInvalidate to schedule a redraw. Graphics scale their frame coordinates
 * through translateX and translateY, using the size given to setPreviewSize.
 */
package lanraren.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view over the camera preview that draws graphics placed in camera-frame coordinates, scaled
 * to the view's size.
 */
public class GraphicOverlay extends View {
    private final Object lock = new Object();
    /**
     * A set, so adding a graphic that is already present keeps a single copy.
     */
    private final Set<Graphic> graphics = new HashSet<>();
    private int previewWidth;
    private int previewHeight;

    /**
     * A drawing on the overlay whose coordinates are those of the camera frame.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            // With a preview 640 wide and a view 1280 wide, x 100 maps to 200; before any preview
            // size is set, x is returned unchanged.
            return overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
        }

        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        // The redraw is requested outside the lock; postInvalidate may be called from any thread.
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
