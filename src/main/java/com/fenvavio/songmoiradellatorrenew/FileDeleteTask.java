/*
 * Runs the deletes in doInBackground, then hands one combined result to the optional callback in
 * onPostExecute.
 */
package com.fenvavio.songmoiradellatorrenew;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback on the main thread whether they are
 * gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true and can only turn false, so one failure among many paths makes the whole
        // result false, while a call with no paths reports success.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already missing counts as deleted.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
