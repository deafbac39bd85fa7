/*
 * Plain data holder for one validation event: code, ticket type, RUT, sale detail id, creation
 * time, validity flag, counter mode, device id and description, plus a send flag and the validator
 * code. Values come from the nine-argument constructor or the setters and are returned unchanged.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class History {
    private int id;
    private final String validatorCode = GlobalVar.Code;
    /**
     * Keeps GlobalVar.ANDROID_ID only for objects built with the no-argument constructor. The full
     * constructor overwrites it with its deviseId argument, even when that argument is null.
     */
    private String deviseId = GlobalVar.ANDROID_ID;
    private String code;
    private String ticketType;
    /**
     * Has no setter, and both constructors leave it at 0.
     */
    private int sent;
    private String rut;
    private Long saleDetailId;
    private Long createdAt;
    /**
     * Boxed, so it is null until given a value. Since setValid takes a primitive int, the setter
     * can never put it back to null.
     */
    private Integer valid;
    private Integer counterMode;
    private String description;

    public History() {
    }

    /**
     * Unlike the other record types here, createdAt is passed in rather than set afterwards. Id
     * stays 0 until setId is called.
     */
    public History(String code, String ticketType, String rut, Long saleDetailId, Long createdAt, Integer valid, Integer counterMode, String deviseId, String description) {
        this.code = code;
        this.ticketType = ticketType;
        this.sent = 0;
        this.rut = rut;
        this.saleDetailId = saleDetailId;
        this.createdAt = createdAt;
        this.valid = valid;
        this.counterMode = counterMode;
        this.deviseId = deviseId;
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setSaleDetailId(Long saleDetailId) {
        this.saleDetailId = saleDetailId;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setValid(int valid) {
        this.valid = valid;
    }

    public void setCounterMode(Integer counterMode) {
        this.counterMode = counterMode;
    }

    public void setDeviseId(String deviseId) {
        this.deviseId = deviseId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getTicketType() {
        return ticketType;
    }

    public int getSent() {
        return sent;
    }

    public String getRut() {
        return rut;
    }

    public String getCode() {
        return code;
    }

    public Long getSaleDetailId() {
        return saleDetailId;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Integer getValid() {
        return valid;
    }

    public String getValidatorCode() {
        return validatorCode;
    }

    public Integer getCounterMode() {
        return counterMode;
    }

    public String getDeviseId() {
        return deviseId;
    }

    public String getDescription() {
        return description;
    }
}
