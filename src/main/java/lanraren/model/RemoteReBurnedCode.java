/*
 * Plain data holder for a code with its id, creation time and the validator code read from
 * GlobalVar.Code when the object is built.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class RemoteReBurnedCode {
    int id;
    String code;
    final String validatorCode = GlobalVar.Code;
    Long created_at;

    public RemoteReBurnedCode() {}

    public RemoteReBurnedCode(int id, String code, String tipoEntrada) {
        this.id = id;
        this.code = code;
    }

    /**
     * Sets only the code. Id stays 0 and created_at stays null until setId and setCreatedAt are
     * called.
     */
    public RemoteReBurnedCode(String code) {
        this.code = code;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Boxes the primitive long, so once a time is set it cannot be reset to null through this
     * setter.
     */
    public void setCreatedAt(long created_at) {
        this.created_at = created_at;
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
        return created_at;
    }
}
