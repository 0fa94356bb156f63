/*
 * Stand-in for the stream-scraper library, which no registry serves: a small working replacement
 * with only the members that MyAudioService calls.
 */
package net.moraleboost.streamscraper.scraper;

import net.moraleboost.streamscraper.ScrapeException;
import net.moraleboost.streamscraper.Scraper;
import net.moraleboost.streamscraper.Stream;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Reads the ShoutCast status page /7.html of the stream's server:
 * {@code <html><body>current listeners,status,peak,max,unique,bitrate,song title</body></html>}.
 */
public class ShoutCastScraper implements Scraper {

    @Override
    public Stream[] scrape(URI uri) throws ScrapeException {
        try {
            HttpURLConnection connection = (HttpURLConnection) uri.resolve("/7.html").toURL().openConnection();
            // A ShoutCast server answers other clients with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
            }
            String[] fields = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim().split(",", 7);
            return new Stream[] {new Stream(Integer.parseInt(fields[0]), Integer.parseInt(fields[2]),
                    Integer.parseInt(fields[3]), Integer.parseInt(fields[5]), fields[6])};
        } catch (Exception e) {
            throw new ScrapeException("Can't read the status page of " + uri, e);
        }
    }

}
