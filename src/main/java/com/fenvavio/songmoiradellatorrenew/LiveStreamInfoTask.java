/*
 * Fetches the station's /7.html status page on a worker thread, parses its single line into a
 * StreamMetadata and reports it to the listener on the main thread. Every failure still delivers
 * StreamMetadata.empty(), with errorCode recording why. read() collects the page body as text and
 * parse() splits it.
 */
package com.fenvavio.songmoiradellatorrenew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's station status from the SHOUTcast-style page /7.html on the stream's host
 * and port. The page's body is one line: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE (the song title may itself hold commas).
 */
public class LiveStreamInfoTask extends MetadataTask<String, StreamMetadata> {

    /** The answer was not HTTP, as when the server sends the stream itself. */
    public static final int NOT_HTTP = -1;
    /** The station could not be reached or read. */
    public static final int IO_ERROR = -2;
    /** The page was not a status line. */
    public static final int BAD_HTML = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * Non-greedy and DOTALL: takes the text of the first body element even across line breaks, and
     * the tag may carry attributes.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final StreamMetadataListener listener;
    private String url;
    /**
     * 0, the field's default, means success; otherwise it holds an HTTP status such as 404 or one
     * of the negative codes.
     */
    private int errorCode;

    public LiveStreamInfoTask(StreamMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(url);
            // Keeps the stream's scheme, host and port but swaps in the new path and drops any
            // query. A port of -1, when the stream URL names none, makes URL use the scheme's
            // default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection)statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast v1 server sends the page only to clients that name themselves Mozilla.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when the reply is not valid HTTP, which equals NOT_HTTP,
            // so that case is recorded here too.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                errorCode = responseCode;
                return StreamMetadata.empty();
            }
            StreamMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                errorCode = BAD_HTML;
                return StreamMetadata.empty();
            }
            return metadata;
        } catch (IOException e) {
            errorCode = IO_ERROR;
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // onError comes first, and onReceivedStreamMetadata always follows, with empty metadata
        // after an error.
        if (errorCode != 0) {
            listener.onError(url, errorCode);
        }
        listener.onReceivedStreamMetadata(url, metadata);
    }

    /**
     * Parses a /7.html page, e.g. "<html><body>3,1,7,32,2,128,Artist - Song</body></html>".
     * Returns null when it doesn't hold the seven fields.
     */
    static StreamMetadata parse(String html) {
        Matcher matcher = BODY.matcher(html);
        // A page without a body element is parsed whole, so a bare status line also works.
        String line = (matcher.find() ? matcher.group(1) : html).trim();
        // The limit of 7 keeps commas inside the title: "1,1,2,8,1,64,A, B" gives the title "A,
        // B", while a line with fewer than seven fields is rejected.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // The first six fields must be integers once spaces are trimmed; any other text
                // there makes the page invalid.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5], fields[6].trim());
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The v1 page names no charset and is sent in Latin-1.
            return out.toString("ISO-8859-1");
        } finally {
            // Closed even when a read fails; the IOException then goes to doInBackground's
            // IO_ERROR branch.
            in.close();
        }
    }
}
