package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service used to load, expand and save playlists in the background.
 */
public class Audio337386_PlaylistManager extends IntentService {

    // Action keys.
    private static final String ACTION_LOAD_PLAYLIST =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.CANCEL";

    // Broadcast action keys.
    private static final String BROADCAST_ERROR =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Intent Extra keys.
    private static final String EXTRA_FILES =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISEC =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID";


    // Shared preferences keys.
    private static final String SHARED_PREFERENCES_FILE =
            "com.calmenix.clearmind.nature.Audio337386.PlaylistManager";
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * Static, so the playlist is shared by all instances of this service and remains after the
     * service stops.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService handles intents one at a time on a single worker thread with this name. Load,
     * expand and save therefore never overlap within one instance.
     */
    public Audio337386_PlaylistManager() {
        super("Audio337386_PlaylistManager");
    }

    /**
     * Loads a {@link Playlist} from persistent storage.
     *
     * @param filename {@link String} name of the file that we should attempt to
     *                 load from.
     * @param maxAge_millisec Maximum allowed age of the stored playlist; values
     *                 of zero or less disable the age check.
     *
     * @return The loaded playlist, or null if it could not be loaded or is stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge_millisec) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load() so that slow reads do not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.isFailed()) {
                    return null;
                }
                long age_millisec = now - loader.lastModified;
                if (maxAge_millisec > 0) {
                    // A negative age means the stored timestamp is in the future, which is also
                    // treated as stale. Example: a file written 25 hours ago is 90,000,000 ms old,
                    // which exceeds the 86,400,000 ms default and gives STALE.
                    if (age_millisec < 0 || age_millisec > maxAge_millisec) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                // FRESH is set only after toPlaylist succeeds. On every null return the status
                // says why: STALE, NOT_FOUND or ERROR_LOADING.
                Playlist playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Get the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist to set as current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the shared playlist status value.
     *
     * @param context An interface to global information about an application environment.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This reads the persisted value, not an instance field, so callers need no reference to
        // the service. The value is the last one written by any instance and survives process
        // restarts.
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SHARED_PREFERENCES_STATUS)) {
                // Returns UNKNOWN when the key is absent. A stored name that matches no
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Saves a {@link Playlist} to persistent storage on the service thread.
     *
     * @param playlist The {@link Playlist} to save.
     * @param filename {@link String} name of the file that the playlist should
     *                 be written to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced, which keeps onDestroy from
            // cancelling the write.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null or empty playlist or filename, or after an IOException from write.
        // The broadcast carries the filename, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the playlist status to the specified value.
     *
     * @param status The status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first because broadcastError reads it to fill EXTRA_STATUS.
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(
                SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                // commit() writes synchronously, so once this returns, the static readers in other
                // components see the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error status update for either the filename or the playlist Id.
     *
     * @param filename The filename (for loading and saving) associated with the
     *                 playlist that has reached an error state.
     * @param playlistId The playlist Id (for expanding) associated with the
     *                 playlist that has reached an error state.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status set just before this call, so every caller sets an error status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Returns true if the playlist status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save reuses the loader field, so skipping cancellation while SAVING keeps an
        // in-progress write from being marked cancelled. Expanding is cancelled regardless of
        // status.
        if (status != PlaylistStatus.SAVING) {
            // Cancel loading.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        // Cancel expanding.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the age limit defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms (one
            // day). A caller passing 0 or a negative value disables the age check in loadPlaylist.
            long maxAge_millisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge_millisec);
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is whatever loadPlaylist left, so receivers can
                        // tell a stale file from a missing or unreadable one.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            Resources resources = null;
            // The id is captured before expanding so that cancel and error broadcasts name the
            // playlist that was being expanded.
            Playlist originalPlaylist = currentPlaylist;
            String currentPlaylistId = null;
            if (originalPlaylist != null) {
                currentPlaylistId = originalPlaylist.id;
                // These extras are resource ids of string arrays. A missing extra gives 0, and
                // getStringArray(0) throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename keeps the requested flag,
                // and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    // Expand the playlist in the background.
                    if (originalPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.loadMode = originalPlaylist.loadMode;
                                expander.shuffleMode = originalPlaylist.shuffleMode;
                                expander.repeatMode = originalPlaylist.repeatMode;
                                expander.ownerClassName = originalPlaylist.ownerClassName;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // If we've been cancelled during the expand, set a cancelled
                // status and send a broadcast, then exit.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only on success. It is shared by all
                        // instances and outlives this service.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The status goes from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, so EXPANDED is only briefly visible.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                return;
            }
            // Reached when there was no current playlist to expand, so there is no id to report.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // savePlaylist sets SAVING again. Setting it here also covers the early status check
            // made by readers.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These actions will take place on the main thread and can influence
        // the operation of other actions running on the service thread.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before the cancel intent is queued, so a load or expand
                // already running on the worker sees the flag. Nothing shown resets it, so later
                // requests to this same instance also end as cancelled.
                cancelled = true;

                // Cancel loading.
                if (loader != null) {
                    // Marking the loader CANCELLED is what makes loadPlaylist return null once
                    // load() finishes.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() leads to onDestroy, which cancels anything still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
