/*
 * On any Volley failure of the status request, closes the blocking progress dialog so the list can
 * be used again and shows a long retry toast; nothing is stored in GlobalVar.
 */
package lanraren.accessmanager.fragment;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TicketStatusErrorListener implements Response.ErrorListener {
    final TicketItemClickListener listener;
    final ProgressDialog progress;

    TicketStatusErrorListener(TicketItemClickListener l, ProgressDialog p) {
        this.listener = l;
        this.progress = p;
    }

    public void onErrorResponse(VolleyError error) {
        this.progress.dismiss();
        Toast.makeText(this.listener.fragment.getContext(), "Error de conexión, vuelva a intentarlo", Toast.LENGTH_LONG).show();
    }
}
