/*
 * Checks which screen Splash opens, writing settings straight into the app's storage rather than
 * going through the login screen. Each test gets a fresh Robolectric application, so the test
 * without a stored login sees no settings. With a stored login, Splash must hand off to
 * ElsaViaStartup, whose header has to show the stored record.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	/**
	 * Creates Splash and moves the paused main looper on one second so its delayed hand-off runs.
	 * Then checks that Splash is finishing and returns the intent it started.
	 */
	private static Intent StartSplash()
	{
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void SplashWithoutStoredLoginOpensLoginScreen()
	{
		Intent next = StartSplash();

		assertEquals(LoginScreen.class.getName(), next.getComponent().getClassName());
		// Building the login screen from Splash's own intent checks that it starts without
		// throwing.
		Robolectric.buildActivity(LoginScreen.class, next).setup();
	}

	/**
	 * Stores a login and a record as the app's settings before Splash starts, since which screen
	 * Splash opens depends on them. The counts are passed as strings, exactly as they are stored.
	 */
	private static ElsaViaStartup StartWithStoredLogin(String wins, String draws, String losses)
	{
		SettingsDatabase settings = new SettingsDatabase(RuntimeEnvironment.getApplication());
		settings.open();
		settings.putSetting(SettingsDatabase.SETTING_USERNAME, "alice");
		settings.putSetting(SettingsDatabase.SETTING_PASSWORD, MD5.hash("secret"));
		settings.putSetting("wins", wins);
		settings.putSetting("draws", draws);
		settings.putSetting("losses", losses);
		settings.putSetting("ranking", "1234");
		settings.close();

		Intent next = StartSplash();
		assertEquals(ElsaViaStartup.class.getName(), next.getComponent().getClassName());

		ElsaViaStartup startup = Robolectric.buildActivity(ElsaViaStartup.class, next).setup().get();
		// Runs whatever the game lists posted while starting, before their views are read.
		shadowOf(Looper.getMainLooper()).idle();
		return startup;
	}

	@Test
	public void SplashWithStoredLoginOpensTheGameListsWithTheHeader()
	{
		ElsaViaStartup startup = StartWithStoredLogin("3", "1", "2");

		TabHost tabs = startup.getTabHost();
		assertEquals(3, tabs.getTabWidget().getTabCount());
		assertEquals("alice", ((TextView)startup.findViewById(R.id.statisticsUsername)).getText().toString());
		assertEquals("Wins: 3", ((TextView)startup.findViewById(R.id.statisticsWinsTextView)).getText().toString());
		assertEquals("Draws: 1", ((TextView)startup.findViewById(R.id.statisticsDrawsTextView)).getText().toString());
		assertEquals("Losses: 2", ((TextView)startup.findViewById(R.id.statisticsLossesTextView)).getText().toString());
		assertEquals("Rating: 1234", ((TextView)startup.findViewById(R.id.statisticsRatingTextView)).getText().toString());
	}

	/** At the default 320dp width, a line of the header or the buttons may only end between words. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void GameListsHeaderAndButtonsReadWholeAtTheDefaultWidth()
	{
		// Two-digit counts lengthen the header texts, for example "Losses: 14", which makes a wrap
		// inside a word more likely at 320dp.
		ElsaViaStartup startup = StartWithStoredLogin("12", "10", "14");

		int[] ids = { R.id.statisticsUsername, R.id.statisticsWinsTextView, R.id.statisticsDrawsTextView,
				R.id.statisticsLossesTextView, R.id.statisticsRatingTextView, R.id.addGameButton,
				R.id.yourRatingButton, R.id.leaderboardButton, R.id.settingsButton };
		for (int id : ids)
		{
			TextView view = (TextView)startup.findViewById(id);
			// NATIVE graphics mode measures the text with real fonts, and the line breaks checked
			// here depend on that.
			Layout layout = view.getLayout();
			// Only lines before the last are checked, since the last ends with the text itself. A
			// break after "Wins: " leaves getLineEnd just past the space, so charAt(end - 1) is '
			// '. A text that fits on one line is never checked.
			for (int line = 0; line < layout.getLineCount() - 1; line++)
				assertEquals(view.getText() + " breaks inside a word", ' ', view.getText().charAt(layout.getLineEnd(line) - 1));
		}
	}
}
