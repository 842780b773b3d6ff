/*
 * Turns each incoming Firebase data message into one persistent notification and then broadcasts a
 * request to resync games. The "message" field must hold a count and a text joined by '@'. The
 * count picks the title suffix and the text becomes the body. Sound and vibration defaults are
 * added from two flags read from SettingsDatabase before the notification is posted, and the
 * resync broadcast is sent after it.
 */
package com.galvovio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ElsaVia.ElsaViaStartup;
import com.ElsaVia.R;
import com.ElsaVia.SettingsDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyGcmListenerService extends FirebaseMessagingService {

	private static final String TAG = "FCM_Event";
	
	/**
	 * Called when a message is received. Shows the "moves waiting" notification
	 * and asks the app to resync its games.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) 
	{
		String from = remoteMessage.getFrom(); 
	    Map<String, String> data = remoteMessage.getData();
	    int numMovesWaitingInt = 0;
	    String numMovesWaitingString = "";
	    
	    // We expect this field to have two values, combined in one string delimited by an '@'.
	    // The first value is the number of waiting moves.  The second value is the human-readable
	    // message.
	    
	    if (null != data)
	    {
			// All of the handling, including the notification and the broadcast, sits inside the
			// null check on data. A message without a data map or without a "message" key
			// therefore does nothing.
			String payload = data.get("message");
			if (payload == null)
			{
				return;
			}
			
			// split cuts at every '@' and drops trailing empty strings. For example "3@Your move"
			// gives {"3", "Your move"}, but "2@" gives one part and "2@a@b" gives three, and both
			// of those are rejected below.
			String[] payloadParts = payload.split("@");
			if (payloadParts.length != 2)
			{
				Log.e(TAG, "FCM message payload did not have 2 fields!");
				return;
			}
			
			// A count that is not a plain integer, such as " 3", makes parseInt throw
			// NumberFormatException, and this method does not catch it.
			numMovesWaitingInt = Integer.parseInt(payloadParts[0]);
			payload = payloadParts[1];
	
	    Context iContext=this;
	    
	    NotificationManager myNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
		{
		    // Create the NotificationChannel.
			String szElsaViaNotificationChannelID="checkers_notification_channel";
			// This ID must equal the one passed to the Builder below, or on Android O and later
			// the notification has no channel to post to. Creating a channel whose ID already
			// exists still leaves one channel, so repeating this for every message adds none.
			NotificationChannel myChannel = new NotificationChannel(szElsaViaNotificationChannelID, "Checkers Notifications", NotificationManager.IMPORTANCE_DEFAULT);
		
			// Configure the notification channel.
			myChannel.setDescription("Checkers By Post Notifications Channel");
		
			myNotificationManager.createNotificationChannel(myChannel);
		}

		String szMovesWaiting = "";
		// Worked values: 1 gives "1 move waiting...", and 3 gives " 3 moves waiting..." with a
		// leading space, so the title becomes the app name, ": ", then that suffix, with two
		// spaces before the 3. A count of 0 or below leaves the suffix empty and the title ends in
		// ": ".
		switch (numMovesWaitingInt)
		{
		case 0:
			break;
		case 1:
			szMovesWaiting = "1 move waiting...";
			break;
		default:
			// Zero or negative counts leave the title suffix empty.
			if (numMovesWaitingInt > 1)
				szMovesWaiting=String.format(" %d moves waiting...", numMovesWaitingInt);
		}
		
		numMovesWaitingString=szMovesWaiting;
     	
     	// Request code 0 with the same explicit Intent every time yields the same PendingIntent,
     	// so tapping any of these notifications opens ElsaViaStartup. FLAG_IMMUTABLE stops the
     	// system from filling in that Intent.
     	PendingIntent contentIntent = PendingIntent.getActivity(
     		iContext,
   			0,
   			new Intent(iContext,ElsaViaStartup.class),
   			PendingIntent.FLAG_IMMUTABLE
   		);
		     		
     	// Create and fire notification
     	Notification.Builder oGamesReadyNotificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "checkers_notification_channel") : new Notification.Builder(this);
     	
     	// With auto-cancel off and ongoing on, the notification stays after a tap and cannot be
     	// swiped away. It remains until code replaces or cancels it.
     	oGamesReadyNotificationBuilder.setAutoCancel(false);
     	oGamesReadyNotificationBuilder.setTicker(getResources().getString(R.string.app_name) + ": " + numMovesWaitingString);
     	oGamesReadyNotificationBuilder.setContentTitle(getResources().getString(R.string.app_name) + ": " + numMovesWaitingString);
     	oGamesReadyNotificationBuilder.setContentText(payload);
     	oGamesReadyNotificationBuilder.setSmallIcon(R.drawable.pieceredking);
     	oGamesReadyNotificationBuilder.setContentIntent(contentIntent);
     	oGamesReadyNotificationBuilder.setOngoing(true);
     	// With this false, re-posting under the same ID sounds or vibrates again for each new
     	// message.
     	oGamesReadyNotificationBuilder.setOnlyAlertOnce(false);
	
	    oGamesReadyNotificationBuilder.build();
		
    	Notification oGamesReadyNotification=oGamesReadyNotificationBuilder.build();
		     	
				boolean bPlaySoundOnNotification=true;
				boolean bVibrateOnNotification=true;
		     	
		     	// The settings are applied after build() by OR-ing flags into the built
		     	// Notification's defaults field. Each value is parsed as an integer: exactly 1
		     	// enables the option, any other integer disables it, and a null or non-numeric
		     	// value makes parseInt throw.
		     	SettingsDatabase mySettingsDatabase=new SettingsDatabase(iContext);
		    	mySettingsDatabase.open();
		    	
		    	String szPlaySoundOnNotification=mySettingsDatabase.getSetting("playsoundonnotification");
		    	if (1==Integer.parseInt(szPlaySoundOnNotification))
		    		bPlaySoundOnNotification=true;
		    	else
		    		bPlaySoundOnNotification=false;
		    	
		    	String szVibrateOnNotification=mySettingsDatabase.getSetting("vibrateonnotification");
		    	if (1==Integer.parseInt(szVibrateOnNotification))
		    		bVibrateOnNotification=true;
		    	else
		    		bVibrateOnNotification=false;

		    	mySettingsDatabase.close();
		    	
		    	if (bPlaySoundOnNotification)
		    	{
		    		// On Android O and later, the channel's own sound and vibration settings take
		    		// precedence over these defaults flags.
		    		oGamesReadyNotification.defaults |= Notification.DEFAULT_SOUND;
		    	}
		    	
		    	if (bVibrateOnNotification)
		    	{
		    		oGamesReadyNotification.defaults |= Notification.DEFAULT_VIBRATE;
		    	}
		    	
		    	// The ID is fixed at 1, so each new message replaces the previous notification
		    	// rather than stacking.
		    	myNotificationManager.notify(1, oGamesReadyNotification );
		    	
		    	//refresh all games in case we missed an update..
		    	Intent custom=new Intent();
		    	// Any receiver registered for this action string gets the request whenever a
		    	// notification has just been posted.
		    	custom.setAction("ElsaViaBase.custom.intent.SYNCGAMES_UPDATEREQUEST");
		    	sendBroadcast(custom);
		    }
	}
	}
