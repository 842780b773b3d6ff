/*
 * Shows the player's games in three tabs (Your Move, Their Move, Finished), keeps their state in
 * app-private files, and refreshes the tabs after server syncs. On each resume,
 * LoadAllGamesFromStorage rebuilds allGames from the "game…" files and
 * RefreshGamesListViewsRunnable sorts those games into the three adapters and updates the tab
 * icons, stats and notification. Unless the resume follows a child activity, it also starts
 * SyncGames, whose broadcasts reach syncGamesReceiver; that receiver toggles the progress views,
 * queues game-over messages, then reloads and refreshes. Static helpers save, load and delete game
 * files under a shared lock, track negative local IDs in localHandoffGameIDs, and keep two side
 * files: stats for deleted ranked games and the friends username list. The static mainContext and
 * mainInstance are set in onCreate, and the helpers fall back to a caller's Context when
 * mainContext is still null.
 */
package com.ElsaVia;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.FirebaseApp;
import com.galvovio.RegistrationIntentService;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends TabActivity so getTabHost() supplies the host for the three tab contents in the main
 * layout; tabs are later found by position (0 and 1) to swap their icons, so the order in which
 * onCreate adds them matters.
 */
public class ElsaViaStartup extends TabActivity {
	/**
	 * Static handles set in onCreate; mainContext is set again to the application context in
	 * onStart. AddDeletedGameEntryToFile and TryToAddSingleFriendUsername open their files through
	 * mainInstance rather than through the Context passed in.
	 */
	static Context mainContext;
	static ElsaViaStartup mainInstance;
	/**
	 * Games read by the last LoadAllGamesFromStorage: unfinished games in file-list order,
	 * followed by the finished games left after trimming; RefreshGamesListViews splits this list
	 * among the three adapters.
	 */
	ArrayList<Game> allGames = new ArrayList<Game>();
	/**
	 * Queue of game-over texts from the last completed sync; the refresh runnable shows the first
	 * one, and each dialog's Ok button removes and shows the next, so they appear one at a time.
	 */
	ArrayList<String> gameOverDetectedMessages = new ArrayList<String>();
	/**
	 * Set by an error broadcast that carries a server message, so the next refresh shows the
	 * dialog and skips the list update; every broadcast first resets it to false.
	 */
	boolean serverErrorMessageDetected = false;
	/**
	 * True after a child activity returns, so the next onResume skips the server sync; that
	 * onResume clears it again, and so does onNewIntent.
	 */
	private boolean resumeFromWithinApp = false;
	
	/**
	 * One adapter per tab. Each starts empty and RefreshGamesListViews refills it;
	 * CurrentRulesPreference is copied from settings at creation and again on every refresh.
	 */
	GamesListAdapter yourMovesListAdapter;
	GamesListAdapterTheirMoves theirMovesListAdapter;
	GamesListAdapterFinished finishedListAdapter;
	
    public static final long AUTOEXPIRE_RANKED = 3L;
    public static final long AUTOEXPIRE_UNRANKED = 30L;
    /**
     * Request codes passed to startActivityForResult. onActivityResult here does not branch on
     * them: any result only marks the next resume as coming from within the app.
     */
    public static final int GAME_CHANGE = 1;
    public static final int CHAT_VIEW = 2;
    public static final int ADD_GAME = 3;
    public static final int CREATE_USERNAME_GAME = 4;
    public static final int SHOW_SETTINGS = 5;
    public static final int SHOW_CONTACTVIEW = 6;
    public static final int SHOW_LEADERBOARD = 7;
    public static final int SHOW_STATS = 8;
    public static final int SHOW_RULESVIEW = 9;
    public static final int SHOW_HEADTOHEAD = 10;
    public static final int NOTES_VIEW = 13;
    public static final int SELECT_RULES_PREFERENCE = 15;
    public static final int SHOW_CHANGEPASSWORDVIEW = 12;
    public static final int RESULT_REFRESHNEEDED = 14;
    
    /**
     * Taken by DeleteAGame, SaveGameToStorage and GetCurrentMovesCount around their file work;
     * LoadGameFromStorage and LoadAllGamesFromStorage read the files without holding it.
     */
    private static Lock lock = new ReentrantLock();
    /**
     * Negative IDs of local games (handoff and vs-computer). LoadAllGamesFromStorage rebuilds the
     * list, the Create methods append to it and DeleteAGame prunes it; the Create methods search
     * it to pick an unused ID.
     */
    static ArrayList<Integer> localHandoffGameIDs = new ArrayList<Integer>();
    
    /**
     * Request code given to the Play services resolution dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);

        // Sets up the default Firebase app early, before the push registration service that may be
        // started at the end of this method.
        FirebaseApp.initializeApp(this);

		String packageName = getPackageName();
		// getIdentifier returns 0 when no string resource of that name exists in this package, so
		// the consent flow runs only in builds that lack is_paid_app.
		int resId = getResources().getIdentifier("is_paid_app", "string", packageName);
		if (resId == 0) { //If it's not the paid app id...
			ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(this).build();

			// Set tag for under age of consent. false means users are not under age
			// of consent.
			ConsentRequestParameters params = new ConsentRequestParameters.Builder()
					.setConsentDebugSettings(debugSettings)
					.setTagForUnderAgeOfConsent(false).build();

			// The consent update runs asynchronously. On success UMP shows the form only if
			// consent is required; both failure callbacks just log a warning, and startup goes on
			// without waiting for either.
			UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(
					this,
					params,
					() -> { // The consent information state was updated.
						UserMessagingPlatform.loadAndShowConsentFormIfRequired(
								this, // Activity used to load and show the consent form.
								(FormError loadAndShowError) -> {
									if (loadAndShowError != null) {
										// Consent gathering failed.
										Log.w(
												/* tag= */ "GamesByPost",
												String.format(
														"%s: %s",
														loadAndShowError.getErrorCode(),
														loadAndShowError.getMessage()));
									}
								});
					},
					(FormError requestConsentError) -> {
						// Consent gathering failed.
						Log.w(
								/* tag= */ "GamesByPost",
								String.format(
										"%s: %s",
										requestConsentError.getErrorCode(),
										requestConsentError.getMessage()));
					});
        }
 		
        // Published here, before the lists, buttons and receiver are set up, so any static helper
        // reached from them finds a context and an instance.
        mainInstance = this;
        mainContext = getApplicationContext();
        
        //Pull a few settings from local storage for quick access...
        String username;
        boolean isPushEnabled;
        boolean isFCMTokenRegistrationComplete;
        int CurrentRulesPreference;
        // Settings are stored as strings, and parseInt throws on a value that is not a number,
        // with nothing here to catch it. For the two flags, 1 means true and any other number
        // means false.
        SettingsDatabase SettingsDB = new SettingsDatabase(ElsaViaStartup.this);
        SettingsDB.open();
        username = SettingsDB.getSetting("username");
        isPushEnabled = Integer.parseInt(SettingsDB.getSetting("ispushenabled")) == 1;
        isFCMTokenRegistrationComplete = Integer.parseInt(SettingsDB.getSetting("isfcmtokenregistrationcomplete")) == 1;
        CurrentRulesPreference = Integer.parseInt(SettingsDB.getSetting("rulespreference"));
        SettingsDB.close();    			

    	// Tabs are added in this order, so the tab view at index 0 is Your Move and the one at
    	// index 1 is Their Move; RefreshGamesListViews depends on this when it swaps icons by
    	// position.
    	final TabHost tabHost = getTabHost();
    	yourMoveTabSpec = tabHost.newTabSpec("tab_YourMove").setIndicator("Your Move", getResources().getDrawable(R.drawable.ic_tab_yourmove)).setContent(R.id.yourmove_tabcontent);
    	tabHost.addTab(yourMoveTabSpec);
    	theirMoveTabSpec = tabHost.newTabSpec("tab_TheirMove").setIndicator("Their Move", getResources().getDrawable(R.drawable.ic_tab_theirmove)).setContent(R.id.theirmove_tabcontent);
    	tabHost.addTab(theirMoveTabSpec);
    	finishedTabSpec = tabHost.newTabSpec("tab_Finished").setIndicator("Finished", getResources().getDrawable(R.drawable.ic_tab_finished)).setContent(R.id.finished_tabcontent);
    	tabHost.addTab(finishedTabSpec);
    	
    	tabHost.setCurrentTab(0);
    	
    	loadingGames_YourMoves = findViewById(R.id.loadingprogress_YourMoves);
    	loadingGames_TheirMoves = findViewById(R.id.loadingprogress_TheirMoves);
    	loadingGames_Finished = findViewById(R.id.loadingprogress_Finished);
    	
    	firstGameHint_YourMoves = findViewById(R.id.firstgamehint_YourMoves);
    	firstGameHint_TheirMoves = findViewById(R.id.firstgamehint_TheirMoves);
    	firstGameHint_Finished = findViewById(R.id.firstgamehint_Finished);
    	
    	// Hints start hidden; the refresh runnable shows them only when no games at all are
    	// loaded.
    	firstGameHint_YourMoves.setVisibility(View.GONE);
    	firstGameHint_TheirMoves.setVisibility(View.GONE);
    	firstGameHint_Finished.setVisibility(View.GONE);
    	
    	refreshingallgamesview_YourMoves = findViewById(R.id.refreshingallgamesview_YourMoves);
    	refreshingallgamesview_TheirMoves = findViewById(R.id.refreshingallgamesview_TheirMoves);
    	refreshingallgamesview_Finished = findViewById(R.id.refreshingallgamesview_Finished);
    	
    	// Each adapter gets its own empty list and is filled on refresh; the rules preference read
    	// above is set now so rows drawn before the first refresh use it.
    	yourMovesListAdapter = new GamesListAdapter(this, R.layout.gamerow, new ArrayList<Game>());
    	yourMovesListAdapter.CurrentRulesPreference = CurrentRulesPreference;
    	
    	final ListView yourMovesListView = (ListView) this.findViewById(R.id.listview_YourMoves);
    	yourMovesListView.setAdapter(yourMovesListAdapter);
    	// Opens the tapped game in GameView by its ID. The result comes back through
    	// onActivityResult, so the following resume reloads from storage without starting a server
    	// sync.
    	yourMovesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@SuppressWarnings("unchecked")
			@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Game chosenGame = (Game) parent.getItemAtPosition(position);
    			Intent intent = new Intent(ElsaViaStartup.this, GameView.class);
    			intent.putExtra("com.ElsaVia.Game", chosenGame.ID);
    			ElsaViaStartup.this.startActivityForResult(intent, GAME_CHANGE);
    		}
    	});
    	theirMovesListAdapter = new GamesListAdapterTheirMoves(this, R.layout.gamerow, new ArrayList<Game>());
    	theirMovesListAdapter.CurrentRulesPreference = CurrentRulesPreference;
    	
    	final ListView theirMovesListView = (ListView) this.findViewById(R.id.listview_TheirMoves);
    	theirMovesListView.setAdapter(theirMovesListAdapter);
    	// Same behaviour as the Your Move list: the chosen game's ID goes to GameView.
    	theirMovesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@SuppressWarnings("unchecked")
			@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Game chosenGame = (Game)parent.getItemAtPosition(position);
    			Intent intent = new Intent(ElsaViaStartup.this, GameView.class);
    			intent.putExtra("com.ElsaVia.Game", chosenGame.ID);
    			ElsaViaStartup.this.startActivityForResult(intent, GAME_CHANGE);
    		}
    	});
    	finishedListAdapter = new GamesListAdapterFinished(this, R.layout.gamerow, new ArrayList<Game>());
    	finishedListAdapter.CurrentRulesPreference = CurrentRulesPreference;
    	
    	final ListView finishedListView = (ListView) this.findViewById(R.id.listview_Finished);
    	finishedListView.setAdapter(finishedListAdapter);
    	// Finished games open in GameView the same way as the other two tabs.
    	finishedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@SuppressWarnings("unchecked")
			@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    			Game chosenGame = (Game)parent.getItemAtPosition(position);
    			Intent intent = new Intent(ElsaViaStartup.this, GameView.class);
    			intent.putExtra("com.ElsaVia.Game", chosenGame.ID);
    			ElsaViaStartup.this.startActivityForResult(intent, GAME_CHANGE);
    		}
    	});
    	
		// Both the statistics button and the rating icon open StatsView.
		ImageButton statisticsButton = (ImageButton)this.findViewById(R.id.statisticsButton);
		statisticsButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(ElsaViaStartup.this, StatsView.class);
				ElsaViaStartup.this.startActivityForResult(intent, SHOW_STATS);
			}
		});
		ImageView statsRatingIcon = (ImageView)this.findViewById(R.id.statsRatingIcon);
		statsRatingIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(ElsaViaStartup.this, StatsView.class);
				ElsaViaStartup.this.startActivityForResult(intent, SHOW_STATS);
			}
		});
    	
		// Kept so onKeyDown can move all three bars together.
		navigationBarYourMoves = this.findViewById(R.id.navigationBar_YourMoves);
		navigationBarTheirMoves = this.findViewById(R.id.navigationBar_TheirMoves);
		navigationBarFinished = this.findViewById(R.id.navigationBar_Finished);

		// Moves the view up 30 pixels over 600 ms and, with fill-after, leaves it there; the down
		// animation reverses it from -30 to 0. onKeyDown plays one or the other.
		menuSlideUpAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -30.0f);
		menuSlideUpAnimation.setDuration(600); 
		menuSlideUpAnimation.setFillAfter( true ); 
		menuSlideUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		menuSlideDownAnimation = new TranslateAnimation(0.0f, 0.0f, -30.0f, 0.0f);
		menuSlideDownAnimation.setDuration(600); 
		menuSlideDownAnimation.setFillAfter( true ); 
		menuSlideDownAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// The bars start lowered, so the first menu-key press plays the slide-up animation.
		menuIsDown = true;
		
		// Each tab has its own navigation bar with the same buttons, so each listener is set once
		// per bar. CreateNewGameView receives the count from GetUnansweredRandomGamesCount as
		// MaxRandomGamesDetected.
		this.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.addGameButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, CreateNewGameView.class);
				intent.putExtra("com.ElsaVia.MaxRandomGamesDetected", GetUnansweredRandomGamesCount());
				startActivityForResult(intent, ADD_GAME);
			}
		});
		this.findViewById(R.id.navigationBar_TheirMoves).findViewById(R.id.addGameButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, CreateNewGameView.class);
				intent.putExtra("com.ElsaVia.MaxRandomGamesDetected", GetUnansweredRandomGamesCount());
				startActivityForResult(intent, ADD_GAME);
			}
		});
		this.findViewById(R.id.navigationBar_Finished).findViewById(R.id.addGameButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, CreateNewGameView.class);
				intent.putExtra("com.ElsaVia.MaxRandomGamesDetected", GetUnansweredRandomGamesCount());
				startActivityForResult(intent, ADD_GAME);
			}
		});
		
		// The rating button on each bar opens StatsView, like the statistics button.
		this.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.yourRatingButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, StatsView.class);
				startActivityForResult(intent, SHOW_STATS);
			}
		});
		this.findViewById(R.id.navigationBar_TheirMoves).findViewById(R.id.yourRatingButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, StatsView.class);
				startActivityForResult(intent, SHOW_STATS);
			}
		});
		this.findViewById(R.id.navigationBar_Finished).findViewById(R.id.yourRatingButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, StatsView.class);
				startActivityForResult(intent, SHOW_STATS);
			}
		});
		
		// The leaderboard button on each of the three bars opens LeaderboardView.
		this.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.leaderboardButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, LeaderboardView.class);
				startActivityForResult(intent, SHOW_LEADERBOARD);
			}
		});
		this.findViewById(R.id.navigationBar_TheirMoves).findViewById(R.id.leaderboardButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, LeaderboardView.class);
				startActivityForResult(intent, SHOW_LEADERBOARD);
			}
		});
		this.findViewById(R.id.navigationBar_Finished).findViewById(R.id.leaderboardButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, LeaderboardView.class);
				startActivityForResult(intent, SHOW_LEADERBOARD);
			}
		});
		
		// The settings button on each bar opens SettingsView; a changed rules preference reaches
		// the adapters on the refresh after returning.
		this.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, SettingsView.class);
				ElsaViaStartup.this.startActivityForResult(intent, SHOW_SETTINGS);
			}
		});
		this.findViewById(R.id.navigationBar_TheirMoves).findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, SettingsView.class);
				ElsaViaStartup.this.startActivityForResult(intent, SHOW_SETTINGS);
			}
		});
		this.findViewById(R.id.navigationBar_Finished).findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ElsaViaStartup.this, SettingsView.class);
				ElsaViaStartup.this.startActivityForResult(intent, SHOW_SETTINGS);
			}
		});
		
		// Fills the static friends list before the first onResume, whose load can call
		// TryToAddSingleFriendUsername, which adds to this list.
		LoadAllFriendsUsernames(this);
        
        //Register the broadcast receiver to catch game list refresh updates...
		IntentFilter filter = new IntentFilter();
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_STARTED");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_STARTEDALL");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_ERROR");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");		
		this.registerReceiver(syncGamesReceiver, filter);
		
		// Starts registration only for a user with a non-empty name, push turned on and no
		// completed token registration. checkPlayServices is tested last, so its dialog or
		// finish() happens only when the other conditions already hold.
		if ((username != null) && 
		(username.length() > 0) && 
		(isPushEnabled == true) && 
		(isFCMTokenRegistrationComplete == false) && (checkPlayServices() == true)) {
			//Run the push registration service...
			Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
		}
    }

    /**
     * Returns true only when Play services reports SUCCESS. Otherwise it shows the library's
     * resolution dialog if the user can fix the problem, or finishes this activity if not, and
     * returns false in both cases.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("TilesByPost", "This device is not supported for play services.");
                finish();
            }
            return false;
        }
        return true;
    }
	
	@Override
	public void onStart()
	{
	   super.onStart();
	   // Hides the loading indicators on every start; a SYNCGAMES_STARTED broadcast shows them
	   // again.
	   HideGamesLoadingIndicators();	   
	   mainContext = getApplicationContext();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent clears the flag, so the resume that follows starts a server sync.
		resumeFromWithinApp = false;
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	//Returning from one of our own activities, so the next resume skips the server sync...
		
		super.onActivityResult(requestCode, resultCode, data);
		resumeFromWithinApp = true;
	}
	
	@Override
	protected void onResume() {
		// Reloads from storage and refreshes on every resume before deciding whether to sync; a
		// sync that starts here later reports back through syncGamesReceiver, which reloads again.
		LoadAllGamesFromStorage(getApplicationContext());
		// onResume runs on the UI thread, so runOnUiThread runs the refresh at once instead of
		// posting it.
		runOnUiThread(this.RefreshGamesListViewsRunnable);
		super.onResume();
		
		// The flag is cleared here, so only the one resume after a child activity skips the sync.
		if (resumeFromWithinApp == true) {
		   	resumeFromWithinApp = false;
		}
		else {
			//Check for game server updates since things might have changed while on a different app...
		   	startService(new Intent(this, SyncGames.class));
		} 
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(this.syncGamesReceiver);
		super.onDestroy();
	}
	
	/**
	 * Views and animations looked up in onCreate and used by onKeyDown, the refresh runnable and
	 * the receiver.
	 */
	View navigationBarYourMoves;
	View navigationBarTheirMoves;
	View navigationBarFinished;
	TranslateAnimation menuSlideUpAnimation;
	TranslateAnimation menuSlideDownAnimation;
	boolean menuIsDown;
	View loadingGames_YourMoves;
	View loadingGames_TheirMoves;
	View loadingGames_Finished;
	View firstGameHint_YourMoves;
	View firstGameHint_TheirMoves;
	View firstGameHint_Finished;
	View refreshingallgamesview_YourMoves;
	View refreshingallgamesview_TheirMoves;
	View refreshingallgamesview_Finished;
	TabHost.TabSpec yourMoveTabSpec;
	TabHost.TabSpec theirMoveTabSpec;
	TabHost.TabSpec finishedTabSpec;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The menu key moves all three navigation bars and hint views together between the raised
	    // and lowered positions, then flips menuIsDown. The key still goes to super so default
	    // handling runs.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	    	if (menuIsDown == true) {
	    		navigationBarYourMoves.startAnimation(menuSlideUpAnimation);
	    		firstGameHint_YourMoves.startAnimation(menuSlideUpAnimation);
	    		navigationBarTheirMoves.startAnimation(menuSlideUpAnimation);
	    		firstGameHint_TheirMoves.startAnimation(menuSlideUpAnimation);
	    		navigationBarFinished.startAnimation(menuSlideUpAnimation);
	    		firstGameHint_Finished.startAnimation(menuSlideUpAnimation);
	    	}
	    	else {
	    		navigationBarYourMoves.startAnimation(menuSlideDownAnimation);
	    		firstGameHint_YourMoves.startAnimation(menuSlideDownAnimation);
	    		navigationBarTheirMoves.startAnimation(menuSlideDownAnimation);
	    		firstGameHint_TheirMoves.startAnimation(menuSlideDownAnimation);
	    		navigationBarFinished.startAnimation(menuSlideDownAnimation);
	    		firstGameHint_Finished.startAnimation(menuSlideDownAnimation);
	    	}
	    	menuIsDown = !menuIsDown;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
    /**
     * Counts unfinished ranked games that pass the empty opponent-name test below, reading
     * allGames as loaded at the last resume or sync; it does not touch storage. The result goes to
     * CreateNewGameView.
     */
    private int GetUnansweredRandomGamesCount()
    {
		int count = 0;
		for (int i = 0; i < allGames.size(); i++)
		{
			Game game;
			game = allGames.get(i);
			if ((game.GameOver == false) &&
			(game.IsRanked == true) && 
			(game.GetOpponentName() == ""))
			{
			   count++;
			}
		}
		return count;
    }
    
    /**
     * Shows serverErrorMessage, set by the error broadcast, in a dialog whose Ok button only
     * closes it, after a 250 ms vibration.
     */
    private void DisplayServerErrorMessageBox(){
       AlertDialog.Builder builder = new AlertDialog.Builder(ElsaViaStartup.this);
       builder.setTitle("Notice from Checkers By Post");
       builder.setMessage(serverErrorMessage);
       builder.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
       	   @Override
       	   public void onClick(DialogInterface dialog, int which){
       	   }
       });
       
       Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	   v.vibrate(250);
       builder.show();
    }
    
    /**
     * Shows one game-over message. Its Ok handler takes the next queued message and calls this
     * method again, so three queued messages give three dialogs in turn, each opened only after
     * the previous one is dismissed, and each with a 250 ms vibration.
     */
    private void DisplayGameOverMessageBox(String gameOverMessage){
       AlertDialog.Builder builder = new AlertDialog.Builder(ElsaViaStartup.this);
       builder.setTitle("Game over!");
       builder.setMessage(gameOverMessage);
       builder.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
       	   @Override
       	   public void onClick(DialogInterface dialog, int which){
       		   if (gameOverDetectedMessages.size() > 0){
       			   //There's still at least one gameOver message to display, do that now...
       			   String nextGameOverMessage = gameOverDetectedMessages.remove(0);
       			   DisplayGameOverMessageBox(nextGameOverMessage);
       		   }
       	   }
       });
       Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	   v.vibrate(250);
       builder.show();
    }
    
    /**
     * Keeps one notification with ID 1 that shows how many online games are waiting for the
     * player; a count of 0 cancels it. On API 26 and later the channel is created first, and
     * creating an existing channel again does not duplicate it.
     */
    private void UpdateMovesWaitingNotification(int movesWaitingCount) {
    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	// Create a NotificationChannel
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("checkers_notification_channel", "Checkers Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Checkers By Post Notifications Channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }

    	// For example, 3 gives "3 moves waiting..."; 1 is replaced with the singular text. 0
    	// returns before anything is posted.
    	String movesMessage = String.format("%d moves waiting...", movesWaitingCount);
    	if (movesWaitingCount == 0) {
    		notificationManager.cancel(1);
    		return;
    	}
    	if (movesWaitingCount == 1){
    		movesMessage = "1 move waiting";
    	}
        // Tapping the notification opens this activity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, ElsaViaStartup.class), PendingIntent.FLAG_IMMUTABLE);
    	
        Notification.Builder builder = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? new Notification.Builder(this, "checkers_notification_channel") : new Notification.Builder(this);
        builder.setAutoCancel(false);
        builder.setTicker(this.getResources().getString(R.string.app_name) + ": " + movesMessage);
        builder.setContentTitle(this.getResources().getString(R.string.app_name));
        builder.setContentText(movesMessage);
        builder.setSmallIcon(R.drawable.pieceredking);
        builder.setContentIntent(pendingIntent);
        // Marked ongoing and kept after a tap; this method removes it only when the count reaches
        // 0, and setOnlyAlertOnce keeps later updates to ID 1 from alerting again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);  
    	notificationManager.notify(1, builder.build());    	
    }

    /**
     * Rebuilds the three adapters from allGames. Finished games go to Finished; local games, and
     * online games where it is the player's move, go to Your Move; all others go to Their Move.
     * Only the online games in Your Move add to movesWaitingCount, so a local game raises the tab
     * icon count but not the notification count.
     */
    private void RefreshGamesListViews()
    {
		finishedListAdapter.clear();
    	yourMovesListAdapter.clear();
    	theirMovesListAdapter.clear();
    	
    	Game currentGame;
    	int movesWaitingCount = 0;
    	
        for (int pos = 0; pos < allGames.size(); pos++) {
        	currentGame = allGames.get(pos);
        	if (currentGame.GameOver == true) {
	            finishedListAdapter.add(currentGame);
	        } else if ((currentGame.Type == GameType.Local)
	        		|| (currentGame.IsPlayersMove() == true)) {
	        	yourMovesListAdapter.add(currentGame);
	        	if (currentGame.Type == GameType.Online) {
	        		movesWaitingCount++;
	        	}
	        } else {
	        	theirMovesListAdapter.add(currentGame);
	        }
        }
        
        // Your Move is sorted oldest last move first, so the game that has waited longest is at
        // the top; Their Move and Finished are sorted newest first.
        yourMovesListAdapter.sort(new Comparator<Game>() {
			@Override
			public int compare(Game lhs, Game rhs) {
			   return lhs.LastMoveDate.compareTo(rhs.LastMoveDate);
			}
        });
        yourMovesListAdapter.notifyDataSetChanged();
        
        theirMovesListAdapter.sort(new Comparator<Game>() {
			@Override
			public int compare(Game lhs, Game rhs) {
			   return rhs.LastMoveDate.compareTo(lhs.LastMoveDate);
			}
        });
    	theirMovesListAdapter.notifyDataSetChanged();
    	
    	finishedListAdapter.sort(new Comparator<Game>() {
			@Override
			public int compare(Game lhs, Game rhs) {
			   return rhs.LastMoveDate.compareTo(lhs.LastMoveDate);
			}
        });
    	finishedListAdapter.notifyDataSetChanged();

        //Update the number of waiting moves on both the tab view and notification...
    	ImageView yourMoveImageView = (ImageView)getTabHost().getTabWidget().getChildTabViewAt(0).findViewById(android.R.id.icon);
        switch (yourMovesListAdapter.getCount()) {
        case 0:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove));
        	break;
        case 1:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_1));
        	break;
        case 2:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_2));
        	break;
        case 3:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_3));
        	break;
        case 4:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_4));
        	break;
        case 5:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_5));
        	break;
        case 6:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_6));
        	break;
        case 7:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_7));
        	break;
        case 8:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_8));
        	break;
        case 9:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_9));
        	break;
        default:
        	yourMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_yourmove_x));
        	break;
        }
        
        // Same scheme for Their Move, found at tab position 1.
        ImageView theirMoveImageView = (ImageView)getTabHost().getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.icon);
        switch (theirMovesListAdapter.getCount()) {
        case 0:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove));
        	break;
        case 1:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_1));
        	break;
        case 2:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_2));
        	break;
        case 3:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_3));
        	break;
        case 4:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_4));
        	break;
        case 5:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_5));
        	break;
        case 6:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_6));
        	break;
        case 7:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_7));
        	break;
        case 8:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_8));
        	break;
        case 9:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_9));
        	break;
        default:
        	theirMoveImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_tab_theirmove_x));
        	break;
        }
        
    	// Stats are read from settings on every refresh, and parseInt throws on any value that is
    	// not a number. The rules preference is read again so a change made in SettingsView
    	// reaches all three adapters.
    	SettingsDatabase SettingsDB = new SettingsDatabase(ElsaViaStartup.this);
    	SettingsDB.open();
       	String username = SettingsDB.getSetting("username");
       	int wins = Integer.parseInt(SettingsDB.getSetting("wins"));
       	int draws = Integer.parseInt(SettingsDB.getSetting("draws"));
       	int losses = Integer.parseInt(SettingsDB.getSetting("losses"));
       	int ranking = Integer.parseInt(SettingsDB.getSetting("ranking"));
    	boolean isPushEnabled = Integer.parseInt(SettingsDB.getSetting("ispushenabled")) == 1;
    	int CurrentRulesPreference = Integer.parseInt(SettingsDB.getSetting("rulespreference"));
    	SettingsDB.close();
    	
    	TextView txtUsername = (TextView)this.findViewById(R.id.statisticsUsername);
    	txtUsername.setText(username);
		
    	TextView txtWins = (TextView)this.findViewById(R.id.statisticsWinsTextView);
		txtWins.setText(String.format("Wins: %s", wins));
		TextView txtDraws = (TextView)this.findViewById(R.id.statisticsDrawsTextView);
		txtDraws.setText(String.format("Draws: %s", draws));
		TextView txtLosses = (TextView)this.findViewById(R.id.statisticsLossesTextView);
		txtLosses.setText(String.format("Losses: %s", losses));
		TextView txtRank = (TextView)this.findViewById(R.id.statisticsRatingTextView);
		txtRank.setText(String.format("Rating: %s", ranking));

		yourMovesListAdapter.CurrentRulesPreference = CurrentRulesPreference;
    	theirMovesListAdapter.CurrentRulesPreference = CurrentRulesPreference;
    	finishedListAdapter.CurrentRulesPreference = CurrentRulesPreference;
		
    	// With push off, the notification is neither updated nor cancelled.
    	if (isPushEnabled) {
    		UpdateMovesWaitingNotification(movesWaitingCount);
    	}
    }

	boolean InternetErrorDetected;
	/**
	 * Text from the last error broadcast, shown by DisplayServerErrorMessageBox.
	 */
	String serverErrorMessage;
    
    /**
     * Called for SYNCGAMES_STARTED.
     */
    private void ShowGamesLoadingIndicators() {
    	loadingGames_YourMoves.setVisibility(View.VISIBLE);
    	loadingGames_TheirMoves.setVisibility(View.VISIBLE);
    	loadingGames_Finished.setVisibility(View.VISIBLE);
    }
    
    /**
     * Called at the end of every refresh, on a sync error and on every start.
     */
    private void HideGamesLoadingIndicators() {
    	loadingGames_YourMoves.setVisibility(View.GONE);
    	loadingGames_TheirMoves.setVisibility(View.GONE);
    	loadingGames_Finished.setVisibility(View.GONE);    	
    }
    
    /**
     * Runs on the UI thread. A pending server error takes priority: the dialog is shown and the
     * lists are left as they are. Otherwise at most one game-over dialog opens here, with the rest
     * following from its Ok button, and then the lists, hints and indicators are updated.
     */
    private Runnable RefreshGamesListViewsRunnable = new Runnable() {
        public void run() {
        	if (serverErrorMessageDetected == true) {
        		DisplayServerErrorMessageBox();
        		HideGamesLoadingIndicators();
        		return;
        	}
        	if (gameOverDetectedMessages.size() > 0) {
        		String nextGameOverMessage = gameOverDetectedMessages.remove(0);
        		DisplayGameOverMessageBox(nextGameOverMessage);
            }
        	RefreshGamesListViews();
            // Hints show on all three tabs only when no game at all was loaded.
            if (allGames.size() == 0) {
            	firstGameHint_YourMoves.setVisibility(View.VISIBLE);
            	firstGameHint_TheirMoves.setVisibility(View.VISIBLE);
            	firstGameHint_Finished.setVisibility(View.VISIBLE);
            } else {
            	firstGameHint_YourMoves.setVisibility(View.GONE);
            	firstGameHint_TheirMoves.setVisibility(View.GONE);
            	firstGameHint_Finished.setVisibility(View.GONE);
            }
            HideGamesLoadingIndicators();
        }
    };
    
    /**
     * Rebuilds allGames and localHandoffGameIDs from every private file whose name starts with
     * "game"; a file that fails to load gives null and is skipped. Finished games are collected
     * separately and trimmed to MaxGameOverGamesStoredOnPhone before they are appended. Any
     * exception is logged, and the lists keep whatever was filled before it.
     */
    public void LoadAllGamesFromStorage(Context c) {
    	if (mainContext == null) {mainContext = c;}
    	localHandoffGameIDs.clear();
    	allGames.clear();
    	try {
			String[] files = mainContext.fileList();
			ArrayList<Game> gamesToDelete = new ArrayList<Game>();
			for (int pos = 0; pos < files.length; pos++) {
				String file = files[pos];
				if (file.startsWith("game")) {
					Game game = LoadGameFromStorage(this, file);
					if (game != null) {
						if (game.GameOver == true) {
							gamesToDelete.add(game);
						}
						else
						{
							allGames.add(game);
						}
					}
					// Records every negative ID found, finished or not, so the Create methods do
					// not reuse an ID that already has a file.
					if (game != null && game.ID < 0) {localHandoffGameIDs.add(game.ID);}
				}
			}
			// A finished online game that is unranked and not rejected adds its opponent to the
			// friends list; a name already in the list is ignored.
			for (Game gameToDelete : gamesToDelete) {
				if ((gameToDelete.IsRanked == false) && (gameToDelete.Rejected == false) &&  (gameToDelete.Type == GameType.Online)) {TryToAddSingleFriendUsername(gameToDelete.GetOpponentName(), mainContext);}
			}
			//If there are too many finished games, delete the oversupply starting with the oldest...
			if (gamesToDelete.size() > MaxGameOverGamesStoredOnPhone) {
				Collections.sort(gamesToDelete, new GameOverComparer());
           		while (gamesToDelete.size() > MaxGameOverGamesStoredOnPhone) {
           			Game gameToDelete = gamesToDelete.get(gamesToDelete.size() - 1);
           			// The game's result is written to the deleted-entries file before its file is
           			// removed, so ranked stats for it are kept.
           			ElsaViaStartup.AddDeletedGameEntryToFile(this, gameToDelete);

        			DeleteAGame(mainContext, gameToDelete);
               		gamesToDelete.remove(gamesToDelete.size() - 1);
           		}
           	}
           	// Finished games left after trimming go after the unfinished ones.
           	for (Game game : gamesToDelete) {allGames.add(game);}
		 } catch (Exception e) {
		 	Log.e("ElsaVia", e.toString());
		 }
    }

    /**
     * Removes a game's file, named as in SaveGameToStorage (game12 for ID 12, gamea3 for ID -3),
     * drops a negative ID from localHandoffGameIDs, and deletes the game's notes file if one
     * exists. Errors are logged, and the lock is released after the try.
     */
    public static void DeleteAGame(Context c, Game game) {
    	if (mainContext == null) {mainContext = c;}
    	String filename = "";
    	lock.lock();
    	try {
    		StringBuilder filenameBuilder = new StringBuilder();
    		filenameBuilder.append("game");
    		if (game.ID < 0) {
    			filenameBuilder.append("a");
    			filenameBuilder.append(Math.abs(game.ID));
    		}
    		else {
    			filenameBuilder.append(game.ID);
    		}
			filename = filenameBuilder.toString();
   			mainContext.deleteFile(filename);
   			if (game.ID < 0) {
   				if (localHandoffGameIDs.contains(game.ID)) {
   					// The cast makes this remove(Object) instead of remove(int index); without it,
   					// ID -3 would be used as a list position.
   					localHandoffGameIDs.remove((Integer)game.ID);
   				}
   			}
    		// The notes file name comes from NotesView for the same game ID.
    		String notesFilename = NotesView.GetFileName(game.ID);
    		File notesFile = mainContext.getFileStreamPath(notesFilename);
    		if (notesFile.exists()) {
    			mainContext.deleteFile(notesFilename);
    		}
		} catch (Exception e) {
			Log.e("ElsaVia", e.toString());
		}
    	lock.unlock();
    }
    
    /**
     * Adds one line per finished computer game to the stats file for its skill level; any level
     * other than Easy, Medium or Hard uses the Pro file. Games against people return at once, and
     * write errors are ignored.
     */
    public static void RememberGameStatVsComputer(Context c, Game game) {
    	if (mainContext == null) {mainContext = c;}
    	
    	if (game.IsVsComputer == false) {return;}
    	
    	String gameStatsVsComputerFilename = HeadToHeadView.GameStatsVsComputerEasy;
    	switch (game.ComputerSkill) {
    	case Easy: gameStatsVsComputerFilename = HeadToHeadView.GameStatsVsComputerEasy; break;
    	case Medium: gameStatsVsComputerFilename = HeadToHeadView.GameStatsVsComputerMedium; break;
    	case Hard: gameStatsVsComputerFilename = HeadToHeadView.GameStatsVsComputerHard; break;
    	default: gameStatsVsComputerFilename = HeadToHeadView.GameStatsVsComputerPro; break;
    	}
    	
    	try {
    		FileOutputStream fos = mainContext.openFileOutput(gameStatsVsComputerFilename, Context.MODE_APPEND);
    		StringBuilder builder = new StringBuilder();
    		// Line format is year-month-day-hour-minute-second, then a space and the result.
    		// getYear counts from 1900 and getMonth from 0, hence the +1900 and +1, and no field
    		// is zero-padded.
    		builder.append(game.LastMoveDate.getYear() + 1900).append("-").append(game.LastMoveDate.getMonth() + 1).append("-").append(game.LastMoveDate.getDate()).append("-").append(game.LastMoveDate.getHours()).append("-").append(game.LastMoveDate.getMinutes()).append("-").append(game.LastMoveDate.getSeconds()).append(" ");
    		Move move = game.GetLastMove();
    		if (move != null)
    		{
    			// A stalemate is logged as Stalemate and a resigning last move as Loss. Otherwise
    			// the side that made the last move counts as the winner: with the player on black
    			// (PlayerIsWhite false), a last move with IsBlack true is a Win. With no last
    			// move, the line holds only the date.
    			if (move.Stalemate == true) {
    				builder.append("Stalemate");
    			}
    			else if (move.Resign == true) {
    				builder.append("Loss");
    			}
    			else if (move.IsBlack == game.PlayerIsWhite) {
    				builder.append("Loss");
    			}
    			else {
    				builder.append("Win");
    			}
    		}
    		builder.append("\n");
    		BufferedOutputStream bos = new BufferedOutputStream(fos);
    		bos.write(builder.toString().getBytes());
    		bos.close();
    		fos.close();
    	}
    	catch (Exception e) {
    		
    	}
    }	        
    	        
    /**
     * Replaces the game's file with game.toString() while holding the shared lock, since
     * MODE_PRIVATE truncates it; LoadGameFromStorage reads this text back. Negative IDs get an "a"
     * before their absolute value, so -2 becomes gamea2 and cannot collide with a positive ID's
     * file.
     */
    public static void SaveGameToStorage(Context c, Game game)
    {
    	if (mainContext == null) {mainContext = c;}
    	lock.lock();
    	try {
    		StringBuilder filenameBuilder = new StringBuilder();
    		filenameBuilder.append("game");
    		if (game.ID < 0) {
    			filenameBuilder.append("a");
    			filenameBuilder.append(Math.abs(game.ID));
    		}
    		else {
    			filenameBuilder.append(game.ID);
    		}
    		String filename = filenameBuilder.toString();
    		FileOutputStream fos = mainContext.openFileOutput(filename, Context.MODE_PRIVATE);
	    	BufferedOutputStream bos = new BufferedOutputStream(fos);
	    	bos.write(game.toString().getBytes());
	    	bos.close();
	    	fos.close();
    	}
    	catch (FileNotFoundException e)
    	{
    		Log.e("ElsaVia", e.toString());
    	} catch (IOException e) {
    		Log.e("ElsaVia", e.toString());
		} catch (Exception e) {
			Log.e("ElsaVia", e.toString());
		}
    	lock.unlock();
    }
    
    /**
     * Counts from the files rather than from allGames, using the same rule as the notification:
     * unfinished online games where it is the player's move. The lock is held for the whole scan.
     */
    public static int GetCurrentMovesCount(Context c) {
    	if (mainContext == null) {mainContext = c;}
    	int movesCount = 0;
    	lock.lock();
    	try {
			String[] files = mainContext.fileList();
			for (int pos = 0; pos < files.length; pos++) {
				String file = files[pos];
				if (file.startsWith("game")) {
					Game game = LoadGameFromStorage(mainContext, file);
					if (game != null) { 
						if (game.GameOver == false) {
							if (game.Type == GameType.Online) {
								if (game.IsPlayersMove() == true) {
									movesCount++;
								}
							}
						}
					}
				}
			}
		 } catch (Exception e) {
		 	Log.e("ElsaVia", e.toString());
		 }
    	lock.unlock();
    	return movesCount;
    }

    /**
     * Picks the highest unused negative ID by counting down from -1, so with -1 and -2 taken it
     * returns -3. The list holds IDs from the last LoadAllGamesFromStorage plus any games created
     * since.
     */
    public static int CreateHandoffGame(Context c, int rules) {
    	if (mainContext == null) {mainContext = c;}
    	
    	//Find the first available game ID less than 0...
		int IDcandidate = -1;
		while (localHandoffGameIDs.contains(IDcandidate) == true) {
			IDcandidate--;
		}
		
		// Builds the timestamp from the GMT clock fields down to the minute. Time.month is 0-based
		// like Date's, and the year needs the 1900 offset; seconds and milliseconds stay as new
		// Date() set them.
		Time timer = new Time(); timer.setToNow(); timer.switchTimezone("GMT");
		Date datetime = new Date();
		datetime.setYear(timer.year - 1900);
		datetime.setMonth(timer.month);
		datetime.setDate(timer.monthDay);
		datetime.setHours(timer.hour);
		datetime.setMinutes(timer.minute);
    	
    	Game newHandoffGame = new Game();
		newHandoffGame.ID = IDcandidate;
		newHandoffGame.Type = GameType.Local;
		newHandoffGame.Rules = rules;
		newHandoffGame.BlackPlayer = "Player 1";
		newHandoffGame.WhitePlayer = "Player 2";
		newHandoffGame.PlayerIsWhite = false; //Player 1 plays black...
		// Unranked, so GetUnansweredRandomGamesCount never counts it and AddDeletedGameEntryToFile
		// returns without recording it.
		newHandoffGame.IsRanked = false;
		newHandoffGame.FirstMoveDate = datetime; 
		newHandoffGame.LastMoveDate = datetime;
		newHandoffGame.GameWasAccepted = true;
		newHandoffGame.IsVsComputer = false;
		
		//Save the game to storage...
		SaveGameToStorage(mainContext, newHandoffGame);
		// The ID is recorded after the save, so a second creation in the same run picks the next
		// one down.
		localHandoffGameIDs.add(IDcandidate);
		
		return newHandoffGame.ID;
    }
    
    /**
     * Uses the same ID choice, timestamp and save as CreateHandoffGame, with the player on black
     * against a computer opponent named after the skill level.
     */
    public static int CreateVsComputerGame(Context c, int rules, ComputerSkillLevel computerSkillLevel) {
    	if (mainContext == null) {mainContext = c;}
    	
    	//Find the first available game ID less than 0...
		int IDcandidate = -1;
		while (localHandoffGameIDs.contains(IDcandidate) == true) {
			IDcandidate--;
		}
		
		Time timer = new Time(); timer.setToNow(); timer.switchTimezone("GMT");
		Date datetime = new Date();
		datetime.setYear(timer.year - 1900);
		datetime.setMonth(timer.month);
		datetime.setDate(timer.monthDay);
		datetime.setHours(timer.hour);
		datetime.setMinutes(timer.minute);
		
		String computerPlayerName = "";
        // If the level matches none of the four cases, the name stays empty.
        switch (computerSkillLevel)
        {
        case Easy: computerPlayerName = "Computer (Easy)"; break;
        case Medium: computerPlayerName = "Computer (Medium)"; break;
        case Hard: computerPlayerName = "Computer (Hard)"; break;
        case Pro: computerPlayerName = "Computer (Pro)"; break;
        }
    	
    	Game newVsComputerGame = new Game();
		newVsComputerGame.ID = IDcandidate;
		newVsComputerGame.Type = GameType.Local;
		newVsComputerGame.Rules = rules;
		newVsComputerGame.BlackPlayer = "You";
		newVsComputerGame.WhitePlayer = computerPlayerName;
		newVsComputerGame.PlayerIsWhite = false; //You play as black...
		newVsComputerGame.IsRanked = false;
		newVsComputerGame.FirstMoveDate = datetime; 
		newVsComputerGame.LastMoveDate = datetime;
		newVsComputerGame.GameWasAccepted = true;
		newVsComputerGame.IsVsComputer = true;
		newVsComputerGame.ComputerSkill = computerSkillLevel;
		
		//Save the game to storage...
		SaveGameToStorage(mainContext, newVsComputerGame);
		localHandoffGameIDs.add(IDcandidate);
		
		return newVsComputerGame.ID;
    }
    
    /**
     * Reads a game file in sections: the field line, a skipped header, one move per line up to
     * ENDMOVES, another skipped header, then one '&'-separated message per line up to ENDMESSAGES.
     * It does not take the shared lock.
     */
    public static Game LoadGameFromStorage(Context c, String filename)
    {
    	if (mainContext == null) {mainContext = c;}
    	try {
	    	FileInputStream fis = mainContext.openFileInput(filename);
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
	    	String currentLine;
	    	// The first line holds the comma-separated game fields; a missing or unparsable line
	    	// makes the load return null.
	    	Game game = Game.GenerateGameFromValues((reader.readLine()).split(","));
	    	if (game == null)
	    	{
	    		// Thrown as an Error so the combined catch below turns it into a null return, with
	    		// the file name logged.
	    		throw new Error("Failed to generate the game from values.");
	    	}
	    	reader.readLine(); //Skip the header line before the moves...
	    	currentLine = reader.readLine();
	    	boolean isBlack = false;
	    	// The reader must find an ENDMOVES line; a truncated file returns null from readLine
	    	// and the load returns null.
	    	while(currentLine.compareToIgnoreCase("ENDMOVES") != 0)
	    	{
	    		// The line order sets the colour: the first move line gets isBlack false, the
	    		// second true, and so on in turn.
	    		game.AllMoves.add(new Move(currentLine, isBlack));
	    		currentLine = reader.readLine();
	    		isBlack = !isBlack;
	    	}
	    	reader.readLine(); //Skip the header line before the messages...
	    	currentLine = reader.readLine();
	    	while(currentLine.compareToIgnoreCase("ENDMESSAGES") != 0)
	    	{
	    		game.Messages.add(Message.GenerateMessageFromValues(currentLine.split("&")));
	    		currentLine = reader.readLine();
	    	}
	    	reader.close();
			fis.close();
			return game;
    	}
    	catch (FileNotFoundException e)
    	{
    		Log.e("ElsaVia", e.toString());
    		// Every failure gives null, which callers skip.
    		return null;
    	} catch (IOException e) {
    		Log.e("ElsaVia", e.toString());
    		return null;
		} catch (RuntimeException | Error e) {
			Log.e("ElsaVia", "Failed to read " + filename + ": " + e.toString());
			return null;
		}
    }

	/**
	 * Holds one '@'-separated StatsEntry per line for ranked games removed from the phone.
	 */
	private static String DeletedGameEntriesFile = "deletedGameEntries";
	
    public static void AddDeletedGameEntryToFile(Context c, Game deletedGame) {
    	// Only ranked games that were not rejected are recorded.
    	if ((deletedGame.IsRanked == false) || (deletedGame.Rejected == true)) {return;}
		
    	// Reads the existing entries, adds this game's result, sorts them by game ID and drops
    	// repeated IDs, then rewrites the whole file. With no last move nothing is added, but the
    	// file is still rewritten with the entries that were read.
    	ArrayList<StatsEntry> deletedGameEntries = GetDeletedGameEntries(c);
    	Move lastMove = deletedGame.GetLastMove();
    	if (lastMove != null) {
			String result = "Win";
			// A resignation counts as a Loss when the resigning side is the player's colour, and
			// otherwise as a Win; an accepted draw or a stalemate is a Draw; otherwise the last
			// mover wins, so with the player on white a last move with IsBlack true is a Loss.
			if (lastMove.Resign) {
			   if (lastMove.IsBlack != deletedGame.PlayerIsWhite) {
				   result = "Loss";
			   }
			   else {
				   result = "Win";
			   }
			
			} else if (lastMove.DrawAccepted || lastMove.Stalemate) {
				result = "Draw";
			} else if (lastMove.IsBlack == deletedGame.PlayerIsWhite) {
				result = "Loss";
			} else {
				result = "Win";
			}
			deletedGameEntries.add(new StatsEntry(deletedGame.ID, deletedGame.LastMoveDate, deletedGame.GetOpponentName(), result, deletedGame.PlayerRank));
    					
			if (deletedGameEntries.size() > 1) {
				Collections.sort(deletedGameEntries, new Comparator<StatsEntry>(){
				    @Override
				    public int compare(StatsEntry lhs, StatsEntry rhs)
				    {
				        // Sorts by ascending ID so equal IDs sit next to each other; the pass
				        // below compares each entry with the last one kept and removes repeats,
				        // keeping the first of each run, so IDs 4,7,7,9 become 4,7,9.
				        return lhs.GameID > rhs.GameID ? 1 : (lhs.GameID == rhs.GameID) ? 0 : -1;
				    }
				});

				StatsEntry lastEntry = deletedGameEntries.get(0);
				StatsEntry thisEntry = null;
				for (int pos = 1; pos < deletedGameEntries.size(); pos++) {
					thisEntry = deletedGameEntries.get(pos);
					if (thisEntry.GameID == lastEntry.GameID) {
						deletedGameEntries.remove(pos);
						// Steps back after the removal so the entry that moved into this position
						// is checked next.
						pos--;
					} else { lastEntry = thisEntry; }
				}
			}
    	}
		try {
    		// MODE_PRIVATE replaces the old file, so the full list is written back each time.
    		FileOutputStream fos = mainInstance.openFileOutput(DeletedGameEntriesFile, Context.MODE_PRIVATE);
	    	BufferedOutputStream bos = new BufferedOutputStream(fos);
	    	for(StatsEntry entry : deletedGameEntries) {
	    		bos.write((entry.toString() + "\n").getBytes());
	    	}
	    	bos.close();
	    	fos.close();
	    }
    	catch (FileNotFoundException e)
    	{
    		Log.e("ElsaVia", e.toString());
    	} catch (IOException e) {
    		Log.e("ElsaVia", e.toString());
		} catch (Exception e) {
			Log.e("ElsaVia", e.toString());
		}
    }

    /**
     * Parses each line as ID@epoch-millis@opponent@result@rank until the end of the file or an
     * empty line. Any failure, including a missing file or a bad line, stops reading and returns
     * what was parsed so far, possibly nothing.
     */
    public static ArrayList<StatsEntry> GetDeletedGameEntries(Context c) {
		ArrayList<StatsEntry> deletedGameEntries = new ArrayList<StatsEntry>();
		StatsEntry currentEntry;
		try {
	    	FileInputStream fis = c.openFileInput(DeletedGameEntriesFile);
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
	    	String currentLine;
	    	currentLine = reader.readLine();
	    	while((currentLine != null) && (currentLine.length() != 0))
	    	{
				String[] values = currentLine.split("@");
				int gameID = Integer.parseInt(values[0]);
				Date lastMoveDate = new Date();
				lastMoveDate.setTime(Long.parseLong(values[1]));
	    		String playerName = values[2];
	    		String result = values[3];
	    		int playerRank =  Integer.parseInt(values[4]);
		        currentEntry = new StatsEntry(gameID, lastMoveDate, playerName, result, playerRank);
		        deletedGameEntries.add(currentEntry);	    		
	    		currentLine = reader.readLine();
	    	}
	    	reader.close();
	    }
	    catch (Exception e) {}
		return deletedGameEntries;
    }
    
    /**
     * One username per line; the list is static and shared by all callers.
     */
    private static String FriendsUsernamesFile = "friendsUsernames";	
    public static ArrayList<String> FriendsUsernamesList;

    /**
     * Replaces the list with the file's non-empty lines, skipping duplicates, and sorts it in
     * case-sensitive String order. A missing or unreadable file leaves the list empty or partly
     * filled.
     */
    private static void LoadAllFriendsUsernames(Context c)
    {
		FriendsUsernamesList = new  ArrayList<String>();
		try {
	    	FileInputStream fis = c.openFileInput(FriendsUsernamesFile);
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
	    	String currentLine;
	    	currentLine = reader.readLine();
	    	while (currentLine != null)
	    	{
	    		if ((FriendsUsernamesList.contains(currentLine) == false) && (currentLine.length() > 0)) {
	    		   FriendsUsernamesList.add(currentLine);	
	    		}
	    		currentLine = reader.readLine();
	    	}
	    	reader.close();
	    }
	    catch (Exception e) {}
		
		Collections.sort(FriendsUsernamesList);
    }

    public static void TryToAddSingleFriendUsername(String opponentUsername, Context c) {
    	// A name already in the list returns at once without writing. The list must already exist,
    	// which LoadAllFriendsUsernames in onCreate ensures.
    	if (FriendsUsernamesList.contains(opponentUsername) == true) {return;}
   	 	FriendsUsernamesList.add(opponentUsername);
	    try {
	    	FileOutputStream fos = mainInstance.openFileOutput(FriendsUsernamesFile, Context.MODE_PRIVATE);
	    	BufferedOutputStream bos = new BufferedOutputStream(fos);
	    	// The whole file is rewritten from the list with the new name last; it is sorted in
	    	// memory only after the write, and the next load sorts it again.
	    	for(String username : FriendsUsernamesList) {
	    		bos.write((username.toString() + "\n").getBytes());
	    	}
	    	bos.close();
	    	fos.close();
	    }
	    catch (FileNotFoundException e)
	    {
	    	Log.e("ElsaVia", e.toString());
	    } catch (IOException e) {
	    	Log.e("ElsaVia", e.toString());
		} catch (Exception e) {
			Log.e("ElsaVia", e.toString());
		}    	
        Collections.sort(FriendsUsernamesList);
    }
    
    /**
     * Upper limit on finished games kept as files; LoadAllGamesFromStorage deletes any beyond it.
     */
    public static final int MaxGameOverGamesStoredOnPhone = 50;
    
    /**
     * Registered without a handler, so onReceive runs on the main thread and the runOnUiThread
     * calls inside run the refresh at once.
     */
    private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
   	{
   		@Override
   		public void onReceive(Context c, Intent i)
   		{
   			String action = i.getAction();
   			// Cleared for every broadcast, so only the refresh started by an error broadcast with
   			// a server message shows the error dialog.
   			serverErrorMessageDetected = false;
   			if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_STARTED"))
   			{
   				// STARTED only shows the small loading indicators; STARTEDALL shows the full
   				// refreshing views and hides the hints.
   				ShowGamesLoadingIndicators();
   			}
   			else if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_STARTEDALL"))
   			{
   				refreshingallgamesview_YourMoves.setVisibility(View.VISIBLE);

   				refreshingallgamesview_TheirMoves.setVisibility(View.VISIBLE);

   				refreshingallgamesview_Finished.setVisibility(View.VISIBLE);

   				firstGameHint_YourMoves.setVisibility(View.GONE);
   				firstGameHint_TheirMoves.setVisibility(View.GONE);
   				firstGameHint_Finished.setVisibility(View.GONE);
   			}
   			else if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_ERROR"))
   			{
   				HideGamesLoadingIndicators();
   				// A server message is shown in a dialog through the refresh runnable; a network
   				// error or any other error only shows a toast and leaves the lists unchanged.
   				Bundle extras = i.getExtras();
   				if (extras.containsKey(SyncGames.ERROR_MESSAGE))
   				{
   					serverErrorMessage = extras.getString(SyncGames.ERROR_MESSAGE);
   					serverErrorMessageDetected = true;
   					runOnUiThread(RefreshGamesListViewsRunnable);
   				}
   				else if (extras.containsKey(SyncGames.ERROR_NETWORK))
   				{
   					Toast.makeText(getApplicationContext(), "Oops.  We were unable to connect to the server. Please check your network connection and try restarting the app.", Toast.LENGTH_LONG).show();
   				}
   				else
   				{
   					Toast.makeText(getApplicationContext(), "Unable to refresh your games.  Please restart.", Toast.LENGTH_LONG).show();
   				}
   			}
   			else if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED"))
   			{
   				Bundle extras = i.getExtras();
   				if(extras.containsKey(SyncGames.SYNC_GAMEOVER_MESSAGES))
   				{
   					// Messages arrive joined by '@', so "A@B" queues two dialogs. The queue is
   					// cleared only when this key is present, and an empty string leaves it empty.
   					String gameOverDetected = extras.getString(SyncGames.SYNC_GAMEOVER_MESSAGES);
   					gameOverDetectedMessages.clear();
   					if (gameOverDetected.length() > 0) {
   						String[] gameOverMessages = gameOverDetected.split("@");
   						for (int pos = 0; pos < gameOverMessages.length; pos++) {
	   						gameOverDetectedMessages.add(gameOverMessages[pos]);
   						}
   					}
   				}
   				// Reloads and refreshes, then hides the refreshing views that STARTEDALL showed.
   				LoadAllGamesFromStorage(mainContext);   				
   				runOnUiThread(RefreshGamesListViewsRunnable);
   				refreshingallgamesview_YourMoves.setVisibility(View.GONE);
				refreshingallgamesview_TheirMoves.setVisibility(View.GONE);
				refreshingallgamesview_Finished.setVisibility(View.GONE);
   			}
   		}
   	};
}
