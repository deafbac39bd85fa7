/*
 * Validates the ticket shown on the ticket detail screen. It posts the master ticket's code to the
 * server under the current code and device id, then shows a custom full-width toast for success or
 * failure. The screen's labels and button switch to the validated state after any server reply,
 * whatever its content. Connection errors leave them unchanged.
 */
package lanraren.accessmanager.activity;

import android.app.ProgressDialog;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;

class ValidateTicketListener implements View.OnClickListener
{
    final TicketDetailActivity activity;

    ValidateTicketListener(final TicketDetailActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view)
    {
        final ProgressDialog progress = new ProgressDialog(this.activity);
        progress.setTitle("Validando");
        progress.setMessage("Validando...");
        // Unlike the login dialog, this one can be cancelled. Cancelling only hides it; the
        // request keeps running and its reply still updates the screen.
        progress.setCancelable(true);
        progress.show();
        ArrayMap mp = new ArrayMap(3);
        try {
            // If GlobalVar.MasterTicket has no code field, the exception is printed and an empty
            // JSON body is posted.
            mp.put("code", GlobalVar.MasterTicket.getString("code"));
            Log.d("ACAA", GlobalVar.MasterTicket.getString("code"));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject json = new JSONObject(mp);
        // The URL is LOGIN_URL + APP_TYPE + the activity's Code + "/validate?device_id=" +
        // ANDROID_ID, so with validator_code/ the path ends in validator_code/, then Code, then
        // /validate.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, GlobalVar.LOGIN_URL +  GlobalVar.APP_TYPE +  this.activity.Code +  "/validate?device_id=" +GlobalVar.ANDROID_ID, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                progress.dismiss();
                boolean succ;
                try {
                    // A missing or non-boolean success field counts as a failed validation.
                    succ = response.getBoolean("success");
                }
                catch (JSONException e) {
                    succ = false;
                    e.printStackTrace();
                }
                // These run before the result is checked, so the button disappears even when
                // validation fails.
                ValidateTicketListener.this.activity.validLabel.setVisibility(View.GONE);
                ValidateTicketListener.this.activity.validatedLabel.setVisibility(View.VISIBLE);
                ValidateTicketListener.this.activity.validateButton.setVisibility(View.GONE);
                if (succ) {
                    View layout = ValidateTicketListener.this.activity.getLayoutInflater().inflate(R.layout.toast_valid, (ViewGroup)ValidateTicketListener.this.activity.findViewById(R.id.ToastValido));
                    // The toast is kept in GlobalVar.Valido, replacing any earlier one.
                    GlobalVar.Valido = new Toast(ValidateTicketListener.this.activity);
                    // Full width and centred vertically; the failure toast below sits 100 pixels
                    // lower.
                    GlobalVar.Valido.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    GlobalVar.Valido.setDuration(Toast.LENGTH_SHORT);
                    GlobalVar.Valido.setView(layout);
                    GlobalVar.Valido.show();
                }
                else {
                    View layout = ValidateTicketListener.this.activity.getLayoutInflater().inflate(R.layout.toast_invalid, (ViewGroup)ValidateTicketListener.this.activity.findViewById(R.id.ToastInvalido));
                    // This toast is built on the context of GlobalVar.rootView rather than the
                    // activity, so that view must be set before a failed reply arrives.
                    GlobalVar.Invalido = new Toast(GlobalVar.rootView.getContext());
                    TextView horario = (TextView)layout.findViewById(R.id.horario);
                    try {
                        // The server's message follows the fixed entry-time prefix. If the field
                        // is absent, a fixed fallback text appears instead.
                        horario.setText("Entr\u00f3 a las " + response.getString("message"));
                    }
                    catch (JSONException e2) {
                        horario.setText("haja");
                        e2.printStackTrace();
                    }
                    GlobalVar.Invalido.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 100);
                    GlobalVar.Invalido.setDuration(Toast.LENGTH_SHORT);
                    GlobalVar.Invalido.setView(layout);
                    GlobalVar.Invalido.show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                progress.dismiss();
                // The labels and button are left as they were, so the user can tap validate again.
                Toast.makeText(ValidateTicketListener.this.activity.getApplicationContext(), "Error de conexi\u00f3n", Toast.LENGTH_LONG).show();
            }
        });
        RequestQueue requestQueue = Volley.newRequestQueue(this.activity.getApplicationContext());
        // The queue serves this one request; its dispatcher threads stop once it has finished.
        requestQueue.addRequestFinishedListener(request -> requestQueue.stop());
        // No retry policy is set, so Volley's default applies instead of the 20-second policy used
        // at login. Caching is off, as it is there.
        jsObjRequest.setShouldCache(false);
        requestQueue.add(jsObjRequest);
    }
}
