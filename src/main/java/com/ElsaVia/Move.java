package com.ElsaVia;

import java.util.ArrayList;

public class Move {

	public boolean IsBlack;
	public Piece piece;
	public PieceType pieceType;
	public ArrayList<Step> Steps;
	public boolean IsEndGame;
	public boolean Stalemate;
	public boolean Resign;
	public boolean OfferDraw;
	public boolean DrawDenied;
	public boolean DrawAccepted;
	
	public Move() {
		Steps = new ArrayList<Step>();
	}
	
	public Move(PieceType pType, boolean isBlack) {
		Steps = new ArrayList<Step>();
		pieceType = pType;
		IsBlack = isBlack;
	}
	
	public Move(Move move) {
		Steps = new ArrayList<Step>();
		pieceType = move.pieceType;
		IsBlack = move.IsBlack;
		// Copying goes through toString and back, so both moves must have at least one step. Draw,
		// resign, stalemate and end-game flags are restored from that string. The piece reference
		// is not copied.
		SetStepsFromString(move.toString());  //we are just going to use the string conversion since it contains the logic for extracting the step info
	}
	
	public Move(String moveString, boolean isWhite) {
		IsBlack = !isWhite;
		pieceType = PieceType.Pawn;
		Steps = new ArrayList<Step>();
		SetStepsFromString(moveString);
	}
	
	public void SetStepsFromString(String moveString) {
			// if the player resigned, moveString will be "r!"
			if (moveString.contains("r")) {
				Resign = true;
				IsEndGame = true;
			}
				
			//if an offer has been made, then moveString will be "do"
			else if (moveString.contains("do"))
				OfferDraw = true;
			
			//if the draw was denied, then moveString will be "dd"
			else if (moveString.contains("dd"))
				DrawDenied = true;
			
			//if the draw was accepted, then moveString will be "da!"
			else if (moveString.contains("da")) {
				DrawAccepted = true;
				IsEndGame = true;
			}
			//regular move in standard checkers notation, optionally flagged with "s" and "!"
			else {
				//if this was the last move of the game, flag that it's a winning move (indicated by an '!' at the end of the moveString)
				if (moveString.contains("!")) {
					IsEndGame = true;
					// "!" and "s" are removed before splitting, so that parseInt only sees square
					// numbers.
					moveString = moveString.replaceAll("!", "");
				}
				if (moveString.contains("s")) {
					Stalemate = true;
					moveString = moveString.replaceAll("s", "");
				}
				
				// For example, "9x18x27" splits into three tokens, giving two jump steps, 9 to 18
				// and 18 to 27.
				String[] tokens = moveString.split("[-x]");
				if (tokens.length == 2) {   //must be a move with one step
					Step step = new Step();
					int startSquare = Integer.parseInt(tokens[0]);
					step.StartColumn = Piece.GetColumnForIndex(startSquare);
					step.StartRow = Piece.GetRowForIndex(startSquare);
					int endSquare = Integer.parseInt(tokens[1]);
					step.EndColumn = Piece.GetColumnForIndex(endSquare);
					step.EndRow = Piece.GetRowForIndex(endSquare);
					
					if (moveString.contains("x")) {
						step.IsJump = true;
			    		// The jumped square is the midpoint. For example, columns 2 and 4 give
			    		// column 3.
			    		step.JumpPositionColumn = (step.StartColumn + step.EndColumn) / 2;
			    		step.JumpPositionRow = (step.StartRow + step.EndRow) / 2;
					}
					Steps.add(step);
				}
				else {  //multiple jumps
					// With more than two tokens, every step is treated as a jump, even if "-" was
					// used as the separator.
					for (int index = 1; index < tokens.length; index++) {
						Step step = new Step();
						
						int startSquare = Integer.parseInt(tokens[index-1]);
						step.StartColumn = Piece.GetColumnForIndex(startSquare);
						step.StartRow = Piece.GetRowForIndex(startSquare);
						int endSquare = Integer.parseInt(tokens[index]);
						step.EndColumn = Piece.GetColumnForIndex(endSquare);
						step.EndRow = Piece.GetRowForIndex(endSquare);
						step.IsJump = true;
			    		step.JumpPositionColumn = (step.StartColumn + step.EndColumn) / 2;
			    		step.JumpPositionRow = (step.StartRow + step.EndRow) / 2;
			    		Steps.add(step);
					}	
				}
			}
	}
	
	public Step GetLastStep() {
		if (Steps.size() == 0)
			return null;
		else
			return Steps.get(Steps.size()-1);
	}
	
	//this overriden function just returns the standard notation for the move (e.g. "1-2", "1x3x5", "r!", etc)
	public String toString() {
		// Special moves are written without steps. The order matches the parse order in
		// SetStepsFromString.
		if (Resign)
			return "r!";
		if (OfferDraw)
			return "do";
		if (DrawAccepted)
			return "da!";
		if (DrawDenied)
			return "dd";
		
		StringBuilder builder = new StringBuilder();
		
		//add initial square
		Step firstStep = Steps.get(0);
		// A regular move must have at least one step, or get(0) throws.
		builder.append(Piece.GetIndexForRowColumn(firstStep.StartRow, firstStep.StartColumn));
		
		for (int i = 0; i < Steps.size(); i++) {
			Step step = Steps.get(i);
			builder.append(step.IsJump ? "x" : "-");
			builder.append(Piece.GetIndexForRowColumn(step.EndRow, step.EndColumn));
		}
		
		if (Stalemate)
			builder.append("s");
		
		if (IsEndGame)
			builder.append("!");
		
		return builder.toString();
	}
}
