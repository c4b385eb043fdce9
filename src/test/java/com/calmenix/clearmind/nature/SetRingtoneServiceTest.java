package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService, started as the screens start it from their context menus. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String NAME = "com.calmenix.clearmind.nature.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private SystemPart system;

    @Before
    public void setUp() {
        // The device's media provider.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The screens' SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter(NAME + "RINGTONE_SET");
        filter.addAction(NAME + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        system = new SystemPart();
    }

    /** Starts the service as a screen does; returns what the screen's receiver got. */
    private List<String> send(String uri, String folder, int type) {
        received.clear();
        AudioItem item = new AudioItem(uri, "Rain", null, null, null, null, AudioItem.TrackType.ASSET);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(NAME + "AUDIO_ITEM", item)
                .putExtra(NAME + "AUDIO_FOLDER", folder)
                .putExtra(NAME + "RINGTONE_TYPE", type));
        system.run();
        return new ArrayList<>(received);
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationAndAlarm() throws IOException {
        byte[] asset = read(app.getAssets().open("Audio336988/rain.wav"));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        String[] names = {"ringtone", "notification sound", "alarm sound"};
        for (int i = 0; i < types.length; i++) {
            // The alarm comes with no folder, so its uri is the whole asset path.
            List<String> got = i < 2 ? send("rain.wav", "Audio336988", types[i])
                    : send("Audio336988/rain.wav", null, types[i]);
            assertEquals(Collections.singletonList(NAME + "RINGTONE_SET"), got);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(sound, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                String data = row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA));
                assertEquals(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "rain.wav").getPath(),
                        data);
                assertArrayEquals(asset, Files.readAllBytes(new File(data).toPath()));
                assertEquals("Rain", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
                assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
            }
            assertEquals("Track set as " + names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() {
        send("rain.wav", "Audio336988", RingtoneManager.TYPE_RINGTONE);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

        assertEquals(Collections.singletonList(NAME + "ERROR"),
                send("missing.wav", "Audio336988", RingtoneManager.TYPE_RINGTONE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Stands in for the device's media provider: rows kept in memory, typed by their MIME_TYPE,
     * read by id, and deleted by the one selection the service uses (DATA = ?).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = rows.size() + 1;
            rows.put(id, new ContentValues(values));
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            List<String> columns = new ArrayList<>(row.keySet());
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                Object value = row.get(column);
                builder.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
