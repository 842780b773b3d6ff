package com.ElsaVia;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The board screen, and the move rules that the board and the computer player share.
 */
public class GameView extends Activity
{
	/**
	 * Each %s takes one argument in order; the last, the current time in milliseconds, makes every
	 * request URL differ.
	 */
	static String SubmitMoveRestFormat = "http://www.boardplay.example/elsavia/methods/submitmove.php?user=%s&pass=%s&gameID=%s&move=%s&cache=%s";
	static String RejectGameRestFormat = "http://www.boardplay.example/elsavia/methods/rejectgame.php?user=%s&pass=%s&gameID=%s&cache=%s";
	
	Game game;
	Board board;
	String curGameFile;
	String username, password;
	int pieceColorScheme;
	float tileWidth;
	RelativeLayout boardLayout;
	TextView gameStatusTextView;
	CapturedPiecesView capturedPiecesView;
	View resignButton, offerDrawButton, acceptDrawButton, denyDrawButton;
	View acceptChallengeButton, declineChallengeButton, headToHeadButton;
	/**
	 * One view per piece on the board; FindPieceView looks pieces up in it by identity.
	 */
	ArrayList<PieceView> pieceViews = new ArrayList<PieceView>();
	ArrayList<AvailableStepTile> availableStepTiles = new ArrayList<AvailableStepTile>();
	SelectedTile selectedTile;
	
	// currentMove holds the steps of a move whose piece is still jumping
	Move currentMove;
	// isWaiting is set while the computer thinks or the server is asked
	boolean isWaiting = false;
	/**
	 * submittedMove and previousLastMoveDate let a refused move be taken back.
	 */
	Move submittedMove;
	Move computerMove;
	Date previousLastMoveDate;
	String sendErrorMessage;
	/**
	 * GetUrl writes this on every call, and it is read right after GetUrl on the same thread.
	 */
	boolean InternetErrorDetected;
	
	// this receiver reloads the game when a sync brought new moves for it
	private BroadcastReceiver syncGamesReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras.containsKey(SyncGames.SYNC_GAMESWITHCHANGEDMOVES))
			{
				String ids = extras.getString(SyncGames.SYNC_GAMESWITHCHANGEDMOVES);
				// An empty list would split into one empty string, which parseInt rejects.
				if (ids.length() > 0)
				{
					// IDs arrive joined by "@", e.g. "12@15"; each must parse as an int.
					String[] sepIDs = ids.split("@");
					for (int l = 0; l < sepIDs.length; l++)
					{
						if (Integer.parseInt(sepIDs[l]) == game.ID)
							LoadGame();
					}
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gameview);
		
		Bundle extras = getIntent().getExtras();
		int gameIdToLoad = extras.getInt("com.ElsaVia.Game");
		
		// A negative ID names a "gamea" file by its absolute value: -3 gives "gamea3", 7 gives
		// "game7".
		curGameFile = "game" + gameIdToLoad;
		if (gameIdToLoad < 0)
			curGameFile = "gamea" + Math.abs(gameIdToLoad);
		
		SettingsDatabase settings = new SettingsDatabase(this);
		settings.open();
		username = settings.getSetting("username");
		password = settings.getSetting("password");
		String boardColor = settings.getSetting("boardcolor");
		// The setting must hold an integer, or parseInt throws.
		pieceColorScheme = Integer.parseInt(settings.getSetting("piececolorscheme"));
		settings.close();
		
		gameStatusTextView = (TextView)findViewById(R.id.gameStatusTextView);
		
		// The board is a square as wide as the screen allows, eight tiles a side
		boardLayout = (RelativeLayout)findViewById(R.id.boardLayout);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The shorter screen side sets the board: 480 by 800 pixels gives a 480-pixel board and
		// 60-pixel tiles.
		int boardWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
		tileWidth = boardWidth / 8f;
		boardLayout.setLayoutParams(new LinearLayout.LayoutParams(boardWidth, boardWidth));
		
		int boardResource = R.drawable.woodboard;
		// Any value but these four keeps the wood board.
		if (boardColor.equals("blue"))
			boardResource = R.drawable.blueboard;
		else if (boardColor.equals("red"))
			boardResource = R.drawable.redboard;
		else if (boardColor.equals("green"))
			boardResource = R.drawable.greenboard;
		else if (boardColor.equals("gray"))
			boardResource = R.drawable.grayboard;
		boardLayout.setBackgroundResource(boardResource);
		
		capturedPiecesView = new CapturedPiecesView(this, pieceColorScheme);
		
		resignButton = findViewById(R.id.resignButton);
		resignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resign and draw moves carry no steps, so BuildBoard skips them when replaying;
				// they belong to the side to move.
				CommitMove(new Move("r!", game.IsWhiteMove()));
			}
		});
		offerDrawButton = findViewById(R.id.offerDrawButton);
		offerDrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommitMove(new Move("do", game.IsWhiteMove()));
			}
		});
		acceptDrawButton = findViewById(R.id.acceptDrawButton);
		acceptDrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommitMove(new Move("da!", game.IsWhiteMove()));
			}
		});
		denyDrawButton = findViewById(R.id.denyDrawButton);
		denyDrawButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommitMove(new Move("dd", game.IsWhiteMove()));
			}
		});
		acceptChallengeButton = findViewById(R.id.acceptChallengeButton);
		acceptChallengeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Accepting is only stored on the phone here; nothing is sent to the server.
				game.GameWasAccepted = true;
				ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
				UpdateDisplay();
			}
		});
		declineChallengeButton = findViewById(R.id.declineChallengeButton);
		declineChallengeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeclineChallenge();
			}
		});
		
		findViewById(R.id.chatButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameView.this, ChatView.class);
				intent.putExtra("com.ElsaVia.Game", game.ID);
				startActivityForResult(intent, ElsaViaStartup.CHAT_VIEW);
			}
		});
		findViewById(R.id.notesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameView.this, NotesView.class);
				intent.putExtra("com.ElsaVia.Game", game.ID);
				intent.putExtra("com.ElsaVia.OpponentName", game.GetOpponentName());
				intent.putExtra("com.ElsaVia.GameTypeIsLocal", game.Type == GameType.Local);
				startActivityForResult(intent, ElsaViaStartup.NOTES_VIEW);
			}
		});
		headToHeadButton = findViewById(R.id.headToHeadButton);
		headToHeadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GameView.this, HeadToHeadView.class);
				intent.putExtra("com.ElsaVia.Username", username);
				intent.putExtra("com.ElsaVia.Opponent", game.GetOpponentName());
				if (game.IsVsComputer)
					intent.putExtra("com.ElsaVia.ComputerSkill", game.ComputerSkill);
				startActivityForResult(intent, ElsaViaStartup.SHOW_HEADTOHEAD);
			}
		});
		findViewById(R.id.rulesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(GameView.this, RulesView.class), ElsaViaStartup.SHOW_RULESVIEW);
			}
		});
		findViewById(R.id.sendGameButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, game.GetGameAsPDN());
				startActivity(Intent.createChooser(intent, "Send game as PDN"));
			}
		});
		
		LoadGame();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ElsaViaBase.custom.intent.SYNCGAMES_COMPLETED");
		// Registered only after LoadGame, so onReceive always finds game set.
		registerReceiver(syncGamesReceiver, filter);
	}
	
	@Override
	protected void onDestroy()
	{
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(syncGamesReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A child screen that saw new moves for this game asks for a refresh
		if (resultCode == ElsaViaStartup.RESULT_REFRESHNEEDED)
			LoadGame();
	}

	/**
	 * Returns the steps the piece can take from its square: one diagonal square forward for a pawn
	 * (black towards row 7, white towards row 0), either way for a king, and jumps over an adjacent
	 * opposing piece onto the empty square beyond. With jumpsOnly set only the jumps are returned.
	 */
	public static ArrayList<Step> FindAvailableStepsForPiece(Board board, Piece piece, boolean jumpsOnly)
	{
		ArrayList<Step> steps = new ArrayList<Step>();
		
		// Direction -1 heads towards row 0 (white's way) and +1 towards row 7 (black's); a pawn
		// skips the other direction.
		for (int rowDirection = -1; rowDirection <= 1; rowDirection += 2)
		{
			// a pawn only moves forward
			if (piece.Type == PieceType.Pawn && (rowDirection == 1) != piece.IsBlack)
				continue;
			
			for (int colDirection = -1; colDirection <= 1; colDirection += 2)
			{
				int row = piece.Row + rowDirection;
				int col = piece.Col + colDirection;
				
				if (!IsOnBoard(row, col))
					continue;
				
				// The board array is indexed by column first, then row.
				Piece neighbour = board.piecePositions[col][row];
				
				// An empty neighbour is a plain step. An opposing neighbour with an empty on-board
				// square beyond it is a jump, e.g. from row 2 col 3 over row 3 col 4 to row 4 col
				// 5. A neighbour of the same colour gives nothing.
				if (neighbour == null)
				{
					if (!jumpsOnly)
						steps.add(CreateStep(piece, row, col));
				}
				else if (neighbour.IsBlack != piece.IsBlack && IsOnBoard(row + rowDirection, col + colDirection)
						&& board.piecePositions[col + colDirection][row + rowDirection] == null)
				{
					Step jump = CreateStep(piece, row + rowDirection, col + colDirection);
					jump.IsJump = true;
					// JumpPosition is the jumped square; EndRow and EndColumn are the landing
					// square.
					jump.JumpPositionRow = row;
					jump.JumpPositionColumn = col;
					steps.add(jump);
				}
			}
		}
		
		return steps;
	}
	
	/**
	 * True when the side (white when isWhite is set, else black) has no step at all.
	 */
	public static boolean DetectNoMoves(Board board, boolean isWhite)
	{
		// SideHasStep takes isBlack, so isWhite is inverted here.
		return !SideHasStep(board, !isWhite, false);
	}
	
	// True when a piece of the side has a step, or a jump when jumpsOnly is set
	private static boolean SideHasStep(Board board, boolean isBlack, boolean jumpsOnly)
	{
		// The scan stops at the first piece with a step; its order does not change the result.
		for (int col = 0; col < 8; col++)
		{
			for (int row = 0; row < 8; row++)
			{
				Piece piece = board.piecePositions[col][row];
				
				if (piece != null && piece.IsBlack == isBlack && FindAvailableStepsForPiece(board, piece, jumpsOnly).size() > 0)
					return true;
			}
		}
		
		return false;
	}
	
	private static Step CreateStep(Piece piece, int endRow, int endCol)
	{
		Step step = new Step();
		step.StartRow = piece.Row;
		step.StartColumn = piece.Col;
		step.EndRow = endRow;
		step.EndColumn = endCol;
		// Only a pawn reaching the far row is promoted: row 7 for black, row 0 for white. A king's
		// step never is.
		step.IsPromotion = piece.Type == PieceType.Pawn && endRow == (piece.IsBlack ? 7 : 0);
		return step;
	}
	
	private static boolean IsOnBoard(int row, int col)
	{
		return row >= 0 && row < 8 && col >= 0 && col < 8;
	}
	
	// LoadGame reads the game file, rebuilds the board from its moves and lets the computer
	// answer if it is its move
	private void LoadGame()
	{
		game = ElsaViaStartup.LoadGameFromStorage(this, curGameFile);
		BuildBoard();
		
		// The computer always plays white; when a load finds it on move, it answers at once.
		if (game.IsVsComputer && !game.GameOver && game.IsWhiteMove())
			StartComputerMove();
	}
	
	// BuildBoard sets the pieces in their start position, replays every move that has steps and
	// draws the pieces and the captured counts
	private void BuildBoard()
	{
		// A reload drops any multi-jump still in progress, because the board is rebuilt from the
		// saved moves only.
		currentMove = null;
		board = new Board(game);
		board.SetPiecesInStartPosition();
		for (Move move : game.AllMoves)
		{
			// Moves without steps, such as resigning or a draw offer, leave the board unchanged.
			if (move.Steps.size() > 0)
				ComputerPlayer.ApplyMoveToBoard(move, board);
		}
		
		ClearSelection();
		// All views are recreated, so pieceViews matches the new board's pieces again.
		boardLayout.removeAllViews();
		pieceViews.clear();
		for (int col = 0; col < 8; col++)
		{
			for (int row = 0; row < 8; row++)
			{
				Piece piece = board.piecePositions[col][row];
				if (piece == null)
					continue;
				
				PieceView pieceView = new PieceView(this, piece, tileWidth, pieceColorScheme);
				pieceView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						OnPieceClicked((PieceView)v);
					}
				});
				PlaceOnBoard(pieceView, piece.Row, piece.Col);
				boardLayout.addView(pieceView);
				pieceViews.add(pieceView);
			}
		}
		
		capturedPiecesView.ClearCapturedPieces();
		// The captured pieces come from the replay, so the counts match the saved moves.
		for (Piece piece : board.capturedBlackPieces)
			capturedPiecesView.AddCapturedPiece(piece);
		for (Piece piece : board.capturedWhitePieces)
			capturedPiecesView.AddCapturedPiece(piece);
		
		UpdateDisplay();
	}
	
	// PlaceOnBoard puts a tile sized view on a square; row 0, black's side, is at the bottom
	private void PlaceOnBoard(View view, int row, int col)
	{
		// The view must already carry RelativeLayout.LayoutParams, or the cast fails.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
		params.leftMargin = (int)(col * tileWidth);
		// Row 0 is drawn at the bottom: with 60-pixel tiles, row 2 col 3 gets left 180 and top
		// 300.
		params.topMargin = (int)((7 - row) * tileWidth);
		view.setLayoutParams(params);
	}
	
	private PieceView FindPieceView(Piece piece)
	{
		for (PieceView pieceView : pieceViews)
		{
			// Compared by identity; null when no view shows the piece.
			if (pieceView.piece == piece)
				return pieceView;
		}
		return null;
	}
	
	// The player may move on any side in a hand-off game, else only on his own move
	private boolean CanPlayerMove()
	{
		boolean isHandoffGame = game.Type == GameType.Local && !game.IsVsComputer;
		// isWaiting blocks input while the computer thinks or a send is pending, and a challenge
		// must be accepted first.
		return !game.GameOver && game.GameWasAccepted && !isWaiting && (isHandoffGame || game.IsPlayersMove());
	}
	
	private boolean IsDrawOffered()
	{
		Move lastMove = game.GetLastMove();
		return lastMove != null && lastMove.OfferDraw;
	}
	
	private void OnPieceClicked(PieceView pieceView)
	{
		Piece piece = pieceView.piece;
		// Only a piece of the side to move, and not while a piece is still jumping
		if (!CanPlayerMove() || IsDrawOffered() || currentMove != null || piece.IsBlack == game.IsWhiteMove())
			return;
		
		// With forced jumps (rules 1) only jumps are offered while the side has any
		boolean jumpsOnly = game.Rules == 1 && SideHasStep(board, piece.IsBlack, true);
		// With rules 1, a piece that has only plain steps gets none while another piece of its
		// side can jump.
		ShowAvailableSteps(pieceView, FindAvailableStepsForPiece(board, piece, jumpsOnly));
	}
	
	private void ShowAvailableSteps(PieceView pieceView, ArrayList<Step> steps)
	{
		ClearSelection();
		
		selectedTile = new SelectedTile(this, tileWidth);
		PlaceOnBoard(selectedTile, pieceView.piece.Row, pieceView.piece.Col);
		// The tile goes under the pieces so the piece stays tappable
		boardLayout.addView(selectedTile, 0);
		
		for (Step step : steps)
		{
			AvailableStepTile tile = new AvailableStepTile(this, tileWidth);
			tile.piece = pieceView.piece;
			tile.step = step;
			tile.IsActive = true;
			tile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnStepClicked((AvailableStepTile)v);
				}
			});
			PlaceOnBoard(tile, step.EndRow, step.EndColumn);
			boardLayout.addView(tile);
			availableStepTiles.add(tile);
		}
	}
	
	private void ClearSelection()
	{
		if (selectedTile != null)
			boardLayout.removeView(selectedTile);
		selectedTile = null;
		
		for (AvailableStepTile tile : availableStepTiles)
		{
			// An inactive tile ignores a click that arrives after it was removed.
			tile.IsActive = false;
			boardLayout.removeView(tile);
		}
		availableStepTiles.clear();
	}
	
	private void OnStepClicked(AvailableStepTile tile)
	{
		if (!tile.IsActive)
			return;
		
		ClearSelection();
		// The first step starts a new move; further jumps are added to the same move.
		if (currentMove == null)
			currentMove = new Move(tile.piece.Type, tile.piece.IsBlack);
		currentMove.Steps.add(tile.step);
		ShowStep(tile.step, currentMove);
		
		// After a jump that did not crown the piece, it goes on jumping while it can
		if (tile.step.IsJump && !tile.step.IsPromotion)
		{
			// ShowStep has already applied the step, so the search sees the updated board.
			ArrayList<Step> jumps = FindAvailableStepsForPiece(board, tile.piece, true);
			if (jumps.size() > 0)
			{
				ShowAvailableSteps(FindPieceView(tile.piece), jumps);
				UpdateDisplay();
				// currentMove stays set, which blocks clicks on other pieces until the chain ends.
				return;
			}
		}
		
		// currentMove is cleared before FinishMove so the displays drawn during the commit show
		// the buttons again.
		Move move = currentMove;
		currentMove = null;
		FinishMove(move);
	}
	
	// ShowStep applies one step to the board and moves, removes and crowns the views to match
	private void ShowStep(Step step, Move move)
	{
		// The board changes first, and the views follow it.
		ComputerPlayer.ApplyStepToBoard(step, board, move);
		PieceView pieceView = FindPieceView(move.piece);
		
		if (step.IsJump)
		{
			PieceView jumpedPieceView = FindPieceView(step.JumpedPiece);
			// The jumped piece leaves the layout and pieceViews together, so FindPieceView never
			// returns it.
			boardLayout.removeView(jumpedPieceView);
			pieceViews.remove(jumpedPieceView);
			capturedPiecesView.AddCapturedPiece(step.JumpedPiece);
		}
		
		// SetPieceType renews the layout params, so the view is placed after it
		if (step.IsPromotion)
			pieceView.SetPieceType(PieceType.King);
		PlaceOnBoard(pieceView, step.EndRow, step.EndColumn);
	}
	
	// FinishMove ends the game when the other side has no step left, in a stalemate when
	// neither side has one
	private void FinishMove(Move move)
	{
		// DetectNoMoves takes isWhite, so passing move.IsBlack checks the side that moves next:
		// after a black move, white.
		if (DetectNoMoves(board, move.IsBlack))
		{
			move.IsEndGame = true;
			// Stalemate only when the mover has no step either.
			if (DetectNoMoves(board, !move.IsBlack))
				move.Stalemate = true;
		}
		CommitMove(move);
	}
	
	// CommitMove adds the move to the game, then saves it, or first sends it for an online game
	private void CommitMove(Move move)
	{
		// Kept so that a refused online move can restore the earlier date.
		previousLastMoveDate = game.LastMoveDate;
		game.AllMoves.add(move);
		game.LastMoveDate = GetCurrentGmtDate();
		// Set before the send; a take-back resets it.
		if (move.IsEndGame)
			game.GameOver = true;
		
		if (game.Type == GameType.Online)
		{
			submittedMove = move;
			// isWaiting stops further input until the server answers.
			isWaiting = true;
			UpdateDisplay();
			Runnable submitMoveRunnable = new Runnable() {
				@Override
				public void run() { AsyncSubmitMove(); }
			};
			// The request runs off the UI thread, and its outcome comes back through
			// runOnUiThread.
			new Thread(null, submitMoveRunnable, "SubmitMoveBackground").start();
		}
		else
			MoveCompleted();
	}
	
	private void AsyncSubmitMove()
	{
		String query = String.format(SubmitMoveRestFormat,
				Uri.encode(username),
				Uri.encode(password),
				game.ID,
				Uri.encode(submittedMove.toString()),
				new Date().getTime());
		// GetUrl returns "" and sets InternetErrorDetected on any exception.
		String xmlResponse = GetUrl(query);
		if (xmlResponse != "" && InternetErrorDetected == false)
		{
			// Only this exact reply counts as success; any other reply takes the move back.
			if (xmlResponse.equals("<Success />"))
			{
				runOnUiThread(MoveCompletedRunnable);
				return;
			}
			sendErrorMessage = "Oops, there was an error submitting this move.";
		}
		else
			sendErrorMessage = "Oops, the server seems to be down.  Please check your internet connection and try again.  If the problem persists, please contact us to let us know!";
		runOnUiThread(TakeBackMoveRunnable);
	}
	
	private Runnable MoveCompletedRunnable = new Runnable() {
		public void run() {
			MoveCompleted();
		}
	};
	
	// The server refused the move or could not be reached: the move is taken back
	private Runnable TakeBackMoveRunnable = new Runnable() {
		public void run() {
			isWaiting = false;
			game.AllMoves.remove(submittedMove);
			game.LastMoveDate = previousLastMoveDate;
			// A move can only be made while the game is not over, so false is the state before
			// this move.
			game.GameOver = false;
			// Replaying the remaining moves removes the taken-back move from the board.
			BuildBoard();
			Toast.makeText(getApplicationContext(), sendErrorMessage, Toast.LENGTH_LONG).show();
		}
	};
	
	private void MoveCompleted()
	{
		isWaiting = false;
		// A local game is saved right away, an online game only after the server accepted the
		// move.
		ElsaViaStartup.SaveGameToStorage(getApplicationContext(), game);
		// Stats are recorded only when the move ended the game.
		if (game.GameOver)
			ElsaViaStartup.RememberGameStatVsComputer(getApplicationContext(), game);
		UpdateDisplay();
		
		// The computer answers only once the player's move is saved.
		if (game.IsVsComputer && !game.GameOver && game.IsWhiteMove())
			StartComputerMove();
	}
	
	// The computer plays white; it thinks on a background thread
	private void StartComputerMove()
	{
		// Set before the thread starts, so no piece can be clicked while the computer thinks.
		isWaiting = true;
		UpdateDisplay();
		Runnable computerMoveRunnable = new Runnable() {
			@Override
			public void run() {
				// The search runs on the background thread; only its result is shown on the UI
				// thread.
				computerMove = ComputerPlayer.GetNextMove(board, game.Rules, game.ComputerSkill, false);
				runOnUiThread(ShowComputerMoveRunnable);
			}
		};
		new Thread(null, computerMoveRunnable, "ComputerMoveBackground").start();
	}
	
	private Runnable ShowComputerMoveRunnable = new Runnable() {
		public void run() {
			isWaiting = false;
			// The steps of a multi-jump are shown one after another, in order.
			for (Step step : computerMove.Steps)
				ShowStep(step, computerMove);
			FinishMove(computerMove);
		}
	};
	
	// Declining a challenge ends the game as rejected, once the server has it
	private void DeclineChallenge()
	{
		// The flags are set before the send so the display shows the decline at once; a failure
		// reverts both.
		game.Rejected = true;
		game.GameOver = true;
		isWaiting = true;
		UpdateDisplay();
		Runnable rejectGameRunnable = new Runnable() {
			@Override
			public void run() {
				String query = String.format(RejectGameRestFormat,
						Uri.encode(username),
						Uri.encode(password),
						game.ID,
						new Date().getTime());
				String xmlResponse = GetUrl(query);
				// On success MoveCompletedRunnable saves the game as rejected and finished.
				if (xmlResponse.equals("<Success />") && InternetErrorDetected == false)
					runOnUiThread(MoveCompletedRunnable);
				else
					runOnUiThread(RejectGameFailedRunnable);
			}
		};
		new Thread(null, rejectGameRunnable, "RejectGameBackground").start();
	}
	
	private Runnable RejectGameFailedRunnable = new Runnable() {
		public void run() {
			isWaiting = false;
			game.Rejected = false;
			game.GameOver = false;
			UpdateDisplay();
			Toast.makeText(getApplicationContext(), "Oops, there was an error declining this game.", Toast.LENGTH_LONG).show();
		}
	};
	
	private String GetPlayerName(boolean isBlack)
	{
		String name = isBlack ? game.BlackPlayer : game.WhitePlayer;
		// A missing name, the text "null" or a blank name shows as "Opponent".
		if (name == null || name.equals("null") || name.trim().equals(""))
			return "Opponent";
		return name;
	}
	
	// UpdateDisplay writes whose move it is or how the game ended, and shows the buttons that
	// apply now
	private void UpdateDisplay()
	{
		Move lastMove = game.GetLastMove();
		boolean isHandoffGame = game.Type == GameType.Local && !game.IsVsComputer;
		boolean isChallenge = !game.GameOver && !game.GameWasAccepted;
		boolean drawOffered = IsDrawOffered();
		// During a jump chain canAct is false, so the resign and draw buttons stay hidden until
		// the move ends.
		boolean canAct = CanPlayerMove() && currentMove == null;
		
		// The game-over cases come first, and the null check on lastMove comes before any of its
		// fields is read. The draw line needs lastMove, which IsDrawOffered has already found
		// non-null. In the challenge line PlayerIsWhite, passed as isBlack, picks the opponent;
		// the move line passes !IsWhiteMove() to name the side to move.
		String status;
		if (game.GameOver && game.Rejected)
			status = "Challenge declined";
		else if (game.GameOver && lastMove == null)
			status = "Game over";
		else if (game.GameOver && lastMove.Resign)
			status = GetPlayerName(lastMove.IsBlack) + " resigned.  " + GetPlayerName(!lastMove.IsBlack) + " won!";
		else if (game.GameOver && lastMove.DrawAccepted)
			status = "Draw accepted.  The game is a draw.";
		else if (game.GameOver && lastMove.Stalemate)
			status = "Stalemate.  Neither side can move.";
		else if (game.GameOver)
			status = GetPlayerName(lastMove.IsBlack) + " won!";
		else if (isChallenge)
			status = GetPlayerName(game.PlayerIsWhite) + " challenges you to a game.";
		else if (isWaiting && game.IsVsComputer)
			status = "The computer is thinking...";
		else if (isWaiting)
			status = "Sending...";
		else if (drawOffered)
			status = GetPlayerName(lastMove.IsBlack) + " offers a draw.";
		else if (isHandoffGame || !game.IsPlayersMove())
			status = GetPlayerName(!game.IsWhiteMove()) + "'s move";
		else
			status = "Your move";
		gameStatusTextView.setText(status);
		
		resignButton.setVisibility(canAct && !drawOffered ? View.VISIBLE : View.GONE);
		// A draw is never offered to the computer.
		offerDrawButton.setVisibility(canAct && !drawOffered && !game.IsVsComputer ? View.VISIBLE : View.GONE);
		acceptDrawButton.setVisibility(canAct && drawOffered ? View.VISIBLE : View.GONE);
		denyDrawButton.setVisibility(canAct && drawOffered ? View.VISIBLE : View.GONE);
		acceptChallengeButton.setVisibility(isChallenge && !isWaiting ? View.VISIBLE : View.GONE);
		declineChallengeButton.setVisibility(isChallenge && !isWaiting ? View.VISIBLE : View.GONE);
		headToHeadButton.setVisibility(isHandoffGame ? View.GONE : View.VISIBLE);
	}
	
	// The current GMT time, to the minute, as the games list reads LastMoveDate
	private static Date GetCurrentGmtDate()
	{
		// The fields of the Time are read after switching it to GMT.
		Time timer = new Time(); timer.setToNow(); timer.switchTimezone("GMT");
		Date datetime = new Date();
		// Date counts years from 1900 while Time holds the full year; months are 0-based in both.
		// Seconds and milliseconds keep their value from new Date().
		datetime.setYear(timer.year - 1900);
		datetime.setMonth(timer.month);
		datetime.setDate(timer.monthDay);
		datetime.setHours(timer.hour);
		datetime.setMinutes(timer.minute);
		return datetime;
	}
	
	private String GetUrl(String urlString)
	{
		try
		{
			URL url = new URL(urlString);
			URLConnection urlc = url.openConnection();
			InputStream stream = urlc.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(stream);
			ByteArrayOutputStream baf = new ByteArrayOutputStream();
			
			// The loop reads in 50-byte pieces until the end of the stream, so the whole body is
			// returned.
			byte[] buffer = new byte[50];
			int bytesRead = 0;
			while ((bytesRead = bis.read(buffer, 0, buffer.length)) != -1)
			{
				baf.write(buffer, 0, bytesRead);
			}
			InternetErrorDetected = false;
			// Decoded with the platform's default charset.
			return baf.toString();
		}
		catch (Exception e)
		{
			// Any failure gives "" and sets the flag that callers check.
			InternetErrorDetected = true;
			return "";
		}
	}
}
