/*
 * Reads an ID number out of an '@'-separated barcode payload. The constructor splits the text on
 * each '@' and needs more than three fields: when the first field is empty the number is the
 * second field, otherwise the fifth. For example "@12345@X@Y" gives the fields "", "12345", "X"
 * and "Y", so the number is 12345.
 */
package lanraren.helper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parser para pdf417
 */
public class DNIParser {

    private String dni = "";
    private boolean valid = false;

    public DNIParser(String contents) {
        ArrayList<String> inputMatches = getInputMatches(contents);

        if (inputMatches.size() > 3) {
            valid = true;

            if (inputMatches.get(0).length() == 0) {
                dni = inputMatches.get(1);
            } else if (inputMatches.size() > 4) {
                dni = inputMatches.get(4);
            } else {
                // Four fields with a non-empty first field hold no ID number.
                valid = false;
            }
        }
    }

    public String getRut() {
        return dni;
    }

    public boolean isValid() {
        return valid;
    }

    private ArrayList<String> getInputMatches(String contents) {
        Matcher matcher = Pattern.compile("@").matcher(contents);

        int previousMatchEnd = 0;
        ArrayList<String> matchList = new ArrayList<String>(0);

        while (matcher.find()) {
            matchList.add(contents.substring(previousMatchEnd, matcher.start()));
            previousMatchEnd = matcher.end();

        }

        // Only a trailing empty field is dropped; empty fields before or between '@' signs are
        // kept, so "a@b@" yields just "a" and "b".
        if (contents.length() - previousMatchEnd > 0)
            matchList.add(contents.substring(previousMatchEnd, contents.length()));

        return matchList;
    }
}
