/*
 * Fills headtoheadrow views from HeadToHeadEntry items as a display-only list. Every row reports
 * itself disabled, so taps do nothing. Recycled views are reused and only inflated when none is
 * given.
 */
package com.ElsaVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class HeadToHeadListAdapter extends ArrayAdapter<HeadToHeadEntry> {
	
	private ArrayList<HeadToHeadEntry> entries;
	
	public HeadToHeadListAdapter(Context context, int textViewResourceId,
			ArrayList<HeadToHeadEntry> items) {
		super(context, textViewResourceId, items);
		entries = items;
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false here and in areAllItemsEnabled makes every row non-selectable.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.headtoheadrow, null);

		}
		HeadToHeadEntry o = entries.get(position);
		if (o != null) {
				TextView headtoheadrowDate = (TextView) v.findViewById(R.id.headtoheadrowDate);
				TextView headtoheadrowResult = (TextView) v.findViewById(R.id.headtoheadrowResult);
			
				@SuppressWarnings("deprecation")
				String dateText = String.format("%s/%s/%s", (o.GameDate.getYear()+1900), (o.GameDate.getMonth()+1), o.GameDate.getDate());
				headtoheadrowDate.setText(dateText);
				headtoheadrowResult.setText(o.Result);
		}

		return v;
	}
}
