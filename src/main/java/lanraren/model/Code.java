/*
 * Plain data holder for a code with its entry type, folio, status, expiry time, ticket and seat
 * data, RUT and sale detail id. Every field except folio is returned exactly as stored. Folio is
 * stored raw and passed through FolioTypeUtils.getFolioReadable on each read, so what getFolio
 * returns can differ from what setFolio or a constructor received. The validator code is read from
 * GlobalVar.Code at construction and has no setter.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;
import lanraren.utils.FolioTypeUtils;

public class Code {
    private int id;
    private String code;
    private String tipoEntrada;
    private String folio;
    private final String validatorCode = GlobalVar.Code;
    /**
     * Status, expiry time, ticket id and sale detail id are boxed and start null. No constructor
     * sets them, so they stay null until their setters run.
     */
    private Integer status;
    private Long confirmationExpireDate;
    private Integer ticketId;
    private String rut;
    private Long saleDetailId;
    private String fullName;
    private String ticket;
    private String location;
    private String row;
    private String number;

    public Code() {
    }

    /**
     * Takes the id directly. The three-argument constructor below leaves id at 0, to be filled
     * later with setId.
     */
    public Code(int id, String code, String tipoEntrada, String folio) {
        this.id = id;
        this.code = code;
        this.tipoEntrada = tipoEntrada;
        this.folio = folio;
    }

    /**
     * Leaves every field outside code, entry type and folio at its default: id 0, the boxed fields
     * and the name, ticket and seat strings null.
     */
    public Code(String code, String tipoEntrada, String folio) {
        this.code = code;
        this.tipoEntrada = tipoEntrada;
        this.folio = folio;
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

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setConfirmationExpireDate(Long confirmationExpireDate) {
        this.confirmationExpireDate = confirmationExpireDate;
    }

    public void setTicketId(Integer ticketId) {
        this.ticketId = ticketId;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setSaleDetailId(Long saleDetailId) {
        this.saleDetailId = saleDetailId;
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

    /**
     * Converts on every call instead of caching, so a later setFolio shows up at once. The stored
     * folio itself cannot be read back through this class.
     */
    public String getFolio() {
        return FolioTypeUtils.getFolioReadable(folio);
    }

    public String getValidatorCode() {
        return validatorCode;
    }

    public Integer getStatus() {
        return status;
    }

    public Long getConfirmationExpireDate() {
        return confirmationExpireDate;
    }

    public Integer getTicketId() {
        return ticketId;
    }

    public String getRut() {
        return rut;
    }

    public Long getSaleDetailId() {
        return saleDetailId;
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
