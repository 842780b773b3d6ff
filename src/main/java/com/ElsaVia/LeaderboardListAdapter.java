/*
 * Binds LeaderboardEntry items to leaderboardrow views and highlights the row whose username
 * matches the one given to the constructor. Recycled views are reused and only inflated when none
 * is given. Each call sets every text field, so stale values from a recycled row are overwritten.
 */
package com.ElsaVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class LeaderboardListAdapter extends ArrayAdapter<LeaderboardEntry> {

	private ArrayList<LeaderboardEntry> entries;
	/**
	 * Matched case-sensitively against each entry's username to choose the highlighted row.
	 */
	private String Username;
	
	public LeaderboardListAdapter(Context context, int textViewResourceId,
			ArrayList<LeaderboardEntry> items, String _Username) {
		super(context, textViewResourceId, items);
		this.entries = items;
		this.Username = _Username;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A null convertView means no recycled row is available, so a new one is inflated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.leaderboardrow, null);
		}
		LeaderboardEntry o = entries.get(position);
		if (o != null) {
				TextView RankTextView = (TextView) v.findViewById(R.id.leaderboardrowRank);
				TextView UsernameTextView = (TextView) v.findViewById(R.id.leaderboardrowUsername);
				TextView HighlightedUsernameTextView = (TextView) v.findViewById(R.id.leaderboardrowHighlightedUsername);
				TextView RatingTextView = (TextView) v.findViewById(R.id.leaderboardrowRating);
				TextView RecordTextView = (TextView) v.findViewById(R.id.leaderboardrowRecord);			
		
				RankTextView.setText(o.Rank);
				UsernameTextView.setText(o.Username);
				RatingTextView.setText(o.Rating);	
				RecordTextView.setText(o.Record);
				
				// An exact match shows the user's name in a separate highlighted view on top of
				// the normal one.
				if (o.Username.equals(this.Username)){
					HighlightedUsernameTextView.setText(this.Username);
					HighlightedUsernameTextView.setVisibility(View.VISIBLE);
				} else {
					// Hiding it explicitly matters because a recycled view may still be showing an
					// earlier row's highlight; INVISIBLE keeps its space in the layout.
					HighlightedUsernameTextView.setVisibility(View.INVISIBLE);
				}
		}

		return v;
	}
}
