/*
 * Presents an audio playlist as a scrolling list with a playback panel, and forwards play, pause,
 * seek, skip, shuffle, repeat and per-track context-menu actions to a bound playback service and a
 * bound cache service. The playlist is either built at once from resource arrays or, when those
 * arrays make it expandable, loaded or expanded by a separate playlist manager service that hands
 * the result back through a broadcast and a static slot. Playback broadcasts drive the seek bar,
 * times, title and play/pause buttons, but only while the service holds a playlist matching this
 * one. Shuffle and repeat choices live in shared preferences and are copied onto both the
 * activity's and the service's playlist. Setting a track as ringtone, notification or alarm sound
 * first passes a settings-write grant and a storage permission, then hands the work to another
 * service.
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
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * Serves as the click listener for the panel buttons and as the adapter's item-click and
 * context-menu listener, so taps and long presses on rows and controls all come back into this
 * activity, which then acts locally or through the services.
 */
public class Audio337386 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	// Dialog ids
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * Shown while track details are fetched; preparing this dialog is what starts the lookup, and
	 * postTrackInfo swaps it for the details dialog once a result arrives.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Request code for the system screen that grants the settings write permission
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 50;

	// Context menu group ids; the first three also serve as permission request codes
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Each context menu entry is added with one of these as its group id and the track index as
	 * its item id; onContextItemSelected switches on the group and reads the index back from the
	 * item id.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_DELETE_CACHED = 19;

	/**
	 * Background colour from the toolbar swatch, painted onto the control panel in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Taken from the binder in playbackConnection; null until the bind completes and again after
	 * onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The activity's own playlist. It is replaced by the service's object when both describe the
	 * same list (onServiceConnected) and by the manager's result on a load or expand broadcast.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one checker serves every instance of this screen in the process;
	 * isParentReachable asks it about the parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * serviceBound is set once onServiceConnected runs; serviceBinding is set just before
	 * bindService is called and reset only in onStop, so onStart issues no second bind while one
	 * is pending or held.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Whether the options menu keeps its refresh entry; set from the expandable flag in onCreate
	 * and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;

	/**
	 * One toast reused by showToast, so successive mode messages update the same toast instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;

	/**
	 * Feature switches, each starting true here. The tone and share switches are tested both when
	 * the context menu is built and when an entry is chosen; shareInToolbar decides whether the
	 * share action sits in the toolbar or is removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInToolbar = true;

	/**
	 * Views fetched lazily through findViewById by their setters. trackTitleView and seekBar are
	 * nulled in onStop, and playTrack clears trackTitleView, which makes updatePlaybackUi reload
	 * the title from the service.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created while the activity is constructed, on the main thread, so runnables posted from
	 * lookup callbacks run where views and dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation of the default display, captured in onCreate; -1 until then or when no display is
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Last text put into the title view; saved with the instance state and compared with the "no
	 * track" string when playback stops.
	 */
	private String statusText;

	/**
	 * View of the details dialog, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track details state: showingTrackInfo is true while the details dialog is open,
	 * trackInfoItem is non-null while a lookup is pending, and the text fields hold what the
	 * dialog shows. All of them go into the saved state so a rotation can bring the dialog back.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A uri for which isNewHtml answers false, which makes a live-stream lookup skip the resolver
	 * and post empty details. It travels through the saved state, and volatile makes a write on
	 * one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the following onPause.
	 */
	private boolean retainingInstance;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner is wanted before the menu item exists; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	private AudioCache loadTask;
	/**
	 * Chosen by Playlist.isExpandable from the track types and files arrays; true sends the
	 * playlist through the manager's load and expand path, false builds it directly in onCreate.
	 */
	private boolean playlistExpandable;

	private static boolean sFirstRun = true;
	/**
	 * -1 means the app name id has not been looked up yet; onCreate fills it once, and the share
	 * fallback text uses it.
	 */
	int appIdentity = -1;

	/**
	 * When true, the next service connection or refreshList may start track 0 and clears it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * The tone action and track waiting for a permission, or -1 for none. The type is passed on as
	 * the permission request code, and both are reset once the request is answered or declined.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Tints for active and inactive controls; applyThemeColors recomputes them in onCreate and
	 * again when the toolbar swatch arrives.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	/**
	 * Current phase of the blink, flipped on every run of the blinker's task.
	 */
	private boolean blinkOn = false;
	/**
	 * Each run shows or hides the current time according to blinkOn and flips it, so repeated runs
	 * make the paused position blink; stopBlinking forces the view visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The time view is found lazily by setCurrentTime, so it may still be null here.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	// a ServiceConnection for audio playback functions
	private ServiceConnection playbackConnection = new ServiceConnection() {

		// Runs on the main thread once the playback service is bound. It stores the service,
		// refreshes the panel, restarts the blink for a paused service, then reconciles playlists:
		// a matching service playlist is adopted as the activity's own, a missing or empty one is
		// replaced by the activity's playlist, and a different non-empty one is left alone.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds because this connection is bound only to AudioService, in onStart and
			// playTrack.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// An empty service playlist counts as none, so the service is handed this
				// activity's list instead.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// same playlist, use the service's copy
						playlist = servicePlaylist;
						// startIndex 0 with auto play off is set every time this activity
						// adopts or hands over a playlist.
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						// The adapter is pointed at the adopted object so the rows reflect the
						// playlist the service now updates.
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// nothing loaded in the service, just give it the current playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh requested before the service was bound starts from the first track
				// now.
				if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			// The indicators follow the stored preferences rather than either playlist's own
			// fields.
			updateShuffleIndicator(getShuffleModeSetting());
			updateRepeatIndicator(getRepeatModeSetting());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// a ServiceConnection for audio cache functions
	private boolean cacheServiceBound;
	/**
	 * Each receiver is registered in onStart and unregistered and nulled in onStop, so null means
	 * not registered.
	 */
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Same cast as for the playback service; once bound, the cache service is given the
			// name of this screen's cache data file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.requestFile("Audio337386_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The pending load task is dropped together with the connection.
			cacheServiceBound = false;
			loadTask = null;
		}
	};

	/**
	 * Builds the share text. Example: title "Rain", artist "Band", year "2001" and no album gives
	 * "Rain (Band, 2001)", and a remote item then adds a space and its uri. With no title the uri
	 * is used alone. The result is wrapped in R.string.listening_to; it is empty when there is
	 * nothing to describe, as for a null item.
	 */
	private String describeItem(AudioItem item) {
		String msg = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				// Report title, artist, album and year (when available)
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// Whichever of artist, album and year are present are joined by commas inside one
				// pair of parentheses: artist and year gives "(Band, 2001)", album alone gives
				// "(Live)", and with none of them no parentheses are added.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", " + album;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveAlbum) {
						title += album;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				msg = title;
				// The uri is added after the title only for items that report a shareable url, for
				// example "Rain (Band)" then a space and the uri.
				if (item.hasShareableUrl()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += item.uri;
				}
			}
			else {
				// Without a title only the uri is used, and a null or empty uri leaves the message
				// empty.
				title = item.uri;
				if ((title != null) && (title.length() > 0)) {
					// No text for item; report URL
					msg = item.uri;
				}
			}
		}
		// An empty message stays empty instead of becoming the bare listening_to text, so callers
		// can supply their own fallback.
		return msg.length() > 0 ? getString(R.string.listening_to, msg) : "";
	}

	/**
	 * Records the action in pendingType and pendingIndex, then either sets the tone at once when
	 * storage write access is already granted or asks for it. type must be one of the three tone
	 * ids because it becomes the permission request code that onRequestPermissionsResult maps back
	 * to a tone kind; the track there comes from pendingIndex.
	 */
	private void setToneWithPermission(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the user sees an explanation
			// first; OK requests the permission with the stored type as code, while Cancel, any
			// other button or backing out clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio337386.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio337386.this.pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio337386.this.pendingType = -1;
								Audio337386.this.pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio337386.this.pendingType = -1;
						Audio337386.this.pendingIndex = -1;
					}
				});
			}
			else {
				// No rationale needed, so the request goes out at once and its answer arrives in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// Any type other than the three tone ids does nothing here but still clears the
			// pending action below.
			switch (type) {
				case CONTEXT_MENU_SET_RINGTONE:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case CONTEXT_MENU_SET_NOTIFICATION:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case CONTEXT_MENU_SET_ALARM_SOUND:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared so a later settings-screen result, which checks pendingType, cannot replay a
			// tone that was already set.
			this.pendingType = -1;
			this.pendingIndex = -1;
		}
	}

	/**
	 * Starts the playlist manager service to read the saved JSON playlist, passing the age limit
	 * unchanged, for example 86,400,000 ms for one day or 0 as onCreate uses while track details
	 * are involved. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylistFromFile(long maxAgeMillis) {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.LOAD", null, this, Audio337386_PlaylistManager.class);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio337386_playlist.json");
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the fields used by the track info dialog. A null trackInfo, or the TrackInfo.empty()
	 * instance (compared by reference), yields only the item title and description. Artist, album
	 * and year are always blanked, so those sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// The shared TrackInfo.empty() instance is recognised by identity, so an equal but
		// separate object still takes the detailed branch.
		if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
			String lineSep = System.getProperty("line.separator");
			// With a song title the dialog title becomes the item title, a blank line, then the
			// song, for example "Radio", an empty line, "Song A".
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			// Builds the stream status section as five lines: online or offline, current and
			// unique listeners, peak listeners, maximum listeners and bitrate, each formatted by
			// its string resource.
			trackInfoShoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep + getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item itself whatever the lookup returned.
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. The pending task and item are cleared at once, so a state
	 * save before the post runs no longer restores the waiting dialog; the dialog swap itself is
	 * posted through the handler so it runs on the main thread whatever thread calls this.
	 */
	void postTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removed rather than dismissed, so the managed waiting dialog is forgotten
					// and rebuilt on the next showDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, trackInfo);
					// New details open scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewHtml(item.uri);
				}

			});
		}
	}

	/**
	 * SHUFFLE only retints whatever drawable the button already shows; every other mode also
	 * resets the drawable to the shuffle icon and uses the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when SHUFFLE is chosen, then updates the indicator, stores the choice and shows msg if it is
	 * non-empty. SEQUENTIAL only changes the flag here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The service copy is shuffled only when hasSameOrder says its order differs
					// from the activity's freshly shuffled one, so the two are not shuffled into
					// different orders.
					if (!servicePlaylist.hasSameOrder(playlist)) {
						servicePlaylist.shuffle();
					}
				}
				else {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// Stored as the enum constant's name because getShuffleModeSetting reads it back with
		// valueOf; commit writes the file before returning.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon with the inactive tint, ALL_TRACKS the same
	 * icon with the active tint, and ONE_TRACK the repeat-one icon with the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, repaints the indicator and
	 * stores the name under REPEAT_MODE for getRepeatModeSetting; a null or empty msg shows no
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * Creates the shared toast lazily with empty text, then swaps in the message and shows it;
	 * null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by its which argument; the
	 * cancel listener covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * The pause button appears only when playing is true and the service holds this playlist; in
	 * every other case the play button shows instead. Buttons not yet found are looked up again on
	 * each call.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean needPauseButton = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (needPauseButton) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (needPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A non-null uri counts as new unless it equals lastBadHtml; while lastBadHtml is null every
	 * non-null uri is new, and a null uri never is.
	 */
	private boolean isNewHtml(String contentUri) {
		return (contentUri != null) && !contentUri.equals(lastBadHtml);
	}

	// -------------------------------------------------------------------
	// Permission handling for changing system settings
	// -------------------------------------------------------------------

	private void requestWriteSettingsPermission(int type, int index) {
		// Stores the pending tone, explains why the grant is needed, and on OK opens the system
		// screen where the user lets this package change system settings. Its result returns to
		// onActivityResult under CODE_WRITE_SETTINGS_PERMISSION, which resumes through
		// setToneWithPermission.
		this.pendingType = type;
		this.pendingIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri makes the settings screen open directly on this app's
						// entry.
						intent.setData(Uri.parse("package:com.calmenix.clearmind.nature"));
						startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audio337386.this.pendingType = -1;
						Audio337386.this.pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Audio337386.this.pendingType = -1;
				Audio337386.this.pendingIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 the settings-write permission is granted at install, and
	 * Settings.System.canWrite exists only from that level on, so the version check must come
	 * first.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	// -------------------------------------------------------------------
	// Beginning of onCreate() and onCreateOptionsMenu() overrides
	// -------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the control panel, wires the buttons, sets up the list,
		// restores saved dialog and refresh state, then builds the playlist directly or asks the
		// playlist manager for it; when the manager is already busy, its broadcast delivers the
		// playlist later.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio337386_activity_title);

		// Finish setting up controls
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is optional in the layout; when present it is replaced by the music controls
		// panel.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated panel keeps the id from its own layout instead of
			// taking the stub's id.
			viewStub.setInflatedId(View.NO_ID);
			View panel = viewStub.inflate();
			// Hides the stub when inflation gives no view.
			if (panel == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Finish setting up control click events
		if (playButton == null) {
			// Controls may be missing from the layout, so each is looked up and wired only when
			// found.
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
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		// Set up recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Adapter changes do not alter the list's own size, so the list need not re-measure itself
		// on each update.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; the share fallback text needs it later.
		if (appIdentity == -1) {
			appIdentity = AppNames.getAppNameId(this);
		}

		// Check for saved instance state
		boolean savedShowingTrackInfo = false;
		boolean haveTrackInfo = false;
		if (savedInstanceState != null) {
			// We had an instance state saved
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Kept separately because the playlist load below must know whether the details dialog
			// was open before restoration.
			savedShowingTrackInfo = showingTrackInfo;
			// Every key read here must match the one written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a lookup was still pending when the state was saved;
			// onPrepareDialog for the waiting dialog starts its lookup from this field.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last title text back into the panel.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// A new instance starts with no pending refresh, so connecting to the service does not
		// start track 0.
		pendingRefresh = false;
		if (!Audio337386_PlaylistManager.isLoadingOrExpanding(this)) {
			// The playlist manager is not loading or expanding a playlist,
			// so load it from a file or create it
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio337386_track_types, R.array.Audio337386_track_files);
			// Expandable lists show the refresh action and come from the manager; others are built
			// from the resource arrays straight away.
			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the saved playlist file; it may be at most a day old
				// unless track info is being shown
				long maxAge = (!savedShowingTrackInfo && !haveTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
				loadPlaylistFromFile(maxAge);
			}
			else {
				// Build the playlist immediately
				Playlist.Builder builder = new Playlist.Builder(this);
				// expandPlaylist uses the same id string.
				builder.playlistId = "Audio337386/playlist_813847_584538_337386";
				builder = builder.fromResources(this, R.array.Audio337386_track_files, R.array.Audio337386_track_titles, R.array.Audio337386_track_descriptions, R.array.Audio337386_track_types);
				// Determine saved shuffle mode
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Modes come from preferences so a rebuilt list keeps the user's shuffle and
				// repeat choices.
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = shuffleMode;
				builder.repeatMode = repeatMode;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				// Installs the adapter and scrolls to the saved row.
				refreshList();
			}
		}
		else {
			// The playlist manager is busy; its broadcast will deliver the playlist
			if (savedInstanceState == null) {
				// Only a fresh start recomputes these; after recreation the values restored from
				// the bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio337386_track_types, R.array.Audio337386_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu item does not exist yet, this only records startProgressWhenReady for
			// onCreateOptionsMenu.
			if (Audio337386_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Direct volume-related key presses to the music stream type
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ad container
		LinearLayout contentadLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner ad into the content ad container.
		AdHelper.loadBannerAd(this, contentadLayout);

		// Remember display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With no display returned, the rotation stays -1.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's colours rather than an explicit foreground colour.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the shared options menu, then removes what this screen does not offer.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// In the toolbar the share entry is pinned with an icon; otherwise it is removed.
		if (shareInToolbar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set and is remembered for the
		// spinner; a spinner requested earlier is started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// -------------------------------------------------------------------
	// End onCreate() and onCreateOptionsMenu() overrides
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of dialog overrides
	// -------------------------------------------------------------------

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs; their contents are filled in onPrepareDialog, since a
		// managed dialog is created once and prepared each time it is shown.
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
				// and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// OK and cancel both clear showingTrackInfo so a later save does not restore an
				// open dialog.
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Indeterminate, since the lookup reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling aborts the running lookup, clears the pending item so it is
						// not restored, and removes the dialog so the next showing is rebuilt.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For the details dialog it shows or hides each section by its text; for the waiting dialog it
	 * starts the lookup for trackInfoItem, choosing a resolver for live streams, an asset reader
	 * for packaged tracks, or a url reader otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_SHOW_TRACK_INFO) {
			// Each section pairs a heading, a divider line and a text view; all three show when
			// the section's text is non-empty and are hidden otherwise. The title alone falls back
			// to the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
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
				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Copied to a local so the callbacks keep the item even if the field is cleared
			// meanwhile.
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null) {
				// Live streams go through the resolver unless the uri matches lastBadHtml, in
				// which case empty details are posted at once and the dialog shows only title and
				// description.
				if (infoItem.trackType.isLiveStream()) {
					if (isNewHtml(infoItem.uri)) {
						trackInfoItem = infoItem;
						MediaResolver streamTask = new MediaResolver(new Audio337386_ItemResultListener(this, infoItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
						return;
					}
					postTrackInfo(infoItem, TrackInfo.empty());
					return;
				}
				trackInfoItem = infoItem;
				TrackInfoListener listener = new Audio337386_ItemLoadedCallback(this, infoItem);
				// Assets are opened under the playlist folder. Example: folder "sounds" with uri
				// "rain.mp3" opens "sounds/rain.mp3", while a null or empty folder uses the uri
				// alone. The list is not there yet when a restored wait is prepared.
				if (infoItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String uri = infoItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						// openFd needs an uncompressed asset; a missing or compressed file lands
						// in the catch below.
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// The pending state is cleared so the lookup is not restored, and the
						// fallback runnable for the item is posted so the waiting dialog does not
						// stay up.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio337386_ItemInfoFallbackRunnable(this, infoItem));
						}
						return;
					}
				}
				// Any other track is read from its uri by a url task.
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{infoItem.uri});
				return;
			}
			// With no item there is nothing to look up. The progress dialog is dropped, with a
			// toast, on a later main-loop pass instead of from inside onPrepareDialog.
			if (handler != null) {
				handler.post(new Audio337386_ItemInfoFailedRunnable(this));
			}
		}
	}

	// -------------------------------------------------------------------
	// End of dialog overrides
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of onClick() and onContextItemSelected() overrides
	// -------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Routes panel buttons by view id. Previous and next go to the service only while it holds
		// this playlist; otherwise they move the activity's own current track and redraw the list
		// without playing anything.
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and asks it to play from the playlist's
			// current index, or 0 with no playlist; player type 0 matches the value onStart binds
			// with.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					else {
						if (id == R.id.prev) {
							// Forward to the service only if it has this playlist
							if (isPlayingPlaylist()) {
								Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(intent);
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
						}
						else {
							if (id == R.id.next) {
								// Forward to the service only if it has this playlist
								if (isPlayingPlaylist()) {
									Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(intent);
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
							}
							else {
								if (id == R.id.indicator_shuffle) {
									// I treat this indicator like a toggle button
									if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
										// The toggle reads the stored preference, not the
										// playlist, so it flips what the indicator shows:
										// SEQUENTIAL becomes SHUFFLE and anything else becomes
										// SEQUENTIAL.
										setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else {
										setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else {
									if (id == R.id.indicator_repeat) {
										Playlist.RepeatMode repeatMode = getRepeatModeSetting();
										// I treat this indicator like a sequential-click button
										switch (repeatMode) {
											// Each click moves one step through OFF, ONE_TRACK,
											// ALL_TRACKS and back to OFF, with a toast naming the
											// new mode.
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
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles context menu picks: the group id names the action and the item id is the track
	 * index. Ids of -1 and unknown groups go to the superclass; handled groups return true even
	 * when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			// Let system handle selection
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			// Remembers the item and shows the waiting dialog, whose preparation starts the
			// lookup.
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem contextItem = playlist.getItem(index);
					if (contextItem != null) {
						trackInfoItem = contextItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			// Tone entries need two grants in turn: the settings-write grant, asked through the
			// system screen when missing, then storage write access inside setToneWithPermission.
			// Each path leaves the action in pendingType and pendingIndex so it can resume.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
					}
				}
				break;

			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setToneWithPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
					else {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, index);
					}
				}
				break;

			// Shares the described item as plain text, falling back to the app name when the
			// description is empty.
			case CONTEXT_MENU_SHARE:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String msg = describeItem(shareItem);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppNames.getAppName(this, appIdentity));
							}
							share = new Intent(android.content.Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Only downloadable, non-live tracks are fetched. With the cache service bound it is
			// called directly; otherwise an intent starts that service with the same request, here
			// with AUTOPLAY set.
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri, false, true);
						}
						else {
							Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// Same request as above with AUTOPLAY off.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.trackType.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(cacheItem.uri, false, false);
						}
						else {
							Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;

			// Both entries play the chosen index the same way.
			case CONTEXT_MENU_PLAY_TRACK:
			case CONTEXT_MENU_PLAY_CACHED:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; other rows are ignored.
			case CONTEXT_MENU_PAUSE:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// On the current track the service seeks to 0 and the cache service's stored progress
			// resets; for any other track only the stored progress is reset, which needs the cache
			// service. The list is redrawn only when something changed.
			case CONTEXT_MENU_RESTART:
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Current track: seek back to the start
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
						}
						restarted = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackUri(index), 0);
							restarted = true;
						}
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DELETE_CACHED:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(cacheItem.uri);
						}
						else {
							Intent intent = new Intent("com.calmenix.clearmind.nature.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", cacheItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection consumed.
		return true;
	}

	// -------------------------------------------------------------------
	// End onClick() and onContextItemSelected() overrides
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of onStart(), onStop(), and onDestroy() overrides.
	// -------------------------------------------------------------------

	@Override
	protected void onStart() {
		// Binds both services and registers the three receivers; onStop releases all of them, so
		// they live only while the screen is started.
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bind while one is pending; the cache service is bound in
		// the same step, and BIND_AUTO_CREATE creates either service if it is not running.
		if (!serviceBound && !serviceBinding) {
			// Bind to local AudioService
			serviceBinding = true;
			Intent intent = new Intent("com.calmenix.clearmind.nature.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.calmenix.clearmind.nature.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created only while its field is null, so it is registered at most once
		// between onStart and onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.calmenix.clearmind.nature.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.calmenix.clearmind.nature.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Draws the panel from whatever service state is already known.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved to its file unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio337386_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// The blinking stops and the time shows; a paused service starts it again on connect.
		stopBlinking();
		// unbind from the service, also while a bind is in flight
		if (serviceBound || serviceBinding) {
			// Unbinds also when a bind is only pending, since bindService has already registered
			// the connection.
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping these forces fresh lookups and a title reload after the next start.
		trackTitleView = null;
		seekBar = null;

		// Stops the spinner and drops any pending start of it.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// Cancels a lookup still running and drops its item.
		super.onDestroy();
		// Cancel the track info task if it's running
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	// -------------------------------------------------------------------
	// End of onStart(), onStop(), and onDestroy() overrides.
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of miscellaneous overrides
	// -------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title is what analytics reports for this screen.
		return getString(R.string.Audio337386_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Retries the banner once the delayed ad load is signalled.
		AdHelper.loadBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// -1 means no background colour came with the swatch, leaving the panel as it is; the
		// foreground colour is passed on unchanged, so -1 there falls back to the theme colours.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a non-configuration instance was requested; onPause resets the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only a pending lookup is saved, so a restore resumes the wait only then. The scroll
		// offset is read from the live view just before saving.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Saved so onCreate can put the title back.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the scroll row, player state and current track for the next refreshList and later
		// starts.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On returning to an expandable screen, a manager status of EXPANDED starts a new
		// expansion and SAVED reloads the file with a one-day limit; other statuses change
		// nothing.
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Audio337386_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				// Switch to saved playlist file
				loadPlaylistFromFile(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// -------------------------------------------------------------------
	// End miscellaneous overrides
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of options menu selection overrides
	// -------------------------------------------------------------------

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Entries are matched by id. Entries that set handled return true here; the rest go to the
		// superclass, whose answer is returned.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.shuffle_mode_on) {
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else {
			if (itemId == R.id.shuffle_mode_off) {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			else {
				if (itemId == R.id.repeat_mode_off) {
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
				}
				else {
					if (itemId == R.id.repeat_mode_single) {
						if (playlist != null) {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
							handled = true;
						}
					}
					else {
						if (itemId == R.id.repeat_mode_all) {
							if (playlist != null) {
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
								handled = true;
							}
						}
						else {
							// Saves the scroll position first so refreshList can restore it when
							// the expanded playlist arrives.
							if (itemId == R.id.refresh) {
								saveListPosition();
								expandPlaylist();
								getEventName();
								getActivityTitleForAnalytics();
								handled = true;
							}
							else {
								if (itemId == R.id.stop) {
									if (audioService != null) {
										Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
										startService(intent);
									}
									handled = true;
								}
								else if (itemId == R.id.goto_current_track) {
									// Scrolls to the service's current index only when the service
									// holds this playlist and that index exists in this list.
									if (isPlayingPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
										layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
									} else {
										Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
									}
									handled = true;
								}
								else if (itemId == R.id.share) {
									// Prefers the service's now-playing title, skipping the "no
									// track" text, plus a shareable uri; without a prepared track
									// it describes the activity's current item, and an empty
									// result falls back to the app name.
									String msg = "";
									if (audioService != null && audioService.isPrepared()) {
										String nowPlaying = audioService.getTrackTitle();
										if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
											msg = getString(R.string.listening_to, nowPlaying);
										}
										AudioItem trackItem = audioService.getCurrentItem();
										if (trackItem != null && trackItem.hasShareableUrl()) {
											if (msg.length() > 0) {
												msg += " ";
											}
											msg += trackItem.uri;
										}
									}
									else if (playlist != null && playlist.getCurrentIndex() != -1) {
										msg = describeItem(playlist.getCurrentItem());
									}
									if (msg.length() == 0) {
										msg = getString(R.string.listening_to, AppNames.getAppName(this, appIdentity));
									}
									Intent share = new Intent(android.content.Intent.ACTION_SEND);
									share.setType("text/plain");
									share.putExtra(android.content.Intent.EXTRA_TEXT, msg);
									startActivity(share);
									handled = true;
								}
							}
						}
					}
				}
			}
		}
		if (!handled) {
			// Let system handle option selection
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}
		else {
			return true;
		}
		return false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat preferences, so the
		// menu agrees with the indicators.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				item = sub.findItem(getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				// Starts at off, so a mode not listed below checks off.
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
				item = sub.findItem(itemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grant is re-checked with canWriteSettings: when granted and a tone is pending it
		// resumes with the storage step, otherwise the pending tone is dropped.
		if (requestCode == CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// No point in checking resultCode!
				if ((this.pendingType != -1) && (pendingIndex != -1)) {
					setToneWithPermission(pendingType, pendingIndex);
				}
			}
			else {
				// Settings write permission not granted
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes are the tone ids set by setToneWithPermission; on a grant the tone kind
		// follows from the code and the track from pendingIndex. The pending action is cleared
		// after every answer, granted or not.
		switch (requestCode) {
			case CONTEXT_MENU_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission request was permitted, now set ringtone
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission request was permitted, now set notification tone
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_MENU_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission request was permitted, now set alarm sound
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	// -------------------------------------------------------------------
	// End of options menu selection overrides
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of listener implementations
	// -------------------------------------------------------------------

	@Override
	public void onItemClick(int index) {
		// Negative indices are ignored; others start playback at that row.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Builds the long-press menu for a valid row: track info when the item exists, then the
		// enabled tone and share entries. The ringtone entry appears only where isPhoneDevice
		// holds.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem contextItem = playlist.getItem(index);
			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	// -------------------------------------------------------------------
	// End of listener implementations
	// -------------------------------------------------------------------

	// -------------------------------------------------------------------
	// Beginning of private methods
	// -------------------------------------------------------------------

	private void applyThemeColors(int color) {
		// -1 takes the primary colour of the toolbar theme, and a theme that cannot be resolved
		// keeps the previous active colour. The inactive tint derives from the active one through
		// the theme's secondary colour. Controls get the active tint, and both indicators start
		// with the inactive one until their update methods run.
		if (color == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
			}
		}
		else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		// Resolved again here because the first lookup runs only for -1.
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
		}

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
	 * for ringtones a phone device; the first failure shows a toast. Otherwise SetRingtoneService
	 * is started with the item, the playlist folder and the tone type.
	 */
	private void setRingtone(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem itemToSet = null;
				if (playlist.isValidIndex(index)) {
					itemToSet = playlist.getItem(index);
				}
				if (itemToSet != null) {
					if (itemToSet.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM", itemToSet);
						intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Marks the index current in the activity's playlist, fetches the row's item through the
	 * adapter, and asks the service to play that index in this playlist. Nothing is sent when the
	 * adapter has no item or the service is not connected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", index);
				startService(intent);
				// Cleared so updatePlaybackUi reloads the title from the service.
				trackTitleView = null;
				// The play intent doubles as the bind intent when not bound yet; the panel then
				// updates from onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for toasts; any other value throws, so callers pass
	 * one of the three types.
	 */
	private String getTypeLabel(int ringtoneType) {
		String label = "";
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return label;
	}

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Puts a new playlist, built with this screen's id and the stored modes, into the manager's
	 * static slot, then starts the manager with the resource array ids and the JSON file name;
	 * SAVE_AFTER_EXPANDING asks it to write the file afterwards. The spinner runs until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio337386_PlaylistManager.class);
		Playlist.Builder expander = new Playlist.Builder(this);
		expander.playlistId = "Audio337386/playlist_813847_584538_337386";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleModeSetting();
		expander.repeatMode = getRepeatModeSetting();
		expander.ownerClassName = getClass().getName();
		Audio337386_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID", R.array.Audio337386_track_files);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio337386_track_titles);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio337386_track_descriptions);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio337386_track_types);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio337386_playlist.json");
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use or hands the current playlist to the existing one, then
	 * scrolls to the row saved by saveListPosition, 0 if none. With a pending refresh, a playlist
	 * and a connected service, it plays track 0 when the service is stopped or paused on another
	 * playlist, then clears the flag.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio337386));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
		if (mainPrefs != null) {
			int savedPosition = mainPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(savedPosition);
			}
		}

		if (pendingRefresh && (playlist != null) && (audioService != null)) {
			// Check if current playlist is the same as service playlist
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()) {
				playTrack(0);
			}
			else if (audioService.isPaused() && !samePlaylist) {
				// Paused on another playlist, so start this one instead
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * Shuffle and repeat live in this named file, shared by any code using the same name, while
	 * list position uses the activity's own getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.calmenix.clearmind.nature.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws on a stored name that is not a constant and never returns null, so the
	 * fallbacks below are reached only when getPrefs yields null: the playlist's mode, then the
	 * service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatModeSetting() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatModeSetting: the stored name, else the playlist's mode, the
	 * service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleModeSetting() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences mainPrefs = getPreferences(Context.MODE_PRIVATE);
			if (mainPrefs != null) {
				SharedPreferences.Editor editor = mainPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The test used throughout to decide whether service state and broadcasts concern this screen:
	 * both exist and describe the same playlist.
	 */
	private boolean isPlayingPlaylist() {
		return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * A missing telephony manager counts as a phone, so only devices reporting PHONE_TYPE_NONE are
	 * treated as lacking one.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager telman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telman == null) || (telman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The playlist travels through the manager's static slot, not the intent, so it is set before
	 * the service starts.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.action.SAVE", null, this, Audio337386_PlaylistManager.class);
		intent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", "Audio337386_playlist.json");
		Audio337386_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view as a spinner when the item exists; otherwise records
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		// Without the menu item yet, remember to start once the menu is created
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	/**
	 * Collapses the spinner if present and drops any pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Re-finds the seek bar on each call. It stays disabled unless the service holds this
	 * playlist; for a prepared track it gets the duration as maximum, the position and both times
	 * (0:00 for -1), and a progress update one second later while playing. A new seek listener and
	 * the play/pause buttons follow.
	 */
	private void updatePlaybackUi() {
		// Find the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService == null) || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getCurrentPosition();
					String timeString = "0:00";
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeString = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
					}
					setCurrentTime(timeString);
					int total = audioService.getDuration();
					timeString = (total != -1) ? TimeFormatter.format(total) : "0:00";
					setTotalTime(timeString);
					if (audioService.isPlaying()) {
						// Schedules progressUpdater, which reposts itself while playback
						// continues.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// reset seekBar counters
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only in this playlist; the time label follows
						// the thumb as long as the service exists.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingPlaylist()) {
									audioService.seekTo(progress);
								}
								String timeString = TimeFormatter.format(progress);
								setCurrentTime(timeString);
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// -------------------------------------------------------------------
	// End of private methods
	// -------------------------------------------------------------------

	// ---------------------------------------------------------------
	// Start of Broadcast Receivers
	// ---------------------------------------------------------------

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Listens for the tone service's result broadcasts; both outcomes are accepted without any
		 * action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to report once the tone is set
			}
			else if ("com.calmenix.clearmind.nature.SetRingtoneService.ERROR".equals(action)) {
				// Errors are not reported here
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Loaded and expanded playlists are taken from the
	 * manager's static slot, given the stored modes, synced into the service and shown; a failed
	 * load triggers an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist has finished loading
				boolean isServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist loadedPlaylist = Audio337386_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					// The loaded list is written back to its file at once.
					savePlaylistFile();
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the load path, except the file is not saved here and the spinner stops
				// whether or not a playlist arrived.
				boolean isServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatModeSetting();
				Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
				Playlist loadedPlaylist = Audio337386_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleModeSetting());
					updateRepeatIndicator(getRepeatModeSetting());
					if (isServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving
			}
			else if ("com.calmenix.clearmind.nature.Audio337386.PlaylistManager.broadcast.ERROR".equals(action)) {
				String loadStatus = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS");
				if (loadStatus != null) {
					// The status extra must hold a PlaylistStatus name, since valueOf throws
					// otherwise.
					switch (PlaylistStatus.valueOf(loadStatus)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives playback broadcasts and updates the panel, but only while the service holds this
	 * playlist, so broadcasts about another list are dropped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				// Ignore all broadcasts unless current playlist is
				// the service playlist
				return;
			}
			if ("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.calmenix.clearmind.nature.extra.STATE");
				// The state extra must name a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						// Stopped resets the bar and time and clears the title, but a "no track"
						// title is left as it is.
						if (seekBar == null) {
							// Find the seek bar
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							// Reset seekBar counters
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;

					case Preparing:
						// Preparing shows the new title and the pause button at once and resets
						// the bar and time.
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							// Reset seekBar counters
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					default:
						break;
				}
				// Any state change redraws the rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED".equals(action)) {
				// Ignored until updatePlaybackUi has found the seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.calmenix.clearmind.nature.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String timeString = TimeFormatter.format(position);
					setCurrentTime(timeString);
				}
			}
			else if ("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Note that this says NOW_PLAYING_TEXT, but actually
				// denotes the track title text
				String msg = intent.getStringExtra("com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT");
				// An empty title becomes "no track"; a non-empty title arriving while stopped is
				// blanked when some other status is showing.
				if ((msg == null) || (msg.length() == 0)) {
					// Change to "no track" if no text
					msg = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								// If the player is stopped and we have some kind
								// of status, clear it
								msg = "";
							}
						}
					}
				}
				setTrackTitle(msg);
			}
			else if ("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do on track change
			}
			else if ("com.calmenix.clearmind.nature.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text.
				String msg = intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}
	}

	// ---------------------------------------------------------------
	// End Broadcast Receivers
	// ---------------------------------------------------------------

	private Runnable progressUpdater = new Runnable() {

		// Updates the bar and current time from the service's position, 0:00 for -1, and reposts
		// itself after a second while playback continues, so the loop ends by itself on pause or
		// stop.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						String timeString = TimeFormatter.format(pos);
						setCurrentTime(timeString);
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Hands a freshly loaded playlist to the service. When the service holds a different list, it
	 * returns and leaves the service alone; for the same list it carries over the current track
	 * and player state; with no service playlist the loaded one is simply set.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if ((this.audioService != null) && (loadedPlaylist != null)) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Carrying the track over is skipped when equals reports the service playlist
				// equal to the activity's.
				if (!servicePlaylist.equals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// Carry the service's current track over to the loaded playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept when it points at the service's current item;
					// otherwise that item is searched in the loaded list, first as an item, then
					// by uri, so an item at index 3 in the old list found at 5 in the new one
					// gives 5. Not found leaves -1 and the loaded index unchanged.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				loadedPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(loadedPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Background pass that reconciles cache records with the playlist: downloaded flags whose
	 * files are not confirmed are cleared, queued downloads start when auto download is on, stale
	 * playing or streaming marks become stopped, and the current track's record gets the service's
	 * state. The boolean result tells onPostExecute whether to redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Must be set before execute; doInBackground reads it without a null check.
		 */
		Audio337386 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean refreshList = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean cleanupEnabled = CacheSettings.verifyCachedFiles();
				boolean shouldDownload = CacheSettings.autoDownloadQueued();
				if (activity.audioService != null) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With another playlist in the service, the empty item makes no row count as
					// active.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String streamUrl = playlistItem.uri;
							boolean active = playlistItem.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(streamUrl)) {
								// This track is in cache -- check it
								CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
								if (cacheItem.downloaded) {
									// Clear the downloaded flag unless the cached file is confirmed on disk
									boolean cacheFileExists = false;
									if (cleanupEnabled) {
										if ((activity.audioCacheService != null) && (streamUrl != null) && (streamUrl.length() > 0)) {
											String cacheFilename = activity.audioCacheService.getFilePath(streamUrl);
											cacheFileExists = (new File(cacheFilename)).exists();
										}
									}
									if (!cacheFileExists) {
										activity.audioCacheService.setDownloaded(streamUrl, false);
										refreshList = true;
									}
								}
								CacheItem.CacheStatus itemStatus = cacheItem.status;
								// Queued entries start downloading only when auto download is
								// enabled, and never for live streams.
								if (shouldDownload && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
									// Start the queued download unless it's a live stream
									if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
										activity.audioCacheService.download(playlistItem.uri, false, false);
									}
								}
								else if ((itemStatus == CacheItem.CacheStatus.PLAYING) || (itemStatus == CacheItem.CacheStatus.STREAMING)) {
									// A record marked playing or streaming that is not the
									// service's current track in this playlist is reset to
									// stopped.
									if (!samePlaylist || !active) {
										// Marked as playing, but it isn't the current item
										activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
										refreshList = true;
									}
								}
							}
							// Only the service's current track in this playlist gets its status
							// set from the service.
							if (samePlaylist) {
								if (active) {
									// Item is current, make sure cache item status is updated
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.STREAMING);
										}
										else {
											activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.PLAYING);
										}
										refreshList = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(streamUrl, CacheItem.CacheStatus.PAUSED);
										refreshList = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service only the downloaded flags are checked.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) break;
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String streamUrl = playlistItem.uri;
							// This track is in cache -- check it
							if (activity.audioCacheService.contains(streamUrl)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);
								if (cacheItem.downloaded) {
									// Clear the downloaded flag unless the cached file is confirmed on disk
									boolean cacheFileExists = false;
									if (cleanupEnabled) {
										if ((activity.audioCacheService != null) && (streamUrl != null) && (streamUrl.length() > 0)) {
											String cacheFilename = activity.audioCacheService.getFilePath(streamUrl);
											cacheFileExists = (new File(cacheFilename)).exists();
										}
									}
									if (!cacheFileExists) {
										activity.audioCacheService.setDownloaded(streamUrl, false);
										refreshList = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the task's result type is Object.
			return new Boolean(refreshList);
		}

		@Override
		protected void onCancelled() {
			// Do nothing
		}

		@Override
		protected void onPostExecute(Object results) {
			// Runs on the main thread; a cancelled task skips the redraw.
			boolean refreshList = (Boolean) results;
			if (!isCancelled()) {
				if (refreshList && (activity.recyclerView != null)) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
