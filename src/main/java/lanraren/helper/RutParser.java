/*
 * Extracts a RUT from scanned text and decides whether it is valid, choosing a parser by the shape
 * of the input: '@'-separated fields, an https URL with a RUN parameter, a fixed-width string, a
 * bare 8 or 9 character number, or a labelled credential. Most paths end in validate, which checks
 * the last character against a mod-11 check digit computed from the preceding digits. The '@' path
 * with more than three fields but not thirteen is accepted without that check.
 */
package lanraren.helper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RutParser {
    private String rut = "";
    private boolean valid = false;

    public RutParser(String input) {
        ArrayList<String> inputMatches = getInputMatches(input);

        // With thirteen fields the RUT comes from field 10 through parseSW. With more than three,
        // "@123@x@y" splits into ["", "123", "x", "y"], and the empty first field selects "123".
        if (inputMatches.size() == 13) {
            rut = parseSW(inputMatches);
            valid = validate();
        } else if (inputMatches.size() > 3) {
            valid = true;
            if (inputMatches.get(0).length() == 0) {
                rut = inputMatches.get(1);
            } else if (inputMatches.size() > 4) {
                rut = inputMatches.get(4);
            } else {
                // Four fields with a non-empty first field hold no RUT.
                valid = false;
            }
        } else if (input.length() >= 5 && input.substring(0, 5).equals("https")) {
            rut = parseNew(input);
            valid = validate();
        } else if (!isValid() && input.length() >= 15) {
            rut = parseOld(input);
            valid = validate();
        } else if (!isValid() && input.length() >= 8 && input.length() <= 9) {
            rut = parseRutSingleNumber(input);
            valid = validate();
        } else if (!isValid()) {
            rut = parseCredential(input);
            valid = validate();
        }
    }

    public String getRut() {
        return rut;
    }

    public boolean isValid() {
        return valid;
    }

    private String parseNew(String url) {
        Pattern p = Pattern.compile("RUN=([0-9]*-[0-9|kK])");
        Matcher m = p.matcher(url);

        if (m.find()) {
            rut = m.group(1).replace("-", "");
            return rut;
        }

        return "";
    }

    private String parseRutSingleNumber(String input) {
        // RUT + VERIFICADOR
        try {
            return (input.length() == 9) ?
                    input.substring(0, 9) : input.substring(0, 8);
        } catch (Exception ex) {
            return "";
        }
    }

    private String parseOld(String input) {
        // RUT + VERIFICADOR
        try {
            String rut = input.substring(0, Math.min(8, input.length()));
            if (!rut.matches("^[0-9]+$")) { // Comprobar que solo sean numeros válidos
                return "";
            }
            if (input.substring(8, 9).equals(" ")) {
                return input.substring(0, 8).trim();
            } else {
                return input.substring(0, 9).trim();
            }
        } catch (java.lang.StringIndexOutOfBoundsException e) {
            return "";
        }
    }

    private String parseCredential(String input) {
        // Captures a dotted RUT such as "RUT: 12.345.678-5" whole; the dots and dash are stripped
        // later by calculateCode.
        Pattern p = Pattern.compile("RUT.?:?\\s*?([0-9]*.[0-9]*.[0-9]*-[0-9|kK])");
        Matcher m = p.matcher(input);

        if (m.find()) {
            rut = m.group(1);
            return rut;
        }

        return "";
    }

    private String getNumbers() {
        return getRut().substring(0, getRut().length() - 1);
    }

    private char getCode() {
        return getRut().substring(getRut().length() - 1).toUpperCase().charAt(0);
    }

    private String parseSW(ArrayList<String> inputMatches) {
        String rut = inputMatches.get(10);
        return rut.substring(0, rut.length()-1);
    }

    /**
     * Weights digits from the right with 9,8,7,6,5,4 repeating and accumulates mod 11 from a start
     * of 1. The cast maps s of 1 to 10 onto '0' to '9' and maps 0 onto 'K'. For 12345678 the
     * running s ends at 6, giving '5'. A non-numeric or too-long number throws and yields 'F'.
     */
    private static char calculateCode(String rawRut) {
        try {
            int m = 0, s = 1;
            String num = rawRut.replace(".", "").replace("-", "");
            int t = Integer.parseInt(num);
            for (; t != 0; t /= 10)
                s = (s + (t % 10) * (9 - m++ % 6)) % 11;

            return (char) ((s != 0) ? 47 + s : 75);
        } catch (Exception e) {
            return 'F';
        }
    }

    /*Validación del verificador del DNI*/
    private boolean validate() {
        // The length check comes first because getNumbers would throw on an empty RUT.
        return getRut().length() > 0 && calculateCode(getNumbers()) == getCode();
    }

    /**
     * Splits on every '@' and keeps empty fields between separators, but drops a trailing empty
     * field after a final '@'.
     */
    private ArrayList<String> getInputMatches(String input) {
        Pattern regex = Pattern.compile("@");
        Matcher matcher = regex.matcher(input);

        ArrayList<String> matches = new ArrayList<>(0);
        int prev = 0;
        while(matcher.find()){
            matches.add(input.substring(prev, matcher.start()));
            prev = matcher.end();
        }

        if (input.length()-prev > 0) matches.add(input.substring(prev, input.length()));

        return matches;
    }
}
