/*
 * Holds one checkers piece and converts between its two position forms: a dark-square index from 1
 * to 32, and a row and column from 0 to 7. The index lookups throw java.lang.Error for any value
 * off those 32 squares. Type names convert to and from one-letter codes, and Pawn is the fallback
 * in both directions.
 */
package com.ElsaVia;

public class Piece {

	public PieceType Type;
	public boolean IsBlack;
	public int Row;
	public int Col;
	/**
	 * Only the three-argument constructor and SetIndexForRowColumn keep this in step with Row and
	 * Col. Writing the public fields directly can leave them out of step.
	 */
	public int SquareIndex;
	
	public Piece()
	{
		
	}
	
	/**
	 * A null argument leaves every field at its default: null Type, not black, and 0 for Row, Col
	 * and SquareIndex.
	 */
	public Piece(Piece piece)
	{
		if (piece!= null)
		{
			Type = piece.Type;
			IsBlack = piece.IsBlack;
			Row = piece.Row;
			Col = piece.Col;
			SquareIndex = piece.SquareIndex;
		}
	}
	
	/**
	 * Throws java.lang.Error from the lookups unless squareIndex is 1 to 32.
	 */
	public Piece(PieceType type, boolean isBlack, int squareIndex)
	{
		Type = type;
		IsBlack = isBlack;	
		Row = Piece.GetRowForIndex(squareIndex);
		Col = Piece.GetColumnForIndex(squareIndex);		
		SquareIndex = squareIndex;
	}
	
	/**
	 * Matching ignores case, so "K" and "King" both give King. Any other text gives Pawn.
	 */
	public static PieceType ConvertStringToPieceType(String pieceType)
	{
		if (pieceType.equalsIgnoreCase("p") || pieceType.equalsIgnoreCase("pawn"))
		{
			return PieceType.Pawn;
		}
		else if (pieceType.equalsIgnoreCase("k") || pieceType.equalsIgnoreCase("king"))
		{
			return PieceType.King;
		}
		
		return PieceType.Pawn;
	}
	
	public static String ConvertPieceTypeToString(PieceType pieceType)
	{
		if (pieceType == PieceType.Pawn)
		{
			return "p";
		}
		else if (pieceType == PieceType.King)
		{
			return "k";
		}
		
		return "p";
	}
	
	//Gets the board row for a board tile index
	public static int GetRowForIndex(int index)
	{
		// Each row holds four consecutive indices: 1 to 4 are row 0, 5 to 8 are row 1, so index 10
		// is row 2.
		switch(index)
		{
			case 1: case 2: case 3: case 4:
					return 0;
			case 5: case 6: case 7: case 8:
					return 1;
			case 9: case 10: case 11: case 12:
					return 2;
			case 13: case 14: case 15: case 16:
					return 3;
			case 17: case 18: case 19: case 20:
					return 4;
			case 21: case 22: case 23: case 24:
					return 5;
			case 25: case 26: case 27: case 28:
					return 6;
			case 29: case 30: case 31: case 32:
					return 7;
			default:
					throw new java.lang.Error("invalid board tile index used to find row");		
		}
	}
	
	//Gets the board column for a board tile index
	public static int GetColumnForIndex(int index)
	{
		// Even rows use columns 6, 4, 2, 0 and odd rows use 7, 5, 3, 1, counted downward. Index 10
		// is second in row 2, so it is column 4.
		switch(index)
		{
			case 4: case 12: case 20: case 28:
					return 0;
			case 3: case 11: case 19: case 27:
					return 2;
			case 2: case 10: case 18: case 26:
					return 4;
			case 1: case 9: case 17: case 25:
					return 6;
			case 8: case 16: case 24: case 32:
					return 1;
			case 7: case 15: case 23: case 31:
					return 3;
			case 6: case 14: case 22: case 30:
					return 5;
			case 5: case 13: case 21: case 29:
					return 7;
			default:
					throw new java.lang.Error("invalid board tile index used to find column");		
		}
	}
	
	//Sets the board row and column and the matching index from 1 to 32
	public void SetIndexForRowColumn(int row, int col)
	{
		// Row and Col are stored before the lookup, so an invalid pair throws with them already
		// changed and SquareIndex left stale.
		Row = row;
		Col = col;
		SquareIndex = GetIndexForRowColumn(row, col);
	}
	
	//Converts a board row and column to an index from 1 to 32
	public static int GetIndexForRowColumn(int row, int col)
	{
		// Inverse of the two lookups above: row 2, column 4 gives 10. A column of the wrong parity
		// for its row, such as row 0 column 1, matches no inner case and reaches the throw.
		switch(row)
		{
			case 0:
			{
				switch(col)
				{
					case 6:
						return 1;
					case 4:
						return 2;
					case 2:
						return 3;
					case 0:
						return 4;
				}
				break;
			}	
			case 1:
			{
				switch(col)
				{
					case 7:
						return 5;
					case 5:
						return 6;
					case 3:
						return 7;
					case 1:
						return 8;
				}
				break;
			}	
			case 2:
			{
				switch(col)
				{
					case 6:
						return 9;
					case 4:
						return 10;
					case 2:
						return 11;
					case 0:
						return 12;
				}
				break;
			}	
			case 3:
			{
				switch(col)
				{
					case 7:
						return 13;
					case 5:
						return 14;
					case 3:
						return 15;
					case 1:
						return 16;
				}
				break;
			}	
			case 4:
			{
				switch(col)
				{
					case 6:
						return 17;
					case 4:
						return 18;
					case 2:
						return 19;
					case 0:
						return 20;
				}
				break;
			}	
			case 5:
			{
				switch(col)
				{
					case 7:
						return 21;
					case 5:
						return 22;
					case 3:
						return 23;
					case 1:
						return 24;
				}
				break;
			}	
			case 6:
			{
				switch(col)
				{
					case 6:
						return 25;
					case 4:
						return 26;
					case 2:
						return 27;
					case 0:
						return 28;
				}
				break;
			}	
			case 7:
			{
				switch(col)
				{
					case 7:
						return 29;
					case 5:
						return 30;
					case 3:
						return 31;
					case 1:
						return 32;
				}
				break;
			}	
		}
		
		throw new java.lang.Error("The requested row and column are not for a valid index.");
	}
}
