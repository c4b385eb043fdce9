/*
 * Runs playlist work on a background worker: it loads a saved playlist with a freshness check,
 * expands the current playlist from string-array resources, and saves it back to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * queries can report progress to other components without a service instance. Results go out as
 * broadcasts in the default category. A successful load or expand replaces the shared static
 * current playlist, which expand and save then read. A cancel request is caught in onStartCommand
 * as it arrives, setting flags that the worker checks around loading and expanding.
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

public class Audio336988_PlaylistManager extends IntentService
{
	/**
	 * Actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions broadcast when work ends; ERROR carries EXTRA_STATUS and, when known, the filename
	 * or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Maximum age allowed for a loaded file; zero or less turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Preferences file and key under which setStatus persists the status name for the static
	 * queries.
	 */
	private static final String PREFS_NAME = "com.calmenix.clearmind.nature.Audio336988.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Shared by all instances and callers; LOAD and EXPAND replace it only on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread by a cancel and read on the worker thread, hence volatile; nothing in
	 * this class clears it again.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Hold the work in progress so onStartCommand and onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	public Audio336988_PlaylistManager()
	{
		super("Audio336988_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns the loaded playlist or null, leaving FRESH, STALE, NOT_FOUND or ERROR_LOADING in
	 * status; a cancelled load returns null with status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before reading, so the time spent loading doesn't count toward the file's
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A failed read sets ERROR_LOADING. A cancel returns without changing status; the
				// caller reports it.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
					
				// With the one-day default of 86,400,000 ms, a file written two days ago gives
				// diff 172,800,000 and is STALE; a negative diff, meaning a file dated in the
				// future, is STALE too.
				long diff = now - loader.lastModified;
				if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status so any component can ask without a service instance; it gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				// valueOf throws IllegalArgumentException if the stored text matches no constant.
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
	 * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Status is set before broadcastError because that broadcast copies the current status
		// name.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * When the service is destroyed, unfinished loader and expander work is cancelled; the loader
	 * is left alone while status is SAVING, so a save is not marked cancelled partway through.
	 */
	@Override
	public void onDestroy()
	{
		// stop any pending loader work unless a save is in progress
		if (status != PlaylistStatus.SAVING && loader != null)
		{
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// Set first so isLoadingOrExpanding reports true while the file is read.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancelled loader returns null without changing status, so the cancel is turned
			// into CANCELLED_LOADING here before the null could be reported as a failed load.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced only on success, so a failed or stale load keeps the previous playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Here status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			// Expansion works from whatever playlist the last LOAD, EXPAND or setCurrentPlaylist
			// left behind.
			Playlist original = currentPlaylist;
			if (original == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			playlistId = original.id;
			
			// Each ID must name a string-array resource; the default 0 names none, and
			// getStringArray throws Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			// A null filename passes this test, so with the flag set the later save receives null
			// and ends in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist playlist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			}
			else if (original != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// The expanded playlist keeps the original's id and title, and the assignments
					// below carry over its load, shuffle and repeat modes and its owner class
					// name.
					expander = new Playlist.PlaylistExpander(original.id, original.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.loadMode = original.loadMode;
						expander.shuffleMode = original.shuffleMode;
						expander.repeatMode = original.repeatMode;
						expander.ownerClassName = original.ownerClassName;
						
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel that arrives during expand is caught here, after build has already run, so
			// the result is dropped and currentPlaylist is left unchanged.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null)
			{
				// Set before the broadcast, so receivers that call getStatus see EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
			if (playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				sendBroadcast(broadcast);
			}
			
			// Saving runs after the expanded broadcast and moves status on from EXPANDED to
			// SAVING, then to SAVED or ERROR_SAVING.
			if (playlist != null && saveAfterExpanding)
				savePlaylist(playlist, filename);
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared current playlist; if nothing has been loaded or expanded, it is
			// null and the save reports ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent is delivered, before it is queued, so a cancel
	 * reaches work already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag and the cancelled states make a running LOAD or EXPAND report a cancel
				// once its current step returns.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The cancel intent is still passed on and queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
