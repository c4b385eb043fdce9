/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes the first path it is given, and
 * onPostExecute passes the boolean result to the callback.
 */
package com.calmenix.clearmind.nature;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file, named by the path given to execute, off the main thread and reports the
 * result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /** Hears the result of a delete. */
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; delete returns false, without throwing, for a missing file or one
        // that cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
