/*
 * Holds a RUT with first names, two last names, a prohibition and its type, and builds from them
 * one Spanish sentence describing the prohibition. All fields are plain strings returned as
 * stored, and getProhibitionString is the only method that combines them.
 */
package lanraren.model;

import lanraren.helper.ValidationHelper;

public class Rut {
    int id;
    String rut;
    String first_names;
    String first_last_name;
    String second_last_name;
    String prohibition;
    String prohibition_type;

    public Rut() {
    }

    /**
     * Takes every text field including the prohibition type, but leaves id at 0 until setId is
     * called.
     */
    public Rut(String rut, String first_names, String first_last_name, String second_last_name, String prohibition, String prohibition_type) {
        this.rut = rut;
        this.first_names = first_names;
        this.first_last_name = first_last_name;
        this.second_last_name = second_last_name;
        this.prohibition = prohibition;
        this.prohibition_type = prohibition_type;
    }

    /**
     * Unlike the constructor above, this one takes an id but no prohibition type. The type stays
     * null until setProhibition_type is called.
     */
    public Rut(int id, String rut, String first_names, String first_last_name, String second_last_name, String prohibition) {
        this.id = id;
        this.rut = rut;
        this.first_names = first_names;
        this.first_last_name = first_last_name;
        this.second_last_name = second_last_name;
        this.prohibition = prohibition;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setFirst_names(String first_names) {
        this.first_names = first_names;
    }

    public void setFirst_last_name(String first_last_name) {
        this.first_last_name = first_last_name;
    }

    public void setSecond_last_name(String second_last_name) {
        this.second_last_name = second_last_name;
    }

    public void setProhibition(String prohibition) {
        this.prohibition = prohibition;
    }

    public void setProhibition_type(String prohibition_type) {
        this.prohibition_type = prohibition_type;
    }

    public int getId() {
        return id;
    }

    public String getRut() {
        return rut;
    }

    public String getFirst_names() {
        return first_names;
    }

    public String getFirst_last_name() {
        return first_last_name;
    }

    public String getSecond_last_name() {
        return second_last_name;
    }

    public String getProhibition() {
        return prohibition;
    }

    public String getProhibitionType() {
        return prohibition_type;
    }

    /**
     * Joins the fields with plain string concatenation, so any null field shows up as the text
     * null. With rut 11-1, names F, L1, L2, type T and prohibition P it returns "El " + the id
     * card name + " 11-1 corresponde a F L1 L2, tiene prohibición T-P". The id card name comes
     * from ValidationHelper.getIdCardName(true) and is read fresh on each call.
     */
    public String getProhibitionString() {
        return "El "
                + ValidationHelper.getIdCardName(true)
                + " " + getRut()
                + " corresponde a "
                + this.first_names
                + " "
                + this.first_last_name
                + " "
                + this.second_last_name
                + ", tiene prohibición "
                + this.prohibition_type
                + "-"
                + this.prohibition;
    }
}
