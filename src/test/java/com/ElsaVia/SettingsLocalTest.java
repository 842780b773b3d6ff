/*
 * Checks SettingsView's local behaviour with no server: the board and piece colour choices, the
 * rules spinner, the buttons that open other screens or system settings, and the contact screen's
 * mail text. Each test opens the screen after alice is stored as the username, then reads results
 * back through SettingsDatabase or the views' background colours.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsLocalTest
{
	/**
	 * Rebuilt for each test by OpenSettings.
	 */
	SettingsView settings;

	@Before
	public void OpenSettings()
	{
		// The username is stored before the screen is built so that the contact mail later carries
		// alice.
		GameListsTest.Setting(RuntimeEnvironment.getApplication(), "username", "alice");
		settings = Robolectric.buildActivity(SettingsView.class).setup().get();
	}

	String Stored(String name)
	{
		SettingsDatabase db = new SettingsDatabase(settings);
		db.open();
		String value = db.getSetting(name);
		db.close();
		return value;
	}

	int Marked(int id)
	{
		// The chosen option's background is the accent colour and the others have colour 0; this
		// reads that colour.
		return ((ColorDrawable) settings.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void BoardAndPieceColoursAreSavedAndMarkedAndTheRulesSpinnerSavesThePreference()
	{
		// Wood board and red-white pieces are marked by default. Picking blue and black-red stores
		// blue and 1, moves the marks and switches the preview to the blue board drawable.
		int accent = settings.getResources().getColor(R.color.accent);
		assertEquals(accent, Marked(R.id.settingsWoodBoardLayout));
		assertEquals(accent, Marked(R.id.settingsRedWhitePieces));

		settings.findViewById(R.id.settingsBlueBoardLayout).performClick();
		settings.findViewById(R.id.settingBlackRedPieces).performClick();
		assertEquals("blue", Stored("boardcolor"));
		assertEquals("1", Stored("piececolorscheme"));
		assertEquals(accent, Marked(R.id.settingsBlueBoardLayout));
		assertEquals(0, Marked(R.id.settingsWoodBoardLayout));
		assertEquals(accent, Marked(R.id.settingBlackRedPieces));
		assertEquals(0, Marked(R.id.settingsRedWhitePieces));
		ImageView board = settings.findViewById(R.id.settingsBlackWhitePiecesBoard);
		assertEquals(R.drawable.settingsblueboard, shadowOf(board.getDrawable()).getCreatedFromResId());

		Spinner rules = settings.findViewById(R.id.rulespreferencespinner);
		// Spinner positions are stored one lower, so position 1 stores 0 and position 0 stores -1;
		// idle runs the posted selection callback before the value is read.
		rules.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", Stored("rulespreference"));
		rules.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-1", Stored("rulespreference"));
	}

	Intent Click(int id)
	{
		settings.findViewById(id).performClick();
		// Clicks the view and returns the intent of the activity it started.
		return shadowOf(settings).getNextStartedActivity();
	}

	@Test
	public void ButtonsOpenTheirScreensAndContactSendsVersionAndUsername()
	{
		Intent rules = Click(R.id.settingsRulesButton);
		assertEquals(RulesView.class.getName(), rules.getComponent().getClassName());
		// Building RulesView from the intent checks that the screen starts with it.
		Robolectric.buildActivity(RulesView.class, rules).setup();
		assertEquals(ChangePasswordView.class.getName(), Click(R.id.settingsChangePasswordButton).getComponent().getClassName());
		Intent browser = Click(R.id.settingsGetMoreGamesByPostButton);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.boardplay.example"), browser.getData());

		// Android 8 and later: the system notification settings replace the sound and vibrate boxes.
		assertEquals(View.GONE, settings.findViewById(R.id.settingsViewPlaySoundOnNotificationCheckBox).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.settingsViewVibrateOnNotificationCheckBox).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.settingsChangeNotificationSettingsButton).getVisibility());
		// The notification button opens the system notification settings for this package.
		Intent channels = Click(R.id.settingsChangeNotificationSettingsButton);
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, channels.getAction());
		assertEquals(settings.getPackageName(), channels.getStringExtra(Settings.EXTRA_APP_PACKAGE));

		// The contact screen shows the version, and its mail text carries both the version and the
		// username.
		Activity contact = Robolectric.buildActivity(ContactView.class, Click(R.id.settingsContactButton)).setup().get();
		assertEquals("(ElsaVia version 1.0)", GameListsTest.Text(contact, R.id.contactVersionTextView));
		contact.findViewById(R.id.contactSendEmail).performClick();
		Intent mail = shadowOf(contact).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("(Version: android v1.0 username: alice)"));
	}
}
