package lanraren.accessmanager.activity;

import android.view.View;

/**
 * Starts coupon validation on the detail screen when tapped.
 */
class ValidateCouponListener implements View.OnClickListener
{
    final CouponDetailActivity activity;

    ValidateCouponListener(final CouponDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.validateCoupon();
    }
}
