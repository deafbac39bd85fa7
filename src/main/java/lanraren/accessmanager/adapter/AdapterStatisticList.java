/*
 * Shows one card per day with a date title, a total and a table of burned coupons for that day
 * read from the database. Each bind measures the display width and sizes the four header labels,
 * and every cell it creates, to a quarter of it. The header fields and widthDisplay hold values
 * from the row bound most recently, and calculateCounterElementsSize reads them, so getView must
 * set them before calling it. Table rows are rebuilt on every bind.
 */
package lanraren.accessmanager.adapter;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.model.StatisticsMain;

public class AdapterStatisticList extends BaseAdapter {

    protected FragmentActivity activity;
    protected ArrayList<StatisticsMain> items;
    /**
     * Display width in pixels taken in the latest getView; each of the four columns gets a
     * quarter.
     */
    private Integer widthDisplay;
    
    /**
     * Header label views of the row bound most recently; they are overwritten on every getView
     * call.
     */
    TextView labelLabel;
    TextView amountLabel;
    TextView quantityLabel;
    TextView subtotalLabel;

    public AdapterStatisticList(ArrayList<StatisticsMain> items) {
    }

    public AdapterStatisticList(FragmentActivity activity, ArrayList<StatisticsMain> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public void clear() {
        if (!items.isEmpty())
            items.clear();
    }

    public void addAll(ArrayList<StatisticsMain> tmpArray) {
        for (int i = 0; i < tmpArray.size(); i++)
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
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Generar una fila por cada objeto en el Adaptador
        View v = convertView;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inf.inflate(R.layout.item_statistic, null);
        }
        
        labelLabel = (TextView) v.findViewById(R.id.label_label);
        amountLabel = (TextView) v.findViewById(R.id.amount_label);
        quantityLabel = (TextView) v.findViewById(R.id.quantity_label); 
        subtotalLabel = (TextView) v.findViewById(R.id.subtotal_label);
        
        // Width is read on each bind; for example, a width of 1080 px gives columns of 270 px.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        widthDisplay = size.x;
        
       // Runs only after the four header lookups and widthDisplay are set, because it reads both.
       calculateCounterElementsSize();
        
        StatisticsMain data = items.get(position);
        
        TextView dateTitle = (TextView) v.findViewById(R.id.date_title);
        dateTitle.setText(data.getDateTitle());
        
        TextView totalAmount = (TextView) v.findViewById(R.id.total_amount);
        // The total is shown after a "$" prefix with no number formatting.
        totalAmount.setText("$"+data.getTotal());
        
        TableLayout statisticTable = (TableLayout) v.findViewById(R.id.statistic_table);
        DbHandler db = DbHandler.getInstance(v.getContext());
        // Each JSON object is expected to carry the keys label, amount, quantity and subtotal.
        JSONArray burnedList = db.getBurnedCouponsByDay(data.getDateInMillis());
        
        
        // Reused row views keep their earlier table rows, so they are removed before refilling.
        int childCount = statisticTable.getChildCount();
        // remove every row except the first one (header row), from the last one back
        for (int i=childCount-1;i>=1;i--){
            // Only TableRow children are removed. Counting down means each removal shifts only
            // indices already visited.
            Object child = statisticTable.getChildAt(i);
            if (child instanceof TableRow) statisticTable.removeViewAt(i);
        }
        
        for (int j = 0; j < burnedList.length(); j++) {
        	// getString throws when a key is missing, so that entry's row is skipped before it is
        	// added, while later entries are still added.
        	try {
        		JSONObject eventData = burnedList.getJSONObject(j);
				
				// Create a new row to be added.
	            TableRow tr_1 = new TableRow(v.getContext());
	    		
				// Create a new textview for the row.
				TextView labelTextView = new TextView(v.getContext());
				
				// Integer division drops any remainder, for example 1081 / 4 gives 270 px.
				labelTextView.setWidth(widthDisplay/4);

				labelTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				labelTextView.setText(eventData.getString("label"));
				
				TextView amountTextView = new TextView(v.getContext());
				amountTextView.setWidth(widthDisplay/4);
				amountTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				amountTextView.setText(eventData.getString("amount"));
				
				TextView quantityTextView = new TextView(v.getContext());
				quantityTextView.setWidth(widthDisplay/4);
				quantityTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				quantityTextView.setText(eventData.getString("quantity"));
				
				TextView subTotalTextView = new TextView(v.getContext());
				subTotalTextView.setWidth(widthDisplay/4);
				subTotalTextView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				subTotalTextView.setText(eventData.getString("subtotal"));
				
				// Cell order 0 to 3 follows the header columns: label, amount, quantity, subtotal.
				tr_1.addView(labelTextView, 0);
				tr_1.addView(amountTextView, 1);
				tr_1.addView(quantityTextView, 2);
				tr_1.addView(subTotalTextView, 3);
				            
				statisticTable.addView(tr_1);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return v;
    }
    
    /**
     * Needs widthDisplay and the four header fields already set by getView.
     */
    public void calculateCounterElementsSize(){
    	labelLabel.setWidth(widthDisplay/4);
    	amountLabel.setWidth(widthDisplay/4);
    	quantityLabel.setWidth(widthDisplay/4);
    	subtotalLabel.setWidth(widthDisplay/4);
    }
}
