/*
 * Holds one game record, with its display strings built once in the constructor.
 */
package com.ElsaVia;

import java.util.Date;

public class StatsEntry 
{
	public int GameID;
	public Date Date;
	public String DateString;
	public String Opponent;
	public String Result;
	public int Rating;
	public String RatingString;
	
	public StatsEntry(int gameID, Date date, String opponent, String result, int rating)
	{
		GameID = gameID;
		Date = date;			
		// Uses the deprecated Date getters: the year counts from 1900 and the month from 0. Values
		// print unpadded as year/month/day.
		DateString = String.format("%s/%s/%s", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
		Opponent =  opponent;
		Result = result;
		Rating = rating;
		RatingString = String.format("%s", rating);
	}
	
	/**
	 * Fields are joined by '@' with a trailing '@'. The date is written as epoch milliseconds and
	 * the rating comes from RatingString.
	 */
	@Override
	public String toString()
	{
		// the date is written as milliseconds since the epoch
		return GameID + "@" +  
				Date.getTime() + "@" + 
				Opponent + "@" + 
				Result + "@" +
				RatingString + "@";
	}
}
