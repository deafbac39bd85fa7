/*
 * Fills the domain field from GlobalVar.API_DOMAIN and the card spinner with
 * GlobalVar.availableIdCards, preselecting the current card type. The save button's listener
 * receives this activity and the shared preferences file that LoginActivity also reads.
 */
package lanraren.accessmanager.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.Arrays;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;

/**
 * The API domain and the ID card type; SaveSettingsListener keeps them, CloseSettingsListener
 * leaves them as they were.
 */
public class SettingsActivity extends Activity {
    EditText apiUrl;
    MaterialSpinner idCardSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        apiUrl = (EditText) findViewById(R.id.api_url);
        apiUrl.setText(GlobalVar.API_DOMAIN);
        idCardSpinner = (MaterialSpinner) findViewById(R.id.id_card_spinner);
        idCardSpinner.setItems(GlobalVar.availableIdCards);
        // indexOf returns -1 for a type not in the list, and max turns that into 0, so an unknown
        // type preselects the first card.
        idCardSpinner.setSelectedIndex(Math.max(0, Arrays.asList(GlobalVar.availableIdCards).indexOf(GlobalVar.idCardType)));
        findViewById(R.id.btn_save).setOnClickListener(new SaveSettingsListener(this, getSharedPreferences("lanraren.accessmanager", MODE_PRIVATE)));
        findViewById(R.id.btn_close).setOnClickListener(new CloseSettingsListener(this));
    }
}
