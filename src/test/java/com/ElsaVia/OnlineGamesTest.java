/*
 * Exercises the app's online parts end to end under Robolectric: the sync service, new games
 * against a random or named opponent, chat, the leaderboard and head-to-head. Each test registers
 * accounts and makes moves through OnlineBase's direct server calls, as another device would. It
 * then opens the app's screens or runs SyncGames, waits with Settle, and checks the saved Game,
 * the settings and the list adapters. Storing a different username and password makes this device
 * act as the other player. ServerDown and Answering redirect the proxy to test failures and
 * unusual replies.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The sync service, new online games, chat, the leaderboard and head-to-head, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OnlineGamesTest extends OnlineBase
{
	/**
	 * Builds the activity with the intent and takes it through create, start and resume.
	 */
	static <T extends Activity> T Open(Class<T> screen, Intent intent)
	{
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Asserts that the screen started GameView and returns the game id it passed, or 0 when the
	 * extra is absent.
	 */
	static int OpenedGame(Activity screen)
	{
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(GameView.class.getName(), next.getComponent().getClassName());
		return next.getIntExtra("com.ElsaVia.Game", 0);
	}

	@Test
	public void SyncPullsAllGamesThenTheChangesAndReportsANetworkError() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		// Bob moved first in bobsMove, so it is alice's turn there; alicesMove and resigned both
		// wait on bob.
		int bobsMove = Create("bob", "alice", false), alicesMove = Create("alice", "bob", false), resigned = Create("bob", "alice", false);
		Move("bob", bobsMove, "9-13");
		Chat("bob", bobsMove, "hello");
		Move("alice", alicesMove, "9-14");
		ElsaViaStartup lists = Open(ElsaViaStartup.class, new Intent());

		// No fullsynccompleted is stored yet, so this first sync pulls every game and sets the
		// flag to 1; that full pull is also what accepts the games.
		Sync();
		assertNotNull(LastBroadcast(SyncGames.SYNCGAMES_COMPLETED));
		assertEquals("1", Setting("fullsynccompleted"));
		Game game = Saved(bobsMove);
		assertEquals("bob", game.BlackPlayer);
		assertTrue(game.PlayerIsWhite && game.IsPlayersMove() && game.GameWasAccepted);
		assertEquals("9-13", game.AllMoves.get(0).toString());
		assertEquals("hello", game.Messages.get(0).Text);
		assertTrue(game.Messages.get(0).IsSentByOpponent);
		// Only bobsMove needs alice, so her list has one game and the their-moves list has two.
		assertEquals(1, lists.yourMovesListAdapter.getCount());
		assertEquals(2, lists.theirMovesListAdapter.getCount());

		Move("bob", alicesMove, "22-18");
		Chat("bob", bobsMove, "your%20move");
		Move("bob", resigned, "r!");
		int challenge = Create("bob", "alice", false);
		// This second sync is incremental. Its broadcast lists changed game ids, each followed by
		// @, and the resignation ends that game as a win for alice.
		Sync();
		Intent done = LastBroadcast(SyncGames.SYNCGAMES_COMPLETED);
		assertEquals(alicesMove + "@" + resigned + "@", done.getStringExtra(SyncGames.SYNC_GAMESWITHCHANGEDMOVES));
		assertEquals(bobsMove + "@", done.getStringExtra(SyncGames.SYNC_GAMESWITHCHANGEDCHATS));
		assertEquals("bob has resigned.  You won!@", done.getStringExtra(SyncGames.SYNC_GAMEOVER_MESSAGES));
		// The %20 sent in the chat query is saved as a space.
		assertEquals("your move", Saved(bobsMove).Messages.get(1).Text);
		assertFalse(Saved(challenge).GameWasAccepted); // only a full pull accepts every game
		assertEquals("1", Setting("wins"));
		// After bob moves in alicesMove, alice must move in two games; only the new challenge
		// waits on bob, and the resigned game is finished.
		assertEquals(2, lists.yourMovesListAdapter.getCount());
		assertEquals(1, lists.theirMovesListAdapter.getCount());
		assertEquals(1, lists.finishedListAdapter.getCount());
		assertEquals("Wins: 1", Text(lists, R.id.statisticsWinsTextView));

		// a request while a sync runs starts no second one
		java.util.function.LongSupplier started = () -> shadowOf(app).getBroadcastIntents().stream().filter(i -> SyncGames.SYNCGAMES_STARTED.equals(i.getAction())).count();
		// started counts every SYNCGAMES_STARTED broadcast so far; after the two requests below it
		// must have grown by exactly one.
		long before = started.getAsLong();
		SyncGames service = Robolectric.buildService(SyncGames.class, new Intent()).create().get();
		// Holding the StandInServer lock keeps the server from answering, so the first sync is
		// still running when the second start arrives.
		synchronized (StandInServer.class)
		{
			service.onStartCommand(new Intent(), 0, 1);
			service.onStartCommand(new Intent(), 0, 2);
		}
		Settle();
		assertEquals(before + 1, started.getAsLong());

		// a feed laid out on indented lines gives the chat text alone
		Answering("<Games>\n  <user r='1200' w='1' d='0' l='0' />\n  <Game id='77' playerblack='bob' playerwhite='alice' rules='0' startdate='2026-12-01 10:00:00' lastmovedate='2026-12-01 10:00:00'>\n    <c n='bob'>hi</c>\n  </Game>\n</Games>\n");
		Sync();
		assertEquals("hi", Saved(77).Messages.get(0).Text);

		// With the proxy on a closed port the sync fails and broadcasts an error with
		// ERROR_NETWORK set.
		ServerDown();
		Sync();
		ServerUp();
		assertTrue(LastBroadcast(SyncGames.SYNCGAMES_ERROR).getBooleanExtra(SyncGames.ERROR_NETWORK, false));
	}

	/**
	 * Taps random opponent, confirms and waits for the server call, then returns an intent
	 * carrying the id of the game the screen opened.
	 */
	Intent RandomGame(Intent intent) throws Exception
	{
		CreateNewGameView screen = Open(CreateNewGameView.class, intent);
		screen.findViewById(R.id.createRandomOpponentGameButton).performClick();
		screen.findViewById(R.id.createRandomGameConfirmationButton).performClick();
		Settle();
		return new Intent().putExtra("com.ElsaVia.Game", OpenedGame(screen));
	}

	@Test
	public void RandomOpponentGamesAreCreatedJoinedAndLimitedToThreeWaiting() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		// The rules preference stored here is checked below as the created game's Rules.
		Store("rulespreference", "1");
		// Opened with MaxRandomGamesDetected 0, the screen lets the three creations through; the
		// limit shows only on the screen opened from the lists screen.
		Intent newGame = new Intent().putExtra("com.ElsaVia.MaxRandomGamesDetected", 0);
		int first = RandomGame(newGame).getIntExtra("com.ElsaVia.Game", 0);
		Game created = Saved(first);
		// A random game is ranked and online, and its creator plays black.
		assertTrue(created.IsRanked && !created.PlayerIsWhite && created.Type == GameType.Online);
		assertEquals("alice", created.BlackPlayer);
		assertEquals(1, created.Rules);
		RandomGame(newGame);
		int third = RandomGame(newGame).getIntExtra("com.ElsaVia.Game", 0);

		ElsaViaStartup lists = Open(ElsaViaStartup.class, new Intent());
		lists.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.addGameButton).performClick();
		// With three of alice's random games waiting, this screen hides the confirm button and
		// explains the limit of 3.
		CreateNewGameView full = Open(CreateNewGameView.class, shadowOf((Activity) lists).getNextStartedActivity());
		full.findViewById(R.id.createRandomOpponentGameButton).performClick();
		assertEquals(View.GONE, full.findViewById(R.id.createRandomGameConfirmationButton).getVisibility());
		assertTrue(Text(full, R.id.createRandomGameInstructions).startsWith("You can only have 3 ranked games waiting"));

		// Alice moves and chats in the third game. The device then logs in as bob, whose random
		// request joins that waiting game instead of making a new one: he plays white, it is his
		// move, and alice's move and decoded chat are saved.
		Move("alice", third, "11-15");
		Chat("alice", third, "good%20luck");
		Store("username", "bob", "password", Pass("bob"));
		assertEquals(third, RandomGame(newGame).getIntExtra("com.ElsaVia.Game", 0));
		Game joined = Saved(third);
		assertEquals("bob", joined.WhitePlayer);
		assertTrue(joined.PlayerIsWhite && joined.IsPlayersMove());
		assertEquals("11-15", joined.AllMoves.get(0).toString());
		assertEquals("good luck", joined.Messages.get(0).Text);
	}

	@Test
	public void GameByUsernameSearchesCreatesAndTakesAFriend() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		Store("rulespreference", "0");
		// friendsUsernames is a private file with one name per line; the friends list reads it, as
		// checked at the end of the test.
		FileOutputStream friends = app.openFileOutput("friendsUsernames", Context.MODE_PRIVATE);
		friends.write("bob\n".getBytes());
		friends.close();
		ElsaViaStartup lists = Open(ElsaViaStartup.class, new Intent());
		lists.findViewById(R.id.navigationBar_YourMoves).findViewById(R.id.addGameButton).performClick();
		CreateNewGameView newGame = Open(CreateNewGameView.class, shadowOf((Activity) lists).getNextStartedActivity());
		newGame.findViewById(R.id.createUsernameGameButton).performClick();
		CreateNewUsernameGameView screen = Open(CreateNewUsernameGameView.class, shadowOf(newGame).getNextStartedActivity());

		// Both the user's own name and an unknown name give an error and keep the found button
		// hidden.
		String[][] searches = { { "alice", "The username you have entered matches your own." }, { "zed", "The username you have entered could not be found." } };
		for (String[] search : searches)
		{
			((EditText) screen.findViewById(R.id.enteredUsernameEditText)).setText(search[0]);
			screen.findViewById(R.id.usernameSearchButton).performClick();
			Settle();
			assertTrue(Text(screen, R.id.findUsernameErrorTextView).startsWith(search[1]));
			assertEquals(View.GONE, screen.findViewById(R.id.foundUsernameButton).getVisibility());
		}
		// Answering with an empty page counts as the server being down, and the search button must
		// be enabled again afterwards.
		Answering(""); // an empty page is no answer
		screen.findViewById(R.id.usernameSearchButton).performClick();
		Settle();
		ServerUp();
		assertTrue(Text(screen, R.id.findUsernameErrorTextView).startsWith("Oops, The server seems to be down."));
		assertTrue(screen.findViewById(R.id.usernameSearchButton).isEnabled());
		((EditText) screen.findViewById(R.id.enteredUsernameEditText)).setText("Bob");
		screen.findViewById(R.id.usernameSearchButton).performClick();
		Settle();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.foundUsernameButton).getVisibility());
		assertEquals("bob", Text(screen, R.id.foundUsernameButton));
		// Tapping the found name creates an unranked game with alice as black and opens it.
		screen.findViewById(R.id.foundUsernameButton).performClick();
		Settle();
		Game game = Saved(OpenedGame(screen));
		assertEquals("alice", game.BlackPlayer);
		assertEquals("bob", game.WhitePlayer);
		assertFalse(game.IsRanked);

		CreateNewUsernameGameView again = Open(CreateNewUsernameGameView.class, new Intent());
		ListView friendList = (ListView) again.findViewById(R.id.friendsUsernamesListView);
		// Tapping the first friend fills in the found button without a search.
		friendList.performItemClick(null, 0, 0);
		assertEquals("bob", Text(again, R.id.foundUsernameButton));
		assertEquals(View.VISIBLE, again.findViewById(R.id.foundUsernameButton).getVisibility());
	}

	@Test
	public void ChatMessageIsSentSavedAndReachesTheOpponentsSync() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		int id = Create("alice", "bob", false);
		// The sync saves the new game locally so that ChatView can open it by id.
		Sync();
		ChatView chat = Open(ChatView.class, new Intent().putExtra("com.ElsaVia.Game", id));
		EditText text = (EditText) chat.findViewById(R.id.enteredMessageEditText);
		// The angle brackets are removed from the sent text, which is saved as hi bob.
		text.setText("hi <bob>");
		chat.findViewById(R.id.chatSendButton).performClick();
		Settle();
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.chatMessagesLayout)).getChildCount());
		assertEquals("hi bob", Saved(id).Messages.get(0).Text);

		// A failed send shows the error and saves no second message.
		ServerDown();
		text.setText("again");
		chat.findViewById(R.id.chatSendButton).performClick();
		Settle();
		ServerUp();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.errorMessage).getVisibility());
		assertTrue(Text(chat, R.id.errorFeedbackTextView).startsWith("Oops, the server seems to be down."));
		assertEquals(1, Saved(id).Messages.size());

		// As bob, with fullsynccompleted reset to 0, the sync pulls everything again and receives
		// alice's message marked as sent by the opponent.
		Store("username", "bob", "password", Pass("bob"), "fullsynccompleted", "0");
		Sync();
		Message received = Saved(id).Messages.get(0);
		assertEquals("hi bob", received.Text);
		assertTrue(received.IsSentByOpponent);
	}

	@Test
	public void LeaderboardListsEveryAccountByRating() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		Account("carol", false);
		// Bob resigns this ranked game, so carol gains 16 and bob loses 16 from 1200, giving 1216
		// and 1184; alice keeps 1200 and lands in the middle.
		int id = Create("carol", "bob", true);
		Move("carol", id, "9-13");
		Move("bob", id, "r!");
		LeaderboardView board = Open(LeaderboardView.class, new Intent());
		Settle();
		ListView list = (ListView) board.findViewById(R.id.leaderboardListView);
		assertEquals(3, list.getAdapter().getCount());
		String[] names = { "carol", "alice", "bob" }, ratings = { "1216", "1200", "1184" };
		for (int i = 0; i < 3; i++)
		{
			LeaderboardEntry entry = (LeaderboardEntry) list.getAdapter().getItem(i);
			assertEquals(names[i], entry.Username);
			assertEquals(ratings[i], entry.Rating);
			assertEquals(Integer.toString(i + 1), entry.Rank);
		}
		// Once the entries are loaded the loading text is hidden.
		assertEquals(View.INVISIBLE, board.findViewById(R.id.leaderboardViewLoadingTextView).getVisibility());
	}

	@Test
	public void HeadToHeadShowsTheRecordAgainstAUser() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		// Bob resigns won, and drawn ends in a draw after do and da!. The third game is
		// unfinished, so the list holds two games. Bob's rating stays 1200 because no game here is
		// ranked.
		int won = Create("bob", "alice", false), drawn = Create("alice", "bob", false);
		Move("bob", won, "r!");
		Move("alice", drawn, "do");
		Move("bob", drawn, "da!");
		Create("alice", "bob", false);
		HeadToHeadView screen = Open(HeadToHeadView.class, new Intent().putExtra("com.ElsaVia.Username", "alice").putExtra("com.ElsaVia.Opponent", "bob"));
		Settle();
		assertEquals("1", Text(screen, R.id.headToHeadWinsTextView));
		assertEquals("1", Text(screen, R.id.headToHeadDrawsTextView));
		assertEquals("0", Text(screen, R.id.headToHeadLossesTextView));
		assertEquals("(rating: 1200   record: 0-1-1)", Text(screen, R.id.headToHeadOpponentRankTextView));
		assertEquals(2, ((ListView) screen.findViewById(R.id.headtoheadListView)).getAdapter().getCount());
	}

	static View Square(Activity board, Class<?> type, int square)
	{
		// Returns the board child of the given type on the given square, or null: step tiles match
		// by their step's end square, piece views by their piece's SquareIndex.
		android.view.ViewGroup layout = (android.view.ViewGroup) board.findViewById(R.id.boardLayout);
		for (int i = 0; i < layout.getChildCount(); i++)
		{
			View view = layout.getChildAt(i);
			Step step = view instanceof AvailableStepTile ? ((AvailableStepTile) view).step : null;
			if (type.isInstance(view) && square == (step != null ? Piece.GetIndexForRowColumn(step.EndRow, step.EndColumn) : ((PieceView) view).piece.SquareIndex))
				return view;
		}
		return null;
	}

	@Test
	public void TwoUsersPlayThroughTheBoardScreenAndTheResultReachesRecordsAndLeaderboard() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		// Alice creates a ranked game as black and plays 11-15 by tapping the piece and then the
		// highlighted tile on square 15.
		int id = Create("alice", "bob", true);
		Sync();
		Intent openGame = new Intent().putExtra("com.ElsaVia.Game", id);
		GameView alices = Open(GameView.class, openGame);
		Square(alices, PieceView.class, 11).performClick();
		Square(alices, AvailableStepTile.class, 15).performClick();
		Settle();

		// As bob, a full sync brings in alice's move, and bob then resigns from the board screen.
		Store("username", "bob", "password", Pass("bob"), "fullsynccompleted", "0");
		Sync();
		assertEquals("11-15", Saved(id).GetLastMove().toString());
		GameView bobs = Open(GameView.class, openGame);
		bobs.findViewById(R.id.resignButton).performClick();
		Settle();
		assertTrue(Saved(id).GameOver);
		// The next sync records bob's loss and his rating of 1200 minus 16.
		Sync();
		assertEquals("1", Setting("losses"));
		assertEquals("1184", Setting("ranking"));

		// Back as alice, her sync records the win at 1216, which puts her first on the
		// leaderboard.
		Store("username", "alice", "password", Pass("alice"));
		Sync();
		assertEquals("1", Setting("wins"));
		assertEquals("1216", Setting("ranking"));
		ListView leaders = (ListView) Open(LeaderboardView.class, new Intent()).findViewById(R.id.leaderboardListView);
		Settle();
		assertEquals("alice", ((LeaderboardEntry) leaders.getAdapter().getItem(0)).Username);
		assertEquals("1216", ((LeaderboardEntry) leaders.getAdapter().getItem(0)).Rating);
	}
}
