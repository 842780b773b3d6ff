/*
 * Holds one checkers game with its players, flags, dates, moves and messages, and answers turn and
 * result questions from the move list. Black moves first, so the parity of AllMoves decides whose
 * turn it is. toString writes a save record of 19 comma-separated header fields followed by MOVES
 * and MESSAGES blocks, and GenerateGameFromValues rebuilds a Game from those 19 header fields in
 * the same order. GetGameAsPDN exports the header, the moves and the result as PDN text.
 */
package com.ElsaVia;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Game {
	public int ID;
	/**
	 * Move order matters, since turn parity, the last move and the exported result are all taken
	 * from this list.
	 */
	public ArrayList<Move> AllMoves = new ArrayList<Move>();
	public String BlackPlayer;
	public String WhitePlayer;
	public boolean GameOver;
	// this player declined this game
	public boolean Rejected;
	// this game will count for the ranking record
	public boolean IsRanked;
	public int Rules;
	public Date FirstMoveDate;
	public Date LastMoveDate;
	public boolean PlayerIsWhite;	
	public int OpponentRank;
	public int PlayerRank;
	public GameType Type;
	public boolean GameWasAccepted;
	public ArrayList<Message> Messages = new ArrayList<Message>();
	// the last index that has been viewed in Messages
	public int LastMessageViewedIndex = -1;
	public String GetOpponentName()
	{
		String opponent = (PlayerIsWhite ? BlackPlayer : WhitePlayer);
		// The literal "null" is checked because toString writes a missing name as "null", and
		// loading reads it back as that text.
		if(opponent == null || opponent.equals("null") || opponent.trim().equals(""))
		{
			return "";
		}
		return opponent;
	}
	public boolean IsVsComputer = false;
	public ComputerSkillLevel ComputerSkill = ComputerSkillLevel.Easy;
	/**
	 * Only carried through saving and loading.
	 */
	private String OpponentName;
	/**
	 * Written as the first save field; loading rejects any record with a different value.
	 */
	private static int SaveGameFormatVersion = 1;
	
	/**
	 * The US locale keeps day and month names parseable whatever the device locale is.
	 */
	private static SimpleDateFormat df = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);
	
	public Move GetLastMove()
	{
		if(this.AllMoves.size() == 0)
		{
			return null;
		}
		else
		{
			return this.AllMoves.get(this.AllMoves.size() - 1);
		}
	}
	
	public Move GetLastMoveNotIncludingDraws()
	{
		for(int moveIndex = this.AllMoves.size() - 1; moveIndex >= 0; moveIndex--)
		{
			Move move = this.AllMoves.get(moveIndex);
			// Draw offers, acceptances and denials are skipped, so the result is null for an empty
			// list or one made only of draw moves.
			if(move.DrawAccepted || move.OfferDraw || move.DrawDenied)
			{
				// do nothing
			}
			else
			{
				return move;
			}
		}	
		return null;
		
	}
	
	/// <summary>
	/// Determines if it is white's move or not.
	/// </summary>
	public boolean IsWhiteMove()
	{
		// Black moves first: with 0 moves it is black's turn, with 1 move it is white's, and with
		// 2 it is black's again.
		return AllMoves.size()%2 == 1;
	}

	public boolean IsPlayersMove()
	{
		// True when the side to move matches the player's color.
		return IsWhiteMove() && PlayerIsWhite || !IsWhiteMove() && !PlayerIsWhite;
	}
	
	public String GetGameAsPDN()
	{
		StringBuilder pdnTextBuilder = new StringBuilder();
		pdnTextBuilder.append("[Site \"Checkers By Post\"]\r\n");
		// Date years count from 1900 and months from 0, hence the +1900 and +1.
		pdnTextBuilder.append("[Date \"" + (this.FirstMoveDate.getYear() + 1900) + "." + (this.FirstMoveDate.getMonth() + 1) + "." + this.FirstMoveDate.getDate() + "\"]\r\n");
		pdnTextBuilder.append("[White \"" + this.WhitePlayer + "\"]\r\n");
		pdnTextBuilder.append("[Black \"" + this.BlackPlayer + "\"]\r\n");
		
		Move lastMove = GetLastMove();
		if(this.GameOver && lastMove != null)
		{
			pdnTextBuilder.append("[FinishedDate \"" + (this.LastMoveDate.getYear() + 1900) + "." + (this.LastMoveDate.getMonth() + 1) + "." + this.LastMoveDate.getDate() + "\"]\r\n");
			// A resignation gives the win to the other side, so black resigning yields "1-0".
			if(lastMove.Resign)
			{
				if(lastMove.IsBlack)
				{
					pdnTextBuilder.append("[Result \"1-0\"]\r\n");
				}
				else
				{
					pdnTextBuilder.append("[Result \"0-1\"]\r\n");
				}
			}
			else if(lastMove.DrawAccepted || lastMove.Stalemate)
			{
				pdnTextBuilder.append("[Result \"1/2-1/2\"]\r\n");
			}
			else
			{
				// Otherwise the side that made the last move is taken as the winner.
				if(lastMove.IsBlack)
				{
					pdnTextBuilder.append("[Result \"0-1\"]\r\n");
				}
				else
				{
					pdnTextBuilder.append("[Result \"1-0\"]\r\n");
				}
			}
		}
		else
		{
			pdnTextBuilder.append("[Result \"*\"]\r\n");
		}
		
		pdnTextBuilder.append("\r\n");
		
		// write the moves out
		int turnNumber = 1;
		// Black moves take the number prefix and white moves advance it, so moves B, W, B print as
		// "1. m1 m2 2. m3".
		for(int i = 0; i < this.AllMoves.size(); i++)
		{
			Move move = this.AllMoves.get(i);
			
			if(move.OfferDraw || move.DrawDenied)
			{
				// do nothing
			}
			else
			{
				if(move.IsBlack)
				{
					pdnTextBuilder.append(turnNumber + ". ");
				}
				else
				{
					turnNumber++;
				}
	
				// we should not have draws or resigns in the middle of AllMoves
				if(move.DrawAccepted || move.Resign)
				{
					// A draw acceptance or resignation adds no text, only the separating space.
					pdnTextBuilder.append("");
				}
				else
				{
					pdnTextBuilder.append(move.toString());
				}
				pdnTextBuilder.append(" ");
			}
		}
		
		// The result is repeated as the final token after the moves.
		if(this.GameOver && lastMove != null)
		{
			if(lastMove.Resign)
			{
				if(lastMove.IsBlack)
				{
					pdnTextBuilder.append("1-0\r\n");
				}
				else
				{
					pdnTextBuilder.append("0-1\r\n");
				}
			}
			else if(lastMove.DrawAccepted || lastMove.Stalemate)
			{
				pdnTextBuilder.append("1/2-1/2\r\n");
			}
			else
			{
				if(lastMove.IsBlack)
				{
					pdnTextBuilder.append("0-1\r\n");
				}
				else
				{
					pdnTextBuilder.append("1-0\r\n");
				}
			}
		}	
		
		return pdnTextBuilder.toString();
	}
	
	public String toString()
	{
		StringBuilder gameStringBuilder = new StringBuilder();
		// The 19 fields are written in the same order that GenerateGameFromValues reads them by
		// index, so adding or moving a field needs both methods changed together.
		gameStringBuilder.append(SaveGameFormatVersion + ",");
		gameStringBuilder.append(this.ID + ",");
		gameStringBuilder.append(this.Type.toString() + ",");
		gameStringBuilder.append(this.Rules + ",");
		gameStringBuilder.append(this.PlayerIsWhite + ",");
		gameStringBuilder.append(this.WhitePlayer + ",");
		gameStringBuilder.append(this.BlackPlayer + ",");
		gameStringBuilder.append(this.OpponentName + ",");
		gameStringBuilder.append(this.OpponentRank + ",");
		gameStringBuilder.append(this.PlayerRank + ",");
		gameStringBuilder.append(this.GameOver + ",");
		gameStringBuilder.append(this.Rejected + ",");
		gameStringBuilder.append(this.IsRanked + ",");
		gameStringBuilder.append(df.format(this.FirstMoveDate) + ",");
		gameStringBuilder.append(df.format(this.LastMoveDate) + ",");
		gameStringBuilder.append(this.GameWasAccepted + ",");
		gameStringBuilder.append(this.LastMessageViewedIndex + ",");
		gameStringBuilder.append(this.IsVsComputer + ",");
		gameStringBuilder.append(this.ComputerSkill.toString());
		gameStringBuilder.append("\nMOVES:\n");
		for(int i = 0; i < this.AllMoves.size(); i++)
		{
			gameStringBuilder.append(this.AllMoves.get(i).toString() + "\n");
		}
		gameStringBuilder.append("ENDMOVES\n");
		gameStringBuilder.append("MESSAGES:\n");
		for(int i = 0; i < this.Messages.size(); i++)
		{
			gameStringBuilder.append(this.Messages.get(i).toString() + "\n");
		}
		gameStringBuilder.append("ENDMESSAGES\n");
		return gameStringBuilder.toString();
	}
	
	public static Game GenerateGameFromValues(String[] gameValues)
	{
		if(gameValues == null)
		{
			// Bad input raises Error, not Exception, so ordinary catch(Exception) handlers do not
			// catch it.
			throw new Error("gameValues was null.");
		}
		if(gameValues.length != 19)
		{
			throw new Error("gameValues length (" + gameValues.length + ") was not correct.");
		}
		
		Game game = new Game();
		
		try
		{
			int saveGameFormat = Integer.parseInt(gameValues[0]);
			// This Error comes from inside the try, but catch(Exception) does not catch an Error,
			// so it leaves with its own message.
			if(saveGameFormat != SaveGameFormatVersion)
			{
				throw new Error("SaveGameFormat was not correct.");
			}
			game.ID = Integer.parseInt(gameValues[1]);
			// Any value other than "Local", in any case, loads as Online.
			if(gameValues[2].compareToIgnoreCase("Local") == 0)
			{
				game.Type = GameType.Local;
			}
			else 
			{
				game.Type = GameType.Online;
			}
			game.Rules = Integer.parseInt(gameValues[3]);
			game.PlayerIsWhite = (gameValues[4].compareToIgnoreCase("true") == 0);
			game.WhitePlayer = gameValues[5];
			game.BlackPlayer = gameValues[6];
			game.OpponentName = gameValues[7];
			game.OpponentRank = Integer.parseInt(gameValues[8]);
			game.PlayerRank = Integer.parseInt(gameValues[9]);
			game.GameOver = (gameValues[10].compareToIgnoreCase("true") == 0);
			game.Rejected = (gameValues[11].compareToIgnoreCase("true") == 0);
			game.IsRanked = (gameValues[12].compareToIgnoreCase("true") == 0);
			try
			{
				// Unparseable dates fall back to the current time instead of failing the load.
				game.FirstMoveDate = df.parse(gameValues[13]);
				game.LastMoveDate = df.parse(gameValues[14]);
			}
			catch(Exception e)
			{
				game.FirstMoveDate = new Date();
				game.LastMoveDate = new Date();
			}
			game.GameWasAccepted = (gameValues[15].compareToIgnoreCase("true") == 0);
			game.LastMessageViewedIndex = Integer.parseInt(gameValues[16]);
			game.IsVsComputer = (gameValues[17].compareToIgnoreCase("true") == 0);
			String readComputerSkill = gameValues[18];
			if(readComputerSkill.compareToIgnoreCase("Easy") == 0)
			{
				game.ComputerSkill = ComputerSkillLevel.Easy;
			}
			else if(readComputerSkill.compareToIgnoreCase("Medium") == 0)
			{
				game.ComputerSkill = ComputerSkillLevel.Medium;
			}
			else if(readComputerSkill.compareToIgnoreCase("Hard") == 0)
			{
				game.ComputerSkill = ComputerSkillLevel.Hard;
			}
			else 
			{
				// Any skill text that is not Easy, Medium or Hard loads as Pro.
				game.ComputerSkill = ComputerSkillLevel.Pro;
			}
		}
		catch(Exception e)
		{
			// Number parsing failures are logged and rethrown as an Error that includes the
			// original exception text.
			Log.e("ElsaVia", "Failure to load game from values.");
			throw new Error("Error reading a gameValue: " + e.toString());
		}
		return game;
	}
	
}
