/*
 * List adapter over a list the caller owns and keeps by reference, so later changes to it show
 * after notifyDataSetChanged. Each row shows a status's name, quantity label and image, and a
 * row's id is its position.
 */
package lanraren.accessmanager.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import lanraren.accessmanager.R;
import lanraren.model.Status;

/**
 * List adapter over the background tasks' statuses: icon, name and quantity.
 */
public class AdapterStatus extends BaseAdapter {

    protected Activity activity;
    protected ArrayList<Status> items;

    public AdapterStatus(Activity activity, ArrayList<Status> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused; otherwise item_status is inflated without a parent.
        if (convertView == null) {
            v = activity.getLayoutInflater().inflate(R.layout.item_status, null);
        }
        // Every field is set on each call so a recycled row never keeps another status's values.
        Status status = items.get(position);
        ((TextView) v.findViewById(R.id.status_name)).setText(status.getStatusName());
        ((TextView) v.findViewById(R.id.status_quantity)).setText(status.getQuantityLabel());
        ((ImageView) v.findViewById(R.id.status_image)).setImageDrawable(status.getImage());
        return v;
    }
}
