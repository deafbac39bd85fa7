/*
 * Holds one status line's name, quantity label and icon. A task replaces these through the setters
 * while the screen reads them through the getters.
 */
package lanraren.model;

import android.graphics.drawable.Drawable;

/**
 * One line of the status screen, written by a background task into its slot of GlobalVar.statuses.
 */
public class Status {
    private String statusName;
    private String quantityLabel;
    /**
     * Null until setImage is called, since the constructor takes only the name and the label.
     */
    private Drawable image;

    public Status(String statusName, String quantityLabel) {
        this.statusName = statusName;
        this.quantityLabel = quantityLabel;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public void setQuantityLabel(String quantityLabel) {
        this.quantityLabel = quantityLabel;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    public String getStatusName() {
        return statusName;
    }

    public String getQuantityLabel() {
        return quantityLabel;
    }

    public Drawable getImage() {
        return image;
    }
}
