/*
 * Gives the ID card type name from GlobalVar.idCardType, in lower or upper case.
 */
package lanraren.helper;

public class ValidationHelper {
    /**
     * Defaults to lower case.
     */
    public static String getIdCardName(){
        return getIdCardName(false);
    }
    public static String getIdCardName(boolean uppercase){
        String lowCase = GlobalVar.idCardType.toLowerCase();

        if(uppercase) {
            return GlobalVar.idCardType.toUpperCase();
        }
        return lowCase;
    }
}
