/*
 * Forwards a click on the view it is attached to straight to the main activity's back method.
 */
package lanraren.accessmanager.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
    final MainActivity activity;

    BackClickListener(final MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.back();
    }
}
