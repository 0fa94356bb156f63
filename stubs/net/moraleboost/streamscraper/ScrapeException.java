/*
 * Stand-in for the stream-scraper library, which no registry serves: a small working replacement
 * with only the members that MyAudioService calls.
 */
package net.moraleboost.streamscraper;

public class ScrapeException extends Exception {

    public ScrapeException(String message, Throwable cause) {
        super(message, cause);
    }

}
