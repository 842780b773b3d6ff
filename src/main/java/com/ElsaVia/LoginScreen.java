/*
 * Lets a user either create an account or log in, switching one screen between the two modes
 * through isLoginViewVisible. Submitting disables the inputs, checks the username and password
 * locally, hashes the password with MD5, and starts a background thread that sends the request. On
 * success that thread saves the username and hash in the settings database and opens the startup
 * activity. On failure it sets attemptedLoginErrorMessage and posts ShowError to the UI thread,
 * which shows the message and re-enables the inputs. A taken username also brings up a dialog that
 * can switch the screen to login mode.
 */
package com.ElsaVia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class LoginScreen extends Activity {
    TextView createUsernameTitle;
    TextView directionsTextView;
    EditText usernameEditText;
    EditText passwordEditText;
    EditText passwordAgainEditText;
    TextView passwordAgainPromptTextView;
    Button enterButton;
    TextView loginAccountTextView;
    TextView errorFeedbackTextView;
    ProgressBar progressBar;
    TextView progressFeedback;    
    Runnable createAccountRunnable;
    Runnable loginRunnable;
    /**
     * GetUrl writes this on the worker thread, and DoCreateAccount or DoLogin reads it straight
     * after on that thread; true means the request threw.
     */
    boolean InternetErrorDetected;
    /**
     * False means account-creation mode, with the second password field shown; true means login
     * mode. The mode link flips it, and the already-registered dialog sets it to true.
     */
    boolean isLoginViewVisible = false;
    /**
     * Filled on the worker thread and read by ShowError() on the UI thread through
     * ShowLoginOrAccountCreationError.
     */
    String attemptedLoginErrorMessage;
    /**
     * Set before the worker thread starts, so the worker sends the attempt that was just
     * submitted; the already-registered dialog also shows this username.
     */
    String currentAttemptedUsername;
    String currentAttemptedMD5Password;
    
    /**
     * Username and MD5 hash go in the query string; the last %s is the current time in
     * milliseconds, so each request URL differs.
     */
    static String CreateAccountRestFormat = "http://www.checkersserver.example/elsavia/methods/createaccount.php?user=%s&pass=%s&cache=%s";
    static String VerifyLoginRestFormat = "http://www.checkersserver.example/elsavia/methods/verify.php?user=%s&pass=%s&cache=%s";
    
    
    private Runnable ShowLoginOrAccountCreationError = new Runnable() {
        public void run () {
            ShowError();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.loginscreen);
        
        createUsernameTitle = (TextView) findViewById(R.id.createUsernameTitle);
        
        directionsTextView = (TextView) findViewById(R.id.directions);
        
        errorFeedbackTextView = (TextView) findViewById(R.id.errorfeedback);
        
        usernameEditText = (EditText) findViewById(R.id.username);
        usernameEditText.setNextFocusDownId(R.id.password);
        
        passwordAgainPromptTextView = (TextView) findViewById(R.id.passwordagainprompt);

        loginAccountTextView = (TextView) findViewById(R.id.alreadyAccount);
        
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        progressFeedback = (TextView) findViewById(R.id.progressFeedback);
        
        enterButton = (Button) findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreateAccountOrLogin();
            }
        });
        
        passwordEditText = (EditText) findViewById(R.id.password);
        passwordEditText.setNextFocusDownId(R.id.passwordagain);
        // In login mode the password field is the last input, so its keyboard action submits. In
        // create mode it returns false and leaves the action to default handling.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (isLoginViewVisible) {
                    CreateAccountOrLogin();
                    return true;
                }
                
                return false;
            }
        });
        
        passwordAgainEditText = (EditText) findViewById(R.id.passwordagain);
        passwordAgainEditText.setNextFocusDownId(R.id.enterButton);
        passwordAgainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                CreateAccountOrLogin();
                return true;
            }
        });
        
        // Entering login mode hides the second password field and its prompt with GONE, so they
        // take no space, and sets the password keyboard action to Go. Leaving login mode restores
        // both and sets the action back to Next.
        loginAccountTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (isLoginViewVisible) {
                    createUsernameTitle.setText("Create a Username");
                    directionsTextView.setText("In order to play Checkers By Post, you will need to create a username and password");
                    loginAccountTextView.setText(R.string.already_have_account);
                    passwordEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    
                    passwordAgainEditText.setVisibility(View.VISIBLE);
                    passwordAgainPromptTextView.setVisibility(View.VISIBLE);                    
                } else {
                    createUsernameTitle.setText("Log In");
                    directionsTextView.setText("Enter your existing username and password below to log in.");
                    loginAccountTextView.setText(R.string.create_an_account);
                    passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
                    
                    passwordAgainEditText.setVisibility(View.GONE);
                    passwordAgainPromptTextView.setVisibility(View.GONE);                    
                }
                isLoginViewVisible = !isLoginViewVisible;
            }
        });
    }
    
    /**
     * Disables every input first, so no second submission can start while one is pending. Each
     * early return goes through ShowError, which re-enables them.
     */
    public void CreateAccountOrLogin() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameEditText.getWindowToken(),0);
        
        usernameEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
        passwordAgainEditText.setEnabled(false);
        enterButton.setEnabled(false);
        loginAccountTextView.setEnabled(false);

        errorFeedbackTextView.setVisibility(View.INVISIBLE);
        
        // The username is lowercased and written back, so the field shows what will be sent;
        // "Player7" becomes "player7".
        String username = usernameEditText.getText().toString().toLowerCase();
        usernameEditText.setText(username);

        if (username == null || username.length() == 0) {
            ShowError("Oops, you need to first enter a username.");
            return;        
        }
        // Only ASCII a to z and 0 to 9 pass. Uppercase input is accepted because it was already
        // lowercased, but a space, underscore or accented letter is rejected.
        for (int i = 0; i < username.length(); i++) {
            char c = username.charAt(i);
            if ((c < 'a' || c > 'z')
             && (c < '0' || c > '9')) {
                ShowError("Oops, your username can only contain letters and numbers.");
                return;
            }            
        }

        String password = passwordEditText.getText().toString();

        if (password.length() == 0) {
            ShowError("Oops, your password can not be empty.");
            return;            
        }
        
        if (isLoginViewVisible) {
        	progressFeedback.setText("Logging in...");
        	progressBar.setVisibility(View.VISIBLE);
        	progressFeedback.setVisibility(View.VISIBLE);
            AsyncLogin(username, MD5.hash(password));
        } else {        
        	progressFeedback.setText("Creating an account...");
        	progressBar.setVisibility(View.VISIBLE);
        	progressFeedback.setVisibility(View.VISIBLE);
        	
            // The progress views are already visible here; on a mismatch, ShowError hides them
            // again through ResetAllFieldsToEnabled.
            if (passwordAgainEditText.getText().toString().equals(password) != true) {
                ShowError("Oops, your desired password needs to be identically entered twice.");
                return;                                    
            }
            AsyncCreateAccount(username, MD5.hash(password));
        }
    }
    
    /**
     * Undoes the disabling done in CreateAccountOrLogin and hides the progress views; every error
     * path calls it, so the form becomes usable again.
     */
    public void ResetAllFieldsToEnabled() {
        usernameEditText.setEnabled(true);
        passwordEditText.setEnabled(true);
        passwordAgainEditText.setEnabled(true);
        enterButton.setEnabled(true);
        loginAccountTextView.setEnabled(true);
        progressBar.setVisibility(View.INVISIBLE);
        progressFeedback.setVisibility(View.INVISIBLE);
    }
    
    public void ShowError() {
        ShowError(attemptedLoginErrorMessage);
    }
    /**
     * Set on the worker thread when the server reports the username taken; ShowError clears it, so
     * each such reply brings up the dialog once.
     */
    private boolean UsernameAlreadyRegistered = false;
    
    public void ShowError(String errorMessage) {
        if (UsernameAlreadyRegistered) {
            UsernameAlreadyRegistered = false;
            ShowUserThatTheyCanLogInWithTheUsername();
        }

        errorFeedbackTextView.setText(errorMessage);
        errorFeedbackTextView.setVisibility(View.VISIBLE);
        
        ResetAllFieldsToEnabled();
        
        return;
    }
    
    /**
     * The method run on the thread takes no arguments, so the attempt is stored in fields before
     * the thread starts and read from there.
     */
    public void AsyncCreateAccount(String username, String md5Password) {
        this.currentAttemptedUsername = username;
        this.currentAttemptedMD5Password = md5Password;
        createAccountRunnable = new Runnable() {
            public void run(){
                DoCreateAccount();
            }
        };
        Thread createAccountThread = new Thread(null, createAccountRunnable, "CreateAccountBackground");
        createAccountThread.start();
    }

    public void AsyncLogin(String username, String md5Password) {
        this.currentAttemptedUsername = username;
        this.currentAttemptedMD5Password = md5Password;
        loginRunnable = new Runnable() {
            public void run(){
                DoLogin();
            }
        };
        Thread loginThread = new Thread(null, loginRunnable, "LoginBackground");
        loginThread.start();
    }

    /**
     * Runs on the worker thread. Only an exact "<Success />" reply saves the credentials and moves
     * on. "<UsernameAlreadyTaken />" also raises the flag that makes ShowError offer login. Any
     * other text, even a known reply with extra whitespace, counts as a generic failure.
     */
    public void DoCreateAccount() {    	
        long milliseconds = new Date().getTime();
        String newAccountResultXml = GetUrl(String.format(CreateAccountRestFormat, currentAttemptedUsername, currentAttemptedMD5Password, milliseconds));
        if (newAccountResultXml != "" && InternetErrorDetected == false) {            
            if (newAccountResultXml.equals("<Success />")) {
                // The settings database is opened around the two writes and keeps the MD5 hash,
                // not the typed password.
                SettingsDatabase mySettings = new SettingsDatabase(this);
                mySettings.open();
                mySettings.putSetting("username", currentAttemptedUsername);
                mySettings.putSetting("password",  currentAttemptedMD5Password);
                mySettings.close();
                // Called on the worker thread; it starts the startup activity and finishes this
                // one.
                GotoMainView();
            } else if (newAccountResultXml.equals("<UsernameAlreadyTaken />")) {
                UsernameAlreadyRegistered = true;
                attemptedLoginErrorMessage ="Sorry, that username is already taken.  Try another.";
                runOnUiThread(ShowLoginOrAccountCreationError);                
            } else {
                attemptedLoginErrorMessage = "Oops, we were unable to create an account for you.  Please try again.  If the problem persists, please let us know!";
                runOnUiThread(ShowLoginOrAccountCreationError);
            }
        } else {
        	attemptedLoginErrorMessage = "Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!";
            runOnUiThread(ShowLoginOrAccountCreationError);
        }
    }

 /**
  * Follows the same flow as DoCreateAccount against the verify request, with separate messages for
  * an unknown username and a wrong password; it never sets the already-registered flag.
  */
 public void DoLogin() {
        long milliseconds = new Date().getTime();
        String verifyResultXml = GetUrl(String.format(VerifyLoginRestFormat, currentAttemptedUsername, currentAttemptedMD5Password, milliseconds));
        
        if (verifyResultXml != "" && InternetErrorDetected == false) {
            if (verifyResultXml.equals("<Success />")) {
                SettingsDatabase mySettings = new SettingsDatabase(this);
                mySettings.open();
                mySettings.putSetting("username", currentAttemptedUsername);
                mySettings.putSetting("password",  currentAttemptedMD5Password);
                mySettings.close();
                GotoMainView();
            } else if (verifyResultXml.equals("<UnknownUsername />")) {
            	attemptedLoginErrorMessage = "Sorry, that username has not yet been registered.  If you need to create an account, tap the link at the bottom of this page.";
                runOnUiThread(ShowLoginOrAccountCreationError);                
            } else if (verifyResultXml.equals("<PasswordError />")) {
            	attemptedLoginErrorMessage = "Oops, your password did not match your username. Please try again.";
                runOnUiThread(ShowLoginOrAccountCreationError);                
            } else {
            	attemptedLoginErrorMessage = "Oops, we were unable to log you in.";
                runOnUiThread(ShowLoginOrAccountCreationError);                
            }        	
        } else {
            attemptedLoginErrorMessage = "Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!";
            runOnUiThread(ShowLoginOrAccountCreationError);                
        }	
              
 }

 /**
  * finish() takes this screen off the back stack, so going Back from the startup activity does not
  * land here.
  */
 public void GotoMainView() {
     Intent intent = new Intent(this, ElsaViaStartup.class);
     startActivity(intent);
     finish();
 }

    /**
     * Reads the whole response in 50-byte chunks and decodes it with the platform default charset.
     * Any exception returns the empty string and sets InternetErrorDetected; success clears it.
     */
    private String GetUrl(String urlName) {
        try {
            URL url = new URL(urlName);
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[50];
            int actual = 0;

            while (actual != -1) {
                actual = bis.read(buffer, 0, buffer.length);
                if (actual != -1) {
                    baos.write(buffer, 0, actual);
                }
            }
            bis.close();

            InternetErrorDetected = false;
            return baos.toString();
        } catch (Exception e){
            InternetErrorDetected = true;
            return "";
        }
    }
    
    /**
     * Built from ShowError on the UI thread. Ok switches the screen to login mode, as the mode
     * link does, but sets isLoginViewVisible to true outright instead of toggling it, so the
     * result is the same from either mode. The typed username stays in the field, and Cancel only
     * closes the dialog.
     */
    private void ShowUserThatTheyCanLogInWithTheUsername() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Username " + currentAttemptedUsername + " already registered");
        builder.setMessage("That username is already registered. Are you " + currentAttemptedUsername + "?  Click OK to log in as " + currentAttemptedUsername + ":");
        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {                
                errorFeedbackTextView.setText("");
                errorFeedbackTextView.setVisibility(View.GONE);
                
                createUsernameTitle.setText("Log In");
                directionsTextView.setText("Enter your existing username and password below to log in.");
                loginAccountTextView.setText(R.string.create_an_account);
                passwordEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
                
                passwordAgainEditText.setVisibility(View.GONE);
                passwordAgainPromptTextView.setVisibility(View.GONE);
                
                isLoginViewVisible = true;        
            }            
        });
        builder.setNegativeButton("Cancel", null);

        // Vibrates for 250 ms as the dialog opens.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(250);        
        builder.show();
    }
}
