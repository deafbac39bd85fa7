/*
 * When the dialog button is pressed, reopens the main activity with the recover extra set to true
 * and leaves the saved session untouched.
 */
package lanraren.accessmanager.activity;

import android.content.DialogInterface;
import android.content.Intent;

class RecoverDialogListener implements DialogInterface.OnClickListener
{
    final LoginActivity activity;

    RecoverDialogListener(final LoginActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
        Intent intent = new Intent(this.activity, MainActivity.class);
        intent.putExtra("recover", true);
        // The login screen is marked inactive before switching, as the successful-login path also
        // does.
        LoginActivity.active = false;
        this.activity.startActivity(intent);
    }
}
