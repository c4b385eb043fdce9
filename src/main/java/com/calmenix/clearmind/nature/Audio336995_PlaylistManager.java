package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs queued intents one at a time on a worker thread. onStartCommand runs on the
 * main thread, which is why CANCEL is handled there and the shared fields are volatile.
 */
public class Audio336995_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives this service instance. LOAD and EXPAND replace it, and SAVE
	 * writes out whatever it holds when handled.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio336995_PlaylistManager() {
		super("Audio336995_PlaylistManager");
	}

	/**
	 * Get the current playlist
	 * 
	 * @return the current Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads the specified playlist from the given filename, if the saved
	 * playlist is not older than maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled read sets no status here and returns null; the caller checks for
				// cancellation afterwards. A failed read sets ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// Example: saved at 1,000 ms and read at 86,401,000 ms gives an age of
					// 86,400,000 ms. That is not over the default one-day limit, so it is still
					// fresh.
					long savedPlaylistAge = timeNow - this.loader.lastModified;
					// A maxAgeMillis of zero or less turns off the age check. A negative age,
					// meaning the saved time is after now, counts as stale.
					if (maxAgeMillis > 0
							&& (savedPlaylistAge < 0 || savedPlaylistAge > maxAgeMillis)) {
						// The saved playlist is too old, so no playlist is
						// returned
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// saved playlist is still fresh :)
						playlist = this.loader.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
				} else if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from read errors.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the current playlist status as read from the shared preferences
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Status lives in shared preferences so static callers can query it without a service
		// instance. It is UNKNOWN when nothing is stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.calmenix.clearmind.nature.Audio336995.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Set the current playlist to the given playlist without saving it
	 * 
	 * @param aPlaylist
	 *            the playlist to set as current playlist
	 */
	static void setCurrentPlaylist(Playlist aPlaylist) {
		currentPlaylist = aPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Playlist object and filename are both OK
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				// Broadcast the fact that the playlist was saved
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If we reach this point, something has gone wrong
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
		return;
	}

	/**
	 * Keeps the field and the preferences in step. commit() writes synchronously, so a readStatus
	 * right after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.calmenix.clearmind.nature.Audio336995.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcasts the current error status and, if provided, the filename or
		// the ID of the playlist which was being worked on when the error
		// occurred
		Intent error = new Intent();
		error.setAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			error.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(error);
	}

	/**
	 * Utility function to determine if the playlist is currently being expanded
	 * into a full playlist from a reduced save version
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Utility function to determine if the playlist is currently exanding or
	 * loading any saved playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Utility function to determine if the playlist is currently saving or
	 * expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			// Cancel loading if it was not already completed, but not if
			// saving was in progress
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			// Cancel expansion if it was not already completed
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.action.LOAD".equals(action)) {
				// Handle the load action
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME");
				// The default maximum age is one day.
				long maxAgeMillisecs = intent.getLongExtra(
						"com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					// No filename was provided, or it was empty
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				Playlist aPlaylist = this.loadPlaylist(filename,
						maxAgeMillisecs);
				// The cancel flags can be set from the main thread while loadPlaylist runs.
				// Checking after the load means a late cancel discards the result instead of
				// replacing the current playlist.
				if (this.cancelled
						|| (this.loader != null && this.loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					// Loading was cancelled
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (aPlaylist != null) {
					// Playlist object is OK. Set it to be the new current
					// playlist
					if (aPlaylist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = aPlaylist;
						loadIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(loadIntent);
						return;
					}
				}
				// If we get here, something has gone wrong
				final Intent loadIntent = new Intent();
				loadIntent.setAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loadIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS", this.status.name());
				loadIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(loadIntent);
				return;
			} else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.action.EXPAND".equals(action)) {
				// Handle the expand action
				this.setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the current playlist and keeps its id, name and metadata.
				// With none set, it ends as ERROR_EXPANDING.
				Playlist saved = currentPlaylist;
				Playlist aPlaylist = null;
				String savedId = null;
				if (saved != null) {
					savedId = saved.id;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, savedId);
					return;
				}
				// Each id must name a string-array resource. getStringArray throws
				// Resources.NotFoundException for an id that resolves to none, including the
				// default 0.
				final int filesId = intent.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent
						.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra(
						"com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesId = intent.getIntExtra(
						"com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME");
				// Saving also needs SAVE_AFTER_EXPANDING set to true. savePlaylist rejects a null
				// filename with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				if (this.cancelled) {
					// Playlist expansion was cancelled
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, saved.id);
					return;
				} else if (saved != null) {
					Resources r = this.getResources();
					if (r != null) {
						this.expander = new Playlist.PlaylistExpander(saved.id, saved.title);
						if (expander != null) {
							String[] files = r.getStringArray(filesId);
							String[] titles = r.getStringArray(titlesId);
							String[] descriptions = r
									.getStringArray(descriptionsId);
							String[] trackTypes = r.getStringArray(trackTypesId);
							this.expander.loadMode = saved.loadMode;
							this.expander.shuffleMode = saved.shuffleMode;
							this.expander.repeatMode = saved.repeatMode;
							this.expander.ownerClassName = saved.ownerClassName;
							aPlaylist = this.expander.expand(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander can be cancelled from onStartCommand or onDestroy while expand
				// runs. A cancelled result is dropped even if build() returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					// Expansion was cancelled
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, savedId);
					return;
				}
				if (aPlaylist != null) {
					// Expanded playlist object is OK. Set it to be the new
					// current playlist
					this.setStatus(PlaylistStatus.EXPANDED);
					if (aPlaylist != null) {
						final Intent expandIntent = new Intent();
						expandIntent.setAction("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers see the expanded playlist.
						currentPlaylist = aPlaylist;
						expandIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID",
								aPlaylist.id);
						this.sendBroadcast(expandIntent);
					}

					// Runs after EXPANDED is broadcast, so the status then moves on to SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						this.savePlaylist(aPlaylist, filename);
					}
				} else {
					// If we reach this point, something has gone wrong
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, savedId);
				}

				return;
			} else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.action.SAVE".equals(action)) {
				// Handle the save action
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME");
				// Takes whatever is current when this intent is handled, which may come from an
				// earlier queued LOAD or EXPAND.
				Playlist current = currentPlaylist;
				this.savePlaylist(current, filename);
				return;
			} else if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.Audio336995.PlaylistManager.action.CANCEL".equals(action)) {
				// Handle the cancel action immediately, without waiting for
				// onHandleIntent to be called
				this.cancelled = true;
				// cancelled is never cleared on this instance. stopSelf() then ends the service,
				// and onDestroy cancels anything still running.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// The super call queues the intent, so CANCEL also reaches onHandleIntent, which ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
