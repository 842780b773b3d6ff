/*
 * Robolectric tests of the game lists on the startup screen: each test stores settings and games
 * through ElsaViaStartup's storage helpers (or writes raw game files), builds the ElsaViaStartup
 * activity, then reads its lists, tab icons, statistics, notification and dialogs. SignedIn runs
 * before every test and resets the static state the helpers keep, so games saved by one test do
 * not show up in the next. Online builds games with a chosen colour, opponent, date and move
 * strings; Row, TabIcon and Text read values back out of the built views.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameListsTest
{
	/**
	 * The application context that every test stores its settings and game files into.
	 */
	Application app;

	@Before
	public void SignIn()
	{
		app = SignedIn();
	}

	/** A fresh start of the app with alice signed in, for each test. */
	static Application SignedIn()
	{
		// The storage helpers keep the first context they see in a static; each test has a new one.
		ElsaViaStartup.mainContext = null;
		// This static collection of hand-off game IDs is emptied together with mainContext, so IDs
		// created in an earlier test are not carried over.
		ElsaViaStartup.localHandoffGameIDs.clear();
		// Robolectric's clock starts in 1970; the hand-off game is dated by it.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		Setting(app, "username", "alice");
		return app;
	}

	static void Setting(Context c, String name, String value)
	{
		SettingsDatabase db = new SettingsDatabase(c);
		db.open();
		db.putSetting(name, value);
		db.close();
	}

	/** An online game of alice's; moves alternate black, white, ... */
	static Game Online(int id, boolean aliceIsWhite, String opponent, Date lastMove, String... moves)
	{
		Game g = new Game();
		g.ID = id;
		g.Type = GameType.Online;
		g.PlayerIsWhite = aliceIsWhite;
		g.WhitePlayer = aliceIsWhite ? "alice" : opponent;
		g.BlackPlayer = aliceIsWhite ? opponent : "alice";
		g.FirstMoveDate = lastMove;
		g.LastMoveDate = lastMove;
		g.GameWasAccepted = true;
		for (int i = 0; i < moves.length; i++)
			g.AllMoves.add(new Move(moves[i], i % 2 == 1));
		g.GameOver = moves.length > 0 && moves[moves.length - 1].endsWith("!");
		return g;
	}

	static Date DaysAgo(int days)
	{
		// Dividing by 1000 and multiplying back drops the milliseconds; the long literal keeps the
		// product from overflowing int, since 200 days is 17,280,000,000 ms.
		return new Date(System.currentTimeMillis() / 1000 * 1000 - days * 86400000L);
	}

	void Write(String file, String text)
	{
		// Try-with-resources closes the stream, and an IOException becomes an AssertionError so
		// that the test fails.
		try (java.io.OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes());
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError(e);
		}
	}

	static String Row(ListView list, int position, int field)
	{
		// Passing null as the convert view makes the adapter inflate a fresh row for the position.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(field)).getText().toString();
	}

	static int TabIcon(ElsaViaStartup a, int tab)
	{
		ImageView icon = (ImageView) a.getTabHost().getTabWidget().getChildTabViewAt(tab).findViewById(android.R.id.icon);
		// The drawable records the resource it was loaded from, which is then compared with the
		// R.drawable tab icons.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	static String Text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void StoredGamesFallIntoTheThreeListsWithCountsHeaderAndNotification()
	{
		Setting(app, "wins", "3");
		Setting(app, "draws", "1");
		Setting(app, "losses", "2");
		Setting(app, "ranking", "1234");
		int handoffID = ElsaViaStartup.CreateHandoffGame(app, 0);
		ElsaViaStartup.SaveGameToStorage(app, Online(11, false, "bob", DaysAgo(2)));
		ElsaViaStartup.SaveGameToStorage(app, Online(12, true, "carl", DaysAgo(1)));
		// dave's game has one black move, so it is white's move and therefore alice's, while
		// carl's game has no moves yet and stays black's, so it is not alice's move.
		ElsaViaStartup.SaveGameToStorage(app, Online(13, true, "dave", DaysAgo(3), "9-13"));
		// The deprecated Date constructor counts the year from 1900 and the month from zero, so
		// month 3 on the next line prints as 4 in the bottom text.
		Game won = Online(14, false, "erin", new Date(124, 2, 5), "9-13!");
		won.IsRanked = true;
		ElsaViaStartup.SaveGameToStorage(app, won);
		ElsaViaStartup.SaveGameToStorage(app, Online(15, true, "frank", new Date(124, 3, 1), "9-13!"));
		// Computer games get negative IDs and are stored as "gamea" plus the absolute value, so
		// the ID is negated here.
		Game resigned = ElsaViaStartup.LoadGameFromStorage(app, "gamea" + -ElsaViaStartup.CreateVsComputerGame(app, 0, ComputerSkillLevel.Easy));
		resigned.AllMoves.add(new Move("r!", false));
		resigned.GameOver = true;
		resigned.LastMoveDate = new Date(124, 1, 1);
		ElsaViaStartup.SaveGameToStorage(app, resigned);
		// a damaged, an empty and a cut-off game file are passed over
		Write("game16", "1,16,Online,x");
		Write("game17", "");
		Write("game18", Online(18, true, "hank", DaysAgo(1)).toString().split("\n")[0]);

		ElsaViaStartup a = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();

		ListView yourMoves = a.findViewById(R.id.listview_YourMoves);
		// The expected order is dave (three days ago), then bob (two days ago), then the hand-off
		// game created now, so the oldest move comes first.
		assertEquals(3, yourMoves.getCount());
		assertEquals("vs. dave", Row(yourMoves, 0, R.id.toptext));
		assertEquals("vs. bob", Row(yourMoves, 1, R.id.toptext));
		assertEquals("Player 1's move...", Row(yourMoves, 2, R.id.toptext));
		ListView theirMoves = a.findViewById(R.id.listview_TheirMoves);
		assertEquals(1, theirMoves.getCount());
		assertEquals("vs. carl", Row(theirMoves, 0, R.id.toptext));
		ListView finished = a.findViewById(R.id.listview_Finished);
		// Finished games run newest first: frank, then erin, then the resigned computer game.
		assertEquals(3, finished.getCount());
		assertEquals("You lost to frank", Row(finished, 0, R.id.toptext));
		assertEquals("on 2024/4/1", Row(finished, 0, R.id.bottomtext));
		assertEquals("You beat erin", Row(finished, 1, R.id.toptext));
		// the row of the won game, reused as the list does for the resigned computer game
		View row = finished.getAdapter().getView(1, null, finished);
		assertEquals(View.VISIBLE, row.findViewById(R.id.winicon).getVisibility());
		// Passing the won game's row back in as the convert view checks that the adapter hides the
		// win icon again when it reuses a row.
		row = finished.getAdapter().getView(2, row, finished);
		assertEquals("You lost to Computer (Easy)", ((TextView) row.findViewById(R.id.toptext)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.winicon).getVisibility());

		assertEquals(R.drawable.ic_tab_yourmove_3, TabIcon(a, 0));
		assertEquals(R.drawable.ic_tab_theirmove_1, TabIcon(a, 1));
		assertEquals("alice", Text(a, R.id.statisticsUsername));
		assertEquals("Wins: 3", Text(a, R.id.statisticsWinsTextView));
		assertEquals("Draws: 1", Text(a, R.id.statisticsDrawsTextView));
		assertEquals("Losses: 2", Text(a, R.id.statisticsLossesTextView));
		assertEquals("Rating: 1234", Text(a, R.id.statisticsRatingTextView));
		assertEquals(View.GONE, a.findViewById(R.id.firstgamehint_YourMoves).getVisibility());

		// Push is on by default: the two online games on alice's move are counted.
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only dave's and bob's online games are counted; the hand-off game on alice's list is
		// not.
		assertEquals("2 moves waiting...", shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Position 2 is the hand-off game, so the started GameView must carry its ID.
		yourMoves.performItemClick(null, 2, 0);
		Intent opened = shadowOf((Activity) a).getNextStartedActivity();
		assertEquals(GameView.class.getName(), opened.getComponent().getClassName());
		assertEquals(handoffID, opened.getIntExtra("com.ElsaVia.Game", 0));
	}

	@Test
	public void WithNoGamesHintsShowAndSyncedGameOverMessagesShowOneDialogAfterAnother()
	{
		ElsaViaStartup a = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.firstgamehint_YourMoves).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.firstgamehint_Finished).getVisibility());
		assertEquals(R.drawable.ic_tab_yourmove, TabIcon(a, 0));
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(nm).getNotification(1));

		Intent done = new Intent("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");
		// The game-over messages are joined with "@", one dialog per message.
		done.putExtra(SyncGames.SYNC_GAMEOVER_MESSAGES, "bob resigned@carl won");
		a.sendBroadcast(done);
		// Idling the main looper delivers the broadcast before the dialogs are checked.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("bob resigned", shadowOf(first).getMessage());
		// Pressing the neutral button of the first dialog is what brings up the second one.
		first.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		assertEquals("carl won", shadowOf(second).getMessage());
	}

	@Test
	public void FinishedGamesOverTheLimitAreTrimmedOldestFirst()
	{
		// The oldest finished game is an unranked one with gina; then 51 ranked ones.
		Game unranked = Online(99, false, "gina", DaysAgo(200), "9-13!");
		ElsaViaStartup.SaveGameToStorage(app, unranked);
		for (int id = 100; id <= 150; id++)
		{
			// Ranked game 100 is dated 199 days ago and game 150 is dated 149 days ago, so 100 is
			// the oldest ranked game and only the unranked game 99 is older.
			Game ranked = Online(id, false, "bob", DaysAgo(199 - (id - 100)), "9-13!");
			ranked.IsRanked = true;
			// Game 100 gets 1200 + 100 = 1300, the rating its stats entry is expected to keep.
			ranked.PlayerRank = 1200 + id;
			ElsaViaStartup.SaveGameToStorage(app, ranked);
		}

		ElsaViaStartup a = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();

		assertEquals(ElsaViaStartup.MaxGameOverGamesStoredOnPhone, ((ListView) a.findViewById(R.id.listview_Finished)).getCount());
		assertFalse(app.getFileStreamPath("game99").exists());
		assertFalse(app.getFileStreamPath("game100").exists());
		assertTrue(app.getFileStreamPath("game101").exists());
		// Only the ranked game 100 leaves a stats entry; the deleted unranked game 99 does not.
		assertEquals(1, ElsaViaStartup.GetDeletedGameEntries(app).size());
		StatsEntry entry = ElsaViaStartup.GetDeletedGameEntries(app).get(0);
		assertEquals(100, entry.GameID);
		assertEquals("Win", entry.Result);
		assertEquals(1300, entry.Rating);
		assertTrue(ElsaViaStartup.FriendsUsernamesList.contains("gina"));
		assertFalse(ElsaViaStartup.FriendsUsernamesList.contains("bob"));
	}
}
