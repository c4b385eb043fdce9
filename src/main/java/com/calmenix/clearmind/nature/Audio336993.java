/*
 * Runs one screen that lists audio tracks in a RecyclerView above a bar of player controls, and
 * drives playback through a bound AudioService and caching through a bound AudioCacheService. The
 * track list is built straight from resource arrays, or, when it can be expanded, loaded and
 * expanded by the Audio336993_PlaylistManager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Player changes reach the UI through AudioServiceReceiver broadcasts,
 * and a runnable polls the position each second while a track plays. onStart binds both services
 * and registers the receivers, and onStop undoes all of it and saves an expandable list. Row
 * context menus set sounds, share, cache and show track info through managed dialogs, and shuffle
 * and repeat choices persist in a named preferences file.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * Activity that listens to its own control buttons and to row clicks and row context menus from
 * PlaylistAdapter. Fields hold the displayed list, the service references and several flags that
 * carry work across permission prompts, dialogs and configuration changes.
 */
public class Audio336993 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,  PlaylistAdapter.ContextMenuListener {

	// parent class check
	private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();
	
	// startup
	private static boolean sInitialized = true;
	
	/**
	 * Compared with item URIs by differsFromLastBadHtml: a live stream whose URI equals it gets
	 * empty track info without being resolved. It is restored in onCreate and written back in
	 * onSaveInstanceState under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	// state saving
	private boolean retainingInstance;
	
	// build
	int appNameId = -1;
	/**
	 * The list shown by the adapter. It is replaced by the manager's list on load or expand
	 * broadcasts, and by the service's own instance when onServiceConnected finds both are the
	 * same list.
	 */
	private Playlist playlist;
	/**
	 * Sound type waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, or -1 for
	 * none. It is also the permission request code, so onRequestPermissionsResult can map a result
	 * back to a type.
	 */
	private int pendingSaveType = -1;
	/**
	 * Track index that goes with pendingSaveType; both are reset to -1 together whenever the
	 * request ends, is refused or is cancelled.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Set from Playlist.isExpandable over the track types and files arrays. True sends list
	 * loading through the playlist manager, and it also gates the save in onStop and the reload in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or onServiceConnected starts track 0 and then clears it; onCreate
	 * resets it to false.
	 */
	private boolean pendingRefresh;
	
	// station info
	private View	trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog's scroll view, read from the live view in
	 * onSaveInstanceState and reapplied in onPrepareDialog after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * The title, album, artist, year, server text and description below are filled by
	 * showTrackInfo and drawn by onPrepareDialog; an empty or null value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a fetch was asked for; it is saved as a
	 * parcelable so a restored activity starts with a zero playlist load age.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch, cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
	 * fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	// cache
	private AudioCacheService cacheService;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Set on connect and cleared on disconnect or when onStop unbinds, so unbindService is only
	 * called for a live binding.
	 */
	private boolean cacheServiceBound;
	private AudioCache cacheLoader;
	
	// ui
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
	 * starts it then. It is saved across configuration changes.
	 */
	private boolean startRefreshWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh menu item; it is true for expandable
	 * lists.
	 */
	private boolean needRefreshAction;
	/**
	 * Tint for primary controls and text; applyThemeColors replaces the starting value with a
	 * theme colour.
	 */
	private int activeColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators when off; applyThemeColors derives it from
	 * activeColor.
	 */
	private int inactiveColor = 0xdfffffff;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text given to setTitleText, kept even when the view is missing so it can be saved and
	 * shown again after rotation.
	 */
	private String statusText;
	
	// player service
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop; playTrack binds again
	 * when it is false.
	 */
	private boolean audioServiceBound = false;
	
	/**
	 * These five flags gate the ringtone, notification, alarm and share entries in the row context
	 * menu and in onContextItemSelected, plus the share action in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Created on the thread that builds the activity and used to post dialog work from fetch
	 * callbacks.
	 */
	private final Handler handler = new Handler();

	// toggles the current time while blinking
	private Blinker blinker = new Blinker(new Runnable() {
		// Each call flips the current time between visible and invisible. blinkVisible starts
		// false, so the first call hides the text, the second shows it, and so on.
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Visibility to apply on the blinker's next tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Guards against a second bindService while a bind is in flight. It is reset only when onStop
	 * unbinds, which it does while a bind is in flight as well.
	 */
	private boolean bindPending = false;
	
	/**
	 * Rotation of the default display, recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * One Toast reused by showToast, so a new message replaces the text of one still showing.
	 */
	private Toast toast = null;
	
	/**
	 * Toolbar background colour last given to onToolbarSwatchReady, also painted onto the player
	 * controls.
	 */
	private int toolbarColor;
	
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// broadcasts
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver reference is non-null only while it is registered; onStart registers it if it
	 * is null, and onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver; 
	
	/**
	 * Builds the controls and list, restores saved state and then picks how the playlist is
	 * obtained: if the manager is already loading it waits for its broadcast; an expandable list
	 * is loaded through the manager; otherwise the list is built at once from the resource arrays
	 * and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// toolbar
		setToolbarTitle(R.string.Audio336993_activity_title);
		
		// get audio controls
		ViewStub audioStub = (ViewStub)findViewById(R.id.music_controls);
		// The music_controls stub may be absent from the layout, so inflation and every button
		// lookup below are guarded.
		if (audioStub != null) {
			audioStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated view keeps the id declared in its own layout.
			audioStub.setInflatedId(View.NO_ID);
			View audioView = audioStub.inflate();
			// If inflation yields no view, the stub is hidden so it takes no space.
			if (audioView == null) {
				audioStub.setVisibility(View.GONE);
			}
		}
			
		// Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
		// the other buttons only need their listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);						
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		// get recycler view and stream list
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip re-measuring itself when row content changes, which
		// happens on every notifyDataSetChanged from player broadcasts.
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // get settings
	    if (appNameId == -1)
			appNameId = AppNames.getAppNameId(this);
		
		// restore instance state
		boolean haveTrackInfo = false;
	    // Restores the dialog, title and refresh state written by onSaveInstanceState, with the
	    // same keys. haveTrackInfo notes that an info fetch was in progress.
	    if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				haveTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown again at once instead of waiting for the next service
			// broadcast.
			if (statusText != null)
				setTitleText(statusText);
			startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here so a stale value can never start playback from refreshList or
		// onServiceConnected.
		pendingRefresh = false;
		
		// load playlist
		if (Audio336993_PlaylistManager.isLoading(this)) {
			// A load started by an earlier instance is still running, so no new one is started.
			// Only a fresh start works out expandability; after rotation the saved values are
			// kept.
			if (savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio336993_track_types, R.array.Audio336993_track_files);
				needRefreshAction = playlistExpandable;			
			}
			// An expansion already in progress shows the refresh animation; its broadcast stops
			// it.
			if (Audio336993_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio336993_track_types, R.array.Audio336993_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age of the saved list is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
				// day. A showing or pending info dialog drops it to 0.
				long timeout = (24 * 60 * 60 * 1000); // one day
				if (showingTrackInfo || haveTrackInfo)
					timeout = 0;
				loadPlaylist(timeout);
			}
			else {
				// A fixed list: the builder reads the four resource arrays under a fixed playlist
				// id, takes shuffle and repeat from preferences and records this class as owner,
				// and the list is shown at once.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.playlistId = "Audio336993/playlist_813847_584538_336993";
				builder = builder.fromResources(this, R.array.Audio336993_track_files, R.array.Audio336993_track_titles,
						R.array.Audio336993_track_descriptions, R.array.Audio336993_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// ads
		AdHelper.loadBannerAd(Audio336993.this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The display can be missing, so the rotation is read only when it is there.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// tint the player controls
    	applyThemeColors(-1);
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON list if it is not older than maxAgeMillis.
	 * The answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which leads to
	 * expandPlaylist) or ERROR on PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.action.LOAD", null, this, Audio336993_PlaylistManager.class);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio336993_playlist.json");
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts the service, so the service finds it in place when it runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.action.SAVE", null, this, Audio336993_PlaylistManager.class);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio336993_playlist.json");
		Audio336993_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stores the first fully visible row under "listIndex", plus the player state name and current
	 * track of the list, in the activity's private preferences. NO_POSITION (for example an empty
	 * list) is stored as row 0. commit writes synchronously.
	 */
	private void savePlaybackPosition() {
		if (layoutManager != null) {
			// save list position
			int firstRow = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstRow == RecyclerView.NO_POSITION)
				firstRow = 0;
	    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstRow);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}	
		}
	}
	
	/**
	 * Seeds the manager with an empty list that carries the playlist id, modes and owner, then
	 * sends the four resource array ids and the file name with SAVE_AFTER_EXPANDING set. The
	 * refresh animation started here is stopped by the PLAYLIST_EXPANDED broadcast or by an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio336993_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.playlistId = "Audio336993/playlist_813847_584538_336993";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio336993_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID", R.array.Audio336993_track_files);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio336993_track_titles);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio336993_track_descriptions);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio336993_track_types);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio336993_playlist.json");
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * Attaches a new adapter the first time and afterwards only swaps its list, then scrolls to
	 * the row saved by savePlaybackPosition. Does nothing until onCreate has found the recycler
	 * view.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio336993));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int firstRow = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstRow);
		}
		
		// With pendingRefresh set and the service bound, starts track 0 only when nothing would be
		// interrupted, then clears the flag.
		if (pendingRefresh && playlist != null && audioService != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSamePlaylist(currentPlaylist);
			// && binds tighter than ||: play when the service is stopped, or when it is paused on
			// a different list. Paused on this same list, the pause is kept.
			if (audioService.isStopped()
					|| audioService.isPaused() && sameList == false) {
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}
	
	/**
	 * A named preferences file, so shuffle and repeat choices are kept apart from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences("com.calmenix.clearmind.nature.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Returns the stored REPEAT_MODE name, or OFF when none is stored. valueOf throws for a stored
	 * name that is not a RepeatMode constant. The list, service and OFF fallbacks are reached only
	 * when the preferences object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode over the "PLAYLIST_MODE" key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears the field. The bar is enabled
	 * only while the service plays this list. When the track is prepared it shows duration and
	 * position, with -1 from the service shown as 0:00, and it starts the one-second position poll
	 * if playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());				
					// The service's title is copied only while titleView is null, that is after
					// onStop or playTrack cleared it, so broadcast titles are not overwritten each
					// time.
					if (titleView == null) {
						setTitleText(audioService.getTrackTitle());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Starts the progressUpdater chain, which keeps rescheduling itself while
						// the service plays.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is set on every update. User drags seek the service only if it
				// still plays this list, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
			                setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Play and pause buttons follow the service's playing state each time the bar is
				// refreshed.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// With no service or another list playing, the bar stays disabled so drags cannot
				// seek a track this screen does not own.
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * True only when the service is bound, a list is loaded and both are the same list by
	 * isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Moves the seek bar and time text to the service's position once a second. The chain ends on
	 * the first run where the service is no longer playing; updateSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
		            setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
		            setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
    };

    /**
     * Clears the fetch state, then posts to the handler so the dialog work runs on the handler's
     * thread even when a fetch callback arrives on another. With info null or the
     * TrackInfo.empty() instance, only the item's title shows and the server section is hidden.
     * Otherwise a song title is added after a blank line: item "Rain" with song "Drops" gives
     * "Rain", newline, newline, "Drops".
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
                    removeDialog(DIALOG_WAITING_ID);
					String serverInfo = null;
					if (info == null || info == TrackInfo.empty()) {
						trackInfoTitle = item.title;
						serverInfo = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// Five lines of server text: online or offline by whether info.online is
						// non-zero, current and unique listeners, peak, maximum and bitrate.
						serverInfo = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ newline + getString(R.string.metadata_max_listeners, info.maxListeners)
								+ newline + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = serverInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
                    showDialog(DIALOG_STREAM_INFO_ID);
                    differsFromLastBadHtml(item.uri);
				}
			});						
		}
    }
	
    /**
     * Ids for the managed dialogs: stream info, and the wait dialog whose preparation starts the
     * info fetch.
     */
    final static int DIALOG_STREAM_INFO_ID = 2;
    final static int DIALOG_WAITING_ID = 3;
    
	/**
	 * Called once per id by the framework's managed dialogs and reused until removeDialog. The
	 * info dialog inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState
	 * reads the scroll from. The wait dialog is indeterminate, and cancelling it cancels the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch(id) {
        case DIALOG_STREAM_INFO_ID:
			LayoutInflater factory = LayoutInflater.from(this);
        	trackInfoView = factory.inflate(R.layout.audio_track_info, null);        	
        	dialog = new android.support.v7.app.AlertDialog.Builder(this)
        		.setCancelable(true)
	            .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {                    
                    public void onCancel(DialogInterface dialog) {
                    	showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_WAITING_ID:
        	ProgressDialog pdialog = new ProgressDialog(this);
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {		
				@Override
				public void onCancel(DialogInterface dialog) {
					// Only a live fetch is cancelled; the dialog is removed so the next showDialog
					// builds it fresh.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_WAITING_ID);
					}
				}
			});
        	dialog = pdialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
	}
	
	/**
	 * Runs before each showing. For the info dialog it copies the trackInfo fields into the view,
	 * hiding the heading, rule and text of any empty section. For the wait dialog it starts the
	 * fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
        case DIALOG_STREAM_INFO_ID:
        	// A restored dialog with nothing to show, or with no view yet, is left as it is.
        	if (!showingTrackInfo || trackInfoView == null)
        		break;

        	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        	if (textView != null) {
        		// An empty title is replaced by the track_has_no_title string so the dialog never
        		// opens blank.
        		textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ) ?
        				trackInfoTitle : getString(R.string.track_has_no_title));
        	}

        	View headingView = trackInfoView.findViewById(R.id.artist_heading);
        	View lineView = trackInfoView.findViewById(R.id.artist_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        		if (headingView != null)
        			headingView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoArtist);
            		textView.setVisibility(View.VISIBLE);
        		}
        	}
        	else {
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (textView != null) {
            		textView.setVisibility(View.GONE);
        		}
        	}

        	headingView = trackInfoView.findViewById(R.id.album_heading);
        	lineView = trackInfoView.findViewById(R.id.album_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        		if (headingView != null)
        			headingView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoAlbum);
            		textView.setVisibility(View.VISIBLE);
        		}
        	}
        	else {
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (textView != null)
            		textView.setVisibility(View.GONE);
        	}

        	headingView = trackInfoView.findViewById(R.id.year_heading);
        	lineView = trackInfoView.findViewById(R.id.year_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
        		if (headingView != null)
        			headingView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoYear);
            		textView.setVisibility(View.VISIBLE);
        		}
        	}
        	else {
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (textView != null)
        			textView.setVisibility(View.GONE);        		
        	}

        	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        		if (headingView != null)
        			headingView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoShoutcast);
        			textView.setVisibility(View.VISIBLE);
        		}
        	}
        	else {
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (textView != null)
        			textView.setVisibility(View.GONE);        		
        	}

        	headingView = trackInfoView.findViewById(R.id.description_heading);
        	lineView = trackInfoView.findViewById(R.id.description_line);
        	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        		if (headingView != null)
        			headingView.setVisibility(View.VISIBLE);
        		if (lineView != null)
        			lineView.setVisibility(View.VISIBLE);
        		if (textView != null) {
        			textView.setText(trackInfoDescription);
        			textView.setVisibility(View.VISIBLE);
        			// The scroll is posted so it runs after the description is laid out; scrolling
        			// at once would be limited by the old content height.
        			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);	
        			if (scrollView != null) {
        				scrollView.post(new Runnable() { 
        					public void run() { 
        						scrollView.scrollTo(0, trackInfoScrollY);
        					} 
        				});
        			}
        		}
        	}
        	else {
        		if (headingView != null)
        			headingView.setVisibility(View.GONE);
        		if (lineView != null)
        			lineView.setVisibility(View.GONE);
        		if (textView != null)
        			textView.setVisibility(View.GONE);        		
        	}
            break;
        case DIALOG_WAITING_ID:
			// trackInfoItem is set by the context menu or restored from saved state before
			// showDialog; without it a failure runnable is posted and no fetch starts.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Audio336993_ItemInfoFailedRunnable(this));
				}
				break;
			}
			// Live streams are resolved by MediaResolver, except a URI equal to lastBadHtml, which
			// gets empty info at once. Other tracks read their metadata from an asset descriptor
			// or from the stream URI.
			if (item.trackType.isLiveStream()) {
				if (differsFromLastBadHtml(item.uri)) {
					// Re-stored so a configuration change during the fetch saves the item and a
					// restored wait dialog starts the fetch again.
					trackInfoItem = item;
	            	MediaResolver.ResolveListener tListener = new Audio336993_ItemResultListener(this, item);
	            	trackInfoTask = new MediaResolver(tListener);
	            	((MediaResolver)trackInfoTask).execute(item.uri);        	
				}
				else {
					showTrackInfo(item, TrackInfo.empty());					
				}
			}
			else {
            	trackInfoItem = item;
            	TrackInfoListener tListener = new Audio336993_ItemLoadedCallback(this, item);
            	// Asset paths are relative to the playlist folder when one is set. For example,
            	// folder "sounds" and uri "rain.mp3" open "sounds/rain.mp3". If the descriptor
            	// cannot be opened, the task state is cleared and the info dialog shows only the
            	// item's title and description.
            	if (item.isAsset()) {
            		AssetInfoTask task = new AssetInfoTask(tListener);
            		trackInfoTask = task;
            		try {
            			String file = item.uri;
            			// The list is not there yet when a restored wait is prepared.
            			String folder = playlist != null ? playlist.folder : null;
            			if (folder != null && folder.equals("") == false) {
            				file = folder + "/" + file;
            			}
            			// openFd throws IOException when no asset has that path; the catch below
            			// then falls back.
            			task.execute(getAssets().openFd(file));
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio336993_ItemInfoFallbackRunnable(this, item));
						}
					}
            	}
            	else {
            		trackInfoTask = new StreamInfoTask(tListener);
            		((StreamInfoTask)trackInfoTask).execute(item.uri);        		
            	}
			}
            break;
        default:
        	break;
        }
	}	
	
	/**
	 * False for a null URL, so items without a URI are never resolved.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, the URI is not empty and the service's file path
	 * for it exists on disk.
	 */
	private boolean isCachedFilePresent(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
	}

	/**
	 * The menu item id carries the track index and the group id carries the action code. Id -1
	 * goes straight to super. Every listed action code returns true even when its feature flag is
	 * off, and unlisted codes fall through to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int which = item.getGroupId();
		
		boolean handled = false;
		switch(which) {
		// Sound setting needs two grants in turn: write-settings first (through the system screen
		// if missing), then the storage permission. The type and index travel in the pending
		// fields between steps.
		case 1: // set as ringtone
			if (ringtoneEnabled) {
				if (canWriteSettings()) { 
					setAsSoundWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsWithPermission(1, trackIndex);
				}
			}
			handled = true;
			break;
		case 2: // set as notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) { 
					setAsSoundWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsWithPermission(2, trackIndex);
				}
			}
			handled = true;
			break;
		case 3: // set as alarm
			if (alarmEnabled) {
				if (canWriteSettings()) { 
					setAsSoundWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsWithPermission(3, trackIndex);
				}
			}
			handled = true;
			break;
		// Shares the formatted track text, or "listening to" with the app name when the item gives
		// no text.
		case 4: // share track
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
			        AudioItem audioItem = playlist.getItem(trackIndex);
			        String title = null;
					if (audioItem != null) {
						title = formatTrackText(audioItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
					}
			        else {
			        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			        }
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);		
				}
			}
			handled = true;
			break;
		// The item is stored before showDialog because onPrepareDialog for the wait dialog reads
		// it to start the fetch.
		case 6:	// track info
			if (playlist != null) {
		        final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(DIALOG_WAITING_ID);
				}
			}
			handled = true;
			break;
		// Only downloadable, non-live items are cached. A bound cache service is called directly;
		// otherwise a DOWNLOAD intent with AUTOPLAY carries the same request.
		case 11:	// cache and play a track
			handled = true;
			if (playlist != null) {
				boolean playFromCache = true;
		        final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false /*saveAfterDownload*/, playFromCache);
					}
				    else {
						Intent download = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        download.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
				        download.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", playFromCache);
				        startService(download);
				    }
					getEventName();
					getActivityTitleForAnalytics();
			    }
			}
			break;
		// Same path as the case above with autoplay off.
		case 12:	// cache a track
			handled = true;
			if (playlist != null) {
		        final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(audioItem.uri, false /*saveAfterDownload*/, false /*playFromCache*/);
					}
				    else {
						Intent download = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				        download.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
				        download.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
				        startService(download);
				    }
				}
			}
			break;
		// Needs the bound service; there is no intent fallback for cancelling.
		case 13:	// stop caching a track
			handled = true;
			if (playlist != null && cacheService != null) {
		        final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both playing from cache and playing from the web go through playTrack.
		case 14:	// play a track from local cache
		case 15:	// play a track from the web
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Pauses only when the service plays this list and this row is its current track.
		// startIndex and autoplay are set before the PAUSE intent.
		case 16:	// pause the current track
			if (audioService != null && playlist != null) {
				// only pause if we're playing the same playlist, we must already be on this track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (currentTrack) {
					currentTrack &= playlist.isCurrentIndex(trackIndex);
				}
				if (currentTrack) {
					audioService.startIndex = 0; // use this track the next start
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			handled = true;
			break;
		// Same check as pause, followed by a STOP intent.
		case 17:	// stop the current track
			if (audioService != null && playlist != null) {
				// only stop if we're playing the same playlist, we must already be on this track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (currentTrack) {
					currentTrack &= playlist.isCurrentIndex(trackIndex);
				}
				if (currentTrack) {
					audioService.startIndex = 0; // use this track the next start
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			handled = true;
			break;
		// On the current track, seeks to 0 and resets its cached progress. On another track, only
		// the cached progress is reset, which needs the cache service. Rows are redrawn when
		// either happened.
		case 18:	// play the current track from the beginning
			if (audioService != null && playlist != null) {
				// only seek if we're playing the same playlist, we must already be on this track
				boolean currentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (currentTrack) {
					currentTrack &= playlist.isCurrentIndex(trackIndex);
				}
				boolean changed = false;
				if (currentTrack) {
					audioService.startIndex = 0; // use this track the next start
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
					}
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getTrackUri(trackIndex), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			handled = true;
			break;
		// Deletes through the bound service, or through a DELETE intent when it is not bound.
		case 19:	// delete a track from local cache
			if (playlist != null) {
		        final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(audioItem.uri);
				    }
				    else {
						Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
				        startService(intent);
				    }
			    }
			}
			handled = true;
			break;
		}
		
		if (handled)
			return true;
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Records the request, then checks the storage permission. If missing, it shows an explanation
	 * first when the platform asks for one, and requests with the type as request code. If
	 * granted, it sets the sound now and clears the pending state.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingSaveType = type;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // Show an expanation to the user *asynchronously* -- don't block
		        // this thread waiting for the user's response! After the user
		        // sees the explanation, try again to request the permission.
	        	showConfirmDialog(getString(R.string.file_save_permission_request), 
	            	new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog, int which) {
	            			switch(which) {
	            			case DialogInterface.BUTTON_POSITIVE:
		                        ActivityCompat.requestPermissions(Audio336993.this,
		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                                pendingSaveType);
		        				break;
	            			default:
	        	            	// The negative button shares this listener (see
	        	            	// showConfirmDialog), so any non-positive choice drops the pending
	        	            	// request.
	        	            	pendingSaveType = -1;
	        	            	pendingTrackIndex = -1;
	    						break;
	            			}
	            		}
	   				},
	            	new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
		                	pendingSaveType = -1;
		                	pendingTrackIndex = -1;
						}						
					});

		    } else {
		        // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                                type);
	            // the type doubles as the request code; the callback method gets the
	            // result of the request.
		    }
		    return;
		}
		else {
			switch(type) {
			case 1:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSaveType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains, then opens the system write-settings screen for this package with request code 50;
	 * onActivityResult picks the flow up again from the pending fields.
	 */
	private void requestWriteSettingsWithPermission(int type, int index) {
		pendingSaveType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), 
            	new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			switch(which) {
            			case DialogInterface.BUTTON_POSITIVE:
            				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
            				intent.setData(Uri.parse("package:com.calmenix.clearmind.nature"));
            				startActivityForResult(intent, 50);
	        				break;
            			default:
        	            	pendingSaveType = -1;
        	            	pendingTrackIndex = -1;
    						break;
            			}
            		}
   				},
            	new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
	                	pendingSaveType = -1;
	                	pendingTrackIndex = -1;
					}						
				});
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types from setAsSoundWithPermission; a grant sets the
	 * pending track as that type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 1: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case 2: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case 3: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default: {
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        }
	    }
	    // Pending state is cleared after every result, including codes handed to super, so a later
	    // grant cannot reuse a stale index.
	    pendingSaveType = -1;
		pendingTrackIndex = -1;
	}	

	/**
	 * Code 50 returns from the write-settings screen. If the permission is now held, the saved
	 * request goes on to the storage permission step; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			// returning from the write settings screen
			case 50:
				if (canWriteSettings()) {
					if (pendingSaveType != -1 && pendingTrackIndex != -1) {
						setAsSoundWithPermission(pendingSaveType, pendingTrackIndex);
					}
				} else {
					pendingSaveType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 there is no runtime write-settings grant, so it is treated as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this))
				return true;
			else
				return false;

		} else {
			return true;
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		
		if (position < 0)
			return;
		
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Uses the group id for the action code and the item id for the row, as onContextItemSelected
	 * expects. The info entry needs an item at that position, and the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.calmenix.clearmind.nature.SetRingtoneService.ERROR".equals(action)) { 
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a list, a valid index, not a live stream, and
	 * telephony when a ringtone is asked for. Each failure shows a toast naming the sound type.
	 * Success hands the item, list folder and type to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) { 
			if (playlist != null){	
		        AudioItem audioItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else { 
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text before looking for the view, so statusText is current even when the controls
	 * are missing. The view is looked up lazily because onStop and playTrack clear the field.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Looked up lazily and cached; the text is dropped silently if the layout has no such view.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Same lazy lookup; the blinker also reads currentTimeView, so it only blinks once this has
	 * run.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service plays this list, so another list playing leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else 
				pauseButton.setVisibility(View.GONE);			
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Hands a new list to the service. If the service already holds a list that neither equals the
	 * old list nor is the same list as the new one, the service is left alone. Otherwise the
	 * service's current track is kept selected in the new list and its playback state is copied
	 * over.
	 */
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// keep the track of the audio service selected in the new list
			    	int currentIndex = audioPlaylist.getCurrentIndex();
			    	// The service list's index is trusted only if that entry is the service's
			    	// current item. Otherwise the current item is looked up in the new list, first
			    	// as an item and then by URI; for example, index 3 holding another track may
			    	// become index 5 where the URI matches.
			    	if (currentIndex == -1 || AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()) == false) {
				    	AudioItem audioItem = audioService.getCurrentItem();
				    	if (audioItem != null) {
							currentIndex = newPlaylist.indexOf(audioItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
				    	}
				    	else {
				    		currentIndex = -1;
				    	}
				    }

			    	if (newPlaylist.isValidIndex(currentIndex)) {
			    		newPlaylist.setCurrentIndex(currentIndex);
			    	}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0; // use this track the next start
		}
	}

	/**
	 * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's list with
	 * the preference modes and attach it to the service. NOT_LOADED starts an expansion, and ERROR
	 * stops the animation only for expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}		

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, since it compares against the old list. No
				// service gives false; a service with no list, or with the same list as before,
				// gives true; a service playing another list gives false.
				boolean serviceFollowsList = (audioService != null
						&& !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio336993_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved back at once; the EXPANDED branch does not
					// save, since expandPlaylist already asked the manager to save after
					// expanding.
					savePlaylist();
					if (serviceFollowsList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
			    	// A service paused on this list starts the blinker so the time flashes.
			    	if (audioService != null && isPlayingCurrentPlaylist() == true) {
						AudioService.PlaybackState state = audioService.getState();
			    		if (state == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
			    		}
			    	}			    		
				}
			}
			else if ("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved or too old, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceFollowsList = (audioService != null
						&& !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist temp = Audio336993_PlaylistManager.getCurrentPlaylist();
				if (temp != null) {
					playlist = temp;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (serviceFollowsList) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs even when the manager returns no list, so the animation cannot keep
				// spinning.
				stopRefreshAnimation();
			}
			else if ("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.ERROR".equals(action)) {
				String code = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS");
				if (code != null) {
					// valueOf throws on a status name that is not a PlaylistStatus constant.
					// Of the known errors, only ERROR_EXPANDING stops the refresh animation
					// started by expandPlaylist.
					PlaylistStatus status = PlaylistStatus.valueOf(code);
					switch(status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors service broadcasts into the controls, but only while the service plays this list;
	 * anything about another list is ignored. State changes redraw all rows afterwards, so row
	 * indicators follow the player.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}		

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false)
				return;
	        if ("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED".equals(action)) {
			    String playbackState = intent.getStringExtra("com.calmenix.clearmind.nature.extra.STATE");
			    intent.getIntExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
			    // valueOf throws when the STATE extra is not a PlaybackState name.
			    switch(AudioService.PlaybackState.valueOf(playbackState)) {
			    case Playing:
			    	updateSeekBar();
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
			    case Stopped:
		        	// The seek bar is looked up again because onStop clears the field.
		        	if (seekBar == null)
		        		seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
			        setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// The title is blanked when stopped unless it already shows the no_track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;
			    // The pause button shows while preparing, so the user can stop a slow start.
			    case Preparing:
			    	if (audioService != null) {
			    		setTitleText(audioService.getTrackTitle());
			    	}
					updatePlayPauseButtons(true);
					if (blinker != null && currentTimeView != null) {
						blinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null)
						seekBar.setProgress(0);
			        setCurrentTimeText("0:00");
					break;
				default:
					break;	
			    }
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null)
			    	adapter.notifyDataSetChanged();
	        }
	        else if ("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED".equals(action)) {
	        	// Position updates are dropped until updateSeekBar has cached the bar.
	        	if (seekBar != null) {
	        		int position = intent.getIntExtra("com.calmenix.clearmind.nature.extra.SEEK_POSITION", 0);
	    			seekBar.setProgress(position);
	    			setCurrentTimeText(TimeFormatter.format(position));
	        	}
	        }	        
	        else if ("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT");
	        	// An empty now-playing text shows no_track. A non-empty one arriving while the
	        	// service is stopped is blanked, unless the title already shows no_track.
	        	if (nowPlaying == null || nowPlaying.length() == 0) {
	        		nowPlaying = getString(R.string.no_track);
	        	}
	        	else if (audioService != null) {
	        		if (audioService.getState() == AudioService.PlaybackState.Stopped) {
	        			if (statusText != null && !statusText.equals(getString(R.string.no_track)))
	        				nowPlaying = "";
					}
	        	}
				setTitleText(nowPlaying);		
	        }
	        else if ("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED".equals(action)) {
	        }
	        else if ("com.calmenix.clearmind.nature.broadcast.ERROR".equals(action)) {
	            final String message = intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");
	            // A service error replaces the title; a missing message leaves it as it is.
	            if (message != null) {
		    		setTitleText(message);
	            }
	        }
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets
	 * startRefreshWhenReady so onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startRefreshWhenReady = false;
		}
		else {
			// start once the menu item is available
			startRefreshWhenReady = true;
		}
	}
	
	/**
	 * Clears the pending flag even when there is no menu item, so a later menu build does not
	 * start a stale animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startRefreshWhenReady = false;
	}
	
	// other functions
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so only a reported PHONE_TYPE_NONE
		// disables ringtone options.
		boolean hasTelephony = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return hasTelephony;
	}

	/**
	 * Builds "title (artist, album, year)" from whichever parts exist. For example, title Rain,
	 * artist Trio and album Forest give "Rain (Trio, Forest)". For a streamable item the URI
	 * follows after a space. Without a title only the URI is used. The result is wrapped in the
	 * listening_to string; it is empty when there is nothing to describe.
	 */
	private String formatTrackText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				s = title;
				if (item.hasShareableUrl()) {
					if (s !=  null && s.length() > 0)
						s += " ";
					s += item.uri;
				}
			}
			else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					s = item.uri;
				}			
			}
		}
		return s.length() > 0 ? getString(R.string.listening_to, s) : "";
	}
	
    /**
     * primaryColor -1 means take the primary colour of the toolbar theme; if the theme attribute
     * resolves to 0, activeColor keeps its current value. Main controls, title and times get
     * activeColor, and shuffle and repeat get the secondary colour derived from it.
     */
    private void applyThemeColors(int primaryColor) {
        // Compute our secondary color
    	if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = primaryColor;
			}
    	}
		else {
			activeColor = primaryColor;
		}
    	
        inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
    	return "Audio".toLowerCase() + "_event";
    }
    
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio336993_activity_title);
	}
	
	/**
	 * Names of parent activities come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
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
	protected boolean isParentReachable() { 
		return sParentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
 	}

	/**
	 * The share item is pinned to the action bar with its icon, or removed. The refresh item is
	 * kept only when needRefreshAction is set, and a refresh asked for before the menu existed
	 * starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);

	    if (showShareAction) {
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
		    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	item.setIcon(R.drawable.ic_share_black_24dp);
		    }
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    
	    if (needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (startRefreshWhenReady) {
	    		startRefreshAnimation();
	    	}
	    }
	    else {
	    	refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
	    }

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	/**
	 * Checks the shuffle and repeat radio entries from the stored modes each time the menu opens,
	 * so they match changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Menu selections change modes, stop playback, jump to the playing row, refresh or share.
	 * Unhandled ids go to super, and false is returned only when super also declines.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(mode, null);
				break;
			}
			// Repeat entries take effect and count as handled only when a list exists.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
    			break;
			// Scrolls only when the service plays this list and its current index is valid here;
			// otherwise a toast reports no current track.
			case R.id.goto_current_track:
				if (isPlayingCurrentPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
					layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			// The position is saved first so refreshList can scroll back to it after the expanded
			// list arrives.
			case R.id.refresh:
				// save where we are and expand the playlist if necessary
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Prefers the prepared service track: "listening to" its title (unless it is the
			// no_track text), then its shareable URI. Otherwise the list's current item is
			// formatted. If neither gives text, the app name is shared.
			case R.id.share:
				String s = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						s = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUrl()) {
							if (s !=  null && s.length() > 0)
								s += " ";
							s += audioItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					s = formatTrackText(playlist.getCurrentItem());							
				}
				if (s.length() == 0) {
					s = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, s);
				startActivity(intent);						
				handled = true;
				break;
		}
		
		if (!handled && !super.onOptionsItemSelected(item)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Positive and negative buttons share one click listener, so callers switch on the button id;
	 * dismissing with back calls the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, onClick)
	    	.setNegativeButton(android.R.string.cancel, onClick)
	    	.setOnCancelListener(onCancel).create().show();    	
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Sets the mode on this list, shuffling it for SHUFFLE, and on the service's list. The service
	 * list is shuffled only when there is no list here or its order differs from this list's; with
	 * the same order it keeps what was just computed. The mode is then stored.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (serviceList.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
					// we're playing a different list; randomize by shuffling
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Sets the mode on the service and the list, updates the indicator and stores it, so
	 * getRepeatMode returns it on the next read.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * SEQUENTIAL restores the shuffle icon in the inactive colour; SHUFFLE keeps the current icon
	 * and tints it active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color = 0;
			switch(mode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			case SHUFFLE:
				color = activeColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
				return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
	 * repeat icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = 0;
			switch(mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));			
				color = activeColor;
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
				return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);			
		}
	}

	/**
	 * Handles the control bar. Previous and next go to the service when it plays this list;
	 * otherwise they only move the selection in this list and redraw the rows. Play hands this
	 * list to the service and starts at its current index.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch(view.getId()) {
			case R.id.prev:
				// skip within the service only if it is playing this playlist
				if (isPlayingCurrentPlaylist()) {
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // use this track the next start
					Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					play.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					play.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
					startService(play);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
    			break;
			case R.id.next:
				// skip within the service only if it is playing this playlist
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between sequential and shuffle, with a toast naming the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
				}
				else {
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				switch(getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				break;				
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Loads the banner ad again into the same layout once the delayed load fires.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBannerAd(Audio336993.this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Saves the list position on each pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}

	/**
	 * Only expandable lists are refreshed on return. Status EXPANDED expands again, SAVED reloads
	 * with a one-day maximum age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio336993_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L); // one day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every key onCreate restores. The scroll offset is read from the live dialog only
	 * while it shows; otherwise the stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startRefreshWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services once; bindPending stops a second bind while one is in flight. Registers
	 * the three receivers if they are not registered, then refreshes the seek bar for a service
	 * that may already be bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.calmenix.clearmind.nature.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service for the binding if it is not running; the START
			// action and player type ride on the intent.
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.calmenix.clearmind.nature.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED");
			filter.addAction("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED");
			filter.addAction("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED");
			filter.addAction("com.calmenix.clearmind.nature.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calmenix.clearmind.nature.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calmenix.clearmind.nature.Audio336993.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		updateSeekBar();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache task and
	 * stops the blinker. It also unbinds, unregisters all receivers and drops cached views so they
	 * are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio336993_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The blinking stops and the time shows; a paused service starts it again on connect.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// A bind still in flight is released too.
		if (audioServiceBound || bindPending) {
			unbindService(audioConnection);
			audioServiceBound = false;
			bindPending = false;
		}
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
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Background -1 means no swatch colour, so the controls keep theirs; the foreground goes to
	 * applyThemeColors, where -1 falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	////////////////////////////////////////////////////////////////////////////////////////
	// player stuff
	////////////////////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioConnection = new ServiceConnection() {	    
		// Takes the service from the binder and syncs to it. An empty service gets this list; a
		// service holding the same list replaces this screen's list with its own instance so both
		// share the current index. A service playing another list is left alone.
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			audioServiceBound = true;
			updateSeekBar();
    		AudioService.PlaybackState state = audioService.getState();
    		if (state == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
    		}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0; // use this track the next start
					audioService.setAutoPlay(false);
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; the service reference stays until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};
	
	/**
	 * Selects the row, then starts it only when the adapter has an item at that position and the
	 * service reference exists. titleView is cleared so the next seek bar update copies the new
	 * title. An unbound service is bound again with the same start intent.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0; // use this track the next start
				audioService.setAutoPlay(false);
				Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				start.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", position);
				startService(start);	
				titleView = null;
				if (audioServiceBound == false) {
					bindPending = true;
					bindService(start, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();				
				}
			}			
		}
	}

	/**
	 * Once connected, the cache service is pointed at this screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {        
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.requestFile("Audio336993_cache.dat");
		}
		
		// Only the flag and loader are cleared; cacheService keeps its reference.
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Reconciles cache records with the list off the main thread. A downloaded record keeps its
	 * flag only when verifyCachedFiles() is true and the file exists. Queued items start
	 * downloading when auto-download is on, and PLAYING or STREAMING marks are kept only on the
	 * service's current track of this list.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		
		Audio336993 activity;
		
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean cleanup = CacheSettings.verifyCachedFiles();
				boolean loadInBackground = CacheSettings.autoDownloadQueued();

				if (activity.audioService != null) {
					final boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, the empty item stands in so no row matches as
					// the current track.
					AudioItem currentItem = (same ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int count = activity.playlist.size();
					// The loop checks for cancellation before each item, so a cancel in onStop
					// ends it early.
					for(int i = 0; (!isCancelled() && i < count); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						boolean sameItem = audioItem.isSameTrack(currentItem);
						if (activity.cacheService.contains(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.downloaded) {
								// check whether the cached file is still there
								boolean found = cleanup && activity.isCachedFilePresent(uri);
								if (!found) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
							CacheItem.CacheStatus state = item.status;
							if (loadInBackground && state == CacheItem.CacheStatus.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
									activity.cacheService.download(audioItem.uri, false /*saveAfterDownload*/, false /*playFromCache*/);
								}
							}
							else if (state == CacheItem.CacheStatus.PLAYING
								|| state == CacheItem.CacheStatus.STREAMING) {
								// reverify the playing and streaming states, make sure only the current track has one of these
								if (!same || !sameItem) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
						}
						// The current track gets STREAMING or PLAYING while playing and PAUSED
						// while paused; in any other state it is left unchanged.
						if (same && sameItem) {
							CacheItem.CacheStatus state;
							if (activity.audioService.isPlaying()) {
								state = (activity.audioService.isStreaming() ?
									CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
							}
							else if (activity.audioService.isPaused()) {
								state = CacheItem.CacheStatus.PAUSED;
							}
							else {
								continue;
							}
							activity.cacheService.setStatus(uri, state);
							changed = true;
						}
					}
				}
				else {
					// Without a service, only the downloaded flags are checked.
					final int count = activity.playlist.size();
					for(int i = 0; (!isCancelled() && i < count); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.cacheService.contains(uri)) {
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.downloaded) {
								// check whether the cached file is still there
								boolean found = cleanup && activity.isCachedFilePresent(uri);
								if (!found) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}
		
		@Override
		protected void onCancelled() {
		}
		
        /**
         * Rows are redrawn only when a record changed and the task was not cancelled.
         */
        protected void onPostExecute(Boolean result) {
	        if (!isCancelled() && result.booleanValue() == true && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
	        }
		}		
	}
}
