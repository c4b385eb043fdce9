/*
 * An IntentService that loads, expands and saves a Playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome as a broadcast. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it if it is older than a maximum age, and keeps an accepted
 * result in the static currentPlaylist. EXPAND builds a fuller playlist from four string-array
 * resources, replaces currentPlaylist with it and can then save it, while SAVE writes
 * currentPlaylist to a named file. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so other components can poll it through readStatus and the is-helpers.
 * CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader or
 * expander and stops the service.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio336993_PlaylistManager extends IntentService {

    // Intent Actions
    private static final String OUR_PACKAGE_NAME = 
        "com.calmenix.clearmind.nature.Audio336993.PlaylistManager";    
    /**
     * Needs a non-empty EXTRA_FILENAME and may carry EXTRA_MAX_AGE_MILLISECS; a missing or empty
     * filename ends at once in ERROR_LOADING.
     */
    private static final String ACTION_LOAD = 
        OUR_PACKAGE_NAME + ".action.LOAD";
    /**
     * Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; the four
     * resource-id extras name the string arrays that are expanded.
     */
    private static final String ACTION_EXPAND = 
        OUR_PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = 
        OUR_PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL =
        OUR_PACKAGE_NAME + ".action.CANCEL";
    
    // Broadcast events
    private static final String EVENT_PLAYLIST_LOADED =
        OUR_PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS to say why: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private static final String EVENT_PLAYLIST_NOT_LOADED =
        OUR_PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED =
        OUR_PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED =
        OUR_PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS, plus the filename or playlist id when the failing branch has
     * one.
     */
    private static final String EVENT_ERROR =
        OUR_PACKAGE_NAME + ".broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_FILENAME =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = 
        "com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
        "com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS";
    
    // Expand extras
    private static final String EXTRA_FILES_RES_ID =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Load extras
    private static final String EXTRA_MAX_AGE_MILLISECS =
        "com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS";
         
    // Worker objects
    private volatile Playlist.PlaylistLoader store;
    /**
     * Kept in a field, like store, so onStartCommand and onDestroy can cancel it from the main
     * thread while the worker thread is running it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Written on the main thread and read on the worker thread, hence volatile; nothing in this
     * class sets it back to false, so it holds for the rest of this instance's life.
     */
    private volatile boolean cancelled; // cancelled as soon as possible
    /**
     * Static so it survives between the separate LOAD, EXPAND and SAVE intents and can be read
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Mirrors the value written to shared preferences by setStatus; onDestroy and broadcastError
     * read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREF_STATUS = "STATUS";
    private static final String PREFS = OUR_PACKAGE_NAME;
    
    public Audio336993_PlaylistManager() {
        // Name given to the worker thread that runs onHandleIntent.
        super("Audio336993_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a job already running; handled in onHandleIntent it would wait behind that
            // job.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    // Marks the loader cancelled so the isCancelled checks in loadPlaylist and in
                    // the LOAD branch discard its result.
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancel for any work still running
                // or pending.
                stopSelf();
            }
        }
        
        // The intent is still queued as usual; the CANCEL branch of onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);        
    }
    
    @Override
    public void onDestroy() {
        
        // Stop unfinished work unless a save is in progress
        if (status != PlaylistStatus.SAVING && 
                store != null) {
            // While SAVING, store is the loader built by savePlaylist, so a save is left to
            // finish; the expander below is cancelled whatever the status.
            if (store.isRunning() || store.isPending()) {
                store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {               
                setStatus(PlaylistStatus.LOADING);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        DateUtils.DAY_IN_MILLIS);
                
                Playlist playlist = null;
                // A null filename fails here too, and the error broadcast then has no filename
                // extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Any of the three cancellation sources discards the result, even a successful
                // load, and leads to CANCELLED_LOADING below.
                if (!cancelled && (store == null || !store.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    // Loaded successfully or failed to load
                    if (playlist != null) {
                        // Broadcast loaded successfully
                        if (playlist != null) {
                            final Intent intent2 = new Intent();
                            intent2.setAction(EVENT_PLAYLIST_LOADED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces currentPlaylist; a
                            // failed one leaves the previous playlist in place.
                            currentPlaylist = playlist;
                            intent2.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intent2);
                            return;
                        }
                    } else {
                        // Load failed
                        final Intent intent2 = new Intent();
                        intent2.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intent2);
                    }    
                    return;                    
                }
                
                // Reached only on cancellation, because both outcomes above return.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each missing id defaults to 0 and is passed unchecked to getStringArray, so
                // callers must supply all four.
                final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int resDescriptionsId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int resTrackTypesId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);              
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean saveAfterExpanding;
                // A missing filename is null, not "", so it passes this test; savePlaylist then
                // rejects the null name and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    saveAfterExpanding = false;
                }
                
                Playlist expanded = null;
                // The flag is checked only before expansion starts; a cancel during expand reaches
                // the expander through its cancel method instead.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // A new expander per request, published in the field before expand runs so
                        // a concurrent cancel can reach it.
                        expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(resFilesId);
                            final String[] titles = res.getStringArray(resTitlesId);
                            final String[] descriptions = res.getStringArray(
                                    resDescriptionsId);
                            final String[] trackTypes = res.getStringArray(
                                    resTrackTypesId);
                            // Copies the load, shuffle and repeat modes and the owner so the
                            // expanded playlist keeps the settings of the loaded one.
                            expander.loadMode = playlist.loadMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.ownerClassName = playlist.ownerClassName;
                            expanded = expander.expand(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
                
                // Cancellation wins over the result, so a playlist finished after a cancel is
                // dropped and currentPlaylist is left unchanged.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // broadcast that playlist was expanded
                    if (expanded != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction(EVENT_PLAYLIST_EXPANDED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // A later SAVE without EXPAND therefore writes the expanded playlist.
                        currentPlaylist = expanded;
                        intent2.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        sendBroadcast(intent2);
                    }
                    if (saveAfterExpanding) {
                        // Status then moves from EXPANDED through SAVING to SAVED or ERROR_SAVING,
                        // with a second broadcast for the save.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            
            } else if (ACTION_CANCEL.equals(action)) {
                // Currently this is handled by onStartCommand() and stopSelf() 
                // gets called.
            }
        }
    }
    
    /**
     * Sends PLAYLIST_SAVED on success; a null playlist, a null or empty filename or an IOException
     * all fall through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a LOAD, so onDestroy's check during SAVING sees this
            // save loader.
            store =  new Playlist.PlaylistLoader(playlist);
            
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent intent2 = new Intent();
                intent2.setAction(EVENT_PLAYLIST_SAVED);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent2);
                return;
                
            } catch (IOException e) {
                // After the trace, control falls through to the ERROR_SAVING lines below.
                e.printStackTrace();
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
 
    /**
     * Returns a playlist only when the file loads and is fresh, with status FRESH; otherwise it
     * sets STALE, NOT_FOUND or ERROR_LOADING and returns null. A cancelled load returns null
     * without changing the status, and the caller then sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, 
            final long maxAgeMillies) {
        
        store = new Playlist.PlaylistLoader();
        if (store == null) {
            return null;
        }
        try {
            // Taken before the load, so age is measured from when the read began, not from when it
            // finished.
            final long loadTimeMillis = System.currentTimeMillis();
            store.load(this, filename);
            if (store.isCancelled()) {
                return null;
            }

            // Check age of data in cache vs max age 
            if (!store.isFailed()) {
                // store.lastModified is compared as epoch milliseconds, the same scale as
                // currentTimeMillis.
                final long age = loadTimeMillis - store.lastModified;
                // With the one-day default of 86,400,000 ms and a file modified 30 hours earlier,
                // age is 108,000,000, which exceeds maxAge, so the file is STALE. A negative age,
                // a modification time in the future, also counts as stale, and a maxAge of zero or
                // less turns the check off.
                if (maxAgeMillies > 0 && (age < 0 || age > maxAgeMillies)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // Get playlist.
                Playlist playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
    
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return null;
    }
    
    /**
     * commit() writes synchronously, which is acceptable on the worker thread, and readers see the
     * value as soon as it returns.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set first, so this instance sees the new status even if the preferences
        // cannot be written.
        this.status = status;
        // Save status in shared preferences
        final SharedPreferences prefs = this.getSharedPreferences(PREFS, MODE_PRIVATE); 
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREF_STATUS, status.name());
                edit.commit();
            }            
        }                
    }
    
    /**
     * Reads the status field, so callers call setStatus first to report the right reason.
     */
    private void broadcastError(final String filename, 
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * Not synchronized and the field is not volatile; the worker thread writes it, so another
     * thread may see an older value.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Returns UNKNOWN if no status has ever been written. valueOf throws for a name that is not a
     * PlaylistStatus constant; setStatus only ever stores constant names.
     */
    static PlaylistStatus readStatus(
            final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String statusName = prefs.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name());
            // Only names written by setStatus reach this point, and each is a PlaylistStatus
            // constant name.
            status = PlaylistStatus.valueOf(statusName);
        }
        
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Also true during EXPANDING, so callers treat expansion as part of loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // Also true during EXPANDING, since an expansion can end in a save.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
}
