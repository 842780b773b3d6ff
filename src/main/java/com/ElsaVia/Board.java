package com.ElsaVia;

import java.util.ArrayList;

// The Board class is used for expressing the actual system of pieces on the board
// including the location of active pieces and captured pieces not on the board
// This class is used in both the game logic aspect and the game view to store the overall
// layout and state of the pieces
public class Board {
	
	public Game game;   // game contains the parent Game object for this board
	
	// These arrays store the capture pieces that should be displayed off the game board
	// off to the side
	public ArrayList<Piece> capturedWhitePieces = new ArrayList<Piece>();
	public ArrayList<Piece> capturedBlackPieces = new ArrayList<Piece>();
	
	// These arrays store the active pieces on the board
	public ArrayList<Piece> activeWhitePawns = new ArrayList<Piece>();
	public ArrayList<Piece> activeWhiteKings = new ArrayList<Piece>();
	public ArrayList<Piece> activeBlackPawns = new ArrayList<Piece>();
	public ArrayList<Piece> activeBlackKings = new ArrayList<Piece>();
	
	// piecePositions is a 2-D array representing all of the potential space on the
	// board.  Any position that is not occupied by a piece is null
	public Piece piecePositions[][];
	   	
	// Board constructor
	public Board() {
		// The grid is indexed [col][row], 8 by 8, and every square starts null. This constructor
		// leaves game null.
		piecePositions = new Piece[8][];
		for (int i = 0; i < 8; i++) {
			piecePositions[i] = new Piece[8];
		}
	}
	
	// Board constructor that includes a game object
	public Board(Game ParentGame) {
		game = ParentGame;
		piecePositions = new Piece[8][];
		for (int i = 0; i < 8; i++) {
			piecePositions[i] = new Piece[8];
		}
	}
	
	/**
	 * Copies the board for move analysis. With CloneObjects false the copy shares the same Piece
	 * objects, so changing a piece on it also changes this board. With true, every Piece is
	 * copied. game is not copied, so the copy's game is null.
	 */
	public Board CreateCloneOfBoardForAnalysis(boolean CloneObjects) {
		// Initialize an empty board
		Board newBoard = new Board();
		
		// Populate the pieces array and active pieces arrays
		Piece piece;
		
		for (int i = 0; i < activeBlackKings.size(); i++) {
			piece = activeBlackKings.get(i);
			if (CloneObjects == true)
				piece = new Piece(piece);
			
			// Each piece is placed by its own Col and Row, which must both lie in 0..7.
			newBoard.piecePositions[piece.Col][piece.Row] = piece;
			newBoard.activeBlackKings.add(piece);
		}
		
		for (int i = 0; i < activeWhiteKings.size(); i++) {
			piece = activeWhiteKings.get(i);
			if (CloneObjects == true)
				piece = new Piece(piece);
			newBoard.piecePositions[piece.Col][piece.Row] = piece;
			newBoard.activeWhiteKings.add(piece);
		}
		
		for (int i = 0; i < activeBlackPawns.size(); i++) {
			piece = activeBlackPawns.get(i);
			if (CloneObjects == true)
				piece = new Piece(piece);
			newBoard.piecePositions[piece.Col][piece.Row] = piece;
			newBoard.activeBlackPawns.add(piece);
		}

		for (int i = 0; i < activeWhitePawns.size(); i++) {
			piece = activeWhitePawns.get(i);
			if (CloneObjects == true)
				piece = new Piece(piece);
			newBoard.piecePositions[piece.Col][piece.Row] = piece;
			newBoard.activeWhitePawns.add(piece);
		}
		
		// Populate the captured white pieces
		for (int i = 0; i < capturedWhitePieces.size(); i++) {
			piece = capturedWhitePieces.get(i);
			if (CloneObjects == false)
				newBoard.capturedWhitePieces.add(piece);
			else
				newBoard.capturedWhitePieces.add(new Piece(piece));
		}
		
		// Populate the captured black pieces
		for (int i = 0; i < capturedBlackPieces.size(); i++) {
			piece = capturedBlackPieces.get(i);
			if (CloneObjects == false)
				newBoard.capturedBlackPieces.add(piece);
			else
				newBoard.capturedBlackPieces.add(new Piece(piece));
		}
		
		// Return the new populated board
		return newBoard;
	}
	
	
	// SetPiecesInStartPosition() initialized all pieces on the board to their starting positions
	// and resets captured piece arrays to be empty
	public void SetPiecesInStartPosition() {
		// Initialize all piecePositions to null
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				this.piecePositions[col][row] = null;
			}
		}
		
		// Clear captured pieces
		this.capturedBlackPieces.clear();
		this.capturedWhitePieces.clear();
		this.activeWhitePawns.clear();
		this.activeWhiteKings.clear();
		this.activeBlackPawns.clear();
		this.activeBlackKings.clear();
		
		// Pieces Locations
		// 29 30 31 32 
		// 25 26 27 28 
		// 21 22 23 24 
		// 17 18 19 20 
		// 13 14 15 16 
		// 9  10 11 12 
		// 5  6  7  8 
		// 1  2  3  4 
		
		// 1  2  3  4 
		// 5  6  7  8 
		// 9  10 11 12 
		// 13 14 15 16 
		// 17 18 19 20 
		// 21 22 23 24 
		// 25 26 27 28 
		// 29 30 31 32 
		
		// Place the white on top
		Piece newPiece;
		// Locations 21..32 fill the top three rows with white pawns and 1..12 the bottom three
		// with black. The square comes from the Col and Row that Piece sets for each location
		// number.
		for (int loc = 21; loc < 33; loc++) {
			newPiece = new Piece(PieceType.Pawn, false, loc);
			piecePositions[newPiece.Col][newPiece.Row] = newPiece;
			activeWhitePawns.add(newPiece);
		}
	
		// Place the black on bottom
		for (int loc = 1; loc < 13; loc++) {
			newPiece = new Piece(PieceType.Pawn, true, loc);
			piecePositions[newPiece.Col][newPiece.Row] = newPiece;
			activeBlackPawns.add(newPiece);
		}
		
	}
	
	/**
	 * Walks column by column in [col][row] order, not visual order. An empty square gives ".", and
	 * an occupied one gives the type string followed by "*" when black. An empty board gives 64
	 * dots, or 65 characters with the "+" turn marker.
	 */
	public String GetBoardLayoutAsString(boolean IncudeTurnMarker) {
		
		StringBuilder sb = new StringBuilder(100);
		
		Piece piece;
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				piece = piecePositions[col][row];
				if (piece != null)
				{
					sb.append(Piece.ConvertPieceTypeToString(piece.Type));
					
					if (piece.IsBlack)
						sb.append("*");
				}
				else
					sb.append(".");
			}
		}
		
		if (IncudeTurnMarker == true)
		{
			sb.append("+");
		}
		
		return sb.toString();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		
		Piece piece;
		// Rows print from 7 down to 0, so row 0 is the last of the 8 lines, each 8 characters
		// long.
		for (int row = 7; row >= 0; row--) {
			for (int col = 0; col < 8; col++) {
				piece = piecePositions[col][row];
				if (piece != null)
				{
					if (piece.IsBlack == true)
						sb.append("B");
					else
						sb.append("W");
				}
				else
					sb.append("-");
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
}
