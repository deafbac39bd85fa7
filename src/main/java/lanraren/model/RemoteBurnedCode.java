/*
 * Plain data holder for a code with its id, creation time, RUT, device id and the validator code
 * read from GlobalVar.Code at construction.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class RemoteBurnedCode {
    int id;
    String code;
    final String validatorCode = GlobalVar.Code;
    Long createdAt;
    String rut;
    String deviseId;

    public RemoteBurnedCode() {}

    public RemoteBurnedCode(int id, String code, String tipoEntrada) {
        this.id = id;
        this.code = code;
    }

    /**
     * Sets only the code. Id stays 0, and createdAt, rut and deviseId stay null, until their
     * setters run.
     */
    public RemoteBurnedCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * The primitive long is boxed into createdAt, so getCreatedAt returns null only for objects
     * whose time was never set.
     */
    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setRut(String rut) {
        this.rut = rut;
    }

    public void setDeviseId(String deviseId) {
        this.deviseId = deviseId;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getValidatorCode() {
        return validatorCode;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public String getRut() {
        return rut;
    }

    public String getDeviseId() {
        return deviseId;
    }
}
