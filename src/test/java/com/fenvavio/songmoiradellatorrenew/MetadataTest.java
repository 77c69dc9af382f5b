/*
 * Tests the Track info feature in two layers. The first drives the three screens through
 * ScreenDriver on the host's fake station, reading the dialog's texts for live streams, files and
 * assets, and checking cancellation and recreation. The second runs LiveStreamInfoTask directly
 * against small local HttpServers that serve /7.html, checking how the status line is parsed and
 * which error codes are reported. The screen field is shared by each test and the @After method,
 * which closes whatever is still open.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ScrollView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /**
     * Tests that close their screen themselves set this to null, so closeScreen does not close it
     * again.
     */
    private ScreenDriver screen;

    @Before
    public void host() {
        // Runs before every test; per MediaStoreHost, this gives each test an empty media store.
        AndroidHost.install();
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            screen.close();
        }
    }

    /** Picks "Track info" on a row and returns what the dialog shows once the lookup has ended. */
    private List<String> trackInfo(int row) {
        screen.longPressRow(row);
        screen.pickContextItem("Track info");
        // The wait ends only when the dialog holds a title_text view, which the progress dialog
        // lacks, or fails after 20 s.
        assertTrue("info dialog", screen.await(() -> screen.dialog() != null
                && screen.dialog().findViewById(R.id.title_text) != null, 20000));
        // Gives the dialog 100 ms more of main-looper time before its texts are collected.
        screen.idle(100);
        return ScreenDriver.texts(screen.dialog().getWindow().getDecorView());
    }

    /** The row of a track, once the screen lists it. */
    private int rowOf(String title) {
        // One-element array, because the lambda cannot assign a captured local.
        int[] row = {-1};
        screen.await(() -> {
            for (int i = 0; i < screen.rowCount(); i++) {
                // Rows read "title | ...", so the trailing " |" keeps "Tone A" from matching a
                // longer title; with no break, the last match wins.
                if (screen.rowText(i).startsWith(title + " |")) {
                    row[0] = i;
                }
            }
            return row[0] >= 0;
        }, 20000);
        if (row[0] < 0) {
            throw new AssertionError("no row " + title);
        }
        return row[0];
    }

    /** Makes a track of the open screen a live stream on another station. */
    private void moveTrack(int row, String uri) {
        // Edits the adapter's item in place, so the next Track info uses the new uri and type
        // without the list being reloaded.
        AudioItem item = ((PlaylistAdapter)screen.list().getAdapter()).getItem(row);
        item.uri = uri;
        item.type = AudioItem.TrackType.LIVE_STREAM;
    }

    @Test
    public void liveStreamInfoShowsTheStationsStatus() {
        screen = ScreenDriver.open(Audio436261.class);
        String info = String.join(" | ", trackInfo(rowOf("Live radio")));
        // A regex, because the listener counts vary; the maximum of 32 and the 64 kbps bitrate are
        // fixed, and " | " separates the dialog's texts.
        assertTrue(info, info.matches("Live radio\\n\\nStation Tones, Loop One \\| Station \\| Stream is online\\n"
                + "Listeners: \\d+ \\(\\d+ unique\\)\\nPeak listeners: \\d+\\nMaximum listeners: 32\\nBitrate: 64 kbps"
                + " \\| Description \\| The station's live stream \\| OK"));
    }

    @Test
    public void liveStreamInfoWithTheStationDownShowsTitleAndDescription() {
        screen = ScreenDriver.open(Audio436261.class);
        // With the station stopped, the lookup fails and the dialog falls back to the title and
        // description.
        AndroidHost.stopStation();
        assertEquals("[Live radio, Description, The station's live stream, OK]", trackInfo(rowOf("Live radio")).toString());
    }

    @Test
    public void fileOrAssetInfoShowsItsTagsElseTitleAndDescription() {
        screen = ScreenDriver.open(Audio436261.class);
        // The bundled tone's and the jingle's files carry a title tag, which takes the playlist title's place.
        assertEquals("[A440, Artist, The Tone Makers, Album, Three Tones, Year, 2026, Description, A bundled tone, OK]",
                trackInfo(rowOf("Tone A")).toString());
        screen.cancelDialog();
        assertEquals("[Jingle, Description, A remote audio file, OK]", trackInfo(rowOf("Station jingle")).toString());
        screen.close();
        // Audio436260 keeps the playlist title and takes artist, album and year from the file.
        String jingle = AndroidHost.stationUrl("jingle.wav");
        // The shadow's metadata is keyed by the data source url, and it is registered before the
        // screen opens so the lookup finds it.
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen = ScreenDriver.open(Audio436260.class);
        assertEquals("[Station jingle, Artist, The Station, Year, 2024, Description, A remote audio file, OK]",
                trackInfo(rowOf("Station jingle")).toString());
        screen.close();
        // Audio436194 shows only the title and description, even of its tagged tone.
        screen = ScreenDriver.open(Audio436194.class);
        assertEquals("[Tone C, Description, A short tone, OK]", trackInfo(rowOf("Tone C")).toString());
    }

    @Test
    public void cancellingTheProgressDialogStopsTheLookup() throws Exception {
        // Port 0 picks a free port; the socket takes the request but says nothing until the test
        // writes, so the lookup stays pending. The timeout makes accept fail after 20 s instead of
        // hanging.
        try (ServerSocket silentStation = new ServerSocket(0)) {
            silentStation.setSoTimeout(20000);
            for (Class<? extends Activity> type : List.of(Audio436194.class, Audio436260.class, Audio436261.class)) {
                screen = ScreenDriver.open(type);
                // The first row, once listed, becomes a stream on a station that takes the request and waits.
                assertTrue(screen.await(() -> screen.rowCount() == 3, 20000));
                moveTrack(0, "http://localhost:" + silentStation.getLocalPort() + "/stream");
                screen.longPressRow(0);
                screen.pickContextItem("Track info");
                // accept returns only after the app connects, so the lookup has begun before the
                // progress text is read.
                Socket request = silentStation.accept();
                assertEquals("[Getting track info…]", ScreenDriver.texts(screen.dialog().getWindow().getDecorView()).toString());
                screen.cancelDialog();
                // A well-formed but late reply; the null-dialog assertion then shows a result
                // arriving after cancelling opens nothing.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>1,1,1,32,1,64,Late</body></html>"
                        .getBytes(StandardCharsets.ISO_8859_1));
                request.close();
                screen.idle(1000);
                assertNull(type.getSimpleName(), screen.dialog());
                screen.close();
                // Cleared so the next iteration or @After does not close this screen a second
                // time.
                screen = null;
            }
        }
    }

    @Test
    public void infoDialogComesBackWithItsTextAndScrollAfterRecreation() {
        screen = ScreenDriver.open(Audio436261.class);
        List<String> info = trackInfo(rowOf("Live radio"));
        ScrollView scroll = screen.dialog().findViewById(R.id.scrollview);
        // The user scrolls once the text is laid out.
        assertTrue(screen.await(() -> {
            scroll.scrollTo(0, 30);
            return scroll.getScrollY() == 30;
        }, 5000));
        screen.recreate();
        screen.idle(200);
        // After recreation the dialog belongs to the new activity instance.
        assertSame(screen.activity, screen.dialog().getOwnerActivity());
        assertEquals(info, ScreenDriver.texts(screen.dialog().getWindow().getDecorView()));
        assertEquals(30, ((ScrollView)screen.dialog().findViewById(R.id.scrollview)).getScrollY());
    }

    /** What a LiveStreamInfoTask reported: "error url code" lines, then the url and the metadata. */
    private static class Reported implements StreamMetadataListener {
        /**
         * Each entry is "url code", so a test compares all errors as one string.
         */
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
        // Blocks up to 20 s for the lookup; idling the main looper then runs callbacks posted
        // there before the listener is read.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reported;
    }

    /** A station whose /7.html answers with the given status and body. */
    private static HttpServer station(int status, String body) throws Exception {
        // Port 0 picks a free port on localhost.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 gives one byte per character, so the declared length matches the body.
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
        // Fields in order: current listeners, status, peak, max, unique, bitrate, then the title,
        // which keeps its own commas.
        HttpServer server = station(200, "<html><body>5,1,9,100,4,128,Band - Song, Part 2</body></html>");
        try {
            // The station serves only /7.html, so a successful lookup shows the task asks that
            // path on the stream's host.
            String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
            Reported reported = lookUp(url);
            assertEquals(url, reported.url);
            assertEquals("[]", reported.errors.toString());
            StreamMetadata m = reported.metadata;
            assertEquals("5 1 9 100 4 128", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners + " "
                    + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate);
            assertEquals("Band - Song, Part 2", m.getSongTitle());
        }
        finally {
            server.stop(0);
        }
    }

    @Test
    public void unreadableStationGivesTheEmptyMetadataAfterAnError() throws Exception {
        // Each entry is HTTP status, body, expected code: too few fields or a non-numeric field
        // give -3, and a 404 passes its status through.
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
                // The same instance that StreamMetadata.empty() returns, not just an equal one.
                assertSame(StreamMetadata.empty(), reported.metadata);
            }
            finally {
                server.stop(0);
            }
        }
    }
}
