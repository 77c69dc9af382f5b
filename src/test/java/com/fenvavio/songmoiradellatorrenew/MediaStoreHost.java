/*
 * Keeps media rows in memory as a content provider for the media authority, and sends every
 * operation through rows(uri). That helper picks the single row that a numeric last path segment
 * names, or else every stored row. query then narrows that set with one equality selection and
 * builds a MatrixCursor, update merges values into the set, delete drops it by each row's _ID, and
 * getType reads a single row's MIME type. All public methods are synchronized, so the map and the
 * id counter change together.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android host's media store under Robolectric: a provider for the "media" authority that keeps the
 * rows inserted into MediaStore.Audio.Media, finds them by one column's value, updates them and tells each
 * row's MIME type, as the system's media provider does.
 */
final class MediaStoreHost extends ContentProvider {

    /**
     * Insertion order is kept, so whole-table results come back in the order rows were added.
     */
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    /**
     * Last id handed out: the first insert gets 1, and ids are not reused after a delete.
     */
    private long lastId;

    /** Registers a fresh, empty media store; called by AndroidHost.install(). */
    static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // The copy constructor means later changes to the caller's values don't touch the stored
        // row.
        ContentValues row = new ContentValues(values);
        // The id is also stored as a column, so a query can return it and delete can find the map
        // key again.
        row.put(MediaStore.MediaColumns._ID, ++lastId);
        rows.put(lastId, row);
        // For example, the first insert into a table uri returns that uri with "/1" appended,
        // which rows() treats as a single row.
        return ContentUris.withAppendedId(uri, lastId);
    }

    /** Answers "column=?" selections, or all rows without a selection, or the row a uri's id names. */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<ContentValues> found = new ArrayList<>();
        for (ContentValues row : rows(uri)) {
            // "title=?" becomes the column "title", compared as a string with selectionArgs[0]
            // only; the selection narrows whatever rows(uri) picked, so an id uri must match both.
            if (selection == null || String.valueOf(selectionArgs[0]).equals(row.getAsString(selection.replace("=?", "").trim()))) {
                found.add(row);
            }
        }
        String[] columns = projection;
        if (columns == null) {
            // Without a projection the columns are the first match's keys; an empty result still
            // gets an _ID column.
            columns = found.isEmpty() ? new String[]{MediaStore.MediaColumns._ID} : found.get(0).keySet().toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : found) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // A column the row lacks yields null in the cursor.
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The selection and its args are not consulted: an id uri changes that row, and any other
        // uri changes every row.
        List<ContentValues> found = rows(uri);
        for (ContentValues row : found) {
            row.putAll(values);
        }
        return found.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        List<ContentValues> found = rows(uri);
        for (ContentValues row : found) {
            rows.remove(row.getAsLong(MediaStore.MediaColumns._ID));
        }
        return found.size();
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<ContentValues> found = rows(uri);
        // A table uri, or an id with no row, has no type.
        return isRow(uri) && !found.isEmpty() ? found.get(0).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    private static boolean isRow(Uri uri) {
        String last = uri.getLastPathSegment();
        // ".../media/7" names row 7; ".../media" names the whole table.
        return last != null && last.matches("\\d+");
    }

    private List<ContentValues> rows(Uri uri) {
        List<ContentValues> found = new ArrayList<>();
        if (isRow(uri)) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) {
                found.add(row);
            }
        }
        else {
            found.addAll(rows.values());
        }
        return found;
    }
}
