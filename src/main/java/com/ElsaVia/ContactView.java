/*
 * Shows the installed app version and opens a send-text chooser prefilled with that version and
 * the stored username. The username is read once in onCreate, with the settings database opened
 * and closed around the read.
 */
package com.ElsaVia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ContactView extends Activity {
	String Version;
	String Username;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactview);

        SettingsDatabase sdb = new SettingsDatabase(this);
        sdb.open();
		
        Username = sdb.getSetting("username");
        
        sdb.close();
		
		// Version keeps this initial text if the package lookup throws, because the catch below
		// ignores the exception.
		Version = "unreadable";
		try 
		{
			PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			Version = pi.versionName;
		}
		catch (Exception ex) {}	        
		
		TextView versionTextView = (TextView)findViewById(R.id.contactVersionTextView);
		versionTextView.setText("(ElsaVia version " + Version + ")");
		
        Button sendEmail = (Button)findViewById(R.id.contactSendEmail);
        sendEmail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // ACTION_SEND with text/plain lets the user pick any app that accepts text. The
		        // body carries the version and username captured in onCreate.
		        Intent intent=new Intent(Intent.ACTION_SEND);  
		        String[] recipients={"contact@board-game.example"};  
		        intent.putExtra(Intent.EXTRA_EMAIL, recipients);  
		        intent.setType("text/plain") ;  
		        intent.putExtra(Intent.EXTRA_TEXT,"\r\n(Version: android v" + Version + " " + "username: " + Username + ")");  
		        startActivity(intent);
		        
			}
		});
	}
}
