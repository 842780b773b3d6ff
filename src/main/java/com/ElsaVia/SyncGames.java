/*
 * Runs a background sync of the user's games with a server and reports progress by broadcast. A
 * sync starts from onStartCommand or from a SYNCGAMES_UPDATEREQUEST broadcast. PerformUpdate skips
 * the request while isSyncing is set; otherwise it runs LoadGames on a new thread, which builds
 * the request URL from stored settings and hands it to GetGamesFeedParser. OnCompletedGettingGames
 * merges received games into storage and records totals and the sync date; it reads
 * pullAllGamesFromServer as set by LoadGames.
 */
package com.ElsaVia;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

public class SyncGames extends Service {

	public static final String SYNCGAMES_STARTED = "ElsaViaBase.custom.intent.SYNCGAMES_STARTED";
	public static final String SYNCGAMES_STARTEDALL = "ElsaViaBase.custom.intent.SYNCGAMES_STARTEDALL";
	public static final String SYNCGAMES_COMPLETED = "ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED";
	public static final String SYNCGAMES_ERROR = "ElsaViaBase.custom.intent.SYNCGAMES_ERROR";
	public static final String SYNCGAMES_UPDATEREQUEST = "ElsaViaBase.custom.intent.SYNCGAMES_UPDATEREQUEST";
	
	public static String SYNC_GAMESWITHCHANGEDMOVES = "Sync_changedmoves";
	public static String SYNC_GAMESWITHCHANGEDCHATS = "Sync_changedchats";
	public static String SYNC_GAMEOVER_MESSAGES = "Sync_Gameover_Messages";
	
	public static String ERROR_NETWORK = "Error_NETWORK";	
	public static String ERROR_PARSING = "Error_Parsing";	
	public static String ERROR_MESSAGE = "Error_Message";	
	
	String Username, Password;
	static String GetUsersGamesRestFormat = "http://www.boardplay.example/elsavia/methods/getusergames.php?user=%s&pass=%s&version=%s&cache=%s";
	
	/**
	 * This flag is volatile because it is set on the caller's thread and cleared on the loader
	 * thread.
	 */
	volatile boolean isSyncing = false;
	ArrayList<Game> allGames = new ArrayList<Game>();		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onCreate() {
		super.onCreate();
		
		isSyncing = false;
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(SyncGames.SYNCGAMES_UPDATEREQUEST);
		this.registerReceiver(syncGamesReceiver, filter); 
    }

	@Override
	public void onDestroy() {
		unregisterReceiver(syncGamesReceiver);
		super.onDestroy();
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	   if (intent == null) {
	        // we were probably restarted by the OS; skip the update
	        return super.onStartCommand(intent, flags, startId);
	    }
	   
		PerformUpdate();
		
        return super.onStartCommand(intent, flags, startId);
    }
	
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
    {
       @Override
       public void onReceive(Context c, Intent intent) 
       {
    	   if (intent.getAction().equals(SYNCGAMES_UPDATEREQUEST)) {
    		   PerformUpdate();
    	   }
       }
    };
    
    private void PerformUpdate()
    {
		// Only one sync runs at a time. A request that arrives during a sync is dropped, not
		// queued.
		if (isSyncing)
			return;
		isSyncing = true;
		
		Intent i = new Intent();
        i.setAction(SYNCGAMES_STARTED);
        sendBroadcast(i); 
    	
		loadGamesRunnable = new Runnable() {
			public void run() {
				try {
					LoadGames();
				} finally {
					// The flag is cleared in finally, so an exception in LoadGames does not block
					// every later sync.
					isSyncing = false;
				}
			}
		};
		Thread load = new Thread(null, loadGamesRunnable, "LoadGamesBackground");
		load.start();
    }
    
    // URL-encodes a query parameter value; null stays null
    private static String encodeParam(String value)
    {
    	if (value == null)
    		return null;
    	try {
    		return URLEncoder.encode(value, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		// If the encoding is rejected, the raw value is used unencoded.
    		return value;
    	}
    }
    
    boolean pullAllGamesFromServer;
    Runnable loadGamesRunnable;
	public void LoadGames()
	{
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		String username = db.getSetting("username");
		String password = db.getSetting("password");
		String year = db.getSetting("lastgetyear");
		String month = db.getSetting("lastgetmonth");
		String day = db.getSetting("lastgetday");
		// fullsynccompleted is 0 until all games have been pulled from the server once
		pullAllGamesFromServer = Integer.parseInt(db.getSetting("fullsynccompleted")) == 0; 
		db.close();
		
		if (pullAllGamesFromServer)
		{
			Intent i = new Intent();
	        i.setAction(SYNCGAMES_STARTEDALL);
	        sendBroadcast(i);
		}
		Username = username;
		Password = password;
		
		long timeNow = (new Date()).getTime();
		String appVersion = "android_";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersion += pi.versionName;
		} catch (Exception e) { }
		// The cache value is the current time in milliseconds, so each request URL differs. The
		// version is just "android_" when the package lookup fails.
		String getGamesUrl = String.format(GetUsersGamesRestFormat, encodeParam(username), encodeParam(password), appVersion, timeNow);
		if (!pullAllGamesFromServer) // we should pull only games since the specified date
		{
			// An incremental sync sends the date saved by the last completed merge, appended as
			// is.
			getGamesUrl += "&year=" + year;
			getGamesUrl += "&month=" + month;
			getGamesUrl += "&day=" + day;
		}
		else
		{
			getGamesUrl += "&all=1";
		}
		
		GetGamesFeedParser gp = new GetGamesFeedParser(getGamesUrl);
		gp.getGames(this, username, pullAllGamesFromServer);
	}
	
	/**
	 * Merges games from the server into local storage. It reloads cached game files into allGames,
	 * then for each incoming game either overwrites the fields of the stored game with the same ID
	 * or saves it as new. It then writes the user's totals and today's date, so the next sync is
	 * incremental. Changed-move IDs, changed-chat IDs and gameover messages are each joined with a
	 * trailing @; for example, games 12 and 30 with new moves give "12@30@".
	 */
	public void OnCompletedGettingGames(int ranking, int wins, int draws, int losses, ArrayList<Game> getResult)
	{
		// Load in all of the games we already have cached
		allGames.clear();
		try {
			String[] files = getApplicationContext().fileList();
			
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].startsWith("game"))
				{
					Game g = ElsaViaStartup.LoadGameFromStorage(this, files[i]);
					if (g != null)
						allGames.add(g);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("ElsaVia", e.toString());
		}
		
		StringBuilder deferredMessagesSB = new StringBuilder();
		StringBuilder changedMovesSB = new StringBuilder();
		StringBuilder changedMessagesSB = new StringBuilder();
		boolean existingGameFound;
		
		// Overwrite/insert all of the received games into the storage
		for (int i = 0; i < getResult.size(); i++)
		{
			Game incomingGame = getResult.get(i);
			// In a full pull every incoming game is marked accepted, including new ones that match
			// nothing below.
			if (pullAllGamesFromServer)
			{
				// games received in a full pull are treated as already accepted
				incomingGame.GameWasAccepted = true;
			}
			
			existingGameFound = false;
			for (int idx = 0; idx < allGames.size(); idx++)
			{
				Game gm = allGames.get(idx);
				if (gm.ID == incomingGame.ID)
				{
					existingGameFound = true;
					// Record the games whose moves changed
					if (gm.AllMoves.size() != incomingGame.AllMoves.size()) {
						changedMovesSB.append(gm.ID).append("@");
					}
									
					if (gm.Messages.size() != incomingGame.Messages.size()) {
						changedMessagesSB.append(gm.ID).append("@");
					}
									
					gm.AllMoves = incomingGame.AllMoves;
					gm.Messages = incomingGame.Messages;
					gm.Rules = incomingGame.Rules;
					gm.BlackPlayer = incomingGame.BlackPlayer;
					gm.WhitePlayer = incomingGame.WhitePlayer;
					gm.OpponentRank = incomingGame.OpponentRank;
					gm.PlayerRank = incomingGame.PlayerRank;
					gm.Rejected = incomingGame.Rejected;
					gm.IsRanked = incomingGame.IsRanked;
					gm.FirstMoveDate = incomingGame.FirstMoveDate;
					gm.LastMoveDate = incomingGame.LastMoveDate;
					gm.PlayerIsWhite = incomingGame.PlayerIsWhite;
					
					// Test whether this game just changed from in-progress to gameover
					if (gm.GameOver == false && incomingGame.GameOver)
					{
						if (gm.Rejected) {
							deferredMessagesSB.append("Your challenge to " + gm.GetOpponentName() + " was rejected.").append("@");
						}
						else {
							Move lastMove = gm.GetLastMove();
							// The opponent made the last move when its IsBlack equals
							// PlayerIsWhite, as with a white player and a final black move. If the
							// player made that move, no message is added.
							if (lastMove != null && gm.PlayerIsWhite == lastMove.IsBlack) { // the other player made a gameover move
								if (lastMove.DrawAccepted) {
									deferredMessagesSB.append(gm.GetOpponentName() + " has accepted your draw offer.").append("@");
								}
								else if (lastMove.Resign) {
									deferredMessagesSB.append(gm.GetOpponentName() + " has resigned.  You won!").append("@");
								}
								else if (lastMove.Stalemate) {
									deferredMessagesSB.append("Stalemate vs " + gm.GetOpponentName()).append("@");
								}
								else {
									deferredMessagesSB.append("You lost to " + gm.GetOpponentName()).append("@");
								}
							}
						}
					}
					
					gm.GameOver = incomingGame.GameOver;
					// Any game already stored is marked accepted once the server reports it.
					gm.GameWasAccepted = true;
					ElsaViaStartup.SaveGameToStorage(getApplicationContext(), gm);
					// Only the first stored game with a matching ID is updated.
					break;
				}
			}
			if (!existingGameFound)
			{
				// Adding the new game to allGames means a repeated ID later in the same result
				// updates this game instead of saving a second copy.
				allGames.add(incomingGame);
				ElsaViaStartup.SaveGameToStorage(getApplicationContext(), incomingGame);
			}
		}
		
		Date oDate = new Date();
		// These Date getters use local time, with the year offset from 1900 and the month counted
		// from zero, hence the corrections; March gives 3.
		int year = oDate.getYear() + 1900;
		int month = oDate.getMonth() + 1;
		int day = oDate.getDate();
		
		// Store in the database the latest information about the user
		SettingsDatabase db = new SettingsDatabase(this);
		db.open();
		db.putSetting("wins", String.format("%s", wins));
		db.putSetting("draws", String.format("%s", draws));
		db.putSetting("losses", String.format("%s", losses));
		db.putSetting("ranking", String.format("%s", ranking));
		// Marking the full sync as done makes later LoadGames calls send the saved date instead of
		// all=1.
		db.putSetting("fullsynccompleted", "1");
		db.putSetting("lastgetyear", String.format("%s", year));
		db.putSetting("lastgetmonth", String.format("%s", month));
		db.putSetting("lastgetday", String.format("%s", day));
		db.close();
		
		// Tell everyone that the sync has completed
		Intent i = new Intent();
        i.setAction(SYNCGAMES_COMPLETED);
        // Listeners receive the three @-joined strings, and each one is empty when nothing of its
        // kind changed.
        i.putExtra(SYNC_GAMEOVER_MESSAGES, deferredMessagesSB.toString());
        i.putExtra(SYNC_GAMESWITHCHANGEDMOVES, changedMovesSB.toString());
        i.putExtra(SYNC_GAMESWITHCHANGEDCHATS, changedMessagesSB.toString());
        sendBroadcast(i);		
	}

	public void IndicateInternetError()
	{
		Intent i = new Intent();
        i.setAction(SYNCGAMES_ERROR);
        i.putExtra(ERROR_NETWORK, true);
        sendBroadcast(i);
	}
	
	public void IndicateGameParsingError()
	{
		Intent i = new Intent();
        i.setAction(SYNCGAMES_ERROR);
        i.putExtra(ERROR_PARSING, true);
        sendBroadcast(i);
	}
}
