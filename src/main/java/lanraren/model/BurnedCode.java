/*
 * Plain data holder for a code with its entry type, RUT, ticket id, full name, ticket, location,
 * row and number, plus use and send counters, a creation time and a validator code. Values are
 * filled by the constructor or the setters and read back unchanged through the getters, with no
 * checks or derived values.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class BurnedCode {


    int id;
    /**
     * Read from GlobalVar.Code each time an instance is created, so objects built at different
     * times can carry different values. It is final and has no setter, so an object cannot change
     * it later.
     */
    final String validatorCode = GlobalVar.Code;
    String code;
    String tipoEntrada;
    String rut;
    int uses;
    int sent;
    /**
     * Boxed so it can be null, and the no-argument constructor leaves it null. Under that
     * constructor uses and sent take the int default of 0.
     */
    Integer ticketId;
    String fullName;
    String ticket;
    String location;
    String row;
    String number;
    /**
     * Stays null until setCreatedAt is called, so callers of getCreatedAt must handle null for
     * objects never given a time.
     */
    Long createdAt;

    public BurnedCode() {
    }

    /**
     * Every record made here starts at uses 1 and sent 0. Id stays 0 and createdAt stays null
     * until setId and setCreatedAt are called.
     */
    public BurnedCode(String code, String tipoEntrada, String rut, Integer ticketId, String fullName, String ticket, String location, String row, String number) {
        this.code = code;
        this.tipoEntrada = tipoEntrada;
        this.rut = rut;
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

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId;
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
        return createdAt;
    }

    public String getRut() {
        return rut;
    }

    public Integer getTicketId() {
        return ticketId;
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
