/*
 * Finishes the settings activity on click without storing anything, unlike the save listener,
 * which writes the values first.
 */
package lanraren.accessmanager.activity;

import android.view.View;

class CloseSettingsListener implements View.OnClickListener
{
    final SettingsActivity activity;

    CloseSettingsListener(final SettingsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        this.activity.finish();
    }
}
