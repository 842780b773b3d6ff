/*
 * Drives the login and change-password screens under Robolectric against the local server that
 * OnlineBase starts for each test. Each test checks three things: the error text a screen shows,
 * the activity it starts next, and the username and password hash it stores in SettingsDatabase.
 * Enter fills the fields, clicks and waits for the background work through Settle, so every
 * assertion sees the finished round trip. Calls made straight to the server through Call confirm
 * what the server recorded.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Creating an account, logging in and changing the password, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineAccountTest extends OnlineBase
{
	/** Types into the screen's fields (null: left as is), clicks its button and returns the error shown, or null. */
	static String Enter(Activity screen, int buttonId, String... texts) throws Exception
	{
		// The enter button belongs to LoginScreen, which has a username field before the two
		// password fields; any other button is taken as the change-password screen, which has only
		// the two password fields. Texts fill these fields in order, so passing two texts on
		// LoginScreen fills username and password and leaves the repeat field untouched.
		int[] fields = buttonId == R.id.enterButton ? new int[] { R.id.username, R.id.password, R.id.passwordagain } : new int[] { R.id.password, R.id.passwordagain };
		for (int i = 0; i < texts.length; i++)
			((EditText) screen.findViewById(fields[i])).setText(texts[i]);
		screen.findViewById(buttonId).performClick();
		// The click starts work off the main thread, and Settle joins it and runs what it posted,
		// so the error view is final when read.
		Settle();
		TextView error = (TextView) screen.findViewById(R.id.errorfeedback);
		// A hidden error view means the action went through, which is returned as null.
		return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
	}

	static String Next(Activity screen)
	{
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Null when the screen started nothing, so a test can assert that refused input keeps the
		// user on the screen.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void CreateAccountChecksInputStoresTheNewNameAndRefusesATakenOne() throws Exception
	{
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, new Intent()).setup().get();
		// These four inputs are each refused before anything is created, which the assertNull
		// after them confirms by finding no started activity.
		assertEquals("Oops, you need to first enter a username.", Enter(screen, R.id.enterButton, "", "pw", "pw"));
		assertEquals("Oops, your username can only contain letters and numbers.", Enter(screen, R.id.enterButton, "al-ice", "pw", "pw"));
		assertEquals("Oops, your password can not be empty.", Enter(screen, R.id.enterButton, "alice", "", ""));
		assertEquals("Oops, your desired password needs to be identically entered twice.", Enter(screen, R.id.enterButton, "alice", "pw", "px"));
		assertNull(Next(screen));

		// The mixed-case name Alice is accepted and stored as alice, and the password is kept only
		// as its MD5.hash, which the server then verifies.
		assertNull(Enter(screen, R.id.enterButton, "Alice", "pw", "pw"));
		assertEquals(ElsaViaStartup.class.getName(), Next(screen));
		assertEquals("alice", Setting("username"));
		assertEquals(MD5.hash("pw"), Setting("password"));
		assertEquals("<Success />", Call("verify.php?user=alice&pass=" + MD5.hash("pw") + "&cache=0"));

		// A fresh screen trying the same name gets the taken message and an alert; the alert's
		// neutral button switches that screen to log-in mode, hiding the repeat-password field.
		LoginScreen other = Robolectric.buildActivity(LoginScreen.class, new Intent()).setup().get();
		assertEquals("Sorry, that username is already taken.  Try another.", Enter(other, R.id.enterButton, "alice", "new", "new"));
		assertNull(Next(other));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Username alice already registered", shadowOf(offer).getTitle().toString());
		offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Settle();
		assertEquals("Log In", ((TextView) other.findViewById(R.id.createUsernameTitle)).getText().toString());
		assertEquals(View.GONE, other.findViewById(R.id.passwordagain).getVisibility());
	}

	@Test
	public void LogInStoresTheLoginOrSaysWhatIsWrong() throws Exception
	{
		Account("bob", false);
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class, new Intent()).setup().get();
		// alreadyAccount switches to log-in mode, so Enter below fills only the username and
		// password.
		screen.findViewById(R.id.alreadyAccount).performClick();

		assertEquals("Sorry, that username has not yet been registered.  If you need to create an account, tap the link at the bottom of this page.",
				Enter(screen, R.id.enterButton, "carol", "bobpw"));
		assertEquals("Oops, your password did not match your username. Please try again.", Enter(screen, R.id.enterButton, "bob", "wrong"));
		// ServerDown makes connections fail and gives the network error text; ServerUp has to
		// follow before the successful login below.
		ServerDown();
		assertEquals("Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!",
				Enter(screen, R.id.enterButton, "bob", "bobpw"));
		ServerUp();
		assertNull(Next(screen));
		// None of the failed attempts stored a username.
		assertEquals("", Setting("username"));

		assertNull(Enter(screen, R.id.enterButton, "bob", "bobpw"));
		assertEquals(ElsaViaStartup.class.getName(), Next(screen));
		assertEquals("bob", Setting("username"));
		assertEquals(Pass("bob"), Setting("password"));
	}

	@Test
	public void ChangePasswordChecksInputAndTheOldPassword() throws Exception
	{
		Account("bob", true);
		ChangePasswordView screen = Robolectric.buildActivity(ChangePasswordView.class, new Intent()).setup().get();
		assertEquals("Oops, your password can not be empty.", Enter(screen, R.id.changePasswordButton, "", ""));
		assertEquals("Oops, your desired password needs to be identically entered twice.", Enter(screen, R.id.changePasswordButton, "new", "newer"));

		// The stored hash stands for the current password, so storing a wrong one makes the change
		// fail and leaves the stored value as it was.
		Store("password", MD5.hash("notbobs"));
		assertEquals("Oops, your current password did not match your username", Enter(screen, R.id.changePasswordButton, "new", "new"));
		assertEquals(MD5.hash("notbobs"), Setting("password"));

		// With the right hash stored the change succeeds: the new hash is stored, a confirmation
		// dialog appears and the server accepts the new hash.
		Store("password", Pass("bob"));
		assertNull(Enter(screen, R.id.changePasswordButton, "new", "new"));
		assertEquals(MD5.hash("new"), Setting("password"));
		assertEquals("Your password has been updated", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("<Success />", Call("verify.php?user=bob&pass=" + MD5.hash("new") + "&cache=0"));
	}
}
