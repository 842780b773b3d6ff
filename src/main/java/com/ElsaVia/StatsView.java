/*
 * Shows the player's ranked game history as a list and as a graph. onCreate wires an empty adapter
 * and starts a background thread. That thread builds entries from stored game files plus saved
 * entries of deleted games, drops duplicate game IDs and sorts the result. It then posts to the UI
 * thread, which hides the progress bars, fills the adapter and adds a StatsGraphView sized with
 * the width and density read in onStart.
 */
package com.ElsaVia;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class StatsView extends Activity {

    StatsListAdapter statsListAdapter;
    ArrayList<StatsEntry> entries;
    ProgressBar graphProgress,listProgress;
    RelativeLayout graphPanel;
    int ScreenWidth;
    float PixelDensity;
	    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statsview);
        
		statsListAdapter = new StatsListAdapter(this, R.layout.statsrow, new ArrayList<StatsEntry>());
		ListView statsList = (ListView)findViewById(R.id.statsListView);
		statsList.setAdapter(statsListAdapter);
		graphPanel = (RelativeLayout)findViewById(R.id.statsGraphPanel);
		
		graphProgress = (ProgressBar)findViewById(R.id.statsViewGraphProgress);
		listProgress = (ProgressBar)findViewById(R.id.statsViewListProgress);
		
		loadGameHistoryRunnable = new Runnable() {
			public void run() {
				LoadGameHistory();
			}
		};
		// Loading reads every stored game, so it runs off the UI thread. The entries field is only
		// handed to views after runOnUiThread posts ShowStatsResult.
		Thread load = new Thread(null, loadGameHistoryRunnable, "LoadGameHistoryBackground");
		load.start();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
		Display display = getWindowManager().getDefaultDisplay();
		this.ScreenWidth = display.getWidth();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		PixelDensity = metrics.density;
    }
    
    Runnable loadGameHistoryRunnable;
    private void LoadGameHistory()
    {
    	entries = new ArrayList<StatsEntry>();
		try {
			String[] files = getApplicationContext().fileList();
			
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].startsWith("game"))
				{
					Game g = ElsaViaStartup.LoadGameFromStorage(this, files[i]);
					Move finalMove = g != null ? g.GetLastMove() : null;
					// Only finished, ranked, non-rejected games with a named opponent and a
					// nonzero player rank count toward the stats.
					if (g != null && finalMove != null && g.GameOver && !g.Rejected && g.IsRanked && !"".equals(g.GetOpponentName()) && g.PlayerRank != 0)
					{
						// The result starts as a win and is changed by who made the final move.
						// For example, a white player whose own final move was a resignation
						// (IsBlack false, which differs from PlayerIsWhite true) gets Loss. An
						// ordinary final move by black against a white player also gives Loss.
						String result = "Win";
						if (finalMove.Resign)
						{
							if (finalMove.IsBlack != g.PlayerIsWhite)
								result = "Loss";
						}
						else if (finalMove.DrawAccepted)
						{
							result = "Draw";
						}
						else
						{
							if (finalMove.IsBlack == g.PlayerIsWhite)
								result = "Loss";
						}
						StatsEntry en = new StatsEntry(g.ID, g.LastMoveDate, g.GetOpponentName(), result, g.PlayerRank);
						entries.add(en);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception stops the scan but keeps the entries gathered so far, and deleted-game
			// entries are still added below.
			Log.e("ElsaVia", e.toString());
		}

		// if we have previously deleted any games that might need re-inserting into the stats
		Collection<StatsEntry> savedDeletedGames = ElsaViaStartup.GetDeletedGameEntries(this);
		for (StatsEntry e : savedDeletedGames)
		{
			entries.add(e);
		}
		    
	    // Ensure now that all games which appear in the live games storage, are only
		// added once to the ArrayList (which may well contain duplicates by this point)
	    if (entries.size() > 1)
	    {
		    Comparator<StatsEntry> comparator = new Comparator<StatsEntry> () {
		    	public int compare(StatsEntry g1, StatsEntry g2)  {
		    		return g1.GameID > g2.GameID ? +1 : g1.GameID == g2.GameID ? 0 : -1;
		    	}
		    };
		    // Sorting by GameID makes duplicates adjacent. Collections.sort is stable, so among
		    // equal IDs the entry from live storage, which was added first, is the one kept.
		    Collections.sort(entries, comparator); // order by gameID        	
		    StatsEntry lastEntry = entries.get(0);
		    for (int idx = 1; idx < entries.size(); idx++)	    	
		    {
		    	StatsEntry gm = entries.get(idx);
		    	if (gm.GameID == lastEntry.GameID)
		    	{
		    		entries.remove(idx);
		    		// Step back after removing, so the element that shifted into idx is compared
		    		// as well.
		    		idx--;
		    	}
		    	else
		    	{
		    		lastEntry = gm;
		    	}
		    }
	    }
	    
	    // The final display order comes from StatsEntryComparator, and the graph puts its marker
	    // on whichever entry ends up first.
	    Collections.sort(entries, new StatsEntryComparator());	
	    
		runOnUiThread(ShowStatsResult);
    }
    
    private Runnable ShowStatsResult = new Runnable() {        
        public void run() {
            OnShowStatsEntries();
        }
    }; 
    
    private void OnShowStatsEntries()
    {
    	listProgress.setVisibility(ProgressBar.INVISIBLE);
    	graphProgress.setVisibility(ProgressBar.INVISIBLE);
    	
    	for (StatsEntry entry : entries)
    	{
    		statsListAdapter.add(entry);
    	}
    	
		StatsGraphView graphview = new StatsGraphView(this, entries, ScreenWidth, PixelDensity);
		graphPanel.addView(graphview);   	
		
    	if (entries == null || entries.size() == 0) // we could not load any data
    	{
    		View graphPrompt = findViewById(R.id.statsViewGraphPrompt);
    		graphPrompt.setVisibility(TextView.VISIBLE);
    	}    	
    }
}
