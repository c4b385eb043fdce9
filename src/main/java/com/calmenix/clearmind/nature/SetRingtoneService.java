/*
 * onHandleIntent handles one request at a time on the IntentService worker thread. It builds the
 * source path, copy writes the sound to external storage, addToMediaStore registers it, and
 * RingtoneManager makes it the default. Any IOException or RuntimeException on that path ends the
 * request with the ERROR broadcast and no toast, including a missing item, which fails as a
 * NullPointerException. Only a full success sends RINGTONE_SET and posts the toast to the main
 * thread.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification or alarm sound. The screens have already
 * checked storage, the item, telephony and both permissions; this copies the track's asset, or
 * the file at its URL, into the public folder for that kind of sound, adds the copy to the
 * MediaStore, makes it the default and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = "com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without the type extra sets the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        try {
            boolean asset = item.isAsset();
            // Only an asset with a non-empty folder gets the folder prefix: item.uri "rain.mp3"
            // with folder "sounds" opens the asset "sounds/rain.mp3". A URL item is copied from
            // item.uri as it is, and the folder is ignored.
            File file = copy(!asset || TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri, asset, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // Catching RuntimeException as well routes failures such as a missing item or a
            // refused default to ERROR instead of crashing the worker thread.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR);
            return;
        }
        // Reached only when every step succeeded, so the screens never receive both broadcasts for
        // one request.
        broadcast(BROADCAST_RINGTONE_SET);
        showSet(type);
    }

    /**
     * Copies the asset, or else the file at the URL, into the public folder for the type, named by
     * the path's last segment.
     */
    private File copy(String path, boolean asset, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        // The result of mkdirs is not checked; if the folder is still missing, FileOutputStream
        // throws FileNotFoundException, which the caller turns into ERROR.
        dir.mkdirs();
        // The name is the path's last segment, so two sources with the same file name write to the
        // same file, and the later copy replaces the earlier one.
        File file = new File(dir, Uri.parse(path).getLastPathSegment());
        // try-with-resources closes both streams even when opening the output or a read fails.
        try (InputStream in = asset ? getAssets().open(path) : new URL(path).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; it returns 0 only for a zero-length buffer, so the
            // > 0 test does not end the copy early.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file;
    }

    /** Adds the file as that kind of sound, replacing any entry for the same path. */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file extension and is null when the extension is not
        // known.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // For the three known types exactly one of these flags is true; any other type sets none
        // of them, while directoryFor and soundNameFor treat it as a ringtone.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting any row with the same DATA path first means that setting the same sound again
        // leaves one entry, not two.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        Uri uri = resolver.insert(table, values);
        // insert returns null when the provider does not add the row; turning that into an
        // IOException sends ERROR instead of storing a null default.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    /**
     * Maps the RingtoneManager type to a public folder; any type other than notification or alarm
     * goes to the ringtones folder.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private void broadcast(String action) {
        Intent intent = new Intent(action);
        // CATEGORY_DEFAULT lets receivers whose filters declare that category match, and
        // setPackage keeps delivery inside this app.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The screens ignore the broadcasts, so the user hears of it here, on the main thread. */
    private void showSet(int type) {
        // Uses the application context because the IntentService stops itself after
        // onHandleIntent, which may happen before the posted toast runs.
        final Context context = getApplicationContext();
        // sound_set takes the localized name of the sound kind as its format argument.
        final String text = getString(R.string.sound_set, getString(soundNameFor(type)));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the same fallback as directoryFor, so any unknown type is named as a ringtone.
     */
    private static int soundNameFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
