package com.ElsaVia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class NotesView extends Activity {
	private TextView titleTextView;
	private EditText notesEditText;
	private boolean isGameLoaded = false;
	private int gameID;
	private String opponentName;
	private boolean gameTypeIsLocal;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notesview);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        gameID = extras.getInt("com.ElsaVia.Game");
        opponentName = extras.getString("com.ElsaVia.OpponentName");
        gameTypeIsLocal = extras.getBoolean("com.ElsaVia.GameTypeIsLocal");
        
		titleTextView = (TextView) findViewById(R.id.notesViewTitle);
        notesEditText = (EditText) findViewById(R.id.notesViewEditText);
        
        //load in the notes file 
        LoadGameNote();
        
        //listen for the SyncGames broadcasts so that we know when the view should be refreshed
        IntentFilter filter = new IntentFilter();
		// The receiver is registered here and unregistered in onDestroy, so the two calls must
		// stay paired.
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_STARTED");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_ERROR");
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");
		registerReceiver(syncGamesReceiver, filter);
	}
	
	@Override
    public void onPause() {
		super.onPause();
		
		//save the notes file
		SaveGameNote();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(syncGamesReceiver);
		super.onDestroy();
	}

	//receives the synching broadcast messages from the SyncGames service
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_STARTED")) {
			}
			else if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_ERROR")) {
			}
			else if (action.equals("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED")) {
				Bundle extras = intent.getExtras();
				if (extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDMOVES)) {
					String gamesWithChangedMoves = extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDMOVES);
					//if a move for this game was added by the opponent, then tell the GameView to refresh
					if (gamesWithChangedMoves.length() > 0) {
						// Changed game IDs arrive joined by "@". For example, "3@-2" means games 3
						// and -2.
						String[] tokens = gamesWithChangedMoves.split("@");
						for (int i=0; i < tokens.length; i++) {
							int gameID = Integer.parseInt(tokens[i]);
						  	if (gameID == NotesView.this.gameID) 
								SetResultSoThatGameViewRefreshes();
						}
					}
				}
			}
		}
	};
	private void SetResultSoThatGameViewRefreshes() {
		// Result code 14 asks the calling GameView to refresh. The caller must check for this same
		// value.
		setResult(ElsaViaStartup.RESULT_REFRESHNEEDED);
	}
	
	private void LoadGameNote() {
		// This prevents the file from being re-read over unsaved edits. The flag is set only when
		// a file was actually read.
		if (isGameLoaded)
			return;
		
		if (gameTypeIsLocal)
			titleTextView.setText("Notes For Hand-off Game");
		else
			titleTextView.setText("Notes for game vs " + opponentName); 
		
		try {
			String filename = GetFileName(gameID);
			//if the notes file exists, read it into the notesEditText
			if (this.getFileStreamPath(filename).exists()) {
		        FileInputStream fis = openFileInput(filename);
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
		    	StringBuilder sb = new StringBuilder();
		    	String line = null; 
		    	boolean firstLine = true;
		    	// readLine drops line breaks, so '\n' is re-inserted between lines. A trailing
		    	// newline in the file is lost.
		    	while ((line = reader.readLine()) != null) {
		    		if (!firstLine)
		    			sb.append('\n');
		    		sb.append(line);
		    		firstLine = false;
		    	}
		    	notesEditText.setText(sb.toString());
		    	// The cursor is placed at the end of the loaded text.
		    	notesEditText.setSelection(sb.length());
		    	reader.close();
		        fis.close();
		        isGameLoaded = true;
			}
		}
		catch (FileNotFoundException e) {
			Log.e("ElsaVia", e.toString());
		}
		catch (IOException e) {
			Log.e("ElsaVia", e.toString());
		}
	}
	
	private void SaveGameNote() {
		try {
			String filename = GetFileName(gameID);
			String notesText = notesEditText.getText().toString();
			
			//if there isn't a notes file yet and there isn't any text to store, don't save the blank file
	    	if (!this.getFileStreamPath(filename).exists() && notesText.length() == 0)
	    		return;
	    	
			//if there is an existing file but the notes text is blank, just delete the text file
	    	if (notesText.length() == 0)
				deleteFile(filename);
	    	//otherwise, there's either an existing file or there's text to save (or both), so just save it
	    	else {
			    // MODE_PRIVATE overwrites the whole file with the current text.
			    FileOutputStream fos = openFileOutput(filename, android.content.Context.MODE_PRIVATE);
			    BufferedOutputStream bos = new BufferedOutputStream(fos);
			    bos.write(notesText.getBytes());
			    bos.close();
			    fos.close();
	    	}
		}
		catch (FileNotFoundException e) {
			Log.e("ElsaVia", e.toString());
		}
		catch (IOException e) {
			Log.e("ElsaVia", e.toString());
		}
		catch (Exception e) {
			Log.e("ElsaVia", e.toString());
		}
	}
	
	public static String GetFileName(int myGameID) {
		StringBuilder filename = new StringBuilder();
		filename.append("notes");
		// A negative ID is written as "a" plus its absolute value. For example, -5 gives "notesa5"
		// and 5 gives "notes5", so no '-' appears in the file name.
		if (myGameID < 0)
			filename.append("a").append(Math.abs(myGameID));
		else
			filename.append(myGameID);
		return filename.toString();
	}
}
