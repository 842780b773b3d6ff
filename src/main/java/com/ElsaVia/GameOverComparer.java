/*
 * Orders games by LastMoveDate, newest first.
 */
package com.ElsaVia;

import java.util.Comparator;

public class GameOverComparer implements Comparator<Game>{
	public int compare(Game left, Game right)
	{		
		// The negation reverses the natural date order, so later dates sort earlier.
		return -left.LastMoveDate.compareTo(right.LastMoveDate);
	}
}
