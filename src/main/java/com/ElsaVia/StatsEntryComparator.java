package com.ElsaVia;

import java.util.Comparator;

public class StatsEntryComparator implements Comparator<StatsEntry>
{
	// orders entries with the newest date first
	@Override
	public int compare(StatsEntry left, StatsEntry right) 
	{
		// The arguments are swapped to sort newest first; a null Date throws.
		return right.Date.compareTo(left.Date);
	}
}
