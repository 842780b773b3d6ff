/*
 * Holds one game's date and its result text for the head-to-head list.
 */
package com.ElsaVia;

import java.util.Date;

public class HeadToHeadEntry {
	public Date GameDate;
	public String Result;
	
	public HeadToHeadEntry(){
		
	}
}
