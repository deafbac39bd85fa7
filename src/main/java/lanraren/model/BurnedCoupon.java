/*
 * Plain data holder linking a code to a numeric coupon id, with use and send counters, a creation
 * time and the validator code.
 */
package lanraren.model;

import lanraren.helper.GlobalVar;

public class BurnedCoupon {
    int id;
    /**
     * Taken from GlobalVar.Code when the object is built and fixed afterwards, since there is no
     * setter.
     */
    final String validatorCode = GlobalVar.Code;
    String code;
    int uses;
    int sent;
    int couponId;
    Long createdAt;

    public BurnedCoupon() {
    }

    /**
     * New coupons start at uses 1 and sent 0. Id stays 0 and createdAt stays null until their
     * setters are called.
     */
    public BurnedCoupon(String code, int couponId) {
        this.code = code;
        this.uses = 1;
        this.sent = 0;
        this.couponId = couponId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public void setUses(int uses) {
        this.uses = uses;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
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

    public int getSent() {
        return sent;
    }

    public int getUses() {
        return uses;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public int getCouponId() {
        return couponId;
    }
}
