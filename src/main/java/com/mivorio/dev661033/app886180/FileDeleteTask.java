/*
 * Wraps File.delete in an AsyncTask; the combined result goes to the listener given to the
 * constructor.
 */
package com.mivorio.dev661033.app886180;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the listener on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps going after a failure, so every path is still tried and a single failure
            // makes the result false. With no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        this.listener.onResult(success);
    }
}
