package com.ElsaVia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Shows the splash screen for a fixed delay, then goes to login or straight into the app.
 */
public class Splash extends Activity 
{
	/** Duration of wait **/
	private final int SPLASH_DISPLAY_LENGHT = 1000;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
         
        setContentView(R.layout.splashview);
        
        // if the user has a username and password stored, go directly into the app
    	// otherwise take them to the login screen
    	SettingsDatabase settingsDatabase = new SettingsDatabase(this);
    	settingsDatabase.open();
    	// Missing settings are created with their empty defaults here, so a first run reads empty
    	// strings and goes to login.
    	String username = settingsDatabase.getSetting(SettingsDatabase.SETTING_USERNAME);
    	String password = settingsDatabase.getSetting(SettingsDatabase.SETTING_PASSWORD);
    	settingsDatabase.close();
    	
    	// if the username or password is not saved, display the splash
    	// screen and then take them to the login screen
    	if (username.length() == 0 || password.length() == 0)
    	{
    		/* New Handler to start the Login-Screen 
    	     * and close this Splash-Screen after the display delay.*/
    	    new Handler().postDelayed(new Runnable() 
    	    {          
    	        @Override 
    	        public void run() 
    	        {
    	            /* Create an Intent that will start the login screen. */
    	            Intent mainIntent = new Intent(Splash.this,LoginScreen.class);
    	            Splash.this.startActivity(mainIntent);
    	            Splash.this.finish();
    	        } 
    	    }, SPLASH_DISPLAY_LENGHT);
    	}
    	else
    	{
    		// take the user directly to the app without the login screen
    		new Handler().postDelayed(new Runnable() 
    	    {
    	        @Override 
    	        public void run() 
    	        {
    	            /* Create an Intent that will start the app startup activity. */
    	            Intent mainIntent = new Intent(Splash.this,ElsaViaStartup.class);
    	            Splash.this.startActivity(mainIntent);
    	            Splash.this.finish();
    	        } 
    	    }, SPLASH_DISPLAY_LENGHT);
    	}
    }
}
