package com.melrilia.anittaapps.apv;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 * <p>
 * {@code new FileDeleteTask(callback).execute(path)}
 * </p>
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Receives the result of a {@link FileDeleteTask}.
     */
    public interface FileDeleteCallback {
        /**
         * Called on the main thread once the task has run.
         *
         * @param result True if the file is gone.
         */
        void onComplete(boolean result);
    }

    private final FileDeleteCallback callback;

    /**
     * @param callback Told the result; may be null.
     */
    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length == 0 || paths[0] == null || paths[0].length() == 0) {
            return false;
        }
        File file = new File(paths[0]);
        // A file that disappeared on its own since the caller saw it also counts as deleted.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onComplete(result != null && result);
        }
    }
}
