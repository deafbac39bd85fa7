/*
 * On a status reply, closes the progress dialog, publishes the reply as GlobalVar.MasterUser and
 * the tapped attendee's JSON as GlobalVar.MasterTicket, then opens TicketDetailActivity with no
 * extras. Both globals are set before startActivity is called.
 */
package lanraren.accessmanager.fragment;

import android.app.ProgressDialog;
import android.content.Intent;

import com.android.volley.Response;

import org.json.JSONObject;

import lanraren.accessmanager.activity.TicketDetailActivity;
import lanraren.helper.GlobalVar;

class TicketStatusResponseListener implements Response.Listener<JSONObject> {
    final TicketItemClickListener listener;
    final ProgressDialog progress;
    final JSONObject ticket;

    TicketStatusResponseListener(TicketItemClickListener l, ProgressDialog p, JSONObject t) {
        this.listener = l;
        this.progress = p;
        this.ticket = t;
    }

    public void onResponse(JSONObject response) {
        this.progress.dismiss();
        GlobalVar.MasterUser = response;
        GlobalVar.MasterTicket = this.ticket;
        this.listener.fragment.startActivity(new Intent(this.listener.fragment.getContext(), TicketDetailActivity.class));
    }
}
