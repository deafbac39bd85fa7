/*
 * Finishes the status activity it holds when the attached view is clicked, changing no other
 * state.
 */
package lanraren.accessmanager.activity;

import android.view.View;

class CloseStatusListener implements View.OnClickListener
{
    final StatusActivity activity;

    CloseStatusListener(final StatusActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.finish();
    }
}
