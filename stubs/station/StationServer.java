/*
 * Stand-in for the station's stream server, for tries and tests on this machine: an endless MP3
 * stream of silent frames on any path, and the ShoutCast status page /7.html with the listeners it
 * has and the song title it was given at start.
 */
package station;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

    /** MPEG-1 Layer III, 128 kbit/s, 44.1 kHz: 417 bytes, 26 ms each; the zeros play as silence. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    /** Usage: StationServer PORT SONG_TITLE */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Station on http://localhost:" + server.getAddress().getPort() + "/ playing " + args[1]);
    }

    /** Serves on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port, String songTitle) throws IOException {
        AtomicInteger listeners = new AtomicInteger();
        AtomicInteger peak = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(FRAME);
                    out.flush();
                    Thread.sleep(26);
                }
            } catch (IOException | InterruptedException listenerLeft) {
                // The listener went away, or the station stops.
            } finally {
                listeners.decrementAndGet();
            }
        });
        server.createContext("/7.html", exchange -> {
            int count = listeners.get();
            byte[] page = ("<html><body>" + count + ",1," + peak.get() + ",100," + count + ",128,"
                    + songTitle + "</body></html>").getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

}
