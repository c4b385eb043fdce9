/*
 * Runs one set of checks against each of the five screen-specific playlist managers. Each manager
 * is addressed by its service class, and its current playlist is reached through the static setter
 * and getter passed in as parameters. Every test first places a fresh, unexpanded playlist in the
 * manager. It then sends action intents built from the screen number, runs the system and reads
 * back the broadcasts the manager sent, comparing only the last dot-separated word of each action.
 * EXPAND writes Audio<screen>_playlist.json to app-private storage, and the later SAVE, LOAD and
 * CANCEL intents all work on that one file and on the shared current playlist.
 */
package com.calmenix.clearmind.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The five playlist managers, driven with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for every extra key. It names no screen, unlike the action prefix built in intent(),
     * so extras and actions cannot share one constant.
     */
    private static final String EXTRA = "com.calmenix.clearmind.nature.PlaylistManager.extra.";
    /**
     * Maximum file age sent with LOAD, in milliseconds: 24 × 60 × 60 × 1000. The staleness check
     * backdates the file by twice this.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * The name pattern labels each run with its screen number, so a failure shows which manager
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row holds the screen number, the manager's service class, and its static setter and
        // getter. The casts give the method references a target type, so they can sit in an Object
        // array.
        return Arrays.asList(new Object[][]{
                {"336988", Audio336988_PlaylistManager.class,
                        (Consumer<Playlist>) Audio336988_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio336988_PlaylistManager::getCurrentPlaylist},
                {"336991", Audio336991_PlaylistManager.class,
                        (Consumer<Playlist>) Audio336991_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio336991_PlaylistManager::getCurrentPlaylist},
                {"336993", Audio336993_PlaylistManager.class,
                        (Consumer<Playlist>) Audio336993_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio336993_PlaylistManager::getCurrentPlaylist},
                {"336995", Audio336995_PlaylistManager.class,
                        (Consumer<Playlist>) Audio336995_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio336995_PlaylistManager::getCurrentPlaylist},
                {"337386", Audio337386_PlaylistManager.class,
                        (Consumer<Playlist>) Audio337386_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio337386_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final String screen;
    private final Class<?> manager;
    private final Consumer<Playlist> setCurrentPlaylist;
    private final Supplier<Playlist> getCurrentPlaylist;
    /**
     * The same application instance is the context the managers run in, so files and broadcasts
     * seen here are theirs.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * For example, screen 336988 gives "Audio336988_playlist.json". EXPAND, SAVE and LOAD all name
     * this one file.
     */
    private final String filename;
    /**
     * Not final because cancelWhileQueued swaps in a SystemPart built for a single manager.
     */
    private SystemPart system;

    public PlaylistManagerTest(String screen, Class<?> manager, Consumer<Playlist> setCurrentPlaylist,
                               Supplier<Playlist> getCurrentPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.setCurrentPlaylist = setCurrentPlaylist;
        this.getCurrentPlaylist = getCurrentPlaylist;
        this.filename = "Audio" + screen + "_playlist.json";
    }

    @Before
    public void setUp() {
        system = new SystemPart();
        // Every test starts from the unexpanded list. The save-failure test overrides this with
        // null.
        setCurrentPlaylist.accept(skeleton());
    }

    /** The empty list that a screen hands to its manager before it asks for an expansion. */
    private Playlist skeleton() {
        Playlist.Builder builder = new Playlist.Builder(app);
        // The manager's PLAYLIST_ID broadcast extra is later compared against the id of the list
        // this builder produces.
        builder.playlistId = "Audio" + screen + "/playlist_813847_584538_" + screen;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = "com.calmenix.clearmind.nature.Audio" + screen;
        return builder.build();
    }

    private Intent intent(String action) {
        // Data is null and the component is explicit, so startService reaches this screen's
        // manager class. For screen 336988 the action ends in
        // "Audio336988.PlaylistManager.action.EXPAND".
        return new Intent("com.calmenix.clearmind.nature.Audio" + screen + ".PlaylistManager.action." + action,
                null, app, manager);
    }

    private Intent expandIntent() {
        // SAVE_AFTER_EXPANDING is true, which is why the expansion check expects PLAYLIST_SAVED
        // right after PLAYLIST_EXPANDED, with no separate SAVE.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array("files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String kind) {
        // Looks up resources by name, for example "Audio336988_track_titles". getIdentifier
        // returns 0 when no such array exists.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", app.getPackageName());
    }

    /** Sends the intents as startService would and lets the manager work; returns its broadcasts. */
    private List<Intent> send(Intent... intents) {
        // Clearing first means the returned list holds only broadcasts caused by this call.
        shadowOf(app).clearBroadcastIntents();
        // All intents are started before the system runs, so they reach the manager in the order
        // given.
        for (Intent intent : intents) {
            app.startService(intent);
        }
        system.run();
        return shadowOf(app).getBroadcastIntents();
    }

    private static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps only the part after the last dot, so "…broadcast.PLAYLIST_SAVED" becomes
            // "PLAYLIST_SAVED".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private static String status(List<Intent> broadcasts, int index) {
        // Reads the STATUS extra of the broadcast at the given position. The failure checks always
        // use the first one.
        return broadcasts.get(index).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandSavesAndLoadBringsBackTheSameList() {
        List<Intent> broadcasts = send(expandIntent());

        // Order matters: the expansion broadcast comes before the save it triggers.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions(broadcasts));
        Playlist expanded = getCurrentPlaylist.get();
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        assertEquals(titles.length, expanded.size());
        // Relies on the screen's arrays having at least four entries: item 0 is an asset and item
        // 3 has a live-stream type.
        assertEquals(titles[1], expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertTrue(expanded.getItem(3).trackType.isLiveStream());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        assertEquals("Audio" + screen, expanded.folder);
        // The file lands in the app's private files directory, which is where LOAD later looks.
        assertTrue(app.getFileStreamPath(filename).exists());

        // Index and player state are changed only after the first save, so the following SAVE/LOAD
        // round trip is what must carry them.
        expanded.setCurrentIndex(2);
        expanded.playerState = AudioService.PlaybackState.Paused;
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), actions(send(intent("SAVE").putExtra(EXTRA + "FILENAME", filename))));
        // The file was written moments ago, so a one-day limit is far from making it stale.
        broadcasts = send(intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), actions(broadcasts));
        Playlist loaded = getCurrentPlaylist.get();
        // LOAD installs a new Playlist object instead of refreshing the expanded one in place;
        // isSamePlaylist and the per-item loop then show its contents match.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded));
        for (int i = 0; i < expanded.size(); i++) {
            assertEquals(expanded.getItem(i).uri, loaded.getItem(i).uri);
            assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            assertEquals(expanded.getItem(i).trackType, loaded.getItem(i).trackType);
        }
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals("Audio" + screen, loaded.folder);
    }

    @Test
    public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws IOException {
        // The file has not been written yet in this test, so LOAD reports NOT_FOUND.
        List<Intent> broadcasts = send(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("NOT_FOUND", status(broadcasts, 0));

        send(expandIntent());
        File file = app.getFileStreamPath(filename);
        // Backdating by two days puts the file past the one-day limit below. setLastModified
        // returns false if it could not change the time, hence the assert.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * ONE_DAY));
        broadcasts = send(intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("STALE", status(broadcasts, 0));

        // Overwrites the valid playlist with text that is not a playlist. This LOAD sends no age
        // limit, so only the parse can fail.
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        broadcasts = send(intent("LOAD").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), actions(broadcasts));
        assertEquals("ERROR_LOADING", status(broadcasts, 0));

        // An empty filename yields the generic ERROR action instead of PLAYLIST_NOT_LOADED, though
        // with the same ERROR_LOADING status.
        broadcasts = send(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals("ERROR_LOADING", status(broadcasts, 0));
    }

    @Test
    public void saveWithoutListFailsAndCancelStopsLoadAndExpand() {
        // With no current playlist, SAVE must fail with ERROR_SAVING and write no file.
        setCurrentPlaylist.accept(null);
        List<Intent> broadcasts = send(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        assertEquals(Arrays.asList("ERROR"), actions(broadcasts));
        assertEquals("ERROR_SAVING", status(broadcasts, 0));
        assertFalse(app.getFileStreamPath(filename).exists());

        // The list is restored because the cancel checks need a list to load into and expand.
        setCurrentPlaylist.accept(skeleton());
        assertEquals("CANCELLED_LOADING", status(cancelWhileQueued(
                intent("LOAD").putExtra(EXTRA + "FILENAME", filename)), 0));
        assertEquals("CANCELLED_EXPANDING", status(cancelWhileQueued(expandIntent()), 0));
    }

    /** Queues work on a fresh manager whose worker waits, cancels it, then lets the worker run. */
    private List<Intent> cancelWhileQueued(Intent work) {
        // A fresh SystemPart built for this one manager, so its worker can be paused before any
        // work arrives.
        system = new SystemPart(manager);
        Looper worker = SystemPart.workerLooper(system.service(manager.asSubclass(Service.class)));
        // Pausing the worker keeps the queued work from running, so CANCEL is delivered while the
        // work is still pending.
        shadowOf(worker).pause();
        shadowOf(app).clearBroadcastIntents();
        system.startCommand(work);
        system.startCommand(intent("CANCEL"));
        // Once unpaused, the queued work runs after the cancel and reports CANCELLED_LOADING or
        // CANCELLED_EXPANDING as its first broadcast.
        shadowOf(worker).unPause();
        SystemPart.idleLoopers();
        return shadowOf(app).getBroadcastIntents();
    }
}
