/*
 * Runs File.delete on a background thread and passes the boolean it returns to the callback from
 * onPostExecute.
 */
package com.mivorio.dev270583.app691654;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the callback, on the UI thread, whether it went.
 */
public class AsyncDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean ok);
    }

    private final DeleteCallback callback;

    public AsyncDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or cannot be
        // removed, for example a folder that is not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onDeleteResult(ok);
    }
}
