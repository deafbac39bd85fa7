/*
 * Lists coupons in a filterable list view and marks each one by whether the local database holds a
 * burned or a remote-burned record for its code. The adapter keeps two lists. originalItems is the
 * full set that clear and addAll change and that every filter scans. filteredItems is the set the
 * view shows. The Filter from getFilter matches a lowercased query against each coupon's name plus
 * email, and publishResults swaps in the matches and refreshes the view.
 */
package lanraren.accessmanager.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import lanraren.accessmanager.R;
import lanraren.helper.DbHandler;
import lanraren.model.BurnedCoupon;
import lanraren.model.Coupon;
import lanraren.model.RemoteBurnedCoupon;

public class AdapterCouponList extends BaseAdapter implements Filterable {

	/**
	 * Used only to get the layout inflater when a row view has to be created.
	 */
	protected Activity activity;
	protected ArrayList<Coupon> originalItems;
	protected ArrayList<Coupon> filteredItems;

	public AdapterCouponList(Activity activity, ArrayList<Coupon> items) {
		this.activity = activity;
		this.originalItems = items;
		// Both fields start as the same list object; clear() and addAll() change originalItems,
		// which every filter reads, also after a filter result has replaced filteredItems.
		this.filteredItems = items;

	}

	@Override
	public int getCount() {
		return this.filteredItems.size();
	}

	public void clear() {
		originalItems.clear();
	}

	/**
	 * Appends in order and keeps duplicates; neither this method nor clear calls
	 * notifyDataSetChanged, so callers refresh the view themselves.
	 */
	public void addAll(ArrayList<Coupon> tmpItems) {
		for (int i = 0; i < tmpItems.size(); i++) {
			this.originalItems.add(tmpItems.get(i));
		}
	}

	@Override
	public Object getItem(int i) {
		return this.filteredItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The id is the position in the current filtered list, so the same coupon can get a
		// different id after filtering.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup parent) {
		View v = view;

		// A recycled view is reused as is; the name, email and status are all overwritten below,
		// so no stale text remains.
		if (view == null) {
			LayoutInflater inf = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inf.inflate(R.layout.item_coupon, null);
		}
		
		DbHandler db = DbHandler.getInstance(v.getContext());
		Coupon coupon = filteredItems.get(i);
		// Each bind runs two database lookups by coupon code, one for a local burn and one for a
		// remote burn.
		BurnedCoupon bCoupon = db.getBurnedCouponByCoupon(coupon.getCode());
		RemoteBurnedCoupon rbCoupon = db.getRemoteBurnedCouponByCoupon(coupon.getCode());
		
		TextView nameTextView = (TextView) v.findViewById(R.id.full_name_text_view);
		nameTextView.setText(coupon.getFullName());

		TextView mailTextView = (TextView) v.findViewById(R.id.email_text_view);
		mailTextView.setText(coupon.getEmail());
		
		TextView statusTextView = (TextView) v.findViewById(R.id.status_coupon);
		// Only a coupon with neither record shows "Por validar" in green; a burn found in either
		// table shows "Validado" in red.
		if (bCoupon==null&&rbCoupon==null) {
			statusTextView.setText("Por validar");
			statusTextView.setTextColor(Color.parseColor("green"));
		}else{
			statusTextView.setText("Validado");
			statusTextView.setTextColor(Color.parseColor("red"));
		}

		return v;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				filteredItems = (ArrayList<Coupon>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Coupon> filteredArrayNames = new ArrayList<Coupon>();
				// A null or empty query returns originalItems itself rather than a copy, so the
				// shown list becomes the full list object again.
				if (TextUtils.isEmpty(constraint)) {
					results.values = originalItems;
					results.count = originalItems.size();
				} else {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < originalItems.size(); i++) {
						
						Coupon coupon = originalItems.get(i);
						String data = coupon.getFullName()+" "+coupon.getEmail();
						if (data.toLowerCase().contains(constraint.toString())) {
							filteredArrayNames.add(originalItems.get(i));
						}
					}
					results.values = filteredArrayNames;
					results.count = filteredArrayNames.size();
				}
				return results;
			}
		};
		return filter;
	}
}
