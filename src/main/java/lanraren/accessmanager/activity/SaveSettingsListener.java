/*
 * Saves the settings form on click. The API domain and identity card type go into GlobalVar and
 * the shared preferences, and then the settings activity finishes.
 */
package lanraren.accessmanager.activity;

import android.content.SharedPreferences;
import android.view.View;

import lanraren.helper.GlobalVar;

class SaveSettingsListener implements View.OnClickListener
{
    final SettingsActivity activity;
    final SharedPreferences sharedPreferences;

    SaveSettingsListener(final SettingsActivity activity, final SharedPreferences sharedPreferences)
    {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(View view)
    {
        GlobalVar.API_DOMAIN = this.activity.apiUrl.getText().toString();
        // The field text is used as a bare host, because the scheme and the API path are added
        // around it.
        GlobalVar.LOGIN_URL = "https://" + GlobalVar.API_DOMAIN + "/api/v4/validation/";
        this.sharedPreferences.edit().remove("api_domain").apply();
        this.sharedPreferences.edit().putString("api_domain", GlobalVar.API_DOMAIN).apply();
        // The spinner index picks an entry from availableIdCards, so the spinner items must list
        // the cards in the same order.
        GlobalVar.idCardType = GlobalVar.availableIdCards[this.activity.idCardSpinner.getSelectedIndex()];
        this.sharedPreferences.edit().remove("id_card_type").apply();
        this.sharedPreferences.edit().putString("id_card_type", GlobalVar.idCardType).apply();
        this.activity.finish();
    }
}
