/*
 * Shows tickets with title, rut, position and icon, and filters them by text. ValidLocal is the
 * list that is displayed, while filterList keeps the list passed to the constructor, and each
 * filter run scans filterList. One CustomFilter is created on first request and reused. Matches
 * are copied into new Ticket objects before they replace the displayed list.
 */
package lanraren.accessmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lanraren.accessmanager.R;
import lanraren.model.Ticket;

public class TicketsAdapter extends BaseAdapter implements Filterable {
	/**
	 * Read by getCount, getItem and getView; publishResults replaces it with each filter result.
	 */
	ArrayList<Ticket> ValidLocal;
	/**
	 * Never reassigned after construction, so every query searches the full list, not the previous
	 * result.
	 */
	ArrayList<Ticket> filterList;
	CustomFilter filter;
	Context contextLocal;
	
	public TicketsAdapter(Context ctx, ArrayList<Ticket> Valid) {
		this.contextLocal = ctx;
		this.ValidLocal = Valid;
		this.filterList = ValidLocal;
	}

	@Override
	public int getCount() {

		return ValidLocal.size();
	}

	@Override
	public Object getItem(int position) {
		return ValidLocal.get(position);
	}

	@Override
	public long getItemId(int position) {
		// indexOf returns the first element equal to this item, which is the position unless an
		// earlier element is equal to it.
		return ValidLocal.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) contextLocal.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.custom_list_tickets, null);
		}
		TextView title = (TextView) convertView.findViewById(R.id.title_validado);
		TextView rut = (TextView) convertView.findViewById(R.id.rut_validado);
		TextView pos = (TextView) convertView.findViewById(R.id.position);
		ImageView icono = (ImageView) convertView.findViewById(R.id.icon_validado);
		
		// Every field is overwritten, so a recycled row shows nothing from its earlier ticket.
		title.setText(ValidLocal.get(position).getTitle());
		rut.setText(ValidLocal.get(position).getRut());
		icono.setImageResource(ValidLocal.get(position).getIcon());
		// String.valueOf ensures setText gets text, not the overload that takes a resource id.
		pos.setText(String.valueOf(ValidLocal.get(position).getPos()));
		return convertView;

	}
	@Override
    public Filter getFilter() {
        // Created lazily, then reused for every later call.
        if (filter == null) {
            // Create the filter on first use
            filter = new CustomFilter();
        }
        return filter;
    }

    //Our Custom Filter Class.
    class CustomFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            //We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = filterList;
                results.count = filterList.size();
            }
            else {
                //We perform filtering operation
                String CONSTRAINT = constraint.toString().toUpperCase();
                ArrayList<Ticket> filterItems = new ArrayList<Ticket>();

                for (int i =0; i < filterList.size(); i++) {
                    if (filterList.get(i).getTitle().toUpperCase().contains(CONSTRAINT)||filterList.get(i).getRut().toUpperCase().contains(CONSTRAINT)) {
                        // Matches are new Ticket objects built from the four fields, not
                        // references to the originals.
                        Ticket item = new Ticket(filterList.get(i).getTitle(), filterList.get(i).getRut(), filterList.get(i).getPos(), filterList.get(i).getIcon());
                        filterItems.add(item);
                    }
                }
                results.count = filterItems.size();
                results.values = filterItems;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty query puts filterList back as the displayed list.
            ValidLocal = (ArrayList<Ticket>) results.values;
            notifyDataSetChanged();
        }
    }
}
