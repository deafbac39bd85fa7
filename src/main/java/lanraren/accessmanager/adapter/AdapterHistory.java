/*
 * Binds history entries to list rows that show a code, a day-and-time stamp and a valid or invalid
 * state. The items list is shared with the caller: clear and addAll change it in place without
 * notifying the view, and getView reads it by position.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import lanraren.accessmanager.R;
import lanraren.helper.GlobalVar;
import lanraren.helper.PanicHelper;
import lanraren.model.History;

public class AdapterHistory extends BaseAdapter {
	
	protected FragmentActivity activity;
    protected ArrayList<History> items;

    public AdapterHistory(ArrayList<History> items) {
    }

    public AdapterHistory(FragmentActivity activity, ArrayList<History> items) {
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

    public void addAll(ArrayList<History> tmpArray) {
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
            v = inf.inflate(R.layout.item_history, null);
        }

        History data = items.get(position);
        
        TextView codeTextView = (TextView) v.findViewById(R.id.item_history_code);
        // The code is shown after PanicHelper.trimPrefix, not as stored.
        codeTextView.setText(PanicHelper.trimPrefix(data.getCode()));
        
        TextView dateTextView = (TextView) v.findViewById(R.id.item_history_date);
        	Calendar calendar = new GregorianCalendar();
			// createdAt is in seconds; multiplying by 1000L makes the product a long, so large
			// second counts do not overflow int arithmetic.
			calendar.setTimeInMillis(data.getCreatedAt()*1000L);

			// The pattern has no year, so a value renders like "05-03 14:07" (day, month, 24-hour
			// time).
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM HH:mm");
			sdf.setCalendar(calendar);
			// Setting the zone makes the text follow GlobalVar.EventTimeZone instead of the
			// device's default zone.
			sdf.setTimeZone(TimeZone.getTimeZone(GlobalVar.EventTimeZone));
			
        dateTextView.setText(sdf.format(calendar.getTime()));
        
        TextView stateTextView = (TextView) v.findViewById(R.id.item_history_state);
        // Only a value of exactly 1 counts as valid; 0 or any other number shows "Inválido" in
        // red.
        if (data.getValid()==1) {
        	stateTextView.setText("Válido");
        	stateTextView.setTextColor(Color.parseColor("green"));
		}else{        	
	        stateTextView.setText("Inválido");
	        stateTextView.setTextColor(Color.parseColor("red"));
		}
       
        return v;
    }
}
