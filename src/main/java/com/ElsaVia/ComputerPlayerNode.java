/*
 * One position in the search tree on a board shared with its parent and children. The constructor
 * counts the node, scores the board and caches a terminal check at once. Child moves are generated
 * only when HasNextChildNode is first called. GetNextChildNode applies the next move to the shared
 * board and leaves reverting to the caller, so children must be handled one at a time.
 */
package com.ElsaVia;

import java.util.ArrayList;

public class ComputerPlayerNode {
	public Board board;
	int rules;
	ComputerSkillLevel skillLevel;
	boolean nextMoveIsBlack;
	
	public Move move;
	
	/**
	 * Computed once in the constructor, so it reflects the board at the moment the node was
	 * created.
	 */
	float boardScore;

	boolean terminalNode = false;  
	boolean isTerminalNodeCheckedAlready = false;
	
	boolean firstCallToIterator = true;
	/**
	 * Position of the next child within curNodeIteratorList.
	 */
	int curNodeIteratorIndex = 0;
	ArrayList<Move> curNodeIteratorList = null;
	
	public ComputerPlayerNode(Board board, int rules, ComputerSkillLevel skillLevel, boolean nextMoveIsBlack)
	{
		this.board = board;
		this.rules = rules;
		this.skillLevel = skillLevel;
		this.nextMoveIsBlack = nextMoveIsBlack;
		
		//debug info
		ComputerPlayer.BoardsAnalyzedInLastAnalysis++;
		
		boardScore = ComputerPlayer.GetBoardScore(this.board, this.nextMoveIsBlack, this.skillLevel);

		// Running the check in the constructor means IsTerminal only reads the cached value
		// afterwards.
		UpdateIsTerminal();
	}
	
	//child moves are generated lazily on the first call.
	public boolean HasNextChildNode()
	{
		if (firstCallToIterator)
		{
			firstCallToIterator = false;
			curNodeIteratorList = ComputerPlayer.GetAllAvailableMovesForSituation(this.board, this.rules, this.nextMoveIsBlack);
		}
		
		if (curNodeIteratorIndex < curNodeIteratorList.size())
			return true;
		else
			return false;
	}
	
	public ComputerPlayerNode GetNextChildNode(boolean youAreBlack)
	{
		Move move = curNodeIteratorList.get(curNodeIteratorIndex);
		
		curNodeIteratorIndex++;

		// Changes the shared board; the caller must RevertMove this child's move before asking for
		// the next one, as Iterate does.
		ComputerPlayer.ApplyMoveToBoard(move, this.board);

		ComputerPlayerNode childNode = new ComputerPlayerNode(this.board, rules, skillLevel, !nextMoveIsBlack);
		childNode.move = move;
		return childNode;
	}
	
	public boolean IsTerminal(boolean youAreBlack)
	{
		if (!isTerminalNodeCheckedAlready)
			UpdateIsTerminal();
		
		return terminalNode;
	}
	
	private void UpdateIsTerminal()
	{
		if (!isTerminalNodeCheckedAlready)
		{
			isTerminalNodeCheckedAlready = true;
			terminalNode = GameView.DetectNoMoves(this.board, !this.nextMoveIsBlack);
		}
	}
	
	public float GetTotalScore(boolean youAreBlack)
	{
		// The argument is ignored; the cached score is returned as is.
		return boardScore;
	}
}
