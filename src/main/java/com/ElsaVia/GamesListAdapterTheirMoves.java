package com.ElsaVia;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for games waiting on the opponent; same row content as the user's-move list,
 * inflated from its own layout.
 */
public class GamesListAdapterTheirMoves extends ArrayAdapter<Game> {
	 
    private ArrayList<Game> games;
    /**
     * Lifetimes of an unanswered game in days, used only to compute the expiry time: 30 for
     * unranked games, 3 for ranked ones.
     */
    public int UNRANKED_DAYS_TO_EXPIRE = 30;
    public int RANKED_DAYS_TO_EXPIRE = 3;
    /**
     * Rules value the user prefers; -1 matches no rules value, so every row spells out its rules
     * until a caller sets this.
     */
    public int CurrentRulesPreference = -1;

    public GamesListAdapterTheirMoves(Context context, int textViewResourceId, ArrayList<Game> games) {
            super(context, textViewResourceId, games);
            this.games = games;
    }

    /**
     * Rows are recycled, so each branch that hides or shows a view must also set the opposite
     * state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.gamerowtheirmove, null);
            }

            Game g = games.get(position);

            if (g != null) {
                    TextView toptext = (TextView) v.findViewById(R.id.toptext);
                    TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
                    TextView bottomtextred = (TextView) v.findViewById(R.id.bottomtextred);
                    TextView rankedtext = (TextView) v.findViewById(R.id.rankedtext);
                    View chatindicator = v.findViewById(R.id.gamerowchatindicator);

                    if (toptext != null) {
                    	String oppname = g.GetOpponentName();
                    	if (g.GameOver)
                    	{
                    		if (g.Rejected)
                    			toptext.setText("Rejected challenge");
                    		else
                    		{
                    			// A null last move falls through to the final else branches, which
                    			// then pick a winner from the remaining flags alone.
                    			Move m = g.GetLastMove();
                    			if ((m != null) && (m.Resign == true))
                    			{
                    				if (g.IsVsComputer)
                    					toptext.setText("You lost to " + g.WhitePlayer);
                    				else if (g.Type == GameType.Local)
                    				{
                    					// The player who made the resigning move lost, so a black
                    					// resignation means white won.
                    					if (m.IsBlack == true)
                    						toptext.setText(g.WhitePlayer + " won!");
                    					else
                    						toptext.setText(g.BlackPlayer + " won!");
                    				}
                    				else
                    				{
                    					// The resigning move came from the side opposite the
                    					// player, so the opponent resigned and the player won.
                    					if (((g.PlayerIsWhite == true) && (m.IsBlack == true)) || ((g.PlayerIsWhite == false) && (m.IsBlack == false)))
                    						toptext.setText("You beat " + oppname);
                    					else
                    						toptext.setText("You lost to " + oppname);
                    						
                    					
                    				}
                    			}
                    			else if ((m != null) && (m.DrawAccepted == true))
                    			{
                    				if (g.Type == GameType.Local)
                    					toptext.setText("Hand-off Game Draw");
                    				else
                    					toptext.setText("Draw game with " + oppname);
                    			}
                    			else if ((m != null) && (m.Stalemate == true))
                    			{
                    				toptext.setText("Stalemate with " + oppname);
                    			}
                    			else
                    			{
                        			// With no resign, draw or stalemate flag, the side that made
                        			// the last move is taken as the winner.
                        			if (g.Type == GameType.Local)
                        			{
                        				if ((m != null) && (g.IsVsComputer))
                        				{
                        					if (m.IsBlack)
                                				toptext.setText("You beat " + g.WhitePlayer);
                        					else
                        						toptext.setText("You lost to " + g.WhitePlayer);

                        				}
	                    				else if ((m != null) && m.IsBlack)
	                    					toptext.setText(g.BlackPlayer + " won!");
	                    				else
	                    					toptext.setText(g.WhitePlayer + " won!");
                        			}
                        			else if ((m != null) && (m.IsBlack == g.PlayerIsWhite))
                        				    toptext.setText("You lost to " + oppname);
                        				else
                        					toptext.setText("You beat " + oppname);
                    			}
                    		}
                    	}
                    	else
                    	{
                    		if (g.IsVsComputer)
                				toptext.setText("vs. " + g.WhitePlayer);
                    		else if (g.Type == GameType.Local)
                    		{
                    			if (g.IsWhiteMove()) 
                    				toptext.setText(g.WhitePlayer + "'s move...");
                    			else
                    				toptext.setText(g.BlackPlayer + "'s move...");
                    		}
                    		else
	                    	{
	                			// This compares references, not contents, so it is true only when
	                			// GetOpponentName returns this same empty-string literal.
	                			if (oppname == "")
	                			{
	                				if (g.AllMoves.size() == 0)
	                				{
	                					toptext.setText("Make your first move...");
	                					
	                				}
	                				else
	                				{
	                					toptext.setText("Finding an opponent...");
	                				}
	                			}
	                			else
	                				toptext.setText("vs. " + oppname);
	                    	}
                    	}
                    }
                    
                    if (bottomtext != null) {
                    	if (g.GameOver)
                    	{
                    		String datestr = "on " + (1900 + g.LastMoveDate.getYear()) + "/" + (g.LastMoveDate.getMonth() + 1) + "/" + g.LastMoveDate.getDate();
                    		bottomtext.setText(datestr);
                    	}
                    	else
                    	{
                            Time now = new Time();
                            now.setToNow();
                            // Both times are moved to GMT so the elapsed time is measured in one
                            // zone.
                            now.switchTimezone("GMT");
                            
                            Time lastmove = new Time();
                            lastmove.switchTimezone("GMT");
                            lastmove.set(g.LastMoveDate.getSeconds(), g.LastMoveDate.getMinutes(),
                            		g.LastMoveDate.getHours(), g.LastMoveDate.getDate(), g.LastMoveDate.getMonth(), 
                            		(1900 + g.LastMoveDate.getYear()));
                            
                            // Elapsed time is cut down by whole-unit division, so 90 minutes gives
                            // hoursSinceLastMove 1 and daysSinceLastMove 0.
                            long secondsSinceLastMove = (now.toMillis(false) - lastmove.toMillis(false)) / 1000;
                            long minutesSinceLastMove = secondsSinceLastMove / 60;
                            long hoursSinceLastMove = minutesSinceLastMove / 60;
                            long daysSinceLastMove = hoursSinceLastMove / 24;
                            
                            Time expiretime = new Time();
                            expiretime.switchTimezone("GMT");                            
                            expiretime.set(lastmove);

                            // The lifetime is added as hours and normalize rolls them into days
                            // and months; an unranked game last moved on day 1 expires 720 hours
                            // later.
                            if (g.IsRanked)
                            	expiretime.hour += 24 * RANKED_DAYS_TO_EXPIRE;
                            else
                            	expiretime.hour += 24 * UNRANKED_DAYS_TO_EXPIRE;; 
                            expiretime.normalize(true);
                            
                            // Negative once the game is past its expiry, which lands in the "about
                            // to expire" message.
                            long secondsUntilExpire = (expiretime.toMillis(false) - now.toMillis(false)) / 1000;
                            long minutesUntilExpire = secondsUntilExpire / 60;
                            long hoursUntilExpire = minutesUntilExpire / 60;
                            
		                    // Unlike the user's-move list, this shows the red countdown for every
		                    // game type in its last day.
		                    if (hoursUntilExpire < 24)
		                    {
		                    	bottomtext.setVisibility(View.INVISIBLE);
		                    	bottomtextred.setVisibility(View.VISIBLE);
		                    	
		                    	if (minutesUntilExpire < 2)
		                    		bottomtextred.setText("Game is about to expire!");
		                    	else if (hoursUntilExpire < 1)
		                    		bottomtextred.setText("Game will expire in " + minutesUntilExpire + " minutes!");
		                    	else if (hoursUntilExpire == 1)
		                    		bottomtextred.setText("Game will expire in " + hoursUntilExpire + " hour!");
		                    	else
		                    		bottomtextred.setText("Game will expire in " + hoursUntilExpire + " hours!");

		                    }
		                    else
		                    {
		                    	bottomtext.setVisibility(View.VISIBLE);
		                    	bottomtextred.setVisibility(View.INVISIBLE);

		                            // Only the largest nonzero unit is shown, so 26 hours reads "1
		                            // day ago".
		                            if (daysSinceLastMove > 0)
		                            { 
		                                    if (daysSinceLastMove == 1)
		                                    	bottomtext.setText("Last moved " + daysSinceLastMove + " day ago");
		                                    else
		                                            bottomtext.setText("Last moved " + daysSinceLastMove + " days ago");
		                            }
		                            else if (hoursSinceLastMove > 0)
		                            {
		                                    if (hoursSinceLastMove == 1)
		                                            bottomtext.setText("Last moved " + hoursSinceLastMove + " hour ago");
		                                    else
		                                    	bottomtext.setText("Last moved " + hoursSinceLastMove + " hours ago");
		                            }
		                            else if (minutesSinceLastMove > 0)
		                            {
		                                    if (minutesSinceLastMove == 1)
		                                    	bottomtext.setText("Last moved " + minutesSinceLastMove + " minute ago");
		                                    else
		                                    	bottomtext.setText("Last moved " + minutesSinceLastMove + " minutes ago");
		                            }
		                            else if (secondsSinceLastMove > 15)
		                            {
		                                    if (secondsSinceLastMove == 1)
		                                    	bottomtext.setText("Last moved " + secondsSinceLastMove + " second ago");
		                                    else
		                                    	bottomtext.setText("Last moved " + secondsSinceLastMove + " seconds ago");
		                            }
		                            else
		                            	bottomtext.setText("just played...");
		                    }
                    	}
                    	
                    }
                    
	                if (rankedtext != null) {
	                	// Rules are spelled out only when they differ from the user's preference;
	                	// 0 is casual and any other value is forced jumps.
	                	if (g.Rules != CurrentRulesPreference)
	                	{
	                		if (!g.IsRanked)
	                		{
	                			if (g.Rules == 0)
	                				rankedtext.setText("(Casual Rules)");
	                			else
	                				rankedtext.setText("(Forced Jumps)");
	                		}
	                		else
	                		{
	                			if (g.Rules == 0)
	                				rankedtext.setText("(Ranked Game - Casual Rules)");
	                			else
	                				rankedtext.setText("(Ranked Game - Forced Jumps)");
	                		}
	                	}
	                	else
	                	{
	                    	if (g.IsRanked)
	                    		rankedtext.setText("(Ranked Game)");
	                    	else
	                    		rankedtext.setText("");
	                	}
                	}

                	if (chatindicator != null)
                	{
                	    // The dot shows while any message after the last viewed index exists; with
                	    // no messages the bound is -1.
                	    if (g.LastMessageViewedIndex < (g.Messages.size() - 1))
                	    	chatindicator.setVisibility(View.VISIBLE);
                	    else
                	    	chatindicator.setVisibility(View.GONE);
                	}   

            }

            return v;
    }
}
