/*
 * Clears the stored login session when the dialog button it is attached to is pressed, whatever
 * button index is passed. It blanks the saved validator code, mode and event settings in the
 * shared preferences and resets the stored login URL. It also empties four local tables through
 * the database handler singleton.
 */
package lanraren.accessmanager.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;

class LogoutDialogListener implements DialogInterface.OnClickListener
{
    final LoginActivity activity;
    final SharedPreferences sharedPreferences;

    LogoutDialogListener(final LoginActivity activity, final SharedPreferences sharedPreferences)
    {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int i)
    {
        // Each key is removed and then rewritten as an empty string or false, so later reads find
        // the key present but blank rather than absent.
        this.sharedPreferences.edit().remove("code").apply();
        this.sharedPreferences.edit().putString("code", "").apply();
        this.sharedPreferences.edit().remove("app_type").apply();
        this.sharedPreferences.edit().putString("app_type", "").apply();
        this.sharedPreferences.edit().remove("app_mode").apply();
        this.sharedPreferences.edit().putString("app_mode", "").apply();
        // The login URL is reset to whatever GlobalVar.LOGIN_URL holds now, which
        // SaveSettingsListener builds from the configured API domain.
        this.sharedPreferences.edit().putString("login_url", GlobalVar.LOGIN_URL).apply();
        this.sharedPreferences.edit().remove("title").apply();
        this.sharedPreferences.edit().putString("title", "").apply();
        this.sharedPreferences.edit().remove("time_zone").apply();
        this.sharedPreferences.edit().putString("time_zone", "").apply();
        this.sharedPreferences.edit().remove("panic_button").apply();
        this.sharedPreferences.edit().putBoolean("panic_button", false).apply();
        this.sharedPreferences.edit().remove("skip_101_102").apply();
        this.sharedPreferences.edit().putBoolean("skip_101_102", false).apply();
        // The counter histories table is not truncated here, unlike after a new successful login.
        DbHandler db = DbHandler.getInstance(this.activity.getApplicationContext());
        db.truncateCodesTable();
        db.truncateRemoteBurnedCodeTable();
        db.truncateRemoteReBurnedCodeTable();
        db.truncateValidationPermissionsTable();
        GlobalVar.LAST_UPDATED = null;
    }
}
