package com.ElsaVia;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Row adapter for finished games; besides the text lines it shows a win or lose icon and shifts
 * the row's gravity to match the result.
 */
public class GamesListAdapterFinished extends ArrayAdapter<Game> {
	 
    private ArrayList<Game> games;
    /**
     * Rules value the user prefers; -1 matches no rules value, so rules are shown on every row
     * until a caller sets this.
     */
    public int CurrentRulesPreference = -1;

    public GamesListAdapterFinished(Context context, int textViewResourceId, ArrayList<Game> games) {
            super(context, textViewResourceId, games);
            this.games = games;
    }

    /**
     * Rows are recycled, so each result branch sets both icons and the gravity; a branch that
     * leaves them untouched keeps the previous game's icons.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.gamerowfinished, null);
            }

            Game g = games.get(position);

            if (g != null) {
            		// The icons and layout are used without null checks, so the finished-row
            		// layout must contain all of them.
            		ImageView winicon = (ImageView) v.findViewById(R.id.winicon);
            		ImageView loseicon = (ImageView) v.findViewById(R.id.loseicon);
                    TextView toptext = (TextView) v.findViewById(R.id.toptext);
                    TextView bottomtext = (TextView) v.findViewById(R.id.bottomtext);
                    TextView rankedtext = (TextView) v.findViewById(R.id.rankedtext);
                    RelativeLayout finishedgamerowlayout = (RelativeLayout) v.findViewById(R.id.finishedgamerowlayout);
                    View chatindicator = v.findViewById(R.id.gamerowchatindicator);

                    if (toptext != null) {
                    	String oppname = g.GetOpponentName();
                    	if (g.GameOver)
                    	{
                    		if (g.Rejected)
                    		{
                    			toptext.setText("Rejected challenge");
    	                		// A rejected challenge has no winner, so both icons are hidden and
    	                		// the text is centered.
    	                		winicon.setVisibility(View.GONE);
    	                		loseicon.setVisibility(View.GONE);
    		                	finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    		}
                    		else
                    		{
                    			Move m = g.GetLastMove();
                    			// The computer's name is kept in WhitePlayer, and resigning
                    			// against it counts as a loss for the user.
                    			if ((m != null) && (m.Resign == true))
                    			{
                    				if (g.IsVsComputer)
                    				{
                    					// as in the computer rows below: no icon, text centered
                    					winicon.setVisibility(View.GONE);
                    					loseicon.setVisibility(View.GONE);
                    					finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    					toptext.setText("You lost to " + g.WhitePlayer);
                    				}
                    				else if (g.Type == GameType.Local)
                    				{
                    					// A hand-off game has no single user side, so no icon is
                    					// shown and the text names the winner.
                    					if (m.IsBlack == true)
                    					{
                    						winicon.setVisibility(View.GONE);
                    						loseicon.setVisibility(View.GONE);
	            			                finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    						toptext.setText(g.WhitePlayer + " won!");
                    					}
                    					else
                    					{
                    						winicon.setVisibility(View.GONE);
                    						loseicon.setVisibility(View.GONE);
	            			                finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    						toptext.setText(g.BlackPlayer + " won!");
                    					}
                    				}
                    				else
                    				{
                    					// The resigning move came from the side opposite the
                    					// player, so the opponent resigned: win icon, row aligned
                    					// right.
                    					if (((g.PlayerIsWhite == true) && (m.IsBlack == true)) || ((g.PlayerIsWhite == false) && (m.IsBlack == false)))
                    					{
                    						toptext.setText("You beat " + oppname);
	    	                				winicon.setVisibility(View.VISIBLE);
	    	                				loseicon.setVisibility(View.GONE);
	    	    		                	finishedgamerowlayout.setGravity(Gravity.RIGHT);

                    					}
                    					else
                    					{
                    						// The player resigned: lose icon, row aligned left.
                    						toptext.setText("You lost to " + oppname);
		    	                			winicon.setVisibility(View.GONE);
		    	                			loseicon.setVisibility(View.VISIBLE);
		    		                		finishedgamerowlayout.setGravity(Gravity.LEFT);
                    					}
                    						
                    					
                    				}
                    			}
                    			else if ((m != null) && (m.DrawAccepted == true))
                    			{
                    				if (g.Type == GameType.Local)
                    					toptext.setText("Hand-off Game Draw");
                    				else
                    					toptext.setText("Draw game with " + oppname);
                    				winicon.setVisibility(View.GONE);
	            			    	loseicon.setVisibility(View.GONE);
	            				    finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    			}
                    			else if ((m != null) && (m.Stalemate == true))
                    			{
                    				toptext.setText("Stalemate with " + oppname);
                    				winicon.setVisibility(View.GONE);
	            			    	loseicon.setVisibility(View.GONE);
	            				    finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    			}
                    			else
                    			{
                        			// With no resign, draw or stalemate flag, the side that made
                        			// the last move is taken as the winner.
                        			if (g.Type == GameType.Local)
                        			{
                        				winicon.setVisibility(View.GONE);
                        				loseicon.setVisibility(View.GONE);
       			            			finishedgamerowlayout.setGravity(Gravity.CENTER_HORIZONTAL);
                        				if (g.IsVsComputer)
                        				{
                        					// Against the computer a black last move means the
                        					// user won; with no last move the user is shown as
                        					// losing.
                        					if ((m != null) && m.IsBlack)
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
                        			{
                        				    toptext.setText("You lost to " + oppname);
     			    	                	winicon.setVisibility(View.GONE);
     			    	                	loseicon.setVisibility(View.VISIBLE);
     				                	finishedgamerowlayout.setGravity(Gravity.LEFT);
                        			}
                        			else
                        			{
                        				toptext.setText("You beat " + oppname);
	    	                			winicon.setVisibility(View.VISIBLE);
	    	                			loseicon.setVisibility(View.GONE);
	    		                		finishedgamerowlayout.setGravity(Gravity.RIGHT);

                        			}
                    			}
                    		}
                    	}
                    	else
                    		toptext.setText("vs. " + oppname);
                    }
                    
                    if (bottomtext != null) {
                		// Date's year is counted from 1900 and its month from 0; a last move on 5
                		// March 2011 shows "on 2011/3/5".
                		String datestr = "on " + (1900 + g.LastMoveDate.getYear()) + "/" + (g.LastMoveDate.getMonth() + 1) + "/" + g.LastMoveDate.getDate();
                		bottomtext.setText(datestr);
                    	                            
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
