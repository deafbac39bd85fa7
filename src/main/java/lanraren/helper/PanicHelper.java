/*
 * Removes every occurrence of GlobalVar.panicPrefix from the given text.
 */
package lanraren.helper;

public class PanicHelper {
    public static String trimPrefix(String text) {
        return text.replace(GlobalVar.panicPrefix, "");
    }
}
