/*
 * Static, process-wide test host that install() rewires before each test: it clears the service
 * instances, mounts storage, and teaches Robolectric's media shadows what every source holds.
 * Sources opened through a file descriptor are turned into "wav:" keys built from their bytes, and
 * mediaInfo turns any source key back into a duration, fetching remote ones over HTTP. Started
 * services receive their intents only when pump() is called, each with a fresh start id, and every
 * bind or start reaches the one instance that service() keeps per class. The station server is
 * started at most once per JVM, guarded by a lock file shared between test JVMs.
 */
package com.fenvavio.songmoiradellatorrenew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

import station.StationServer;

/**
 * Does the Android host's part for the start and the tests, under Robolectric: runs the services that the app
 * starts and binds (one instance each, as the system keeps them), tells the simulated MediaPlayer and
 * MediaMetadataRetriever what each data source holds (read from the real WAV files: their length and RIFF INFO
 * tags), mounts the external storage, and serves the remote tracks with the station server on localhost:8089
 * when nothing else serves them.
 */
final class AndroidHost {

    /**
     * Used in every station URL, in the lock file name and as the port that startStation probes.
     */
    static final int STATION_PORT = 8089;
    static final File STATION_FOLDER = new File("stubs/station/www");
    static final File ASSETS = new File("src/main/assets");
    /** A live stream has no end; the simulated player is told it lasts an hour. */
    static final int STREAM_DURATION = 3600000;

    /**
     * Non-null only while a server started by this JVM runs, so stopStation never touches a server
     * that another process runs.
     */
    private static StationServer station;
    /**
     * Acquired once and never released, so the lock stays with this JVM until it exits.
     */
    private static FileLock stationLock;
    /**
     * Keyed by service class name and cleared on every install, so one test never sees another's
     * service state.
     */
    private static final Map<String, Service> services = new HashMap<>();
    /**
     * Reset by install, so the first intent that pump delivers after it gets start id 1.
     */
    private static int startId;

    private AndroidHost() {
    }

    /** Called before each test and by the start. */
    static void install() {
        // A new process: receivers of screens left open by an earlier test no longer hear broadcasts.
        ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        // Bindings and started intents made from here on reach new instances created by service().
        services.clear();
        startId = 0;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreHost.install();
        // Two descriptors onto the same bytes yield the same key, which matches the keys
        // registered for the assets below, so the app's descriptor-opened asset finds its duration
        // and tags.
        DataSource.setFileDescriptorTransform((fd, offset) -> wavKey(readWav(fd, offset)));
        ShadowMediaPlayer.setMediaInfoProvider(AndroidHost::mediaInfo);
        // listFiles gives null when the folder is missing, and that is treated as an empty folder.
        File[] assets = new File(ASSETS, "audio").listFiles();
        for (File file : assets != null ? assets : new File[0]) {
            byte[] wav = read(file);
            // The tags are registered under exactly the key that the descriptor transform will
            // later produce for this file.
            addTags(DataSource.toDataSource(wavKey(wav)), wav);
        }
        File[] remote = STATION_FOLDER.listFiles();
        for (File file : remote != null ? remote : new File[0]) {
            // Remote files are tagged under their station URL, the same string the app hands the
            // retriever.
            addTags(DataSource.toDataSource(stationUrl(file.getName())), read(file));
        }
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, AudioService.class, "com.fenvavio.songmoiradellatorrenew.audio.action.START");
        bindable(app, AudioCacheService.class, "com.example.songbook.AudioCache.action.START");
        // Runs after the shadows are set, so a server started here serves files whose tags are
        // already known.
        startStation();
    }

    /** Lets the screens bind a service with the intent they use. */
    private static void bindable(Application app, Class<? extends Service> type, String action) {
        ComponentName name = new ComponentName(app, type);
        Intent intent = new Intent(action).setComponent(name);
        // service(name) creates the instance on its first call, so this binding and later starts
        // delivered by pump reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name).onBind(intent));
    }

    static String stationUrl(String path) {
        return "http://localhost:" + STATION_PORT + "/" + path;
    }

    /**
     * Starts the station server here unless one already answers on its port. Test JVMs that run side by side
     * take turns: the one holding the lock file owns the port until it exits.
     */
    static void startStation() {
        try {
            // FileChannel.lock blocks while another JVM holds the file, so a second test JVM waits
            // here until the first one exits.
            if (stationLock == null) {
                stationLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "station-" + STATION_PORT + ".lock"),
                        StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
            }
            // If the port can't be bound, something already listens there and is taken to serve
            // the station; the probe socket closes before StationServer binds the port.
            try (ServerSocket probe = new ServerSocket(STATION_PORT)) {
                probe.setReuseAddress(true);
            }
            catch (IOException inUse) {
                return;
            }
            station = new StationServer(STATION_PORT, STATION_FOLDER, 32);
            station.start();
        }
        catch (IOException e) {
            // Failures to open the lock file or to start the server abort install rather than
            // letting tests run without a station.
            throw new IllegalStateException(e);
        }
    }

    /** Grants or withdraws the "modify system settings" permission, as the user does on its settings page. */
    static void setCanWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((android.app.AppOpsManager)app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    /** Stops the station server started here, so that remote tracks fail as with the server down. */
    static void stopStation() {
        if (station != null) {
            station.stop();
            station = null;
        }
    }

    /** The running instance of a service, created (onCreate) on first use. */
    static Service service(ComponentName name) {
        // create() runs the service's onCreate once, on the first lookup for that class name.
        return services.computeIfAbsent(name.getClassName(), className -> {
            try {
                return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /** Hands each intent the app passed to startService (or a PendingIntent sent) to its service. */
    static boolean pump() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean any = false;
        // Drains every pending start; any becomes true after each delivered intent, and ++startId
        // numbers the intents 1, 2, 3 across calls until the next install.
        for (Intent intent; (intent = app.getNextStartedService()) != null; any = true) {
            service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
        }
        return any;
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The field holds the key: a "wav:" key from the descriptor transform, a URL, or a plain
        // or file: path.
        String key = ReflectionHelpers.getField(source, "dataSource");
        byte[] wav = null;
        if (key.startsWith("wav:")) {
            // The duration sits between the first and second colon, so "wav:1500:Jingle:8072"
            // gives 1500 ms with a 10 ms preparation delay.
            return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(key.substring(4, key.indexOf(':', 4))), 10);
        }
        // Checked before the http branch, so the endless stream is never fetched; it prepares as
        // slowly as other remote sources.
        if (key.equals(stationUrl("stream"))) {
            return new ShadowMediaPlayer.MediaInfo(STREAM_DURATION, 100);
        }
        if (key.startsWith("http")) {
            // A fetch error or a non-200 answer gives null, which ends in the broken source below.
            wav = fetch(key);
        }
        else {
            // "file:/x/a.wav" becomes "/x/a.wav"; a missing file leaves wav null.
            File file = new File(key.startsWith("file:") ? key.substring(5) : key);
            if (file.isFile()) {
                wav = read(file);
            }
        }
        // A negative duration means the bytes lack a fmt or data chunk.
        if (wav == null || duration(wav) < 0) {
            // The player gets ready and then reports that it can't play the source (events run after the
            // start position, hence offset 1).
            ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 10);
            broken.scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return broken;
        }
        // Remote sources get a 100 ms preparation delay, local ones 10 ms.
        return new ShadowMediaPlayer.MediaInfo(duration(wav), key.startsWith("http") ? 100 : 10);
    }

    private static byte[] fetch(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            // Each of connecting and reading gives up after 2 s, so a server that is down makes
            // the source fail instead of hanging the test.
            connection.setConnectTimeout(2000);
            connection.setReadTimeout(2000);
            try {
                return connection.getResponseCode() == 200 ? connection.getInputStream().readAllBytes() : null;
            }
            finally {
                // Runs whether or not the body was read.
                connection.disconnect();
            }
        }
        catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        }
        catch (IOException e) {
            // A listed file that can't be read aborts install.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the WAV that starts at offset, no further than the RIFF's own length: an asset's descriptor starts
     * inside a larger file that goes on past it.
     */
    private static byte[] readWav(java.io.FileDescriptor fd, long offset) {
        // A positional read leaves the descriptor where the app put it; the stream is not closed, so neither is
        // the descriptor.
        FileChannel channel = new FileInputStream(fd).getChannel();
        // Eight bytes: the "RIFF" tag and the little-endian 32-bit size of everything after them.
        ByteBuffer head = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        try {
            channel.read(head, offset);
            // position() is 8 only when the whole header could be read from that offset.
            boolean riff = head.position() == 8 && new String(head.array(), 0, 4, StandardCharsets.US_ASCII).equals("RIFF");
            // The size excludes the first 8 bytes, so a size of 8064 reads 8072 bytes; it is
            // clamped to 0 through 1 MiB, and a source that isn't RIFF reads nothing.
            ByteBuffer wav = ByteBuffer.allocate(riff ? 8 + Math.max(0, Math.min(head.getInt(4), 1 << 20)) : 0);
            channel.read(wav, offset);
            // One read may return less than asked, so the copy keeps only the bytes actually read.
            return java.util.Arrays.copyOf(wav.array(), wav.position());
        }
        catch (IOException e) {
            // An unreadable descriptor yields an empty array, whose key then has duration -1.
            return new byte[0];
        }
    }

    /** A key for a WAV read through a file descriptor: its duration and title, which is all the host tells. */
    private static String wavKey(byte[] wav) {
        // For example, a 1500 ms WAV titled Jingle of 8072 bytes gives "wav:1500:Jingle:8072", an
        // untitled one "wav:1500::8072"; the length keeps apart files whose duration and title
        // match.
        return "wav:" + duration(wav) + ":" + tags(wav).getOrDefault(MediaMetadataRetriever.METADATA_KEY_TITLE, "") + ":" + wav.length;
    }

    /** Duration in ms from the RIFF header, or -1 when it is no PCM WAV. */
    static int duration(byte[] wav) {
        Map<String, int[]> chunks = chunks(wav);
        if (!chunks.containsKey("fmt ") || !chunks.containsKey("data")) {
            return -1;
        }
        // In a WAV fmt body the byte rate follows the 2-byte format tag, 2-byte channel count and
        // 4-byte sample rate, hence offset 8.
        int byteRate = ByteBuffer.wrap(wav, chunks.get("fmt ")[0] + 8, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Computed in long before the division: 352800 data bytes at 176400 bytes/s give 2000 ms.
        return (int)(chunks.get("data")[1] * 1000L / byteRate);
    }

    /** The RIFF INFO tags as MediaMetadataRetriever keys. */
    static Map<Integer, String> tags(byte[] wav) {
        Map<Integer, String> tags = new HashMap<>();
        // Index 0 is the body's offset and index 1 its size.
        int[] list = chunks(wav).get("LIST");
        // The LIST body must lie inside the array and begin with the form type "INFO"; otherwise
        // no tags are returned.
        if (list == null || list[0] + list[1] > wav.length || !new String(wav, list[0], 4, StandardCharsets.US_ASCII).equals("INFO")) {
            return tags;
        }
        Map<String, Integer> keys = Map.of("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE,
                "IART", MediaMetadataRetriever.METADATA_KEY_ARTIST, "IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Subchunks start after the 4-byte form type, and the loop runs while a whole 8-byte
        // header fits inside the LIST body.
        for (int at = list[0] + 4; at + 8 <= list[0] + list[1]; ) {
            String id = new String(wav, at, 4, StandardCharsets.US_ASCII);
            int size = ByteBuffer.wrap(wav, at + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // Unknown ids are skipped, as are values that would run past the end of the array.
            if (keys.containsKey(id) && at + 8 + size <= wav.length) {
                // NUL terminators and padding inside the value are removed.
                tags.put(keys.get(id), new String(wav, at + 8, size, StandardCharsets.UTF_8).replace("\0", ""));
            }
            // Chunks are padded to an even length: a 5-byte value advances 8 + 5 + 1 = 14 bytes.
            at += 8 + size + (size & 1);
        }
        return tags;
    }

    /** Offset and size of each top-level chunk's body. */
    private static Map<String, int[]> chunks(byte[] wav) {
        Map<String, int[]> chunks = new HashMap<>();
        // The first 12 bytes are "RIFF", the size and the form type; anything shorter or untagged
        // has no chunks.
        if (wav.length < 12 || !new String(wav, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return chunks;
        }
        for (int at = 12; at + 8 <= wav.length; ) {
            int size = ByteBuffer.wrap(wav, at + 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            // A repeated chunk id replaces the earlier entry.
            chunks.put(new String(wav, at, 4, StandardCharsets.US_ASCII), new int[]{at + 8, size});
            // A size with the top bit set reads negative; it is still recorded but stopping keeps
            // the offset from moving backward.
            if (size < 0) {
                break;
            }
            at += 8 + size + (size & 1);
        }
        return chunks;
    }

    private static void addTags(DataSource source, byte[] wav) {
        for (Map.Entry<Integer, String> tag : tags(wav).entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
    }
}
