/*
 * Shows permission rows, each built from a JSONArray read by position: index 0 is the title, index
 * 1 an allowed flag and index 2 a counter text. Titles render gray when the flag is 1 and red
 * otherwise. The items list is changed in place by clear and addAll, and neither method notifies
 * the view.
 */
package lanraren.accessmanager.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import lanraren.accessmanager.R;

public class AdapterPermission extends BaseAdapter {

	protected FragmentActivity activity;
    protected ArrayList<JSONArray> items;

    public AdapterPermission(ArrayList<JSONArray> items) {
    }

    public AdapterPermission(FragmentActivity activity, ArrayList<JSONArray> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }
    
    public void clear() {
        if(!items.isEmpty())
            items.clear();
    }

    public void addAll(ArrayList<JSONArray> tmpArray) {
        for (int i=0; i<tmpArray.size(); i++)
            this.items.add(tmpArray.get(i));
    }

    @Override
    public Object getItem(int arg0) {
        return items.get(arg0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Generar una fila por cada objeto en el Adaptador
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.item_permission, null);
        }

        JSONArray data = items.get(position);
        
        TextView titleTextView = (TextView) v.findViewById(R.id.title_ticket);
        TextView counterTextView = (TextView) v.findViewById(R.id.counter_ticket);
        
       	// Defaults used when parsing fails: empty texts and an allowed flag of 1.
       	String title = "";
       	String counter = "";
       	Integer isAllowed = 1;
       
        // Reads run in order, so a failure keeps the values read before it. For example, if index
        // 1 is not a number, the title is shown, the counter stays empty and the title stays gray.
        try {
        	title = data.getString(0);
        	isAllowed = data.getInt(1);
			counter = data.getString(2);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        titleTextView.setText(title);
        counterTextView.setText(counter);
        
        // The Integer is unboxed for the comparison with the int literal, so this tests the value,
        // not the object identity.
        if (isAllowed == 1) {
            titleTextView.setTextColor(Color.parseColor("gray"));
        } else {
            titleTextView.setTextColor(Color.parseColor("red"));
        }
		
        return v;
    }
}
