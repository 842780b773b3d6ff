/*
 * Parses a games feed with SAX into a list of online Game objects, plus the user's rank, wins,
 * draws and losses. Attributes of a user element fill the four counters, and each Game element
 * starts a new currentGame. Move (e) and chat (c) elements that follow are attached to that game,
 * and chat text is collected in builder from the chat start tag to its end tag. Elements are
 * matched by localName, so the parser must report local names, as the namespace-aware factory in
 * GetGamesFeedParser does. When the document ends, the counters and gamesFound are passed to
 * syncGamesService.OnCompletedGettingGames.
 */
package com.ElsaVia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GetGamesFeedHandler extends DefaultHandler {
	/**
	 * Games are appended in feed order, one per Game end tag, and the list is handed over in
	 * endDocument.
	 */
	public ArrayList<Game> gamesFound = new ArrayList<Game>();
	public SyncGames syncGamesService;
	/**
	 * Compared ignoring case with the black player's name and with each chat sender's name.
	 */
	String Username;
	boolean autoAcceptAllGames;
	/**
	 * Set from the user element's attributes; any attribute that is absent leaves its counter at
	 * 0.
	 */
	private int rank, wins, draws, losses;	
	/**
	 * Created in startDocument, replaced at each chat start and after each end tag once a game
	 * exists; characters appends to it, so it must exist before any text arrives.
	 */
	private StringBuilder builder;
	/**
	 * The most recently opened game; move and chat elements attach to it, so they must come after
	 * a Game start tag or a NullPointerException follows.
	 */
	private Game currentGame;
	private Message currentMessage;
	
	// sample data:
	// <Game id="" playerblack="" playerwhite="" isranked="" rules="" opponentrank="" playerpostrank="" startdate="" lastmovedate=""/>
	// <e m=""/>
	// <c n=""></c>	
	static final String GAME = "Game";
	/**
	 * Attribute names read from a Game element; matching ignores case.
	 */
	static final String GAMEID = "id";
	static final String RULES = "rules";
	static final String PLAYERWHITE = "playerwhite";
	static final String PLAYERBLACK = "playerblack";
	static final String ISRANKED = "isranked";
	static final String OPPONENTRANK = "opponentrank";
	static final String GAMEOVER = "gameover";
	static final String PLAYERPOSTRANK = "playerpostrank";
	static final String STARTDATE = "startdate";
	static final String LASTMOVEDATE = "lastmovedate";
	static final String REJECTED = "rejected";
		
	/**
	 * The user element and its rank, losses, wins and draws attributes, each an integer.
	 */
	static final String USER = "user";
	static final String RANK = "r";
	static final String LOSSES = "l";
	static final String WINS = "w";
	static final String DRAWS = "d";	
	
	/**
	 * A move element and the attribute that carries the move text.
	 */
	static final String MOVE = "e";
	static final String MOVEINFO = "m";
	
	/**
	 * A chat element and the attribute that names its sender.
	 */
	static final String CHAT = "c";
	static final String NAME = "n";
	
	static final String PUSHCHANNEL = "p";
	static final String ADUNIT = "a";
	
	static final String OFFERDRAW = "offerDraw";
	static final String DRAWACCEPTED = "drawAccepted";
	static final String DRAWDENIED = "drawDenied";
	
	static final String CASTLEKINGSIDE = "castleKingside";
	static final String CASTLEQUEENSIDE = "castleQueenside";
	static final String CHECK = "check";
	static final String CHECKMATE = "checkmate";
	static final String CAPTURE = "capture";
	static final String STALEMATE = "stalemate";
	static final String PROMOTED = "promoted";
	static final String ENPASSANT = "enPassant";
	static final String RESIGN = "resign";
	
	
	/**
	 * Timestamps must look like "yyyy-MM-dd HH:mm:ss" in US locale; one instance is shared by
	 * every handler.
	 */
	static SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	public GetGamesFeedHandler(){
		
	}
	
	/**
	 * username decides player colour and chat ownership, and autoAcceptAllGames marks every parsed
	 * game as accepted.
	 */
	public GetGamesFeedHandler(SyncGames syncGamesService, String username, boolean autoAcceptAllGames){
		this.syncGamesService = syncGamesService;
		Username = username;
		this.autoAcceptAllGames = autoAcceptAllGames;		
	}	
	
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
    	super.characters(ch, start, length);
    	// A chunk that is a single newline is skipped.
    	if (length==1 && ch[start]=='\n')
    		return;
    	
    	builder.append(ch, start, length);
    }
	
    @Override
    public void startElement(String namespaceURI, String localName, String qName,       Attributes attributes) throws SAXException {
    	super.startElement(namespaceURI, localName, qName, attributes);
    	int inLength;
    	
    	if (localName.equalsIgnoreCase(USER)){
    		String attrName;
        	inLength = attributes.getLength();
    		for( int pos = 0; pos < inLength; pos++ ){
    			attrName = attributes.getLocalName(pos);
    			if( attrName.equalsIgnoreCase(RANK) ){
    				// Integer.parseInt throws NumberFormatException on a non-numeric value, and
    				// that exception leaves the handler.
    				rank = Integer.parseInt(attributes.getValue(pos));
    			}
    			else if( attrName.equalsIgnoreCase(DRAWS) ){
    				draws = Integer.parseInt(attributes.getValue(pos));
    			}
    			else if( attrName.equalsIgnoreCase(LOSSES) ){
    				losses = Integer.parseInt(attributes.getValue(pos));
    			}
    			else if( attrName.equalsIgnoreCase(WINS) ){
    				wins = Integer.parseInt(attributes.getValue(pos));
    			}
    		} 		
    	}
    	else if( localName.equalsIgnoreCase(GAME) ){
    		String attrName;
	    	inLength = attributes.getLength();
	    	currentGame = new Game();
	    	currentGame.Type = GameType.Online;
	    	// Without auto-accept, GameWasAccepted keeps whatever default Game gives it.
	    	if (this.autoAcceptAllGames){
	    		currentGame.GameWasAccepted = true;
	    	}
	    	for( int pos = 0; pos < inLength; pos++ ){
	    		attrName = attributes.getLocalName(pos);
	    		// 	sample data:
	    		// <Game id="" playerblack="" playerwhite="" isranked="" rules="" opponentrank="" playerpostrank="" startdate="" lastmovedate=""/>

	    		if( attrName.equalsIgnoreCase(GAMEID) ){
	    			currentGame.ID = Integer.parseInt(attributes.getValue(pos));
	    		}
	    		else if( attrName.equalsIgnoreCase(RULES) ){
	    			currentGame.Rules =  Integer.parseInt(attributes.getValue(pos));
	    		}	    		
	    		else if( attrName.equalsIgnoreCase(PLAYERWHITE) ){
	    			currentGame.WhitePlayer =  attributes.getValue(pos);
	    		}
	    		else if( attrName.equalsIgnoreCase(PLAYERBLACK) ){
	    			currentGame.BlackPlayer =  attributes.getValue(pos);
	    		}
	    		else if( attrName.equalsIgnoreCase(OPPONENTRANK) ){
	    			currentGame.OpponentRank =  Integer.parseInt(attributes.getValue(pos));
	    		}
	    		else if( attrName.equalsIgnoreCase(GAMEOVER) ){
	    			// Flags arrive as integers: "1" gives true, and any other number gives false.
	    			currentGame.GameOver =  Integer.parseInt(attributes.getValue(pos))==1;
	    		}
	    		else if( attrName.equalsIgnoreCase(PLAYERPOSTRANK) ){
	    			currentGame.PlayerRank =  Integer.parseInt(attributes.getValue(pos));
	    		}
	    		else if( attrName.equalsIgnoreCase(REJECTED) ){
	    			currentGame.Rejected =  Integer.parseInt(attributes.getValue(pos))==1;
	    		}
	    		else if( attrName.equalsIgnoreCase(ISRANKED) ){
	    			currentGame.IsRanked =  Integer.parseInt(attributes.getValue(pos))==1;
	    		}
	    		else if( attrName.equalsIgnoreCase(STARTDATE) ){
	    			// A timestamp that fails to parse is replaced by the current time instead of
	    			// aborting the parse.
	    			try {
	    				currentGame.FirstMoveDate = FORMATTER.parse(attributes.getValue(pos));
	    			} catch (ParseException e) {
						currentGame.FirstMoveDate= new Date();
					}	                
	    		}
	    		else if( attrName.equalsIgnoreCase(LASTMOVEDATE) ){
	    			try {
	    				currentGame.LastMoveDate = FORMATTER.parse(attributes.getValue(pos));
	    			} catch (ParseException e) {
						currentGame.LastMoveDate= new Date();
					}	                
	    		}	    		
	    	}
    	} else if (localName.equalsIgnoreCase(MOVE)){
    		Move newMove = null;
    		inLength = attributes.getLength();
	    	for( int pos = 0; pos < inLength; pos++ ){
	    		if( attributes.getLocalName(pos).equalsIgnoreCase(MOVEINFO) ){
	    			// If m appears more than once, the last one wins; the colour comes from
	    			// IsWhiteMove() before this move is added.
	    			newMove = new Move(attributes.getValue(pos), currentGame.IsWhiteMove());
	    		}
	    	}
	    	if (newMove != null){
	    		newMove.IsBlack = !currentGame.IsWhiteMove();
	    		currentGame.AllMoves.add(newMove);
	    	}
    	} else if (localName.equalsIgnoreCase(CHAT)){
    		builder = new StringBuilder(); // the text starts here, not at the last end tag
    		// IsSentByOpponent is false only when n equals Username ignoring case; without an n
    		// attribute it keeps Message's default.
    		currentMessage = new Message();
    		inLength = attributes.getLength();
	    	for( int pos = 0; pos < inLength; pos++ ){
	    		if( attributes.getLocalName(pos).equalsIgnoreCase(NAME) ){
	    			if (attributes.getValue(pos).equalsIgnoreCase(this.Username))
	    				currentMessage.IsSentByOpponent = false;
	    			else
	    				currentMessage.IsSentByOpponent = true;
	    		}
	    	}
    	}
    }    
    
    @Override
    public void endElement(String uri, String localName, String name)  throws SAXException {
    	super.endElement(uri, localName, name);
    	
    	// End tags before the first Game do nothing, not even a builder reset.
    	if (currentGame != null){
		    	if( localName.equalsIgnoreCase(GAME) ){
		    		// The player is black only when playerblack matches Username ignoring case;
		    		// any other name makes the player white. A Game without playerblack throws a
		    		// NullPointerException here.
		    		if (currentGame.BlackPlayer.compareToIgnoreCase(this.Username)==0)
		    			currentGame.PlayerIsWhite = false;
		    		else
		    			currentGame.PlayerIsWhite = true;
		    		
			    	this.gamesFound.add(currentGame);
		    	} else if (localName.equalsIgnoreCase(CHAT)){
		    		// Text comes from what was gathered since the chat element started.
		    		currentMessage.Text = builder.toString();
		    		if (currentMessage == null){
		    			currentMessage = new Message();
		    		}
		    		currentGame.Messages.add(currentMessage);
		    	}   
		    	
		    	// Clearing after every end tag keeps text from other elements out of the next chat
		    	// message.
		    	builder = new StringBuilder();
    	}
    }
    
    @Override
    public void startDocument() throws SAXException {
    	  super.startDocument();
    	  // Makes builder ready before the first characters call.
    	  builder=new StringBuilder();
    }
    
    @Override
    public void endDocument() throws SAXException {
    	  super.endDocument();    	 
    	  // Runs only when the whole document parsed; an exception thrown earlier skips this
    	  // callback.
    	  syncGamesService.OnCompletedGettingGames(rank, wins, draws, losses, this.gamesFound);
    }
}
