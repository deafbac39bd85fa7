/*
 * Builds the multi-line Spanish text shown after a scan, with one "Label: value" line per field,
 * from either a raw JSON validation reply or a Code model; coupon messages are single fixed
 * sentences. Optional fields are dropped when missing, null, or the literal string "null", so the
 * text lists only what the server returned.
 */
package lanraren.helper;

import org.json.JSONException;
import org.json.JSONObject;

import lanraren.model.Code;
import lanraren.model.Coupon;
import lanraren.utils.FolioTypeUtils;

public class ResponseFormatter {
    
    /**
     * Requires a "code" key, or getString throws JSONException; every other key is optional. The
     * final DNI line has no trailing newline, so when rut is absent the text ends with the
     * previous line's newline.
     */
    public static String formatValidationResponse(JSONObject response) throws JSONException {
        StringBuilder sb = new StringBuilder();
        String folio = "No disponible";
        
        sb.append(String.format("%s: %s", "Código", response.getString("code").trim()));
        sb.append("\n");
        
        // request_type wins over folio for the Tipo line. If neither is usable the line reads "No
        // disponible", so a reply holding only code ABC gives "Código: ABC\nTipo: No
        // disponible\n".
        if (response.has("request_type") && !response.isNull("request_type") && !response.getString("request_type").equals("null")) {
            folio = FolioTypeUtils.getFolioReadable(response.getString("request_type")).trim();
        } else if (response.has("folio") && !response.isNull("folio") && !response.getString("folio").equals("null")) {
            folio = FolioTypeUtils.getFolioReadable(response.getString("folio")).trim();
        }
        sb.append(String.format("%s: %s", "Tipo", folio));
        sb.append("\n");
        
        if (response.has("location") && !response.isNull("location") && !response.getString("location").equals("null")) {
            sb.append(String.format("%s: %s", "Localidad", response.getString("location").trim()));
            sb.append("\n");
        }
        if (response.has("row") && !response.isNull("row") && !response.getString("row").equals("null")) {
            sb.append(String.format("%s: %s", "Fila", response.getString("row").trim()));
            sb.append("\n");
        }
        if (response.has("number") && !response.isNull("number") && !response.getString("number").equals("null")) {
            sb.append(String.format("%s: %s", "Número", response.getString("number").trim()));
            sb.append("\n");
        }

        if (response.has("full_name") && !response.isNull("full_name") && !response.getString("full_name").equals("null")) {
            sb.append(String.format("%s: %s", "Nombres", response.getString("full_name").trim()));
            sb.append("\n");
        }

        if (response.has("rut") && !response.isNull("rut") && !response.isNull("rut") && !response.getString("rut").equals("null")) {
            sb.append(String.format("%s: %s", "DNI", response.getString("rut").trim()));
        }
        
        return sb.toString();
    }

    /**
     * Uses the same layout as the validation text but a different field order, with Ticket, names
     * and DNI before location, row and number. Each optional getter must also be non-empty. The
     * Tipo line is always written, and its value is not trimmed.
     */
    public static String formatBaseResponse(Code response) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(String.format("%s: %s", "Código", response.getCode().trim()));
        sb.append("\n");
        sb.append(String.format("%s: %s", "Tipo", response.getFolio()));
        sb.append("\n");

        if (response.getTicket() != null && !response.getTicket().isEmpty() && !response.getTicket().equals("null")) {
            sb.append(String.format("%s: %s", "Ticket", response.getTicket().trim()));
            sb.append("\n");
        }
        if (response.getFullName() != null && !response.getFullName().isEmpty() && !response.getFullName().equals("null")) {
            sb.append(String.format("%s: %s", "Nombres", response.getFullName().trim()));
            sb.append("\n");
        }
        if (response.getRut() != null && !response.getRut().isEmpty() && !response.getRut().equals("null")) {
            sb.append(String.format("%s: %s", "DNI", response.getRut().trim()));
            sb.append("\n");
        }
        if (response.getLocation() != null && !response.getLocation().isEmpty() && !response.getLocation().equals("null")) {
            sb.append(String.format("%s: %s", "Localidad", response.getLocation().trim()));
            sb.append("\n");
        }
        if (response.getRow() != null && !response.getRow().isEmpty() && !response.getRow().equals("null")) {
            sb.append(String.format("%s: %s", "Fila", response.getRow().trim()));
            sb.append("\n");
        }
        if (response.getNumber() != null && !response.getNumber().isEmpty() && !response.getNumber().equals("null")) {
            sb.append(String.format("%s: %s", "Número", response.getNumber().trim()));
        }
        
        return sb.toString();
    }

    /**
     * Delegates entirely to formatBaseResponse, so capture and base scans render identically.
     */
    public static String formatCaptureResponse(Code response) {
        // Same format as the base response
        return formatBaseResponse(response);
    }

    /**
     * Produces a single line: code ABC and time 10:30 give "Código: ABC ya entró a las 10:30". The
     * time is used exactly as the caller formatted it.
     */
    public static String formatCouponResponse(Coupon response, String formattedTime) {
        return "Código: " + response.getCode() + " ya entró a las " + formattedTime;
    }

    /**
     * Prefixes a success header line to text already built by one of the formatters above.
     */
    public static String formatCouponValidationResponse(String baseText) {
        return "Cupón validado con éxito\n" + baseText;
    }
}
