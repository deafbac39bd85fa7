/*
 * Builds the attendee list screen and fills it from the server each time the view is created. The
 * adapter, the list view and the search view all work over GlobalVar fields, among them the shared
 * GlobalVar.models list. The request's callback refills that list in place and then reruns the
 * current search over it. Taps go to TicketItemClickListener with this fragment; queries go to
 * TicketsSearchListener with this fragment and the adapter.
 */
package lanraren.accessmanager.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.accessmanager.adapter.TicketsAdapter;
import lanraren.helper.GlobalVar;
import lanraren.model.Ticket;

/**
 * The attendees section: the event's tickets from the server, searchable by name or RUT; a tap
 * asks for the ticket's status and opens its detail.
 */
public class TicketsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tickets, container, false);
        // The adapter wraps the shared GlobalVar.models list itself, which the response below
        // clears and refills in place.
        final TicketsAdapter adapter = new TicketsAdapter(getContext(), GlobalVar.models);
        GlobalVar.list_validados = (ListView) root.findViewById(R.id.tickets_list);
        GlobalVar.list_validados.setAdapter(adapter);
        GlobalVar.list_validados.setOnItemClickListener(new TicketItemClickListener(this));
        GlobalVar.agenda_search = (SearchView) root.findViewById(R.id.tickets_search);
        GlobalVar.agenda_search.setOnQueryTextListener(new TicketsSearchListener(this, adapter));

        // Asks for up to 10000 tickets from offset 0 in a single page.
        String url = GlobalVar.LOGIN_URL + GlobalVar.APP_TYPE + GlobalVar.Code + "/event_codes?limit=10000&offset=0";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            GlobalVar.ArrayAsistentes = response.optJSONArray("tickets");
            // Cleared before refilling, so a second creation of the view does not list each
            // attendee twice.
            GlobalVar.models.clear();
            // A reply without a "tickets" array leaves the list empty instead of failing.
            for (int i = 0; GlobalVar.ArrayAsistentes != null && i < GlobalVar.ArrayAsistentes.length(); i++) {
                JSONObject ticket = GlobalVar.ArrayAsistentes.optJSONObject(i);
                // i becomes the Ticket's pos, its index in ArrayAsistentes, so a row still points
                // at its attendee after filtering reorders the rows.
                GlobalVar.models.add(new Ticket(ticket.optString("full_name"), ticket.optString("rut"), i, android.R.drawable.ic_menu_agenda));
            }
            // Reruns the search text already typed, so the filtered rows also cover the tickets
            // just loaded.
            adapter.getFilter().filter(GlobalVar.agenda_search.getQuery());
        }, error -> Toast.makeText(getContext(), "Error de conexión, vuelva a intentarlo", Toast.LENGTH_LONG).show());
        // Caching is off so that each creation of the view gets the server's current list.
        request.setShouldCache(false);
        RequestQueue queue = Volley.newRequestQueue(getContext());
        // The queue serves this one request; its dispatcher threads stop once it has finished.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
        return root;
    }
}
