/*
 * Picks the computer's move: Easy takes a random legal move, Medium and Hard run a fixed-depth
 * alpha-beta search over every candidate, and Pro deepens that search one level at a time until a
 * ten-second deadline passes. Move generation builds single steps for each piece of the side to
 * move and drops non-jumps when rules is 1 and a jump exists. It then extends jump moves into
 * multi-jump chains by applying each move, asking for further jumps and reverting it.
 * ApplyMoveToBoard and RevertMove change the Board's position grid and its active and captured
 * piece lists in place, so they must be called in matching pairs. The static deadline fields are
 * shared with the alpha-beta search, which stops once the deadline has passed.
 */
package com.ElsaVia;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

public class ComputerPlayer {
	/**
	 * Shared generator for Easy moves and for breaking ties between equally scored moves.
	 */
	static Random rnd = new Random();
	
	/**
	 * GetBoardScore returns scores at or beyond this size when one side cannot move, and
	 * GetNextMove treats a best score at or above it as a guaranteed win that ends the deepening
	 * loop.
	 */
	public static float GauranteedWinScoreThreshold = 10000000;
	
	/**
	 * Absolute deadline in Date.getTime milliseconds; the search honours it only while
	 * StopTimeLimitSet is true.
	 */
	public static long StopTimeLimit;
	public static boolean StopTimeLimitSet;
	
	/**
	 * Incremented by every ComputerPlayerNode constructor and reset only at the start of each Pro
	 * deepening pass, so for the other levels it keeps growing across calls.
	 */
	public static int BoardsAnalyzedInLastAnalysis;
	
	public static Move GetNextMove(Board board, int rules, ComputerSkillLevel level, boolean blackMove)
	{
		// Cleared on every call so that a deadline left over from an earlier Pro search cannot cut
		// short a Medium or Hard search.
		StopTimeLimitSet = false;
		
		switch (level)
		{
		case Easy:
			return GetNextRandomMove(board, rules, blackMove);
		case Medium:
			return GetNextMove(ComputerSkillLevel.Medium, 1, board, rules, blackMove).first;
		case Hard:
			return GetNextMove(ComputerSkillLevel.Hard, 5, board, rules, blackMove).first;
		case Pro:
			return GetNextMoveWithTimeLimit(ComputerSkillLevel.Pro, 10000, board, rules, blackMove);
		}
		
		return GetNextRandomMove(board, rules, blackMove);
	}
	
	private static Move GetNextRandomMove(Board board, int rules, boolean blackMove) {
		// Moves are generated on an analysis clone because generation temporarily applies and
		// reverts jumps on the board it is given.
		Board fastBoard = board.CreateCloneOfBoardForAnalysis(false);
		
		ArrayList<Move> moves = GetAllAvailableMovesForSituation(fastBoard, rules, blackMove);
		
		// Returns null when the side to move has no legal move.
		if (moves.size() > 0)
		{
			int i = rnd.nextInt(moves.size());
			return moves.get(i); 
		}
		else
			return null;
	}

	private static Move GetNextMoveWithTimeLimit(
			ComputerSkillLevel level, long timeLimitMilliseconds, Board board, int rules, boolean blackMove) {
		
		Board fastBoard = board.CreateCloneOfBoardForAnalysis(false);
		
		ArrayList<Move> moves = GetAllAvailableMovesForSituation(fastBoard, rules, blackMove);
		
		// A single forced move is returned at once, without spending any of the time budget.
		if (moves.size() == 1)
			return moves.get(0);
		
		//set stop time limit.
		StopTimeLimit = (new Date()).getTime() + timeLimitMilliseconds;
		StopTimeLimitSet = true;
		
		// Starts at depth 5 and adds one level per pass; a pass that runs past the deadline is
		// discarded, because Iterate returned 0 for the subtrees it cut off.
		int startingDepth = 5;
		
		// Fallback in case the very first pass already overruns the deadline.
		Move tempBestMove = moves.get(0);
		
		while (true)
		{
			BoardsAnalyzedInLastAnalysis = 0;
			// The original board is passed; the private GetNextMove makes its own analysis clone.
			Pair<Move, Boolean> move = GetNextMove(level, startingDepth, board, rules, blackMove);
			Date curTime = new Date();
			
			if (move.second)  //guaranteed win found, no need to search any deeper.
				return move.first;
			
			//if current analysis finished on time (we haven't run out of time), then set tempbestmove with this move.
			if (curTime.getTime() < StopTimeLimit)
				tempBestMove = move.first;
			
			if (curTime.getTime() > StopTimeLimit)
				break;
	
			startingDepth++;
		}
		
		return tempBestMove;
	}

	/**
	 * Scores each root move by applying it to a clone, searching the opponent's replies with
	 * alpha-beta, negating the result and reverting, and keeps every move that ties for the top
	 * score.
	 */
	private static Pair<Move, Boolean> GetNextMove(ComputerSkillLevel level, int searchAheadLevel, Board board, int rules, boolean blackMove)
	{
		Board fastBoard = board.CreateCloneOfBoardForAnalysis(false);
		
		ArrayList<Move> moves = GetAllAvailableMovesForSituation(fastBoard, rules, blackMove);
		
		if (moves.size() == 1) //if only one move available, then return it.
			return new Pair<Move, Boolean>(moves.get(0), false);
		
		if (moves.size() > 0)
		{
			ArrayList<Move> bestMoves = new ArrayList<Move>();
			float bestMoveScore = -Float.MAX_VALUE;
			
			for (int i = 0; i < moves.size(); i++)
			{
				Move evalMove = moves.get(i);

				ApplyMoveToBoard(evalMove, fastBoard);
				
				// The root node has the opponent to move, since evalMove has already been applied.
				ComputerPlayerNode rootNode = new ComputerPlayerNode(fastBoard, rules, level, !blackMove);
				rootNode.move = evalMove;
				
				// Negated so the opponent's best result becomes this side's score; the full window
				// means no pruning is carried over from one candidate to the next.
				float moveScore = -ComputerPlayerAlphaBeta.Iterate(rootNode, searchAheadLevel, -Float.MAX_VALUE, Float.MAX_VALUE, blackMove);
				
				// Reverting before the next candidate makes every move score from the same
				// starting position.
				RevertMove(fastBoard, evalMove);
				
				// Exact float equality collects ties: scores 5, 7, 7 leave bestMoves holding the
				// two moves that scored 7.
				if (moveScore == bestMoveScore)
				{
					bestMoves.add(evalMove);
				}
				else if (moveScore > bestMoveScore)
				{
					bestMoves.clear();
					bestMoves.add(evalMove);
					bestMoveScore = moveScore;
				}
			}
			
			boolean GauranteedWin = false;
			
			if (bestMoveScore >= GauranteedWinScoreThreshold)
				GauranteedWin = true;
			
			if (bestMoves.size() == 1) 
				return new Pair<Move, Boolean>(bestMoves.get(0), GauranteedWin);
			
			if (bestMoves.size() > 0)
			{
				int i;
				
				// Ties are broken in a fixed order: a move whose last step is a jump, then one
				// whose last step promotes, then a pawn move, and otherwise a random pick.
				for (i = 0; i < bestMoves.size(); i++)
				{
					if (bestMoves.get(i).GetLastStep().IsJump)
						return new Pair<Move, Boolean>(bestMoves.get(i), GauranteedWin);
				}
				
				for (i = 0; i < bestMoves.size(); i++)  //always take moves that promote to king.
				{
					if (bestMoves.get(i).GetLastStep().IsPromotion)
						return new Pair<Move, Boolean>(bestMoves.get(i), GauranteedWin);
				}
				
				for (i = 0; i < bestMoves.size(); i++)  //always favor pawn moves before king moves.
				{
					if (bestMoves.get(i).pieceType == PieceType.Pawn)
						return new Pair<Move, Boolean>(bestMoves.get(i), GauranteedWin);
				}

				int j = rnd.nextInt(bestMoves.size());  //pick one of the moves at random.
				return new Pair<Move, Boolean>(bestMoves.get(j), GauranteedWin);
			}
		}
		// Reached only when the side to move has no legal move.
		return null;
	}
	
	/**
	 * Builds one Move per reachable first step for every piece of the given colour, then grows
	 * each jump into every possible multi-jump chain, adding a separate Move for each branch.
	 */
	public static ArrayList<Move> GetAllAvailableMovesForSituation(Board board, int rules, boolean blackMove)
	{
		//holds all the moves that we are returning.
		ArrayList<Move> allMovesList = new ArrayList<Move>();
		
		// Becomes true at the first jump found during the scan, so non-jump moves added before
		// that point survive the scan and need the cleanup pass below.
		boolean anyJumps = false;  //set if any jump is found on board

		for (int x = 0; x < 8; x++)
		{
			for (int y = 0; y < 8; y++)
			{
				if (board.piecePositions[x][y] != null)
				{
					Piece piece = board.piecePositions[x][y];
					
					if (blackMove == piece.IsBlack)
					{
						ArrayList<Step> availSteps = GameView.FindAvailableStepsForPiece(board, piece, false);
							
						for (int i = 0; i < availSteps.size(); i++)
						{
							Step step = availSteps.get(i);

							if (step.IsJump)
								anyJumps = true;
							
							// With rules == 1 captures are compulsory; any other rules value keeps
							// all steps.
							if (!anyJumps || rules != 1 || step.IsJump) //if ANY jumps then we only add jumps.
							{
								Move move = new Move(piece.Type, piece.IsBlack);
								move.piece = piece;
								move.Steps.add(step);

								allMovesList.add(move);
							}
						}
					}
				}
			}
		}
		
		//if we found jumps and the rules are anyjumps, then need to remove non-jumps.
		if (anyJumps && rules == 1)  //can be optimized by remembering pieces that don't have jumps, but right now not doing.
		{
			// The index steps back after a removal so the element shifted into slot i is not
			// skipped.
			for (int i = 0; i < allMovesList.size(); i++)
			{
				if (!allMovesList.get(i).GetLastStep().IsJump)
				{
					allMovesList.remove(i);
					i--;
				}
			}
		}
		
		//allMovesList is all available moves, but need to follow up with possible jumps for moves where there is just one jump with more possible jumps
		//(they will have been left out.
		
		LinkedList<Move> possibleJumpsList = new LinkedList<Move>();
		
		// The chains to extend start from moves whose last step is a jump that did not promote.
		for (int i = 0; i < allMovesList.size(); i++)
		{
			Move move = allMovesList.get(i);
			
			if (move.GetLastStep().IsJump && !move.GetLastStep().IsPromotion) //king directly doens't allow followup jumps so skip.
			{
				// addFirst paired with removeFirst makes the list a stack, so chains are extended
				// depth-first.
				possibleJumpsList.addFirst(move);
			}
		}
		
		while (possibleJumpsList.size() > 0)
		{
			Move curPossibleJumpMove = possibleJumpsList.removeFirst();
			
			// Applying the move first places the piece on its landing square and removes the
			// jumped pieces before the next jumps are looked up.
			ApplyMoveToBoard(curPossibleJumpMove, board);
			ArrayList<Step> availSteps = GameView.FindAvailableStepsForPiece(board, curPossibleJumpMove.piece, true);
			
			// Reverted straight away so the board is back in its starting state before the chain
			// is extended.
			RevertMove(board, curPossibleJumpMove);
			
			if (availSteps.size() > 0)
			{
				Move clonedMove = null;
					
				// The copy is taken before any new step is appended, so every extra branch starts
				// from the chain as it stood here. For example, a one-jump move that can continue
				// two ways has the first continuation appended to itself, while the second goes on
				// a copy that is added to allMovesList as a new move.
				if (availSteps.size() > 1) //if more than one jump options, then we need
					clonedMove = new Move(curPossibleJumpMove);  //to make clones of every new move from this point out.
				
				for (int j = 0, cnt = 0; j < availSteps.size(); j++, cnt++)
				{
					Step newStep = availSteps.get(j);

					Move curMove;
					
					if (cnt == 0)
						curMove = curPossibleJumpMove;
					else //more than one jump available, so clone every iteration cept first time.
					{
						curMove = new Move(clonedMove);
						allMovesList.add(curMove);
					}
					
					curMove.Steps.add(newStep);

					// A promoting jump ends its chain; any other jump goes back on the stack to
					// look for further jumps.
					if (!newStep.IsPromotion)
						possibleJumpsList.addFirst(curMove);
				}
			}
		}

		return allMovesList;
	}
	
	/**
	 * Steps are applied in order, so each step starts from the square where the previous one
	 * ended.
	 */
	public static void ApplyMoveToBoard(Move move, Board board)
	{
		for (int i = 0; i < move.Steps.size(); i++)
			ApplyStepToBoard(move.Steps.get(i), board, move);
	}
	
	public static void ApplyStepToBoard(Step newStep, Board board, Move move)
	{
		// Precondition: a piece stands on the step's start square; the grid is indexed column
		// first, then row.
		Piece piece = board.piecePositions[newStep.StartColumn][newStep.StartRow];
		
		board.piecePositions[newStep.StartColumn][newStep.StartRow] = null;

		// Points the move at the piece actually on the board, which may differ from the one
		// recorded when the move was built.
		move.piece = piece;
		
		// SetIndexForRowColumn takes the row first, the reverse of the grid's index order.
		piece.SetIndexForRowColumn(newStep.EndRow, newStep.EndColumn);

		if (board.piecePositions[newStep.EndColumn][newStep.EndRow] != null)
			return;  //should not happen. but the calculation somewhere may be off
		
		board.piecePositions[newStep.EndColumn][newStep.EndRow] = piece;
		
		if (newStep.IsJump)
		{
			Piece jumpPiece = board.piecePositions[newStep.JumpPositionColumn][newStep.JumpPositionRow];
			board.piecePositions[newStep.JumpPositionColumn][newStep.JumpPositionRow] = null;
			// The captured piece is stored on the step so that RevertMove can put it back.
			newStep.JumpedPiece = jumpPiece;
			
			// The captured piece moves from its colour's active pawn or king list to that colour's
			// captured list.
			if (jumpPiece.IsBlack)
			{
				board.capturedBlackPieces.add(jumpPiece);
				
				if (jumpPiece.Type == PieceType.Pawn)
					board.activeBlackPawns.remove(jumpPiece);
				else
					board.activeBlackKings.remove(jumpPiece);
			}
			else
			{
				board.capturedWhitePieces.add(jumpPiece);
				
				if (jumpPiece.Type == PieceType.Pawn)
					board.activeWhitePawns.remove(jumpPiece);
				else
					board.activeWhiteKings.remove(jumpPiece);
				
			}
			
		}

        //make piece king
        if (piece.Type == PieceType.Pawn && ((piece.IsBlack && newStep.EndRow == 7)
                || (!piece.IsBlack && newStep.EndRow == 0)))
        {
            // Black pawns promote on row 7 and white pawns on row 0; the flag on the step lets
            // RevertMove undo the promotion later.
            newStep.IsPromotion = true;
        }

        if (newStep.IsPromotion)
        {
            piece.Type = PieceType.King;
            // Updating pieceType lets the tie-breaking in GetNextMove see the move as a king move.
            move.pieceType = PieceType.King;
            
            if (piece.IsBlack)
            {
            	board.activeBlackPawns.remove(piece);
            	board.activeBlackKings.add(piece);
            }
            else
            {
            	board.activeWhitePawns.remove(piece);
            	board.activeWhiteKings.add(piece);
            }
        }
	}
	
	/**
	 * Undoes the steps from last to first, carrying the piece back from the final square and
	 * restoring captured pieces and any promotion.
	 */
	public static void RevertMove(Board board, Move move)
	{
		Piece piece = null;

		//reverse in reverse order of steps.
		for (int i = move.Steps.size() - 1; i >= 0; i--)
		{
			Step step = move.Steps.get(i);
			
			// The piece is read only from the final step's end square and then carried back
			// through each earlier start square.
			if (piece == null)
				piece = board.piecePositions[step.EndColumn][step.EndRow];
			
			board.piecePositions[step.EndColumn][step.EndRow] = null;
			
			piece.SetIndexForRowColumn(step.StartRow, step.StartColumn);
			
			if (board.piecePositions[step.StartColumn][step.StartRow] != null) 
				return;
			
			board.piecePositions[step.StartColumn][step.StartRow] = piece;
			
			//reinstate jumps.
			if (step.IsJump)
			{
				// JumpedPiece is set only by ApplyStepToBoard, so a move must have been applied
				// before it can be reverted.
				Piece jumpPiece = step.JumpedPiece;

				if (jumpPiece.IsBlack)
				{
					board.capturedBlackPieces.remove(jumpPiece);
					
					if (jumpPiece.Type == PieceType.Pawn)
						board.activeBlackPawns.add(jumpPiece);
					else
						board.activeBlackKings.add(jumpPiece);
				}
				else
				{
					board.capturedWhitePieces.remove(jumpPiece);
					
					if (jumpPiece.Type == PieceType.Pawn)
						board.activeWhitePawns.add(jumpPiece);
					else
						board.activeWhiteKings.add(jumpPiece);
				}
				
				board.piecePositions[step.JumpPositionColumn][step.JumpPositionRow] = jumpPiece;
			}
			
	        if (step.IsPromotion)  //undo the promotion to king.
	        {
	            piece.Type = PieceType.Pawn;
	            
	            if (piece.IsBlack)
	            {
	            	board.activeBlackKings.remove(piece);
	            	board.activeBlackPawns.add(piece);
	            }
	            else
	            {
	            	board.activeWhiteKings.remove(piece);
	            	board.activeWhitePawns.add(piece);
	            }
	        }
		}
	}

	/**
	 * Heuristic score for a position, with two regimes. When one side cannot move, the score is
	 * ±GauranteedWinScoreThreshold, or 0 when neither side can move. Otherwise it is a weighted
	 * sum of material, a material-lead term, king distances and pawn advancement. In that second
	 * branch the score does not depend on youAreBlack: it grows as white's position improves.
	 */
	public static float GetBoardScore(Board board, boolean youAreBlack, ComputerSkillLevel skillLevel)
	{
		boolean youAreWhite = !youAreBlack;
		
		boolean youNoMove = GameView.DetectNoMoves(board, youAreWhite);

		float boardScore = 0;
		
		if (youNoMove)
		{
			// A small bonus counted from the piece lists and added on top of the win threshold, so
			// that among winning lines the ones keeping these pieces score higher.
			float winPoints = board.activeBlackPawns.size() + 
                  (0.1f) * board.activeWhiteKings.size() +
                  (board.activeWhitePawns.size());
			
			if (youAreBlack)
				boardScore = GauranteedWinScoreThreshold + winPoints;
			else 
				boardScore = -GauranteedWinScoreThreshold;
			
			if (GameView.DetectNoMoves(board, youAreBlack))  //if neither side can move, boardscore = 0.
				boardScore = 0;  
		}
		else
		{
			int totalBlacks = board.activeBlackKings.size() + board.activeBlackPawns.size();
			int totalWhites = board.activeWhiteKings.size() + board.activeWhitePawns.size();
			
			int totalPieces = totalWhites - totalBlacks;
			
			// Pawns count 4 and kings 6, white positive and black negative: 3 white pawns and 1
			// white king against 4 black pawns gives 12 + 6 − 16 = 2.
			float totalValuePieces = (board.activeWhitePawns.size() * 4f) + (board.activeWhiteKings.size() * 6f) +
                    -(board.activeBlackPawns.size() * 4f) + -(board.activeBlackKings.size() * 6f);

			// The magnitude is 24 minus white's lead in piece count, and its sign follows the
			// material value: with white ahead by 2 pieces and in value it is 22, with value level
			// it is 0.
			int stalemateScore = 24 - totalPieces;
			if (totalValuePieces == 0)
				stalemateScore = 0;
			else if (totalValuePieces < 0)
				stalemateScore = -stalemateScore;
			
			//optimization required below, but get one algorith working first, then start moving things around to save energy.
			int sumDistances = 0;
			
			// Each black pawn is matched greedily to the nearest unused white king, measured to
			// the square that blocks it. Leftover white kings are then matched to the nearest
			// black king. The summed distances are weighted by −20, so closer white kings raise
			// the score.
			if (board.activeWhiteKings.size() > 0)
			{
				ArrayList<Piece> whiteKings = new ArrayList<Piece>();
				whiteKings.addAll(board.activeWhiteKings);
				for (Piece blackPawn : board.activeBlackPawns)
				{
					if (whiteKings.size() == 0) break;
					
					Piece closestKing = null;
					int minDistance = Integer.MAX_VALUE;
						
					for (Piece whiteKing : whiteKings)
					{
						int kingDist = DistanceForWhiteKingToBlockBlackPawn(whiteKing, blackPawn);
						
						if (kingDist < minDistance)
						{
							closestKing = whiteKing;
							minDistance = kingDist;
						}
					}
					
					sumDistances += minDistance;
					// Each white king is counted against at most one black pawn.
					whiteKings.remove(closestKing);
				}
				
				if (whiteKings.size() > 0 && board.activeBlackKings.size() > 0)
				{
					ArrayList<Piece> blackKings = new ArrayList<Piece>();
					blackKings.addAll(board.activeBlackKings);
					while (whiteKings.size() > 0)
					{
						Piece whiteKing = whiteKings.get(0);
						whiteKings.remove(0);
						
						Piece closestKing = null;
						int minDist = Integer.MAX_VALUE;
						
						for (Piece blackKing : blackKings)
						{
							int kingDist = DistanceBetweenTwoPieces(whiteKing, blackKing);
							
							if (kingDist < minDist)
							{
								closestKing = blackKing;
								minDist = kingDist;
							}
						}
						
						sumDistances += minDist;
						blackKings.remove(closestKing);
						
						// Refilled so every leftover white king still gets a target when white has
						// more kings than black.
						if (blackKings.size() == 0)
							blackKings.addAll(board.activeBlackKings);
						
					}
				}
			}
			
			float higherValueOfPositions = 0;
			
			{
				int rowSum = 0;
				int higherCount = 0;
				for (Piece piece : board.activeWhitePawns)
				{
					// A white pawn already on row 7 is left out of the average unless black has
					// kings.
					if (board.activeBlackKings.size() > 0 || piece.Row != 7) 
					{
						rowSum += piece.Row;
						higherCount++;
					}
				}
				
				if (higherCount > 0)
					higherValueOfPositions = 7 - ((float) rowSum / higherCount);
				else
					higherValueOfPositions = 0;
			}
			{
				int rowSum = 0;
				int lowerCount = 0;
				float lowerValueOfPositions = 0;
				
				for (Piece piece : board.activeBlackPawns)
				{
					// A black pawn on row 0 is left out unless white has kings; the average row is
					// subtracted, so black pawns advancing toward row 7 lower the score.
					if (board.activeWhiteKings.size() > 0 || piece.Row != 0)
					{
						rowSum += piece.Row;
						lowerCount++;
					}
				}
				
				if (lowerCount > 0)
					lowerValueOfPositions = (float) rowSum / lowerCount;
				else
					lowerValueOfPositions = 0;
				
				// The weights keep the terms in strict order: material (×100000) dominates the
				// lead term (×1000), then distance (×20), then the row averages, which differ by
				// at most 7.
				boardScore = (totalValuePieces * 100000) + (stalemateScore * 1000) 
						  +	(-sumDistances * 20) +  (higherValueOfPositions - lowerValueOfPositions);
			}
		}

		return boardScore;
	}
	
	public static int DistanceBetweenTwoPieces(Piece p1, Piece p2)
	{
		//minimum number of diagonal steps between the two squares.
		return Math.max(Math.abs(p1.Col - p2.Col), Math.abs(p1.Row - p2.Row));
	}
	
	//distance for a white king to reach the square in front of the black pawn, on the side
	//toward the middle of the board.
	public static int DistanceForWhiteKingToBlockBlackPawn(Piece whiteKing, Piece blackPawn)
	{
		// The target is one row above the pawn, shifted one column toward the centre: a pawn at
		// column 5, row 2 is blocked from column 4, row 3, and a pawn at column 2 from column 3.
		if (blackPawn.Col > 3)
			return Math.max(Math.abs(whiteKing.Col - (blackPawn.Col - 1)), Math.abs(whiteKing.Row - (blackPawn.Row + 1)));
		else
			return Math.max(Math.abs(whiteKing.Col - (blackPawn.Col + 1)), Math.abs(whiteKing.Row - (blackPawn.Row + 1)));
	}
}
