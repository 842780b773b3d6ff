/*
 * Lets the user set a new password. The two entry fields are checked on the UI thread and the new
 * password is MD5-hashed; a background thread then sends the stored username and old hash, plus
 * the new hash, to a REST endpoint. The reply text decides the outcome. A success marker stores
 * the new hash in the settings database and shows a dialog, while error markers, other text or a
 * network failure post a message back to the UI thread. The worker thread writes
 * changePasswordErrorMessage before posting showErrorWithMessage, which reads it.
 */
package com.ElsaVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;

public class ChangePasswordView extends Activity {

	Button changePasswordButton;
	/**
	 * Set by GetUrl on every call, true only when the request threw, and read by DoChangePassword
	 * straight after that call.
	 */
	boolean InternetErrorDetected;
	String username;
	String oldPasswordHash;
	String newPasswordHash;
	TextView errorFeedbackTextView;
	EditText passwordEditText;
	EditText passwordAgainEditText;
	/**
	 * DoChangePassword fills the four placeholders in order: encoded username, old hash, new hash
	 * and the current time in milliseconds, so each request URL differs.
	 */
	static String ChangePasswordRestFormat = "http://www.boardgames.example/checkers/methods/setnewpassword.php?user=%s&pass=%s&newpass=%s&cache=%s";
	String changePasswordErrorMessage;
	Runnable changePasswordRunnable;
	ProgressBar progressBar;
	TextView progressFeedback;
	
	/**
	 * Posted through runOnUiThread, so ShowError touches views on the UI thread; it shows whatever
	 * message the worker stored last.
	 */
	private Runnable showErrorWithMessage = new Runnable() {
		public void run() {
			ShowError(changePasswordErrorMessage);
		}
	};
	
	private Runnable ShowPasswordChangedSuccessRunnable = new Runnable() {
    	public void run() {
    		ShowPasswordChangedSuccess();
    	}
    };
	
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 this.setContentView(R.layout.changepasswordview);
		 
		 // Initialize controls
		 errorFeedbackTextView = (TextView)findViewById(R.id.errorfeedback);
		 progressBar = (ProgressBar)findViewById(R.id.progressBar);
		 progressFeedback = (TextView)findViewById(R.id.progressFeedback);		
		 changePasswordButton = (Button)findViewById(R.id.changePasswordButton);
		 
		 // Attach click handler to Change Password button
		 changePasswordButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// When the Change Password button is selected (manually, not via the "Enter" button)
				ChangePassword();
			}
		 });
		
		 // Initialize other controls
		 passwordEditText = (EditText)findViewById(R.id.password);
		 passwordEditText.setNextFocusDownId(R.id.passwordagain);
		 
		 passwordAgainEditText = (EditText)findViewById(R.id.passwordagain);
		 passwordAgainEditText.setNextFocusDownId(R.id.changePasswordButton);
		 
		 // Attach an Enter key handler to the edit text
		 passwordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	        	 // When an "Enter" key is pressed on the password again edit text
	        	 ChangePassword();
	             return true;
	         }
	     });		
	}
	
	/**
	 * Fields are disabled before validation, so every exit path must go through ShowError or the
	 * success dialog to re-enable them.
	 */
	public void ChangePassword() {
		 
 		// Close the soft input keyboard
 		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
 		imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
 		 
 		passwordEditText.setEnabled(false);
 		passwordAgainEditText.setEnabled(false);
 		changePasswordButton.setEnabled(false);
 		errorFeedbackTextView.setVisibility(View.INVISIBLE);
		 
		 // Compare passwords and hash new password
 		String password = passwordEditText.getText().toString();
		 // This check is needed because two empty fields would pass the equality check below.
		 if (password.length() == 0)
		 {
			 ShowError("Oops, your password can not be empty.");
			 return;
		 }

		 String passwordAgain = passwordAgainEditText.getText().toString();		 
		 if (passwordAgain.equals(password) != true)
		 {
			 ShowError("Oops, your desired password needs to be identically entered twice.");
			 return;
		 }
		
		 // Hash the new password entered by the user
		 newPasswordHash = MD5.hash(password);
		 
		 // Change the password on a background thread
		 AsyncChangePassword();
	}

	public void ResetAllFieldsToEnabled() {
		// Re-enable all form fields
		passwordEditText.setEnabled(true);
		passwordAgainEditText.setEnabled(true);
		changePasswordButton.setEnabled(true);
		progressBar.setVisibility(View.INVISIBLE);
		progressFeedback.setVisibility(View.INVISIBLE);
	}
	
	public void ShowError(String message) {
		
		errorFeedbackTextView.setText(message);
		errorFeedbackTextView.setVisibility(View.VISIBLE);
		
		// Re-enable all form fields
		ResetAllFieldsToEnabled();
}
	
	/**
	 * Username and old hash are read from settings on the calling thread and kept in fields for
	 * DoChangePassword to use.
	 */
	public void AsyncChangePassword()
	{
		// Get the settings out of the database
		SettingsDatabase settings = new SettingsDatabase(this);
		settings.open();
		
		username = settings.getSetting("username");
		oldPasswordHash = settings.getSetting("password");
		
		settings.close();
		
		// Do work on a background thread
		changePasswordRunnable = new Runnable() {
	        public void run() {
	        	// Background thread work
	        	DoChangePassword();
	        }
	    };
	 
		Thread changePasswordThread = new Thread(null, changePasswordRunnable, "ChangePasswordBackground");
		changePasswordThread.start();
	}
	
	/**
	 * Runs on the background thread, so every UI update goes through runOnUiThread.
	 */
	public void DoChangePassword()
	{
	 	// Format the URL for the password change request
	 	long dateInMs = new Date().getTime();
	 	// Encode the username so it can't alter the query string
	 	String encodedUsername = username;
	 	try {
	 		if (username != null)
	 			encodedUsername = URLEncoder.encode(username, "UTF-8");
	 	} catch (UnsupportedEncodingException e) {
	 	}
	 	String data = GetUrl(String.format(ChangePasswordRestFormat, encodedUsername, oldPasswordHash, newPasswordHash, dateInMs));
	 	// An empty body is treated as a network failure even when the request did not throw.
	 	if (!data.equals("") && !InternetErrorDetected)
	 	{
	 		if (data.equals("<Success />"))
	 		{
	 			// Store the new password in the database of app settings
	 			SettingsDatabase settings = new SettingsDatabase(ChangePasswordView.this);
	 			settings.open();
	 			// The local hash is replaced only after the server confirms, so the next change
	 			// sends the password the server now holds.
	 			settings.putSetting("password", newPasswordHash);
	 			settings.close();			
	 			
	 			runOnUiThread(ShowPasswordChangedSuccessRunnable);
	 		}
	 		else if (data.equals("<PasswordError />"))
	 		{
	 			changePasswordErrorMessage = "Oops, your current password did not match your username";
	 			runOnUiThread(showErrorWithMessage);
	 		}
	 		else if (data.equals("<PasswordUpdateError />"))
	 		{	
	 			// This marker and any unrecognised reply share one message; only the
	 			// password-mismatch marker gets its own wording.
	 			changePasswordErrorMessage = "Oops, we failed to update your password.";
	 			runOnUiThread(showErrorWithMessage);
	 		}
	 		else
	 		{
	 			changePasswordErrorMessage = "Oops, we failed to update your password.";
	 			runOnUiThread(showErrorWithMessage);
	 		}
	 	}
	 	else
	 	{
	 		changePasswordErrorMessage = "Oops, network connection failed.  Please check your internet connection and try again.";
	 		runOnUiThread(showErrorWithMessage);
	 	}
	}
	
	private void ShowPasswordChangedSuccess() {
		// Re-enables the form before showing the dialog, so the user can try another change after
		// dismissing it.
		ResetAllFieldsToEnabled();
	    AlertDialog.Builder normalDialog = new AlertDialog.Builder(this);
	    normalDialog.setTitle("Success!");
	    normalDialog.setMessage("Your password has been updated");
	    
	    normalDialog.setNeutralButton("Ok",
	        new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	return;
	        }});
	    normalDialog.show();
	}

	/**
	 * Reads the whole response body in 50-byte chunks and decodes it with the platform default
	 * charset. Any exception, such as a malformed URL or an I/O error, returns an empty string and
	 * sets InternetErrorDetected.
	 */
	private String GetUrl(String urlString) {
		  try {
		    URL url = new URL(urlString);
		    URLConnection urlConnection = url.openConnection();
		    InputStream is = urlConnection.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayOutputStream baf = new ByteArrayOutputStream();
		    int current = 0;
		    byte[] buffer = new byte[50];
		    while ( (current = bis.read(buffer, 0, 50)) !=-1)
		    	baf.write(buffer,0,current );
		    bis.close();

		    // Cleared on success so that a failure from an earlier attempt does not mark this
		    // reply as a network error.
		    InternetErrorDetected = false;

		    return baf.toString();
		  }
		  catch (Exception e){
			  InternetErrorDetected = true;
			  return "";
		  }
	}
}
