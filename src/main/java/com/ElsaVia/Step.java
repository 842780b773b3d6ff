package com.ElsaVia;

/**
 * This class represents individual steps which may be necessary
 * to execute a particular checkers move.  Moves generally have 
 * one step, but multiple jumps may contain several.
 */
public class Step {
	/**
	 * Row and column of the square jumped over, paired with IsJump and JumpedPiece.
	 */
	public int JumpPositionRow, JumpPositionColumn;
	public int StartRow, StartColumn;
	public int EndRow, EndColumn;
	public boolean IsJump, IsPromotion;
	public Piece JumpedPiece;
}
