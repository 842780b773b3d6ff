/*
 * Drives the board activity under Robolectric: games are created and seeded through
 * ElsaViaStartup's storage calls, opened with the game id in the intent, and played by clicking a
 * PieceView and then the AvailableStepTile on the target square. Both kinds of view are found
 * among the direct children of the board layout. Each test then checks the status text, the views
 * left on the board and the game reloaded from storage. For online games it also checks what the
 * server lists through the inherited Call helper. Negative ids name locally stored games, as Load
 * shows, so the same helpers serve hand-off, computer and online games.
 */
package com.ElsaVia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileInputStream;
import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The board screen, opened as the app opens it, played by taps on its piece and step views.
 */
@RunWith(RobolectricTestRunner.class)
public class GameViewTest extends OnlineBase
{
	// black to move has the double jump 15x22x29, which crowns the piece
	static final String[] DoubleJumpHistory = { "10-14", "22-18", "11-16", "24-20", "9-13", "18-15", "6-10", "23-18",
		"5-9", "25-22", "13-17", "27-23", "9-13", "15-11", "8x15", "30-25", "1-5", "20x11", "4-8", "18x9", "15-19",
		"21x14", "19-24", "25-21", "24-27", "29-25", "13-17", "22x13", "2-6", "11x2", "12-16", "2-7", "8-12", "26-22",
		"10-15", "22-18" };
	// black to move: 14 can jump to 23 or step
	static final String[] JumpHistory = { "10-14", "22-18", "11-16", "24-20", "9-13", "18-15", "6-10", "23-18" };
	// black's one move, 10-15, leaves white a jump that ends the game
	static final String[] LastMoveHistory = { "9-14", "24-20", "11-15", "28-24", "7-11", "23-19", "3-7", "27-23", "14-17",
		"22x13", "12-16", "19x12x3", "4-8", "3x12", "10-14", "12-16", "5-9", "16-19", "7-10", "26-22", "2-7", "22-17",
		"11-16", "20x11x2", "15-18", "32-27", "1-5", "24-20", "18-22", "25x18" };

	/**
	 * Maps a game id to its storage file name. A negative id is a local game stored as gamea plus
	 * the id's magnitude, so -2 reads gamea2, while zero or a positive id reads game plus the id.
	 */
	Game Load(int id)
	{
		return ElsaViaStartup.LoadGameFromStorage(app, id < 0 ? "gamea" + -id : "game" + id);
	}

	/**
	 * Seeds a stored game with a history without playing it on the board. Each Move is tagged with
	 * whatever IsWhiteMove reports after the earlier ones were appended, and the game is saved
	 * once at the end. The view has to be opened after this, since it reads the game from storage.
	 */
	void AddMoves(int id, String... moves)
	{
		Game game = Load(id);
		for (String move : moves)
			game.AllMoves.add(new Move(move, game.IsWhiteMove()));
		ElsaViaStartup.SaveGameToStorage(app, game);
	}

	/**
	 * Opens the board the way the lists screen does, passing the id under the com.ElsaVia.Game
	 * extra; setup takes the activity through create, start and resume, so the board views exist
	 * on return.
	 */
	GameView Open(int id)
	{
		Intent intent = new Intent(app, GameView.class);
		intent.putExtra("com.ElsaVia.Game", id);
		return Robolectric.buildActivity(GameView.class, intent).setup().get();
	}

	/**
	 * Only the direct children of boardLayout are scanned, so pieces and tiles must sit straight
	 * in that layout to be found; the list is rebuilt on each call and reflects the board after
	 * the latest click.
	 */
	static ArrayList<View> Views(Activity view, Class<?> type)
	{
		ArrayList<View> views = new ArrayList<View>();
		ViewGroup board = (ViewGroup) view.findViewById(R.id.boardLayout);
		for (int i = 0; i < board.getChildCount(); i++)
			if (type.isInstance(board.getChildAt(i)))
				views.add(board.getChildAt(i));
		return views;
	}

	/**
	 * Returns the first PieceView on the given square, or null when the square is empty, which the
	 * tests use to assert that a square was vacated.
	 */
	static PieceView Piece(Activity view, int square)
	{
		for (View v : Views(view, PieceView.class))
			if (((PieceView) v).piece.SquareIndex == square)
				return (PieceView) v;
		return null;
	}

	/**
	 * Tiles are matched by the square their step ends on, converted from the step's end row and
	 * column; tiles exist only while a piece is selected, so this returns null before a piece
	 * click.
	 */
	static AvailableStepTile Tile(Activity view, int square)
	{
		for (View v : Views(view, AvailableStepTile.class))
			if (Piece.GetIndexForRowColumn(((AvailableStepTile) v).step.EndRow, ((AvailableStepTile) v).step.EndColumn) == square)
				return (AvailableStepTile) v;
		return null;
	}

	/**
	 * Selecting the piece first is what creates the tiles; if either square has no view, the
	 * lookup returns null and the click throws, failing the test at that move.
	 */
	static void Play(Activity view, int from, int to)
	{
		Piece(view, from).performClick();
		Tile(view, to).performClick();
	}

	/**
	 * Asserting visibility first makes a hidden button fail the test instead of being clicked
	 * anyway, since performClick runs the listener whatever the visibility.
	 */
	static void Click(Activity view, int id)
	{
		View button = view.findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	@Test
	public void HandoffGameFromTheListPlaysAJumpADoubleJumpAndAPromotionAndKeepsThem()
	{
		int id = ElsaViaStartup.CreateHandoffGame(app, 0);
		AddMoves(id, DoubleJumpHistory);
		// The first row of Your Moves starts GameView for a result with GAME_CHANGE, and that same
		// intent builds the board here.
		ElsaViaStartup startup = Robolectric.buildActivity(ElsaViaStartup.class).setup().get();
		((ListView) startup.findViewById(R.id.listview_YourMoves)).performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult started = shadowOf((Activity) startup).getNextStartedActivityForResult();
		assertEquals(ElsaViaStartup.GAME_CHANGE, started.requestCode);
		GameView view = Robolectric.buildActivity(GameView.class, started.intent).setup().get();
		assertEquals("Player 1's move", Text(view, R.id.gameStatusTextView));
		// White captured five times in the seeded history (20x11, 18x9, 21x14, 22x13, 11x2), so
		// the black-pawn counter starts at x5.
		assertEquals("x5", Text(view, R.id.capturedpiecesblackpawncounttextview));

		// After the first jump of 15x22x29 the turn stays with Player 1, and a single tile offers
		// the continuation to 29. Clicking it finishes the move and crowns the piece. It also
		// raises the white-pawn counter from x1 (the seeded 8x15) to x3.
		Play(view, 15, 22);
		assertEquals(1, Views(view, AvailableStepTile.class).size());
		assertEquals("Player 1's move", Text(view, R.id.gameStatusTextView));
		Tile(view, 29).performClick();
		assertEquals(PieceType.King, Piece(view, 29).piece.Type);
		assertEquals("x3", Text(view, R.id.capturedpieceswhitepawncounttextview));
		assertEquals("Player 2's move", Text(view, R.id.gameStatusTextView));
		Play(view, 28, 24);

		// The seeded moves come first, so the double jump sits at index DoubleJumpHistory.length
		// and Player 2's reply after it.
		Game saved = Load(id);
		assertEquals("15x22x29", saved.AllMoves.get(DoubleJumpHistory.length).toString());
		assertEquals("28-24", saved.GetLastMove().toString());
		// Reopening from storage has to rebuild the king, the counters and the turn from the saved
		// moves alone.
		GameView reopened = Open(id);
		assertEquals(PieceType.King, Piece(reopened, 29).piece.Type);
		assertNotNull(Piece(reopened, 24));
		assertEquals("x3", Text(reopened, R.id.capturedpieceswhitepawncounttextview));
		assertEquals("Player 1's move", Text(reopened, R.id.gameStatusTextView));
	}

	@Test
	public void ForcedJumpRulesOfferOnlyTheJump()
	{
		// With rules value 1 and black's jump from 14 to 23 available, the pawn on 13 gets no
		// tiles and 14 gets only the jump.
		int id = ElsaViaStartup.CreateHandoffGame(app, 1);
		AddMoves(id, JumpHistory);
		GameView view = Open(id);

		Piece(view, 13).performClick();
		assertEquals(0, Views(view, AvailableStepTile.class).size());
		Piece(view, 14).performClick();
		assertEquals(1, Views(view, AvailableStepTile.class).size());
		assertTrue(Tile(view, 23).step.IsJump);
	}

	@Test
	public void ComputerAtEasyAnswersTheMove() throws Exception
	{
		// Against the computer no draw offer is shown; the thinking status is read before Settle
		// and the saved answer only after it.
		GameView view = Open(ElsaViaStartup.CreateVsComputerGame(app, 0, ComputerSkillLevel.Easy));
		assertEquals(View.GONE, view.findViewById(R.id.offerDrawButton).getVisibility());
		Play(view, 11, 15);
		assertEquals("The computer is thinking...", Text(view, R.id.gameStatusTextView));
		Settle();

		Game saved = Load(view.game.ID);
		assertEquals(2, saved.AllMoves.size());
		// The answer's first step ends on a square that now holds a white piece, so the view
		// applied the computer's move on the board as well as storing it.
		Step answer = saved.GetLastMove().Steps.get(0);
		assertFalse(Piece(view, Piece.GetIndexForRowColumn(answer.EndRow, answer.EndColumn)).piece.IsBlack);
		assertEquals("Your move", Text(view, R.id.gameStatusTextView));
	}

	@Test
	public void ComputerAtMediumEndsTheGameAndItIsRecorded() throws Exception
	{
		int id = ElsaViaStartup.CreateVsComputerGame(app, 0, ComputerSkillLevel.Medium);
		// LastMoveHistory leaves black one move, 10-15, after which the Medium computer's jump
		// ends the game. The result is saved as a white end-game move and the resign button is
		// hidden. The Medium stats file gains a line ending in Loss.
		AddMoves(id, LastMoveHistory);
		GameView view = Open(id);
		Play(view, 10, 15);
		Settle();

		Game saved = Load(id);
		assertTrue(saved.GameOver);
		assertTrue(saved.GetLastMove().IsEndGame);
		assertFalse(saved.GetLastMove().IsBlack);
		assertEquals("Computer (Medium) won!", Text(view, R.id.gameStatusTextView));
		assertEquals(View.GONE, view.findViewById(R.id.resignButton).getVisibility());
		FileInputStream stats = app.openFileInput(HeadToHeadView.GameStatsVsComputerMedium);
		assertTrue(new String(stats.readAllBytes()).trim().endsWith(" Loss"));
	}

	/**
	 * Builds the local copy of an online game that is already accepted and has no moves; the
	 * caller saves it under an id the server may or may not know.
	 */
	static Game OnlineGame(int id, String black, String white, boolean playerIsWhite)
	{
		Game game = new Game();
		game.ID = id;
		game.Type = GameType.Online;
		game.BlackPlayer = black;
		game.WhitePlayer = white;
		game.PlayerIsWhite = playerIsWhite;
		game.FirstMoveDate = game.LastMoveDate = new java.util.Date();
		game.GameWasAccepted = true;
		return game;
	}

	@Test
	public void OnlineMoveReachesTheServerAndARefusedOneIsTakenBack() throws Exception
	{
		// This game is created on the server before its local copy is saved, so the move is stored
		// and appears in the opponent's server listing as m='11-15'.
		Account("alice", true);
		Account("bob", false);
		int id = Create("alice", "bob", false);
		ElsaViaStartup.SaveGameToStorage(app, OnlineGame(id, "alice", "bob", false));
		GameView view = Open(id);
		Play(view, 11, 15);
		assertEquals("Sending...", Text(view, R.id.gameStatusTextView));
		Settle();
		assertEquals("11-15", Load(id).GetLastMove().toString());
		assertEquals("bob's move", Text(view, R.id.gameStatusTextView));
		assertTrue(Call("getusergames.php?user=bob&pass=" + Pass("bob") + "&all=1").contains("m='11-15'"));

		// Id + 1 is only stored locally, with no Create call for it, and its move fails. The view
		// removes the move from its game and from storage, leaves the piece on 11 and shows an
		// error toast.
		ElsaViaStartup.SaveGameToStorage(app, OnlineGame(id + 1, "alice", "bob", false));
		view = Open(id + 1);
		Play(view, 11, 15);
		Settle();
		assertEquals(0, Load(id + 1).AllMoves.size());
		assertEquals(0, view.game.AllMoves.size());
		assertNotNull(Piece(view, 11));
		assertNull(Piece(view, 15));
		assertEquals("Oops, there was an error submitting this move.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ResignAndADrawOfferDeniedThenAccepted()
	{
		// While a draw offer is pending, clicking a piece offers no tiles. The history records
		// offer, deny, offer and acceptance as do, dd, do and da!, and acceptance ends the game.
		int id = ElsaViaStartup.CreateHandoffGame(app, 0);
		GameView view = Open(id);
		Click(view, R.id.offerDrawButton);
		assertEquals("Player 1 offers a draw.", Text(view, R.id.gameStatusTextView));
		Piece(view, 22).performClick();
		assertEquals(0, Views(view, AvailableStepTile.class).size());
		Click(view, R.id.denyDrawButton);
		assertEquals("Player 1's move", Text(view, R.id.gameStatusTextView));
		Click(view, R.id.offerDrawButton);
		Click(view, R.id.acceptDrawButton);
		Game saved = Load(id);
		assertEquals("[do, dd, do, da!]", saved.AllMoves.toString());
		assertTrue(saved.GameOver);
		assertEquals("Draw accepted.  The game is a draw.", Text(view, R.id.gameStatusTextView));

		// Resigning in a fresh hand-off game saves r! as the last move, ends the game and names
		// the other player the winner.
		int other = ElsaViaStartup.CreateHandoffGame(app, 0);
		view = Open(other);
		Click(view, R.id.resignButton);
		assertEquals("r!", Load(other).GetLastMove().toString());
		assertTrue(Load(other).GameOver);
		assertEquals("Player 1 resigned.  Player 2 won!", Text(view, R.id.gameStatusTextView));
	}

	@Test
	public void DecliningAChallengeRejectsTheGameOnTheServer() throws Exception
	{
		Account("alice", true);
		Account("bob", false);
		// The challenger creates the game and moves 11-15 on the server; the local copy is saved
		// as not yet accepted with that same move, so the board opens as a pending challenge.
		int id = Create("bob", "alice", false);
		Move("bob", id, "11-15");
		Game challenge = OnlineGame(id, "bob", "alice", true);
		challenge.GameWasAccepted = false;
		challenge.AllMoves.add(new Move("11-15", false));
		ElsaViaStartup.SaveGameToStorage(app, challenge);

		GameView view = Open(id);
		assertEquals("bob challenges you to a game.", Text(view, R.id.gameStatusTextView));
		// A pending challenge blocks piece selection; declining marks the game Rejected and over
		// locally, and the server's copy then shows rejected='1'.
		Piece(view, 22).performClick();
		assertEquals(0, Views(view, AvailableStepTile.class).size());
		Click(view, R.id.declineChallengeButton);
		Settle();

		Game saved = Load(id);
		assertTrue(saved.Rejected && saved.GameOver);
		assertEquals("Challenge declined", Text(view, R.id.gameStatusTextView));
		assertTrue(Call("getusergames.php?user=bob&pass=" + Pass("bob") + "&all=1").contains("rejected='1'"));
	}

	@Test
	public void ResultFourteenOrASyncOfThisGameRedrawsTheBoard()
	{
		int id = ElsaViaStartup.CreateHandoffGame(app, 0);
		GameView view = Open(id);
		// The chat button starts ChatView for a result, passing this game's id under the same
		// extra the board uses.
		Click(view, R.id.chatButton);
		ShadowActivity.IntentForResult chat = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(ChatView.class.getName(), chat.intent.getComponent().getClassName());
		assertEquals(id, chat.intent.getIntExtra("com.ElsaVia.Game", 0));

		// A move is added to storage behind the open view; the refresh result makes the view
		// reload, so square 15 is occupied.
		AddMoves(id, "11-15");
		shadowOf(view).receiveResult(chat.intent, ElsaViaStartup.RESULT_REFRESHNEEDED, null);
		assertNotNull(Piece(view, 15));

		AddMoves(id, "22-18");
		// The sync broadcast names changed games in an @-separated extra that includes this id.
		// Idling the main looper delivers it, and the view reloads to show 22-18 with Player 1 to
		// move again.
		Intent sync = new Intent("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");
		sync.putExtra(SyncGames.SYNC_GAMESWITHCHANGEDMOVES, "5@" + id + "@");
		app.sendBroadcast(sync);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(Piece(view, 18));
		assertEquals("Player 1's move", Text(view, R.id.gameStatusTextView));
	}

	@Test
	public void ButtonsOpenNotesHeadToHeadRulesAndSendThePDN() throws Exception
	{
		Account("alice", true);
		GameView view = Open(ElsaViaStartup.CreateVsComputerGame(app, 0, ComputerSkillLevel.Hard));
		// Notes get the opponent's display name and a local-game flag that is true for this
		// computer game.
		Click(view, R.id.notesButton);
		Intent notes = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals("Computer (Hard)", notes.getStringExtra("com.ElsaVia.OpponentName"));
		assertTrue(notes.getBooleanExtra("com.ElsaVia.GameTypeIsLocal", false));

		// Head-to-head is started for a result with SHOW_HEADTOHEAD and carries the signed-in
		// username and the computer's level.
		Click(view, R.id.headToHeadButton);
		ShadowActivity.IntentForResult headToHead = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(ElsaViaStartup.SHOW_HEADTOHEAD, headToHead.requestCode);
		assertEquals("alice", headToHead.intent.getStringExtra("com.ElsaVia.Username"));
		assertEquals(ComputerSkillLevel.Hard, headToHead.intent.getSerializableExtra("com.ElsaVia.ComputerSkill"));

		Click(view, R.id.rulesButton);
		assertEquals(RulesView.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());

		// Sending the game starts an intent whose EXTRA_INTENT is an ACTION_SEND carrying the game
		// as PDN text, with the player listed as You for Black.
		Click(view, R.id.sendGameButton);
		Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("[Black \"You\"]"));
	}
}
