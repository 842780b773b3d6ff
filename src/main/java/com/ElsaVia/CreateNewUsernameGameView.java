/*
 * Lets the player choose an online opponent, either by tapping a friend or by typing a username
 * that the server confirms exists, and then creates a game with that opponent. A search runs
 * GetUrl on a background thread and reports back through runnables posted with runOnUiThread,
 * which read the message and ID fields that thread filled in. Tapping the found-username button
 * loads the stored rules preference, or asks for one through SelectRulesPreferenceView and resumes
 * in onActivityResult. A second background request creates the game, and the success path saves a
 * local Game and opens GameView. When GameView returns, this screen closes with RESULT_OK.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class CreateNewUsernameGameView extends Activity {

	EditText enteredUsernameEditText;
	Button usernameSearchButton, foundUsernameButton;
	TextView findUsernameSuccessTextView, findUsernameErrorTextView, createNewUsernameGameErrorTextView, creatingGameProgressTextView;
	View findUsernameProgressBar;
	View createNewUsernameGameProgressBar;
	Runnable findUsernameGameRunnable;
	Runnable createNewUsernameGameRunnable;
	/**
	 * Set by a friend-list tap or by a typed name that passed validation, and only then read by
	 * the create-game request and stored as the white player.
	 */
	String currentOpponentUsername = "";
	String playerUsername;
	/**
	 * Written just before ShowUsernameError runs, either directly or from the search thread
	 * through ShowAsyncFindUsernameError.
	 */
	String usernameError = "";
	/**
	 * Filled by the create-game thread before it posts ShowAsyncCreateNewUsernameGameError, which
	 * displays it.
	 */
	String createGameError = "";
	/**
	 * Set before the create thread starts, so both the request and OnCreateNewUsernameGameSuccess
	 * see the same rules value.
	 */
	int currentPreferredRules;
	/**
	 * Parsed from the server's success reply on the background thread and read on the UI thread
	 * when the game is saved.
	 */
	int createdGameID;
	FriendListAdapter friendsListAdapter;
	
	/**
	 * Written by GetUrl on every call, true after any exception and false after a complete read;
	 * callers check it next to an empty reply.
	 */
	boolean InternetErrorDetected;
	
	/**
	 * Placeholders in order are player, opponent, playerIsWhite, isRanked, rules and cache; the
	 * cache slot gets the current milliseconds, so no two requests share a URL.
	 */
	static String CreateGameRestFormat = "http://www.checkers-server.example/elsavia/methods/creategame.php?player=%s&opponent=%s&playerIsWhite=%s&isRanked=%s&rules=%s&cache=%s";
	static String SearchForUserRestFormat = "http://www.checkers-server.example/elsavia/methods/searchforuser.php?user=%s&cache=%s";
	
	/**
	 * Lets onActivityResult tell the rules-preference screen's reply apart from
	 * ElsaViaStartup.GAME_CHANGE.
	 */
	private static final int SELECT_RULES_PREFERENCE_RESULT = 1001;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.createnewusernamegameview);

	    this.enteredUsernameEditText = (EditText)this.findViewById(R.id.enteredUsernameEditText);
	    this.enteredUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // The keyboard's search action runs the same path as the button; returning true
		        // consumes it, and any other action falls through to default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		            SearchForUser();
		            return true;
		        }
		        return false;
			}
	    });
	    this.usernameSearchButton = (Button)this.findViewById(R.id.usernameSearchButton);
	    this.usernameSearchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				SearchForUser();
			}
	    });
	    
	    this.findUsernameProgressBar = this.findViewById(R.id.findUsernameProgressBar);
	    this.findUsernameSuccessTextView = (TextView)this.findViewById(R.id.findUsernameSuccessTextView);
	    this.findUsernameErrorTextView = (TextView)this.findViewById(R.id.findUsernameErrorTextView);
	    this.foundUsernameButton = (Button)this.findViewById(R.id.foundUsernameButton);
	    // This button shows the confirmed opponent's name, and tapping it moves on to the rules
	    // step.
	    this.foundUsernameButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				GetRulesPreferenceBeforeStartingGame();
			}
	    });
	    this.createNewUsernameGameProgressBar = this.findViewById(R.id.createNewUsernameGameProgressBar);
	    this.creatingGameProgressTextView = (TextView)this.findViewById(R.id.creatingGameProgressTextView);
	    this.createNewUsernameGameErrorTextView = (TextView)this.findViewById(R.id.createNewUsernameGameErrorTextView);
	    
        // see if there are any friends
        if(ElsaViaStartup.FriendsUsernamesList.size() > 0)
        {
        	// The adapter is built on the shared startup list itself, so its rows follow that
        	// list's contents.
        	ListView friendsListView = (ListView)this.findViewById(R.id.friendsUsernamesListView);
    		this.friendsListAdapter = new FriendListAdapter(this, R.layout.friendrow, ElsaViaStartup.FriendsUsernamesList);
    		friendsListView.setAdapter(this.friendsListAdapter);
    		friendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    		{
    			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
        		{
    			     // Rows hold plain username strings, and a tap skips validation and the server
    			     // lookup, going straight to the found state.
    			     String selectedUsername = (String)parent.getItemAtPosition(position);
    			     currentOpponentUsername = selectedUsername;
    			     ShowUsernameFound();
    			}
    	    });
 		    
    		TextView findUsernameSearchInstructionsTextView = (TextView)this.findViewById(R.id.findusernamesearchinstructions);
    		findUsernameSearchInstructionsTextView.setText("Or type in the username of a friend:");
        }
        else
        {
        	// With no friends, the whole list container is removed from the layout.
        	View friendsListContainerView = this.findViewById(R.id.friendsUsernamesListContainer);
        	friendsListContainerView.setVisibility(View.GONE);
        }
		
		// Read once here and used both to stop self-matches and as the player parameter in the
		// create request.
		SettingsDatabase sdb = new SettingsDatabase(this);
        sdb.open();
        this.playerUsername = sdb.getSetting("username");
        sdb.close();
        
	}

	private void SearchForUser()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard so the progress and result views are not covered.
		imm.hideSoftInputFromWindow(enteredUsernameEditText.getWindowToken(), 0);
		
		// Input stays disabled until ShowUsernameError or ShowUsernameFound re-enables it, which
		// prevents overlapping searches.
		this.enteredUsernameEditText.setEnabled(false);
		this.usernameSearchButton.setEnabled(false);
	    this.findUsernameProgressBar.setVisibility(View.VISIBLE);
	    this.findUsernameSuccessTextView.setVisibility(View.GONE);
	    this.findUsernameErrorTextView.setVisibility(View.GONE);
	    this.foundUsernameButton.setVisibility(View.GONE);   
	    this.createNewUsernameGameProgressBar.setVisibility(View.GONE);
	    this.creatingGameProgressTextView.setVisibility(View.GONE);
	    // Clears any earlier search result and create-game status before a new search starts.
	    this.createNewUsernameGameErrorTextView.setVisibility(View.GONE);
	    
	    // The name is lowercased and written back, so "Bob42" becomes "bob42" both on screen and
	    // in the request.
	    String enteredUsername = this.enteredUsernameEditText.getText().toString().toLowerCase();
	    this.enteredUsernameEditText.setText(enteredUsername);
	    
    	if(enteredUsername == null || enteredUsername.length() == 0)
    	{
    		this.usernameError = "Oops, you need to first enter a username.";
    		ShowUsernameError();
    	}
    	else
    	{
    		for(int i = 0; i < enteredUsername.length(); i++)
    		{
    			char enteredChar = enteredUsername.charAt(i);
    			// Only ASCII a–z and 0–9 pass; for "bob_1" the loop stops at '_' and shows the
    			// error without contacting the server.
    			if((enteredChar < 'a' || enteredChar > 'z') && (enteredChar < '0' || enteredChar > '9'))
    			{
    				this.usernameError = "Oops, a username can only contain letters and numbers.";
    				ShowUsernameError();
    				return;
    			}
    		}
    		
    		// The check is exact and uses the lowercased entry, so the search is rejected only
    		// when it matches the stored name character for character.
    		if(this.playerUsername.compareTo(enteredUsername) == 0)
    		{
    			this.usernameError = "The username you have entered matches your own.  To play yourself, simply create a Hand-Off game instead.";
				ShowUsernameError();
    		}
    		else
    		{
    			// Stored before the thread starts because AsyncFindUsername reads the name from
    			// this field.
    			this.currentOpponentUsername = enteredUsername;
    			
    			// search for the user in a background thread
    			this.findUsernameGameRunnable = new Runnable(){
    				public void run() {
    					AsyncFindUsername();
    				}
    			};
    			// The network call runs on a new thread so the UI thread is never blocked.
    			Thread thread =  new Thread(null, this.findUsernameGameRunnable, "CreatingGameBackground");
    			thread.start();
    		} // else
    	} // else
	}
	
	private void AsyncFindUsername()
	{
		Date currentTime = new Date();
		String searchResultXMLString = GetUrl(String.format(CreateNewUsernameGameView.SearchForUserRestFormat, this.currentOpponentUsername, currentTime.getTime()));
		// An empty reply or the error flag from GetUrl counts as a connection failure.
		if(searchResultXMLString == "" || CreateNewUsernameGameView.this.InternetErrorDetected == true)
		{
			this.usernameError = "Oops, The server seems to be down.  Please check your internet connection and try again later.  If the problem persists, please contact us to let us know!";
			this.runOnUiThread(this.ShowAsyncFindUsernameError);
		}
		else
		{
			// The reply is classified only by its opening tag: "<UserExists" is success,
			// "<UserNotFound" means no such user, and any other text counts as a server failure.
			if(searchResultXMLString.startsWith("<UserExists"))
			{
				this.runOnUiThread(this.ShowAsyncFindUsernameSuccess);
			}
			else if(searchResultXMLString.startsWith("<UserNotFound"))
			{
				this.usernameError = "The username you have entered could not be found.  Please check with your friend to be sure that you have the correct username entered.";
				this.runOnUiThread(this.ShowAsyncFindUsernameError);
			}
			else
			{
				this.usernameError = "Oops, The server seems to be down.  Please check your internet connection and try again later.  If the problem persists, please contact us to let us know!";
				this.runOnUiThread(this.ShowAsyncFindUsernameError);
			}
		}
	}
	
	/**
	 * View changes must run on the UI thread, so the search thread posts these prebuilt runnables
	 * instead of touching views itself.
	 */
	private Runnable ShowAsyncFindUsernameSuccess = new Runnable(){
		public void run(){
			ShowUsernameFound();
		}
	};
	
	private Runnable ShowAsyncFindUsernameError = new Runnable(){
		public void run(){
			ShowUsernameError();
		}
	};
	
	private void ShowUsernameError()
	{
		// Also re-enables the search inputs so the user can correct the name and try again.
		this.findUsernameProgressBar.setVisibility(View.GONE);
	    this.findUsernameSuccessTextView.setVisibility(View.GONE);
	    this.findUsernameErrorTextView.setText(this.usernameError);
	    this.findUsernameErrorTextView.setVisibility(View.VISIBLE);   
	    this.enteredUsernameEditText.setEnabled(true);
		this.usernameSearchButton.setEnabled(true);
	}
	
	private void ShowUsernameFound()
	{
		this.findUsernameProgressBar.setVisibility(View.GONE);
	    this.findUsernameSuccessTextView.setVisibility(View.VISIBLE);
	    this.findUsernameErrorTextView.setVisibility(View.GONE);
	    this.enteredUsernameEditText.setEnabled(true);
		this.usernameSearchButton.setEnabled(true);
		// The button's label doubles as a confirmation of which opponent will be challenged.
		this.foundUsernameButton.setText(this.currentOpponentUsername);
		this.foundUsernameButton.setVisibility(View.VISIBLE);
	}
	
	private void GetRulesPreferenceBeforeStartingGame()
	{
		// get their rules preference from the settings database
		int rulePreference;
		SettingsDatabase sdb = new SettingsDatabase(this);
        sdb.open();
        // The stored setting must be numeric, and -1 means no preference has been chosen yet.
        rulePreference = Integer.parseInt(sdb.getSetting("rulespreference"));
        sdb.close();
        if(rulePreference == -1)
        {
        	// start the new activity asking for the rules preference, and then restart creating the game
        	Intent intent = new Intent(this, SelectRulesPreferenceView.class);
        	// The chosen rules come back through onActivityResult with this request code, and game
        	// creation resumes there.
        	startActivityForResult(intent, SELECT_RULES_PREFERENCE_RESULT);
        }
        else
        {
        	CreateNewUsernameGame(rulePreference);	
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    switch(requestCode)
	    {
	    	// Returning from GameView passes RESULT_OK on to whoever started this screen and then
	    	// closes it, so this screen is not shown again after a game.
	    	case( ElsaViaStartup.GAME_CHANGE ) :
	        { 		    	
        		this.setResult(RESULT_OK);
    	    	finish();
	            break;
	        }  
	        case( SELECT_RULES_PREFERENCE_RESULT ) :
	        { 		    	
		    	// A cancel, or a missing extra that defaults to -1, creates nothing and leaves the
		    	// found-username state as it was.
		    	if( resultCode  == RESULT_OK)
		    	{
		    		int rulePreferenceSelected = data.getIntExtra("rule_preference_extra", -1);
		    		if(rulePreferenceSelected != -1)
		    		{
		    			CreateNewUsernameGame(rulePreferenceSelected);
		    		}
		    	}
	            break;
	        }  
	    }
	}
	
	private void CreateNewUsernameGame(int rulePreference)
	{
		this.currentPreferredRules = rulePreference;
		this.enteredUsernameEditText.setEnabled(false);
		this.usernameSearchButton.setEnabled(false);
		// All three inputs stay disabled while the game is created; only the error runnable turns
		// them back on, because success moves on to GameView.
		this.foundUsernameButton.setEnabled(false);
	    this.createNewUsernameGameProgressBar.setVisibility(View.VISIBLE);
	    this.creatingGameProgressTextView.setVisibility(View.VISIBLE);
	    this.createNewUsernameGameErrorTextView.setVisibility(View.GONE);	
	    
		// create the game in a background thread
		this.createNewUsernameGameRunnable = new Runnable(){
			public void run() {
				AsyncCreateNewUsernameGame();
			}
		};
		Thread thread =  new Thread(null, this.createNewUsernameGameRunnable, "CreatingGameBackground");
		thread.start();
	}
	
	private void AsyncCreateNewUsernameGame()
	{
		Date currentTime = new Date();
		// The player is always sent as not white and the game as unranked, matching PlayerIsWhite
		// and IsRanked set to false when the Game is built.
		String createGameXMLString = GetUrl(String.format(CreateNewUsernameGameView.CreateGameRestFormat, this.playerUsername, this.currentOpponentUsername, false, false, this.currentPreferredRules, currentTime.getTime()));
		if(createGameXMLString == "" || CreateNewUsernameGameView.this.InternetErrorDetected == true)
		{
			this.createGameError = "Oops, The server seems to be down.  Please check your internet connection and try again later.  If the problem persists, please contact us to let us know!";
			this.runOnUiThread(this.ShowAsyncCreateNewUsernameGameError);
		}
		else
		{
			if(createGameXMLString.startsWith("<Success"))
			{
				// For "<Success>123</Success>", the first '>' from index 5 is at 8, so the ID
				// starts at 9; the next '<' searched from 10 is at 12, so substring(9, 12) gives
				// "123".
				int xmlStartIndex = createGameXMLString.indexOf(">", 5) + 1;
				int xmlEndIndex = createGameXMLString.indexOf("<", xmlStartIndex + 1);
				String gameIDString = createGameXMLString.substring(xmlStartIndex, xmlEndIndex);
				this.createdGameID = Integer.parseInt(gameIDString);
				this.runOnUiThread(this.ShowAsyncCreateNewUsernameGameSuccess);
			}
			else
			{
				this.createGameError = "Oops, The server seems to be down.  Please check your internet connection and try again later.  If the problem persists, please contact us to let us know!";
				this.runOnUiThread(this.ShowAsyncCreateNewUsernameGameError);
			}
		}
	}
	
	/**
	 * Undoes the disabled state from CreateNewUsernameGame and shows the message the background
	 * thread stored.
	 */
	private Runnable ShowAsyncCreateNewUsernameGameError = new Runnable(){
		public void run(){
			CreateNewUsernameGameView.this.enteredUsernameEditText.setEnabled(true);
			CreateNewUsernameGameView.this.usernameSearchButton.setEnabled(true);
			CreateNewUsernameGameView.this.foundUsernameButton.setEnabled(true);
		    CreateNewUsernameGameView.this.createNewUsernameGameProgressBar.setVisibility(View.GONE);
		    CreateNewUsernameGameView.this.creatingGameProgressTextView.setVisibility(View.GONE);
		    CreateNewUsernameGameView.this.createNewUsernameGameErrorTextView.setText(CreateNewUsernameGameView.this.createGameError);
		    CreateNewUsernameGameView.this.createNewUsernameGameErrorTextView.setVisibility(View.VISIBLE); 
		}
	};
	
	private Runnable ShowAsyncCreateNewUsernameGameSuccess = new Runnable(){
		public void run(){
			OnCreateNewUsernameGameSuccess();
		}
	};
	
	private void OnCreateNewUsernameGameSuccess()
	{
		// use UTC date
		Time now = new Time();
    	// The Time fields are switched to GMT and copied into a local Date, so its year-to-minute
    	// fields read as the UTC clock; seconds keep the value from new Date().
    	now.setToNow();
    	now.switchTimezone("GMT");
    	Date todayDate = new Date();
    	todayDate.setYear(now.year - 1900);
    	todayDate.setMonth(now.month);
     	todayDate.setDate(now.monthDay);
     	todayDate.setHours(now.hour);
     	todayDate.setMinutes(now.minute);
     	
     	// The opponent is white and the player is black, and the game counts as already accepted,
     	// matching the flags sent in the create request.
     	Game game = new Game();
		game.ID = this.createdGameID;
		game.WhitePlayer = this.currentOpponentUsername;
		game.BlackPlayer = this.playerUsername;
		game.IsRanked = false;
		game.Rules = this.currentPreferredRules;
		game.FirstMoveDate = todayDate;
		game.LastMoveDate = todayDate;
		game.PlayerIsWhite = false;
		game.Type = GameType.Online;
		game.GameWasAccepted = true;
		
		// The game is saved before GameView opens because the view receives only its ID.
		ElsaViaStartup.SaveGameToStorage(this.getApplicationContext(), game);	
				
		// view the game
		Intent viewGameIntent = new Intent(this, GameView.class);
		viewGameIntent.putExtra("com.ElsaVia.Game", game.ID);
    	// Started for result with GAME_CHANGE so that onActivityResult closes this screen when the
    	// game view returns.
    	this.startActivityForResult(viewGameIntent, ElsaViaStartup.GAME_CHANGE);
	}
	
	// loads the content at the given URL and returns it as a string
	private String GetUrl(String url)
	{
		try
		{
			URL requestedUrl = new URL(url);
			URLConnection ucon = requestedUrl.openConnection();
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayOutputStream baf = new ByteArrayOutputStream();
		    int current = 0;
		    // The body is copied in 50-byte chunks until read returns -1, and toString decodes the
		    // bytes with the platform default charset.
		    byte[] byteArray = new byte[50];
		    while ((current = bis.read(byteArray, 0, byteArray.length)) != -1) {
		      baf.write(byteArray, 0, current);
		    }
		    bis.close();
		    // Resetting the flag on success stops an earlier failure from affecting later
		    // requests.
		    this.InternetErrorDetected = false;
		    return baf.toString();
		}
		catch(Exception e)
		{
			// Every failure, from a malformed URL to a broken read, gives an empty string and sets
			// the flag, and callers check both.
			this.InternetErrorDetected = true;
			return "";
		}
	}
}
