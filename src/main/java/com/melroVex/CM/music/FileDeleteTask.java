/*
 * Runs the deletes on an AsyncTask worker and reports one combined result to the callback.
 */
package com.melroVex.CM.music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the callback hears on the main thread whether all
 * of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // &= keeps going after a failure, so every path is tried; a single failure, including a
        // path that does not exist, makes the result false.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is dropped.
        if (callback != null)
            callback.onResult(success);
    }
}
