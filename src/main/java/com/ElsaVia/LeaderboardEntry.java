/*
 * Holds one leaderboard row as display strings: rank, username, rating and record.
 */
package com.ElsaVia;

public class LeaderboardEntry {
	public LeaderboardEntry(String _Rank, String _Username, String _Rating, String _Record){
		this.Rank = _Rank;
		this.Username = _Username;
		this.Rating = _Rating;
		this.Record = _Record;
	}
	
	public String Rank;
	public String Username;
	public String Rating;
	public String Record;
}
