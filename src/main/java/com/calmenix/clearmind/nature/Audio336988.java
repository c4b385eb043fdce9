/*
 * Shows one playlist of audio tracks in a RecyclerView above play, pause, previous, next, shuffle
 * and repeat controls, and drives a bound AudioService with start intents while mirroring its
 * state from the broadcasts it sends back. The list is built from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio336988_PlaylistManager, which returns it through
 * a static slot plus a broadcast; syncServicePlaylist then hands it to the player. onStart binds
 * the player and cache services and registers receivers, and onStop undoes both, so service calls
 * check for null. Modes persist in a named preferences file, and a long-press menu sets sounds,
 * shares, or shows track info.
 */
package com.calmenix.clearmind.nature;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio336988 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
    /**
     * Platform line separator that setTrackInfo uses to join the dialog title with the song title
     * and to stack the five lines of the server block.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog cycle:
     * GET_TRACK_INFO_DIALOG is the indeterminate wait shown while a task fetches details, and
     * showTrackInfo swaps it for TRACK_INFO_DIALOG once a result arrives.
     */
    static final int TRACK_INFO_DIALOG      = 2;
    static final int GET_TRACK_INFO_DIALOG  = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult resumes the pending ringtone request only for this code. Runtime permission
     * requests use the separate codes 1 to 3 instead.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * getActivityTypeForAnalytics returns this base unchanged, and getEventAction lowercases it
     * into an event name.
     */
    private static final String EVENT_ACTION_BASE           = "Audio";
    private static final int    EVENT_ACTION_TITLE_ID       = R.string.Audio336988_activity_title;

    /**
     * File that holds "REPEAT_MODE" and "PLAYLIST_MODE". List position and player state go to the
     * separate `getPreferences(MODE_PRIVATE)` store.
     */
    private static final String PREFS_NAME = "com.calmenix.clearmind.nature.AudioActivity";

    /**
     * Builds the event name by lowercasing the base and adding a suffix, so "Audio" gives
     * "audio_event".
     */
    private static String getEventAction() {
        return EVENT_ACTION_BASE.toLowerCase() + "_event";
    }

    /**
     * Playlist file name passed as an extra on every LOAD, SAVE and EXPAND intent sent to the
     * playlist manager.
     */
    protected static final String FILENAME      = "Audio336988_playlist.json";
    /**
     * Playlist id given to both the playlist built from resources in onCreate and the shell built
     * in expandPlaylist, so both paths produce lists carrying the same id.
     */
    protected static final String BASE_KEY = "Audio336988/playlist_813847_584538_336988";

    /**
     * File name the cache service is asked for as soon as it connects.
     */
    private static final String CACHE_FILENAME = "Audio336988_cache.dat";

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one checker for isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Resource id of the app name; -1 means not yet resolved. onCreate resolves it once, and the
     * share paths use it for fallback text when no track can be described.
     */
    int appNameId = -1;

    /**
     * Together with pendingTrackIndex, holds a set-as-sound request while the write-settings
     * screen or a permission dialog is open. Values 1, 2 and 3 mean ringtone, notification and
     * alarm, and -1 in either field means no request is pending. Every exit path resets both to
     * -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set by onServiceConnected and dropped only in onDestroy, so it can stay non-null after
     * onStop has unbound; callers still check it for null because it stays null until the first
     * connection.
     */
    private AudioService audioService;
    private Playlist playlist;

    /**
     * One Toast reused by showToast, so quick mode toggles replace the shown text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Set by onRetainCustomNonConfigurationInstance just before a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Both colours start as the same ARGB value; applyThemeColors replaces them with theme
     * colours. defaultColor marks active controls, tintColor marks inactive shuffle and repeat
     * indicators.
     */
    private int defaultColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private int controlsColor;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCache pendingTask;

    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested marks a bindService call already made, so onStart and playTrackAt do not bind
     * the player twice; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * True when the track arrays must be expanded by the playlist manager rather than built
     * directly; saved in the instance state and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player connection starts track 0; onCreate sets it false.
     */
    private boolean refreshPending;
    private boolean cacheServiceBound;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Feature switches for the long-press menu entries and the share action bar item.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Records that a refresh animation should start once the menu item exists, because an expand
     * can begin before onCreateOptionsMenu has run. It is saved in the instance state so a
     * rotation keeps the pending animation.
     */
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    /**
     * Cancelled and dropped in onStop.
     */
    private TrackCacheTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar; 

    private AudioCacheService cacheService;

    /**
     * Created while the activity is being constructed on the main thread, so runnables posted by
     * showTrackInfo and onPrepareDialog run on that thread and may touch dialogs.
     */
    private final Handler handler = new Handler();

    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Blink phase, flipped on each blinker tick; true means the next tick shows the time.
     */
    private boolean showStatusBlink = false;
    private TextView totalTimeView;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Each tick flips the current-time text between visible and invisible, so a paused track's
     * time flashes. It does nothing until setCurrentTime has found the view.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(showStatusBlink ? View.VISIBLE : View.INVISIBLE);
                showStatusBlink = !showStatusBlink;
            }
        }
    });

    /**
     * Track-info dialog state. onSaveInstanceState writes these fields and onCreate reads them
     * back, so an open info dialog, its scroll offset and its text survive a rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means the wait dialog is up. It is saved as a
     * Parcelable so a rotation restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write from a background callback is seen by the main thread.
     * isDifferentFromLastBad compares stream URLs against it to skip querying the server again.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle; saved in the instance state and compared with the no-track
     * text to decide when a title should be cleared.
     */
    private String statusText;
    private View trackInfoView;

    /**
     * Screen rotation read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds a share line. For title "T" with artist "R" and year "Y" and no album, it gives "T
     * (R, Y)". A shareable URL is appended after a space. An empty title gives the URI alone, with
     * no extras and no second copy of the URL. The result is wrapped in the `listening_to` string;
     * it is empty when there is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String desc = "";

        // A one-pass loop, so each break jumps straight to the final wrapping step.
        do {
            if (item == null) {
                break;
            }

            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
                break;
            }

            desc = title;

            String album = item.album;
            String artist = item.artist;
            String date = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);

            if (hasAlbum || hasArtist || hasDate) {
                desc += " (";
                // With every part present, title "T", album "A", artist "R" and year "Y" give "T
                // (A, R, Y)". Without an album, the artist leads, as in "T (R, Y)".
                if (hasAlbum) {
                    desc += album;
                    if (hasArtist) {
                        desc += ", " + artist;
                    }
                    if (hasDate) {
                        desc += ", " + date;
                    }
                } else {
                    if (hasArtist) {
                        desc += artist;
                        if (hasDate) {
                            desc += ", " + date;
                        }
                    } else if (hasDate) {
                        desc += date;
                    }
                }
                desc += ")";
            }

            // Appended even when no extras were added, so "T" with a shareable URL "u" gives "T
            // u".
            if (item.hasShareableUrl()) {
                if (desc.length() > 0) {
                    desc += " ";
                }
                desc += item.uri;
            }

        } while (false);

        // The description is passed as the argument of the listening_to string resource; an empty
        // description stays empty so callers can supply their own fallback.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the running service, which is read once here and
            // kept until onDestroy.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused service resumes the time blinking that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases: a service with no list gets this screen's list and waits at index 0
            // without autoplay; a service already on the same playlist is adopted, so this screen
            // and the service share one object with one current index; a service on another list
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Rows are rebound to the adopted object so their playing marks follow the
                        // service's index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }

                // A refresh that arrived before the service connected starts track 0 now.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Modes are read from preferences, so the indicators show the saved choice whatever
            // list the service holds.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service is kept until a disconnect and asked for its cache file right
            // away.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            
            cacheService.requestFile(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Clears the pending cache work along with the flag.
            pendingTask = null;
        }
    };

    /**
     * Moves the seek bar and time text once, then reposts itself every 1000 ms while the service
     * is playing. When playback stops it stops reposting, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int cp = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the time reads "0:00".
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        setCurrentTime(TimeFormatter.format(cp));
                    } else {
                        seekBar.setProgress(cp);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor to index, then asks the service to play that track. The service is
     * started as well as bound, so playback keeps running after onStop unbinds. Without a
     * connected service only the local cursor moves.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The cursor has already moved when the adapter has no item at this index, but nothing is
        // sent to the service.
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The TRACK_INDEX extra tells the service which row to play, since startIndex is reset
            // to 0 above.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes the next updateSeekBar take the title from the
            // service.
            titleView = null;
            // Binds only when not yet connected; otherwise the seek bar is refreshed now and
            // onServiceConnected does it later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Group ids name the action and item ids carry the row position, so onContextItemSelected can
     * act on the row without other state. The info entry appears only when the row has an item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position put there by onCreateItemContextMenu; -1 goes straight
        // to the superclass.
        final int track = menuItem.getItemId();
        if (track != -1) {
            boolean event = false;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 need write-settings access first and then storage permission; each
                // pass records the sound type and row so the chain can resume after the system
                // screen or permission dialog returns.
                case 1 : // ringtone
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, track);
                        } else {
                            requestWriteSettingsPermission(1, track);
                        }
                    }
                    break;
                case 2 : // notification sound
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, track);
                        } else {
                            requestWriteSettingsPermission(2, track);
                        }
                    }
                    break;
                case 3 : // alarm sound
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, track);
                        } else {
                            requestWriteSettingsPermission(3, track);
                        }
                    }
                    break;
                case 4 : // share
                    if (canShare) {
                        String describedItem = null;

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(track);
                            if (item != null) {
                                // An item with neither title nor URI describes as empty, so the
                                // app name is shared instead.
                                describedItem = describeItem(item);
                                if (describedItem.length() == 0) {
                                    String activityTitle = AppNames.getAppName(this, appNameId);
                                    describedItem = getString(R.string.listening_to, activityTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, describedItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6 : // track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            // Stores the item and shows the wait dialog; onPrepareDialog then
                            // picks the lookup task for that item.
                            trackItem.trackType.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Downloads through the bound cache service when there is one, otherwise by
                // starting it with a DOWNLOAD intent whose AUTOPLAY extra is true. Live streams
                // and items that are not downloadable are skipped.
                case 11 : // download and play
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable()) {
                            boolean isLiveStream = item.trackType.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true);
                                } else {
                                    Intent intent = new Intent(
                                            "com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                event = true;
                            }
                        }
                    }
                    break;
                // Same as the case above with autoplay off; it returns at once instead of reaching
                // the analytics step.
                case 12 : // download only
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null && item.isDownloadable()) {
                            boolean isLiveStream = item.trackType.isLiveStream();
                            if (!isLiveStream) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, false);
                                    return true;
                                }
                                Intent intent = new Intent(
                                        "com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", item.uri);
                                intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; without one it falls through and still reports the
                // item handled.
                case 13 : // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                            return true;
                        }
                    }
                    break;
                case 14 : // play
                // 14 and 15 both play the row and count as an analytics event.
                case 15 :
                    event = true;
                    playTrackAt(track);
                    break;
                // Pause and stop act only when the row is the service's current track on this same
                // playlist; any other row is ignored.
                case 16 : // pause
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) &&
                            playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17 : // stop
                    if (audioService != null && playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) &&
                            playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                // The service's current track is also rewound with seekTo(0); for other rows only
                // the stored progress in the cache service is reset. Rows are redrawn so their
                // progress indicators update.
                case 18 : // reset position
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        Playlist currentPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(track), 0);
                            }
                            changed = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackUri(track), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // With no bound cache service, the delete is sent as a DELETE intent that starts
                // the service.
                case 19 : // delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(track);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(item.uri);
                                return true;
                            }
                            Intent intent = new Intent(
                                    "com.calmenix.clearmind.nature.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", item.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                default :
                    return super.onContextItemSelected(menuItem);
            }

            // Only play and download-and-play set this flag and reach the analytics getters.
            if (event) {
                getEventAction();
                getActivityTitleForAnalytics();
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Runs off the main thread and reconciles the cache service's records with files on disk and
     * with what the player is doing. It returns whether any record changed, and onPostExecute
     * redraws the list only then. The activity field must be set before execute, since every step
     * reads through it.
     */
    final class TrackCacheTask extends AsyncTask<Object, Void, Object> {
        Audio336988 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.verifyCachedFiles();
                boolean queueEnabled = CacheSettings.autoDownloadQueued();

                // With a player, record status is reconciled as well as the downloaded flag;
                // without one, only the downloaded flag is checked.
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist = activity.audioService.getPlaylist();
                    boolean isPlayingThisPlaylist =
                        activity.playlist.isSamePlaylist(audioServicePlaylist);

                    AudioItem currentItem = null;
                    if (isPlayingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is playing another list, an empty placeholder stands in
                        // for the current item. `isSameTrack()` then fails for every row, and the
                        // `isPlayingThisPlaylist` guard below keeps rows from being marked as
                        // playing.
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            boolean hasCacheItem = activity.cacheService.contains(key);
                            if (hasCacheItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A record flagged as cached loses the flag when caching is
                                // disabled or when its file at `getFilePath(key)` no longer
                                // exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheStatus cacheState = cacheItem.status;
                                // With auto download on, queued records start downloading; live
                                // streams and non-downloadable items stay queued.
                                if (queueEnabled && cacheState == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // current track of the list being played is reset to STOPPED.
                                    if (cacheState == CacheItem.CacheStatus.PLAYING ||
                                        cacheState == CacheItem.CacheStatus.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentItem) {
                                            activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged otherwise.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean hasCacheItem = activity.cacheService.contains(key);
                            if (hasCacheItem) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(key))) {
                                    activity.cacheService.setDownloaded(key, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so AsyncTask can carry it; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A task cancelled by onStop leaves the adapter untouched.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Mirrors the player's broadcasts onto the controls, but only while the service plays this
     * screen's playlist; broadcasts about any other list are dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant, because Enum.valueOf throws
                // on null or unknown names.
                String stateString = intent.getStringExtra("com.calmenix.clearmind.nature.extra.STATE");
                intent.getIntExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A track being prepared shows the pause button, stops blinking and zeroes the
                    // bar and time before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so the playing mark follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.calmenix.clearmind.nature.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String description = intent.getStringExtra("com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT");
                // Decides the title text: a non-empty text is shown as sent unless the service is
                // stopped, in which case it is shown only if the current title is null or the
                // no-track text, otherwise the title goes blank. A null or empty text becomes the
                // no-track string. For example, "Song" while playing shows "Song", and "Song"
                // after a stop with title "Old" shows "".
                do {
                    if (description != null && description.length() != 0) {
                        if (audioService == null
                            || audioService.getState() != AudioService.PlaybackState.Stopped) {
                            break;
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            description = "";
                        }
                        break;
                    }
                    description = getString(R.string.no_track);
                } while (false);
                setTrackTitle(description);

            } else if ("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.calmenix.clearmind.nature.broadcast.ERROR".equals(action)) {

                // A player error message replaces the title; a missing message leaves the title as
                // it was.
                String errorString = intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.calmenix.clearmind.nature.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. After a load or expand, the manager's current
     * playlist replaces the local one, gets the saved repeat and shuffle modes, and is handed to
     * the player. A failed load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlayingThisPlaylist = true;

                // Decide this before `playlist` is replaced below. After the swap, `isSamePlaylist` would
                // compare against the newly loaded list instead of the one the service was given.
                // It counts as "playing this playlist" only when a service is bound and its
                // playlist is null or matches the current one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                // Modes come from preferences rather than from the loaded file, so the user's
                // latest choice wins over the stored list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads back the static slot that savePlaylist and expandPlaylist fill before
                // starting the manager; a null result leaves the screen unchanged.
                Playlist loadedPlaylist = Audio336988_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // The loaded list is written back at once, carrying the reapplied modes.
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Unlike the local flag, this call compares against the newly loaded list, and
                    // a paused player restarts the time blinking.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == 
                            AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as in the loaded case, taken before the swap for the same reason.
                boolean isPlayingThisPlaylist = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isPlayingThisPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio336988_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    if (isPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list came back, so the refresh animation always ends after
                // an expand broadcast.
                stopRefreshAnimation();

            } else if ("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusString = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expand error
                    // ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Hands a freshly loaded list to the player while keeping its place. Callers set the playlist
     * field to loaded first, so the equals check compares the service's list with the loaded one.
     * Example: the service plays item X at index 3 of an older copy and the loaded list holds X at
     * 5, so loaded gets index 5.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // With no player or no list there is nothing to hand over.
        if (audioService == null || loaded == null) {
            return;
        }

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            if (!current.equals(playlist)) {
                if (!current.isSamePlaylist(loaded)) {
                    return;
                }

                // Keep the service's index when it still points at the item actually playing.
                // Otherwise find that item in the loaded list, first by equality and then by URI.
                // If neither finds it, `index` stays -1 and the loaded list keeps its own index.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = loaded.indexOf(currentItem);
                        if (index == -1) {
                            index = loaded.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (loaded.isValidIndex(index)) {
                    loaded.setCurrentIndex(index);
                }
            }
            // Copies the player state into the list so savePlaylistState records what the player
            // is doing.
            loaded.playerState = audioService.getState();
        }

        // A player that had no list receives the loaded one with no index search.
        audioService.setPlaylist(loaded);
        audioService.startIndex = 0;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(EVENT_ACTION_TITLE_ID);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_ACTION_BASE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker is asked about the "material" platform.
        String platform = "material";
        return parentChecker.isReachable(this, platform);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackground, int swatchTitleColor) {
        // -1 means no toolbar swatch colour, so the controls keep their layout background; the
        // title colour is applied either way, and -1 there makes applyThemeColors resolve colours
        // from the theme.
        if (toolbarBackground != -1) {
            controlsColor = toolbarBackground;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(EVENT_ACTION_TITLE_ID);

        // The control bar is inflated from its stub before any buttons are looked up, because they
        // live in the inflated layout. NO_ID lets the inflated view keep the id from its own
        // layout.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only when not already cached, and every lookup tolerates a
        // missing view.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.prev);
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain this RecyclerView; later code calls it without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }

        // True while a detail fetch must be restarted after a rotation; it stops loadPlaylist from
        // being given a maximum age.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Instance-state keys must match those written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem =
                (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was under way when the activity was destroyed.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved title back before any broadcast arrives.
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        refreshPending = false;
        // When the manager is idle, a non-expandable list is built from the four resource arrays
        // with the saved modes, and an expandable one is loaded from its file. When the manager is
        // busy, no new request starts; a fresh launch only works out the flags, and an expand in
        // progress resumes the refresh animation.
        if (!Audio336988_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio336988_track_types, R.array.Audio336988_track_files);
            if (!playlistExpandable) {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = BASE_KEY;
                builder = builder.fromResources(this,
                        R.array.Audio336988_track_files,
                        R.array.Audio336988_track_titles,
                        R.array.Audio336988_track_descriptions,
                        R.array.Audio336988_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                playlist = builder.build();

                refreshList();
            } else {
                // The refresh action is offered only for lists that the manager can expand again.
                needRefreshAction = true;
                // The maximum age is one day. When the info dialog is being restored, 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio336988_track_types, R.array.Audio336988_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu does not exist yet, updateRefreshItem only sets progressWhenReady, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio336988_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, contentAdLayout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Sets defaultColor and tintColor and colours the controls. -1 resolves defaultColor from the
     * toolbar theme's primary colour and keeps the previous value when the theme attribute is
     * missing. tintColor is the theme's secondary colour, computed with defaultColor passed in.
     * Buttons and time texts get defaultColor; the shuffle and repeat indicators start in
     * tintColor until a mode switches them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                defaultColor = color;
            }
        } else {
            defaultColor = color;
        }

        tintColor = defaultColor;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), defaultColor);
        }

        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(defaultColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(defaultColor);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The info view is inflated once per dialog creation and kept in trackInfoView, so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
            case TRACK_INFO_DIALOG : {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a closed dialog is not
                            // restored after a rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            case GET_TRACK_INFO_DIALOG : {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup and removes the dialog, so the
                        // next showDialog builds a fresh one; with no task running, the cancel
                        // only closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog, including when the activity restores managed dialogs after a
     * rotation. For the info dialog it fills and shows or hides each section; for the wait dialog
     * it starts the lookup that later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG : {
                // Only filled while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String dialogTitle = null;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            dialogTitle = trackInfoTitle;
                        } else {
                            dialogTitle = getString(R.string.track_has_no_title);
                        }
                        textView.setText(dialogTitle);
                    }

                    // Each optional section, such as artist, album, year, server block and
                    // description, shows its heading, divider and text only when its value is
                    // non-empty; setTrackInfo leaves artist, album and year empty, which hides
                    // those sections.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; before layout the scroll view could not move to
                                // the saved offset.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG : {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    boolean isLiveStream = trackItem.trackType.isLiveStream();
                    // For a live stream, the server is queried unless its URL matches the last bad
                    // one; in that case an empty TrackInfo is shown at once, so only the title and
                    // description appear.
                    if (isLiveStream) {
                        String url = trackItem.uri;
                        boolean queryServer = isDifferentFromLastBad(url);
                        if (queryServer) {
                            pendingTrackItem = trackItem;
                            MediaResolver.ResolveListener listener = new Audio336988_ItemResultListener(this, trackItem);
                            MediaResolver resolver = new MediaResolver(listener);
                            trackInfoTask = resolver;
                            resolver.execute(new String[] {url});
                        } else {
                            TrackInfo loadedTrack = TrackInfo.empty();
                            showTrackInfo(trackItem, loadedTrack);
                        }
                    } else {
                        pendingTrackItem = trackItem;

                        TrackInfoListener listener = new Audio336988_ItemLoadedCallback(this, trackItem);

                        // Bundled assets are read through an asset file descriptor, and anything
                        // else is fetched from its URI by a StreamInfoTask.
                        boolean local = trackItem.isAsset();
                        if (local) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String key = trackItem.uri;
                                // The list is not there yet when a restored wait is prepared.
                                String basePath = playlist != null ? playlist.folder : null;
                                if (basePath != null
                                    && !"".equals(basePath)) {
                                    // Example: folder "tracks" and URI "a.mp3" open the asset
                                    // "tracks/a.mp3".
                                    key = basePath + "/" + key;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(key);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // Posted rather than run inline so the dialog is removed only
                                // after `showDialog` has finished preparing it. The task and the
                                // pending item are cleared first so nothing stale is restored.
                                // The info dialog then shows the item's title and description.
                                if (handler != null) {
                                    handler.post(new Audio336988_ItemInfoFallbackRunnable(this, trackItem));
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[] {trackItem.uri});
                        }
                    }
                } else {
                    // No pending item, for instance a restored wait whose item was cleared, posts
                    // a failure runnable instead of starting a lookup.
                    if (handler != null) {
                        handler.post(new Audio336988_ItemInfoFailedRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * A null URL counts as not different, so no server query starts for it.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Fills the fields the info dialog shows. With stream metadata the title gets two line breaks
     * and the now-playing title, for example "Station" + "\n\n" + "Song". The server block has
     * five lines: online or offline (`online` 0 means offline), current/unique listeners,
     * peak, max and bitrate.
     */
    private void setTrackInfo(AudioItem item, TrackInfo loadedTrack) {
        String shoutcast;
        // Server details are added only for a loaded result that is not the TrackInfo.empty()
        // instance.
        if (loadedTrack != null && loadedTrack != TrackInfo.empty()) {
            if (loadedTrack.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_SEPARATOR + LINE_SEPARATOR + loadedTrack.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            shoutcast = getString(loadedTrack.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                + LINE_SEPARATOR + getString(R.string.metadata_current_listeners, loadedTrack.currentListeners, loadedTrack.uniqueListeners)
                + LINE_SEPARATOR + getString(R.string.metadata_peak_listeners, loadedTrack.peakListeners)
                + LINE_SEPARATOR + getString(R.string.metadata_max_listeners, loadedTrack.maxListeners)
                + LINE_SEPARATOR + getString(R.string.metadata_bitrate, loadedTrack.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // Cleared on every call so values from an earlier track never carry over into the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Receives lookup results, possibly from a background thread. The task and pending item are
     * cleared at once, and the dialog swap is posted to the main thread: the wait dialog goes
     * away, the fields are filled, the scroll resets to the top and the info dialog opens.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo loadedTrack) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    setTrackInfo(item, loadedTrack);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 mirror the sound types given to requestPermissions. A grant sets
        // the pending row; a denial or an empty result does nothing. The pending pair is reset
        // afterwards on every path, including codes handled by the superclass.
        switch (requestCode) {
            case 1 :
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2 :
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3 :
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // On return from the write-settings screen the grant is checked again; if granted, the
        // stored request continues to the storage permission check, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and
     * telephony for ringtones, showing a specific toast for the first failure. Only when all pass
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setTrackAsSound(int track, int type) {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (!mounted) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A one-pass loop, so each failed check can break out after its toast.
        do {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }

            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }
            if (item.trackType.isLiveStream()) {
                Toast.makeText(
                        Audio336988.this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                .show();
                break;
            }
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        Audio336988.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG)
                .show();
                break;
            }
            Intent intent = new Intent(Audio336988.this, SetRingtoneService.class);
            intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } while (false);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
     * device without it.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Write-settings access is granted at runtime only from Android 6.0 (API 23) on; earlier
     * versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = android.provider.Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Stores the sound type and row, then asks for confirmation. OK opens the system
     * write-settings screen for this package under WRITE_SETTINGS_REQUEST_CODE, so
     * onActivityResult can resume. Cancel or back clears the request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        permissionRequestCode = type;
        pendingTrackIndex = track;
        
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE :
                                Intent intent =
                                    new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.calmenix.clearmind.nature"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            default :
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the request, then sets the sound at once if storage permission is already held.
     * Otherwise it shows a rationale first when the platform asks for one, or requests the
     * permission directly. The request code is the sound type, so onRequestPermissionsResult knows
     * which sound to set.
     */
    private void checkPermissionAndSet(int type, int track) {
        permissionRequestCode = type;
        pendingTrackIndex = track;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        boolean granted = (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            switch (type) {
                case 1:
                    setTrackAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE :
                                        // permissionRequestCode still holds the sound type here,
                                        // so it doubles as the request code.
                                        ActivityCompat.requestPermissions(
                                                Audio336988.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    default :
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, type);
            }
        }
    }

    /**
     * One listener serves both buttons, so listeners check which for BUTTON_POSITIVE; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for any other value; setTrackAsSound passes only the three handled
     * types.
     */
    private String getSoundTypeName(int soundType) {
        int stringResId = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE :
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION :
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM :
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringResId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup keeps a late result from posting into a destroyed activity.
        // Unbinding happens in onStop, so here only the service reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Stores the text in statusText, which is saved across rotations, and shows it if the title
     * view exists. The view is looked up lazily because onStop and playTrackAt clear the cached
     * reference.
     */
    private void setTrackTitle(String value) 
    {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Looks the view up lazily and caches it; the blinker and stopBlinking depend on this cached
     * reference.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * True only when a service is bound and its playlist `isSamePlaylist` as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null) {
            if (playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    result = true;
            }
        }
        return result;
    }

    /**
     * False with no cache service or a null or empty key; otherwise true only if the file exists
     * at the path the cache service gives for that key.
     */
    private boolean hasCachedFile(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getFilePath(key)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts once the time view has been found, and leaves it visible so a stop in the
     * invisible phase does not hide the time.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both modes come from preferences, not from the playlist or the service.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the adapter on first use, with this activity as its click and context-menu listener,
     * and afterwards only swaps its playlist. Then it scrolls to the row saved by
     * savePlaylistState and, if a refresh is pending and the player is connected, may start track
     * 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio336988));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences dataStore = getPreferences(MODE_PRIVATE);
        if (dataStore != null) {
            int index = dataStore.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Starts track 0 when the player is stopped, or paused on a different playlist. For
        // example, a player paused on another list gives playlistChanged true and plays this
        // list's first track. The pending flag clears either way.
        if (refreshPending && playlist != null && audioService != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            boolean playlistChanged = !playlist.isSamePlaylist(currentPlaylist);
            boolean startPlayback = (
                audioService.isStopped() ||
                (audioService.isPaused() && playlistChanged)
                );
            if (startPlayback) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Re-finds the seek bar each call, since onStop clears it. The bar is enabled only while the
     * player holds this screen's playlist. A prepared track sets the bar's maximum to the
     * duration, fills both time texts and starts progressUpdater while playing; an unprepared one
     * zeroes the bar.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view was cleared,
                    // as by playTrackAt or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String cur;
                    int cp = audioService.getCurrentPosition();
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        cur = TimeFormatter.format(cp);
                    } else {
                        seekBar.setProgress(0);
                        cur = "0:00";
                    }
                    setCurrentTime(cur);
                    int tp = audioService.getDuration();
                    // -1 means no known duration and shows "0:00".
                    if (tp != -1) {
                        setTotalTime(TimeFormatter.format(tp));
                    } else {
                        setTotalTime("0:00");
                    }
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // User drags seek the player only while it holds this playlist, though the
                        // time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}               
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(boolean showPause) {
        // The pause button appears only when asked for and the player is on this playlist, and
        // exactly one of the two buttons is visible.
        showPause = showPause && isPlayingThisPlaylist();

        if (playButton ==  null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int viewId = v.getId();

        // A one-pass loop: each branch handles one control id and breaks.
        do {
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // The local list's current row is played, or 0 when there is no list.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", position);
                    intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventAction();
                    getActivityTitleForAnalytics();
                }
                break;
            }

            if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // With the player on this playlist, previous and next are sent to the service;
            // otherwise only the local cursor moves and the rows redraw, with no playback.
            if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    break;
                }

                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                    break;
                }

                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
            if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each.
                switch (repeat) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }

        } while (false);
    }

    /**
     * Checks the radio item that matches each saved mode, so the submenus open with the current
     * choice marked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int modeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = sub.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = sub.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon, or removed when disabled.
        if (showShareAction) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; if an expand started before the menu
        // existed, its animation starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass overload that takes the inflater and a third flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner ad again into the content layout.
        LinearLayout contentAdLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBannerAd(this, contentAdLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // false hands the item to the superclass after any local work.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh :
                // The scroll row is saved before the list is rebuilt, so refreshList can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track :
                // Scrolls to the player's current row only when the player is on this playlist and
                // that row exists locally; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            // Menu choices set modes without a toast. The shuffle items and, with no playlist, the
            // repeat items also go to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.share:
                // Prefers the player's title when a track is prepared, skipping the no-track text,
                // and appends a shareable URI. For example, title "Song" with URI "u" wraps "Song"
                // in listening_to and then adds " u". Without a prepared track, the local current
                // row is described, and an empty result falls back to the app name.
                String description = "";
                if (audioService != null &&
                        audioService.isPrepared()) {
                    String trackDescription = audioService.getTrackTitle();
                    if (trackDescription != null && trackDescription.length() > 0 &&
                            !trackDescription.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackDescription);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUrl()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            description = describeItem(currentItem);
                        }
                    }
                }
                if (description.length() == 0) {
                    String activityTitle = AppNames.getAppName(this, appNameId);
                    description = getString(R.string.listening_to, activityTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default :
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen is paused.
        savePlaylistState();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row. -1, when no row is fully visible, becomes 0.
     * `refreshList` scrolls back to it from the same `getPreferences(MODE_PRIVATE)` store.
     */
    private void savePlaylistState() {
        // Without a layout manager nothing is written.
        if (layoutManager != null) {
            int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemIndex == RecyclerView.NO_POSITION) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences dataStore = getPreferences(MODE_PRIVATE);
            if (dataStore != null) {
                SharedPreferences.Editor editor = dataStore.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);

                    if (playlist != null) {
                        // Written only when a playlist exists, together with its current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: after an expand the list is expanded again, and after a
        // save it is reloaded if its file is less than one day old. Other statuses leave the list
        // as it is.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio336988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate treats its presence as a fetch to
        // restart.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so it is saved only while the info dialog
        // is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY  = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is refreshed from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds both services once per start; onStop clears bindRequested so the next start binds
        // again. The player's START intent carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playerIntent = new Intent(
                    "com.calmenix.clearmind.nature.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerIntent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.calmenix.clearmind.nature.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if not already present, and onStop unregisters and
        // nulls all three so they pair up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED");
            filter.addAction("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED");
            filter.addAction("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED");
            filter.addAction("com.calmenix.clearmind.nature.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calmenix.clearmind.nature.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once; onServiceConnected does it again once the player
        // connects.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding, which
        // would overlap.
        if (playlistExpandable) {
            if (!Audio336988_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling keeps the background task from using services that are about to be unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blinking stops and the time shows; a paused service starts it again on connect.
        stopBlinking();
        // Unbind when connected or while a bind is in flight. `bindRequested` is reset so
        // `onStart` binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache binding is released only if it connected.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * The list goes into the manager's static slot before SAVE is sent, because the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.SAVE",
                null,
                this,
                Audio336988_PlaylistManager.class);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", FILENAME);
        
        Audio336988_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * maxAge is passed as an extra in milliseconds; onCreate passes one day, or 0 while the info
     * dialog is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.LOAD",
                null,
                this,
                Audio336988_PlaylistManager.class);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty shell with this screen's id, modes and owner class, puts it in the manager's
     * slot, and sends EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING makes the
     * manager persist the result, and PLAYLIST_EXPANDED reports back. The refresh animation starts
     * at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio336988_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = BASE_KEY;
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio336988_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID", R.array.Audio336988_track_files);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio336988_track_titles);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio336988_track_descriptions);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio336988_track_types);

        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", FILENAME);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
     * stays true so onCreateOptionsMenu starts it later. The local variable shadows the field
     * until the last line.
     */
    private void updateRefreshItem() {
        boolean progressWhenReady = true;
        if (refreshItem != null) {
            progressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Collapses the action view if present and clears the deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The named file shared by every instance for REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. A stored name must match a RepeatMode constant,
     * because valueOf throws otherwise. The playlist, service and OFF fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result = null;

        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String modeName = prefs.getString("REPEAT_MODE", defaultValue);
            result = Playlist.RepeatMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the service and the local list, updates the icon, then stores the mode
     * with a synchronous commit. A toast appears only for a non-empty message, so the menu path,
     * which passes null, stays silent.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        do {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }

            if (playlist != null) {
                playlist.repeatMode = mode;
            }

            updateRepeatIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs == null) {
                break;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                break;
            }

            editor.putString("REPEAT_MODE", mode.name());

            editor.commit();

        } while (false);

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default; a stored name must match a ShuffleMode
     * constant. The fallbacks mirror getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result = null;

        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeName = prefs.getString("PLAYLIST_MODE", defaultValue);
            result = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Switching to SHUFFLE reorders the local list; switching to SEQUENTIAL only changes the mode
     * field here. The service's list then gets the same mode and is reshuffled only when needed,
     * after which the indicator updates and the mode is stored.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        do {
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            Playlist audioServicePlaylist = null;
            if (audioService != null) {
                audioServicePlaylist = audioService.getPlaylist();
            }

            if (audioServicePlaylist != null) {
                audioServicePlaylist.shuffleMode = mode;

                boolean regenerate = false;

                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // Reshuffle the service copy only when its order differs from the local one.
                    // When the service holds this very object, which happens after
                    // `onServiceConnected` adopts it, `hasSameOrder` keeps it from being
                    // shuffled a second time.
                    regenerate = playlist == null || !audioServicePlaylist.hasSameOrder(playlist);
                }

                if (regenerate) {
                    audioServicePlaylist.shuffle();
                }
            }

            updateShuffleIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs == null) {
                break;
            }

            SharedPreferences.Editor editor = prefs.edit();
            if (editor == null) {
                break;
            }

            editor.putString("PLAYLIST_MODE", mode.name());

            editor.commit();

        } while (false);

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the single cached Toast is created on first
     * use and its text replaced.
     */
    private void showToast(String message) {
        do {
            if (message == null) {
                break;
            }

            if (message.length() <= 0) {
                break;
            }

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast == null) {
                break;
            }

            toast.setText(message);
            toast.show();

        } while (false);
    }

    /**
     * SEQUENTIAL and any other mode reset the plain shuffle icon in tintColor, which marks it
     * inactive; SHUFFLE keeps the icon in defaultColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = tintColor;
                    break;
                case SHUFFLE:
                    // the shuffle icon is kept as is, only its tint changes
                    filterColor = defaultColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = tintColor;
                    break;
            }
            shuffle.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in tintColor, ONE_TRACK the repeat-one icon in defaultColor, and
     * ALL_TRACKS the repeat icon in defaultColor. The filter set on the last line replaces any set
     * inside the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int drawableResId = R.drawable.ic_repeat_black_24dp;
            int filterColor = tintColor;
            switch (mode) {
                case OFF:
                    drawableResId = R.drawable.ic_repeat_black_24dp;
                    filterColor = tintColor;
                    break;
                case ONE_TRACK:
                    drawableResId = R.drawable.ic_repeat_one_black_24dp;
                    filterColor = defaultColor;
                    break;
                case ALL_TRACKS:
                    drawableResId = R.drawable.ic_repeat_black_24dp;
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = defaultColor;
                    break;
                default:
                    break;
            }
            repeat.setImageDrawable(getResources().getDrawable(drawableResId));
            repeat.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

}
