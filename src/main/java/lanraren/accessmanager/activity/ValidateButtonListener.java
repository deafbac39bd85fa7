/*
 * Handles the login button. It turns the selected spinner entry into an API path segment, stores
 * the mode, and sends the trimmed validator code to the server with Volley. On a success reply it
 * saves the event title, time zone, feature flags and code in GlobalVar and the shared
 * preferences, empties the local code tables and opens the main activity. Any other outcome only
 * shows a toast. A progress dialog blocks the screen from the click until one of these outcomes.
 */
package lanraren.accessmanager.activity;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import lanraren.helper.DbHandler;
import lanraren.helper.GlobalVar;

class ValidateButtonListener implements View.OnClickListener
{
    final LoginActivity activity;
    final SharedPreferences sharedPreferences;

    ValidateButtonListener(final LoginActivity activity, final SharedPreferences sharedPreferences)
    {
        this.activity = activity;
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public void onClick(final View view)
    {
        // The same spinner index reads from a different list depending on the card type, so the
        // spinner must be filled from the list that matches GlobalVar.idCardType.
        String selectedMode;
        if (GlobalVar.idCardType.equals("RUT")) {
            selectedMode = this.activity.normalModes[this.activity.spinner.getSelectedIndex()];
        }
        else {
            selectedMode = this.activity.restrictedModes[this.activity.spinner.getSelectedIndex()];
        }
        this.activity.validatorCode = this.activity.inputValidatorCode.getText().toString().trim();
        final ProgressDialog progress = new ProgressDialog(this.activity);
        progress.setTitle("Cargando");
        progress.setMessage("Cargando...");
        // The dialog cannot be cancelled, so only the paths below can close it, and each outcome
        // they handle dismisses it.
        progress.setCancelable(false);
        progress.show();
        // Completa and any unlisted mode use the same path as Validación; Cupones, for example,
        // selects box_validator_code/.
        switch (selectedMode) {
            case "Validación": {
                GlobalVar.APP_TYPE = "validator_code/";
                break;
            }
            case "Revalidación": {
                GlobalVar.APP_TYPE = "re_validator_code/";
                break;
            }
            case "Fútbol": {
                GlobalVar.APP_TYPE = "soccer_validator_code/";
                break;
            }
            case "Cupones": {
                GlobalVar.APP_TYPE = "box_validator_code/";
                break;
            }
            case "Completa": {
                GlobalVar.APP_TYPE = "validator_code/";
                break;
            }
            default: {
                GlobalVar.APP_TYPE = "validator_code/";
                break;
            }
        }
        // The type and mode are stored before the code is checked, so they change even when no
        // request is sent.
        this.sharedPreferences.edit().remove("app_type").apply();
        this.sharedPreferences.edit().putString("app_type", GlobalVar.APP_TYPE).apply();
        GlobalVar.APP_MODE = selectedMode;
        this.sharedPreferences.edit().remove("app_mode").apply();
        this.sharedPreferences.edit().putString("app_mode", GlobalVar.APP_MODE).apply();
        // Because the code was trimmed, input made only of spaces is rejected here too.
        if (this.activity.validatorCode.length() < 1) {
            Toast.makeText(this.activity, "Debe Ingresar un Código", Toast.LENGTH_SHORT).show();
            progress.dismiss();
            return;
        }
        ArrayMap mp = new ArrayMap(2);
        JSONObject json = new JSONObject(mp);
        System.out.println(GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE);
        // The code is appended to the URL path, for example LOGIN_URL + "validator_code/" +
        // "ABC123"; it is a GET, so the empty JSON body carries nothing.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + this.activity.validatorCode, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // A reply without a success field, or with a non-boolean one, throws and is
                    // handled like a refusal in the catch below.
                    if (response.getBoolean("success")) {
                        GlobalVar.Title = response.getString("message");
                        GlobalVar.canEnablePanic = ValidateButtonListener.this.activity.tryResponseBoolean(response, "panic_button");
                        GlobalVar.canEnableSkip = ValidateButtonListener.this.activity.tryResponseBoolean(response, "skip_101_102");
                        GlobalVar.Code = ValidateButtonListener.this.activity.validatorCode;
                        if (response.has("time_zone")) {
                            GlobalVar.EventTimeZone = response.getString("time_zone");
                        }
                        else {
                            GlobalVar.EventTimeZone = "America/Santiago";
                        }
                        // These are the same keys that LogoutDialogListener blanks.
                        sharedPreferences.edit().remove("title").apply();
                        sharedPreferences.edit().putString("title", GlobalVar.Title).apply();
                        sharedPreferences.edit().remove("time_zone").apply();
                        sharedPreferences.edit().putString("time_zone", GlobalVar.EventTimeZone).apply();
                        sharedPreferences.edit().remove("panic_button").apply();
                        sharedPreferences.edit().putBoolean("panic_button", GlobalVar.canEnablePanic).apply();
                        sharedPreferences.edit().remove("skip_101_102").apply();
                        sharedPreferences.edit().putBoolean("skip_101_102", GlobalVar.canEnableSkip).apply();
                        sharedPreferences.edit().remove("code").apply();
                        sharedPreferences.edit().putString("code", GlobalVar.Code).apply();
                        DbHandler db = DbHandler.getInstance(ValidateButtonListener.this.activity.getApplicationContext());
                        // The local tables are emptied so no data from a previous code remains.
                        // Counter histories are kept only when the new mode is Cupones.
                        db.truncateCodesTable();
                        db.truncateRemoteBurnedCodeTable();
                        db.truncateRemoteReBurnedCodeTable();
                        db.truncateValidationPermissionsTable();
                        if (!GlobalVar.APP_TYPE.equals("box_validator_code/")) {
                            db.truncateCounterHistoriesTable();
                        }
                        // Reset to null here, just as on logout.
                        GlobalVar.LAST_UPDATED = null;
                        Intent intent = new Intent(ValidateButtonListener.this.activity, MainActivity.class);
                        progress.dismiss();
                        // The flag is cleared before the main activity starts, as
                        // RecoverDialogListener also does.
                        LoginActivity.active = false;
                        ValidateButtonListener.this.activity.startActivity(intent);
                        // The input is emptied after launching, so returning to the login screen
                        // shows a blank field.
                        ValidateButtonListener.this.activity.inputValidatorCode.setText("");
                    }
                    else {
                        progress.dismiss();
                        Toast.makeText(ValidateButtonListener.this.activity, "Ingreso Inválido", Toast.LENGTH_SHORT).show();
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    progress.dismiss();
                    Toast.makeText(ValidateButtonListener.this.activity, "Ingreso Inválido", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError volleyError) {
                // Network failures, HTTP error statuses and timeouts land here. Stored state stays
                // as it was, apart from the type and mode saved above.
                progress.dismiss();
                System.out.println(volleyError);
                Toast.makeText(ValidateButtonListener.this.activity, "Error de conexión", Toast.LENGTH_LONG).show();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this.activity.getApplicationContext());
        // The queue serves this one request; its dispatcher threads stop once it has finished.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // The first timeout is 20000 ms, with one retry and a backoff multiplier of 1.0. The retry
        // waits 20000 + 20000 * 1.0 = 40000 ms, so the error listener can be reached about 60
        // seconds after the click.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        // Caching is off, so each login asks the server afresh.
        jsObjRequest.setShouldCache(false);
        requestQueue.add(jsObjRequest);
    }
}
