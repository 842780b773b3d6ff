/*
 * Alpha-beta search in negamax form over ComputerPlayerNode. Each child move is applied to the
 * board shared by the whole tree when its node is created, searched, and then reverted here before
 * the next sibling. Once the shared deadline passes, nodes score 0 and the search returns early.
 */
package com.ElsaVia;

import java.util.Date;

public class ComputerPlayerAlphaBeta {

	public static float Iterate(ComputerPlayerNode node, int depth, float alpha, float beta, boolean youAreBlack)
	{
		Date curTime = new Date();
        
		//called once for every node on the way, so stop quickly once time has run out.
        if (ComputerPlayer.StopTimeLimitSet && curTime.getTime() > ComputerPlayer.StopTimeLimit) {
			// Subtrees cut off by the deadline score 0, which is why a late pass in the deepening
			// loop is thrown away.
			return 0;
		} 

		if (depth == 0 || node.IsTerminal(youAreBlack))
		{
			if (youAreBlack)
				return node.GetTotalScore(youAreBlack);
			else
				return -node.GetTotalScore(youAreBlack);
		}
		
		float result = -Float.MAX_VALUE;
		
		while (node.HasNextChildNode())
		{
			ComputerPlayerNode curNode = node.GetNextChildNode(youAreBlack);
			
			float score = -Iterate(curNode, depth - 1, -beta, -alpha, !youAreBlack);

			// Reverting right after the child search keeps the shared board in step with the
			// recursion.
			ComputerPlayer.RevertMove(curNode.board, curNode.move);
			
			result = Math.max(result, score);
			alpha = Math.max(alpha, score);
			
			// Siblings left after alpha meets beta cannot change the caller's choice, so they are
			// skipped.
			if (alpha >= beta)
				break;
		}

		
		return result;
	}
}
