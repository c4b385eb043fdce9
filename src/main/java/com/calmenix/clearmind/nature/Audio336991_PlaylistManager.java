/*
 * Runs playlist loading, expanding and saving one request at a time on the background worker
 * thread that IntentService provides, dispatching on the intent action in onHandleIntent. Each
 * step records its status in memory and in private shared preferences under the key STATUS, so the
 * static query methods can report progress to other components. Results go out as broadcasts, with
 * the filename or playlist id as extras. The static currentPlaylist is the hand-off between steps:
 * a load or an expand stores its result there, and a later EXPAND or SAVE reads it. CANCEL is
 * acted on in onStartCommand, so it takes effect while earlier work is still queued or running.
 */
package com.calmenix.clearmind.nature;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
Background service that loads, expands and saves playlists.
The current status is kept in shared preferences so that an activity can
display an appropriate progress indicator, and results are reported through
broadcasts.
*/
public class Audio336991_PlaylistManager extends IntentService 
{
	/**
	 * Shared by every instance in the process. It is written by successful loads and expands and
	 * by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private volatile PlaylistStatus status;

	public Audio336991_PlaylistManager() 
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio336991_PlaylistManager");

		// This value is only held in memory; nothing is written to preferences until updateStatus
		// is first called.
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or hits an
	 * IOException. A cancel leaves the status as it was (LOADING when called from
	 * onHandleIntent); a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) 
		{
			try 
			{
				// The time is taken before the file is read, so the age is measured from when the
				// request started.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) 
				{
					long age = now - playlistLoader.lastModified;
					// A maxAge of zero or less turns off the staleness check. A negative age,
					// meaning a file modified after the start time, is also treated as stale. With
					// the default 86400000 ms, a file 90000000 ms old is STALE and no playlist is
					// returned.
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) 
					{
						playlist = null;
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);									
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.isFailed())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException ex) 
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) 
			{
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus loadStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		String statusStr = null;

		// This must match the preferences file and key that updateStatus writes.
		SharedPreferences state = context.getSharedPreferences("com.calmenix.clearmind.nature.Audio336991.PlaylistManager", Context.MODE_PRIVATE);
		// When no status has ever been stored, the result is UNKNOWN.
		if (state != null && state.contains("STATUS")) 
		{
			statusStr = state.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		// check that a valid name has been supplied for the playlist
		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);				
			if (playlistLoader != null) 
			{
				try 
				{
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);

					// broadcast that the playlist has been saved to file
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);

					// The early return keeps the error report below from running after a
					// successful save. An IOException instead falls through to it.
					return;
				}
				catch (IOException ex) 
				{
					ex.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		
		// the playlist is invalid or could not be saved to file
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void updateStatus(PlaylistStatus status) 
	{
		// The field is set first so that broadcastError, which reads it, sends the status just
		// recorded.
		this.status = status;

		SharedPreferences state = getSharedPreferences("com.calmenix.clearmind.nature.Audio336991.PlaylistManager", Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor editor = state.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit writes synchronously. The new status is therefore on disk before any
				// broadcast that follows, and a receiver calling loadStatus sees it.
				editor.commit();
			}
		}
	}

	/**
	 * Callers must call updateStatus before this method, because the STATUS extra comes from the
	 * current status field.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		// broadcast appropriate error
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) errorIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) errorIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(errorIntent);
	}

	/**
	 * These queries read the persisted status rather than the field, so they work from any
	 * component with a ContextWrapper, without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) 
	{
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus loadStatus = loadStatus(context);
		return (loadStatus == PlaylistStatus.LOADING || loadStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus loadStatus = loadStatus(context);
		return (loadStatus == PlaylistStatus.SAVING || loadStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();		
	}

	@Override
	public void onDestroy() 
	{
		// cancel work still in progress, unless a playlist is being saved
		if (status != PlaylistStatus.SAVING && playlistLoader != null) 
		{
			if (playlistLoader.isPending() || playlistLoader.isRunning()) 
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null) 
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning()) 
				playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.LOAD".equals(action)) 
			{
				// perform background loading of a playlist from file 
				// broadcast PlaylistLoaded on success or PlaylistNotLoaded
				// otherwise

				updateStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME");
				// the oldest playlist that is accepted, 24 hours by default
				long maxAgeMilliSecs = intent.getLongExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 3600 * 24);

				if (filename == null || "".equals(filename)) 
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else 
				{
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliSecs);

					// Cancellation takes priority over the load result, so a load that completes
					// after a CANCEL is still reported as CANCELLED_LOADING. The cancelled flag is
					// never reset, so once set it affects every later request handled by this
					// instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) 
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null) 
						{
							// broadcast that the playlist has been loaded and is ready
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast is sent, so receivers
							// can fetch it with getCurrentPlaylist straight away.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					}
					else
					{
						// broadcast that the playlist could not be loaded
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						playlistNotLoadedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.STATUS", status.name());
						playlistNotLoadedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} 
			else if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.EXPAND".equals(action)) 
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// A local copy is taken so the whole expand works on one playlist, even if
				// setCurrentPlaylist replaces it meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) 
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when the extra is absent, and that 0 is
					// passed as-is to getStringArray below.
					int filesResId = intent.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME");
					// A null filename does not count as empty here. If the save flag is set
					// without a filename, savePlaylist later reports ERROR_SAVING.
					boolean saveToFileAction = (!"".equals(filename) && intent.getBooleanExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null;

					// A CANCEL received before this point stops the expand before any resources
					// are read.
					if (cancelled) 
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) 
					{
						Resources rsrcs = getResources();
						if (rsrcs != null) 
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) 
							{
								String[] files = rsrcs.getStringArray(filesResId);
								String[] titles = rsrcs.getStringArray(titlesResId);
								String[] descriptions = rsrcs.getStringArray(descriptionsResId);
								String[] trackTypes = rsrcs.getStringArray(trackTypesResId);

								// The play modes and owner class come from the source playlist, so
								// the expanded playlist keeps them.
								playlistExpander.loadMode = playlist.loadMode;
								playlistExpander.shuffleMode = playlist.shuffleMode;
								playlistExpander.repeatMode = playlist.repeatMode;
								playlistExpander.ownerClassName = playlist.ownerClassName;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives while expand runs is checked here first, so a partly
					// built result is discarded and reported as CANCELLED_EXPANDING.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) 
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) 
					{
						updateStatus(PlaylistStatus.EXPANDED);

						// broadcast that the playlist has been expanded and is ready
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, and
						// before the optional save, which moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						sendBroadcast(playlistExpandedIntent);

						if (saveToFileAction) savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						// broadcast that the playlist could not be expanded
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// An EXPAND request with no current playlist fails, and the error broadcast
					// carries neither a filename nor a playlist id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.SAVE".equals(action)) 
			{
				// perform background saving of a playlist to file
				updateStatus(PlaylistStatus.SAVING);
				// SAVE always writes whatever currentPlaylist holds when this intent is handled; a
				// null playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calmenix.clearmind.nature.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect at once rather than waiting behind earlier work.
			if ("com.calmenix.clearmind.nature.Audio336991.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// cancel any loading or expanding in progress
				cancelled = true;

				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();

				// Stopping the service also runs onDestroy, which cancels again any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);	
	}
}
