/*
 * Receives Firebase token refreshes and reports the new token to the push server along with the
 * stored username and password. sendRegistrationToServer reads the credentials and marks
 * registration incomplete in SettingsDatabase. Only when a username exists does it start a
 * background thread, which builds the request URL, fetches it with GetUrl and, on a reply starting
 * with "<Success", marks registration complete. Either outcome is announced with a broadcast. The
 * credentials and token reach the thread through instance fields set before it starts.
 */
package com.galvovio;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ElsaVia.SettingsDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

	private static final String TAG = "FCM_Event";
	/**
	 * These are broadcast actions, and RegistrationIntentService uses the same strings, so one
	 * receiver hears results from both services.
	 */
	public static final String REGISTRATION_COMPLETE = "REGISTRATION_COMPLETE";
	public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
	
	
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * The four %s slots take, in order, the encoded username, password and token and then the
	 * current time in milliseconds. The time makes each request URL distinct.
	 */
	static String SubmitRegistrationRestFormat="http://www.push-server.example/checkers/methods/registerandroidpushchannel.php?user=%s&pass=%s&channel=%s&cache=%s";
	
	private String Username;
	private String Password;
	
	private String registrationId;
	
	Runnable asyncSubmitRegistrationRunnable;
	
	
    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Stores the token and, if a user is logged in, submits it to the server
     * on a background thread.
     *
     * @param aRegistrationId The new token.
     */
    private void sendRegistrationToServer(String aRegistrationId) 
    {

    	SettingsDatabase iSettingsDatabase=new SettingsDatabase(this);
		iSettingsDatabase.open();
		Username=iSettingsDatabase.getSetting("username");
		Password=iSettingsDatabase.getSetting("password");
    
		// The flag is reset before any network work. It reads "0" until a submission succeeds and
		// stays "0" when no username is stored or the request fails.
		iSettingsDatabase.putSetting("isfcmtokenregistrationcomplete", "0");
		
		iSettingsDatabase.close();

	    registrationId=aRegistrationId;
	    
	    
	    // A null or empty username skips submission entirely. The token is then kept only in
	    // registrationId and is not retried here.
	    if (null!=Username && Username.length()!=0)
	    {
		    asyncSubmitRegistrationRunnable = new Runnable()
		    {
		        public void run()
		        {
		        	AsyncSubmitRegistration();
		        }
		      };
		      
		    Thread thread =  new Thread(null, asyncSubmitRegistrationRunnable, "SubmitRegistrationBackground");
		    
		    // Thread.start makes the field writes above visible to the new thread, so
		    // AsyncSubmitRegistration sees this call's Username, Password and registrationId.
		    thread.start();
	    }
	    else
	    {
	    	Log.d("FCM_Event", "Token was generated but username was null.");
	    }
    }
    
    private void AsyncSubmitRegistration()
    {
    	
		long lNow=(new Date().getTime());
		
		
		// Uri.encode percent-escapes each value, so a username "a b" becomes "a%20b" and an '&' or
		// '=' in the password cannot break the query.
		String szFormattedUrl=String.format(SubmitRegistrationRestFormat, Uri.encode(Username), Uri.encode(Password), Uri.encode(registrationId), lNow);
		
		String szRegisterPushIDResultsRaw=GetUrl(szFormattedUrl);
	    
	    // GetUrl returns "" on any exception, which fails this check and takes the failure branch,
	    // as does any reply that does not begin with "<Success".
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
            Log.d(TAG, "FCM token was successfully registered with server.");
    		sendBroadcast(registrationComplete);
	    }
	    else
	    {
	    	Log.d(TAG, "Push registration failed to query the server with the new ID");
	    	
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
			
			// The body is read in 50-byte chunks until read returns -1, and toString decodes it
			// with the platform default charset. An HTTP error status makes getInputStream throw,
			// so it also ends in "".
			iInputStream=iUrl.openConnection().getInputStream();
			
			
			final int BUFFER_SIZE = 50; 
			
			BufferedInputStream bis = new BufferedInputStream(iInputStream); 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			byte[] barray = new byte[BUFFER_SIZE]; 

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
