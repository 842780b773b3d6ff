/*
 * Checks move generation on hand-built positions: pieces are placed in both the board grid and
 * their side's active lists, then GameView.FindAvailableStepsForPiece, GameView.DetectNoMoves and
 * ComputerPlayer's move search are asked about them. Step results are compared as sorted notation
 * strings, so the order the generator returns them in does not matter.
 */
package com.ElsaVia;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Test;

public class MoveRulesTest
{
	/**
	 * The grid is indexed column first, and the piece also joins one of the four active lists by
	 * colour and type, so code reading either structure sees it.
	 */
	private static Piece Put(Board board, PieceType type, boolean isBlack, int squareIndex)
	{
		Piece piece = new Piece(type, isBlack, squareIndex);
		board.piecePositions[piece.Col][piece.Row] = piece;
		if (isBlack)
			(type == PieceType.Pawn ? board.activeBlackPawns : board.activeBlackKings).add(piece);
		else
			(type == PieceType.Pawn ? board.activeWhitePawns : board.activeWhiteKings).add(piece);
		return piece;
	}

	/**
	 * Wraps each step in a one-step Move to get its notation, so a jump from 10 to 17 prints as
	 * 10x17, then sorts the strings.
	 */
	private static ArrayList<String> Notation(Board board, Piece piece, boolean jumpsOnly)
	{
		ArrayList<String> moves = new ArrayList<String>();
		for (Step step : GameView.FindAvailableStepsForPiece(board, piece, jumpsOnly))
		{
			Move move = new Move(piece.Type, piece.IsBlack);
			move.Steps.add(step);
			moves.add(move.toString());
		}
		java.util.Collections.sort(moves);
		return moves;
	}

	@Test
	public void PawnsStepForwardAndJumpOpposingPieces()
	{
		Board board = new Board();
		// Black on 10 can step to 15 or jump the white pawn on 14 to land on 17, and with
		// jumpsOnly only 10x17 remains; white on 14 moves the other way, to 9 or over 10 to 7.
		Piece black = Put(board, PieceType.Pawn, true, 10);
		Piece white = Put(board, PieceType.Pawn, false, 14);

		assertEquals("[10-15, 10x17]", Notation(board, black, false).toString());
		assertEquals("[10x17]", Notation(board, black, true).toString());
		assertEquals("[14-9, 14x7]", Notation(board, white, false).toString());
		Step jump = GameView.FindAvailableStepsForPiece(board, black, true).get(0);
		// The jump records the captured piece's row and column, which match the white pawn's.
		assertEquals(white.Row, jump.JumpPositionRow);
		assertEquals(white.Col, jump.JumpPositionColumn);
		assertFalse(jump.IsPromotion);
	}

	@Test
	public void KingJumpsBackwardAndOwnPiecesBlock()
	{
		Board board = new Board();
		// The king steps to 14 and 23 and jumps 15 to land on 11, while the own pawns on 22 and 26
		// leave it no move toward 22.
		Piece king = Put(board, PieceType.King, true, 18);
		Put(board, PieceType.Pawn, false, 15);
		Put(board, PieceType.Pawn, true, 22);
		Put(board, PieceType.Pawn, true, 26);

		assertEquals("[18-14, 18-23, 18x11]", Notation(board, king, false).toString());
	}

	@Test
	public void StepOntoLastRowIsPromotion()
	{
		Board board = new Board();
		// Every step of either pawn is marked as a promotion, and white on 8 has two of them.
		Piece black = Put(board, PieceType.Pawn, true, 25);
		Piece white = Put(board, PieceType.Pawn, false, 8);

		for (Step step : GameView.FindAvailableStepsForPiece(board, black, false))
			assertTrue(step.IsPromotion);
		for (Step step : GameView.FindAvailableStepsForPiece(board, white, false))
			assertTrue(step.IsPromotion);
		assertEquals(2, GameView.FindAvailableStepsForPiece(board, white, false).size());
	}

	@Test
	public void DetectNoMovesForTheSideWithoutSteps()
	{
		Board board = new Board();
		// With black on 29 and white on 20, the call with false reports no moves and the call with
		// true does not.
		Put(board, PieceType.Pawn, true, 29);
		Put(board, PieceType.Pawn, false, 20);

		assertTrue(GameView.DetectNoMoves(board, false));
		assertFalse(GameView.DetectNoMoves(board, true));
	}

	@Test
	public void StartPositionGivesSevenMovesForBlack()
	{
		Board board = new Board();
		board.SetPiecesInStartPosition();

		// From the start position, with first argument 1, black has seven moves, and afterwards
		// both sides still have all twelve pawns.
		assertEquals(7, ComputerPlayer.GetAllAvailableMovesForSituation(board, 1, true).size());
		assertEquals(12, board.activeBlackPawns.size());
		assertEquals(12, board.activeWhitePawns.size());
	}

	@Test
	public void ForcedJumpRulesGiveOnlyTheDoubleJump()
	{
		// Black on 1 can jump 6 and then 15, ending on 19. With first argument 1 only that double
		// jump is returned, and with 0 three moves are.
		Board board = new Board();
		Put(board, PieceType.Pawn, true, 1);
		Put(board, PieceType.Pawn, true, 4);
		Put(board, PieceType.Pawn, false, 6);
		Put(board, PieceType.Pawn, false, 15);

		ArrayList<Move> moves = ComputerPlayer.GetAllAvailableMovesForSituation(board, 1, true);

		assertEquals(1, moves.size());
		assertEquals("1x10x19", moves.get(0).toString());
		// the position is left as it was
		assertNotNull(board.piecePositions[Piece.GetColumnForIndex(6)][Piece.GetRowForIndex(6)]);
		assertEquals(3, ComputerPlayer.GetAllAvailableMovesForSituation(board, 0, true).size());
	}

	@Test
	public void MediumComputerTakesAFreePiece()
	{
		Board board = new Board();
		Put(board, PieceType.Pawn, true, 10);
		Put(board, PieceType.Pawn, false, 14);
		Put(board, PieceType.Pawn, false, 32);

		// At the Medium level the computer captures the white pawn on 14.
		Move move = ComputerPlayer.GetNextMove(board, 0, ComputerSkillLevel.Medium, true);

		assertEquals("10x17", move.toString());
	}
}
