/*
 * Shows one audio playlist with transport, shuffle and repeat controls and a seek bar, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks cached copies. The
 * list is built at once from string-array resources. When Playlist.isExpandable holds,
 * Audio336991_PlaylistManager loads, expands and saves it instead, and hands each result back
 * through its static current playlist and a broadcast. Playback updates arrive as broadcasts, and
 * a one-second seekUpdater loop moves the seek bar. Row menus set ringtone, notification or alarm
 * sounds after permission steps, share tracks, or fetch track info through progress dialog 3 and
 * info dialog 2.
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
 * Besides handling the control buttons, the activity is the row click and row context-menu
 * listener passed to PlaylistAdapter, so every user action on this screen ends up in one of its
 * methods.
 */
public class Audio336991 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   // attributes

   private static boolean firstRun = true;

   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // instance variables

   private boolean retainingConfig;
   /**
    * Created in onCreate and never null-checked afterwards, so any method that reads it must not
    * run before onCreate has found the recycler view.
    */
   protected RecyclerView recyclerView;
   /**
    * Used to restore and save the scroll position and to jump to the current track, so it must be
    * the manager installed on recyclerView.
    */
   protected LinearLayoutManager layoutManager;
   /**
    * The list the adapter shows. It can be replaced by the service's copy when the service
    * connects, or by a newly loaded or expanded list from the manager service. Code should re-read
    * the field instead of holding on to an old reference.
    */
   private Playlist playlist;
   /**
    * When true, refreshAdapter or the service connection starts track 0 and then clears it;
    * onCreate always resets it to false.
    */
   private boolean pendingRefresh;
   /**
    * Last text passed to setTrackTitle. It is saved as "StatusText" so a recreated screen shows
    * the same title, and the stop handling compares it with R.string.no_track before blanking the
    * title.
    */
   private String statusText;
   /**
    * Cached seek bar. refreshSeekBar looks it up again on every call and onStop sets it to null,
    * so position broadcasts are ignored until the next refresh.
    */
   private SeekBar seekBar;
   private int lastRotation = -1;

   private AudioService audioService;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Deferred refresh animation. startRefreshAnimation sets it when the options menu does not
    * exist yet, and onCreateOptionsMenu starts the animation once the refresh item is available.
    */
   private boolean startProgress;
   /**
    * Keeps the refresh item in the options menu; it is set only when the playlist is expandable,
    * so a resource-built list has no refresh action.
    */
   private boolean needRefreshAction;
   /**
    * True when the playlist goes through the manager service. onRestart, onStop and the saved
    * state all branch on it.
    */
   private boolean playlistExpandable;
   /**
    * Tint for the play, pause, previous and next buttons and for the time and title text. It holds
    * this default only until applyThemeColor replaces it.
    */
   private int accentColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat icons in their off state; applyThemeColor derives it from the
    * accent color.
    */
   private int iconColor = 0xDFFFFFFF;
   private int toolbarColor;

   /**
    * Set only in onServiceConnected and cleared on disconnect or onStop, while bindRequested is
    * set as soon as bindService is called. onStart checks both so no second bind is issued while
    * one is still pending.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Read from PodcastPreferences in onStart on every start.
    */
   private PlayerType playerType = PlayerType.STREAM;

   // cache
   private AudioCacheService audioCacheService;
   /**
    * Cancelled and cleared in onStop so a sync cannot post results to a stopped screen.
    */
   private CacheSyncTask cacheSyncTask;
   private boolean cacheBound;
   private AudioCache cacheLoadTask;

   // refresh action
   private MenuItem refreshItem;

   // pending ringtone request
   private int pendingRequestType = -1;
   /**
    * Together with pendingRequestType, holds the menu group (1 ringtone, 2 notification, 3 alarm)
    * and row position that wait for a permission answer. -1 in both means nothing is pending, and
    * every answer path resets both.
    */
   private int pendingTrackIndex = -1;
   /**
    * Holds the AppNames.getAppNameId result, read once while still -1. It is used only as the
    * argument to AppNames.getAppName for share text.
    */
   int appNameId = -1;

   // showing the track info
   private View trackInfoView;
   /**
    * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog is
    * up and is set back to 0 each time new info is shown.
    */
   int trackInfoScrollY;
   /**
    * These strings feed dialog 2. fillTrackInfo sets them, they are saved individually and
    * restored in onCreate, and onPrepareDialog hides each row whose string is null or empty.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   // track info
   boolean showingTrackInfo;
   /**
    * Item whose track info is being fetched. It is saved as "GettingTrackInfo", so a recreated
    * activity starts the lookup again when dialog 3 is prepared.
    */
   AudioItem pendingItem;
   /**
    * The running info lookup. It is cancelled when the progress dialog is cancelled or the
    * activity is destroyed, and cleared by showTrackInfo.
    */
   TrackInfoTask pendingTask;
   /**
    * Uri of the last live stream whose server gave no stats page. It is saved under
    * "LastBad7Html" and compared by isDifferentFromLastBad.
    */
   volatile String lastBadHtml;

   /**
    * Blink phase for the paused time label. It starts false, so the first tick hides the label and
    * the next shows it.
    */
   private boolean blinkOn = false;

   /**
    * Switches for the row context-menu entries and their handlers. All four start true and no
    * shown code changes them.
    */
   private boolean allowRingtone = true;
   private boolean allowNotification = true;
   private boolean allowAlarm = true;
   private boolean allowShare = true;
   private boolean shareVisible = true;

   /**
    * A single Toast reused by showToast, so quick mode toggles replace the text on screen instead
    * of queueing several toasts.
    */
   private Toast toast = null;

   /**
    * Created while the activity is constructed on the main thread, so runnables posted to it run
    * on the UI thread and may touch views and dialogs.
    */
   private final Handler handler = new Handler();

   // receivers
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   // blinks the current time while paused
   private Blinker progressToggle = new Blinker(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the current-time label between visible and invisible. The Blinker
         // decides how often it runs, and start and stop are called from the playback-state
         // handling.
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   // overrides

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setToolbarTitle(R.string.Audio336991_activity_title);

      // The controls layout is inflated into the stub. NO_ID keeps the id declared in the inflated
      // layout's own root, which onToolbarSwatchReady later looks up as R.id.music_controls.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         View inflated = stub.inflate();
         if (inflated == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play and pause are kept in fields because updatePlayPauseButtons shows exactly one of
      // them. The other buttons are looked up only to attach this listener.
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Item changes never resize the list view itself, so RecyclerView can skip relaying out its
      // parent when rows change.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = AppNames.getAppNameId(this);
      }

      // Becomes true when a saved lookup item is restored. It then forces an immediate playlist
      // load so the info dialog can work on fresh data.
      boolean gettingTrackInfo = false;
      // The keys read here must match those written in onSaveInstanceState exactly; a mismatched
      // key silently restores null, false or 0.
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         gettingTrackInfo = pendingItem != null;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // The restored status text goes straight back into the title view so the screen does
            // not flash an empty title before the service reports.
            setTrackTitle(statusText);
         }
         // Restores the pending refresh animation and the refresh-item flag so a rotation in the
         // middle of an expansion keeps the busy indicator.
         startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      // Any refresh-and-play request from an earlier instance is dropped on recreation.
      pendingRefresh = false;

      // handle the playlist

      if (!Audio336991_PlaylistManager.isLoadingOrExpanding(this)) {
         // can we expand it?
         playlistExpandable = Playlist.isExpandable(
            this,
            R.array.Audio336991_track_types,
            R.array.Audio336991_track_files);

         // An expandable list is read from the saved file by the manager service. The answer comes
         // back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
         // PlaylistManagerReceiver, which onStart registers.
         if (playlistExpandable) {
            // yes; load the saved playlist through the playlist manager
            needRefreshAction = true;

            // Passed as MAX_AGE_MILLISECS: one day. A restored info dialog or lookup sends 0
            // instead.
            long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            if (showingTrackInfo || gettingTrackInfo) {
               // force load right now
               maxAgeMillis = 0;
            }
            loadPlaylistWithMaxAge(maxAgeMillis);
         }
         else {
            // no it isn't; build it here on the UI thread
            Playlist.Builder builder = new Playlist.Builder(this);

            // The same id string is given to the builder in expandPlaylist, so both paths produce
            // lists with one identity.
            builder.playlistId = "Audio336991/playlist_813847_584538_336991";
            Playlist.Builder withTracks = builder.fromResources(
               this,
               R.array.Audio336991_track_files,
               R.array.Audio336991_track_titles,
               R.array.Audio336991_track_descriptions,
               R.array.Audio336991_track_types);
            withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
            // Shuffle and repeat come from the shared preferences, so a freshly built list starts
            // with the user's last choices.
            withTracks.shuffleMode = getPlaylistMode();
            withTracks.repeatMode = getRepeatMode();
            // The owner is this activity's class name, which the playlist carries along when it is
            // handed to the service.
            withTracks.ownerClassName = getClass().getName();
            playlist = withTracks.build();

            // The list exists now, so the adapter can be created or updated right away instead of
            // waiting for a broadcast.
            refreshAdapter();
         }
      }
      else {
         // we are loading the playlist or we are expanding the playlist; set the refresh action animating for an
         // expanding so at least we look busy
         if (savedInstanceState == null) {
            // Only a fresh start recomputes these flags; a restored state already carries them
            // from the previous instance.
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio336991_track_types, R.array.Audio336991_track_files);
         }
         // No options menu exists yet at this point, so startRefreshAnimation only sets
         // startProgress and onCreateOptionsMenu starts the animation later.
         if (Audio336991_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // do this to route volume buttons to media stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // show ads if we have 'em
      AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      // save the current rotation
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      // The rotation is recorded only when a default display is available; otherwise lastRotation
      // stays -1.
      if (display != null) {
         lastRotation = display.getRotation();
      }

      // -1 tells applyThemeColor to derive the accent from the toolbar theme; onToolbarSwatchReady
      // calls it again later with a real color.
      applyThemeColor(-1);
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saving here keeps the scroll row and current track in the activity's preferences even if
      // the process ends while the screen is in the background.
      saveListPosition();
      retainingConfig = false;
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks that the instance is being kept across a configuration change; onPause clears it
      // again.
      retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // retrieve playlist
      if (playlistExpandable) {
         // Only expandable lists reload on restart. A resource-built list is already complete in
         // memory.
         AdHelper.refreshAds();
         // The manager's last status decides the action: EXPANDED re-expands from resources, SAVED
         // reloads the file with a one-day age limit, and any other status does nothing.
         PlaylistStatus status = Audio336991_PlaylistManager.loadStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
            loadPlaylistWithMaxAge(maxAgeMillis);
         }
      }
   }

   @Override
   protected void onStart() {
      super.onStart();

      // what type of player are we using?
      playerType = PodcastPreferences.getPlayerType(this);

      // if not bound to service and have not requested bind, do it
      if (!serviceBound && !bindRequested) {
         // Set before binding so a second onStart, or playTrackAt, does not bind again while the
         // connection is still pending.
         bindRequested = true;

         Intent bindIntent = new Intent(
            "com.calmenix.clearmind.nature.audio.action.START",
            null,
            this,
            AudioService.class);

         // Player type 0 is always sent here, even though playerType was just read from
         // preferences.
         bindIntent.putExtra(
            "com.calmenix.clearmind.nature.extra.PLAYER_TYPE",
            0);

         // bind to the service
         bindService(
            bindIntent,
            playbackConnection,
            Context.BIND_AUTO_CREATE);
         // The cache service is bound under the same guard as the playback service, so both are
         // bound together and released together in onStop.
         bindService(
            new Intent("com.calmenix.clearmind.nature.AudioCache.action.START", null, this, AudioCacheService.class),
            cacheConnection,
            Context.BIND_AUTO_CREATE);
      }

      // register the receivers
      if (audioReceiver == null) {
         // Receivers are registered in onStart and unregistered in onStop, so the screen hears
         // playback, ringtone and playlist broadcasts only while visible.
         IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED");
         filter.addAction("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED");
         filter.addAction("com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED");
         filter.addAction("com.calmenix.clearmind.nature.broadcast.ERROR");
         // Each filter also carries the default category; broadcasts sent with other categories do
         // not match it.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            registerReceiver(audioReceiver, filter);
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
         IntentFilter filter = new IntentFilter("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            registerReceiver(playlistReceiver, filter);
         }
      }

      // This runs before the service connects, so on a first start it usually just disables the
      // seek bar; onServiceConnected calls it again once audioService is set.
      refreshSeekBar();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // An expandable list is written back on every stop unless the manager is still saving or
      // expanding, so a save never overlaps an expand.
      if (playlistExpandable && !Audio336991_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // The blinking stops and the time shows; a paused service starts it again on connect.
      if (progressToggle != null && currentTimeView != null) {
         progressToggle.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
      // A bind still in flight is released too.
      if (serviceBound || bindRequested) {
         unbindService(playbackConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      if (audioReceiver != null) {
         unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }
      if (ringtoneReceiver != null) {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Dropping the cached title view makes the next refreshSeekBar read the title from the
      // service again; the seek bar is looked up again there as well.
      trackTitleView = null;
      seekBar = null;

      // Collapses the refresh item and clears startProgress, so a stopped screen does not resume
      // an animation for work it no longer hears about.
      stopRefreshAction();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // The lookup is cancelled so its callback cannot touch a destroyed activity;
      // onSaveInstanceState has already stored pendingItem if a restart follows.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      // no more service
      audioService = null;
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // Saved only while a lookup runs. onCreate uses its presence both to restart the lookup and
      // to force an immediate playlist load.
      if (pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is shown. Otherwise nothing
      // is saved, and the restore falls back to 0.
      if (showingTrackInfo) {
         if (trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
               trackInfoScrollY = view.getScrollY();
               outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
         }
      }

      // All info strings are saved even when the dialog is closed, so reopening dialog 2 after
      // recreation can still fill its rows.
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Saving these flags keeps a running expansion's busy indicator and refresh item across
      // recreation.
      outState.putBoolean("StartProgressWhenActionReady", startProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialog ids: 2 is the track info dialog and 3 is the indeterminate progress dialog shown
      // while info is fetched.
      if (id == 2) {
         LayoutInflater inflater = LayoutInflater.from(this);
         // The inflated view is kept in a field because onPrepareDialog fills its children and
         // onSaveInstanceState reads its scroll position.
         trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

         return new android.support.v7.app.AlertDialog.Builder(this)
            .setCancelable(true)
            .setView(trackInfoView)
            .setPositiveButton(
               android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // Both OK and cancel clear the flag, so the info dialog is not shown again
                     // after the activity is recreated.
                     showingTrackInfo = false;
                  }
               })
            .setOnCancelListener(
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
            .create();
      }
      if (id == 3) {
         // Cancelling the wait aborts the lookup, so a late result cannot open the info dialog
         // after the user gave up.
         ProgressDialog dialog = new ProgressDialog(this);
         dialog.setMessage(getString(R.string.getting_track_info));
         dialog.setIndeterminate(true);
         dialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     // removeDialog discards the managed instance, so the next showDialog(3)
                     // creates a fresh one and prepares it with the new pendingItem.
                     removeDialog(3);
                  }
               }
            });
         return dialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Fills dialog 2 from the trackInfo fields each time it is shown or restored, but only while
      // showingTrackInfo is true.
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            // title
            TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
               // An empty or missing title shows the R.string.track_has_no_title text instead of a
               // blank line.
               if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                  tv.setText(trackInfoTitle);
               }
               else {
                  tv.setText(getString(R.string.track_has_no_title));
               }
            }

            // artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            // Each optional field follows one pattern: the heading, divider line and text are
            // shown together when the value is non-empty and hidden together otherwise.
            // fillTrackInfo always leaves artist, album and year empty, so those rows stay hidden
            // for the info it fills.
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            // album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            // year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            // shoutcast
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            // description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }
               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }
               if (text != null) {
                  text.setText(trackInfoDescription);
                  text.setVisibility(View.VISIBLE);

                  // The scroll is posted so it runs after the new text has been laid out. It
                  // restores the saved offset only when a description exists, because only then
                  // can the content scroll.
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }
               if (line != null) {
                  line.setVisibility(View.GONE);
               }
               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         // getting track info
         final AudioItem item = pendingItem;
         // A null item means the lookup already finished and cleared pendingItem before this
         // dialog was prepared. The branch at the end then removes the progress dialog with a
         // toast.
         if (item != null) {
            // Live streams get server statistics through MediaResolver. All other items read their
            // own file metadata.
            if (item.trackType.isLiveStream()) {
               // live streams are skipped when their stats page gave nothing last time
               if (isDifferentFromLastBad(item.uri)) {
                  // pendingItem is set again before the task starts, so it is saved and restored
                  // if the activity is recreated mid-lookup.
                  pendingItem = item;
                  // The listener receives this activity and the item so it can report the result
                  // through showTrackInfo once the resolver finishes.
                  MediaResolver.ResolveListener resolverListener = new Audio336991_ItemResultListener(this, item);
                  MediaResolver task = new MediaResolver(resolverListener);
                  pendingTask = task;
                  task.execute(new String[]{ item.uri });
                  return;
               }
               // Same uri as the last bad one, or a null uri: show the empty info at once.
               showTrackInfo(item, TrackInfo.empty());
               return;
            }

            // read the track's own metadata
            pendingItem = item;
            // The metadata path clears pendingTask and pendingItem, so a reshown progress
            // dialog finds nothing pending.
            TrackInfoListener listener = new Audio336991_ItemLoadedCallback(this, item);

            // Bundled assets are opened as file descriptors. Any other uri goes to StreamInfoTask
            // below.
            if (item.isAsset()) {
               AssetInfoTask task = new AssetInfoTask(listener);
               pendingTask = task;
               try {
                  String assetPath = item.uri;
                  // The list is not there yet when a restored wait is prepared.
                  String prefix = playlist != null ? playlist.folder : null;
                  // Assets live under playlist.folder when it is non-empty. For example, folder
                  // "music" and uri "a.mp3" give "music/a.mp3".
                  String path = prefix != null && !"".equals(prefix) ? prefix + "/" + assetPath : assetPath;
                  // The AssetFileDescriptor is handed to the task, which reads it off the UI
                  // thread. The return skips the stream branch below.
                  task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                  return;
               }
               catch (IOException e) {
                  // When opening fails, the pending state is cleared before the fallback is
                  // posted, so the progress dialog cannot start a second lookup for the same item.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(
                        new Audio336991_ItemInfoFallbackRunnable(this, item));
                  }
                  return;
               }
            }

            // Non-asset, non-live items are read by uri in the background; the same listener
            // handles the result.
            StreamInfoTask task = new StreamInfoTask(listener);
            pendingTask = task;
            task.execute(new String[]{ item.uri });
            return;
         }

         // finished while we were changing modes
         if (handler != null) {
            handler.post(new Audio336991_ItemInfoFailedRunnable(this));
         }
      }
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();

         // Play hands our playlist to the service and starts it at the list's current index, or at
         // 0 when there is no list.
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               // startIndex is reset to 0 before every start request; the TRACK_INDEX extra picks
               // the track instead.
               audioService.startIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra(
                  "com.calmenix.clearmind.nature.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(
                  "com.calmenix.clearmind.nature.extra.PLAYER_TYPE",
                  0);
               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go through the service only when it plays this list. Otherwise the
            // list's own cursor moves and the adapter redraws to show the new current row, without
            // starting playback.
            if (isPlayingThisPlaylist()) {
               // we are playing this
               Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               // playlist.previous moves only the local cursor; nothing is sent to the service.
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
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               // we are playing this
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               // MANUAL marks the move as user-driven, so Playlist may treat it differently from
               // an automatic advance.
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
         else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // toggle repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
            // toast at each step.
            switch (repeatMode) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu options) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, options);

      // A visible share item is promoted to an always-shown toolbar action with its own icon;
      // otherwise it is removed from the menu.
      if (shareVisible) {
         MenuItem item = options.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         options.removeItem(R.id.share);
      }

      // refreshItem is kept only when the list is expandable; startRefreshAnimation and
      // stopRefreshAction do nothing to the menu while it is null.
      if (needRefreshAction) {
         refreshItem = options.findItem(R.id.refresh);
         // Starts the animation that was requested before the menu existed, then
         // startRefreshAnimation clears startProgress.
         if (startProgress) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         options.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, options, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu options) {
      // update Shuffle Mode item
      MenuItem item = options.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu shuffleMenu = item.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The radio item matching the current preference is checked each time the menu opens,
            // so it follows changes made with the toolbar buttons.
            item = shuffleMenu.findItem(
               shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
               R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      // update Repeat Mode item
      item = options.findItem(R.id.repeat_mode);
      if (item != null) {
         SubMenu repeatMenu = item.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            int id = R.id.repeat_mode_off;
            switch (repeatMode) {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            item = repeatMenu.findItem(id);
            if (item != null) {
               item.setChecked(true);
            }
         }
      }

      // return
      return super.onPrepareOptionsMenu(options);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.goto_current_track: {
            // The service's current index is checked against our list's bounds before scrolling,
            // because the service may hold a different copy.
            if (isPlayingThisPlaylist() && playlist.isValidIndex(audioService.getPlaylist().getCurrentIndex())) {
               layoutManager.scrollToPosition(audioService.getPlaylist().getCurrentIndex());
            } else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         }
         // The shuffle cases leave handled false, so super.onOptionsItemSelected also sees them
         // and its answer becomes the return value.
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         // Repeat items count as handled only when a playlist exists; without one they fall
         // through to the superclass.
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.refresh: {
            // The scroll row is saved before expanding, so refreshAdapter can scroll back to it
            // when the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
         case R.id.share: {
            String trackName = "";

            // While the service has a prepared track, its live title and a shareable uri form the
            // text. For example, a title "Rain" with no shareable uri gives R.string.listening_to
            // applied to "Rain".
            if (audioService != null && audioService.isPrepared()) {
               String trackInfo = audioService.getTrackTitle();
               // The placeholder R.string.no_track is never shared as if it were a title.
               if (trackInfo != null && trackInfo.length() > 0 && !trackInfo.equals(getString(R.string.no_track))) {
                  trackName = getString(R.string.listening_to, trackInfo);
               }

               // A shareable uri is appended after a space, or stands alone when the title was
               // skipped.
               AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null && trackItem.hasShareableUrl()) {
                  if (trackName.length() > 0) {
                     trackName += " ";
                  }
                  trackName += trackItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               // With no prepared track, the list's current item is described instead, as long as
               // an index is selected.
               trackName = describeItem(playlist.getCurrentItem());
            }
            // use the default title instead
            if (trackName.length() == 0) {
               // When nothing could be described, the app name fills R.string.listening_to, so the
               // shared text is never empty.
               trackName = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
            }

            // A plain-text send intent lets the user pick the app that receives the text.
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
            startActivity(intent);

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
      }

      return handled;
   }

   /**
    * Title first, then album, artist and year in brackets, each included only if non-empty. For
    * example, "Rain" with album "Calm" and artist "Sea" gives "Rain (Calm, Sea)". A remote item
    * adds a space and its uri, and an empty title uses the uri alone. The result passes through
    * R.string.listening_to; it is empty when there is nothing to describe.
    */
   private String describeItem(AudioItem trackItem) {
      String trackName = "";

      if (trackItem != null) {
         String name = trackItem.title;
         if (name != null && name.length() > 0) {
            String album = trackItem.album;
            String artist = trackItem.artist;
            String year = trackItem.year;

            trackName = name;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Commas go only between parts that are present: artist and year without an album give
            // "artist, year", and a year alone gives just the year.
            if (hasAlbum || hasArtist || hasYear) {
               trackName += " (";
               if (hasAlbum) {
                  trackName += album;
                  if (hasArtist) {
                     trackName += ", " + artist;
                  }
                  if (hasYear) {
                     trackName += ", " + year;
                  }
               }
               else {
                  if (hasArtist) {
                     trackName += artist;
                     if (hasYear) {
                        trackName += ", " + year;
                     }
                  }
                  else {
                     if (hasYear) {
                        trackName += year;
                     }
                  }
               }
               trackName += ")";
            }

            // The uri is added only for items that report a shareable url, after a space when a
            // title is already present.
            if (trackItem.hasShareableUrl()) {
               if (trackName.length() > 0) {
                  trackName += " ";
               }
               trackName += trackItem.uri;
            }
         }
         else {
            String url = trackItem.uri;
            if (url != null && url.length() > 0) {
               trackName = trackItem.uri;
            }
         }
      }
      return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, as reported for a row no longer bound, are ignored.
      if (position < 0) {
         return;
      }

      // play
      playTrackAt(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
      if (playlist != null) {
         // Out-of-range positions get no menu at all.
         if (!playlist.isValidIndex(position)) {
            return;
         }

         AudioItem item = playlist.getItem(position);
         if (item != null) {
            // Rows with an item get the track info entry. Each entry's item id is the row position
            // and its group id names the action; onContextItemSelected decodes both.
            menu.setHeaderTitle(item.title);

            // track info item
            menu.add(
               6,
               position,
               0,
               R.string.audio_context_menu_track_info);
         }
         else {
            // A missing item still gets a generic header, and the sound and share entries below.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // add ringtone item only if the device does have a phone
         if (allowRingtone && hasTelephony()) {
            // The ringtone entry needs a phone. hasTelephony treats a missing TelephonyManager as
            // having one.
            menu.add(
               1,
               position,
               0,
               R.string.audio_context_menu_ringtone);
         }

         // add notification sound and alarm sound menu items if possible
         if (allowNotification) {
            // Notification and alarm sounds need no phone, so only their allow flags gate them.
            menu.add(
               2,
               position,
               0,
               R.string.audio_context_menu_notification_sound);
         }
         if (allowAlarm) {
            menu.add(
               3,
               position,
               0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (allowShare) {
            menu.add(
               4,
               position,
               0,
               R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id carries the row position set in onCreateItemContextMenu; -1 is handed straight
      // to the superclass.
      int position = item.getItemId();
      if (position != -1) {
         int groupId = item.getGroupId();
         // Group 6 (track info) is handled separately at the end; every other group goes through
         // the switch.
         if (groupId != 6) {
            Intent intent;
            AudioItem audioItem;

            switch (groupId) {
               case 1: {
                  // ringtone
                  if (allowRingtone) {
                     // Sound entries need the system write-settings right before the storage
                     // permission. Without it the user is sent to settings first, and
                     // onActivityResult continues the flow.
                     if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(1, position);
                     }
                     else {
                        requestWriteSettingsPermission(1, position);
                     }
                     return true;
                  }
                  break;
               }
               case 2: {
                  // notification sound
                  if (allowNotification) {
                     if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(2, position);
                     }
                     else {
                        requestWriteSettingsPermission(2, position);
                     }
                     return true;
                  }
                  break;
               }
               case 3: {
                  // alarm sound
                  if (allowAlarm) {
                     if (canWriteSettings()) {
                        checkPermissionThenSetRingtone(3, position);
                     }
                     else {
                        requestWriteSettingsPermission(3, position);
                     }
                     return true;
                  }
                  break;
               }
               case 4: {
                  // share
                  if (allowShare) {
                     // intent stays null unless an item was found, so no empty share is started.
                     intent = null;

                     // get the selected item
                     if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                           // construct a share intent
                           String trackName = describeItem(audioItem);

                           // The same fallback as the toolbar share: the app name replaces an
                           // empty description.
                           if (trackName.length() == 0) {
                              trackName = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                           }

                           intent = new Intent(android.content.Intent.ACTION_SEND);
                           intent.setType("text/plain");
                           intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                           Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     }
                     else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     }

                     // send the intent if there is one
                     if (intent != null) {
                        startActivity(intent);
                        return true;
                     }
                  }
                  break;
               }
               case 11: {
                  // download and play
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     // Downloads are offered only for downloadable, non-live items; live streams
                     // have no fixed file to cache.
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                           // A bound cache service downloads directly. The third argument matches
                           // the AUTOPLAY extra used when the service is unbound: true here, false
                           // for download only.
                           audioCacheService.download(audioItem.uri, false, true);
                        }
                        else {
                           // not bound, start the service to cache it
                           intent = new Intent(
                              "com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                           intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
                           intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", true);
                           startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                     }
                  }
                  break;
               }
               case 12: {
                  // download only
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                           // Download only: the same check as download-and-play, but without
                           // autoplay.
                           audioCacheService.download(audioItem.uri, false, false);
                           return true;
                        }
                        // not bound, start the service to cache it
                        intent = new Intent(
                           "com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                     }
                  }
                  break;
               }
               case 13: {
                  // cancel download
                  if (playlist != null && audioCacheService != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        // Cancelling needs the bound service; when it is unbound, the case breaks
                        // and still returns true below.
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                     }
                  }
                  break;
               }
               case 14:
               case 15: {
                  // Groups 14 and 15 both play the row, just like a row click.
                  playTrackAt(position);
                  getEventName();
                  getActivityTitleForAnalytics();
                  return true;
               }
               case 16: {
                  // pause if this track is playing
                  if (audioService != null && playlist != null &&
                      playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     // Pause acts only when the service plays this list and this row is its
                     // current track.
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                     startService(intent);
                     return true;
                  }
                  break;
               }
               case 17: {
                  // stop if this track is playing
                  if (audioService != null && playlist != null &&
                      playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.startIndex = 0;
                     audioService.setAutoPlay(false);
                     intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                     startService(intent);
                     return true;
                  }
                  break;
               }
               case 18: {
                  // rewind the track to the start
                  if (audioService != null && playlist != null) {
                     // Rewinding the current track seeks the player to 0 and clears its saved
                     // cache progress. Any other track only has its cache progress cleared. The
                     // list redraws only if something changed.
                     boolean refresh = false;
                     if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                           audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        }
                        refresh = true;
                     }
                     else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getTrackUri(position), 0);
                        refresh = true;
                     }
                     if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                           adapter.notifyDataSetChanged();
                           return true;
                        }
                     }
                  }
                  break;
               }
               case 19: {
                  // remove from cache
                  if (playlist != null) {
                     audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        if (audioCacheService != null) {
                           // A bound cache service deletes at once; otherwise a DELETE intent
                           // starts the service to do it.
                           audioCacheService.deleteCache(audioItem.uri);
                           return true;
                        }
                        // not bound, start the service to remove it from the cache
                        intent = new Intent(
                           "com.calmenix.clearmind.nature.AudioCache.action.DELETE",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class);
                        intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                     }
                  }
                  break;
               }
               default:
                  // Unknown groups go to the superclass.
                  return super.onContextItemSelected(item);
            }
         }
         else if (playlist != null) {
            // track info
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               audioItem.trackType.isLiveStream();
               // pendingItem is set before showDialog(3) because onPrepareDialog reads it to
               // choose and start the lookup.
               pendingItem = audioItem;
               showDialog(3);
            }
         }
         // Any valid position returns true, even when a case above broke out without acting.
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio336991_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code used when opening the system write-settings screen in
      // requestWriteSettingsPermission.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // With the right granted and a request still pending, the flow continues with the
            // storage permission check for the same group and row.
            if (pendingRequestType != -1 && pendingTrackIndex != -1) {
               // we can now check our write permission
               checkPermissionThenSetRingtone(pendingRequestType, pendingTrackIndex);
            }
         }
         else {
            // Refusing write-settings drops the pending request.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();

      AdHelper.loadBannerAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // Request codes are the menu groups. Group 3 maps to sound type 4, as
            // checkPermissionThenSetRingtone does. The row comes from pendingTrackIndex.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingTrackIndex, 1);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingTrackIndex, 2);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtoneFromTrack(pendingTrackIndex, 4);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // The pending request is cleared after every answer, granted or not, including codes handled
      // by the superclass.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onToolbarSwatchReady(int mutedColor, int textColor) {
      // -1 means no muted color was found; the control bar keeps its background, but the text
      // color is still applied.
      if (mutedColor != -1) {
         toolbarColor = mutedColor;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      // A textColor of -1 makes applyThemeColor fall back to the toolbar theme's primary color.
      applyThemeColor(textColor);
   }

   // non-overrides

   private boolean isPlayingThisPlaylist() {
      // True only when the service is bound, a list exists and the service's list isSamePlaylist
      // ours. The receivers, buttons and seek bar all use it to ignore playback of other lists.
      return audioService != null &&
             playlist != null &&
             playlist.isSamePlaylist(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // From API 23 (M) on, changing system sounds needs the special write-settings right; older
      // versions always allow it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   private void requestWriteSettingsPermission(final int what, final int where) {
      // The request is stored before the dialog opens, because the answer arrives later in
      // onActivityResult.
      pendingRequestType = what;
      pendingTrackIndex = where;

      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               // showConfirmDialog gives this listener to both buttons, so the switch tells them
               // apart; only the positive button opens settings.
               switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     // show the Android settings activity for modifying settings
                     Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri makes the settings screen open on this app's own entry.
                     settingsIntent.setData(Uri.parse("package:" + "com.calmenix.clearmind.nature"));
                     startActivityForResult(settingsIntent, 50);
                     break;
                  }
                  default: {
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                     break;
                  }

                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingRequestType = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   private boolean hasTelephony() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
      // phone.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void loadPlaylistWithMaxAge(long maxLifetime) {
      // Asks the manager service to read the saved JSON file. The age limit in milliseconds
      // decides whether an older file still counts; 0 forces a reload.
      Intent loadIntent = new Intent(
         "com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.LOAD",
         null,
         this,
         Audio336991_PlaylistManager.class);
      loadIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
         "Audio336991_playlist.json");
      loadIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxLifetime);
      startService(loadIntent);
   }

   private void expandPlaylist() {
      Intent expandIntent = new Intent(
         "com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio336991_PlaylistManager.class);

      // Unlike onCreate's builder, this one gets no resource arrays. Their ids travel in the
      // intent, and the manager service fills the list.
      Playlist.Builder expander = new Playlist.Builder(this);
      expander.playlistId = "Audio336991/playlist_813847_584538_336991";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getPlaylistMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClassName = getClass().getName();
      Playlist cooked = expander.build();

      // set the cooked playlist
      Audio336991_PlaylistManager.setCurrentPlaylist(cooked);

      // pass the track resources to expand
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio336991_track_files);
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio336991_track_titles);
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio336991_track_descriptions);
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio336991_track_types);
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
         "Audio336991_playlist.json");
      // The manager saves the expanded list to the same file name the load path reads.
      expandIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(expandIntent);

      // The refresh item spins until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
      startRefreshAnimation();
   }

   private void savePlaylist() {
      Intent saveIntent = new Intent(
         "com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.SAVE",
         null,
         this,
         Audio336991_PlaylistManager.class);
      saveIntent.putExtra(
         "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME",
         "Audio336991_playlist.json");
      // The static current playlist must be set before the service starts, because the save reads
      // the list from there.
      Audio336991_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   private void setRingtoneFromTrack(int position, int type) {
      // Setting a sound needs mounted external storage; otherwise a toast names the sound type.
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         AudioItem item = null;
         if (playlist != null) {
            if (playlist.isValidIndex(position)) {
               item = playlist.getItem(position);
            }
            if (item != null) {
               // Live streams and phone ringtones on devices without telephony are refused with a
               // toast. Everything else goes to SetRingtoneService.
               boolean canDo = true;
               if (item.trackType.isLiveStream()) {
                  canDo = false;
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
               }
               else if (!hasTelephony() && type == 1) {
                  canDo = false;
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               if (canDo) {
                  Intent i = new Intent(this, SetRingtoneService.class);
                  i.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_ITEM", item);
                  // The playlist folder is sent along with the item, so the service can locate a
                  // bundled asset the same way the asset path is built for track info.
                  i.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  i.putExtra("com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(i);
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
         // getTypeLabel accepts only types 1, 2 and 4, the only values the callers pass.
         String typeString = getTypeLabel(type);
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Ask for WRITE_EXTERNAL_STORAGE permission to write files to external storage.
    */
   private void checkPermissionThenSetRingtone(final int what, final int where) {
      pendingRequestType = what;
      pendingTrackIndex = where;
      // Without storage permission there are two routes: show the rationale dialog first, or
      // request the permission directly. Either way the answer arrives in
      // onRequestPermissionsResult with the group as the request code.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                           // pendingRequestType is still the group stored above, so the request
                           // code matches what onRequestPermissionsResult expects.
                           ActivityCompat.requestPermissions(Audio336991.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                           break;
                        }
                        default: {
                           pendingRequestType = -1;
                           pendingTrackIndex = -1;
                           break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                           pendingRequestType = -1;
                           pendingTrackIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingRequestType = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else {
            // The direct request uses the same request code, the group number.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, what);
         }
      }
      else {
         // we have permission to write; set the ringtone (request 1, 2, 3 map to types 1, 2, 4)
         switch (what) {
            case 1: {
               setRingtoneFromTrack(where, 1);
               break;
            }
            case 2: {
               setRingtoneFromTrack(where, 2);
               break;
            }
            case 3: {
               setRingtoneFromTrack(where, 4);
               break;
            }
            default:
               break;
         }
         // Clears the pending request after acting on it at once, since no answer will follow.
         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   private String getTypeLabel(int type) {
      String typeString;
      // Maps sound types 1, 2 and 4 to their labels for toast text.
      switch (type) {
         case 1: {
            typeString = getString(R.string.ringtone);
            break;
         }
         case 2: {
            typeString = getString(R.string.notification_sound);
            break;
         }
         case 4: {
            typeString = getString(R.string.alarm_sound);
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return typeString;
   }

   private void refreshAdapter() {
      if (recyclerView == null) {
         return;
      }

      // The adapter is created once. Later calls hand it the new list, so the scroll state and row
      // views are kept.
      if (recyclerView.getAdapter() == null) {
         RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio336991);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // restore the list position
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
         // The saved row comes from Activity.getPreferences, the per-activity file
         // saveListPosition writes, not the named file the private getPreferences opens.
         int index = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      // if we were refreshing the playlist, maybe do the refreshed action
      if (pendingRefresh && playlist != null && audioService != null) {
         // Example: a stopped service plays track 0; a service paused on another list also plays
         // it; paused on this list or still playing, nothing starts. The && binds tighter than ||.
         boolean playingSameList = playlist.isSamePlaylist(audioService.getPlaylist());
         if (audioService.isStopped() || audioService.isPaused() && !playingSameList) {
            playTrackAt(0);
         }
         // Cleared only when the list and service were both ready; otherwise onServiceConnected
         // handles the pending refresh.
         pendingRefresh = false;
      }
   }

   private void saveListPosition() {
      if (layoutManager != null) {
         int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION means no row is fully visible; 0 is stored instead.
         if (visiblePosition == RecyclerView.NO_POSITION) {
            visiblePosition = 0;
         }

         SharedPreferences preferences = getPreferences(MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               // The first completely visible row is saved, so a restored list starts with that
               // row at the top.
               editor.putInt("listIndex", visiblePosition);

               if (playlist != null) {
                  // The player state is stored by enum name and the current index as is; -1 means
                  // no track is selected.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode mode = null;

      // use the preferences first
      SharedPreferences preferences = getPreferences();
      if (preferences != null) {
         // valueOf throws IllegalArgumentException if the stored name matches no enum constant.
         // The default name is used when nothing is stored.
         String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
         mode = Playlist.ShuffleMode.valueOf(modeName);
      }

      // if we didn't get one, use the one in the playlist
      if (mode == null) {
         // Reached only when the preferences object is null. The list's mode wins, then the
         // service's, then SEQUENTIAL.
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;

      // use the preferences first
      SharedPreferences preferences = getPreferences();
      if (preferences != null) {
         // The same scheme as shuffle, with OFF as the stored default.
         String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
         mode = Playlist.RepeatMode.valueOf(modeName);
      }

      // if we didn't get one, use the one in the playlist
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private SharedPreferences getPreferences() {
      // A named file for the shuffle and repeat modes, separate from
      // Activity.getPreferences(MODE_PRIVATE) used for the list position.
      return getSharedPreferences("com.calmenix.clearmind.nature.AudioActivity", MODE_PRIVATE);
   }

   private void startRefreshAnimation() {
      // With a menu item, the action view expands now; without one, the request is kept in
      // startProgress for onCreateOptionsMenu.
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         startProgress = false;
      }
      else {
         startProgress = true;
      }
   }

   private void stopRefreshAction() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      // startProgress is cleared even when there is no menu item, so a stale request cannot
      // restart the animation.
      startProgress = false;
   }

   private void setTrackTitle(String title) {
      // statusText is updated even when no title view exists, so the saved state still carries the
      // latest text.
      statusText = title;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void setCurrentTimeText(String time) {
      // The time views are looked up lazily and cached; missing views make these setters do
      // nothing.
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   private void setTotalTimeText(String time) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   private static String getEventName() {
      // Always yields "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   private void playTrackAt(int position) {
      if (playlist != null) {
         // The list's cursor moves first, so the adapter highlights the row even if the service
         // cannot be reached.
         playlist.setCurrentIndex(position);
      }

      // get the track to play
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item is taken from the adapter, so a position past its end yields null and nothing
      // plays.
      AudioItem selected = adapter != null ? (AudioItem)adapter.getItem(position) : null;
      if (selected != null && audioService != null) {
         audioService.setPlaylist(playlist);

         // Autoplay is turned off and startIndex reset. The TRACK_INDEX extra alone chooses what
         // plays.
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.calmenix.clearmind.nature.extra.TRACK_INDEX", position);
         startService(intent);

         // Clearing the cached title view makes refreshSeekBar reload the new track's title from
         // the service.
         trackTitleView = null;

         // if not bound, do that too
         if (!serviceBound) {
            bindRequested = true;
            // When not yet bound, the play intent itself is used to bind. refreshSeekBar then runs
            // in onServiceConnected instead of here.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshSeekBar();
      }
   }

   // merges the newly loaded playlist with the one the service is playing
   private void mergeServicePlaylist(Playlist newPlaylist) {
      // Merges a freshly loaded or expanded list into the service's state, so playback continues
      // at the same track. Nothing happens when either side is missing.
      if (audioService != null && newPlaylist != null) {
         Playlist playingList = audioService.getPlaylist();
         if (playingList != null) {
            Playlist.prepare();
            // When the service's list equals ours, index matching is skipped and only the player
            // state is copied.
            if (!playingList.equals(playlist)) {
               // A service list with another identity is left untouched: the method returns before
               // the new list is handed over.
               if (!playingList.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // When the playing list's current slot still holds the service's current item, that
               // index is reused directly. For example, index 4 becomes the new list's current
               // index if it is valid there.
               int index = playingList.getCurrentIndex();
               // Otherwise the current item is looked up in the new list, first as an item and
               // then by uri; a missing current item gives -1.
               if (index == -1 || !AudioItem.areSame(playingList.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index not valid in the new list leaves its current index as it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes the service's playback state, so the adapter shows playing or
            // paused correctly.
            newPlaylist.playerState = audioService.getState();
         }
         // Finally the service plays from the new list object, whatever matching happened above.
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   private void fillTrackInfo(AudioItem item, TrackInfo info) {
      // TrackInfo.empty() is compared by identity, so any empty marker instance other than that
      // shared one is treated as real info.
      if (info != null && info != TrackInfo.empty()) {
         String line = System.getProperty("line.separator");

         // A live song title goes under the item title after two line separators: "Station", a
         // blank line, then "Song".
         if (info.getSongTitle().length() > 0) {
            trackInfoTitle = item.title + line + line + info.getSongTitle();
         }
         else {
            trackInfoTitle = item.title;
         }

         // Five lines of server statistics: online or offline, current and unique listeners, peak,
         // maximum and bitrate. Each line is formatted from a string resource.
         trackInfoShoutcast =
            getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
            getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
            getString(R.string.metadata_max_listeners, info.maxListeners) + line +
            getString(R.string.metadata_bitrate, info.bitrate);
      }
      else {
         trackInfoTitle = item.title;
         trackInfoShoutcast = "";
      }
      // Artist, album and year are always blanked here; only title, server stats and description
      // can appear in dialog 2.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   void showTrackInfo(final AudioItem item, final TrackInfo info) {
      // Cleared at once, even before the posted runnable runs, so a progress dialog prepared
      // meanwhile sees no pending lookup.
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(
            new Runnable() {
               @Override
               public void run() {
                  // Runs on the UI thread: the progress dialog is removed before the info dialog
                  // is shown, so the two never overlap.
                  removeDialog(3);

                  fillTrackInfo(item, info);
                  // A new result always starts at the top of the scroll view.
                  trackInfoScrollY = 0;

                  showingTrackInfo = true;
                  showDialog(2);

                  isDifferentFromLastBad(item.uri);
               }
            });
      }
   }

   private boolean isDifferentFromLastBad(String url) {
      // A null url counts as not different, so items without a uri skip the resolver.
      return url != null && !url.equals(lastBadHtml);
   }

   private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
      // The OK listener also serves the cancel button. The caller's switch on the button id tells
      // them apart, and the separate cancel listener handles back presses.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okListener)
         .setNegativeButton(android.R.string.cancel, okListener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void updatePlayPauseButtons(boolean playing) {
      // The pause button shows only while the service plays this list; in every other case play is
      // shown. Exactly one of the two is visible.
      boolean playNotPause = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (playNotPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (playNotPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleBtn != null) {
         int color;
         // SEQUENTIAL resets the shuffle drawable and uses the icon color. SHUFFLE keeps the
         // current drawable but takes the accent color. Any other value resets both and returns
         // early.
         switch (mode) {
            case SEQUENTIAL:
               shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = iconColor;
               break;
            case SHUFFLE:
               color = accentColor;
               break;
            default:
               shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         shuffleBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatBtn != null) {
         int color;
         // OFF and ALL_TRACKS use the plain repeat drawable and ONE_TRACK the repeat-one drawable.
         // Only OFF uses the icon color; both repeating modes get the accent.
         switch (mode) {
            case OFF:
               repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = iconColor;
               break;
            case ONE_TRACK:
               repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = accentColor;
               break;
            case ALL_TRACKS:
               repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = accentColor;
               break;
            default:
               repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
               return;
         }
         repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String whenOnToast) {
      // set the adapter's playlist
      if (playlist != null) {
         // Our list reshuffles right away when shuffle is switched on. Switching it off only
         // changes the mode.
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      // set the service's playlist
      Playlist playingList = audioService != null ? audioService.getPlaylist() : null;
      // The service's list gets the same mode so playback order changes at once, not only the
      // display.
      if (playingList != null) {
         playingList.shuffleMode = mode;
         // Our list and the service's list can be the same object. hasSameOrder then holds and the
         // list is shuffled only once. A different-order list held by the service is shuffled on
         // its own.
         if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playingList.hasSameOrder(playlist))) {
            playingList.shuffle();
         }
      }

      updateShuffleIcon(mode);

      // set the preference's playlist mode
      SharedPreferences preferences = getPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // The mode is stored by enum name in the named file, where getPlaylistMode reads it on
            // the next start.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Menu selections pass null and show no toast; only the toolbar toggle names the new state.
      if (whenOnToast != null && whenOnToast.length() > 0) {
         showToast(whenOnToast);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String whenOnToast) {
      // set the service's playlist
      if (audioService != null) {
         // The service sets its own repeat mode first; then our list's copy is updated for the
         // adapter.
         audioService.setRepeatMode(mode);
      }

      // set the adapter's playlist
      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      // Icon and preference are updated even without a service or list, so the choice survives
      // until one exists.
      updateRepeatIcon(mode);

      // set the preference's repeat mode
      SharedPreferences preferences = getPreferences();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (whenOnToast != null && whenOnToast.length() > 0) {
         showToast(whenOnToast);
      }
   }

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // The Toast is created once with empty text and then reused with new text each time.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void applyThemeColor(int color) {
      // -1 means no color was supplied: the accent comes from the primary color of the toolbar
      // theme's context. If the theme attribute is missing, the previous accent is kept.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            Context c = ThemeUtils.getThemedContext(this, toolbarTheme);
            accentColor = ThemeUtils.getPrimaryColor(c);
         }
      }
      else {
         accentColor = color;
      }

      // The icon color defaults to the accent and is replaced by the toolbar theme's secondary
      // color for that accent when the theme exists.
      iconColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
         iconColor = ThemeUtils.getSecondaryColor(context, accentColor);
      }

      // Transport buttons and time text take the accent color; the shuffle and repeat indicators
      // take the icon color until their own update methods tint them again.
      ImageView view = (ImageView)findViewById(R.id.play);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.pause);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
      view = (ImageView)findViewById(R.id.prev);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.next);
      if (view != null) {
         view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_shuffle);
      if (view != null) {
         view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view != null) {
         view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   // helper class to sync cache with playlist
   final class CacheSyncTask extends AsyncTask {

      // attributes

      Audio336991 activity;

      // must-override

      @Override
      protected void onPostExecute(Object object) {
         // The background result is a Boolean; the list is redrawn only when some cache entry
         // changed and the task was not cancelled.
         Boolean changed = (Boolean)object;

         // A cancelled task, as in onStop, drops its result so no adapter is touched after the
         // screen stops.
         if (!isCancelled()) {
            if (changed.booleanValue() && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected Object doInBackground(Object[] objects) {
         // Runs on a background thread and reaches into the activity's fields directly; the loops
         // check isCancelled on every item so onStop can end them early.
         boolean changed = false;

         // look for files in the cache that do not exist
         if (activity.playlist != null && activity.audioCacheService != null) {
            // CacheSettings decides whether missing files are checked and whether queued items
            // restart their download.
            boolean deleteMissing = CacheSettings.verifyCachedFiles();
            boolean autoCacheEnabled = CacheSettings.autoDownloadQueued();

            if (activity.audioService != null) {
               // Per-track status fixes apply only when the service is bound. Without it, only the
               // file checks in the else branch run.
               boolean forUs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() stands in for the current
               // item, so no track here counts as the one playing.
               AudioItem currentItem = forUs ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int totalTracks = activity.playlist.size();
               // The loop stops early when the task is cancelled; otherwise it visits every item.
               for (int c = 0; c < totalTracks && !isCancelled(); c++) {
                  AudioItem item = activity.playlist.getItem(c);
                  if (item == null) {
                     continue;
                  }

                  String key = item.uri;
                  // Computed before the cache lookup, because the status fix below also applies to
                  // tracks the cache does not contain.
                  boolean sameTrack = item.isSameTrack(currentItem);
                  if (activity.audioCacheService.contains(key)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(key);
                     if (cacheItem.downloaded) {
                        // does the file exist?
                        boolean fileExists =
                           deleteMissing &&
                           activity.audioCacheService != null &&
                           key != null &&
                           key.length() > 0 &&
                           (new File(activity.audioCacheService.getFilePath(key))).exists();

                        // if not, mark the cache item as not cached
                        if (!fileExists) {
                           activity.audioCacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }

                     // with auto-caching on, queued items are queued for download again
                     CacheItem.CacheStatus existingStatus = cacheItem.status;
                     // With auto-download on, entries still QUEUED are queued again, but only
                     // downloadable, non-live items.
                     if (autoCacheEnabled && existingStatus == CacheItem.CacheStatus.QUEUED) {
                        if (item.isDownloadable()) {
                           if (!item.trackType.isLiveStream()) {
                              activity.audioCacheService.download(item.uri, false, false);
                           }
                        }
                     }
                     // a playing item that is no longer playing is marked stopped
                     else if (existingStatus == CacheItem.CacheStatus.PLAYING || existingStatus == CacheItem.CacheStatus.STREAMING) {
                        // A track marked playing or streaming that is not the current track of
                        // this list is set to STOPPED, so stale statuses do not linger.
                        if (!forUs || !sameTrack) {
                           activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }
                  }

                  // if we are playing for us and this track matches, fix its status
                  if (forUs && sameTrack) {
                     // The current track of this list gets STREAMING or PLAYING while playing, or
                     // PAUSED while paused; in any other state it is left as is.
                     if (activity.audioService.isPlaying()) {
                        CacheItem.CacheStatus newStatus = activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                        activity.audioCacheService.setStatus(key, newStatus);
                        changed = true;
                     }
                     else if (activity.audioService.isPaused()) {
                        activity.audioCacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
            else {
               // not playing anything, just do the other checks
               int totalTracks = activity.playlist.size();
               // Without a bound playback service, only the downloaded-file checks run.
               for (int c = 0; c < totalTracks && !isCancelled(); c++) {
                  AudioItem item = activity.playlist.getItem(c);
                  if (item == null) {
                     continue;
                  }

                  String key = item.uri;
                  if (activity.audioCacheService.contains(key)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(key);
                     if (cacheItem.downloaded) {
                        // does the file exist?
                        boolean fileExists =
                           deleteMissing &&
                           activity.audioCacheService != null &&
                           key != null &&
                           key.length() > 0 &&
                           (new File(activity.audioCacheService.getFilePath(key))).exists();

                        // if not, mark the cache item as not cached
                        if (!fileExists) {
                           activity.audioCacheService.setDownloaded(key, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         // Wrapped as a Boolean for the raw AsyncTask signature; onPostExecute unwraps it.
         return new Boolean(changed);
      }

   }

   // receivers

   // the playlist manager broadcast receiver
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Handles the manager service's answers: LOADED and EXPANDED swap in the new list,
         // NOT_LOADED triggers an expansion, and ERROR with an expanding status stops the
         // animation.
         String action = intent.getAction();
         if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // forUs is computed before the list is replaced, against the old list. It is true when
            // the service has no list or already plays this one.
            boolean forUs = audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            // The manager hands results through its static current playlist; a null there leaves
            // the screen unchanged.
            Playlist newPlaylist = Audio336991_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               // The saved preferences override whatever modes the loaded file carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // The service keeps its position in the new list before the adapter redraws.
               mergeServicePlaylist(playlist);

               // refresh our adapter and the icons
               refreshAdapter();
               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               // The loaded list is written straight back through the manager, with the preference
               // modes applied.
               savePlaylist();

               // if we're playing, update the service's playlist
               if (forUs) {
                  // When the service already played this list or had none, it now plays the new
                  // object.
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }

               refreshSeekBar();
               // A service paused on this list makes the time label blink again after the reload.
               if (audioService != null && isPlayingThisPlaylist() &&
                   audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (progressToggle != null) {
                     progressToggle.start();
                  }
               }
            }
            return;
         }
         // A missing or too-old file falls back to building the list from resources through the
         // manager's expansion.
         if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expand the playlist instead
            expandPlaylist();
            return;
         }
         // Same swap as the load branch, without saving again here, since the expand intent
         // already asked the manager to save.
         if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // keep our current modes
            boolean forUs = audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            Playlist newPlaylist = Audio336991_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               mergeServicePlaylist(playlist);

               refreshAdapter();
               updateShuffleIcon(getPlaylistMode());
               updateRepeatIcon(getRepeatMode());

               // if we're playing, update the service's playlist
               if (forUs) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // stop the refresh action
            stopRefreshAction();
            return;
         }
         // PLAYLIST_SAVED needs no handling; only ERROR reaches the status switch, and only
         // ERROR_EXPANDING stops the refresh animation.
         if (!"com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
             "com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               // valueOf throws if the status extra names no PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status) {
                  case ERROR_EXPANDING: {
                     // stop the refresh action
                     stopRefreshAction();
                     break;
                  }
                  case ERROR_SAVING:
                  case ERROR_LOADING:
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   // the cache service broadcast receiver
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   // the set ringtone receiver
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.calmenix.clearmind.nature.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.calmenix.clearmind.nature.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   // the audio service broadcast receiver
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts are ignored unless the service plays this list, so another list's playback
         // never changes these controls.
         if (!isPlayingThisPlaylist()) {
            return;
         }

         // Each state change updates the title, buttons, blink and seek bar, then redraws the rows
         // so the playing row's look follows the state.
         if ("com.calmenix.clearmind.nature.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.calmenix.clearmind.nature.extra.STATE");
            intent.getIntExtra("com.calmenix.clearmind.nature.extra.PLAYER_TYPE", 0);
            // valueOf throws if the state extra is null or names no PlaybackState constant.
            AudioService.PlaybackState playingState = AudioService.PlaybackState.valueOf(stateString);

            switch (playingState) {
               // Preparing shows the pause button early, stops any blink and resets the time to
               // 0:00.
               case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  if (progressToggle != null) {
                     if (currentTimeView != null) {
                        progressToggle.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  // seekBar may be null after onStop; the reset is skipped then, unlike the
                  // Stopped case, which looks it up again.
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               // Stopped resets the seek bar and time, shows play and stops the blink.
               case Stopped: {
                  // reset position
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (progressToggle != null) {
                     if (currentTimeView != null) {
                        progressToggle.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  // The title is blanked on stop unless it already shows the R.string.no_track
                  // placeholder.
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;
               }
               // Playing restarts the seek bar refresh, which also schedules seekUpdater.
               case Playing: {
                  refreshSeekBar();
                  updatePlayPauseButtons(true);
                  if (progressToggle != null) {
                     if (currentTimeView != null) {
                        progressToggle.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                     }
                  }
                  break;
               }
               // Paused shows play and blinks the time label until playback resumes or stops.
               case Paused: {
                  updatePlayPauseButtons(false);
                  if (progressToggle != null) {
                     progressToggle.start();
                  }
                  break;
               }
               default:
                  break;
            }

            // refresh the track list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Rows are redrawn after every state change so the current row's status matches the
            // service.
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.calmenix.clearmind.nature.broadcast.POSITION_CHANGED".equals(action)) {
            // set track position
            if (seekBar != null) {
               // The position extra is in the same units as the seek bar's max, the duration from
               // getDuration; 0 is used when it is missing.
               int seekPosition = intent.getIntExtra(
                  "com.calmenix.clearmind.nature.extra.SEEK_POSITION",
                  0);
               seekBar.setProgress(seekPosition);
               String positionText = TimeFormatter.format(seekPosition);
               setCurrentTimeText(positionText);
            }
         }
         else if ("com.calmenix.clearmind.nature.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // set track title
            String text = intent.getStringExtra("com.calmenix.clearmind.nature.extra.NOW_PLAYING_TEXT");
            // An empty or missing text shows the R.string.no_track placeholder instead.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            }
            else {
               // clear the text if we are stopped
               if (audioService != null) {
                  // While the service is stopped, a real title is replaced with an empty one,
                  // matching the Stopped state handling.
                  if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                     if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                           text = "";
                        }
                     }
                  }
               }
            }
            setTrackTitle(text);
         }
         else if (!"com.calmenix.clearmind.nature.broadcast.TRACK_CHANGED".equals(action) &&
                  "com.calmenix.clearmind.nature.broadcast.ERROR".equals(action)) {
            // show the error as the track title
            String text = intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");
            // An error message replaces the track title; a missing message leaves the title as it
            // was.
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   // service connections

   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // get the service
         audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
         // serviceBound is set only here, after the service object is in hand; bindRequested was
         // already set when the bind was issued.
         serviceBound = true;

         refreshSeekBar();
         // A service that is already paused makes the time label blink from the moment the screen
         // connects.
         if (audioService.getState() == AudioService.PlaybackState.Paused) {
            if (progressToggle != null) {
               progressToggle.start();
            }
         }
         if (playlist != null && audioService != null) {
            Playlist controllingList = audioService.getPlaylist();
            // A service with a non-empty list of the same identity wins, and we switch to its copy
            // so both share one object. A service with an empty list or none gets ours.
            if (controllingList != null && controllingList.size() != 0) {
               // have a list already; if it matches ours, use the service's copy
               if (playlist.isSamePlaylist(controllingList)) {
                  playlist = controllingList;

                  // startIndex is reset and autoplay turned off, so connecting alone never starts
                  // playback.
                  audioService.startIndex = 0;
                  audioService.setAutoPlay(false);

                  // make sure the recycler knows about it
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  // The adapter must show the same object the service moves through, or row
                  // highlights drift from the playing track.
                  if (adapter != null) {
                     adapter.setPlaylist(controllingList);
                  }
               }
            }
            else {
               // no list; set ours
               audioService.setPlaylist(playlist);
               // Handing our list to a service that had none does not start playback either.
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
            }
            // play the refreshed playlist if that was pending
            if (pendingRefresh) {
               // A refresh-and-play requested before the service connected runs here.
               playTrackAt(0);
               pendingRefresh = false;
            }
         }

         // Icons follow the saved modes, which may differ from what was drawn before the service
         // connected.
         updateShuffleIcon(getPlaylistMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. audioService keeps its reference until onDestroy, so calls
         // made in between go to a disconnected service.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // get the service
         audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
         // cacheBound lets onStop unbind only when a connection exists.
         cacheBound = true;

         // The cache service is told which cache file belongs to this playlist as soon as it
         // connects.
         audioCacheService.requestFile("Audio336991_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // A lost connection also drops the cache load task reference.
         cacheLoadTask = null;
      }
   };

   private void refreshSeekBar() {
      // Looked up on every call, because onStop clears the cached reference and the layout can be
      // recreated.
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         // The seek bar is enabled only while the service plays this list; any other state
         // disables it.
         if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // adjust the display to the current playing track
            if (audioService.isPrepared()) {
               // The duration in milliseconds becomes the seek bar's max, so positions and seek
               // targets share units.
               int totalTime = audioService.getDuration();
               seekBar.setMax(totalTime);

               // The title is pulled from the service only when the title view is not cached, as
               // after onStop or playTrackAt cleared it.
               if (trackTitleView == null) {
                  String trackTitle = audioService.getTrackTitle();
                  setTrackTitle(trackTitle);
               }

               int msec = audioService.getCurrentPosition();
               // -1 means the position is unknown; the bar and label are then reset to zero.
               if (msec != -1) {
                  seekBar.setProgress(msec);
                  String positionText = TimeFormatter.format(msec);
                  setCurrentTimeText(positionText);
               }
               else {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               totalTime = audioService.getDuration();
               // A -1 duration shows "0:00" as the total instead of a formatted negative time.
               if (totalTime != -1) {
                  String totalText = TimeFormatter.format(totalTime);
                  setTotalTimeText(totalText);
               }
               else {
                  setTotalTimeText("0:00");
               }

               // The one-second update loop starts only while playing; seekUpdater keeps
               // scheduling itself after that.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // listen for seek bar changes
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  // Only user drags seek the service, and only when it plays this list.
                  // Programmatic progress updates from the loop or broadcasts are ignored here.
                  if (fromUser && audioService != null) {
                     if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     String position = TimeFormatter.format(progress);
                     setCurrentTimeText(position);
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // Play and pause visibility follow the service's playing state on every refresh.
            updatePlayPauseButtons(audioService.isPlaying());
         }
         else {
            // A disabled bar keeps users from seeking a track this list is not playing.
            seekBar.setEnabled(false);
         }
      }
   }

   private Runnable seekUpdater = new Runnable() {
      @Override
      public void run() {
         // Repeats every 1000 ms while playing; once the service stops or pauses, no new run is
         // posted, and refreshSeekBar starts the loop again.
         if (audioService != null) {
            if (seekBar != null) {
               int msec = audioService.getCurrentPosition();
               // A -1 position shows "0:00" in the label.
               if (msec != -1) {
                  seekBar.setProgress(msec);
                  String position = TimeFormatter.format(msec);
                  setCurrentTimeText(position);
               }
               else {
                  seekBar.setProgress(msec);
                  setCurrentTimeText("0:00");
               }

               // Rescheduling happens only while playing, so the loop ends by itself without
               // needing to be removed.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekUpdater, 1000);
               }
            }
         }
      }
   };
}
