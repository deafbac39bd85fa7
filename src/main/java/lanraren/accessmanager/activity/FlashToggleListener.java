/*
 * Delegates a click on the attached view to the capture activity's toggleFlash method and holds no
 * state of its own.
 */
package lanraren.accessmanager.activity;

import android.view.View;

class FlashToggleListener implements View.OnClickListener
{
    final CaptureActivity activity;

    FlashToggleListener(final CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.toggleFlash();
    }
}
