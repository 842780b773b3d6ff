/*
 * Binds the friend usernames in a list of strings to rows of the friendrow layout for the friends
 * list. Each row reuses a recycled view when one is offered, inflates a new one otherwise, and
 * puts the username into its usernametext field.
 */
package com.ElsaVia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FriendListAdapter extends ArrayAdapter<String> {

    /**
     * The same list given to the superclass is kept here so getView can read entries by position.
     */
    private ArrayList<String> friends;

    public FriendListAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
            super(context, textViewResourceId, items);
            this.friends = items;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as it is, and a new row is inflated only when none is
            // offered.
            if (view == null) 
            {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.friendrow, null);
            }
            String friendUsername = this.friends.get(position);
            if (friendUsername != null) 
            {           	
                    TextView usernameTextView = (TextView)view.findViewById(R.id.usernametext);
                    usernameTextView.setText(friendUsername);
            }
            return view;
    }
}
