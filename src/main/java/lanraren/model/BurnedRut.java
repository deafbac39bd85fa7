/*
 * Plain data holder for a RUT string with a send flag, a creation time and the validator code read
 * from GlobalVar.Code at construction.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class BurnedRut {
    int id;
    String rut;
    final String validatorCode = GlobalVar.Code;
    int sent;
    Long createdAt;

    public BurnedRut() {}

    /**
     * Both argument constructors set sent to 0 and leave createdAt null. This one also takes an
     * id, while the RUT-only one leaves id at 0.
     */
    public BurnedRut(int id, String rut) {
        this.id = id;
        this.rut = rut;
        this.sent = 0;
    }

    public BurnedRut(String rut) {
        this.rut = rut;
        this.sent = 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getRut() {
        return rut;
    }

    public String getValidatorCode() {
        return validatorCode;
    }

    public int getSent() {
        return sent;
    }

    public Long getCreatedAt() {
        return createdAt;
    }
}
