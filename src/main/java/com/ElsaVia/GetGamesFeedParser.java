/*
 * Builds a namespace-aware SAX parser with external entities turned off and runs
 * GetGamesFeedHandler over the feed stream; the results reach syncGamesService through the
 * handler. A SAXException is reported as a parsing error, and any other exception as an internet
 * error.
 */
package com.ElsaVia;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class GetGamesFeedParser extends BaseFeedParser {
	
	protected GetGamesFeedParser(String feedUrl) {
		super(feedUrl);
	}
	
	public void getGames(SyncGames syncGamesService, String username, boolean autoAcceptAllGames){
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// If a feature is not supported, the exception is ignored and parsing goes on with the
		// parser's defaults.
		try {
			// keep the parser from loading external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		try {
	        SAXParser parser = factory.newSAXParser();
	        GetGamesFeedHandler xmlHandler = new GetGamesFeedHandler(syncGamesService, username, autoAcceptAllGames);
	        
	        parser.parse(this.getInputStream(), xmlHandler);
		} catch (SAXException e) {
			syncGamesService.IndicateGameParsingError();
			
		} catch (Exception e) {
			syncGamesService.IndicateInternetError();
		}
	}
}
