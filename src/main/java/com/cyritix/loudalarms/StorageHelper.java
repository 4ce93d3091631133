/*
 * Deletes the given paths in doInBackground and passes the combined result to the callback in
 * onPostExecute on the main thread.
 */
package com.cyritix.loudalarms;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class StorageHelper extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onResult(boolean success);
    }

    private final Callback callback;

    public StorageHelper(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every remaining path after one fails; with no
            // paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
