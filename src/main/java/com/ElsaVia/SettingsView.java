/*
 * Runs the settings screen. Stored preferences are read from SettingsDatabase once in onCreate and
 * shown through highlights, spinners and checkboxes, and each change is written back. Board and
 * piece choices are saved locally at once. The chat preference, push unregistration and account
 * deletion go to the server on background threads through GetUrl, and their outcome is posted to
 * the UI thread through Runnable fields. Push registration is handed to RegistrationIntentService,
 * and its outcome comes back as a broadcast caught by a receiver that is registered only between
 * onResume and onPause. The shared progress view is shown when a server change starts and hidden
 * by the runnable that reports the result.
 */
package com.ElsaVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.galvovio.RegistrationIntentService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class SettingsView extends Activity
{
	Spinner rulesPreferenceSpinner;
	Spinner chatPreferenceSpinner;
	
	/**
	 * Index of the chosen piece scheme. The values 0, 1 and 2 each pick one of the three piece
	 * layouts, and the value is stored as its decimal string under piececolorscheme.
	 */
	int currentPieceColors;
	/**
	 * Board name compared by UpdateSelectedBoardColor and UpdatePieceSelectorBoardColors. Only
	 * wood, blue, green, red and gray change what is displayed.
	 */
	String currentBoardColor;
	/**
	 * Chat value the background request sends. On failure it is reset from the database so the
	 * error runnable can put the spinner back to it.
	 */
	int desiredChatPreference;
	
	CheckBox pushEnabledCheckBox;
	CheckBox vibrateCheckBox;
	CheckBox playSoundOnNotificationCheckBox;
	
	ImageView settingsRedWhitePiecesBoard;
	ImageView settingsBlackRedPiecesBoard;
	ImageView settingsBlackWhitePiecesBoard;
	CheckBox flipPiecesForBlackCheckBox;
	/**
	 * Credentials read from the database and placed into every request URL. UnregisterForPush and
	 * deleteUserAccount reload them before starting their threads.
	 */
	String Username;
	String Password;
	Runnable asyncSubmitUnRegisterRunnable;
	/**
	 * Set by GetUrl on each call: true when the last request threw, false when a body was read.
	 */
	boolean InternetErrorDetected;
	/**
	 * Shared busy indicator. Every server path makes it visible first and relies on one of the
	 * Indicate runnables to hide it again.
	 */
	View updatingProgressView;
	LinearLayout settingsWoodBoardLayout;
	LinearLayout settingsBlueBoardLayout;
	LinearLayout settingsRedBoardLayout;
	LinearLayout settingsGreenBoardLayout;
	LinearLayout settingsGrayBoardLayout;
	LinearLayout settingsRedWhitePieces;
	LinearLayout settingsBlackRedPieces;
	LinearLayout settingsBlackWhitePieces;
	
    /**
     * Format arguments in order: username, password, then a millisecond timestamp that gives each
     * request a different URL.
     */
    static String SubmitUnRegisterRestFormat = "http://www.boardplay.example/" +
			"elsavia/methods/registerandroidpushchannel.php?user=%s&pass=%s&cache=%s";

    /**
     * Arguments in order: username, password, the chat value as an integer, then the timestamp.
     */
    static String ChangeChatSettingRestFormat = "http://www.boardplay.example/" +
			"elsavia/methods/setchatpreferences.php?user=%s&pass=%s&chat=%s&cache=%s";
    
	/**
	 * Request code passed to the Play services error dialog so its result can be told apart.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settingsview);

        updatingProgressView = findViewById(R.id.changingSettingProgressView);

        // All five board layouts and all three piece layouts must be looked up before
        // UpdateSelectedBoardColor and UpdateSelectedPieceColors run, because those methods touch
        // every one of them. Each click stores the choice before redrawing the highlight.
        settingsWoodBoardLayout = (LinearLayout)findViewById(R.id.settingsWoodBoardLayout);
        settingsWoodBoardLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentBoardColor = "wood";
	        	SaveNewBoardColor();
	    		UpdateSelectedBoardColor();
            }
        });
        
        settingsBlueBoardLayout = (LinearLayout)findViewById(R.id.settingsBlueBoardLayout);
        settingsBlueBoardLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentBoardColor = "blue";
	        	SaveNewBoardColor();
	    		UpdateSelectedBoardColor();
            }
        });
        
        settingsGreenBoardLayout = (LinearLayout)findViewById(R.id.settingsGreenBoardLayout);
        settingsGreenBoardLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentBoardColor = "green";
	        	SaveNewBoardColor();
	    		UpdateSelectedBoardColor();
            }
        });
        
        settingsRedBoardLayout = (LinearLayout)findViewById(R.id.settingsRedBoardLayout);
        settingsRedBoardLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentBoardColor = "red";
	        	SaveNewBoardColor();
	    		UpdateSelectedBoardColor();
            }
        });
        
        settingsGrayBoardLayout = (LinearLayout)findViewById(R.id.settingsGrayBoardLayout);
        settingsGrayBoardLayout.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentBoardColor = "gray";
	        	SaveNewBoardColor();
	    		UpdateSelectedBoardColor();
            }
        });
        
        // The piece click handlers store 0, 1 or 2, the same indices that
        // UpdateSelectedPieceColors switches on.
        settingsRedWhitePieces = (LinearLayout)findViewById(R.id.settingsRedWhitePieces);
        settingsRedWhitePieces.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentPieceColors = 0;
	        	SaveNewPieceColors();
	    		UpdateSelectedPieceColors();
            }
        });
        
        settingsBlackRedPieces = (LinearLayout)findViewById(R.id.settingBlackRedPieces);
        settingsBlackRedPieces.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentPieceColors = 1;
	        	SaveNewPieceColors();
	    		UpdateSelectedPieceColors();
            }
        });
        
        settingsBlackWhitePieces = (LinearLayout)findViewById(R.id.settingsBlackWhitePieces);
        settingsBlackWhitePieces.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
	        	currentPieceColors = 2;
	        	SaveNewPieceColors();
	    		UpdateSelectedPieceColors();
            }
        });
        
        // These previews get their board image from UpdatePieceSelectorBoardColors, which runs at
        // the end of UpdateSelectedBoardColor, so they must be found before that call.
        settingsRedWhitePiecesBoard = (ImageView)findViewById(R.id.settingsRedWhitePiecesBoard);
        settingsBlackRedPiecesBoard = (ImageView)findViewById(R.id.settingsBlackRedPiecesBoard);
        settingsBlackWhitePiecesBoard = (ImageView)findViewById(R.id.settingsBlackWhitePiecesBoard);
        
		// Every preference is stored as a string. Numeric ones are parsed with Integer.parseInt,
		// so each key must hold a decimal integer or onCreate throws NumberFormatException. A flag
		// counts as on only when its stored value is 1.
		SettingsDatabase db;
		db = new SettingsDatabase(this);
		db.open();
		
		Username = db.getSetting("username");
		Password = db.getSetting("password"); 
		currentBoardColor = db.getSetting("boardcolor");
		currentPieceColors = Integer.parseInt(db.getSetting("piececolorscheme"));
		int rulesPreference = Integer.parseInt(db.getSetting("rulespreference"));
		int chatPreference = Integer.parseInt(db.getSetting("chatpreference"));
		boolean showPushEnabledCheckBox = Integer.parseInt(db.getSetting("ispushenabled")) == 1;
		boolean showVibrateCheckBox = Integer.parseInt(db.getSetting("vibrateonnotification")) == 1;
		boolean showPlaySoundOnNotificationCheckBox = 
				Integer.parseInt(db.getSetting("playsoundonnotification")) == 1;

		// The database is closed before any view is updated. Each later write opens its own
		// SettingsDatabase instance and closes it again.
		db.close();

		UpdateSelectedBoardColor();
		UpdateSelectedPieceColors();

		rulesPreferenceSpinner = (Spinner) findViewById(R.id.rulespreferencespinner);
		// Spinner positions are shifted by one from stored values. A stored -1 selects position 0
		// and a stored 0 selects position 1. The listener subtracts one again, so choosing
		// position 2 saves 1.
		rulesPreferenceSpinner.setSelection(rulesPreference + 1);
		rulesPreferenceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() 
		{
			public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) 
			{
				SetRulesPreferenceSetting(position - 1);
			}
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}
		});

		chatPreferenceSpinner = (Spinner) findViewById(R.id.chatpreferencespinner);
        // Chat positions map one to one onto stored values. Each selection starts a server request
        // rather than a local write.
        chatPreferenceSpinner.setSelection(chatPreference, false);
        chatPreferenceSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
		    public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id) 
		    {
	        	SetChatPreferenceSetting(position);
		    }
		    public void onNothingSelected(AdapterView<?> parent) 
		    {
		    }
		});

		
		pushEnabledCheckBox  = (CheckBox) findViewById(R.id.settingsViewPushEnabledCheckBox);
        pushEnabledCheckBox.setChecked(showPushEnabledCheckBox);
        pushEnabledCheckBox.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
        		// The checkbox has already toggled by the time the click arrives, so its new state
        		// says which way to go. The progress view stays up until a success or failure
        		// runnable hides it.
        		boolean pushEnabled = pushEnabledCheckBox.isChecked();
        		updatingProgressView.setVisibility(View.VISIBLE);
        		if(pushEnabled)
        		{
            		RegisterForPush();
        		}
        		else
        		{
        			UnregisterForPush();
        		}
            }
        });

		// From API 26 onward the two checkboxes are hidden and their stored flags are left
		// untouched. Only below API 26 are the checkboxes wired to write those flags.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
		    // Sound and vibration are managed through the system notification settings here.
		    playSoundOnNotificationCheckBox  = (CheckBox) findViewById(R.id.settingsViewPlaySoundOnNotificationCheckBox);
		    playSoundOnNotificationCheckBox.setVisibility(View.GONE);
	
		    vibrateCheckBox  = (CheckBox) findViewById(R.id.settingsViewVibrateOnNotificationCheckBox);
		    vibrateCheckBox.setVisibility(View.GONE);
	
		    Button manageChannelsButton = (Button) findViewById(R.id.settingsChangeNotificationSettingsButton);
		    manageChannelsButton.setVisibility(View.VISIBLE);
		    manageChannelsButton.setOnClickListener(new View.OnClickListener() 
		    {
		        public void onClick(View v) 
		        {
		            Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
	            		  .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
		            startActivity(intent);
		        }
		    });
		}
		else
		{
	        // Below API 26 each checkbox writes its flag to the database straight away, with no
	        // server call.
	        playSoundOnNotificationCheckBox  = (CheckBox) findViewById(R.id.settingsViewPlaySoundOnNotificationCheckBox);
	        playSoundOnNotificationCheckBox.setChecked(showPlaySoundOnNotificationCheckBox);
	        playSoundOnNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) 
	            {
	            	boolean playSoundEnabled = playSoundOnNotificationCheckBox.isChecked();
	        		SavePlaySoundOnNotificationSetting(playSoundEnabled);
	            }
	        });
	        
	        vibrateCheckBox  = (CheckBox) findViewById(R.id.settingsViewVibrateOnNotificationCheckBox);
	        vibrateCheckBox.setChecked(showVibrateCheckBox);
	        vibrateCheckBox.setOnClickListener(new View.OnClickListener() 
	        {
	            public void onClick(View v) 
	            {
	            	boolean vibrateEnabled = vibrateCheckBox.isChecked();
	        		SaveVibrateSetting(vibrateEnabled);
	            }
	        });
		}
		
		Button rulesButton = (Button) findViewById(R.id.settingsRulesButton);
		rulesButton.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Intent rulesViewIntent = new Intent(SettingsView.this, RulesView.class);
				// The rules, contact and password screens are opened for a result, using request
				// codes defined in ElsaViaStartup.
				startActivityForResult(rulesViewIntent, ElsaViaStartup.SHOW_RULESVIEW);
			}
		});
		

		Button contactButton = (Button) findViewById(R.id.settingsContactButton);
		contactButton.setOnClickListener(new View.OnClickListener() 
		{
			 public void onClick(View v) 
			 {
				Intent contactViewIntent = new Intent(SettingsView.this, ContactView.class);
				startActivityForResult(contactViewIntent, ElsaViaStartup.SHOW_CONTACTVIEW);
			 }
		});
		
		Button changePasswordButton = (Button) findViewById(R.id.settingsChangePasswordButton);
		changePasswordButton.setOnClickListener(new View.OnClickListener() 
		{
			 public void onClick(View v) 
			 {
				Intent changePasswordViewIntent = new Intent(SettingsView.this, ChangePasswordView.class);
				startActivityForResult(changePasswordViewIntent, ElsaViaStartup.SHOW_CHANGEPASSWORDVIEW);
			 }
		});
		
		Button getMoreGamesBtn = (Button) findViewById(R.id.settingsGetMoreGamesByPostButton);
		getMoreGamesBtn.setOnClickListener(new View.OnClickListener() 
		{
			 public void onClick(View v) 
			 {
					// Opens the site in whichever app handles ACTION_VIEW for web links.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("http://www.boardplay.example"));
					startActivity(browserIntent);
			 }
		});
		
		Button deleteAccountButton = (Button) findViewById(R.id.settingsDeleteAccountButton);
		// Deletion goes ahead only after the user confirms in the dialog. Cancel just dismisses
		// it.
		deleteAccountButton.setOnClickListener(view ->
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingsView.this);
			builder.setTitle("Delete Account!");
			builder.setMessage("Are you sure you want to completely delete your Checkers By Post account?  " +
					"This action is permanent and can not be undone.");
			builder.setPositiveButton("Delete Account", (dialog, id) ->
			{
				deleteUserAccount();
			});
			builder.setNegativeButton("Cancel", (dialog, id) ->
			{
				// Intentionally left blank.
			});
			builder.show();
		});		
    }
    
	/**
	 * Writes the value as given. It receives the position minus one from the rules spinner
	 * listener, so the stored range starts at -1.
	 */
	private void SetRulesPreferenceSetting(int preference)
	{
        SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		db.putSetting("rulespreference", Integer.toString(preference));
		db.close();
	}


	
	/**
	 * Shows the progress view, records the wanted value in a field that the worker thread reads,
	 * and returns at once. The result is applied later by AsyncChangeChatSettingOnServer.
	 */
	private void SetChatPreferenceSetting(int chatPreference)
	{
		updatingProgressView.setVisibility(View.VISIBLE);
		this.desiredChatPreference = chatPreference;
		asyncChangeChatSettingOnServerRunnable = new Runnable()
		{
			public void run()
			{
				AsyncChangeChatSettingOnServer();
			}
		};

		Thread thread =  new Thread(null, asyncChangeChatSettingOnServerRunnable, "ChangeChatSettingBackground");
		thread.start();
	}
	
	Runnable asyncChangeChatSettingOnServerRunnable;
	
	/**
	 * Runs off the UI thread. A reply starting with <Success commits the value locally and hides
	 * the progress view. Any other reply, including the empty string GetUrl returns when the
	 * request throws, reloads the last stored value so the error runnable can reset the spinner to
	 * it.
	 */
	private void AsyncChangeChatSettingOnServer()
	{
        // The current time in milliseconds fills the cache argument, so repeated requests get
        // different URLs.
        long now = (new java.util.Date()).getTime();
        String chatSettingXmlResult = GetUrl(String.format(ChangeChatSettingRestFormat, Username, Password, this.desiredChatPreference, now));
        
        if (chatSettingXmlResult.startsWith("<Success"))
        {
    		SettingsDatabase db = new SettingsDatabase(this);
    		db.open();
    		db.putSetting("chatpreference", Integer.toString(this.desiredChatPreference));
    		db.close();
    		runOnUiThread(IndicateSettingChangeSuccess);
        }
        else
        {
    		SettingsDatabase db = new SettingsDatabase(this);
    		db.open();
    		this.desiredChatPreference = Integer.parseInt(db.getSetting("chatpreference"));
    		db.close();
    		runOnUiThread(IndicateChatSettingChangeError);
        }
	}
	
	
    /**
     * Stores the vibrate flag as 1 or 0, matching the == 1 test that onCreate uses when reading it
     * back.
     */
    private void SaveVibrateSetting(boolean enabled)
	{
	       SettingsDatabase db = new SettingsDatabase(this);
	        db.open();
	        if(enabled)
	        {
	        	db.putSetting("vibrateonnotification", "1");
	        }
	        else
	        {
	        	db.putSetting("vibrateonnotification", "0");
	        }
	        db.close();
	}

    /**
     * Uses the same 1 or 0 encoding, stored under playsoundonnotification.
     */
    private void SavePlaySoundOnNotificationSetting(boolean enabled)
	{
	       SettingsDatabase db = new SettingsDatabase(this);
	        db.open();
	        if(enabled)
	        {
	        	db.putSetting("playsoundonnotification", "1");
	        }
	        else
	        {
	        	db.putSetting("playsoundonnotification", "0");
	        }
	        db.close();
	    }

    /**
     * Only checks Play services and starts the registration service here. The ispushenabled flag
     * is written by IndicateRegisteredForPushSuccess when a REGISTRATION_COMPLETE broadcast
     * arrives.
     */
    private void RegisterForPush()
	{
		if (checkPlayServices()) 
		{
	        Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);	
		}
		else
		{
			// When the check fails, the checkbox is unticked and an error toast is shown.
			runOnUiThread(IndicateRegisteredForPushFailed);
		}
	}
	
    /**
     * Returns true only when Play services report SUCCESS. A resolvable problem shows the
     * library's dialog for fixing it, and an unresolvable one is logged and this activity is
     * finished. In both of those cases the caller gets false.
     */
    private boolean checkPlayServices() 
    {
    	GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) 
        {
            if (googleAPI.isUserResolvableError(result)) 
            {
            	googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else 
            {
                Log.i("ElsaVia", "This device is not supported for play services.");
                finish();
            }
            return false;
        }
        return true;
    }	
    
	/**
	 * Maps the two registration broadcasts onto the success and failure runnables and ignores any
	 * other action.
	 */
	private BroadcastReceiver registerForPushNotificationsReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			// The filter built in onResume admits only these two actions.
			switch(action)
			{
			case "REGISTRATION_COMPLETE":
				runOnUiThread(IndicateRegisteredForPushSuccess);
		        break;	
			case "REGISTRATION_FAILED":
				runOnUiThread(IndicateRegisteredForPushFailed);
				break;
			}
		}
	};
	
    @Override
    protected void onResume() 
    {
        super.onResume();
        // The receiver exists only while the screen is in the foreground. It is registered here
        // and removed in onPause, so a broadcast sent while the screen is paused is not handled by
        // this activity.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("REGISTRATION_COMPLETE");
        intentFilter.addAction("REGISTRATION_FAILED");
        registerReceiver(registerForPushNotificationsReceiver, intentFilter);
    }

    @Override
    protected void onPause() 
    {
        unregisterReceiver(registerForPushNotificationsReceiver);
        super.onPause();
    }
    
    /**
     * Reloads the credentials and sends the unregister request on a background thread. It then
     * cancels the notification with id 1 right away, before the server has answered.
     */
    private void UnregisterForPush()
    {
        SettingsDatabase db = new SettingsDatabase(this);
        db.open();
        
        Username = db.getSetting("username");
        Password = db.getSetting("password");
        db.close();
        
		asyncSubmitUnRegisterRunnable = new Runnable()
		{
			public void run()
			{
				AsyncSubmitUnRegister();
			}
		};
		
		Thread thread =  new Thread(null, asyncSubmitUnRegisterRunnable, "SubmitUnRegistrationBackground");
		thread.start();
		
		NotificationManager notification_manager = 
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification_manager.cancel(1);
    }
    
	/**
	 * On success ispushenabled becomes 0 and the progress view is hidden. On failure the checkbox
	 * is ticked again, because the user had just unticked it, and an error toast appears. Both UI
	 * updates go through runOnUiThread because this method runs on a worker thread.
	 */
	private void AsyncSubmitUnRegister()
	{
        long now = (new java.util.Date()).getTime();
		String submitUnRegisterXmlResult = GetUrl(String.format(SubmitUnRegisterRestFormat, 
        		Username, Password, now));
        
        if (submitUnRegisterXmlResult.startsWith("<Success"))
        {
    		SettingsDatabase db = new SettingsDatabase(this);
    		db.open();
    		db.putSetting("ispushenabled", "0");
    		db.close();
    		runOnUiThread(IndicateSettingChangeSuccess);
        }
        else
        {
        	runOnUiThread(() -> pushEnabledCheckBox.setChecked(true));
    		runOnUiThread(IndicateSettingChangeError);
        }
	}
	
	/**
	 * Fetches the URL and returns the whole body as a string, reading it into a growing buffer in
	 * 50-byte chunks. For example, a 120-byte reply is read as 50, 50 and 20 bytes before read
	 * returns -1. Any exception gives an empty string and sets InternetErrorDetected, so callers
	 * treat a network error as a failed reply.
	 */
	private String GetUrl(String url)
	{
		try 
	    {
			int BUFFER_SIZE = 50;
		    URL u = new URL(url);
		    InputStream is = u.openConnection().getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayOutputStream baf = new ByteArrayOutputStream();
		    int current = 0;
		    byte[] data = new byte[BUFFER_SIZE];
		    while((current = bis.read(data, 0, data.length)) != -1)
		    {
		        baf.write(data, 0, current);
		    }
		    bis.close();

		    InternetErrorDetected = false;
		    // toString decodes the collected bytes with the platform's default charset.
		    return baf.toString();
	    } 
	    catch (Exception e) 
	    {
	    	InternetErrorDetected = true;
	    }
		return "";
	}
	
	/**
	 * Stores the board name unchanged, and onCreate reads it back without parsing.
	 */
	private void SaveNewBoardColor()
	{
    	SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
		db.putSetting("boardcolor", currentBoardColor);
		db.close();
	}

	private void SaveNewPieceColors()
	{
    	SettingsDatabase db = new SettingsDatabase(this);
    	db.open();
		db.putSetting("piececolorscheme", Integer.toString(currentPieceColors));
		db.close();
	}
	
	/**
	 * Highlights the chosen board with the accent colour and clears the other four. A name outside
	 * the five known ones leaves all highlights as they were. The piece previews are then redrawn
	 * to match, so callers need only this one call.
	 */
	private void UpdateSelectedBoardColor()
	{
		if(currentBoardColor.compareTo("blue") == 0)
		{
			settingsWoodBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsBlueBoardLayout.setBackgroundResource(R.color.accent);
	    	settingsGreenBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsRedBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsGrayBoardLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		else if (currentBoardColor.compareTo("green") == 0)
		{
			settingsWoodBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsBlueBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsGreenBoardLayout.setBackgroundResource(R.color.accent);
	    	settingsRedBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsGrayBoardLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		else if (currentBoardColor.compareTo("red") == 0)
		{
			settingsWoodBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsBlueBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsGreenBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsRedBoardLayout.setBackgroundResource(R.color.accent);
			settingsGrayBoardLayout.setBackgroundColor(Color.TRANSPARENT);
		}
		else if (currentBoardColor.compareTo("gray") == 0)
		{
			settingsWoodBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsBlueBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsGreenBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsRedBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsGrayBoardLayout.setBackgroundResource(R.color.accent);
		}
		else if (currentBoardColor.compareTo("wood") == 0)
        {
			settingsWoodBoardLayout.setBackgroundResource(R.color.accent);
			settingsBlueBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsGreenBoardLayout.setBackgroundColor(Color.TRANSPARENT);
	    	settingsRedBoardLayout.setBackgroundColor(Color.TRANSPARENT);
			settingsGrayBoardLayout.setBackgroundColor(Color.TRANSPARENT);
        }
		UpdatePieceSelectorBoardColors();
	}
	
	/**
	 * Highlights one of the three piece layouts. A value outside 0 to 2 changes nothing.
	 */
	private void UpdateSelectedPieceColors()
	{
        switch(currentPieceColors)
        {
        case 0:
			settingsRedWhitePieces.setBackgroundResource(R.color.accent);
			settingsBlackRedPieces.setBackgroundColor(Color.TRANSPARENT);
			settingsBlackWhitePieces.setBackgroundColor(Color.TRANSPARENT);
        	break;
        case 1:
			settingsRedWhitePieces.setBackgroundColor(Color.TRANSPARENT);
			settingsBlackRedPieces.setBackgroundResource(R.color.accent);
			settingsBlackWhitePieces.setBackgroundColor(Color.TRANSPARENT);
        	break;
        case 2:
			settingsRedWhitePieces.setBackgroundColor(Color.TRANSPARENT);
			settingsBlackRedPieces.setBackgroundColor(Color.TRANSPARENT);
			settingsBlackWhitePieces.setBackgroundResource(R.color.accent);
        	break;
        }
	}
	
	
	/**
	 * Puts the chosen board image behind all three piece previews, so every scheme is shown on the
	 * current board. An unknown name leaves the previews unchanged.
	 */
	private void UpdatePieceSelectorBoardColors()
	{
		if(currentBoardColor.compareTo("blue") == 0)
		{
	    	settingsRedWhitePiecesBoard.setImageResource(R.drawable.settingsblueboard);
	    	settingsBlackRedPiecesBoard.setImageResource(R.drawable.settingsblueboard);
	    	settingsBlackWhitePiecesBoard.setImageResource(R.drawable.settingsblueboard);
		}
		else if (currentBoardColor.compareTo("green") == 0)
		{
	    	settingsRedWhitePiecesBoard.setImageResource(R.drawable.settingsgreenboard);
	    	settingsBlackRedPiecesBoard.setImageResource(R.drawable.settingsgreenboard);
	    	settingsBlackWhitePiecesBoard.setImageResource(R.drawable.settingsgreenboard);
		}
		else if (currentBoardColor.compareTo("red") == 0)
		{
	    	settingsRedWhitePiecesBoard.setImageResource(R.drawable.settingsredboard);
	    	settingsBlackRedPiecesBoard.setImageResource(R.drawable.settingsredboard);
	    	settingsBlackWhitePiecesBoard.setImageResource(R.drawable.settingsredboard);
		}
		else if (currentBoardColor.compareTo("gray") == 0)
		{
	    	settingsRedWhitePiecesBoard.setImageResource(R.drawable.settingsgrayboard);
	    	settingsBlackRedPiecesBoard.setImageResource(R.drawable.settingsgrayboard);
	    	settingsBlackWhitePiecesBoard.setImageResource(R.drawable.settingsgrayboard);
		}
		else if (currentBoardColor.compareTo("wood") == 0)
        {
	    	settingsRedWhitePiecesBoard.setImageResource(R.drawable.settingswoodboard);
	    	settingsBlackRedPiecesBoard.setImageResource(R.drawable.settingswoodboard);
	    	settingsBlackWhitePiecesBoard.setImageResource(R.drawable.settingswoodboard);
        }
	}

	/**
	 * Only hides the progress view, because any saving has already happened on the worker thread.
	 */
	private Runnable IndicateSettingChangeSuccess = new Runnable()
	{
		public void run() 
		{
	        updatingProgressView.setVisibility(View.GONE);
		}
    };
    
    /**
     * Resets the spinner to desiredChatPreference, which the failed request has just reloaded from
     * the database. It then hides the progress view and warns the user.
     */
    private Runnable IndicateChatSettingChangeError = new Runnable()
	{
		public void run() 
		{
			chatPreferenceSpinner.setSelection(desiredChatPreference);
	        updatingProgressView.setVisibility(View.GONE);
	        Toast.makeText(getApplicationContext(), "Failed to change setting.  " +
	        		"Please check your network connection.", Toast.LENGTH_LONG).show();
		}
    };
	
    /**
     * Runs after the registration service reports success. This is the point where push is marked
     * enabled in the database.
     */
    private Runnable IndicateRegisteredForPushSuccess = new Runnable()
	{
		public void run() 
		{
			SettingsDatabase db;
			db = new SettingsDatabase(getApplicationContext());
			db.open();
			db.putSetting("ispushenabled", "1");
			db.close();
	        updatingProgressView.setVisibility(View.GONE);

		}
    };

    /**
     * Failure path shared by unregistering and account deletion. It hides the progress view and
     * shows a toast without touching any stored setting.
     */
    private Runnable IndicateSettingChangeError = new Runnable()
	{
		public void run() 
		{
	        updatingProgressView.setVisibility(View.GONE);
	        Toast.makeText(getApplicationContext(), "Failed to change setting.  " +
	        		"Please check your network connection.", Toast.LENGTH_LONG).show();
		}
    };
    
    
    
    /**
     * Used when the Play services check or registration fails. It unticks the checkbox and shows
     * the same error toast as the other failure paths.
     */
    private Runnable IndicateRegisteredForPushFailed = new Runnable()
	{
		public void run() 
		{
	        updatingProgressView.setVisibility(View.GONE);
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					pushEnabledCheckBox.setChecked(false);
				}
			});
	        Toast.makeText(getApplicationContext(), "Failed to change setting.  " +
	        		"Please check your network connection.", Toast.LENGTH_LONG).show();
		}
    };
    
    
    /**
     * The credentials are reloaded on the UI thread before the worker starts, and the worker reads
     * them from the fields.
     */
    private void deleteUserAccount()
    {
    	// Replaces the password on the server with the hash of a random value and
    	// clears the locally stored credentials.
    	
        SettingsDatabase db = new SettingsDatabase(this);
        db.open();
        
        Username = db.getSetting("username");
        Password = db.getSetting("password");
        db.close();
    	
        deleteAccountRunnable = () -> 
		{
    		asyncDeleteAccount();
		};
		
		Thread thread =  new Thread(null, deleteAccountRunnable, "DeleteAccountBackground");
		thread.start();
    }
    
    Runnable deleteAccountRunnable;
    static String ChangePasswordRestFormat = "http://www.boardplay.example/" +
			"elsavia/methods/setnewpassword.php?user=%s&pass=%s&newpass=%s&cache=%s";
    
    /**
     * The new password comes from MD5.hash applied to a fresh random UUID and is not stored on the
     * device.
     */
    private void asyncDeleteAccount()
	{
    	String hashedPassword = MD5.hash(java.util.UUID.randomUUID().toString());
        long now = (new java.util.Date()).getTime();

        String changePasswordXmlResult = GetUrl(String.format(ChangePasswordRestFormat, Username, Password, hashedPassword, now));
        
		// Requires the reply to equal <Success /> exactly, which is stricter than the startsWith
		// checks used elsewhere. Any other reply takes the error path and leaves the stored
		// credentials in place.
		if(changePasswordXmlResult.equals("<Success />"))
		{
	        SettingsDatabase db = new SettingsDatabase(this);
	        db.open();
	        
	        db.putSetting("username", "");
	        db.putSetting("password", "");
	        db.close();
		}
		else
		{
			runOnUiThread(IndicateSettingChangeError);
			return;
		}
        // Reached only after the stored username and password have been blanked.
        runOnUiThread(this::OnFinishedDeletingAccount);
	}
    
    /**
     * finishAffinity closes this activity and the ones below it in the same task, and System.exit
     * then ends the process.
     */
    private void OnFinishedDeletingAccount()
    {
        finishAffinity();
        System.exit(0); 
        
    }
}
