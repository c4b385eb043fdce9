/*
 * Fetches the stats page of a stream's server on a background thread and turns it into a
 * TrackInfo, or into an empty one plus an error code. doInBackground keeps the URL and the failure
 * code in fields. onPostExecute then reads them on the main thread to call onError before handing
 * the result to the base task. Only listeners that also implement ResolveListener hear about
 * errors; others just get the empty result.
 */
package com.calmenix.clearmind.nature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server stats from the stream server's stats page, scheme://host:port/7.html
 * (the Shoutcast v1 layout). Its body is one line of comma-separated values wrapped in HTML:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title, which may itself hold commas.
 */
public class MediaResolver extends TrackInfoTask<String> {

    /** Receives, besides the result, the failure of a lookup. */
    public interface ResolveListener extends TrackInfoListener {

        /**
         * The lookup of url failed with one of the codes: {@link #NOT_STATS} and
         * {@link #HTTP_ERROR} say the URL gives no stats (screens don't query it again),
         * {@link #IO_ERROR} a failure that may pass. The empty result follows.
         */
        void onError(String url, int code);
    }

    /** The page is no stats page: not seven comma-separated values, or not numbers. */
    public static final int NOT_STATS = -1;
    /** The server could not be reached or the read broke off. */
    public static final int IO_ERROR = -2;
    /** The server answered the stats page with an HTTP error status. */
    public static final int HTTP_ERROR = -3;

    private final ResolveListener resolveListener;
    private String url;
    private int error;

    public MediaResolver(TrackInfoListener listener) {
        super(listener);
        // A plain TrackInfoListener leaves this null, so a failure then reaches it only as an
        // empty result.
        resolveListener = listener instanceof ResolveListener ? (ResolveListener) listener : null;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            // The stats page is asked for at the root of the stream's host and port, whatever path
            // the stream URL has. A URL with no port gives -1, which URL takes as the protocol's
            // default port.
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // A v1 server sends the stats page only to a browser; anyone else gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(HTTP_ERROR);
                }
                page = read(connection.getInputStream());
            } finally {
                // Runs both after the early return on an error status and after the body has been
                // read.
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(IO_ERROR);
        }
        // Tags are stripped first, then the text is split into at most 7 parts so that commas in
        // the title stay in the last part. For example, "<body>3,1,10,100,5,128,Rain,
        // Night</body>" gives values[6] = "Rain, Night".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return fail(NOT_STATS);
        }
        try {
            // Fields are reordered for TrackInfo's constructor: status (index 1) first, then
            // current listeners (0), unique (4), peak (2), max (3), bitrate (5) and title (6).
            return new TrackInfo(Integer.parseInt(values[1].trim()), Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[4].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            return fail(NOT_STATS);
        }
    }

    private TrackInfo fail(int code) {
        // Records the code for onPostExecute. doInBackground returns at its first failure, so at
        // most one code is set per run.
        error = code;
        return TrackInfo.empty();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded only after the whole body is in, so a multibyte UTF-8
            // character split across two reads stays intact.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** Reports a failure before the (then empty) result, so the screen's dialog still closes. */
    @Override
    protected void onPostExecute(TrackInfo info) {
        // error stays 0 on success, because none of the codes is 0.
        if (error != 0 && resolveListener != null) {
            resolveListener.onError(url, error);
        }
        super.onPostExecute(info);
    }
}
