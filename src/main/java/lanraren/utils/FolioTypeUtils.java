/*
 * Translates folio type codes into Spanish display labels.
 */
package lanraren.utils;

public class FolioTypeUtils {
    public static String getFolioReadable(String type) {
        // A null type throws NullPointerException here, because a String switch without a null
        // case does not accept null.
        return switch (type) {
            case "Sale" -> "Venta";
            case "CourtesyRequest" -> "Cortesía";
            case "PrintedTicketsRequest" -> "Ticket Duro";
            case "DigitalPrintedRequest" -> "Impresión digital";
            case "ListRequest" -> "Lista";
            case "Additional" -> "RRHH";
            // Both sponsor types share one label.
            case "Sponsor", "EventsSponsor" -> "Externo";
            case "Membership::Subscription" -> "Membresía";
            // Unmatched or differently capitalised types get the fallback label instead of
            // failing.
            default -> "Desconocido";
        };
    }
}
