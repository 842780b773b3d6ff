/*
 * Fills each list row with a StatsEntry's date, opponent, result and rating text, reusing a
 * recycled row view when the list supplies one.
 */
package com.ElsaVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class StatsListAdapter extends ArrayAdapter<StatsEntry> {
	private ArrayList<StatsEntry> entries;
	 
	public StatsListAdapter(Context context, int textViewResourceId, ArrayList<StatsEntry> entries) {
		super(context, textViewResourceId, entries);
		// This is the same list handed to ArrayAdapter, so entries added through add() are the
		// ones getView reads by position.
		this.entries = entries;
	}
	            
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// The statsrow layout is inflated only when there is no recycled view. A recycled view
		// already holds the four TextViews looked up below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.statsrow, null);
		}

		StatsEntry it = entries.get(position);
		if (it != null) {
		  TextView statsrowDate = (TextView)v.findViewById(R.id.statsrowDate);
		  statsrowDate.setText(it.DateString);
		  TextView statsrowOpponent = (TextView)v.findViewById(R.id.statsrowOpponent);
		  statsrowOpponent.setText(it.Opponent);
		  TextView statsrowResult = (TextView)v.findViewById(R.id.statsrowResult);
		  statsrowResult.setText(it.Result);
		  TextView statsrowRating = (TextView)v.findViewById(R.id.statsrowRating);
		  statsrowRating.setText(it.RatingString);
		}
		return v;
	}
}
