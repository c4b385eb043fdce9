/*
 * Persists an AudioCacheMap, handed over in an intent, as UTF-8 JSON in the app's private files,
 * then broadcasts SAVED or ERROR with the filename echoed back. onHandleIntent checks the extras
 * and picks the reply, while save does the write and the rename. Intents are handled one at a time
 * on the worker thread, so two saves never interleave.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map in AUDIO_CACHE to the cache file named by FILENAME in the app's private files on
 * its worker thread and answers SAVED or ERROR. It writes a temporary file first and renames it,
 * so a failed save leaves the previous file whole.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.calmenix.clearmind.nature.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE = "com.calmenix.clearmind.nature.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // The reply starts as ERROR and becomes SAVED only after save returns, so a missing extra,
        // an empty filename or a thrown exception all end in ERROR.
        Intent reply = new Intent(BROADCAST_ERROR);
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                save(cache, filename);
                reply = new Intent(BROADCAST_SAVED);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back even on error, possibly null, so a listener can tell which save
        // the answer belongs to.
        reply.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(reply);
    }

    private void save(AudioCacheMap cache, String filename) throws IOException, JSONException {
        // For a filename of "audio.json" the data is first written to "audio.json.tmp" beside it.
        String tempName = filename + ".tmp";
        // try-with-resources closes the stream before the rename, so the rename moves a fully
        // written file.
        try (OutputStream out = openFileOutput(tempName, MODE_PRIVATE)) {
            out.write(cache.toJson().toString().getBytes(StandardCharsets.UTF_8));
        }
        File temp = getFileStreamPath(tempName);
        // renameTo reports failure by returning false rather than throwing; the temp file is
        // deleted and an IOException raised, so onHandleIntent answers ERROR and no .tmp is left
        // behind.
        if (!temp.renameTo(getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("cannot rename " + temp + " to " + filename);
        }
    }
}
