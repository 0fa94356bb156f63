/*
 * Stand-in for the stream-scraper library, which no registry serves: a small working replacement
 * with only the members that MyAudioService calls.
 */
package net.moraleboost.streamscraper;

import java.net.URI;

/**
 * Reads what a streaming server reports about the streams it serves.
 */
public interface Scraper {

    Stream[] scrape(URI uri) throws ScrapeException;

}
