/*
 * Service that turns a cache file name into a loaded AudioCacheMap and broadcasts the outcome;
 * each request is one intent and one reply broadcast.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME from the app's private files on its worker thread and
 * answers LOADED with the map in AUDIO_CACHE, or ERROR. A file not written yet loads as an empty
 * map, so that the cache service has a file to save to.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.calmenix.clearmind.nature.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.calmenix.clearmind.nature.extra.AUDIO_CACHE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The reply starts as ERROR and is replaced only when loading succeeds, so a missing or
        // empty name or any caught failure answers ERROR.
        Intent reply = new Intent(BROADCAST_ERROR);
        if (filename != null && filename.length() > 0) {
            try {
                reply = new Intent(BROADCAST_LOADED).putExtra(EXTRA_AUDIO_CACHE, load(filename));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // A receiver's filter must list CATEGORY_DEFAULT to match this reply.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed in both replies so a receiver can tell which file was answered.
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }

    private AudioCacheMap load(String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until read returns -1 at end of file.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        // The whole file is decoded as UTF-8 before parsing.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }
}
