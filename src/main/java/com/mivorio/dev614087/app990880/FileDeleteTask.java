/*
 * Deletes the file at the first path given to execute on a background thread, then passes
 * File.delete's result to the listener on the main thread; false means the file was not removed.
 */
package com.mivorio.dev614087.app990880;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean wasDeleted);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        listener.onDeleteResult(wasDeleted);
    }
}
