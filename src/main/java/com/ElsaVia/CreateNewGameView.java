/*
 * Offers four ways to start a checkers game: a ranked random-opponent game requested from a web
 * service, a game with a named user, a handoff game on one device, and a game against the
 * computer, plus an email invite to a picked contact. Each path that needs rules first reads the
 * saved preference and, when it is -1, asks for one through a child activity. The reply comes back
 * in onActivityResult and the path resumes there. The random-opponent request runs on a background
 * thread that parses the server's reply into fields, then posts a Runnable to the UI thread. That
 * Runnable reads those fields, saves the game and opens GameView.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CreateNewGameView extends Activity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell
	 * which child activity is returning.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int HANDOFF_RULES_PREFERENCE_RESULT = 1002;
    private static final int RANDOMOPPONENT_RULES_PREFERENCE_RESULT = 1003;
    private static final int VS_COMPUTER_RULES_PREFERENCE_RESULT = 1004;
    private static final int COMPUTER_SKILL_RESULT = 1005;
    View createRandomOpponentGameButton;
    View createUsernameGameButton;
    View contactsButton;
    View createHandoffGameButton;
    View createNewGameConfirmationView;
    View createRandomGameProgressView;
    View createRandomGameErrorView;
    Button createRandomGameConfirmButton;
	Button createRandomGameCancelButton;
	View createVsComputerGameButton;
	/**
	 * Format for the random-game request; the three %s slots take the username, the rules
	 * preference and a millisecond timestamp, in that order.
	 */
	private static String CreateRandomGameRestFormat = "http://www.boardgames.example/elsavia/methods/createrandomopponentgame.php?user=%s&rules=%s&cache=%s";
	String createNewRandomGameError;
    /**
     * Count of ranked games still waiting for an opponent; at 3 or more the confirm button is
     * hidden, and each game created here adds one.
     */
    int unansweredRandomGamesCount;
    /**
     * Set by GetUrl on every call: true when the request threw, false when the body was read in
     * full.
     */
    boolean InternetErrorDetected;
    String Username;
    /**
     * Written by the background thread when the server matched us to an open game, then read on
     * the UI thread by OnFoundExistingGameSuccess.
     */
    Game existingGameFound;
    /**
     * Shared static parser for the start and last-move dates in the server reply, using the
     * pattern "yyyy-MM-dd HH:mm:ss" with US locale.
     */
    static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Id parsed from a CreatedGame reply on the background thread and used for the new Game on the
     * UI thread.
     */
    int createdGameId;
    /**
     * Rules chosen for the pending random-opponent or vs-computer game, held here across the round
     * trip to the selection activities.
     */
    int currentRandomGameRulesPreference;
    int currentVsComputerRulesPreference;
    TextView instructions;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createnewgameview);
        
        // Determine how many unanswered random opponent games we already have
        Bundle extras = getIntent().getExtras();
		// The launcher passes in the current number of waiting random games; getInt gives 0 if the
		// key is absent, which allows creation.
		unansweredRandomGamesCount = extras.getInt("com.ElsaVia.MaxRandomGamesDetected");
        
        createNewGameConfirmationView = findViewById(R.id.createRandomGameConfirmationView);
        createRandomGameProgressView = findViewById(R.id.createRandomGameProgressView);
        createRandomGameErrorView = findViewById(R.id.createRandomGameErrorView);
        
        // Handle clicks on buttons in the confirmation view
        createRandomGameConfirmButton = (Button)findViewById(R.id.createRandomGameConfirmationButton);
        createRandomGameConfirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CreateNewRandomGame();
			}
		});
        
        Button createRandomGameErrorOKButton = (Button)findViewById(R.id.createRandomGameErrorOKButton);
        createRandomGameErrorOKButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createRandomGameErrorView.setVisibility(View.INVISIBLE);
				HideCreateNewRandomGameView();
			}
		});
        
        createRandomGameCancelButton = (Button)findViewById(R.id.createRandomGameConfirmationCancelButton);
        createRandomGameCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HideCreateNewRandomGameView();
			}
		});
        
        instructions = (TextView)findViewById(R.id.createRandomGameInstructions);
        // The same limit check runs again in ShowAsyncCreateNewGameSuccess after a game is
        // created. For example, a count of 2 becomes 3 and the confirm button is hidden from then
        // on.
        if (unansweredRandomGamesCount >= 3) {
        	// We've already got 3 games waiting for opponents, so don't allow a 4th
        	createRandomGameConfirmButton.setVisibility(View.GONE);
        	instructions.setText("You can only have 3 ranked games waiting for a challenger at a time.  Please wait until we find an opponent for the games you already have open.");
        	createRandomGameCancelButton.setText("OK");
        } else {
        	// We can still create a game, so show them the confirmation button
        	createRandomGameConfirmButton.setVisibility(View.VISIBLE);
        	instructions.setText("For random opponent games we will try to match you with an opponent with a similar skill rating.  Your opponent will be auto-resigned if they don't make a move within 3 days.  Click the button below to start the game.");
        	createRandomGameCancelButton.setText("Cancel");
        }

        // Handle clicks on buttons in the main create new game view
        createRandomOpponentGameButton = findViewById(R.id.createRandomOpponentGameButton);
        createRandomOpponentGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for or loads the rules first; the confirmation panel appears only once a
				// rules value is known.
				GetRulesPreferenceBeforeStartingRandomOpponentGame();
			}
		});
        
        createUsernameGameButton = findViewById(R.id.createUsernameGameButton);
        createUsernameGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent createNewUsernameGameIntent = new Intent(CreateNewGameView.this, CreateNewUsernameGameView.class);
				startActivityForResult(createNewUsernameGameIntent, ElsaViaStartup.CREATE_USERNAME_GAME);
			}
		});
        
        contactsButton = findViewById(R.id.contactsButton);
        contactsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // intent to pick contacts
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(pickContactIntent, CONTACT_PICKER_RESULT);
            }
        });
        
        createHandoffGameButton = findViewById(R.id.createHandoffGameButton);
        createHandoffGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCreateNewHandoffGame();
			}
		});
        
        createVsComputerGameButton = findViewById(R.id.createVsComputerGameButton);
        createVsComputerGameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnCreateVsComputerGame();
			}
		});
    }
    
	/**
	 * Back closes the confirmation panel instead of the activity while that panel is visible; in
	 * any other state it falls through to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// If the user clicks the back button and the game confirmation view is visible, close the confirmation view
    	if(keyCode == KeyEvent.KEYCODE_BACK && createNewGameConfirmationView.getVisibility() == View.VISIBLE) {
    		HideCreateNewRandomGameView();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Only RESULT_OK replies continue a flow. Each rules case treats a missing
     * "rule_preference_extra" (-1) as no choice and stops there. Any non-OK reply to a GAME_CHANGE
     * request closes this view, so leaving a launched game returns past this screen.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
        	switch (reqCode) {
            case (CONTACT_PICKER_RESULT) :
                Cursor cursor = null;
                String email = "";
                // Picked contact URI ends in the contact id, which keys the Email table lookup.
                // Any failure is swallowed and leaves email as "".
                try {
                    Uri result = data.getData();
                    
                    // get the contact id from the Uri
                    String id = result.getLastPathSegment();
                    
                    // query for email field of that contact
                    cursor = getContentResolver().query(Email.CONTENT_URI, null, Email.CONTACT_ID + "=?", new String[]{id}, null);
                    
                    // Only the first email row is used; a contact with no email row leaves the
                    // recipient as the empty string.
                    int emailIdx = cursor.getColumnIndex(Email.DATA);

                    // let's just get the first email
                    if (cursor.moveToFirst()) {
                        email = cursor.getString(emailIdx);
                    }
                } catch (Exception e) {
                } finally {
                    // The invite is built in finally, so the send chooser opens whether or not the
                    // email lookup threw.
                    if (cursor != null) {
                        cursor.close();
                    }
                    
                    // Get username
                    SettingsDatabase db = new SettingsDatabase(this);
                	// Username is read from local settings and appended to the invite body so the
                	// friend can find this player.
                	db.open();
                	String username = db.getSetting("username");
                	db.close();
                    
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Let's play checkers on our phones!");
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_TEXT, "Hi\r\n\r\nI have a new application on my phone called ElsaVia that lets me play checkers games with my friends.  Let's play a game!\r\n\r\nClick here for Android phones: http://www.boardgames.example/elsavia/androidredirect.php\r\n\r\nClick here for iPhones: http://www.boardgames.example/elsavia/iphoneredirect.php\r\n\r\nMy username is: " + username);
                    startActivity(i);
                }
                break;
                
            case HANDOFF_RULES_PREFERENCE_RESULT:
            	// -1 is the default when the child returned without the extra, and it means no
            	// game is started.
            	int handoffRulesPreference = data.getIntExtra("rule_preference_extra", -1);
            	if (handoffRulesPreference != -1) {
            		CreateNewHandoffGameWithRules(handoffRulesPreference);
            	}
            	break;
                
            case RANDOMOPPONENT_RULES_PREFERENCE_RESULT:
            	int randomOpponentRulesPreference = data.getIntExtra("rule_preference_extra", -1);
            	if (randomOpponentRulesPreference != -1) {
						currentRandomGameRulesPreference = randomOpponentRulesPreference;
						ShowCreateNewRandomGameView();
            	}
				break;
				
            case VS_COMPUTER_RULES_PREFERENCE_RESULT:
            	int vsComputerRulesPreference = data.getIntExtra("rule_preference_extra", -1);
            	if (vsComputerRulesPreference != -1) {
						currentVsComputerRulesPreference = vsComputerRulesPreference;
						GetComputerSkillLevelForGame();
            	}
                break;
                
            case(COMPUTER_SKILL_RESULT):
            	// Skill selection is the last step of the vs-computer flow; the rules were stored
            	// earlier in currentVsComputerRulesPreference.
            	CreateNewGameVsComputer((ComputerSkillLevel)data.getSerializableExtra("computer_skill_extra"));
                break;
            
            case ElsaViaStartup.CREATE_USERNAME_GAME:
            	// A username game was created, so leave this view
            	finish();
            	break;
        	}
        } else if (reqCode == ElsaViaStartup.GAME_CHANGE) {
        	// We've requested to leave this view
        	finish();
        }
    }
    
    private void GetRulesPreferenceBeforeStartingRandomOpponentGame() {
    	// Get the user's current rules preference
    	SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
    	int rulesPreference = Integer.parseInt(db.getSetting("rulespreference"));
    	db.close();
    	
    	// A saved preference of -1 means none has been chosen, so the selection screen is shown
    	// and the flow resumes under RANDOMOPPONENT_RULES_PREFERENCE_RESULT; otherwise the saved
    	// value is used directly.
    	if (rulesPreference == -1) {
    		Intent selectRulesPreferenceIntent = new Intent(this, SelectRulesPreferenceView.class);
            startActivityForResult(selectRulesPreferenceIntent, RANDOMOPPONENT_RULES_PREFERENCE_RESULT);
    	} else {
			currentRandomGameRulesPreference = rulesPreference;
			ShowCreateNewRandomGameView();
    	}
    }

    /**
     * Disables four main-screen buttons while the confirmation panel is up;
     * HideCreateNewRandomGameView turns those same four back on.
     */
    private void ShowCreateNewRandomGameView() {
    	// Show the new random opponent game confirmation screen
		createRandomOpponentGameButton.setEnabled(false);
        createUsernameGameButton.setEnabled(false);
        contactsButton.setEnabled(false);
        createHandoffGameButton.setEnabled(false);
        createNewGameConfirmationView.setVisibility(View.VISIBLE);
    }
    
    private void HideCreateNewRandomGameView() {
    	// Hide the new random opponent game confirmation screen
    	createRandomOpponentGameButton.setEnabled(true);
        createUsernameGameButton.setEnabled(true);
        contactsButton.setEnabled(true);
        createHandoffGameButton.setEnabled(true);
        createNewGameConfirmationView.setVisibility(View.INVISIBLE);
    }
    
    Runnable createNewGameRunnable;
    /**
     * The confirmation panel is swapped for the progress panel before the thread starts, so the
     * confirm button can't be pressed again while a request is in flight.
     */
    private void CreateNewRandomGame() {
    	createNewGameConfirmationView.setVisibility(View.INVISIBLE);
		createRandomGameProgressView.setVisibility(View.VISIBLE);
		
		createNewGameRunnable = new Runnable(){
			@Override
			public void run() {
				AsyncCreateNewGame();
			}
		};
		
        // The network call runs off the UI thread; every result is shown by posting one of the
        // Runnables below back with runOnUiThread.
        Thread thread =  new Thread(null, createNewGameRunnable, "CreatingGameBackground");
        thread.start();
    }

	/**
	 * Runs on the background thread. It requests a random game and branches on how the reply
	 * starts: an error, a CreatedGame reply with just an id, or an ExistingGame reply carrying
	 * attributes, a first move and chat messages. Its results go to fields read later on the UI
	 * thread.
	 */
	private void AsyncCreateNewGame() {
		// Get username
		SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
    	Username = db.getSetting("username");
    	db.close();
    	
    	// Create the url for the request
    	long now = new Date().getTime();
    	// Because the timestamp fills the cache slot, repeated requests with the same user and
    	// rules still produce different URLs.
    	String createRandomGameUrl = String.format(CreateRandomGameRestFormat, Username, currentRandomGameRulesPreference, now);
	    String createRandomGameResponse = GetUrl(createRandomGameUrl);
	    
	    // GetUrl returns "" and sets InternetErrorDetected when the request throws; either
	    // condition routes to the error panel.
	    if (createRandomGameResponse == "" || InternetErrorDetected) {
	    	// The request failed
	    	runOnUiThread(ShowAsyncCreateNewRandomGameError);
	    } else if (createRandomGameResponse.startsWith("<CreatedGame")) {
	    	// We created a brand-new game
	    	unansweredRandomGamesCount++;
	    	
	    	// Get the id of the new game
	    	int idIdx = createRandomGameResponse.indexOf(">", 5) + 1;
	    	// The id is the text between the first ">" after index 5 and the next "<". For
	    	// "<CreatedGame>42</CreatedGame>": ">" is at 12, so idIdx is 13; the next "<" is at
	    	// 15, giving "42".
	    	int idLast = createRandomGameResponse.indexOf("<", idIdx + 1);
	    	String id = createRandomGameResponse.substring(idIdx, idLast);
	    	
	    	createdGameId = Integer.parseInt(id);
	    	
	    	// Launch into the new game on the UI thread
	    	runOnUiThread(ShowAsyncCreateNewGameSuccess);
	    } else if (createRandomGameResponse.startsWith("<ExistingGame")) {
	    	// We've been matched with an existing game
	    	Game existingGame = new Game();

	    	// Get the id
			int idStart = createRandomGameResponse.indexOf(" id='") + 5;
			// Each attribute is read by finding its name plus "='", skipping that many characters
			// (5 for " id='") and taking text up to the next quote. For " id='17'" this yields
			// "17".
			String idString = createRandomGameResponse.substring(idStart, createRandomGameResponse.indexOf("'", idStart));
			existingGame.ID = Integer.parseInt(idString);
			
			// Get the rules
			int rulesStart = createRandomGameResponse.indexOf(" rules='") + 8;
			String rulesString = createRandomGameResponse.substring(rulesStart, createRandomGameResponse.indexOf("'", rulesStart));
			existingGame.Rules = Integer.parseInt(rulesString);
			
			// Get the opponentrank
			int opponentRankStart = createRandomGameResponse.indexOf(" opponentrank='") + 15;
			String opponentRankString = createRandomGameResponse.substring(opponentRankStart, createRandomGameResponse.indexOf("'", opponentRankStart));
			existingGame.OpponentRank = Integer.parseInt(opponentRankString);
			
			// Get the white player
			int whitePlayerStart = createRandomGameResponse.indexOf(" playerwhite='") + 14;
			existingGame.WhitePlayer = createRandomGameResponse.substring(whitePlayerStart, createRandomGameResponse.indexOf("'", whitePlayerStart));
			
			// Get the black player
			int blackPlayerStart = createRandomGameResponse.indexOf(" playerblack='") + 14;
			existingGame.BlackPlayer = createRandomGameResponse.substring(blackPlayerStart, createRandomGameResponse.indexOf("'", blackPlayerStart));
			
			// Get the start date
			int startDateStart = createRandomGameResponse.indexOf(" startdate='") + 12;
			String startDateString = createRandomGameResponse.substring(startDateStart, createRandomGameResponse.indexOf("'", startDateStart));
			// A date that fails to parse is dropped silently, and the game keeps whatever default
			// the Game constructor set.
			try {
				existingGame.FirstMoveDate = FORMATTER.parse(startDateString);
			} catch (Exception e) { }
			
			// Get the last move date
			int lastMoveDateStart = createRandomGameResponse.indexOf(" lastmovedate='") + 15;
			String lastMoveDateString = createRandomGameResponse.substring(lastMoveDateStart, createRandomGameResponse.indexOf("'", lastMoveDateStart));
			try {
				existingGame.LastMoveDate = FORMATTER.parse(lastMoveDateString);
			} catch (Exception e) { }
			
			// Get the moves
			int movesTagIdx = createRandomGameResponse.indexOf("<Moves>");
			// Reads the first m='…' attribute after the <Moves> tag and adds it as the game's
			// first move.
			int firstMoveStart = createRandomGameResponse.indexOf(" m='", movesTagIdx) + 4;
			int firstMoveEnd = createRandomGameResponse.indexOf("'", firstMoveStart);
			String firstMoveString = createRandomGameResponse.substring(firstMoveStart, firstMoveEnd);
			
			Move firstMove = new Move(firstMoveString, false);
			existingGame.AllMoves.add(firstMove);
			
			// Get the chat messages
			int chatMessageIdx = createRandomGameResponse.indexOf("<c n='", firstMoveEnd);
			
			while (chatMessageIdx != -1) {
				// Chat parsing starts after the first move so it cannot match earlier text. Every
				// message is marked as sent by the opponent.
				Message existingMessage = new Message();
				existingMessage.IsSentByOpponent = true;
				
				// Get the message's text
				int messageTextStart = createRandomGameResponse.indexOf(">", chatMessageIdx + 6) + 1;
				// chatMessageIdx + 6 skips past "<c n='", so the next ">" closes the opening tag;
				// the text runs up to "</c>".
				int messageTextEnd = createRandomGameResponse.indexOf("</c>", messageTextStart);
				
				existingMessage.Text = createRandomGameResponse.substring(messageTextStart, messageTextEnd);
				existingGame.Messages.add(existingMessage);
				// The next search starts at the end of the current message. The loop stops when
				// indexOf returns -1.
				chatMessageIdx = createRandomGameResponse.indexOf("<c n='", messageTextEnd);
			}
			
			// The user joins as white
			existingGame.PlayerIsWhite = true;
			// A game joined this way is marked accepted, ranked and online, with the local player
			// as white.
			existingGame.GameWasAccepted = true;
			existingGame.IsRanked = true;
			existingGame.Type = GameType.Online;
			
			// The parsed game is stored in the field first, and the UI thread is notified after,
			// so the Runnable reads the finished object.
			this.existingGameFound = existingGame;

	    	runOnUiThread(ShowAsyncFoundExistingGameSuccess);
	    } else {
	    	// The response wasn't followed up by one of the expected messages
	    	runOnUiThread(ShowAsyncCreateNewRandomGameError);
	    }
	}
	
	/**
	 * Runs on the UI thread. It replaces the progress panel with the error panel, whose OK button
	 * closes the random-game flow.
	 */
	private Runnable ShowAsyncCreateNewRandomGameError = new Runnable(){
		@Override
		public void run() {
			createRandomGameProgressView.setVisibility(View.INVISIBLE);
			createRandomGameErrorView.setVisibility(View.VISIBLE);
		}
	};
	
	private Runnable ShowAsyncFoundExistingGameSuccess = new Runnable(){
		@Override
		public void run() {
			OnFoundExistingGameSuccess();
		}
	};
	
	private Runnable ShowAsyncCreateNewGameSuccess = new Runnable(){
		@Override
		public void run() {
			// Re-applies the 3-game limit using the count incremented on the background thread, so
			// the panel is correct if the user comes back to this screen.
			if (unansweredRandomGamesCount >= 3) {
	        	// We've already got 3 games waiting for opponents, so don't allow a 4th
	        	createRandomGameConfirmButton.setVisibility(View.GONE);
	        	instructions.setText("You can only have 3 ranked games waiting for a challenger at a time.  Please wait until we find an opponent for the games you already have open.");
	        	createRandomGameCancelButton.setText("OK");
	        } else {
	        	// We can still create a game, so show them the confirmation button
	        	createRandomGameConfirmButton.setVisibility(View.VISIBLE);
	        	instructions.setText("For random opponent games we will try to match you with an opponent with a similar skill rating.  Your opponent will be auto-resigned if they don't make a move within 3 days.  Click the button below to start the game.");
	        	createRandomGameCancelButton.setText("Cancel");
	        }
	    	
	    	OnCreateNewGameSuccess();
		}
	};

	/**
	 * Saves the joined game locally before launching GameView, which receives only the game's id.
	 * GAME_CHANGE lets this view close when the game screen returns.
	 */
	private void OnFoundExistingGameSuccess() {
		// We were found an existing game to join
		ElsaViaStartup.SaveGameToStorage(getApplicationContext(), existingGameFound);
		createRandomGameProgressView.setVisibility(View.INVISIBLE);
		HideCreateNewRandomGameView();
		
		// Start the game
        Intent gameIntent = new Intent(CreateNewGameView.this, GameView.class);
        gameIntent.putExtra("com.ElsaVia.Game", existingGameFound.ID);
        startActivityForResult(gameIntent, ElsaViaStartup.GAME_CHANGE);
    }

	/**
	 * Builds the locally saved copy of a freshly created game: the user is black and waiting, with
	 * the server id and the chosen rules.
	 */
	private void OnCreateNewGameSuccess() {
		Time now = new Time();
		now.setToNow();
		now.switchTimezone("GMT");
		
		// Current GMT time, to the minute
		Date startDate = new Date();
    	// The Date setters take years since 1900 and a 0-based month, and Time uses the same month
    	// numbering. Year 1900 + n becomes n, and the Time month passes through unchanged.
    	startDate.setYear(now.year - 1900);
    	startDate.setMonth(now.month);
    	startDate.setDate(now.monthDay);
    	startDate.setHours(now.hour);
    	startDate.setMinutes(now.minute);
    	
    	// Create a new game object for this online game
        Game newGame = new Game();
        newGame.ID = createdGameId;
        newGame.Rules = currentRandomGameRulesPreference;
        newGame.BlackPlayer = Username;
        newGame.IsRanked = true;
        newGame.FirstMoveDate = startDate;
        newGame.LastMoveDate = startDate;
        // In a newly created random game the local player is black; a game joined through
        // ExistingGame puts the player on white instead.
        newGame.PlayerIsWhite = false;
        newGame.Type = GameType.Online;
        newGame.GameWasAccepted = true;
        
        // Save the newly-created game
        ElsaViaStartup.SaveGameToStorage(getApplicationContext(), newGame);
		createRandomGameProgressView.setVisibility(View.INVISIBLE);
		HideCreateNewRandomGameView();
		
		// Start the game
        Intent gameIntent = new Intent(CreateNewGameView.this, GameView.class);
        gameIntent.putExtra("com.ElsaVia.Game", newGame.ID);
        startActivityForResult(gameIntent, ElsaViaStartup.GAME_CHANGE);
	}
	
	/**
	 * Same rules lookup as the random path: -1 sends the user to pick rules, and either branch
	 * then goes on to choose the computer's skill.
	 */
	private void OnCreateVsComputerGame() {
		// Get the user's current rules preference
    	SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
    	int rulesPreference = Integer.parseInt(db.getSetting("rulespreference"));
    	db.close();
    	
    	if (rulesPreference == -1) {
			Intent selectRulesPreferenceIntent = new Intent(this, SelectRulesPreferenceView.class);
	        startActivityForResult(selectRulesPreferenceIntent, VS_COMPUTER_RULES_PREFERENCE_RESULT);
	    } else {
			currentVsComputerRulesPreference = rulesPreference;
			GetComputerSkillLevelForGame();
	    }
	}
	
	/**
	 * The result comes back as COMPUTER_SKILL_RESULT, which creates the game with the stored
	 * rules.
	 */
	private void GetComputerSkillLevelForGame() {
		Intent selectComputerSkillIntent = new Intent(this, SelectComputerSkillView.class);
        startActivityForResult(selectComputerSkillIntent, COMPUTER_SKILL_RESULT);
	}
	
	/**
	 * ElsaViaStartup creates the vs-computer game and returns its id; only that id is passed to
	 * GameView.
	 */
	private void CreateNewGameVsComputer(ComputerSkillLevel level) {
		int newGameID = ElsaViaStartup.CreateVsComputerGame(getApplicationContext(), currentVsComputerRulesPreference, level);
		
		// Start the game
        Intent gameIntent = new Intent(CreateNewGameView.this, GameView.class);
        gameIntent.putExtra("com.ElsaVia.Game", newGameID);
        startActivityForResult(gameIntent, ElsaViaStartup.GAME_CHANGE);
	}

	/**
	 * With a saved preference the handoff game starts at once; with -1 it waits for
	 * HANDOFF_RULES_PREFERENCE_RESULT.
	 */
	private void OnCreateNewHandoffGame() {
		// Get the user's current rules preference
    	SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
    	int rulesPreference = Integer.parseInt(db.getSetting("rulespreference"));
    	db.close();
    	
    	if (rulesPreference == -1) {
			Intent selectRulesPreferenceIntent = new Intent(this, SelectRulesPreferenceView.class);
	        startActivityForResult(selectRulesPreferenceIntent, HANDOFF_RULES_PREFERENCE_RESULT);
    	} else {
    		CreateNewHandoffGameWithRules(rulesPreference);
    	}
	}
	
	/**
	 * Shared by the direct path and the rules-selection reply, so both start the handoff game the
	 * same way.
	 */
	private void CreateNewHandoffGameWithRules(int rulesPreference) {
		int newGameID = ElsaViaStartup.CreateHandoffGame(getApplicationContext(), rulesPreference);
		
		// Start the game
        Intent gameIntent = new Intent(CreateNewGameView.this, GameView.class);
        gameIntent.putExtra("com.ElsaVia.Game", newGameID);
        startActivityForResult(gameIntent, ElsaViaStartup.GAME_CHANGE);
	}
	
	/**
	 * Returns the whole response body as a string and records success or failure in
	 * InternetErrorDetected, which the caller checks along with the return value.
	 */
	private String GetUrl (String yourURL) {
		try
		{
		    URL url = new URL(yourURL);
		    URLConnection ucon = url.openConnection();
		 
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayOutputStream baf = new ByteArrayOutputStream();
		    
		    // Reads in 50-byte chunks until read returns -1, appending only the bytes actually
		    // read each time.
		    byte[] buffer = new byte[50];
		    int bytesRead = 0;
		    while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
		    {
		        baf.write(buffer, 0, bytesRead);
		    }
		    bis.close();
		 
		    // The flag is cleared on success because it persists between calls; otherwise a past
		    // failure would mark this reply as an error.
		    InternetErrorDetected = false;
		    return baf.toString();
		}
		catch (Exception e)
		{
			// Any exception, from a bad URL to a dropped connection, ends here, and the method
			// returns "".
			InternetErrorDetected = true;
		}

		return "";
	}

}
