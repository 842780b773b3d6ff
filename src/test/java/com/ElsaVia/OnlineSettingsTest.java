/*
 * Checks the settings that go through the server and the push handlers, with a local server
 * started for each test by OnlineBase. The chat preference and the push switch are stored after
 * their server calls. The delete-account flow runs once with the server unreachable and once
 * succeeding. Push messages and token refreshes are fed straight to the listener services. Settle,
 * or a direct thread join, waits for the background work before the stored settings and server
 * state are read.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.galvovio.MyGcmListenerService;
import com.galvovio.MyInstanceIDListenerService;
import com.galvovio.RegistrationIntentService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The settings that go through the server, and the push handlers. */
@RunWith(RobolectricTestRunner.class)
public class OnlineSettingsTest extends OnlineBase
{
	@Test
	public void SettingsSaveTheChatPreferenceAndTurnPushOffAndOn() throws Exception
	{
		Account("alice", true);
		SettingsView settings = Robolectric.buildActivity(SettingsView.class, new Intent()).setup().get();
		Settle();
		((Spinner) settings.findViewById(R.id.chatpreferencespinner)).setSelection(1);
		Settle();
		assertEquals("1", Setting("chatpreference"));

		CheckBox push = (CheckBox) settings.findViewById(R.id.settingsViewPushEnabledCheckBox);
		assertTrue(push.isChecked());
		// Unchecking push stores 0 after the server call.
		push.performClick();
		Settle();
		assertEquals("0", Setting("ispushenabled"));

		// Checking push again starts RegistrationIntentService instead of storing 1; running that
		// service sets ispushenabled and the registration flag, which Await polls for.
		push.performClick();
		Intent registration = shadowOf(settings).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, registration).create().startCommand(0, 1);
		Await(() -> "1".equals(Setting("ispushenabled")));
		assertEquals("1", Setting("isfcmtokenregistrationcomplete"));
		assertTrue(push.isChecked());
	}

	@Test
	public void DeleteAccountLocksItAndClearsTheLoginBeforeTheAppExitsOrSaysItFailed() throws Exception
	{
		Account("alice", true);
		SettingsView settings = Robolectric.buildActivity(SettingsView.class, new Intent()).setup().get();
		Settle();
		// With the server down, confirming the deletion shows a failure toast and keeps the login.
		ServerDown();
		settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Settle();
		ServerUp();
		assertEquals("Failed to change setting.  Please check your network connection.", ShadowToast.getTextOfLatestToast());
		assertEquals("alice", Setting("username"));

		settings.findViewById(R.id.settingsDeleteAccountButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The server waits while the click runs, so the thread's last step (finishAffinity and
		// System.exit, which would end the test JVM) is posted only after the looper stops here.
		synchronized (StandInServer.class)
		{
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the delete thread is joined, not Settle, because Settle would idle the main looper
		// and run the queued exit.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("DeleteAccountBackground"))
				thread.join(20000);
		assertEquals("", Setting("username"));
		assertEquals("", Setting("password"));
		// The deleted account now refuses both the deletedaccount hash and the old password hash.
		assertEquals("<PasswordError />", Call("verify.php?user=alice&pass=" + MD5.hash("deletedaccount") + "&cache=0"));
		assertEquals("<PasswordError />", Call("verify.php?user=alice&pass=" + Pass("alice") + "&cache=0"));
		// the main looper is not run again: the queued exit is dropped when the test ends
	}

	@Test
	public void PushMessageNotifiesAndSyncsAndANewTokenIsRegistered() throws Exception
	{
		Account("alice", true);
		Robolectric.buildService(SyncGames.class, new Intent()).create();
		MyGcmListenerService listener = Robolectric.buildService(MyGcmListenerService.class, new Intent()).create().get();
		// A message with no count and @ shows no notification and asks for no sync.
		listener.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "hello")));
		Settle();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
		assertNull(LastBroadcast(SyncGames.SYNCGAMES_UPDATEREQUEST));

		// A message of the form count@text becomes notification 1, with the count in its title and
		// the text after @ as its content, and triggers a sync that completes.
		listener.onMessageReceived(new RemoteMessage("server", Collections.singletonMap("message", "2@bob moved")));
		Settle();
		assertEquals("ElsaVia:  2 moves waiting...", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());
		assertEquals("bob moved", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
		assertNotNull(LastBroadcast(SyncGames.SYNCGAMES_UPDATEREQUEST));
		assertNotNull(LastBroadcast(SyncGames.SYNCGAMES_COMPLETED));

		// A token refresh registers the token, sets the flag and broadcasts REGISTRATION_COMPLETE.
		Robolectric.buildService(MyInstanceIDListenerService.class, new Intent()).create().get().onTokenRefresh();
		Settle();
		assertEquals("1", Setting("isfcmtokenregistrationcomplete"));
		assertNotNull(LastBroadcast(MyInstanceIDListenerService.REGISTRATION_COMPLETE));
	}
}
