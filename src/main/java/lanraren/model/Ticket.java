/*
 * An immutable attendee row: title, RUT, position and icon resource id are fixed at construction
 * and only read afterwards.
 */
package lanraren.model;

/**
 * One attendee row; pos is the attendee's index in GlobalVar.ArrayAsistentes.
 */
public class Ticket {
    private final String title;
    private final String rut;
    private final int pos;
    private final int icon;

    public Ticket(String title, String rut, int pos, int icon) {
        this.title = title;
        this.rut = rut;
        this.pos = pos;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getRut() {
        return rut;
    }

    public int getPos() {
        return pos;
    }

    public int getIcon() {
        return icon;
    }
}
