package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /** What a LiveStreamInfoTask reported: "error url code" lines, then the url and the metadata. */
    private static class Reported implements StreamMetadataListener {
        final List<String> errors = new ArrayList<>();
        String url;
        StreamMetadata metadata;

        @Override
        public void onReceivedStreamMetadata(String url, StreamMetadata metadata) {
            this.url = url;
            this.metadata = metadata;
        }

        @Override
        public void onError(String url, int code) {
            errors.add(url + " " + code);
        }
    }

    private static Reported lookUp(String streamUrl) throws Exception {
        Reported reported = new Reported();
        LiveStreamInfoTask task = new LiveStreamInfoTask(reported);
        task.execute(streamUrl);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reported;
    }

    /** A station whose /7.html answers with the given status and body. */
    private static HttpServer station(int status, String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void statusLineOfTheStreamsHostIsParsedInShoutcastOrder() throws Exception {
        HttpServer server = station(200, "<html><body>5,1,9,100,4,128,Band - Song, Part 2</body></html>");
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Reported reported = lookUp(url);
            assertEquals(url, reported.url);
            assertEquals("[]", reported.errors.toString());
            StreamMetadata m = reported.metadata;
            assertEquals("5 1 9 100 4 128", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners + " "
                    + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
            assertEquals("Band - Song, Part 2", m.getSongTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableStationGivesTheEmptyMetadataAfterAnError() throws Exception {
        String[][] pages = {
                {"200", "<html><body>3,1,7</body></html>", "-3"},
                {"200", "<html><body>3,up,7,32,2,128,Song</body></html>", "-3"},
                {"404", "not here", "404"},
        };
        for (String[] page : pages) {
            HttpServer server = station(Integer.parseInt(page[0]), page[1]);
            try {
                String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
                Reported reported = lookUp(url);
                assertEquals(page[1], "[" + url + " " + page[2] + "]", reported.errors.toString());
                assertEquals(url, reported.url);
                assertSame(StreamMetadata.empty(), reported.metadata);
            } finally {
                server.stop(0);
            }
        }
        // Station down: nothing listens on the port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://localhost:" + port + "/stream";
        Reported reported = lookUp(url);
        assertEquals("[" + url + " -2]", reported.errors.toString());
        assertSame(StreamMetadata.empty(), reported.metadata);
    }
}
