/*
 * Shows one game's chat messages and sends new ones. onCreate loads the game from storage by a
 * file name built from its ID, fills the message list, marks the messages as viewed, saves, and
 * registers a receiver for sync broadcasts. Sending cleans the typed text, then either appends it
 * at once for a Local game or submits it over HTTP on a background thread, with UI updates posted
 * back through runOnUiThread. The send state fields are shared between the UI thread and that
 * background thread, and the isSendingMessage flag keeps a second send from starting while one is
 * in progress.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;

public class ChatView extends Activity {

	Game game;
	String curGameFile;
	EditText messageEditText;
	Button chatSendButton;
	LinearLayout chatMessagesLayout;
	ScrollView chatScrollView;
	View sendingProgressView;
	View errorView;
	View firstChatHint;
	TextView errorMessageTextView;
	
	/**
	 * Set true in SendMessage and cleared only in SendMessageCompleted, which runs after success,
	 * after empty text, or when the user dismisses the error view.
	 */
	boolean isSendingMessage = false;
	/**
	 * Read by the background thread to build the request, and appended to the game only after the
	 * send succeeds.
	 */
	Message currentMessage;
	MessageView currentNewMessageView;
	String sendErrorMessage;
	/**
	 * Written by GetUrl: true when the request threw, false after a full read; AsyncSendMessage
	 * checks it right after GetUrl returns.
	 */
	boolean InternetErrorDetected;
	/**
	 * The four %s slots are filled in order with the encoded username, the encoded password, the
	 * game ID and the encoded message text.
	 */
	static String SubmitMessageRestFormat = "http://www.boardgame-server.example/checkers/methods/submitmessage.php?user=%s&pass=%s&gameID=%s&message=%s";
	
	// this receiver is for when the game sync thread sends something
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// STARTED and ERROR broadcasts are ignored; only COMPLETED is acted on.
			if (! action.equals("ElsaViaBase.custom.intent.SYNCGAMES_STARTED")
					&& ! action.equals("ElsaViaBase.custom.intent.SYNCGAMES_ERROR")) {
				if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED")) {
					Bundle extras = intent.getExtras();
					// The extra holds game IDs joined by '@', e.g. "12@7" splits into 12 and 7; a
					// match with this game sets the result so the starting activity refreshes.
					if (extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDMOVES)) {
						String ids = extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDMOVES);
						if (ids.length() > 0) {
							String[] sepIDs = ids.split("@");
							for (int l=0; l<sepIDs.length; l++) {
								if (Integer.parseInt(sepIDs[l]) == game.ID) {
									// we know directly, without reloading the game since it would not change
									SetResultSoThatGameViewRefreshes();
								}	
							}						
						}
					}
					extras = intent.getExtras();
					// Same '@'-separated format, for games whose chat changed; a match reloads the
					// game from storage and redraws every message.
					if (extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDCHATS)) {
						String ids = extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDCHATS);
						if (ids.length() > 0) {
							String[] sepIDs = ids.split("@");
							for (int l=0; l<sepIDs.length; l++) {
								if (Integer.parseInt(sepIDs[l]) == game.ID) {
									RefreshDueToOpponentChat();
								}	
							}						
						}
					}
				}
			}
		}
	};
	

	@Override
	public void onCreate(Bundle bundle) {	
		super.onCreate(bundle);

		setContentView(R.layout.chatview);
		
		Bundle extras = getIntent().getExtras();
		// IDs can be negative: -5 gives the file name "gamea5", while 5 gives "game5".
		int gameIdToLoad = extras.getInt("com.ElsaVia.Game");

		curGameFile = "game" + gameIdToLoad;
		if (gameIdToLoad < 0)
			curGameFile = "gamea" + Math.abs(gameIdToLoad);
		game = ElsaViaStartup.LoadGameFromStorage(this, curGameFile);
		
		messageEditText = (EditText)findViewById(R.id.enteredMessageEditText);
		messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	@Override
        	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	    if (actionId == EditorInfo.IME_ACTION_SEND) {
        	    	SendMessage();
        	        return true;
        	    }
        	    return false;
        	}
        });
		
		chatSendButton = (Button)findViewById(R.id.chatSendButton);
		chatSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendMessage();
			}
		});
		
		chatMessagesLayout = (LinearLayout)findViewById(R.id.chatMessagesLayout);
		firstChatHint = findViewById(R.id.firstchathint);
		chatScrollView = (ScrollView)findViewById(R.id.chatScrollView);
		sendingProgressView = findViewById(R.id.sendingProgressView);
		errorMessageTextView = (TextView)findViewById(R.id.errorFeedbackTextView);
		errorView = findViewById(R.id.errorMessage);
		
		Button errorAcceptButton = (Button)findViewById(R.id.errorAcceptButton);
		errorAcceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorView.setVisibility(View.GONE);
				SendMessageCompleted();
			}
		});
		
		// Runs before the null check below; SetMessages itself returns early when the game is
		// null.
		SetMessages(); // this will remove the chat hint view if there's messages
		     
		if (game == null)
			finish(); // the game's file could not be read, so there is no chat to show
		else {
			// With zero messages this stores -1.
			game.LastMessageViewedIndex = game.Messages.size() - 1;
			ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_STARTED");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_ERROR");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");
		// Registered here and unregistered in onDestroy, so broadcasts are handled only while this
		// activity exists.
		registerReceiver(syncGamesReceiver, filter);			
		
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(syncGamesReceiver);
		super.onDestroy();
	}	
	
	private void SetResultSoThatGameViewRefreshes() {
		// The code reaches the starting activity when this one finishes.
		setResult(ElsaViaStartup.RESULT_REFRESHNEEDED);
	}
	
	private void RefreshDueToOpponentChat() {
		// Reloads the whole file rather than merging, so the synced copy replaces the in-memory
		// game.
		game = ElsaViaStartup.LoadGameFromStorage(this, curGameFile);
		// Called before the null check, so the layout is cleared even when the reload fails.
		SetMessages();    
		if (game == null) {
			finish();
			return;
		}
		game.LastMessageViewedIndex = game.Messages.size() - 1;
		ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
	}
	
	private void SetMessages() {
		// Clearing first lets repeated calls rebuild the list instead of duplicating rows.
		chatMessagesLayout.removeAllViewsInLayout();
		
		if (game == null)
			return;
		if (game.Messages.size() == 0) {
			firstChatHint.setVisibility(View.VISIBLE);
		}
		else {
			firstChatHint.setVisibility(View.GONE);
			Iterator<Message> messageIterator = game.Messages.iterator();
			while (messageIterator.hasNext()) {
				Message message = messageIterator.next();
				
				MessageView messageView = new MessageView(this, message);
				chatMessagesLayout.addView(messageView);
			}
			// Posted so the scroll runs after the new rows are laid out and uses the updated
			// content height.
			chatScrollView.post(new Runnable() {
		        public void run() {
		        	chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		        }
		    });
		}
	}
	
	private void SendMessage() {
	        // The keyboard is hidden even when a send is already in progress.
	        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
	        
	        // hide the keyboard using the EditText's window token
	        inputManager.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
		if (! isSendingMessage) {
			isSendingMessage = true;
			sendingProgressView.setVisibility(View.VISIBLE);
			firstChatHint.setVisibility(View.GONE);
			chatSendButton.setEnabled(false);
			messageEditText.setEnabled(false);
			
			currentMessage = new Message();
			
			// Removes < > ' & " # and turns CR and LF into spaces, e.g. "a<b>\nc" becomes "ab c";
			// the cleaned text is shown back in the box.
			String text = messageEditText.getText().toString();
			text = text.replaceAll("<","");
			text = text.replaceAll(">","");
			text = text.replaceAll("'","");
			text = text.replaceAll("&","");
			text = text.replaceAll("\"","");
			text = text.replaceAll("#","");
			text = text.replaceAll("\r"," ");						
			text = text.replaceAll("\n"," ");
			messageEditText.setText(text);

			currentMessage.Text = text;
			currentMessage.IsSentByOpponent = false;
			
			// Text that is empty after cleaning ends the send at once without storing a message.
			if (text.length() > 0) {
				// A Local game needs no server: the message is added, saved and shown right away.
				if (game.Type == GameType.Local) {
					game.Messages.add(currentMessage);
					game.LastMessageViewedIndex = game.Messages.size() - 1;
					currentNewMessageView = new MessageView(this, currentMessage);					
					ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
					runOnUiThread(SendMessageCompletedSuccessRunnable);
				}
				else {
					sendingMessageRunnable = new Runnable() {
				        @Override
				        public void run() { AsyncSendMessage(); }
				    };
				    // The network call runs off the UI thread; its results return through
				    // runOnUiThread.
				    new Thread(null, sendingMessageRunnable, "SendMessageBackground").start();
				}
			}
			else {
				SendMessageCompleted();
			}
		}
	}
	
	Runnable sendingMessageRunnable;
	
	private void AsyncSendMessage() {
		// Credentials are read from the settings database on every send.
		SettingsDatabase settings = new SettingsDatabase(this);
		settings.open();
		String username, password;
		username = settings.getSetting("username");
		password = settings.getSetting("password");
		settings.close();
		
		String query = String.format(SubmitMessageRestFormat, 
				Uri.encode(username),
				Uri.encode(password),			
				game.ID,
				Uri.encode(currentMessage.Text));
		String xmlResponse = GetUrl(query);
		// An empty reply or a thrown request shows the server-down text; any other reply except
		// exactly "<Success />" shows the submit error.
		if (xmlResponse != "" && InternetErrorDetected == false) {
			if (xmlResponse.equals("<Success />")) {
				game.Messages.add(currentMessage);
				game.LastMessageViewedIndex = game.Messages.size() - 1;
				currentNewMessageView = new MessageView(this, currentMessage);
				ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
				runOnUiThread(SendMessageCompletedSuccessRunnable);
			}
			else {
				sendErrorMessage = "Oops, there was an error submitting this message.";
				runOnUiThread(ShowSendError);
			}
		}
		else {
			sendErrorMessage = "Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!";
			runOnUiThread(ShowSendError);
		}
	}

	/**
	 * Appends just the new row instead of rebuilding the list, then re-enables input.
	 */
	private Runnable SendMessageCompletedSuccessRunnable = new Runnable() {
	    public void run() {
	    	chatMessagesLayout.addView(currentNewMessageView);
	    	SendMessageCompleted();
	    }
	};
	
	private Runnable ShowSendError = new Runnable() {
	    // Leaves the send controls disabled until the user presses the error accept button, which
	    // calls SendMessageCompleted.
	    public void run() {
	    	errorMessageTextView.setText(sendErrorMessage);
	    	errorView.setVisibility(View.VISIBLE);
	    }
	};
	
	/**
	 * Also empties the text box, so text typed before a failed send is cleared once the error is
	 * accepted.
	 */
	private void SendMessageCompleted() {
		isSendingMessage = false;
		sendingProgressView.setVisibility(View.GONE);
		chatSendButton.setEnabled(true);
		messageEditText.setText("");
		messageEditText.setEnabled(true);
		
		chatScrollView.post(new Runnable() {
	        public void run() {
	        	chatScrollView.fullScroll(ScrollView.FOCUS_DOWN);
	        }
	    });
	}
	
	/**
	 * Reads the whole body into memory in 50-byte chunks and decodes it with the platform default
	 * charset; any exception returns "" and sets InternetErrorDetected.
	 */
	private String GetUrl(String urlString) {
		try {
			URL url = new URL(urlString);
			URLConnection urlc = url.openConnection();
			InputStream stream = urlc.getInputStream();    	        
			BufferedInputStream bis = new BufferedInputStream(stream);        
			ByteArrayOutputStream baf = new ByteArrayOutputStream();
	
			byte[] buffer = new byte[50];        
			int bytesRead = 0;
			while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1) {
				baf.write(buffer, 0, bytesRead);
			}        
			bis.close();
			InternetErrorDetected = false;
			return baf.toString();      
		}
		catch(Exception e) {
			InternetErrorDetected = true;
			return "";
		}	
	}

	
}
