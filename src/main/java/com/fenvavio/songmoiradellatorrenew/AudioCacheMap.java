/*
 * Holds the cache state per source URI and persists it. The setters change items under the map's
 * own lock, create them through obtain and report status or progress changes to statusListener.
 * mergeFrom folds in a newer map and deletes files it replaced. save and load write and read a
 * binary file field by field in the same order. snapshot hands out copies to save and mergeFrom,
 * and the LinkedHashMap's insertion order survives a save and a load.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: per URI a CacheItem with its status, cached flag, file path and saved position.
 * Every method may be called from any thread; the listeners are called outside the lock.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a file that the map dropped on its own.
     */
    public interface CacheMapListener {
        /**
         * fromUri is the item's URI; toPath is the file that was to be deleted.
         */
        void onDeleteResult(String fromUri, String toPath, boolean success);
    }

    /**
     * Stands for "no map of its own yet".
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Each is read once into a local before it is called, so a listener cleared by another thread
     * between the null test and the call cannot lead to a call on null.
     */
    volatile CacheMapListener mapListener;
    volatile CacheStatusCallback statusListener;

    /**
     * Guarded by this map's monitor; its order is the order save writes and load restores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(CacheMapListener mapListener) {
        this.mapListener = mapListener;
    }

    public synchronized boolean isTracked(String fromUri) {
        // True for any known URI, even one whose file is not marked cached, unlike hasEntry.
        return items.containsKey(fromUri);
    }

    /**
     * True when the item's file is marked cached.
     */
    public synchronized boolean hasEntry(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.isLruCached;
    }

    /**
     * Creates the item when needed; NONE forgets it. The status listener hears real changes only.
     */
    public void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            // An absent item counts as NONE. Examples: NONE for an unknown URI changes and reports
            // nothing; QUEUED for an unknown URI creates the item and reports QUEUED; QUEUED sent
            // twice is reported once.
            changed = (item != null ? item.status : CacheItem.CacheItemStatus.NONE) != status;
            if (status == CacheItem.CacheItemStatus.NONE) {
                // Removing the item also drops its path, cached flag and progress.
                items.remove(fromUri);
            }
            else {
                obtain(fromUri).status = status;
            }
        }
        CacheStatusCallback listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    public synchronized void setCacheFlag(String fromUri, boolean cached) {
        // Creates the item when it is missing, and reports nothing to the status listener.
        obtain(fromUri).isLruCached = cached;
    }

    /**
     * A new position is reported to the status listener with the item's status, so that it is
     * saved with the map and shown in the rows as a status change is.
     */
    public void setProgress(String fromUri, int progress) {
        CacheItem.CacheItemStatus status;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            // An absent item counts as progress 0. Example: 0 for an unknown URI returns here and
            // creates nothing, while 40 creates the item and reports the new item's status.
            if (item != null ? item.progress == progress : progress == 0) {
                return;
            }
            item = obtain(fromUri);
            item.progress = progress;
            status = item.status;
        }
        CacheStatusCallback listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    /**
     * "" for an unknown URI or an item without a file.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.fileName : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        // Null is stored as "", so the length test in mergeFrom never meets null from here.
        obtain(fromUri).fileName = path != null ? path : "";
    }

    /**
     * A copy, so later changes to the map do not show in it; CacheItem.empty() for an unknown URI.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    /**
     * The app's folder on external storage, found without a Context.
     */
    public String getDirectory() {
        // The package is everything before the last dot of this class's name, so moving the class
        // to another package changes the folder.
        String packageName = AudioCacheMap.class.getName();
        packageName = packageName.substring(0, packageName.lastIndexOf('.'));
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + packageName + "/cache/audio").getAbsolutePath();
    }

    /**
     * The same URI always gets the same file: the hash of the URI and its last path segment.
     */
    public String newPath(String fromUri) {
        // getLastPathSegment gives the decoded last segment, or null for a URI without a path,
        // such as a bare host.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        // Integer.toHexString writes a negative hash as eight hex digits with no sign. Example: a
        // URI ending in /My%20Song.mp3 gives "<hash>_My_Song.mp3", because the decoded space
        // becomes "_".
        name = Integer.toHexString(fromUri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Copies the items of other into this map; on a clash other's item is newer and wins. A file
     * this map kept for such a URI under another path is deleted, and mapListener hears the result.
     */
    public void mergeFrom(AudioCacheMap other) {
        // other's lock is taken and released inside snapshot before this map's lock is taken, so
        // the two locks are never held together.
        Map<String, CacheItem> newer = other.snapshot();
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                // put replaces the whole item, so this map's status, flag and progress for a
                // clashing URI are lost; URIs that only this map has are kept.
                CacheItem old = items.put(entry.getKey(), entry.getValue());
                // Example: here U has /a and other has /b, so /a is queued for deletion. If other
                // also has /a, or here U's path is "", nothing is deleted.
                if (old != null && old.fileName.length() > 0 && !old.fileName.equals(entry.getValue().fileName)) {
                    dropped.add(new String[] { entry.getKey(), old.fileName });
                }
            }
        }
        for (final String[] file : dropped) {
            // A file that is already gone is skipped, and mapListener hears nothing about it.
            if (new File(file[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // Read when the deletion finishes, not when the merge ran.
                        CacheMapListener listener = mapListener;
                        if (listener != null) {
                            listener.onDeleteResult(file[0], file[1], success);
                        }
                    }
                }).execute(file[1]);
            }
        }
    }

    /**
     * Reads a map written by save from the app's private files. FileNotFoundException tells that
     * the file is missing.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // For a missing file openFileInput throws FileNotFoundException here, before the try, so
        // there is no stream to close.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Layout in order: an int count, then for each item the URI, file name, cached flag,
            // status name and progress. save writes the same order, so the two must change
            // together.
            int count = in.readInt();
            // A negative count reads as an empty map; a file cut short throws EOFException, which
            // is an IOException.
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.isLruCached = in.readBoolean();
                // valueOf throws IllegalArgumentException for a name that is not a CacheItemStatus
                // constant; it is turned into an IOException below, which the loader reports as
                // ERROR.
                item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to the app's private files. A running download is written as QUEUED, so it
     * starts again after a restart.
     */
    void save(Context context, String filename) throws IOException {
        // Written from a snapshot, so the lock is not held during file I/O and changes made
        // meanwhile do not reach this file.
        Map<String, CacheItem> copy = snapshot();
        // MODE_PRIVATE replaces any earlier file of the same name.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem item = entry.getValue();
                CacheItem.CacheItemStatus status = item.status == CacheItem.CacheItemStatus.DOWNLOADING
                        ? CacheItem.CacheItemStatus.QUEUED : item.status;
                out.writeUTF(entry.getKey());
                // writeUTF throws UTFDataFormatException, an IOException, for a string longer than
                // 65535 encoded bytes.
                out.writeUTF(item.fileName);
                out.writeBoolean(item.isLruCached);
                out.writeUTF(status.name());
                // Progress is written unchanged, even for a download written as QUEUED.
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Each item goes through new CacheItem(item) into a LinkedHashMap, which keeps the order.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /**
     * The caller must hold this map's lock; every caller here is synchronized or inside a
     * synchronized block.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }
}
