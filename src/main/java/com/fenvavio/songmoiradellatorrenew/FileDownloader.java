/*
 * Runs file downloads one at a time on the IntentService worker thread, while cancels are handled
 * at once on the main thread. onStartCommand records each request in pending before the queue gets
 * it. onHandleIntent then claims the request, marks it current, fetches into a .part file and
 * renames that file into place. cancel() removes matching queued requests or raises
 * currentCancelled, which the read loop in download() checks before each read. pending, current
 * and currentCancelled are the state the two threads share.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on its worker thread. Each request that
 * starts sends one DOWNLOADING and then PROGRESS broadcasts; every request ends with exactly one
 * DOWNLOADED, CANCELLED or ERROR. All broadcasts carry every extra of the request.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.example.songbook.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.example.songbook.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.example.songbook.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.example.songbook.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.example.songbook.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.example.songbook.FileDownloader.broadcast.ERROR";
    static final String EXTRA_FROM_URI = "com.example.songbook.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.example.songbook.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.example.songbook.extra.ACCEPT_HEADER";
    static final String EXTRA_OVERWRITE = "com.example.songbook.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.songbook.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Orders requests against cancels: a request without it counts as time 0, and a cancel without
     * it counts as the latest possible time.
     */
    static final String EXTRA_TIMESTAMP = "com.example.songbook.extra.TIMESTAMP";
    static final String EXTRA_PROGRESS_BYTES = "com.example.songbook.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.example.songbook.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.example.songbook.extra.ERROR_MESSAGE";

    /**
     * Used both for connecting and for each read, so a server that goes silent ends the request
     * with an IOException after 30 seconds. A cancel can wait that long while a read blocks.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Requests received and not yet started, and the one running; both guarded by lock.
     */
    private final Object lock = new Object();
    /**
     * Holds the very Intent objects passed to onStartCommand; onHandleIntent removes them by
     * identity, since Intent keeps Object's equals.
     */
    private final List<Intent> pending = new ArrayList<>();
    private Intent current;
    /**
     * Volatile because the worker's read loop checks it outside the lock; it is reset only when a
     * new request becomes current.
     */
    private volatile boolean currentCancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel has to act here on the main thread, because a queued intent would only reach
            // onHandleIntent after the running download ends. The cancel intent is still queued,
            // and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel without TIMESTAMP uses Long.MAX_VALUE and so stops every request for
                // that uri made so far.
                cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            }
            else {
                synchronized (lock) {
                    // Added before super.onStartCommand queues the intent, so the worker can never
                    // reach onHandleIntent before the request is in pending.
                    pending.add(intent);
                }
            }
        }
        // Cancel intents also go into the worker queue here; onHandleIntent finds them missing
        // from pending and drops them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancels the requests for fromUri made no later than timestamp, so a request made after the
     * cancel survives. Queued ones are answered at once; the running one stops at its next read.
     */
    private void cancel(String fromUri, long timestamp) {
        // Replies are gathered under the lock and sent after it is released, so the lock is held
        // only for the list changes.
        List<Intent> cancelled = new ArrayList<>();
        synchronized (lock) {
            for (Iterator<Intent> it = pending.iterator(); it.hasNext(); ) {
                Intent request = it.next();
                if (isCancelledBy(request, fromUri, timestamp)) {
                    it.remove();
                    cancelled.add(request);
                }
            }
            if (current != null && isCancelledBy(current, fromUri, timestamp)) {
                // Only a flag is set here; the worker sends the CANCELLED reply when
                // onHandleIntent finishes, so the running request still ends with exactly one
                // broadcast.
                currentCancelled = true;
            }
        }
        for (Intent request : cancelled) {
            broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
        }
    }

    private static boolean isCancelledBy(Intent request, String fromUri, long timestamp) {
        // Example: a request stamped 1000 is cancelled by a cancel stamped 1000 or later but
        // survives one stamped 999; a null fromUri cancels nothing.
        return fromUri != null && fromUri.equals(request.getStringExtra(EXTRA_FROM_URI))
                && request.getLongExtra(EXTRA_TIMESTAMP, 0) <= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (lock) {
            // Cancel intents, and requests cancelled while queued, were answered already.
            if (intent == null || !pending.remove(intent)) {
                return;
            }
            current = intent;
            // Cleared for each new request, so a cancel aimed at an earlier request cannot stop
            // this one.
            currentCancelled = false;
        }
        broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, intent));
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File target = new File(toPath);
        // Bytes land in a sibling .part file and reach TO_PATH only through a rename after a full
        // fetch, so TO_PATH never holds half a file.
        File part = new File(toPath + ".part");
        // Without OVERWRITE a file already at TO_PATH is kept and counts as downloaded.
        boolean kept = target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        boolean fetched = false;
        String errorMessage = "";
        if (!kept) {
            try {
                fetched = download(intent, part);
            } catch (IOException e) {
                errorMessage = e.toString();
            } catch (DownloadRefused e) {
                errorMessage = e.getMessage();
            } catch (RuntimeException e) {
                // A malformed URI, for example
                errorMessage = e.toString();
            }
        }
        String result = BROADCAST_ERROR;
        synchronized (lock) {
            // Cancel wins even over a kept or fully fetched file, because this check runs under
            // the lock after the work is done.
            if (currentCancelled) {
                result = BROADCAST_CANCELLED;
            }
            else if (kept || fetched && part.renameTo(target)) {
                result = BROADCAST_DOWNLOADED;
            }
            current = null;
        }
        // Removes a leftover partial file after an error or a cancel; after a successful rename
        // there is no .part file left.
        part.delete();
        Intent reply = reply(result, intent);
        // A failed rename leaves errorMessage empty, so that ERROR carries no message extra.
        if (result == BROADCAST_ERROR && errorMessage.length() > 0) {
            reply.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * Fetches FROM_URI into part over HTTP. Returns false when cancelled before the end.
     */
    private boolean download(Intent request, File part) throws IOException, DownloadRefused {
        URLConnection connection = new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        try {
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any status outside 2xx refuses the file, e.g. 404 / 100 = 4. getResponseCode
                // also sends the request, so connection errors surface here as IOException.
                if (http.getResponseCode() / 100 != 2) {
                    throw new DownloadRefused(getString(R.string.download_error_http,
                            http.getResponseCode(), http.getResponseMessage()));
                }
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && refused != null) {
                // Parameters after ';' are dropped and the type is lowercased, e.g. "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the refused list must hold lowercase
                // types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mimeType)) {
                    throw new DownloadRefused(getString(R.string.download_error_type, mimeType));
                }
            }
            // getContentLength returns -1 when the length is unknown; that becomes 0 here and
            // selects the 64 KB step.
            long total = Math.max(0, connection.getContentLength());
            // A PROGRESS broadcast every hundredth of the file, or every 64 KB when the length is
            // unknown, and one when the whole length has arrived.
            long step = total > 0 ? Math.max(total / 100, 8192) : 65536;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while (!currentCancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // For a 20,000-byte file read in 8192-byte chunks, reports go out at 8192 and
                    // 16384 by step, and at 20,000 because done equals total. With an unknown
                    // length total is 0, so only the step applies.
                    if (done - reported >= step || done == total) {
                        reported = done;
                        Intent progress = reply(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel that lands after the last read still makes this false, and onHandleIntent
            // then reports CANCELLED.
            return !currentCancelled;
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * A broadcast carrying every extra of the request, so the cache file tag, AUTOPLAY and
     * AUTOPLAY_INTENT reach the receiver.
     */
    private static Intent reply(String action, Intent request) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers'
        // filters must include CATEGORY_DEFAULT.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            // Copying the extras keeps FROM_URI and TIMESTAMP on every reply, which lets a
            // receiver tie a broadcast to its request.
            intent.putExtras(request.getExtras());
        }
        return intent;
    }

    /**
     * The server's answer is not a file to keep.
     */
    private static final class DownloadRefused extends Exception {
        DownloadRefused(String message) {
            super(message);
        }
    }
}
