/*
 * Accepts input containing the scanmevacuno.gob.cl host after at least one character and parses it
 * into a Uri; otherwise getURL returns null.
 */
package lanraren.helper;

import android.net.Uri;

public class MeVacunoParser {
    private Uri url;
    private boolean valid = false;

    public MeVacunoParser(String input) {
        int urlStart = input.indexOf("scanmevacuno.gob.cl");

        if (urlStart > 0) {
            url = Uri.parse(input);
            valid = true;
        }
    }

    public Uri getURL() {
        return url;
    }

    public boolean isValid() { return valid; }
}
