/*
 * Runs on the IntentService worker thread to fetch the current Firebase token and submit it to the
 * push server with the stored username and password. onHandleIntent passes a non-null token to
 * sendRegistrationToServer, which reads the credentials, marks registration incomplete in
 * SettingsDatabase and starts a further thread. That thread sends the request through GetUrl, sets
 * the flag to "1" on success and broadcasts either outcome. Unlike the token-refresh service, it
 * submits even when no username is stored.
 */
package com.galvovio;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ElsaVia.SettingsDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class RegistrationIntentService extends IntentService{

	private static final String TAG = "FCM_Event";
	
	public static final String NOTIFICATION_CHANNEL_ID = "checkers_notification_channel";
	
	public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
	public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
	public static final int NOTIFICATION_ID = 1;
	
	
	
	Runnable asyncSubmitRegistrationRunnable;
	
	static String SubmitRegistrationRestFormat="http://www.push-server.example/checkers/methods/registerandroidpushchannel.php?user=%s&pass=%s&channel=%s&cache=%s";
	
	
	
	private String Username;
	private String Password;
	
	private String registrationId;
	
	
	
	 public RegistrationIntentService() {
	     // The string passed to super names the worker thread that runs onHandleIntent.
	     super(TAG);
	 }
	 
	 /**
	  * Fetches the current FCM token and submits it to the server.
	  */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		
	
        try 
        {
            {
                // When no token exists yet, getToken returns null; nothing is submitted and the
                // registration flag is left unchanged. Any exception here is caught and logged, so
                // one failed attempt does not end with an uncaught error.
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.d(TAG, "FCM Registration Token: " + token);

                if (token!=null) 
                {
			        // Send the token to the server so that it can send app notifications.
			        sendRegistrationToServer(token);
			    }
			}
		} 
		catch (Exception e) 
		{
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }
	

	
	
	
	private void sendRegistrationToServer(String aRegistrationId) {

    	SettingsDatabase iSettingsDatabase=new SettingsDatabase(this);
		iSettingsDatabase.open();
		Username=iSettingsDatabase.getSetting("username");
		Password=iSettingsDatabase.getSetting("password");
    
		// The flag is reset to "0" before the request, so it reads "1" only after a "<Success"
		// reply.
		iSettingsDatabase.putSetting("isfcmtokenregistrationcomplete", "0");
		
		iSettingsDatabase.close();

	    registrationId=aRegistrationId;

	    // There is no username check here, so whatever username was stored goes into the request
	    // URL.
	    asyncSubmitRegistrationRunnable = new Runnable()
	    {
	        public void run()
	        {
	        	AsyncSubmitRegistration();
	        }
	      };
	      
	    // Starting the thread after the field writes makes Username, Password and registrationId
	    // visible to AsyncSubmitRegistration.
	    Thread thread =  new Thread(null, asyncSubmitRegistrationRunnable, "SubmitRegistrationBackground");
	    
	    thread.start();
	}

	private void AsyncSubmitRegistration()
    {
    	
		long lNow=(new Date().getTime());
		
		
		// The current time fills the cache slot, so two submissions of the same token still
		// produce different URLs.
		String szFormattedUrl=String.format(SubmitRegistrationRestFormat, Uri.encode(Username), Uri.encode(Password), Uri.encode(this.registrationId), lNow);
		
		String szRegisterPushIDResultsRaw=GetUrl(szFormattedUrl);
	    
	    // An empty reply from a failed GetUrl, or any reply not starting with "<Success", leaves
	    // the flag at "0" and broadcasts REGISTRATION_FAILED.
	    if (szRegisterPushIDResultsRaw.startsWith("<Success"))
	    {
	    	//all is well.
	    	//sync push state to database as recorded in server for reference
	    	SettingsDatabase iSettingsDatabase=new SettingsDatabase(this);
			iSettingsDatabase.open();
	    	
			iSettingsDatabase.putSetting("isfcmtokenregistrationcomplete", "1");
			iSettingsDatabase.close();
			
			// Notify listeners that registration has completed.
            Intent registrationComplete = new Intent();
            registrationComplete.setAction(REGISTRATION_COMPLETE);
            Log.d(TAG, "FCM token registered on server successfully.");
    		sendBroadcast(registrationComplete);
	    }
	    else
	    {
	    	Log.e(TAG, "Push registration failed to query the server with the new ID");
	    	
	    	// Notify listeners that registration has failed to complete.
            Intent registrationError = new Intent();
            registrationError.setAction(REGISTRATION_FAILED);
    		sendBroadcast(registrationError);
	    }
    }
	
	private String GetUrl(String aUrlString)
	{
		InputStream iInputStream;
		try 
		{
			URL iUrl;
			
			iUrl=new URL(aUrlString);
			
			iInputStream=iUrl.openConnection().getInputStream();
			
			
			final int BUFFER_SIZE = 50; 
			
			BufferedInputStream bis = new BufferedInputStream(iInputStream); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			byte[] barray = new byte[BUFFER_SIZE]; 

			// The loop copies 50 bytes at most per read until read returns -1 at end of stream.
			// Any exception, including an HTTP error status, makes the method return "" rather
			// than null.
			for (int c = bis.read(barray, 0, BUFFER_SIZE); c != -1; c = bis.read(barray, 0, BUFFER_SIZE)) 
			{
				baos.write(barray , 0, c); 
			}
			bis.close();
			
			return baos.toString();
		
		} 
		catch (Exception e) 
		{
			return "";
		} 
	}
}
