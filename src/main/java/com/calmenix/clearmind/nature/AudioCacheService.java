/*
 * Keeps one in-memory audio cache map and answers AudioCache queries and updates from it, falling
 * back to neutral values (empty item, empty string, false, NONE) once onDestroy has dropped the
 * map. Disk and network work goes to separate services through startService: the saver is handed
 * the map as an extra, the loader sends back a whole new map in its LOADED reply, and the
 * downloader reports per URL. Three inner receivers, registered in onCreate and unregistered in
 * onDestroy, accept only replies matching loadingFilename, savingFilename or a URL in the map,
 * then re-broadcast them as AudioCache actions. Switching files with requestFile saves the loaded
 * cache first and starts loading the new name only after the saver replies.
 */
package com.calmenix.clearmind.nature;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.calmenix.clearmind.nature.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * This service holds the audio cache map and passes AudioCache calls to it. It drives the
 * separate saver, loader and downloader services and tracks their replies through broadcasts.
 */
public class AudioCacheService extends Service implements AudioCache {

	/**
	 * Each receiver stays null until onCreate registers it and is set back to null in onDestroy,
	 * so the null checks keep a receiver from being registered or unregistered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the file whose contents are in cache; empty until a matching LOADED reply arrives,
	 * and requestFile treats empty as nothing loaded, so it starts a load instead of a save.
	 */
	private String loadedFilename = "";
	/**
	 * Set when a load or save is started and cleared when a matching reply arrives or the
	 * receivers are torn down.
	 */
	private boolean loading;
	private boolean saving;
	/**
	 * A loader reply is accepted only when its FILENAME equals this; startLoad also refuses a
	 * second request for the same name while it is set.
	 */
	private String loadingFilename;
	/**
	 * A saver reply is accepted only when its FILENAME equals this; startSave refuses a second
	 * save of the same name while it is set.
	 */
	private String savingFilename;
	/**
	 * File to load once the save of the current cache finishes; empty means nothing is waiting.
	 */
	private String pendingFilename = "";
	/**
	 * Replaced outright by the map a LOADED reply carries and set to null in onDestroy, which is
	 * why every delegating method checks for null.
	 */
	private AudioCache cache = new AudioCacheMap();
	private final Handler handler = new Handler();
	/**
	 * Single external observer, called after the STATUS_CHANGE broadcast for each status change
	 * the map reports.
	 */
	private CacheListener listener;
	
	@SuppressWarnings("unchecked")
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder built around this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The field initializer has already made a map; this only replaces it when it is null or
		// the shared EMPTY instance.
		if ( cache == null || cache == AudioCacheMap.EMPTY ) cache = new AudioCacheMap();
		// Every status change of the map becomes a STATUS_CHANGE broadcast first and then a call
		// to the external listener; a newly loaded map gets the same bridge in the loader
		// receiver.
		cache.setListener(new CacheListener() {
			@Override
			public void onStatusChanged(String filename, CacheStatus status) {
				broadcastStatus(filename, status);
				if ( listener != null ) listener.onStatusChanged(filename, status);
			}
		});
		
		if ( downloaderReceiver == null ) {
			IntentFilter intentfilter = new IntentFilter("com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADED");
			intentfilter.addAction("com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADING");
			intentfilter.addAction("com.calmenix.clearmind.nature.FileDownloader.broadcast.CANCELLED");
			intentfilter.addAction("com.calmenix.clearmind.nature.FileDownloader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null ) registerAppReceiver(downloaderReceiver, intentfilter);
		}
		
		if ( saverReceiver == null ) {
			IntentFilter intentfilter = new IntentFilter("com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.SAVED");
			intentfilter.addAction("com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.CANCELLED");
			intentfilter.addAction("com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				registerAppReceiver(saverReceiver, intentfilter);
				// Resetting to empty means a reply for a save started before this point no longer
				// matches savingFilename and is ignored.
				saving = false;
				savingFilename = "";
			}
		}
		
		if ( loaderReceiver == null ) {
			IntentFilter intentfilter = new IntentFilter("com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.LOADED");
			intentfilter.addAction("com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.CANCELLED");
			intentfilter.addAction("com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.ERROR");
			intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				registerAppReceiver(loaderReceiver, intentfilter);
				loading = false;
				loadingFilename = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From Android 13 (TIRAMISU) the receivers are registered as not exported, so only
		// broadcasts from inside the app reach them; older versions use the overload without
		// flags.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the state is reset, so no reply can arrive and act on
		// the cleared fields.
		if ( downloaderReceiver != null ) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if ( saverReceiver != null ) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if ( loaderReceiver != null ) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		
		// The current cache goes to the saver before the map is dropped; nothing is sent when no
		// file was ever loaded, since the name is empty. savingFilename was just cleared, so this
		// save is sent even if one for the same file is already running.
		startSave(loadedFilename);
		
		// Detaching the listener first stops the map from calling back into this destroyed
		// service.
		if ( cache != null ) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are matched by exact string; START and SET_ITEM do nothing beyond starting the
		// service.
		String action = intent.getAction();
		if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.START") ) {
			// do nothing
		} else if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.SAVE_CACHE") ) {
			String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name.
			if ( filename == null || filename.length() == 0 ) filename = "com.calmenix.clearmind.nature_cache.dat";
			startSave(filename);
		} else if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.LOAD_CACHE") ) {
			String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
			if ( filename == null || filename.length() == 0 ) filename = "com.calmenix.clearmind.nature_cache.dat";
			startLoad(filename);
		} else if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.SET_ITEM") ) {
			// do nothing
		} else if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.DOWNLOAD") ) {
			String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
			// OVERWRITE and AUTOPLAY default to false when the extras are absent.
			boolean overwrite = intent.getBooleanExtra("com.calmenix.clearmind.nature.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
			download(url, overwrite, autoplay);
		} else if ( action.equals("com.calmenix.clearmind.nature.AudioCache.action.DELETE") ) {
			String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
			deleteCache(url);
		}
		// With START_NOT_STICKY the system does not recreate the service to redeliver this intent
		// if the process is killed.
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	@Override
	public final CacheItem getItem(String url) {
		if ( cache != null ) {
			return cache.getItem(url);
		} else {
			return CacheItem.empty();
		}
	}

	@Override
	public final String getCacheDirPath() {
		if ( cache != null ) return cache.getCacheDirPath();
		else return "";
	}

	@Override
	public final void setListener(CacheListener l) {
		// Only one listener is kept: a new call replaces the previous one, and null removes it.
		listener = l;
	}

	@Override
	public final void setProgress(String url, int progress) {
		if ( cache != null ) cache.setProgress(url, progress);
	}

	@Override
	public final void setProgressWithStatus(String url, int progress, CacheStatus status) {
		if ( cache != null ) cache.setProgressWithStatus(url, progress, status);
	}
	
	@Override
	public final void setStatus(String url, CacheStatus status) {
		if ( cache != null ) cache.setStatus(url, status);
	}

	@Override
	public final void setFilePath(String url, String filePath) {
		if ( cache != null ) cache.setFilePath(url, filePath);
	}
	
	@Override
	public final void setDownloaded(String url, boolean downloaded) {
		if ( cache != null ) cache.setDownloaded(url, downloaded);
	}

	@Override
	public final boolean contains(String url) {
		if ( cache != null ) {
			return cache.contains(url);
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean isCompleted(String url) {
		if ( cache != null ) {
			return cache.isCompleted(url);
		} else {
			return false;
		}
	}
	
	@Override
	public final CacheStatus getStatus(String url) {
		if ( cache != null ) {
			return cache.getStatus(url);
		} else {
			return CacheStatus.NONE;
		}
	}
	
	@Override
	public final String getFilePath(String url) {
		if ( cache != null ) {
			return cache.getFilePath(url);
		} else {
			return "";
		}
	}
	
	@Override
	public final String getTempPath(String url) {
		if ( cache != null ) {
			return cache.getTempPath(url);
		} else {
			return "";
		}
	}
	
	@Override
	public final String createFilePath(String url) {
		if ( cache != null ) {
			return cache.createFilePath(url);
		} else {
			return "";
		}
	}
	
	/**
	 * Handles loader replies; each is ignored unless its FILENAME equals loadingFilename, which
	 * drops replies for a load this service no longer waits for.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(loadingFilename) ) return;
				loadedFilename = filename;
				// The map carried by the reply replaces the current one outright, with nothing
				// merged from the old map, which is why requestFile saves the old map before
				// loading another file.
				cache = (AudioCacheMap) intent.getParcelableExtra("com.calmenix.clearmind.nature.extra.AUDIO_CACHE");
				// A load started directly may also be the pending file; clearing it keeps the next
				// save reply from loading the same file again.
				if ( filename.equals(pendingFilename) ) {
					pendingFilename = "";
				}
				// The new map needs the same bridge as in onCreate, or its status changes would
				// reach neither the broadcast nor the listener.
				cache.setListener(new CacheListener() {
					@Override
					public void onStatusChanged(String filename, CacheStatus status) {
						broadcastStatus(filename, status);
						if ( listener != null ) listener.onStatusChanged(filename, status);
					}
				});
				Intent intentAsync = new Intent();
				// Clients receive the AudioCache LOADED action with the same file name, not the
				// loader's own action.
				intentAsync.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.LOADED");
				intentAsync.addCategory(Intent.CATEGORY_DEFAULT);
				intentAsync.putExtra("com.calmenix.clearmind.nature.extra.FILENAME", filename);
				AudioCacheService.this.sendBroadcast(intentAsync);
				loading = false;
				loadingFilename = "";
			} else if ( "com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(loadingFilename) ) return;
				broadcastCancelled(filename);
				loading = false;
				loadingFilename = "";
			} else if ( "com.calmenix.clearmind.nature.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(loadingFilename) ) return;
				// A load error is re-broadcast without the file name.
				broadcastError();
				loading = false;
				loadingFilename = "";
			}
		}
		
	}

	/**
	 * Sends the generic AudioCache ERROR with an empty FILE extra; used when no message is
	 * available.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calmenix.clearmind.nature.extra.FILE", "");
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastStatus(String filename, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The enum constant's name is sent as a string, for example DOWNLOADING, so receivers need
		// CacheStatus.valueOf to turn it back.
		intent.putExtra("com.calmenix.clearmind.nature.extra.STATUS", status.name());
		intent.putExtra("com.calmenix.clearmind.nature.extra.FILE", filename);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calmenix.clearmind.nature.extra.FILENAME", filename);
		AudioCacheService.this.sendBroadcast(intent);
	}
	
	/**
	 * On each matching outcome, SAVED, CANCELLED or ERROR, the saving state is cleared and any
	 * pending file is then loaded, so a file switch goes ahead even when the save fails. Example:
	 * with a.dat loaded, requestFile("b.dat") sets pending to b.dat and saves a.dat; the SAVED
	 * reply for a.dat then calls startLoad("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(savingFilename) ) return;
				Intent intentAsync = new Intent();
				intentAsync.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.SAVED");
				intentAsync.addCategory(Intent.CATEGORY_DEFAULT);
				intentAsync.putExtra("com.calmenix.clearmind.nature.extra.FILENAME", filename);
				AudioCacheService.this.sendBroadcast(intentAsync);
				saving = false;
				savingFilename = "";
				if ( pendingFilename != null && pendingFilename.length() > 0 ) {
					startLoad(pendingFilename);
					// startLoad clears pendingFilename itself when it matches, but it returns
					// early when the map is null or that name is already loading; this clear
					// covers those cases too.
					pendingFilename = "";
				}
			} else if ( "com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(savingFilename) ) return;
				broadcastCancelled(filename);
				saving = false;
				savingFilename = "";
				if ( pendingFilename != null && pendingFilename.length() > 0 ) {
					startLoad(pendingFilename);
					pendingFilename = "";
				}
			} else if ( "com.calmenix.clearmind.nature.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FILENAME");
				if ( filename == null || !filename.equals(savingFilename) ) return;
				broadcastError();
				saving = false;
				savingFilename = "";
				if ( pendingFilename != null && pendingFilename.length() > 0 ) {
					startLoad(pendingFilename);
					pendingFilename = "";
				}
			}
		}
		
	}

	/**
	 * Downloader replies are keyed by FROM_URI and ignored for URLs the current map does not
	 * contain, for example after a loaded map replaced the one that started the download.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( !cache.contains(url) ) return;
					String path = intent.getStringExtra("com.calmenix.clearmind.nature.extra.TO_PATH");
					cache.setStatus(url, CacheStatus.DOWNLOADING);
					Intent intentAsync = new Intent();
					intentAsync.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.DOWNLOADING");
					intentAsync.addCategory(Intent.CATEGORY_DEFAULT);
					intentAsync.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
					intentAsync.putExtra("com.calmenix.clearmind.nature.extra.TO_PATH", path);
					AudioCacheService.this.sendBroadcast(intentAsync);
				}
			}
			if ( "com.calmenix.clearmind.nature.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( !cache.contains(url) ) return;
					String path = intent.getStringExtra("com.calmenix.clearmind.nature.extra.TO_PATH");
					cache.setDownloaded(url, true);
					cache.setStatus(url, CacheStatus.DOWNLOADED);
					// AUTOPLAY comes back from the downloader, defaulting to false, so the
					// DOWNLOADED broadcast carries the choice made in download().
					boolean autoplay = intent.getBooleanExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", false);
					Intent intentAsync = new Intent();
					intentAsync.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.DOWNLOADED");
					intentAsync.addCategory(Intent.CATEGORY_DEFAULT);
					intentAsync.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
					intentAsync.putExtra("com.calmenix.clearmind.nature.extra.TO_PATH", path);
					intentAsync.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(intentAsync);
				}
			}
			else if ( "com.calmenix.clearmind.nature.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( !cache.contains(url) ) return;
					// A cancel only updates the item's status; unlike the other outcomes, no
					// dedicated AudioCache action is sent.
					cache.setStatus(url, CacheStatus.CANCELLED);
				}
			}
			else if ( "com.calmenix.clearmind.nature.FileDownloader.broadcast.ERROR".equals(action) ) {
				String url = intent.getStringExtra("com.calmenix.clearmind.nature.extra.FROM_URI");
				if ( url != null && url.length() > 0 ) {
					if ( !cache.contains(url) ) return;
					cache.setStatus(url, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is forwarded in the FILE extra of the ERROR
					// broadcast; otherwise the generic error with an empty FILE is sent.
					if ( message != null && message.length() > 0 ) {
						Intent intentAsync = new Intent();
						intentAsync.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.ERROR");
						intentAsync.addCategory(Intent.CATEGORY_DEFAULT);
						intentAsync.putExtra("com.calmenix.clearmind.nature.extra.FILE", message);
						AudioCacheService.this.sendBroadcast(intentAsync);
					} else {
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
		
	}
	
	/**
	 * Three cases: nothing loaded yet starts a load at once; the already loaded file just drops
	 * any pending request; a different file becomes pending and the loaded cache is saved first,
	 * with the load started by the saver receiver. Example: a.dat loaded, requestFile("b.dat")
	 * then requestFile("a.dat") clears pending, so after the save a.dat stays loaded and b.dat is
	 * never loaded.
	 */
	public final void requestFile(String filename) {
		// Callers must pass a non-null name; an empty one is ignored.
		if ( !(filename.length() > 0) ) return;
		if ( loadedFilename == null || loadedFilename.length() == 0 ) {
			// No cache instance available
			// so start loading the new requested file
			startLoad(filename);
			
			return;
		}
		if ( filename.equals(loadedFilename) ) {
			pendingFilename = "";
			return;
		}
		// Only the latest different request is kept; a later call overwrites an earlier pending
		// name.
		pendingFilename = filename;
		// Save loaded cache
		startSave(loadedFilename);
	}
	
	/**
	 * Ignores a null or empty name, a dropped map, or a name already being saved; otherwise the
	 * map goes to the saver and savingFilename waits for its reply.
	 */
	private void startSave(String filename) {
		if ( filename == null ) return;
		if ( !(filename.length() > 0) ) return;
		if ( cache == null ) return;
		if ( filename.equals(savingFilename) ) return;
		
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The cast relies on the map being an AudioCacheMap, which both the field initializer and
		// the loader reply supply.
		intent.putExtra("com.calmenix.clearmind.nature.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("com.calmenix.clearmind.nature.extra.FILENAME", filename);
		saving = true;
		savingFilename = filename;
		startService(intent);
	}


	/**
	 * Only the name is sent; the loader's LOADED reply brings the new map back. A repeat for the
	 * name already loading is dropped, and nothing loads once onDestroy has set the map to null.
	 */
	final void startLoad(String filename) {
		if ( filename == null ) return;
		if ( !(filename.length() > 0) ) return;
		if ( cache == null ) return;
		if ( filename.equals(loadingFilename) ) return;
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.calmenix.clearmind.nature.extra.FILENAME", filename);
		loading = true;
		loadingFilename = filename;
		startService(intent);
		if ( filename.equals(pendingFilename) ) {
			pendingFilename = "";
		}
	}

	/**
	 * Returns true when the file is already cached and ALREADY_IN_CACHE is sent, or when the
	 * download is handed to the downloader; false for a missing map or URL, or when caching is not
	 * allowed. A completed item whose file is gone from disk falls through to a new download.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoplay) {
		if ( cache == null ) return false;
		if ( url == null ) return false;
		if ( !(url.length() > 0) ) return false;
		
		// With overwrite true the existing copy is not checked and the download is queued again.
		if ( !overwrite && cache.isCompleted(url) ) {
			String filePath = cache.getFilePath(url);
			File file = new File(filePath);
			if ( file.exists() ) {
				cache.setStatus(url, CacheStatus.READY);
				// File already exists in cache, 
				// so broadcast that it is already there
				Intent intent = new Intent();
				intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
				intent.putExtra("com.calmenix.clearmind.nature.extra.TO_PATH", filePath);
				intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", autoplay);
				AudioCacheService.this.sendBroadcast(intent);
				return true;
			}
			
		}
		// The cache-setting check comes after the in-cache shortcut, so files already on disk are
		// still reported when caching is not allowed.
		if ( !CacheSettings.canCache() ) return false;
		
		// QUEUED is set before the downloader starts; DOWNLOADING is set later, when its reply
		// arrives.
		cache.setStatus(url, CacheStatus.QUEUED);
		File dir = new File(cache.getCacheDirPath());
		// Creates the cache directory and any missing parents before a path inside it is handed
		// out.
		dir.mkdirs();
		
		// The new path is stored in the map and then read back for the TO_PATH extra.
		String filePath = cache.createFilePath(url);
		cache.setFilePath(url, filePath);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
		intent.putExtra("com.calmenix.clearmind.nature.extra.TO_PATH", cache.getFilePath(url));
		intent.putExtra("com.calmenix.clearmind.nature.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.calmenix.clearmind.nature.extra.AUTOPLAY", autoplay);
		// The downloader is told not to overwrite even when overwrite was true here; that argument
		// only decides whether the cache shortcut is skipped.
		intent.putExtra("com.calmenix.clearmind.nature.extra.OVERWRITE", false);
		ArrayList<String> unacceptableMime = new ArrayList<String>();
		unacceptableMime.add("text/html");
		intent.putStringArrayListExtra("com.calmenix.clearmind.nature.extra.UNACCEPTABLE_MIME_TYPES", 
				unacceptableMime);
		startService(intent);
		return true;
	}
	
	/**
	 * Returns false when the item is not completed or caching is not allowed; true when there is
	 * no path, when the file is already gone (the item is reset to not downloaded and READY at
	 * once), or when a background delete has started, whose result arrives later as a DELETED or
	 * ERROR broadcast.
	 */
	public final boolean deleteCache(final String url) {
		if ( cache == null ) return false;
		if ( url == null ) return false;
		if ( !(url.length() > 0) ) return false;
		if ( !CacheSettings.canCache() ) return false;
		if ( !cache.isCompleted(url) ) return false;
		final String path = cache.getFilePath(url);
		if ( path == null || !(path.length() > 0 )) return true;
		File file = new File(path);
		if ( !file.exists() ) {
			cache.setDownloaded(url, false);
			cache.setStatus(url, CacheStatus.READY);
			return true;
		}
		DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
			
			@Override
			public void onDeleteFinished(boolean deleted) {
				// On success the item is reset and DELETED carries the URL and path; on failure
				// ERROR carries a localized message built from the path, with the URL in FILE.
				Intent intent;
				if ( deleted ) {
					// The service may have been destroyed, and its cache cleared, while the file
					// was deleted.
					if ( cache != null ) {
						cache.setDownloaded(url, false);
						cache.setStatus(url, CacheStatus.READY);
					}
					intent = new Intent();
					intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.DELETED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
					intent.putExtra("com.calmenix.clearmind.nature.extra.TO_PATH", path);
				} else {
					intent = new Intent();
					intent.setAction("com.calmenix.clearmind.nature.AudioCache.broadcast.ERROR");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.calmenix.clearmind.nature.extra.ERROR_MESSAGE", getString(
							R.string.unable_to_delete_file, path));
					intent.putExtra("com.calmenix.clearmind.nature.extra.FILE", url);
				}
				sendBroadcast(intent);
			}
		});
		// The method returns before the delete finishes; its outcome arrives only through the
		// callback.
		task.execute(path);
		return true;
	}
	
	/**
	 * Only a download in DOWNLOADING state is cancelled, by sending the downloader a CANCEL action
	 * for that URL; any other status, QUEUED included, is left as it is. The downloader's
	 * CANCELLED reply then sets the item's status.
	 */
	public final void cancelDownload(String url) {
		if ( cache == null ) return;
		if ( url == null ) return;
		if ( !(url.length() > 0) ) return;
		CacheStatus status = cache.getStatus(url);
		if ( status == CacheStatus.QUEUED ) {
			// queued downloads are left alone
		} else if ( status == CacheStatus.DOWNLOADING ) {
			// Explicit intent to FileDownloader with the CANCEL action and no data URI.
			Intent intent = new Intent("com.calmenix.clearmind.nature.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.calmenix.clearmind.nature.extra.FROM_URI", url);
			startService(intent);
		}
	}


}
