/*
 * Shows the user's win, draw and loss record against one opponent. onCreate reads username,
 * opponent and an optional computer skill level from the intent, wires the views and starts a
 * background thread running LoadHeadToHead. With a skill level, the games are read from a local
 * stats file; without one, they come from an HTTP response scanned with indexOf. The loaders fill
 * the counters and headToHeadEntries, then post ShowHeadToHeadStats or IndicateInternetError to
 * the UI thread, which copies the results into the views.
 */
package com.ElsaVia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HeadToHeadView extends Activity {
	/**
	 * Private file names read by openFileInput, one per computer skill level.
	 */
	public static String GameStatsVsComputerEasy = "statsVsEasy";
	public static String GameStatsVsComputerMedium = "statsVsMedium";
	public static String GameStatsVsComputerHard = "statsVsHard";
	public static String GameStatsVsComputerPro = "statsVsPro";
	
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	/**
	 * Placeholders are username, opponent and the current time in milliseconds, so each request
	 * URL differs.
	 */
	static String GetHeadToHeadRestFormat = "http://www.board-server.example/elsavia/methods/headtohead.php?username=%s&opponent=%s&cache=%s";

	/**
	 * Counted from the user's side and reset to 0 at the start of each load.
	 */
	int wins, losses, draws;
	/**
	 * Raw substrings from the server response, shown only in online mode.
	 */
	String opponentRank, opponentWins, opponentDraws, opponentLosses;
	/**
	 * Set by GetUrl on every call: true after a failed request, false after a successful one.
	 */
	boolean InternetErrorDetected;
	ArrayList<HeadToHeadEntry> headToHeadEntries;
	Runnable loadHeadToHeadRunnable; 
	String username, opponent;
	ComputerSkillLevel skillLevel = null;
	HeadToHeadListAdapter headToHeadListAdapter;
	TextView winsTextView, drawsTextView, lossesTextView, opponentRankTextView, loadingTextView;
	ListView headToHeadListView;
	ProgressBar progressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.headtoheadview);

        progressBar = (ProgressBar) findViewById(R.id.headToHeadViewProgress);     
        loadingTextView = (TextView) findViewById(R.id.headToHeadViewLoadingTextView);     
		
		Bundle extras = getIntent().getExtras();	        
        username = extras.getString("com.ElsaVia.Username");
        opponent = extras.getString("com.ElsaVia.Opponent");	
    	// The mere presence of this key selects computer mode.
    	if (extras.containsKey("com.ElsaVia.ComputerSkill") )
    		this.skillLevel = (ComputerSkillLevel) extras.getSerializable("com.ElsaVia.ComputerSkill");
		
        headToHeadListAdapter = new HeadToHeadListAdapter(this,	R.layout.headtoheadrow, new ArrayList<HeadToHeadEntry>());
        headToHeadListView = (ListView)findViewById(R.id.headtoheadListView);
        headToHeadListView.setAdapter(headToHeadListAdapter);
        
        TextView opponentNameTextView = (TextView) findViewById(R.id.headToHeadOpponentNameTextView);
        // Requires the Opponent extra; a null value would throw here.
        opponentNameTextView.setText("vs " + opponent.toUpperCase());
        
        opponentRankTextView = (TextView) findViewById(R.id.headToHeadOpponentRankTextView);
        winsTextView = (TextView) findViewById(R.id.headToHeadWinsTextView);
        drawsTextView = (TextView) findViewById(R.id.headToHeadDrawsTextView);
        lossesTextView = (TextView) findViewById(R.id.headToHeadLossesTextView);
        
        if (this.skillLevel != null){
        	opponentRankTextView.setVisibility(View.GONE);
        }
        
        loadHeadToHeadRunnable = new Runnable(){
			public void run() {
				LoadHeadToHead();
			}
        };
        
        // Network and file reads run off the UI thread; all view changes go back through
        // runOnUiThread.
        Thread thread = new Thread(null, loadHeadToHeadRunnable, "LoadHeadToHeadBackground");
        thread.start();        
    }
	private void LoadHeadToHead(){
		if (this.skillLevel != null){
			this.LoadVsComputerStats();
			return;
		}
		
		long now = new Date().getTime();
		// Both names are URL-encoded so spaces or '&' cannot break the query string.
		String url = String.format(GetHeadToHeadRestFormat, encodeQueryValue(this.username), encodeQueryValue(this.opponent), now);
		String response = this.GetUrl(url);
		if (response == "" || this.InternetErrorDetected)
		{			
			this.runOnUiThread(IndicateInternetError);
		} else {
			if (response.startsWith("<HeadToHead"))
			{
				this.headToHeadEntries = new ArrayList<HeadToHeadEntry>();
				// "opprank=" is 8 characters and the value starts after the opening quote, hence
				// +9, and runs to the next single quote: opprank='1500' yields "1500". The same
				// rule gives +6, +7 and +8 below.
				int pos = response.indexOf("opprank=");
				pos += 9;
				int endQuotesPos = response.indexOf("'", pos);
				this.opponentRank = response.substring(pos, endQuotesPos);
				
				pos = response.indexOf("wins=");
				pos += 6;
				endQuotesPos = response.indexOf("'", pos);
				this.opponentWins = response.substring(pos, endQuotesPos);
				
				pos = response.indexOf("draws=");
				pos += 7;
				endQuotesPos = response.indexOf("'", pos);
				this.opponentDraws = response.substring(pos, endQuotesPos);
				
				
				pos = response.indexOf("losses=");
				pos += 8;
				endQuotesPos = response.indexOf("'", pos);
				this.opponentLosses = response.substring(pos, endQuotesPos);
				
				
				String lastMoveDateStr;
				String winner;
				this.wins = 0;
				this.draws = 0;
				this.losses = 0;
				// Each "<Game" starts one entry; "lastmovedate=" is 13 characters plus the quote,
				// hence +14, and "winner=" is 7 plus the quote, hence +8.
				pos = response.indexOf("<Game");
				while (pos != -1)
				{
					HeadToHeadEntry entry = new HeadToHeadEntry();
					pos = pos + 5;
					// get the lastmovedate
					pos = response.indexOf("lastmovedate=", pos);
					pos += 14;
					endQuotesPos = response.indexOf("'", pos);
					lastMoveDateStr = response.substring(pos, endQuotesPos);
					
					// get the winner
					pos = response.indexOf("winner=", pos);
					pos += 8;
					endQuotesPos = response.indexOf("'", pos);
					winner = response.substring(pos, endQuotesPos);
		
					try {
						// An unparsable date becomes the current time, so the entry is still
						// listed.
						entry.GameDate = FORMATTER.parse(lastMoveDateStr);
					} catch (ParseException e) {
						entry.GameDate = new Date();
					}
					
					// "DRAWGAME" or "STALEMATE" counts as a draw, a winner exactly equal to
					// username (case-sensitive) as a win, and any other value as a loss.
					if (winner.compareTo("DRAWGAME")==0 || winner.compareTo("STALEMATE")==0)
					{
						this.draws += 1;
						entry.Result = "Draw";
					} else if (winner.compareTo(this.username)==0)					
					{
						this.wins += 1;
						entry.Result = "Win";
					} else {
						this.losses += 1;
						entry.Result = "Loss";
					}
	            	this.headToHeadEntries.add(entry);
					
					// move ahead
					pos = response.indexOf("<Game", pos);
				}
				
				
			    this.runOnUiThread(this.ShowHeadToHeadStats);  
			} else {
				this.runOnUiThread(this.IndicateInternetError);
			}
		}		
	}
	/**
	 * Percent-encodes as UTF-8, so "a b&c" becomes "a+b%26c"; null is passed through unchanged.
	 */
	private static String encodeQueryValue(String value) {
		if (value == null)
			return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
	private void LoadVsComputerStats(){
		this.wins = 0;
		this.draws = 0;
		this.losses = 0;
		this.headToHeadEntries = new ArrayList<HeadToHeadEntry>();
		
		// Any exception, such as a missing file or a malformed line, stops reading. Entries read
		// before it are kept and still shown.
		try {
			// The Easy file is the starting value and is used if no case matches.
			String theFilename  = GameStatsVsComputerEasy;
			switch (this.skillLevel){
			case Easy:
				theFilename  = GameStatsVsComputerEasy;
				break;
			case Medium:
				theFilename  = GameStatsVsComputerMedium;
				break;
			case Hard:
				theFilename  = GameStatsVsComputerHard;
				break;
			case Pro:
				theFilename  = GameStatsVsComputerPro;
				break;
			}
			
			// Each line is a timestamp in this pattern, one space, then a result; "Win" and "Loss"
			// are matched ignoring case, and any other result counts as a draw.
			SimpleDateFormat fileDateFormat = new SimpleDateFormat("y-M-d-H-m-s", Locale.US);
			
			FileInputStream fis = this.getApplicationContext().openFileInput(theFilename);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		    String readString = reader.readLine();
		    while( readString != null ) {
		    	HeadToHeadEntry entry = new HeadToHeadEntry();
		    	String[] split = readString.split(" ");    	
		    	entry.GameDate = fileDateFormat.parse(split[0]);    	    	
		    	entry.Result = split[1];    	    	
		    	if (entry.Result.compareToIgnoreCase("Win")==0)
		    		this.wins+=1;
		    	else if (entry.Result.compareToIgnoreCase("Loss")==0)
		    		this.losses+=1;
		    	else
		    		this.draws+=1;
		    	this.headToHeadEntries.add(entry);
		    	readString = reader.readLine();
		    }
		    reader.close();
		}catch( Exception e) { }
		
		// Posted even after a failure, so computer mode shows its results and never shows the
		// internet error.
		this.runOnUiThread(ShowHeadToHeadStats);
	}
	private Runnable ShowHeadToHeadStats = new Runnable(){
		public void run() {
			OnShowHeadToHeadStats();
		}		
	};
	private void OnShowHeadToHeadStats(){
		this.progressBar.setVisibility(View.INVISIBLE);
		this.loadingTextView.setVisibility(View.INVISIBLE);
		
		// The opponent's record is shown as wins-draws-losses after the rating.
		if (this.skillLevel == null)
			this.opponentRankTextView.setText("(rating: " + this.opponentRank + "   record: " + this.opponentWins + "-" + this.opponentDraws + "-" + this.opponentLosses + ")" );
        else {
        	this.opponentRankTextView.setVisibility(View.GONE);
        }
		this.winsTextView.setText(String.format("%d", this.wins));
		this.drawsTextView.setText(String.format("%d", this.draws));
		this.lossesTextView.setText(String.format("%d", this.losses));
		
		// Clearing first makes the list hold exactly the latest load.
		this.headToHeadListAdapter.clear();
        for (HeadToHeadEntry myEntry : this.headToHeadEntries){
        	this.headToHeadListAdapter.add(myEntry);
        }
	}
	private Runnable IndicateInternetError = new Runnable(){
		public void run() {
			// The loading text stays visible and is replaced by the error message.
			HeadToHeadView.this.progressBar.setVisibility(View.INVISIBLE);
		    loadingTextView.setText("Internet error.  Failed to load.");
		}		
	};
	/**
	 * Reads the whole body into memory in 50-byte chunks. Any exception returns "" with
	 * InternetErrorDetected set, which LoadHeadToHead treats as a network failure.
	 */
	private String GetUrl(String urlToRead) { 
	    try {
		    URL url = new URL(urlToRead);
		    URLConnection connection = url.openConnection();

		    // Define InputStreams to read from the URLConnection.
		    InputStream is = connection.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is); 
		    
		    // Read bytes to the Buffer until there is nothing more to read(-1).
		    ByteArrayOutputStream baf = new ByteArrayOutputStream(); 
		    byte[] buf = new byte[50];
		    for (int read; (read = bis.read(buf, 0, buf.length)) != -1;) {
		        baf.write(buf, 0, read);    	
		    }
		    bis.close();
		    
		    InternetErrorDetected = false;
		    // ByteArrayOutputStream.toString decodes with the platform default charset.
		    return baf.toString();
	    }
	    catch (Exception e)
	    {
	    	InternetErrorDetected = true;
	    	return "";
	    } 	    
	}
}
