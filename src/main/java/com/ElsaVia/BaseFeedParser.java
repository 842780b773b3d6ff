package com.ElsaVia;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Base of the feed parsers: holds the feed's URL and opens it for reading.
 */
public abstract class BaseFeedParser {

	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			// A malformed URL fails here, at construction, wrapped in an unchecked exception.
			this.feedUrl = new URL(feedUrl);
		} catch (java.net.MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() throws IOException {
		// Each call opens a new connection and returns its stream.
		return feedUrl.openConnection().getInputStream();
	}
}
