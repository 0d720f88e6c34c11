package com.bellenex.songs.zahrahits;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then reports on the main thread
 * whether it was deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface ResultListener {
        void onResult(boolean succeeded);
    }

    private final ResultListener listener;

    FileDeleteTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onResult(deleted);
    }
}
