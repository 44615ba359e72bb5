/*
 * Keeps an in-memory audio cache store inside an Android service, answers CacheStore calls by
 * forwarding them to that store, and coordinates downloading, deleting, saving and loading, which
 * separate services carry out. Commands arrive either as intents through onStartCommand or as
 * direct calls by clients bound through the binder. The work is handed off with startService, and
 * results come back as broadcasts to three inner receivers registered in onCreate. Those receivers
 * update the store and re-broadcast the outcome under this service's own action names. Switching
 * cache files is ordered: requestLoad saves the current file first, and the saver's receiver
 * starts the pending load once that save ends.
 */
package com.cyvinia.samiyusufreligisarkilar;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the cacheStore field, so bound clients can read and
 * change item state without touching the map directly.
 */
public class AudioCacheService extends Service implements CacheStore {
	
	/**
	 * Actions accepted by onStartCommand; ACTION_START and ACTION_SET_ITEM are recognised but do
	 * nothing there.
	 */
	public static final String ACTION_START              = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.START";
	public static final String ACTION_LOAD_CACHE         = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SAVE_CACHE         = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_SET_ITEM           = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD           = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE             = "com.cyvinia.samiyusufreligisarkilar.AudioCache.action.DELETE";
	/**
	 * Actions this service broadcasts; every outgoing intent also carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_STATUS          = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DOWNLOADING     = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED      = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_DELETED         = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED       = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR           = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED          = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED           = "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_ALREADY_IN_CACHE= "com.cyvinia.samiyusufreligisarkilar.AudioCache.broadcast.ALREADY_IN_CACHE";
	/**
	 * Extra keys shared with the helper services: EXTRA_FROM_URI, EXTRA_TO_PATH and EXTRA_AUTOPLAY
	 * are read from incoming downloader broadcasts and written again under the same keys on the
	 * outgoing ones.
	 */
	public static final String EXTRA_STATUS              = "com.cyvinia.samiyusufreligisarkilar.extra.STATUS";
	public static final String EXTRA_FILENAME            = "com.cyvinia.samiyusufreligisarkilar.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE         = "com.cyvinia.samiyusufreligisarkilar.extra.AUDIO_CACHE";
	public static final String EXTRA_ERROR_MESSAGE       = "com.cyvinia.samiyusufreligisarkilar.extra.ERROR_MESSAGE";
	public static final String EXTRA_FILE                = "com.cyvinia.samiyusufreligisarkilar.extra.FILE";
	public static final String EXTRA_FROM_URI            = "com.cyvinia.samiyusufreligisarkilar.extra.FROM_URI";
	public static final String EXTRA_TO_PATH             = "com.cyvinia.samiyusufreligisarkilar.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE           = "com.cyvinia.samiyusufreligisarkilar.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY            = "com.cyvinia.samiyusufreligisarkilar.extra.AUTOPLAY";
	public static final String EXTRA_ACCEPT_HEADER       = "com.cyvinia.samiyusufreligisarkilar.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cyvinia.samiyusufreligisarkilar.extra.UNACCEPTABLE_MIME_TYPES";
	
	/**
	 * Cache file whose contents are in cacheStore, set only when a load succeeds; while empty,
	 * requestLoad loads directly and the save in onDestroy does nothing, because saveCache ignores
	 * empty names.
	 */
	private 	String	loadedFileName			= "";
	/**
	 * File waiting to be loaded once the save of the current file ends; cleared as soon as its
	 * load is started.
	 */
	private 	String	pendingFileName			= "";
	/**
	 * Replaced by the map received on LOADED and set to null in onDestroy, which is why every
	 * delegating method checks for null; saveCache casts it to AudioCacheMap, so it must stay that
	 * type.
	 */
	private 	CacheStore	cacheStore				= new AudioCacheMap();
	private 	boolean		isSaving;
	private 	boolean		isLoading;
	/**
	 * Name of the save or load in progress: a second request for the same name is skipped, and
	 * only result broadcasts carrying this name are accepted; reset to "" when the result arrives.
	 */
	private 	String		savingFileName;
	private 	String		loadingFileName;
	private 	AudioCacheSaverReceiver saverReceiver;
	private 	AudioCacheLoaderReceiver loaderReceiver;
	private 	FileDownloaderReceiver	downloaderReceiver;
	/**
	 * Client listener, kept here rather than in the store so it survives the store being replaced
	 * on load; it is called after the status broadcast.
	 */
	private 	CacheStore.StatusListener	listener;
	private final Handler                  mainHandler = new Handler();
	
	public AudioCacheService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service, giving bound clients direct access
		// to its public methods.
		return new LocalBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, rather than onBind, when clients bind
		// again later.
		return true;
	}
	
	@Override
	public void onCreate() {
		// AudioCacheMap.EMPTY is compared by reference; a store that is missing or is that shared
		// instance is swapped for a new map before the listener is attached.
		if (this.cacheStore == null || this.cacheStore == AudioCacheMap.EMPTY) {
			this.cacheStore = new AudioCacheMap();
		}
		// Every status change in the store is broadcast as STATUS_CHANGE first and then passed to
		// the client listener; the LOADED handler installs the same forwarding on the map it
		// receives.
		this.cacheStore.setListener( new CacheStore.StatusListener() {

			 @Override
			public final void onStatusChanged(String uniqueID, CacheItem.Status status) {
				broadcastStatus(uniqueID, status);
				if (listener != null) {
					listener.onStatusChanged(uniqueID, status);
				}
			}
			
		});
		
		// Each receiver is created and registered only once; the later null checks on the new
		// objects always pass.
		if (this.downloaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				registerAppReceiver(this.downloaderReceiver, receiverFilter);
			}
		}
		
		if (this.saverReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.SAVED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.CANCELLED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				registerAppReceiver(this.saverReceiver, receiverFilter);
				// The saving flags are reset only when the saver receiver is first registered.
				this.isSaving       = false;
				this.savingFileName = "";
			}
		}
		
		if (this.loaderReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.LOADED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.CANCELLED");
			receiverFilter.addAction("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				registerAppReceiver(this.loaderReceiver, receiverFilter);
				this.isLoading       = false;
				this.loadingFileName = "";
			}
		}
	}
	
	/**
	 * From API level TIRAMISU on, receivers are registered as not exported, so only broadcasts
	 * from this app can reach them; older levels have no such flag.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action; unknown actions fall through to the final branch and
		// are ignored.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			// do nothing
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the default cache file name; the load
			// branch below does the same.
			saveCache((fileName != null && fileName.length() > 0) ? fileName : "com.cyvinia.samiyusufreligisarkilar_cache.dat");
		} else
		if (action.equals(ACTION_LOAD_CACHE)) {
			String 	fileName		= intent.getStringExtra(EXTRA_FILENAME);
			loadCache((fileName != null && fileName.length() > 0) ? fileName : "com.cyvinia.samiyusufreligisarkilar_cache.dat");
		} else
		if (action.equals(ACTION_SET_ITEM)) {
			// do nothing
		} else
		if (action.equals(ACTION_DOWNLOAD)) {
			String 	fromURI			= intent.getStringExtra(EXTRA_FROM_URI);
			// Both flags default to false when the caller does not supply them.
			boolean overwrite		= intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay		= intent.getBooleanExtra(EXTRA_AUTOPLAY, 	false);
			download(fromURI, overwrite, autoplay);
		} else
		if (action.equals(ACTION_DELETE)) {
			String 	fromURI			= intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(fromURI);
		} else
		{
			// do nothing
		}
		
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to redeliver these commands.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the store is cleared, because their handlers use
		// cacheStore without a null check.
		if (this.downloaderReceiver != null) {
			unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if (this.saverReceiver != null) {
			unregisterReceiver(this.saverReceiver);
			this.saverReceiver  = null;
			this.isSaving       = false;
			this.savingFileName = "";
		}
		if (this.loaderReceiver != null) {
			unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver  = null;
			this.isLoading       = false;
			this.loadingFileName = "";
		}
		
		// Hands the loaded cache to the saver before cacheStore is cleared, since saveCache needs
		// the map to put into the intent; with nothing loaded the name is empty and nothing is
		// saved.
		saveCache(this.loadedFileName);
		
		if (this.cacheStore != null) {
			// The listener is cleared before the reference is dropped, so the store no longer
			// calls back into this service.
			this.cacheStore.setListener(null);
		}
		this.cacheStore = null;
	}
	
	/**
	 * Does nothing for a null or empty name, or when a save of the same name is already in
	 * progress; the map itself travels to AudioCacheSaver as a parcelable extra.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (this.cacheStore != null && !fileName.equals(this.savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) this.cacheStore);
				intent.putExtra(EXTRA_FILENAME,    fileName);
				this.isSaving = true;
				// savingFileName is set before the saver starts, so a repeat request in the
				// meantime is skipped and the later SAVED, CANCELLED or ERROR broadcast can be
				// matched.
				this.savingFileName = fileName;
				
				startService(intent);
			}
		}
	}
	
	/**
	 * Each CacheStore method below forwards to the current store; after onDestroy has cleared it,
	 * they return an empty item, false, Status.NONE or an empty string instead, and setters do
	 * nothing.
	 */
	@Override
	public final CacheItem getItem(String fromURI) {
		return this.cacheStore != null ? this.cacheStore.getItem(fromURI) : CacheItem.empty();
	}
	
	@Override
	public final void setProgress(String fromURI, int progress) {
		if (this.cacheStore != null) {
			this.cacheStore.setProgress(fromURI, progress);
		}
	}
	
	@Override
	public final void setStateAt(final String fromURI, final int state, final CacheItem.Status status) {
		if (this.cacheStore != null) {
			this.cacheStore.setStateAt(fromURI, state, status);
		}
	}
	
	@Override
	public final void setStatus(final String fromURI, final CacheItem.Status status) {
		if (this.cacheStore != null) {
			this.cacheStore.setStatus(fromURI, status);
		}
	}
	
	@Override
	public final boolean contains(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.contains(fromURI) : false;
	}
	
	@Override
	public final boolean isCached(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.isCached(fromURI) : false;
	}
	
	@Override
	public final CacheItem.Status getStatus(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.getStatus(fromURI) : CacheItem.Status.NONE;
	}
	
	@Override
	public final String getPath(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.getPath(fromURI) : "";
	}
	
	@Override
	public final String getTempPath(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.getTempPath(fromURI) : "";
	}
	
	@Override
	public final String makePath(final String fromURI) {
		return (this.cacheStore != null) ? this.cacheStore.makePath(fromURI) : "";
	}
	
	@Override
	public final String getCacheDirPath() {
		return (this.cacheStore != null) ? this.cacheStore.getCacheDirPath() : "";
	}
	
	@Override
	public final void setPath(final String fromURI, String path) {
		if (this.cacheStore != null) {
			this.cacheStore.setPath(fromURI, path);
		}
	}
	
	@Override
	public final void setCached(final String fromURI, boolean cached) {
		if (this.cacheStore != null) {
			this.cacheStore.setCached(fromURI, cached);
		}
	}
	
	@Override
	public final void setListener(CacheStore.StatusListener listener) {
		// Only the client listener changes; the store keeps the forwarding listener, which reads
		// this field on every status change.
		this.listener = listener;
	}
	
	/**
	 * Ignores a null or empty name; loadingFileName marks the load in progress so that only its
	 * result broadcast is accepted.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			// A repeated request for the file already being loaded does not start a second
			// loader.
			if (this.cacheStore != null && !fileName.equals(this.loadingFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				this.isLoading = true;
				this.loadingFileName = fileName;
				
				startService(intent);
				// A pending request for this same file is satisfied once its load has started.
				if (fileName.equals(this.pendingFileName)) {
					this.pendingFileName = "";
				}
			}
		}
	}
	
	// A different file is loaded only after the current cache has been saved.
	public final void requestLoad(String fileName) {
		// fileName must not be null. Example: nothing loaded and "b.dat" requested loads it
		// directly; "a.dat" loaded and "b.dat" requested stores b as pending, saves a, and the
		// saver receiver loads b; requesting "a.dat" again only clears any pending file.
		if (fileName.length() > 0) {
			if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
				loadCache(fileName);
			} else if (!fileName.equals(this.loadedFileName)){
				this.pendingFileName = fileName;
				saveCache(this.loadedFileName);
			} else {
				this.pendingFileName = "";
			}
		}
	}
	
	/**
	 * Returns true when the file is already on disk or a download has been started, and false with
	 * no store, an empty URI or no network; the do/while(false) lets each break jump straight to
	 * the return.
	 */
	public final boolean download(String fromURI, boolean overwrite, boolean autoplay) {
		boolean result = false;
		
		do {
			if (this.cacheStore == null)  break;
			
			if (fromURI == null || fromURI.length() == 0) break;
			
			// A cached item is reused unless overwrite is set; if its recorded file no longer
			// exists, control falls through and downloads it again.
			if (!overwrite && this.cacheStore.isCached(fromURI)) {
				final String toPath = this.cacheStore.getPath(fromURI);
				
				if (new File(toPath).exists()) {
					// The item is set to READY and ALREADY_IN_CACHE is broadcast with the existing
					// path and the caller's autoplay flag, without starting FileDownloader.
					this.cacheStore.setStatus(fromURI, CacheItem.Status.READY);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_ALREADY_IN_CACHE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FROM_URI,  fromURI);
					intent.putExtra(EXTRA_TO_PATH,   toPath);
					intent.putExtra(EXTRA_AUTOPLAY, autoplay);
					sendBroadcast(intent);
					result = true;
					break;
				}
			}
			
			// Without a network nothing is queued, the status stays as it was, and the method
			// returns false.
			if (NetworkUtil.isNetworkAvailable()) {
				// QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
				// the item to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
				this.cacheStore.setStatus(fromURI, CacheItem.Status.QUEUED);
				
				(new File(this.cacheStore.getCacheDirPath())).mkdirs();
				// A new target path is made and stored in the item after the cache directory is
				// created (the mkdirs result is not checked); the intent then reads it back
				// through getPath.
				String toPath = this.cacheStore.makePath(fromURI);
				this.cacheStore.setPath(fromURI, toPath);
				
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI,     fromURI);
				intent.putExtra(EXTRA_TO_PATH,      this.cacheStore.getPath(fromURI));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, 	autoplay);
				intent.putExtra(EXTRA_OVERWRITE, 	false);
				
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add("text/html");
			    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
				
				startService(intent);
				result = true;
			}
			
		} while (false);
		return result;
	}
	
	/**
	 * This returns true whenever the item is cached, even when the path is empty or the deletion
	 * later fails.
	 */
	public final boolean deleteCache(final String fromURI) {
		boolean result = false;
		
		do {
			
			if (this.cacheStore == null || fromURI == null || fromURI.length() == 0) break;
			
			// An item that is not marked cached is left alone and the method returns false.
			if (this.cacheStore.isCached(fromURI)) {
				final String path = (this.cacheStore != null) ? this.cacheStore.getPath(fromURI) : "";
				// With an empty or null path nothing is deleted and the item is unchanged, though
				// true is still returned.
				if (path != null && path.length() > 0) {
					if (new File(path).exists()) {
						// The file is deleted asynchronously. The store and broadcasts are
						// only updated in the callback, which may run after onDestroy.
						final CacheStore store = this.cacheStore;
						// On success the item is marked not cached, set to READY and DELETED is
						// broadcast; on failure an ERROR broadcast carries a localized message
						// naming the path.
						FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							
							@Override
							public final void onResult(boolean success) {
								if (success) {
									store.setCached(fromURI, false);
									store.setStatus(fromURI, CacheItem.Status.READY);
									broadcastDeleted(fromURI, path);
								} else {
									final String errorMessage = getString(R.string.unable_to_delete_file, path);
									final Intent outgoingIntent = new Intent();
									outgoingIntent.setAction(BROADCAST_ERROR);
									outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
									outgoingIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
									outgoingIntent.putExtra(EXTRA_FILE,          fromURI);
									sendBroadcast(outgoingIntent);
								}
							}

							
						});
						// The task receives the path to delete; the callback above runs once the
						// task reports its result.
						deleteTask.execute(path);
						
					} else {
						// The file is already gone, so the store is updated at once and no DELETED
						// broadcast is sent.
						this.cacheStore.setCached(fromURI, false);
						this.cacheStore.setStatus(fromURI, CacheItem.Status.READY);
					}
				}
				result = true;
			}
			
		} while (false);
		return result;
	}
	
	/**
	 * The status is sent as the enum constant's name string, with the URI under EXTRA_FILE.
	 */
	final void broadcastStatus(String fromURI, CacheItem.Status status) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE,   fromURI);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends ERROR with no message and an empty EXTRA_FILE; used for save and load failures and for
	 * download errors that arrive without a message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE,     "");
		sendBroadcast(intent);
	}
	
	/**
	 * Used for save and load cancellations, so the name goes under EXTRA_FILENAME rather than
	 * EXTRA_FROM_URI.
	 */
	final void broadcastCancelled(String fileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromURI, String toPath) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_TO_PATH,  toPath);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends a cancel request to FileDownloader only for an item in DOWNLOADING; every other status
	 * is ignored. The item becomes CANCELLED only when the downloader's CANCELLED broadcast
	 * arrives.
	 */
	public final void cancelDownload(final String fromURI) {
		do {
			
			if (this.cacheStore == null || fromURI == null || fromURI.length() == 0) break;
			final CacheItem.Status status = this.cacheStore.getStatus(fromURI);
			if (status == CacheItem.Status.QUEUED) {
				// queued downloads are not cancelled here
			} else if (status == CacheItem.Status.DOWNLOADING) {
				
				Intent intent = new Intent("com.cyvinia.samiyusufreligisarkilar.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromURI);
				startService(intent);
			}
			
		} while (false);
	}
	
	/**
	 * Turns FileDownloader broadcasts into store updates and this service's own broadcasts; only
	 * URIs present in the current store are handled, so results for entries the loaded map does
	 * not contain are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// DOWNLOADING sets the item's status and broadcasts DOWNLOADING with the target path
			// reported by the downloader.
			if ("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI  = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (cacheStore.contains(fromURI)) {
						String toPath    = intent.getStringExtra(EXTRA_TO_PATH);
						cacheStore.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
						final Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(BROADCAST_DOWNLOADING);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outgoingIntent.putExtra(EXTRA_FROM_URI, fromURI);
						outgoingIntent.putExtra(EXTRA_TO_PATH,  toPath);
						sendBroadcast(outgoingIntent);
					}
				}
			}
			if ("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromURI  = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (cacheStore.contains(fromURI)) {
						String toPath    = intent.getStringExtra(EXTRA_TO_PATH);
						// setCached runs before setStatus, so by the time the DOWNLOADED status
						// change is broadcast and reaches the listener, the item is already marked
						// cached.
						cacheStore.setCached(fromURI, true);
						cacheStore.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
						// The autoplay flag the downloader sent back is relayed on the DOWNLOADED
						// broadcast.
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						final Intent outgoingIntent = new Intent();
						outgoingIntent.setAction(BROADCAST_DOWNLOADED);
						outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						outgoingIntent.putExtra(EXTRA_FROM_URI, fromURI);
						outgoingIntent.putExtra(EXTRA_TO_PATH,  toPath);
						outgoingIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
						sendBroadcast(outgoingIntent);
					}
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromURI  = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (cacheStore.contains(fromURI)) {
						// CANCELLED only changes the status; the resulting STATUS_CHANGE broadcast
						// is the only notice sent.
						cacheStore.setStatus(fromURI, CacheItem.Status.CANCELLED);
					}
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromURI  = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0) {
					if (cacheStore.contains(fromURI)) {
						cacheStore.setStatus(fromURI, CacheItem.Status.ERROR);
						
						final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's error message is forwarded when it is non-empty;
						// otherwise the generic ERROR without a message is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BROADCAST_ERROR);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							outgoingIntent.putExtra(EXTRA_FILE,          fromURI);
							sendBroadcast(outgoingIntent);
						} else {
							broadcastError();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Saved, cancelled and error results all end the save and start any pending load, so a
	 * requested switch of files goes ahead even when the save fails; results for another file name
	 * are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					final Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_SAVED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_FILENAME,  fileName);
					sendBroadcast(outgoingIntent);
					AudioCacheService.this.isSaving       = false;
					AudioCacheService.this.savingFileName = "";
					// Starts the load that requestLoad deferred until this save ended.
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					broadcastCancelled(fileName);
					AudioCacheService.this.isSaving       = false;
					AudioCacheService.this.savingFileName = "";
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
					broadcastError();
					AudioCacheService.this.isSaving       = false;
					AudioCacheService.this.savingFileName = "";
					
					if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
						loadCache(AudioCacheService.this.pendingFileName);
						AudioCacheService.this.pendingFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Only LOADED changes the store; cancelled or failed loads keep the previous map and
	 * loadedFileName and just reset the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					// Recording the loaded name here makes later requestLoad calls and onDestroy
					// save back to this file.
					AudioCacheService.this.loadedFileName = fileName;
					// The whole store is replaced by the map carried in the broadcast; entries in
					// the previous map are no longer reachable.
					cacheStore = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					if (fileName.equals(AudioCacheService.this.pendingFileName)) {
						AudioCacheService.this.pendingFileName = "";
					}
					// The received map gets the same forwarding listener that onCreate installed
					// on the first one, so status broadcasts and the client listener keep working.
					cacheStore.setListener( new CacheStore.StatusListener() {

						 @Override
						public final void onStatusChanged(String uniqueID, CacheItem.Status status) {
							broadcastStatus(uniqueID, status);
							if (listener != null) {
								listener.onStatusChanged(uniqueID, status);
							}
						}
					});								
					
					
					final Intent outgoingIntent = new Intent();
					outgoingIntent.setAction(BROADCAST_LOADED);
					outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					outgoingIntent.putExtra(EXTRA_FILENAME,  fileName);
					sendBroadcast(outgoingIntent);
					// Loading state is cleared after LOADED is broadcast, so a new request for
					// this same file is skipped until then.
					AudioCacheService.this.isLoading       = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					broadcastCancelled(fileName);
					AudioCacheService.this.isLoading       = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else
			if ("com.cyvinia.samiyusufreligisarkilar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
					broadcastError();
					AudioCacheService.this.isLoading       = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}

	}
	
}
