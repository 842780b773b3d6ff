package com.ElsaVia;

import java.util.Comparator;

public class StatsEntryComparator implements Comparator<StatsEntry>
{
	// orders entries with the newest date first
	@Override
	public int compare(StatsEntry obj1, StatsEntry obj2) 
	{
		// The arguments are swapped to sort newest first; a null Date throws.
		return obj2.Date.compareTo(obj1.Date);
	}
}
