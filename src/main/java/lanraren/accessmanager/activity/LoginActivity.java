/*
 * Restores the API domain and ID card type from shared preferences into GlobalVar, builds the
 * login URL from that domain and records the device's ANDROID_ID. The mode spinner's choices
 * depend on the card type and are refilled when a request with code 1 returns. The login button,
 * the editor action and the settings button use listener classes handed this activity, and the
 * login one also gets the preferences. When a validator code is saved, a dialog that cannot be
 * dismissed offers to recover the session or to log out.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.jaredrummler.materialspinner.MaterialSpinner;

import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;

/**
 * The launcher: the validator's code and mode, the way to settings, and the offer to recover a
 * session left saved.
 */
public class LoginActivity extends Activity {
    static boolean active = false;
    String[] normalModes = new String[]{"Validación", "Revalidación", "Fútbol", "Cupones", "Completa"};
    // Fútbol checks RUTs against the banned lists, so it is offered only for the RUT card.
    String[] restrictedModes = new String[]{"Validación", "Revalidación", "Cupones", "Completa"};
    MaterialSpinner spinner;
    String validatorCode;
    EditText inputValidatorCode;
    Button btnLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Same preferences file that MainActivity and SettingsActivity read.
        SharedPreferences sharedPreferences = getSharedPreferences("lanraren.accessmanager", MODE_PRIVATE);
        GlobalVar.API_DOMAIN = sharedPreferences.getString("api_domain", GlobalVar.API_DOMAIN);
        GlobalVar.LOGIN_URL = "https://" + GlobalVar.API_DOMAIN + "/api/v4/validation/";
        // Without a saved type, the first available card type is used.
        GlobalVar.idCardType = sharedPreferences.getString("id_card_type", GlobalVar.availableIdCards[0]);
        GlobalVar.ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        inputValidatorCode = (EditText) findViewById(R.id.input_validator_code);
        spinner = (MaterialSpinner) findViewById(R.id.mode_spinner);
        btnLogin = (Button) findViewById(R.id.btn_login);
        fillModes();
        btnLogin.setOnClickListener(new ValidateButtonListener(this, sharedPreferences));
        inputValidatorCode.setOnEditorActionListener(new ValidatorEditorActionListener(this));
        findViewById(R.id.btn_settings).setOnClickListener(new SettingsClickListener(this));
        active = true;

        // Only a non-empty saved code offers recovery; setCancelable(false) forces the user to
        // pick "Sí" or "No".
        if (!sharedPreferences.getString("code", "").isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Sesión guardada")
                    .setMessage("¿Desea recuperar la sesión anterior?")
                    .setCancelable(false)
                    .setPositiveButton("Sí", new RecoverDialogListener(this))
                    .setNegativeButton("No", new LogoutDialogListener(this, sharedPreferences))
                    .show();
        }
    }

    private void fillModes() {
        // Only the exact type "RUT" gets the full list; any other card type gets the restricted
        // one.
        spinner.setItems(GlobalVar.idCardType.equals("RUT") ? normalModes : restrictedModes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 refills the modes, so a changed card type shows only if the screen
        // that changed it was started with that code.
        if (requestCode == 1) {
            fillModes();
        }
    }

    /**
     * Yields false when the key is missing or its value is neither a boolean nor the text "true"
     * or "false".
     */
    boolean tryResponseBoolean(JSONObject response, String key) {
        return response.optBoolean(key, false);
    }
}
