/*
 * Handles a tap on an attendee row by asking the server for that ticket's status. The row's JSON
 * comes from GlobalVar.ArrayAsistentes, a non-cancelable progress dialog is shown, and a one-off
 * Volley POST is sent. TicketStatusResponseListener or TicketStatusErrorListener then dismisses
 * the dialog and either opens the detail screen or shows an error.
 */
package lanraren.accessmanager.fragment;

import android.app.ProgressDialog;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;

class TicketItemClickListener implements AdapterView.OnItemClickListener {
    final TicketsFragment fragment;

    TicketItemClickListener(TicketsFragment f) {
        this.fragment = f;
    }

    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
        TextView idTV = (TextView) v.findViewById(R.id.position);
        // The index comes from the row's own position text rather than the adapter position, which
        // can differ once the search filter has narrowed the list.
        int element_position = Integer.parseInt(idTV.getText().toString());
        Log.d("aquii", String.valueOf(element_position));
        JSONArray arrayJson = GlobalVar.ArrayAsistentes;
        // A JSONException can only come from the array or "code" lookups, which run before the
        // dialog is shown, so on that path no dialog is left open.
        try {
            JSONObject jsonObj = arrayJson.getJSONObject(element_position);
            String this_ticket = jsonObj.getString("code");
            ProgressDialog progress = new ProgressDialog(this.fragment.getActivity());
            progress.setTitle("Buscando");
            progress.setMessage("un momento...");
            progress.setCancelable(false);
            progress.show();
            Map<String, String> params = new ArrayMap(2);
            params.put("code", this_ticket);
            // URL example: LOGIN_URL + APP_TYPE + "ABC" + "/get_status".
            JsonObjectRequest mRequest = new JsonObjectRequest(Request.Method.POST, GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/get_status", new JSONObject(params), new TicketStatusResponseListener(this, progress, jsonObj), new TicketStatusErrorListener(this, progress));
            RequestQueue mRequestQueue = Volley.newRequestQueue(this.fragment.getContext());
            // The queue serves this one request; its dispatcher threads stop once it has finished.
            mRequestQueue.addRequestFinishedListener(request -> mRequestQueue.stop());
            // Caching is off so that every tap gets a fresh status from the server.
            mRequest.setShouldCache(false);
            mRequestQueue.add(mRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
