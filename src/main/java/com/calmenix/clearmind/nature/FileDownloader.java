/*
 * Fetches one HTTP resource per queued intent, checking the status code and MIME type before
 * streaming the body to a .part file, which is then renamed into place. Cancels bypass the queue
 * in onStartCommand and set a volatile flag that the copy loop checks between buffers.
 * onHandleIntent owns the flow: the existing-file check, DOWNLOADING, the download, the rename,
 * the cleanup and one final broadcast. download only talks to the server, reporting a refusal as a
 * string and leaving IO failures as exceptions.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one file at a time on the worker thread, and answers
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The body goes to a temporary file that is
 * renamed to TO_PATH only when it is complete, so a cancelled or failed download leaves no file.
 * Without OVERWRITE an existing file at TO_PATH is kept and reported as downloaded.
 */
public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.calmenix.clearmind.nature.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.calmenix.clearmind.nature.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.FileDownloader.broadcast.ERROR";

    public static final String EXTRA_FROM_URI = "com.calmenix.clearmind.nature.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.calmenix.clearmind.nature.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.calmenix.clearmind.nature.extra.ACCEPT_HEADER";
    /**
     * Not read by the download itself; it is only copied onto DOWNLOADED.
     */
    public static final String EXTRA_AUTOPLAY = "com.calmenix.clearmind.nature.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.calmenix.clearmind.nature.extra.OVERWRITE";
    /**
     * These should be lower-case MIME types without parameters, because the response's type is
     * normalised that way before it is compared.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calmenix.clearmind.nature.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.calmenix.clearmind.nature.extra.ERROR_MESSAGE";

    /**
     * The URL being downloaded and whether it has been cancelled. Volatile because onStartCommand
     * sets them on the main thread while the worker thread reads them.
     */
    private volatile String currentUrl;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Where a download to toPath is written until it is complete. */
    static String tempPath(String toPath) {
        // For a toPath of "/data/rain.mp3" the body goes to "/data/rain.mp3.part".
        return toPath + ".part";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread: in onHandleIntent the cancel would wait behind the
        // download it should stop. Only the running download can be cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // A URL that is not the one downloading, or a cancel that arrives between downloads,
            // is dropped.
            if (url != null && url.equals(currentUrl)) cancelled = true;
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents carry an action and download intents carry none, so this skips the queued
        // cancels.
        if (intent == null || intent.getAction() != null) return;
        String url = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        File file = new File(toPath);
        // An existing file short-circuits everything: no network access, no DOWNLOADING broadcast,
        // only DOWNLOADED.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && file.exists()) {
            broadcastDownloaded(intent, toPath);
            return;
        }
        // cancelled is reset before currentUrl is set, so a flag left from the previous download
        // is cleared, and a cancel can only match once this URL is published.
        cancelled = false;
        currentUrl = url;
        broadcast(new Intent(BROADCAST_DOWNLOADING).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TO_PATH, toPath));
        File temp = new File(tempPath(toPath));
        String error;
        // Read once before the rename, so a cancel that comes later does not undo a finished file.
        boolean stopped;
        try {
            error = download(url, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES), temp);
            stopped = cancelled;
            // The rename runs only for an accepted, complete, uncancelled body; a rename failure
            // becomes the error text.
            if (error == null && !stopped && !temp.renameTo(file)) error = "Cannot rename " + temp + " to " + file;
        } catch (IOException e) {
            // A cancel that came during a failing read is still reported as CANCELLED, not ERROR.
            stopped = cancelled;
            error = e.toString();
        } finally {
            currentUrl = null;
            // Runs on every path: after a successful rename the .part file no longer exists and
            // delete just returns false; otherwise it removes a partial body.
            temp.delete();
        }
        // Cancel wins over error, and error wins over success, so exactly one final broadcast goes
        // out.
        if (stopped) {
            broadcast(new Intent(BROADCAST_CANCELLED).putExtra(EXTRA_FROM_URI, url));
        } else if (error != null) {
            broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_ERROR_MESSAGE, error));
        } else {
            broadcastDownloaded(intent, toPath);
        }
    }

    /**
     * Copies the body of url to temp, stopping early once cancelled. Returns why the server's
     * answer is refused, or null when it was taken.
     */
    private String download(String url, String accept, List<String> unacceptableMimeTypes, File temp)
            throws IOException {
        URLConnection urlConnection = new URL(url).openConnection();
        // file:, ftp: and other non-HTTP URLs get a refusal instead of a request; HTTPS
        // connections are HttpURLConnection subclasses and pass.
        if (!(urlConnection instanceof HttpURLConnection)) return "Not an HTTP address: " + url;
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            if (accept != null) connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any code other than 200, including 204 or 206, is refused before the body is read.
            if (code != HttpURLConnection.HTTP_OK) return "HTTP " + code + " from " + url;
            String type = connection.getContentType();
            // Parameters are dropped and the case is folded, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg"; a missing header becomes "", which the list could also name.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                return "Refused " + mimeType + " from " + url;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // cancelled is checked before each read, so a cancel stops the copy once the
                // current read returns; the method then returns null and the caller sees the flag.
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Also null after a cancel; onHandleIntent tells the two apart by reading the flag.
            return null;
        } finally {
            // Runs on every return and exception, so the connection is always released.
            connection.disconnect();
        }
    }

    private void broadcastDownloaded(Intent intent, String toPath) {
        // FROM_URI is read back from the request, so DOWNLOADED has the same extras on both the
        // existing-file path and the finished path.
        broadcast(new Intent(BROADCAST_DOWNLOADED).putExtra(EXTRA_FROM_URI, intent.getStringExtra(EXTRA_FROM_URI))
                .putExtra(EXTRA_TO_PATH, toPath)
                .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false)));
    }

    private void broadcast(Intent intent) {
        // The DEFAULT category lets receivers whose filters declare it match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
