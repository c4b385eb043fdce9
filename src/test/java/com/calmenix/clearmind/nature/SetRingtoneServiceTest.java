/*
 * Drives SetRingtoneService as a screen would: an intent carrying an AudioItem, its folder and a
 * RingtoneManager type is started, the system is run, and the actions reaching a receiver
 * registered with the screens' filter are recorded. The media provider authority is served by the
 * nested in-memory provider, so the row behind the new default sound URI can be read back. One
 * test serves a URL track from a local HTTP server and checks the saved file, the row's flag and
 * the toast. The other checks that a failing asset leaves the previous default unchanged.
 */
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

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService, started as the screens start it from their context menus. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix shared by the service's extra keys and by the actions it broadcasts.
     */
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
        // With the default category in the filter, broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, in arrival order, which is what the tests compare.
                received.add(intent.getAction());
            }
        }, filter);
        system = new SystemPart();
    }

    /** Starts the service as a screen does; returns what the screen's receiver got. */
    private List<String> send(String uri, AudioItem.TrackType trackType, String folder, int type) {
        received.clear();
        // The item has title "Rain" and the given type. The uri is a URL or an asset name
        // depending on that type.
        AudioItem item = new AudioItem(uri, "Rain", null, null, null, null, trackType);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(NAME + "AUDIO_ITEM", item)
                .putExtra(NAME + "AUDIO_FOLDER", folder)
                .putExtra(NAME + "RINGTONE_TYPE", type));
        system.run();
        // Returns a copy so a later send clearing the list does not change a result already
        // returned.
        return new ArrayList<>(received);
    }

    @Test
    public void setsAUrlTrackAsNotificationSound() throws IOException {
        byte[] sound = "RIFF not really a wav".getBytes(StandardCharsets.US_ASCII);
        // Port 0 lets the system choose a free port on the loopback address. The URL below reads
        // back the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/rain.wav", exchange -> {
            // The declared length equals the body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, sound.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(sound);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/rain.wav";
        try {
            assertEquals(Collections.singletonList(NAME + "RINGTONE_SET"),
                    send(url, AudioItem.TrackType.URL, "Audio336988", RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopped in finally so the server is released even when the assertion fails.
            server.stop(0);
        }
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        // The default URI carries the id the provider returned on insert, so this query reaches
        // that row by id.
        try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            String data = row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA));
            // The file is named after the URL's last path segment, "rain.wav", inside the public
            // notifications directory.
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                    "rain.wav").getPath(), data);
            assertArrayEquals(sound, Files.readAllBytes(new File(data).toPath()));
            // The service stores a Boolean, and the provider's query turns it into 1, so getInt
            // can read it.
            assertEquals(1, row.getInt(row.getColumnIndex("is_notification")));
        }
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() {
        // This send's outcome is not checked. It only sets up whatever default the missing-asset
        // send must leave alone.
        send("rain.wav", AudioItem.TrackType.ASSET, "Audio336988", RingtoneManager.TYPE_RINGTONE);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);

        assertEquals(Collections.singletonList(NAME + "ERROR"),
                send("missing.wav", AudioItem.TrackType.ASSET, "Audio336988", RingtoneManager.TYPE_RINGTONE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Stands in for the device's media provider: rows kept in memory, typed by their MIME_TYPE,
     * read by id, and deleted by the one selection the service uses (DATA = ?).
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Keyed by the id handed out on insert. LinkedHashMap keeps rows in insertion order.
         */
        private final Map<Long, ContentValues> rows = new LinkedHashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids follow the current row count: the first insert gets 1, and a second gets 2.
            long id = rows.size() + 1;
            // Stores a copy, so later changes to the caller's ContentValues do not alter the row.
            rows.put(id, new ContentValues(values));
            // Appends the id to the given URI, so query and getType can recover it with parseId.
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            int before = rows.size();
            // Ignores the selection text and matches selectionArgs[0] against each row's DATA.
            // Returns the number removed: from three rows with one match, 1.
            rows.values().removeIf(row -> selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA)));
            return before - rows.size();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // Projection, selection and sort order are ignored. The row's own keys become the
            // columns.
            ContentValues row = rows.get(ContentUris.parseId(uri));
            List<String> columns = new ArrayList<>(row.keySet());
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : columns) {
                Object value = row.get(column);
                // Booleans become 1 or 0 so getInt works on them, as the notification flag check
                // needs.
                builder.add(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            // Returns null for an unknown id, otherwise the MIME type stored with the row.
            return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Changes nothing and reports zero rows updated.
            return 0;
        }
    }
}
