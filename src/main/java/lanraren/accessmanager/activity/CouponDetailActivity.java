/*
 * Loads the coupon named by the "id" extra from the local database and shows its code, name and
 * email. validateCoupon checks both the locally burned and the remotely burned tables by the
 * coupon's code. A coupon found in either is reported with its entry time and failure feedback.
 * Otherwise it is burned locally, a valid history row is written and success feedback plays.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TextView;

import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.helper.FeedbackHelper;
import lanraren.helper.GlobalVar;
import lanraren.helper.ResponseFormatter;
import lanraren.model.BurnedCoupon;
import lanraren.model.Coupon;
import lanraren.model.History;
import lanraren.model.RemoteBurnedCoupon;

/**
 * One coupon, by the id in the "id" extra, and its validation.
 */
public class CouponDetailActivity extends Activity {
    private Coupon coupon;
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon_detail);
        // A missing extra gives id 0; the next line reads the coupon directly, so the id must
        // match a stored coupon.
        coupon = DbHandler.getInstance(this).getCouponById(getIntent().getIntExtra("id", 0));
        ((TextView) findViewById(R.id.coupon_text)).setText(
                "Código: " + coupon.getCode() + "\n" + coupon.getFullName() + "\n" + coupon.getEmail());
        result = (TextView) findViewById(R.id.coupon_result);
        findViewById(R.id.btn_validate_coupon).setOnClickListener(new ValidateCouponListener(this));
    }

    /**
     * A coupon burned here or confirmed on the server shows when it entered; otherwise it is
     * burned, logged in the history and shown as validated.
     */
    void validateCoupon() {
        DbHandler db = DbHandler.getInstance(this);
        BurnedCoupon burned = db.getBurnedCouponByCoupon(coupon.getCode());
        RemoteBurnedCoupon remote = db.getRemoteBurnedCouponByCoupon(coupon.getCode());
        if (burned != null || remote != null) {
            // When both records exist, the local burn's time wins. Times are epoch seconds, so
            // they are multiplied by 1000 for DateFormat: 3600 becomes 3,600,000 ms and is shown
            // as HH:mm in the device's time zone.
            long enteredAt = burned != null ? burned.getCreatedAt() : remote.getCreatedAt();
            result.setText(ResponseFormatter.formatCouponResponse(coupon, DateFormat.format("HH:mm", enteredAt * 1000).toString()));
            result.setTextColor(getResources().getColor(R.color.colorInvalid));
            new FeedbackHelper(this).playFeedback(false);
            return;
        }
        // The burn is stored before the reply is shown, so a second press finds it and reports the
        // coupon as already entered.
        db.addBurnedCoupon(new BurnedCoupon(coupon.getCode(), coupon.getCouponId()));
        result.setText(ResponseFormatter.formatCouponValidationResponse(coupon.getFullName() + "\n" + coupon.getEmail()));
        result.setTextColor(getResources().getColor(R.color.colorValid));
        History history = new History();
        history.setCode(coupon.getCode());
        history.setValid(1);
        history.setDescription("Cupón validado");
        history.setCounterMode(1);
        // History times are epoch seconds shifted by GlobalVar.DiffTime, the same seconds offset
        // used elsewhere for stored times.
        history.setCreatedAt(System.currentTimeMillis() / 1000 + GlobalVar.DiffTime);
        db.addHistory(history);
        new FeedbackHelper(this).playFeedback(true);
    }
}
