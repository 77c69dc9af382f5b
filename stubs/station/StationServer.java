/*
 * Stand-in for the app's remote hosts, which can't be had here: the podcast host (a feed and its audio
 * files) and the SHOUTcast-style radio station of the live-stream tracks. One small JDK HTTP server that
 * serves a folder's files, streams the folder's stream.wav in a loop at GET /stream, and answers
 * GET /7.html with the SHOUTcast v1 status line computed from its own state.
 *
 * Start: java stubs/station/StationServer.java 8089 stubs/station/www [maxListeners]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {

    public static final String STREAM_FILE = "stream.wav";

    private final int port;
    private final File folder;
    private final int maxListeners;
    private HttpServer server;
    private ExecutorService executor;

    // The stream: the WAV header (sizes set to "unknown") sent once, then the samples in a loop.
    private byte[] streamHeader;
    private byte[] streamData;
    private int byteRate;
    private String songTitle;

    // Listener state, guarded by this.
    private int currentListeners;
    private int peakListeners;
    private final Map<String, Integer> listenerAddresses = new HashMap<>();

    public StationServer(int port, File folder, int maxListeners) {
        this.port = port;
        this.folder = folder;
        this.maxListeners = maxListeners;
    }

    public static void main(String[] args) throws IOException {
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        new StationServer(Integer.parseInt(args[0]), new File(args[1]), max).start();
        System.out.println("Station serving " + args[1] + " on http://localhost:" + args[0] + "/ (Ctrl-C stops it)");
    }

    public void start() throws IOException {
        loadStream(new File(folder, STREAM_FILE));
        server = HttpServer.create(new InetSocketAddress(port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::serveFile);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // Reads the RIFF chunks: fmt gives the byte rate, data the samples, LIST/INFO/INAM the title.
    private void loadStream(File file) throws IOException {
        byte[] wav = Files.readAllBytes(file.toPath());
        String name = file.getName();
        songTitle = name.substring(0, name.lastIndexOf('.'));
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String id = new String(wav, pos, 4, StandardCharsets.US_ASCII);
            int size = readInt(wav, pos + 4);
            int body = pos + 8;
            if (id.equals("fmt ")) {
                byteRate = readInt(wav, body + 8);
            }
            else if (id.equals("data")) {
                streamHeader = new byte[body];
                System.arraycopy(wav, 0, streamHeader, 0, body);
                writeInt(streamHeader, 4, -1);
                writeInt(streamHeader, body - 4, -1);
                streamData = new byte[size];
                System.arraycopy(wav, body, streamData, 0, size);
            }
            else if (id.equals("LIST") && new String(wav, body, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                for (int p = body + 4; p + 8 <= body + size; p += 8 + ((readInt(wav, p + 4) + 1) & ~1)) {
                    if (new String(wav, p, 4, StandardCharsets.US_ASCII).equals("INAM")) {
                        songTitle = new String(wav, p + 8, readInt(wav, p + 4), StandardCharsets.ISO_8859_1).replace("\0", "");
                    }
                }
            }
            pos = body + ((size + 1) & ~1);
        }
        if (streamData == null || byteRate == 0) {
            throw new IOException("Not a PCM WAV file: " + file);
        }
    }

    private static int readInt(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals("/stream")) {
            serveStream(exchange);
            return;
        }
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
        exchange.close();
    }

    private static String contentType(String name) {
        if (name.endsWith(".xml")) {
            return "application/rss+xml";
        }
        if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }

    // A live listener: counted while connected, fed in real time until it leaves.
    private void serveStream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            // Nothing here checks maxListeners: every listener is accepted and it only shows up in
            // the status line, whereas a SHOUTcast server turns new listeners away once its
            // configured maximum is reached.
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            listenerAddresses.merge(address, 1, Integer::sum);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-name", songTitle);
            exchange.getResponseHeaders().set("icy-br", Integer.toString(getBitrate()));
            // The request's Icy-MetaData header is ignored, so no icy-metaint is sent and titles
            // never appear inside the stream, unlike SHOUTcast, which interleaves metadata blocks
            // for clients that ask for them.
            exchange.sendResponseHeaders(200, 0);
            out.write(streamHeader);
            int chunk = Math.max(1, byteRate / 10);
            for (int pos = 0; ; ) {
                int n = Math.min(chunk, streamData.length - pos);
                out.write(streamData, pos, n);
                out.flush();
                pos = (pos + n) % streamData.length;
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e) {
            // The listener left or the server stops.
        }
        finally {
            synchronized (this) {
                currentListeners--;
                listenerAddresses.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
            exchange.close();
        }
    }

    private int getBitrate() {
        // The bitrate is derived from the PCM byte rate, so 176400 bytes per second gives 1411,
        // whereas SHOUTcast reports the bitrate its source announces.
        return byteRate * 8 / 1000;
    }

    // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // STREAMSTATUS is always 1 here, while SHOUTcast reports 0 when no source is
            // connected.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + listenerAddresses.size()
                    + "," + getBitrate() + "," + songTitle;
        }
        byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
