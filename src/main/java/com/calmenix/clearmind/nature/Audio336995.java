/*
 * Runs a playlist screen for audio tracks: it builds or obtains a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and drives an AudioService for playback and an
 * AudioCacheService for downloads. The playlist is either built directly from resource arrays or
 * requested from Audio336995_PlaylistManager, whose load, expand, save and error broadcasts come
 * back to PlaylistManagerReceiver and replace the activity's playlist. onStart binds both services
 * and registers three broadcast receivers, and onStop unbinds them and unregisters the receivers.
 * Playback broadcasts update the seek bar, time labels, track title and play/pause buttons, while
 * shuffle and repeat modes are kept in shared preferences and pushed to both the activity's and
 * the service's playlist. Row context menus set a track as a system sound after the write-settings
 * and storage permission steps, share it, show its track info, or control downloads and playback.
 */
package com.calmenix.clearmind.nature;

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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * Acts as the click listener for the transport and indicator buttons and as the adapter's
 * row-click and row-context-menu callback, so PlaylistAdapter routes taps and long presses back
 * into this activity.
 */
public class Audio336995 extends AndromoActivity
                implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; it is consulted only
	 * through isParentReachable with the "material" key.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
    private static boolean firstRun = true;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity as the context to test from.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These flags start true and are not changed in this class; each one both adds its entry in
     * onCreateItemContextMenu and gates the matching branch in onContextItemSelected, so turning
     * one off hides and disables that action together.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Governs the toolbar share item in onCreateOptionsMenu: true pins it as an always-shown
     * action with an icon, false removes it from the menu.
     */
    private boolean shareVisible = true;
	/**
	 * Cancelled and set to null in onStop; a running task checks isCancelled between playlist
	 * items and skips its list refresh once cancelled.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Set to null when the cache service disconnects, so no reference outlives the binding it
	 * belongs to.
	 */
	private AudioCache pendingCacheTask;
    /**
     * Set when the cache service connects and cleared on disconnect; onStop unbinds the cache
     * connection only while it is true.
     */
    private boolean cacheBound;


    // Fields for displaying Shoutcast info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; onSaveInstanceState captures it while the
     * dialog is shown and onPrepareDialog scrolls back to it after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the info dialog displays; onPrepareDialog hides each section
     * whose string is null or empty, and showTrackInfo fills them before showing the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Fields for retrieving Shoutcast info
    AudioItem pendingItem;
    /**
     * The running info lookup; it is cancelled when the wait dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals this value skips the metadata
     * lookup and shows its info without stream metadata. Volatile so a write from another thread
     * is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * reset it, and onCreate uses it to decide whether to show track info again.
     */
    boolean showingTrackInfo;

    // Fields for managing the playlist
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Taken from the binder in playbackConnection and cleared in onDestroy; most callers test it
     * for null because broadcasts and clicks can arrive before the service connects.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It is replaced by the manager's playlist on load or expand,
     * and by the service's own instance when both describe the same playlist, so the list and the
     * service share one object.
     */
    private Playlist playlist;
    private int accentColor = -536870913;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one only if null, and onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    int appNameId = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int displayRotation = -1;

    // Fields for managing the seek bar
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text passed to setTrackTitle; it is saved in the instance state and written back to the
     * title view in onCreate after recreation.
     */
    private String statusText;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop; bindRequested
     * covers the gap after bindService before the connection arrives, so onStart does not bind
     * twice and onStop still unbinds a pending bind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Fields for managing the toolbar layout
    private MenuItem refreshItem;
    /**
     * Looked up lazily by onCreate and updatePlayPauseButtons; updatePlayPauseButtons shows at
     * most one of the two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced in applyThemeColors by the given status color or the toolbar theme's primary color;
     * also used as the fallback for accentColor.
     */
    private int normalColor = -536870913;
    /**
     * Background color applied to the music controls in onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Fields for preserving state across configuration changes
    private boolean needRefresh;
    /**
     * When true, the first track is played once both a playlist and the service are available (see
     * refreshTrackList and playbackConnection); onCreate resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set to true when a non-configuration instance is retained and back to false in onPause.
     */
    private boolean retaining;
    /**
     * Remembers a spin request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spin once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the resource playlist can be expanded by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // Reused for status messages
    private Toast toast = null;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its user-visible label; any value other than the ringtone,
	 * notification and alarm types throws IllegalArgumentException, so callers must pass one of
	 * those three.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}
	
	/**
	 * Each run flips the elapsed-time label between visible and invisible, making it flash; it is
	 * started when the service is paused, and every stop call in this class is followed by making
	 * the label visible again so it is not left hidden.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The label is looked up lazily by setCurrentTimeText, so it can still be null when
			// the blinker first runs.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private boolean blinkOn = false;
	
    /**
     * Created with the activity, so posted runnables execute on the thread that constructed it;
     * the info dialog callbacks use it to defer dialog work.
     */
    private final Handler handler = new Handler();
    
    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so the polling ends by itself on pause or stop. A position of -1 is shown
     * as "0:00".
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling on the seek bar ties the next run to the view; without this check
                // the updater would keep running after playback stops.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            }
        }
    };

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row index, which onContextItemSelected decodes. A row with no item
	 * still gets a generic title and the sound and share entries, but no info entry.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony-capable device, matching the check in
            // setTrackAsSound.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * Returns the formatted "listening to" string, or an empty one when there is nothing to
     * describe, as for a null item. For title "Rain", artist "A" and album "B", the argument is
     * "Rain (A, B)". A shareable item adds a space and its URI. Without a title, the URI alone is
     * used.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = "";
            String artist = "";
            String album = "";
            String year = "";
            if (item.title != null) title = item.title;
            if (item.artist != null) artist = item.artist;
            if (item.album != null) album = item.album;
            if (item.year != null) year = item.year;
            // Null fields were turned into "" above, so only empty strings need checking here.
            // With title "Rain", artist "A" and no album or year the result is "Rain (A)"; with
            // only a year it is the title followed by the year in parentheses.
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    result = title + " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // The URI is appended only when hasShareableUrl reports true; the space is added
                // only when something precedes it.
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                result = item.uri;
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * The request code doubles as the sound type (1 ringtone, 2 notification, 3 alarm). It and the
     * index are stored first, because the dialog, onActivityResult and onRequestPermissionsResult
     * read them later. With the permission already granted the sound is set at once; otherwise a
     * rationale dialog or a direct permission request follows.
     */
    private void setTrackAsSoundWithPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type is passed as the request code, so
                                    // onRequestPermissionsResult can pick the sound type from its
                                    // switch.
                                    ActivityCompat.requestPermissions(Audio336995.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Declining clears the pending request so a later settings or
                                    // permission callback does not act on it.
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Codes outside 1 to 3 fall through without setting anything, but the pending values
            // are still cleared below.
            switch (requestCode) {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Handles the return from the system write-settings screen: if the permission is now held and
	 * a request is pending, it continues into the storage-permission step; if not, the pending
	 * request is dropped. Every result is also passed to super.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
	    super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Stores the pending request and asks the user to confirm; OK opens the system screen for
     * granting write-settings to this app's package, whose result comes back to onActivityResult
     * under WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsAndSet(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.calmenix.clearmind.nature"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored; the single toast is created on first use and then
     * retargeted with setText.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A null TelephonyManager is treated as having phone service; only an explicit PHONE_TYPE_NONE
     * counts as no phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the controls are inflated before their buttons are looked up, the
		// list gets its layout manager before refreshTrackList may attach an adapter, and theme
		// colors are applied last once every control exists.
		super.onCreate(savedInstanceState);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio336995_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID leaves the inflated root with the id from its own layout; if inflation yields
        // nothing, the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the button listeners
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView with a layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is not null-checked here, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name id isn't known yet. It is looked up only once per instance.
        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }

        // Whether the track info was showing or being retrieved
        boolean autoShowTrackInfo = false;

		// Restore persisted state
		if (savedInstanceState != null) {
			// Each key read here must match the one written in onSaveInstanceState, or the value
			// silently falls back to false, null or 0.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			autoShowTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was in progress counts as showing track info, so the playlist below is
			// fetched with a zero maximum age.
			if (pendingItem != null) {
			    autoShowTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
	        // The title is restored at once so the status line is not blank while the service
	        // reconnects.
	        if (statusText != null) {
	            setTrackTitle(statusText);
	        }
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Don't start playback automatically
		refreshPending = false;

		// If the manager is already loading or expanding, no new request is made; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio336995_PlaylistManager.isLoadingOrExpanding(this)) {
	        // Determine whether the playlist needs to be expanded at startup
	        if ((playlistExpandable = Playlist.isExpandable(this, R.array.Audio336995_track_types,
                    R.array.Audio336995_track_files))) {
	            // Indicate that the action will be available
	            needRefresh = true;
	            // Determine how quickly the next refresh should occur
                long maxAgeMillis = autoShowTrackInfo || showingTrackInfo ?
                                0L : DateUtils.DAY_IN_MILLIS;
                // Request that the playlist be loaded or expanded
	            requestPlaylistLoad(maxAgeMillis);
	        } else {
	            // Build the playlist from the resource arrays.
	            Playlist.Builder builder = new Playlist.Builder(this);
	            // This id must stay equal to the one in expandPlaylist, so that isSamePlaylist can
	            // relate playlists built in either place.
	            builder.playlistId = "Audio336995/playlist_813847_584538_336995";
	            Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio336995_track_files,
	                    R.array.Audio336995_track_titles, R.array.Audio336995_track_descriptions,
	                    R.array.Audio336995_track_types);
	            // Shuffle and repeat modes come from the stored preferences, so a rebuilt playlist
	            // keeps the user's last choices.
	            resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
	            resourceBuilder.shuffleMode = getShuffleModeSetting();
	            resourceBuilder.repeatMode = getRepeatModeSetting();
	            resourceBuilder.ownerClassName = getClass().getName();
	            playlist = resourceBuilder.build();

	            // Initialize the list view
	            refreshTrackList();
	        }
		} else {
            // On a fresh start the manager is busy, so expandability is computed here; after
            // recreation it was already restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio336995_track_types,
                        R.array.Audio336995_track_files);
                needRefresh = playlistExpandable;
            }
	        // Only an expansion spins the refresh action; a plain load does not.
	        if (Audio336995_PlaylistManager.isExpanding(this)) {
	            startRefreshSpin();
	        }
		}

		// Make media volume the default type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the content ad
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBannerAd(this, contentAdLayout);

		// The window manager is cast without a null check; only the display is checked.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
		    displayRotation = display.getRotation();
		}

		// -1 means no status color is known yet, so the colors come from the toolbar theme.
		applyThemeColors(-1);
	}

    @Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner again into the same layout when the base class delays ad loading.
		AdHelper.loadBannerAd(this, contentAdLayout);
	}

    @Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// pendingItem was already written by onSaveInstanceState before destruction, so clearing
		// it here does not lose a lookup that recreation should resume.
		super.onDestroy();

		// Stop Shoutcast retrieval if running
		if (pendingTask != null) {
		    pendingTask.cancel(true);
		    pendingTask = null;
		}
		pendingItem = null;
        audioService = null;
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from the stopped state an expanded playlist is expanded again and a saved
        // one is reloaded with a one-day maximum age; other statuses, and playlists that cannot be
        // expanded, do nothing here.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio336995_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

	@Override
    protected void onStart() {
	    super.onStart();
	    
        // Re-read on every start so a change made elsewhere applies when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service if it is not already bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.calmenix.clearmind.nature.audio.action.START",
                    null, Audio336995.this, AudioService.class);
            intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.calmenix.clearmind.nature.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the service broadcast receiver
        if (serviceReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.calmenix.clearmind.nature.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, serviceFilter);
            }
        }

        // Create and register the ringtone setting broadcast receiver
        if (ringtoneReceiver == null) {
            IntentFilter rtFilter =
                    new IntentFilter("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.calmenix.clearmind.nature.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, rtFilter);
            }
        }

        // Create and register the playlist management broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter plFilter =
                    new IntentFilter("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, plFilter);
            }
        }

        // Refresh the seekbar display
        refreshSeekBar();
	}

    @Override
    protected void onPause() {
        super.onPause();
		// The list position and playback state are written before the activity can be stopped or
		// killed.
		savePlaybackState();
        retaining = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast requires the playback
            // service to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the UI
            refreshSeekBar();

            // A service already paused resumes the flashing time label that onStop stopped.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Get the playlist that the service is using
                Playlist servicePlaylist = audioService.getPlaylist();
                // Reconciles playlists: an empty service gets the activity's playlist; a service
                // on the same playlist hands its instance to the activity and adapter, so both
                // share index and state; a service on an unrelated playlist is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Set the service playlist to the one used by the activity
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto-play off keep the bind itself from starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Set the playlist used by the activity to the one being used by the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // Start playing the playlist if requested.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Indicators come from preferences rather than the service, so they match the saved
            // choice.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Make sure the cache index has been loaded
            cacheService.requestFile("Audio336995_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback does not change this screen.
            if (!isServicePlayingPlaylist()) return;

            if ("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED".equals(action)) {
                String playerText = intent.getStringExtra("com.calmenix.clearmind.nature.extra.STATE");
                intent.getIntExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
                // The extra must be a PlaybackState name; valueOf throws for an unknown name or
                // null.
                switch (AudioService.PlaybackState.valueOf(playerText)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared on stop unless it already shows the no-track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Playing:
                    // refreshSeekBar also restarts the once-a-second position updater.
                    refreshSeekBar();
                    updatePlayPauseButtons(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // Refresh the current item highlight.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar
                if (seekBar != null) {
                    int seekValue = intent.getIntExtra("com.calmenix.clearmind.nature.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekValue);
                    setCurrentTimeText(TimeFormatter.format(seekValue));
                }
            } else if ("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the station status when it changes.
                String nowPlayingText =
                        intent.getStringExtra("com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track message; a late non-empty text that arrives
                // after playback stopped is blanked unless the title already shows the no-track
                // message.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Ignore leftover now playing text once playback has stopped.
                    if (audioService != null && audioService.getState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change
            } else if ("com.calmenix.clearmind.nature.broadcast.ERROR".equals(action)) {
                // Display the streaming error.
                String errorMessage =
                        intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");

                // Errors without a message leave the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Loading succeeded: the manager's playlist replaces the activity's, gets the stored
            // modes, is reconciled with the service, shown, saved, and handed to the service if it
            // was using the previous one.
            if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Save whether the current playlist is in use by the service
                boolean isServicePlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist currentPlaylist = Audio336995_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);

                    // Initialize the list view
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Save the playlist
                    savePlaylist();

                    // Update the service playlist if it was in use
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seekbar and the blinking time display
                    refreshSeekBar();
                    // Restores the flashing time label if the service is paused on this playlist.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Tell the playlist manager to expand the playlist.
                expandPlaylist();
            } else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Save whether the current playlist is in use by the service
                boolean isServicePlaylist = audioService != null && (
                        audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Set loaded playlist with existing repeat & shuffle mode
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist currentPlaylist = Audio336995_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);

                    // Initialize the list view
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Update the service playlist if it was in use
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No work to do; the playlist is saved
            } else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expansion error needs UI
                // work, to stop the spinner.
                String status = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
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
     * Runs in the background and walks the playlist to bring cache entries in line with the files
     * and with what the service is doing; it returns whether any entry changed. The activity field
     * must be set before execute, since it is dereferenced without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio336995 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When the service is bound, statuses are also adjusted for the track it is on;
                // without the service only the downloaded flags are checked.
                boolean verifyFiles = CacheSettings.verifyCachedFiles();
                boolean preCache = CacheSettings.autoDownloadQueued();
                if (activity.audioService != null) {
                    boolean isService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the items are compared against
                    // AudioItem.empty(), and the isService and isCurrent branch below does not
                    // run.
                    AudioItem current =
                            isService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    // Update the status of any cached file that is being or was streamed
                    int count = activity.playlist.size();
                    // Cancellation is checked on each item, so a task cancelled in onStop stops
                    // after the item it is on.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            // Is the file currently cached?
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Unpin the entry unless file verification is on and its file exists
                                if (cacheItem.downloaded
                                        && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are downloaded only when auto-download is on, and
                                // only for downloadable tracks that are not live streams.
                                if (preCache && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING)
                                        && (!isService || !isCurrent)) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; other states leave its status as is.
                            if (isService && isCurrent) {
                                // The service is using this item, so set its cache status
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheStatus status =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheStatus.STREAMING :
                                                    CacheItem.CacheStatus.PLAYING;
                                    activity.cacheService.setStatus(uri, status);
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(verifyFiles && activity.isCachedFileAvailable(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only if the task was not cancelled and something changed, so an
            // idle sync causes no redraw.
            Boolean cacheChanged = (Boolean) result;
            // Ignore completed tasks that were cancelled
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Requires the cache service, a non-empty URI, and an existing file at the path the cache
     * service reports for that URI.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

	private void refreshSeekBar() {
        // The seek bar is looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it stays
            // disabled and no listener is installed.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Show the track title if it isn't displayed yet
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Keep updating the seek bar while the track is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register a change listener to seek to the indicated position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress,
                            boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Set the time value of the current position.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                // Play and pause buttons follow the service state here as well as in the state
                // broadcasts.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id and current modes, then passes the
     * resource array ids and file name with SAVE_AFTER_EXPANDING; the result comes back as
     * PLAYLIST_EXPANDED or an error, and the refresh spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.calmenix.clearmind.nature.Audio336995" +
                        ".PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio336995_PlaylistManager.class);
        // Set the playlist in the manager directly.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio336995/playlist_813847_584538_336995";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        Audio336995_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio336995_track_files);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio336995_track_titles);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio336995_track_descriptions);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio336995_track_types);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
                "Audio336995_playlist.json");
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpin();
	}

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent =
                new Intent(
                        "com.calmenix.clearmind.nature.Audio336995" +
                        ".PlaylistManager.action.LOAD", null,
                this, Audio336995_PlaylistManager.class);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
                "Audio336995_playlist.json");
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

	/**
	 * Hands p to the service while carrying over the track the service is on. If the service holds
	 * an unrelated playlist, it returns without changing anything; if the service has none, p is
	 * handed over directly. Callers pass the playlist field itself, so p and playlist are the same
	 * object.
	 */
	private void setServicePlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // An equal playlist needs no index transfer; only a different instance of the same
                // playlist does.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(p)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = p.indexOf(current);
                            if (index == -1) {
                                index = p.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves p's current index unchanged.
                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list can draw the current row as
                // playing or paused.
                p.playerState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.startIndex = 0;
        }
	}

	private void refreshTrackList() {
        if (recyclerView == null) return;

        // The adapter is created once and later given new playlists, so a reload does not rebuild
        // the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio336995.this, this, this, playlist,
                    R.layout.audio_list_row_audio336995));
        } else {
            // Simply update the new data on the existing adapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Scroll to the last saved list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int offset = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }

        if (refreshPending && playlist != null && audioService != null) {
            boolean isService = playlist.isSamePlaylist(audioService.getPlaylist());
            // Check if the service needs to be started
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isService)) {
                playTrackAt(0);
            }
            refreshPending = false;
        }
	}

	/**
	 * Shared by the shuffle and repeat settings; the same file name is used by every instance.
	 */
	private SharedPreferences getPrefs() {
	    return getSharedPreferences("com.calmenix.clearmind.nature.AudioActivity", MODE_PRIVATE);
	}

    /**
     * The stored name defaults to SEQUENTIAL; valueOf throws if an unknown name was stored. The
     * playlist, service and SEQUENTIAL fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleValue = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleValue);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders; switching back to SEQUENTIAL just changes the
            // mode.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is reshuffled only when hasSameOrder reports an order
                // different from the activity's, or when there is no activity playlist, so one
                // shared instance is not shuffled twice.
                boolean differs = playlist != null ?
                        !servicePlaylist.hasSameOrder(playlist) : true;
                if (differs) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is stored before the toast is
                // shown.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tint;
            // SEQUENTIAL uses the accent tint with the plain shuffle icon; SHUFFLE keeps the
            // current icon with the normal tint; any other mode gets the accent tint and returns
            // early.
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = accentColor;
                break;
            case SHUFFLE:
                tint = normalColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as getShuffleModeSetting: the stored name defaults to OFF, valueOf throws on an
     * unknown name, and the fallbacks apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatValue = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatValue);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tint;
            // ALL_TRACKS first sets a primary-color filter, which the SRC_IN tint below replaces;
            // ONE_TRACK swaps to the single-track icon; OFF and unknown modes use the plain icon
            // with the accent tint.
            switch (repeatMode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                tint = normalColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = normalColor;
                break;
            case OFF:
            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = accentColor;
                break;
            }
            repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is told first, then the activity's playlist, so both follow the new mode
            // even when they are different objects.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void savePlaybackState() {
        // Save the index of the top item in the list
        if (layoutManager != null) {
            // Stores the first fully visible row, with NO_POSITION saved as 0, so refreshTrackList
            // can scroll back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        // playerState must be non-null whenever a playlist exists, since name() is
                        // called on it.
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
	protected void onStop() {
		super.onStop();

        // If the playlist can be expanded, automatically save it before stopping
		if (playlistExpandable && !Audio336995_PlaylistManager.isSavingOrExpanding(this)) {
		    savePlaylist();
		}

        // Cancel any pending cache sync task.
		if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // The blinking stops and the time shows; a paused service starts it again on connect.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbind from the playback service, also while a bind is in flight
        if (serviceBound || bindRequested) {
    		unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop listening for broadcasts
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear the seek bar and status text references
        titleView = null;
        seekBar = null;

        // If the refresh action is spinning, stop it
        stopRefreshSpin();
    }

    /**
     * From Android M on, writing system settings needs the user's grant; earlier versions are
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean can = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index set in onCreateItemContextMenu; -1 means the item came
        // from elsewhere and goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6) {
            // Show the track info for the selected item
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    selected.trackType.isLiveStream();
                    // Set before showDialog because onPrepareDialog for the wait dialog reads it
                    // to start the lookup.
                    pendingItem = selected;
                    showDialog(DIALOG_WAIT);
                }
            }
            return true;
        }
        // Groups 1 to 3 first check the write-settings grant, then the storage permission; each
        // returns true even when its flag blocks the action.
        switch (groupId) {
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    setTrackAsSoundWithPermission(1, index);
                } else {
                    requestWriteSettingsAndSet(1, index);
                }
            }
            return true;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    setTrackAsSoundWithPermission(2, index);
                } else {
                    requestWriteSettingsAndSet(2, index);
                }
            }
            return true;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    setTrackAsSoundWithPermission(3, index);
                } else {
                    requestWriteSettingsAndSet(3, index);
                }
            }
            return true;
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        String text = describeTrack(selected);
                        // With nothing to describe, the text names the app instead.
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    AppNames.getAppName(this, appNameId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        // Groups 11, 12 and 19 use the bound cache service directly, or start it with an intent
        // when it is not bound; 11 and 12 skip items that are not downloadable or are live
        // streams.
        case 11:
            // Download the track and play it when ready
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(selected.uri, false, true);
                    } else {
                        Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            return true;
        case 12:
            // Download the track without playing it
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.download(selected.uri, false, false);
                        return true;
                    }
                    Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", selected.uri);
                    intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
            return true;
        // Cancelling a download needs the bound cache service; without it the selection does
        // nothing.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    cacheService.cancelDownload(selected.uri);
                }
            }
            return true;
        case 14:
        case 15:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the row is the current track of this playlist in the
        // service, so another row's menu cannot affect playback.
        case 16:
            // Pause the selected track if it is the current one
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case 17:
            // Stop the selected track if it is the current one
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isCurrentIndex(index)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        // For the current track the service seeks to 0 and the cached progress is reset; for any
        // other row only the cached progress is reset, which needs the cache service; the list is
        // redrawn when either happens.
        case 18:
            // Rewind the selected track
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getTrackUri(index), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case 19:
            // Delete the downloaded track
            if (playlist != null) {
                AudioItem selected = playlist.getItem(index);
                if (selected != null) {
                    if (cacheService != null) {
                        cacheService.deleteCache(selected.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", selected.uri);
                    startService(intent);
                }
            }
            return true;
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO: {
            // Inflate the track info contents
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its text
            // and scroll views.
            return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
        case DIALOG_WAIT: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling only tears down when a lookup exists; with no task, the dialog is
                    // left to close by itself.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        // Remove the wait dialog
                        removeDialog(DIALOG_WAIT);
                    }
                }
            });
            return dialog;
        }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section below is shown with its text when the string is non-empty and hidden
            // with its heading and separator line otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position after rotation
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_WAIT:
	        if (pendingItem != null) {
	            final AudioItem item = pendingItem;
	            // Live streams query stream metadata unless their URI equals lastBadHtml, in which
	            // case the info is shown without metadata; other items read their info from an
	            // asset or from the stream URI.
	            if (item.trackType.isLiveStream()) {
	                if (isNewBadHtml(item.uri)) {
	                    pendingItem = item;
		                MediaResolver.ResolveListener callback = new Audio336995_ItemResultListener(this, item);
		                MediaResolver resolver = new MediaResolver(callback);
		                pendingTask = resolver;
		                resolver.execute(new String[]{item.uri});
	                } else {
	                    // Display the track info without stream metadata
	                    showTrackInfo(item, TrackInfo.empty());
	                }
	            } else {
	                pendingItem = item;
		            TrackInfoListener callback = new Audio336995_ItemLoadedCallback(this, item);
		            if (item.isAsset()) {
		                AssetInfoTask task = new AssetInfoTask(callback);
		                pendingTask = task;
		                try {
		                    String filename = item.uri;
		                    // The list is not there yet when a restored wait is prepared.
		                    String assetFolder = playlist != null ? playlist.folder : null;
		                    if (assetFolder != null && !"".equals(assetFolder)) {
		                        // A folder "sounds" and URI "rain.mp3" give the asset path
		                        // "sounds/rain.mp3"; a null or empty folder leaves the URI as the
		                        // path.
		                        filename = assetFolder + "/" + filename;
		                    }
		                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
		                } catch (IOException exception) {
		                    exception.printStackTrace();
		                    pendingTask = null;
		                    pendingItem = null;
		                    // The removal is posted so that it runs after the dialog being
		                    // prepared has been shown, not during preparation.
		                    // The info dialog then shows the item's title and description.
		                    if (handler != null) {
		                        handler.post(new Audio336995_ItemInfoFallbackRunnable(this, item));
		                    }
		                }
		            } else {
		                StreamInfoTask task = new StreamInfoTask(callback);
		                pendingTask = task;
		                task.execute(new String[]{item.uri});
		            }
	            }
	        } else if (handler != null) {
	            // Remove the wait dialog
	            handler.post(new Audio336995_ItemInfoFailedRunnable(this));
	        }
	        break;
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Add the list related options.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shown, share is pinned as an always-visible action with its icon; otherwise it is
        // removed.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show the refresh option if the playlist can be refreshed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
	}


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Display a check mark next to the item for the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = shuffleSubmenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        // Display a check mark next to the item selected for the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = repeatSubmenu.findItem(itemId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isServicePlayingPlaylist guarantees both the service and the playlist are
                // non-null before they are used here.
                if (isServicePlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
                    layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases set the mode but leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is passed to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stop playing the current playlist
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio336995.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String tweet = "";
                // Without a prepared service the playlist's current item is described; otherwise
                // the service's title is used unless it is the no-track text, plus the current
                // item's URI when shareable. Anything still empty falls back to naming the app.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        tweet = describeTrack(current);
                    }
                } else {
                    // Share the track's name and its URL if it's shareable.
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        tweet = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasShareableUrl()) {
                            if (tweet.length() > 0) {
                                tweet += " ";
                            }
                            tweet += current.uri;
                        }
                    }
                }
                if (tweet.length() == 0) {
                    String sourceName = AppNames.getAppName(this, appNameId);
                    tweet = getString(R.string.listening_to, sourceName);
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, tweet);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Expands the refresh action view if the item exists; otherwise progressWhenReady defers the
     * spin to onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // Start spinning once the menu item is available
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Cleared even without a menu item, so a deferred spin does not start later.
        progressWhenReady = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Only an in-progress lookup is saved, and onCreate treats its presence as a reason to
	    // show track info again.
	    if (pendingItem != null) {
	        // getting track info is in progress
	        outState.putParcelable("GettingTrackInfo", pendingItem);
	    }
	    outState.putString("LastBad7Html", lastBadHtml);
	    // Save track info visibility
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // The scroll offset is read from the live dialog only while it is shown; otherwise the
	    // last stored value is not saved.
	    if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	            trackInfoScrollY = scrollView.getScrollY();
	            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    // Save any track info fields that have been set
	    outState.putString("TrackInfoTitle", trackInfoTitle);
	    outState.putString("TrackInfoAlbum", trackInfoAlbum);
	    outState.putString("TrackInfoArtist", trackInfoArtist);
	    outState.putString("TrackInfoYear", trackInfoYear);
	    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outState.putString("TrackInfoDescription", trackInfoDescription);

	    // Save the refresh action state
	    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefresh);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

	    // Save the status text view content
	    outState.putString("StatusText", statusText);
	}

	// Whether the given address differs from the last bad one
	private boolean isNewBadHtml(String url) {
        // A null URL counts as not new.
        return url != null && !url.equals(lastBadHtml);
	}

	static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAIT = 3;
    /**
     * Kept apart from the permission request codes 1 to 3 so onActivityResult and
     * onRequestPermissionsResult cannot mix them up.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 match the sound types used by setTrackAsSoundWithPermission; a grant sets
        // the stored track, and every result, granted or not, clears the pending values.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Needs mounted external storage; live streams and, without phone service, ringtones are
	 * refused with a message; otherwise SetRingtoneService receives the item, the playlist folder
	 * and the type. An invalid index leaves selected null and shows an error.
	 */
	private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selected = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selected = playlist.getItem(index);
                }
                if (selected != null) {
                    if (selected.trackType.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast.makeText(Audio336995.this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() &&
                            type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio336995.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio336995.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM", selected);
                        intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio336995.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio336995.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName);
            Toast.makeText(Audio336995.this, text, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Clears the pending lookup, then posts the dialog work to the handler so the wait dialog is
	 * removed and the info shown on the handler's thread, whichever thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    // TrackInfo.empty() is compared by identity, so only that exact object counts
                    // as no metadata.
                    if (info != null && info != TrackInfo.empty()) {
                        // Show the track name and the stream metadata
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // A song title is appended after a blank line: "Rain" with song "Song"
                        // gives "Rain", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += separator + separator +
                                    info.getSongTitle();
                        }
                        trackInfoShoutcast =
                                getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        // Show just the track name
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so their sections are hidden in the
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

	/**
	 * The manager is given the playlist directly before the SAVE intent, so it saves this instance
	 * under the playlist file name.
	 */
	private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.calmenix.clearmind.nature.Audio336995" +
                        ".PlaylistManager.action.SAVE", null,
                Audio336995.this, Audio336995_PlaylistManager.class);
        intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
                "Audio336995_playlist.json");
        // Set the playlist in the manager directly.
        Audio336995_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}

    private void playTrackAt(int index) {
        // Set the current playlist item
        if (playlist != null) {
            // The index is set even if the service is not bound, so the list shows the selection.
            playlist.setCurrentIndex(index);
        }

        // recyclerView is used without a null check, so this must not run before onCreate has
        // found it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            // Hand the activity playlist to the service.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the selected item
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio336995.this, audioService.getClass());
            intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", index);
            startService(intent);

            // Refresh the metadata portion of the display
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Without a binding, the play intent is also used to bind, and onServiceConnected
                // then refreshes the display.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches; the playback state is
     * not consulted.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio336995_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	public void onClick(View source) {
        if (source != null) {
            int resid = source.getId();
            // Play hands the playlist to the service and starts at its current index, which is
            // passed on unchanged even if it is -1.
            if (resid == R.id.play) {
                if (audioService != null) {
                    // Start playing from the playlist's current track
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", index);
                    intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (resid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resid == R.id.stop) {
                // Stop playing the current playlist
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (resid == R.id.prev) {
                // Previous and next go through the service when it holds this playlist; otherwise
                // only the local current index moves and the list is redrawn.
                if (isServicePlayingPlaylist()) {
                    // Go to the previous track in the playlist
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the current playlist item back
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resid == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    // Advance to the next track in the playlist
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
	                // Advance the current playlist item
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
	            } else {
	                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            }
            } else if (resid == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resid == R.id.indicator_repeat) {
                // Each click cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
	}

    private void updatePlayPauseButtons(boolean servicePlaying) {
        // The pause button is shown only while playing on this playlist; in every other case play
        // is shown.
        boolean atCurrentTrack = servicePlaying && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (atCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (atCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String content) {
        // statusText is recorded even if the view is missing, so the saved state still holds it.
        statusText = content;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(content);
        }
    }

    private void setCurrentTimeText(String content) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(content);
        }
    }

    private void setTotalTimeText(String content) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(content);
        }
    }

    @Override
	public void onItemClick(int index) {
        // Negative indices, such as a position no longer in the list, are ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyThemeColors(int statusColor) {
        // -1 means no status color, so the toolbar theme's primary color is used; a theme id of 0
        // leaves normalColor unchanged.
        if (statusColor != -1) {
            // A non-default color was found.
            normalColor = statusColor;
        } else {
            // Use the contrast color of the toolbar theme
            int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (id != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
            }
        }

        // The accent is the theme's secondary color, with normalColor as its fallback and as the
        // value when no theme resolves.
        accentColor = normalColor;
        int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (id != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), normalColor);
        }


        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Text and timer indicators
        TextView seekText = (TextView) findViewById(R.id.track_title);
        if (seekText != null) {
            seekText.setTextColor(normalColor);
        }
        seekText = (TextView) findViewById(R.id.time_current);
        if (seekText != null) {
            seekText.setTextColor(normalColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Set up the shuffle and repeat mode indicators
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the accent tint; updateShuffleIndicator and
        // updateRepeatIndicator re-tint them per mode.
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusColor) {
        // -1 means no swatch, so the controls keep their background; colors are still re-applied
        // with the status color.
        if (toolbarSwatchColor != -1) {
            // Use the toolbar color as the controls background.
            toolbarColor = toolbarSwatchColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(statusColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
