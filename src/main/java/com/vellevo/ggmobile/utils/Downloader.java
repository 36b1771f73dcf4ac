package com.vellevo.ggmobile.utils;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file from an URL into a specified path.
 */
public class Downloader {

    /**
     * Download a file in separated thread.
     * @param resUrl Url of file to download.
     * @param pathToFile Path where the file will be downloaded.
     */
    public static void downloadFileInBackground(final String resUrl, final String pathToFile) {
        // Fire and forget: the caller gets no result, and failures leave nothing but, at most, a
        // partial file.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                HttpURLConnection urlConnection = null;
                InputStream in = null;
                OutputStream out = null;
                try {
                    URL url = new URL(resUrl);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(NetworkUtils.CONNECTION_TIMEOUT);
                    urlConnection.setReadTimeout(NetworkUtils.CONNECTION_TIMEOUT);
                    urlConnection.setDoInput(true);
                    // Unlike the main-thread variant, the response code is not checked; an error
                    // response throws in getInputStream and is swallowed.
                    urlConnection.connect();
                    in = urlConnection.getInputStream();
                    // the query part of the path is dropped
                    out = new FileOutputStream(cleanFileName(pathToFile));
                    int b;
                    byte[] buffer = new byte[4096];
                    while ((b = in.read(buffer)) != -1) {
                        out.write(buffer, 0, b);
                    }
                } catch (Exception e) {
                    // download failures are ignored
                } finally {
                    try {
                        if (out != null)
                            out.close();
                        if (in != null)
                            in.close();
                    } catch (final IOException e) {
                        // swallow
                    }
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Download a file into the specified path.
     * @param resUrl A file url.
     * @param pathToFile A string path where file will be downloaded.
     */
    public static void downloadFileOnMainThread(final String resUrl, final String pathToFile) {
        // Blocks the calling thread up to the connect and read timeouts, 20 s each.
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            URL url = new URL(resUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(NetworkUtils.CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(NetworkUtils.CONNECTION_TIMEOUT);
            urlConnection.setDoInput(true);
            urlConnection.connect();
            // Only a 200 response is written; any other code leaves no file.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = urlConnection.getInputStream();
                out = new FileOutputStream(pathToFile);
                int b;
                byte[] buffer = new byte[4096];
                while ((b = in.read(buffer)) != -1) {
                    out.write(buffer, 0, b);
                }
            }
        } catch (Exception e) {
            // download failures are ignored
        } finally {
            try {
                // Output is closed before input; if that close throws, the input close is skipped.
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
            } catch (final IOException e) {
                // swallow
            }
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Removes everything from the first '?' on.
     */
    private static String cleanFileName(final String path) {
        // "a/b.png?v=2" becomes "a/b.png".
        return path.contains("?") ? path.replaceFirst("[\\?].*", "") : path;
    }
}
