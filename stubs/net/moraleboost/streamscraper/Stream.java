/*
 * Stand-in for the stream-scraper library, which no registry serves: a small working replacement
 * with only the members that MyAudioService calls.
 */
package net.moraleboost.streamscraper;

import java.io.Serializable;

/**
 * One stream as its server reports it; it travels in an intent extra.
 */
public class Stream implements Serializable {

    private final int currentListenerCount;
    private final int peakListenerCount;
    private final int maxListenerCount;
    private final int bitrate;
    private final String currentSong;

    public Stream(int currentListenerCount, int peakListenerCount, int maxListenerCount,
            int bitrate, String currentSong) {
        this.currentListenerCount = currentListenerCount;
        this.peakListenerCount = peakListenerCount;
        this.maxListenerCount = maxListenerCount;
        this.bitrate = bitrate;
        this.currentSong = currentSong;
    }

    @Override
    public String toString() {
        return "Stream[song=" + currentSong + ", listeners=" + currentListenerCount + " (peak "
                + peakListenerCount + ", max " + maxListenerCount + "), bitrate=" + bitrate + "]";
    }

}
