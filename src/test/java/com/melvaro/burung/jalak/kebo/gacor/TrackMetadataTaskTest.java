/*
 * Runs a local HTTP server whose /7.html handler answers with a chosen status and body. It then
 * starts a TrackMetadataTask for a stream URL on that server and records which callback fires and
 * with what. Each fetch sets the shared fields first and waits for the answer. A final case points
 * the task at a port with no listener.
 */
package com.melvaro.burung.jalak.kebo.gacor;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackMetadataTaskTest {

    /**
     * The server handler reads code and page on its own thread, so they are volatile.
     */
    private volatile int code;
    private volatile String page;
    private String answer;

    @Test
    public void readsTheStatusPageOrReportsWhyNot() throws Exception {
        // Port 0 lets the system pick a free port, which getAddress later reports.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
        try {
            // The body holds six numbers and then a title that contains a comma. The expected
            // title stays whole, as "Artist - Song, Live".
            assertEquals("loaded 12 1 30 100 8 128 Artist - Song, Live",
                    fetch(stream, 200, "<html><body>12,1,30,100,8,128,Artist - Song, Live</body></html>"));
            // A 200 page without those values is reported as status -1 with the raw HTML.
            assertEquals("-1 <html><body>Server is down</body></html>",
                    fetch(stream, 200, "<html><body>Server is down</body></html>"));
            // A 404 response is reported as -3 with the body text.
            assertEquals("-3 Not here", fetch(stream, 404, "Not here"));
        } finally {
            server.stop(0);
        }
        int closedPort;
        // The socket is closed right after its port is read, so nothing listens there and the
        // request should fail with -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("-2 ", fetch("http://localhost:" + closedPort + "/stream", 200, ""));
    }

    private String fetch(String stream, int code, String page) {
        this.code = code;
        this.page = page;
        // Clearing answer makes the wait below end only on this call's callback.
        answer = null;
        new TrackMetadataTask(stream, new TrackMetadataTask.MediaCallback() {
            @Override
            public void onLoaded(ListenerStats s) {
                answer = "loaded " + s.currentListeners + " " + s.streamStatus + " " + s.peakListeners + " "
                        + s.maxListeners + " " + s.uniqueListeners + " " + s.bitrate + " " + s.songTitle;
            }

            @Override
            public void onStatus(String html, int status) {
                answer = status + " " + html;
            }
        }).start();
        new AndroidHost().runUntil(() -> answer != null);
        return answer;
    }
}
