/*
 * Exercises the screens around the board: creating hand-off and computer games from the new-game
 * screen, inviting a contact, chat and notes kept with a local game, the stats list and graph, and
 * head-to-head counts against the computer. Each test starts signed in through
 * GameListsTest.SignedIn, drives activities under Robolectric and follows the intents they start.
 * Where a screen was started for a result, the result is handed back with receiveResult. Screens
 * that fill in later are awaited with WaitFor, which idles the main looper between short sleeps.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Date;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class LocalScreensTest
{
	/**
	 * Application after sign-in, set again before each test by SignIn.
	 */
	Application app;

	@Before
	public void SignIn()
	{
		app = GameListsTest.SignedIn();
	}

	/**
	 * Polls up to 400 times with 25 ms sleeps, about ten seconds in all, idling the main looper
	 * each round so that posted results get delivered; the final assert fails the test if the
	 * condition never became true.
	 */
	static void WaitFor(BooleanSupplier done)
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			try { Thread.sleep(25); } catch (InterruptedException e) { }
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The new-game screen, opened from the lists' New Game button. */
	Activity OpenNewGameScreen()
	{
		ElsaViaStartup lists = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();
		// The New Game button sits inside the Your Moves navigation bar, so it is looked up there.
		lists.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.addGameButton).performClick();
		Intent intent = shadowOf((Activity) lists).getNextStartedActivity();
		assertEquals(CreateNewGameView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CreateNewGameView.class, intent).setup().get();
	}

	/** Runs the screen a button started for a result, presses one of its buttons and hands the result back. */
	static Intent Answer(Activity caller, Class<? extends Activity> expected, int... buttons)
	{
		// The request is taken as the caller's next started activity and later answered through
		// receiveResult with the same intent, so the caller's result handler sees the code and
		// data the screen set when finishing. The return value is whatever the caller starts next,
		// in these tests the board.
		Intent request = shadowOf(caller).getNextStartedActivity();
		assertEquals(expected.getName(), request.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(expected, request).setup().get();
		for (int button : buttons)
			screen.findViewById(button).performClick();
		// The clicks have to finish the screen, or there is no result code or data to hand back.
		assertTrue(screen.isFinishing());
		shadowOf(caller).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return shadowOf(caller).getNextStartedActivity();
	}

	@Test
	public void HandoffGameAsksForRulesRemembersThemAndOpensTheBoard()
	{
		Activity newGame = OpenNewGameScreen();
		newGame.findViewById(R.id.createHandoffGameButton).performClick();
		// The rules screen is answered by ticking remember and choosing force jumps. The board
		// then opens with id -1, the first local game, stored as gamea1 with Rules 1.
		Intent board = Answer(newGame, SelectRulesPreferenceView.class, R.id.rememberRulesPreferenceCheckBox, R.id.selectForceJumpsRulesButton);

		assertEquals(GameView.class.getName(), board.getComponent().getClassName());
		assertEquals(-1, board.getIntExtra("com.ElsaVia.Game", 0));
		Game game = ElsaViaStartup.LoadGameFromStorage(app, "gamea1");
		assertEquals(GameType.Local, game.Type);
		assertEquals(1, game.Rules);
		assertEquals("Player 1", game.BlackPlayer);

		// The remembered choice is what the settings spinner shows (position = preference + 1).
		SettingsView settings = Robolectric.buildActivity(SettingsView.class).setup().get();
		assertEquals(2, ((Spinner) settings.findViewById(R.id.rulespreferencespinner)).getSelectedItemPosition());
	}

	@Test
	public void ComputerGameTakesTheChosenLevelAndTheNextFreeLocalID()
	{
		// With a remembered rules preference of 0, the first screen answered is the skill chooser.
		// The hand-off game made beforehand takes id -1, leaving -2 and gamea2 for this one.
		GameListsTest.Setting(app, "rulespreference", "0");
		ElsaViaStartup.CreateHandoffGame(app, 0);

		Activity newGame = OpenNewGameScreen();
		newGame.findViewById(R.id.createVsComputerGameButton).performClick();
		Intent board = Answer(newGame, SelectComputerSkillView.class, R.id.selectHardSkillLevelButton);

		assertEquals(GameView.class.getName(), board.getComponent().getClassName());
		assertEquals(-2, board.getIntExtra("com.ElsaVia.Game", 0));
		Game game = ElsaViaStartup.LoadGameFromStorage(app, "gamea2");
		assertTrue(game.IsVsComputer);
		assertEquals(ComputerSkillLevel.Hard, game.ComputerSkill);
		assertEquals("Computer (Hard)", game.WhitePlayer);
		assertEquals(0, game.Rules);
	}

	/**
	 * Registered under the contacts authority, it answers only email queries whose first selection
	 * argument is 7, with one address row; any other query gets an empty cursor with the same
	 * column, and insert, update and delete change nothing.
	 */
	public static class Contacts extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order)
		{
			MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA});
			if (uri.equals(Email.CONTENT_URI) && args[0].equals("7"))
				cursor.addRow(new Object[] {"friend@mail.example"});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	@Test
	public void InvitingAContactSendsTheInvitationToItsEmailAddress()
	{
		// The picked contact's URI ends in 7, so the screen's email lookup has to pass that id as
		// its first argument to get the row and address the invitation.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity newGame = OpenNewGameScreen();
		newGame.findViewById(R.id.contactsButton).performClick();
		Intent pick = shadowOf(newGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		shadowOf(newGame).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		Intent send = shadowOf(newGame).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] {"friend@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The invitation is addressed to the looked-up email, and its text ends with the signed-in
		// username line.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("My username is: alice"));
	}

	@Test
	public void ChatInAHandoffGameIsStoredReadAndAnEmptyMessageSendsNothing()
	{
		// A fresh hand-off game is -1, so its chat is saved in gamea1.
		int id = ElsaViaStartup.CreateHandoffGame(app, 0);
		Intent intent = new Intent(app, ChatView.class).putExtra("com.ElsaVia.Game", id);
		ChatView chat = Robolectric.buildActivity(ChatView.class, intent).setup().get();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.firstchathint).getVisibility());
		LinearLayout messages = chat.findViewById(R.id.chatMessagesLayout);

		// Sending with an empty field adds no message view and no stored message.
		chat.findViewById(R.id.chatSendButton).performClick();
		assertEquals(0, messages.getChildCount());
		assertEquals(0, ElsaViaStartup.LoadGameFromStorage(app, "gamea1").Messages.size());

		((EditText) chat.findViewById(R.id.enteredMessageEditText)).setText("Your <move> & mine");
		chat.findViewById(R.id.chatSendButton).performClick();
		assertEquals(1, messages.getChildCount());
		assertEquals(View.GONE, chat.findViewById(R.id.firstchathint).getVisibility());
		Game game = ElsaViaStartup.LoadGameFromStorage(app, "gamea1");
		assertEquals(1, game.Messages.size());
		// Angle brackets and the ampersand are dropped: Your <move> & mine is stored as Your move
		// mine, keeping both spaces that surrounded the ampersand. LastMessageViewedIndex points
		// at the player's own message, index 0.
		assertEquals("Your move  mine", game.Messages.get(0).Text);
		assertFalse(game.Messages.get(0).IsSentByOpponent);
		assertEquals(0, game.LastMessageViewedIndex);

		// the chat of a game that is no longer stored closes
		ElsaViaStartup.DeleteAGame(app, game);
		assertTrue(Robolectric.buildActivity(ChatView.class, intent).setup().get().isFinishing());
	}

	/**
	 * Builds NotesView with the game id, opponent name and local flag; setup leaves it resumed so
	 * that Type can pause it.
	 */
	static ActivityController<NotesView> Notes(int id, String opponent, boolean local)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotesView.class).putExtra("com.ElsaVia.Game", id)
			.putExtra("com.ElsaVia.OpponentName", opponent).putExtra("com.ElsaVia.GameTypeIsLocal", local);
		return Robolectric.buildActivity(NotesView.class, intent).setup();
	}

	/**
	 * Pausing is what saves the notes, so the controller goes through pause, stop and destroy
	 * after the text is set and can't be reused afterwards.
	 */
	static void Type(ActivityController<NotesView> notes, String text)
	{
		((EditText) notes.get().findViewById(R.id.notesViewEditText)).setText(text);
		notes.pause().stop().destroy();
	}

	@Test
	public void NotesAreSavedOnPauseShownAgainAndGoWhenEmptiedOrWithTheGame()
	{
		int id = ElsaViaStartup.CreateHandoffGame(app, 0);
		Type(Notes(id, "Player 2", true), "Watch the\nleft edge");
		// Local game -1 keeps its notes in notesa1; saving an empty text deletes that file.
		assertTrue(app.getFileStreamPath("notesa1").exists());

		ActivityController<NotesView> again = Notes(id, "Player 2", true);
		assertEquals("Notes For Hand-off Game", GameListsTest.Text(again.get(), R.id.notesViewTitle));
		assertEquals("Watch the\nleft edge", GameListsTest.Text(again.get(), R.id.notesViewEditText));
		Type(again, "");
		assertFalse(app.getFileStreamPath("notesa1").exists());

		// An online game's title names the opponent, while the local one uses the hand-off title.
		assertEquals("Notes for game vs bob", GameListsTest.Text(Notes(12, "bob", false).get(), R.id.notesViewTitle));

		Type(Notes(id, "Player 2", true), "again");
		// Deleting the game removes its notes file along with the game file.
		ElsaViaStartup.DeleteAGame(app, ElsaViaStartup.LoadGameFromStorage(app, "gamea1"));
		assertFalse(app.getFileStreamPath("notesa1").exists());
		assertFalse(app.getFileStreamPath("gamea1").exists());
	}

	/**
	 * Online finished game from GameListsTest, marked ranked with the given PlayerRank, which the
	 * stats row shows as the rating.
	 */
	static Game Ranked(int id, String opponent, Date date, int rank, String... moves)
	{
		Game g = GameListsTest.Online(id, false, opponent, date, moves);
		g.IsRanked = true;
		g.PlayerRank = rank;
		return g;
	}

	/**
	 * The list fills in later, so the screen counts as ready once its progress view is no longer
	 * visible.
	 */
	static StatsView OpenStats()
	{
		StatsView stats = Robolectric.buildActivity(StatsView.class, new Intent(RuntimeEnvironment.getApplication(), StatsView.class)).setup().get();
		WaitFor(() -> stats.findViewById(R.id.statsViewListProgress).getVisibility() != View.VISIBLE);
		return stats;
	}

	/**
	 * Joins the date, opponent, result and rating of one row with single spaces.
	 */
	static String StatsRow(ListView list, int position)
	{
		String text = "";
		for (int field : new int[] {R.id.statsrowDate, R.id.statsrowOpponent, R.id.statsrowResult, R.id.statsrowRating})
			text += " " + GameListsTest.Row(list, position, field);
		return text.trim();
	}

	/** Pixels of the rating line's colour in the graph as drawn. */
	static int GraphLinePixels(StatsView stats)
	{
		// The graph is taken as the panel's last child and drawn into a bitmap of the screen width
		// and 400 pixels high; only pixels exactly matching the line colour are counted.
		ViewGroup panel = stats.findViewById(R.id.statsGraphPanel);
		View graph = panel.getChildAt(panel.getChildCount() - 1);
		assertTrue(graph instanceof StatsGraphView);
		Bitmap bitmap = Bitmap.createBitmap(stats.ScreenWidth, 400, Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++)
				if (bitmap.getPixel(x, y) == Color.rgb(27, 161, 226))
					count++;
		return count;
	}

	/**
	 * NATIVE graphics mode makes Robolectric render real pixels, which GraphLinePixels then
	 * counts.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void StatsListFinishedRankedAndDeletedGamesOnceNewestFirstAndDrawTheGraph()
	{
		// The deprecated Date constructor takes years since 1900 and zero-based months, so each
		// row shows a month one higher than the argument.
		ElsaViaStartup.SaveGameToStorage(app, Ranked(21, "bob", new Date(124, 2, 1), 1210, "9-13!"));
		Game loss = Ranked(22, "carl", new Date(124, 2, 5), 1195, "9-13", "22-18!");
		ElsaViaStartup.SaveGameToStorage(app, loss);
		// This unranked game is stored but must not be listed.
		ElsaViaStartup.SaveGameToStorage(app, GameListsTest.Online(23, false, "dave", new Date(124, 2, 7), "9-13!"));
		ElsaViaStartup lists = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();
		// The loss is both stored and entered as deleted, yet it is listed once; the other deleted
		// game appears only through that entry.
		ElsaViaStartup.AddDeletedGameEntryToFile(lists, loss);
		ElsaViaStartup.AddDeletedGameEntryToFile(lists, Ranked(20, "erin", new Date(124, 1, 20), 1200, "9-13", "22-18r"));

		lists.findViewById(R.id.statisticsButton).performClick();
		assertEquals(StatsView.class.getName(), shadowOf((Activity) lists).getNextStartedActivity().getComponent().getClassName());
		StatsView stats = OpenStats();
		ListView list = stats.findViewById(R.id.statsListView);
		// Three rows, newest first, with the unranked game left out; the graph prompt is hidden
		// and the line covers more than 300 pixels.
		assertEquals(3, list.getCount());
		assertEquals("2024/3/5 carl Loss 1195", StatsRow(list, 0));
		assertEquals("2024/3/1 bob Win 1210", StatsRow(list, 1));
		assertEquals("2024/2/20 erin Win 1200", StatsRow(list, 2));
		assertNotEquals(View.VISIBLE, stats.findViewById(R.id.statsViewGraphPrompt).getVisibility());
		assertTrue(GraphLinePixels(stats) > 300);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void StatsWithNoRankedGameShowThePromptAndWithOneDrawItsPoint()
	{
		// With no stored games the prompt shows and the list is empty; one ranked game still draws
		// over 50 pixels in the line colour.
		StatsView none = OpenStats();
		assertEquals(View.VISIBLE, none.findViewById(R.id.statsViewGraphPrompt).getVisibility());
		assertEquals(0, ((ListView) none.findViewById(R.id.statsListView)).getCount());

		ElsaViaStartup.SaveGameToStorage(app, Ranked(21, "bob", new Date(124, 2, 1), 1210, "9-13!"));
		StatsView one = OpenStats();
		assertEquals(1, ((ListView) one.findViewById(R.id.statsListView)).getCount());
		assertTrue(GraphLinePixels(one) > 50);
	}

	/**
	 * Records a finished computer game at the given level without playing it. Moves alternate
	 * sides, with the flag true at odd indexes. The game is marked over with the given end time,
	 * and RememberGameStatVsComputer then records it for that level.
	 */
	static void PlayComputer(ComputerSkillLevel level, Date ended, String... moves)
	{
		int id = ElsaViaStartup.CreateVsComputerGame(RuntimeEnvironment.getApplication(), 0, level);
		Game game = ElsaViaStartup.LoadGameFromStorage(RuntimeEnvironment.getApplication(), "gamea" + (-id));
		for (int i = 0; i < moves.length; i++)
			game.AllMoves.add(new Move(moves[i], i % 2 == 1));
		game.GameOver = true;
		game.LastMoveDate = ended;
		ElsaViaStartup.RememberGameStatVsComputer(RuntimeEnvironment.getApplication(), game);
	}

	@Test
	public void HeadToHeadAgainstTheComputerCountsTheStatsFileOfThatLevel()
	{
		// The three Medium games give one win, one draw and one loss; the Hard game is recorded
		// for another level and is not counted here.
		PlayComputer(ComputerSkillLevel.Medium, new Date(124, 4, 2, 10, 0), "9-13!");
		PlayComputer(ComputerSkillLevel.Medium, new Date(124, 4, 3, 11, 30), "9-13", "22-18!");
		PlayComputer(ComputerSkillLevel.Medium, new Date(124, 4, 4, 12, 0), "9-13s");
		PlayComputer(ComputerSkillLevel.Hard, new Date(124, 4, 5, 12, 0), "9-13!");

		Intent intent = new Intent(app, HeadToHeadView.class).putExtra("com.ElsaVia.Username", "alice")
			.putExtra("com.ElsaVia.Opponent", "Computer (Medium)").putExtra("com.ElsaVia.ComputerSkill", ComputerSkillLevel.Medium);
		HeadToHeadView view = Robolectric.buildActivity(HeadToHeadView.class, intent).setup().get();
		ListView list = view.findViewById(R.id.headtoheadListView);
		WaitFor(() -> list.getCount() > 0);

		assertEquals("1", GameListsTest.Text(view, R.id.headToHeadWinsTextView));
		assertEquals("1", GameListsTest.Text(view, R.id.headToHeadDrawsTextView));
		assertEquals("1", GameListsTest.Text(view, R.id.headToHeadLossesTextView));
		// No rank is shown for a computer opponent.
		assertEquals(View.GONE, view.findViewById(R.id.headToHeadOpponentRankTextView).getVisibility());
		// Only the Medium games are listed; with three rows, row 1 is the middle game, the loss,
		// whichever way the list is sorted.
		assertEquals(3, list.getCount());
		assertEquals("2024/5/3", GameListsTest.Row(list, 1, R.id.headtoheadrowDate));
		assertEquals("Loss", GameListsTest.Row(list, 1, R.id.headtoheadrowResult));
	}
}
