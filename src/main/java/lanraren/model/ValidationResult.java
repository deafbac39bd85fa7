/*
 * Result of a validation, carrying a valid flag, title, message and background colour. It has no
 * setters and implements Parcelable so Android can pass it between components. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order.
 */
package lanraren.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ValidationResult implements Parcelable {

    private boolean valid;
    private String title;
    private String message;
    private int backgroundColor;

    /**
     * Android uses this static CREATOR to rebuild instances from a Parcel. newArray only allocates
     * an array of nulls of the requested size.
     */
    public static final Parcelable.Creator<ValidationResult> CREATOR = new Parcelable.Creator<ValidationResult>(){

        public ValidationResult createFromParcel(Parcel in) {
            return new ValidationResult(in);
        }

        public ValidationResult[] newArray(int size) {
            return new ValidationResult[size];
        }
    };

    public ValidationResult(boolean valid, String title, String message, int backgroundColor) {
        this.valid = valid;
        this.title = title;
        this.message = message;
        this.backgroundColor = backgroundColor;
    }

    private ValidationResult(Parcel in) {
        // Reads in exactly the order writeToParcel writes: valid as an int where 1 means true,
        // then title, message and colour. Any other order would assign values to the wrong fields.
        valid = in.readInt() == 1;
        title = in.readString();
        message = in.readString();
        backgroundColor = in.readInt();
    }

    public boolean isValid() {
        return valid;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes true as 1 and false as 0, which the Parcel constructor turns back into a boolean
        // by comparing with 1.
        parcel.writeInt(valid ? 1 : 0);
        parcel.writeString(title);
        parcel.writeString(message);
        parcel.writeInt(backgroundColor);
    }
}
