/*
 * Passes each change of the search text to the tickets adapter's filter, so the list narrows as
 * the user types; submitting does nothing extra, and both callbacks return false to keep the
 * SearchView's default handling.
 */
package lanraren.accessmanager.fragment;

import android.widget.SearchView;

import lanraren.accessmanager.adapter.TicketsAdapter;

class TicketsSearchListener implements SearchView.OnQueryTextListener {
    final TicketsFragment fragment;
    final TicketsAdapter adapter;

    TicketsSearchListener(TicketsFragment f, TicketsAdapter a) {
        this.fragment = f;
        this.adapter = a;
    }

    public boolean onQueryTextChange(String newText) {
        this.adapter.getFilter().filter(newText);
        return false;
    }

    public boolean onQueryTextSubmit(String query) {
        return false;
    }
}
