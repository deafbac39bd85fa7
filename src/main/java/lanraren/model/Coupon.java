/*
 * A plain holder for a coupon's id, code, email and name parts, filled one field at a time through
 * its setters, since the class declares no constructor.
 */
package lanraren.model;

/**
 * A coupon of the event; the full name is the first and last name unless set on its own.
 */
public class Coupon {
    private int couponId;
    private String code;
    private String fullName;
    private String email;
    private String firstName;
    private String lastName;

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getCouponId() {
        return couponId;
    }

    public String getCode() {
        return code;
    }

    public String getFullName() {
        // An explicit full name wins even when it is empty. With neither it nor the name parts
        // set, the result is the text "null null".
        return fullName != null ? fullName : firstName + " " + lastName;
    }

    public String getEmail() {
        return email;
    }
}
