/*
 * Opens the settings activity for a result with request code 1, so LoginActivity's
 * onActivityResult receives that code when settings finishes.
 */
package lanraren.accessmanager.activity;

import android.content.Intent;
import android.view.View;

class SettingsClickListener implements View.OnClickListener
{
    final LoginActivity activity;

    SettingsClickListener(final LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        Intent intent = new Intent(this.activity, SettingsActivity.class);
        this.activity.startActivityForResult(intent, 1);
    }
}
