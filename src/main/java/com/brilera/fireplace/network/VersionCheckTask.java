/*
 * Runs a single HTTP GET for the version reply on AsyncTask's background thread, reads the whole
 * body as UTF-8 and passes it to StatusCallback.onMessage on the main thread. The URL comes from
 * the system property when it is set, so tests can point the check elsewhere. Any IOException,
 * including a timeout, is logged and ends the task with no callback.
 */
package com.brilera.fireplace.network;

import android.os.AsyncTask;
import android.util.Log;

import com.brilera.fireplace.callbacks.StatusCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the version reply off the main thread and hands its body to the callback on the main
 * thread. Nothing is handed on when the server cannot be reached.
 */
public class VersionCheckTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = VersionCheckTask.class.getSimpleName();

    /**
     * The version server's address; the system property fireplace.version_url overrides it.
     */
    public static final String DEFAULT_URL = "http://localhost:8642/version";

    private final StatusCallback callback;

    public VersionCheckTask(StatusCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("fireplace.version_url", DEFAULT_URL)).openConnection();
            // Both timeouts are 5000 ms, so an unreachable server ends the task instead of
            // blocking it. The body is then read in 1024-byte chunks until read returns -1.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                return body.toString("UTF-8");
            } finally {
                // Runs after the stream is closed, whether the read succeeded or threw.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e(TAG, "version check failed: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            callback.onMessage(result);
        }
    }
}
