/*
 * Carries a code with its entry type, ticket id, full name, ticket, location, row and number,
 * along with use and send counters, a creation time and a validator code read from GlobalVar.Code
 * at construction. Fields are filled by the eight-argument constructor or the setters and read
 * back unchanged through the getters.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

/**
 * A re-use of a burned code. New instances start with one use and unsent; unlike BurnedCode, this
 * class has no RUT.
 */
public class ReBurnedCode {


    int id;
    /**
     * Fixed per object at construction time, since the field is final and has no setter.
     */
    final String validatorCode = GlobalVar.Code;
    String code;
    String tipoEntrada;
    int uses;
    int sent;
    /**
     * The ticket id, while tipoEntrada holds a String type. The two are stored separately;
     * ticketId has a getter but no setter.
     */
    Integer ticketId;
    String fullName;
    String ticket;
    String location;
    String row;
    String number;
    /**
     * Stored under an underscore name, but reached through setCreatedAt and getCreatedAt like the
     * creation time in BurnedCode. It stays null until setCreatedAt is called.
     */
    Long created_at;

    /**
     * With no ticketId setter, an object made here keeps ticketId null for its whole life. Uses
     * and sent start at 0, not at the 1 and 0 the full constructor sets.
     */
    public ReBurnedCode() {
    }

    /**
     * Id is left at 0 and created_at null; callers fill them afterwards through setId and
     * setCreatedAt.
     */
    public ReBurnedCode(String code, String tipoEntrada, Integer ticketId, String fullName, String ticket, String location, String row, String number) {
        this.code = code;
        this.tipoEntrada = tipoEntrada;
        this.uses = 1;
        this.sent = 0;
        this.ticketId = ticketId;
        this.fullName = fullName;
        this.ticket = ticket;
        this.location = location;
        this.row = row;
        this.number = number;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTipoEntrada(String tipoEntrada) {
        this.tipoEntrada = tipoEntrada;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    /**
     * The primitive long is boxed into created_at, so once set it cannot be cleared back to null
     * through this setter.
     */
    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setRow(String row) {
        this.row = row;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getTipoEntrada() {
        return tipoEntrada;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public String getValidatorCode() {
        return validatorCode;
    }

    public int getSent() {
        return sent;
    }

    public int getUses() {
        return uses;
    }

    public Long getCreatedAt() {
        return created_at;
    }

    public String getFullName() {
        return fullName;
    }

    public String getTicket() {
        return ticket;
    }

    public String getLocation() {
        return location;
    }

    public String getRow() {
        return row;
    }

    public String getNumber() {
        return number;
    }
}
