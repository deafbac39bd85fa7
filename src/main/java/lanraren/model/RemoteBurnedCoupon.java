package lanraren.model;

/**
 * A coupon confirmed on the server, as downloaded by syncRemoteBurnedCouponTask.
 */
public class RemoteBurnedCoupon {
    int id;
    String code;
    /**
     * Boxed, so getCreatedAt returns null until setCreatedAt has been called.
     */
    Long createdAt;

    public void setId(int id) {
        this.id = id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }
}
