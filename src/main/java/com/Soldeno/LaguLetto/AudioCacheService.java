/*
 * Keeps an in-memory map from source URIs to cached audio files and drives separate loader, saver,
 * updater and downloader services by intent. It folds the local broadcasts those services send
 * back into that map, then re-broadcasts the results under its own action names. Callers reach it
 * either by binding and calling its public methods, or through action intents handled in
 * onStartCommand. Shared state ties the pieces together: currentFile names the cache file whose
 * map is active, savingFile and loadingFile hold one save and one load in flight, and
 * pendingDownloads with activeDownloads keep the service in the foreground until the last counted
 * download ends, when it saves if anything changed. A static registry keyed by file name holds
 * maps so they can be found by name.
 */
package com.Soldeno.LaguLetto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public setters forward to the active map and do nothing once onDestroy has set cacheMap to
 * null.
 */
public class AudioCacheService extends Service implements CacheListener {
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * currentFile starts empty, so the first selectFile merges. savingFile and loadingFile start
	 * null until onCreate sets them to empty; each blocks a second save or load of the same name
	 * until the matching result broadcast clears it. queuedFile, when non-empty, is loaded after a
	 * save ends.
	 */
	private String currentFile = "", queuedFile = "", savingFile, loadingFile;
	/**
	 * hasChanged compares lastChangeTime with lastSaveTime. A successful save sets lastSaveTime to
	 * saveStartTime, not to its finish time, so a change made during the save still counts: change
	 * at 1000, save starts at 1200, change at 1300, SAVED arrives at 1500, lastSaveTime becomes
	 * 1200 and 1300 > 1200 keeps hasChanged true.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance; created on the first registration with a
	 * non-empty name.
	 */
	private static Map<String,AudioCacheMap> caches;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of downloads counted for the foreground notification. It rises only in startDownload
	 * and falls in the receivers when a pending download ends. It is clamped at zero, and reaching
	 * zero saves if changed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Source URIs with a download in progress. It is null rather than empty when nothing is
	 * pending, so each removal sets it back to null once it becomes empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Given to every map this service makes active, so deletions the map reports turn into DELETED
	 * or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String from, String path, boolean success) {
			if (success) {
				broadcastDeleted(from, path);
			} else {
				broadcastErrorFor(from, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Built during field initialisation with only the delete listener; onCreate adds the status
	 * listener.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * When set, receives each status change after the local STATUS_CHANGE broadcast has been sent.
	 */
	private CacheListener.StatusListener externalListener;

	/**
	 * A null or empty name is ignored. A null map removes the name; otherwise the map replaces any
	 * earlier one under that name.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (map != null) {
				caches.put(filename, map);
			} else {
				caches.remove(filename);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getRegisteredMap(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			return caches.get(filename);
		}
		return null;
	}

	/**
	 * Called where work finishes (the last counted download ending, and destroy), so an unchanged
	 * map is not written again.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * loadAndMerge reads this flag and then never asks the loader for that file again. apply
	 * writes the preference to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Every status change stamps lastChangeTime, which makes hasChanged true and lets
	 * saveIfChanged write the map.
	 */
	private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {
		@Override
		public final void onStatusChanged(String from, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Soldeno.LaguLetto.extra.STATUS", status.name());
			intent.putExtra("com.Soldeno.LaguLetto.extra.FILE", from);
			broadcastManager.sendBroadcast(intent);
			if (externalListener != null) {
				externalListener.onStatusChanged(from, status);
			}
		}
	};

	/**
	 * The map is registered under the name before the saver starts, because the saver receives
	 * only the name. A request for the file already being saved is dropped, not queued; the saver
	 * receiver clears savingFile. ContextCompat starts the saver as a foreground service on
	 * Android O and later.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(filename, map);
				intent.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
				savingFile = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * With no registered map, a new map becomes active at once and is filled asynchronously; with
	 * merge set it starts with the entries of the map it replaces. The LOADED broadcast for the
	 * current file calls back in here with merge set to true.
	 */
	private void switchFile(String filename, boolean merge) {
		AudioCacheMap newMap = getRegisteredMap(filename);
		if (newMap == null) {
			// The outgoing active map is kept so its entries can be merged into the replacement.
			AudioCacheMap collected = cacheMap;
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			if (merge && collected != null) {
				cacheMap.mergeFrom(collected);
			}
			registerMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			// Skips merging a map into itself when the name was already registered to the active
			// map.
			if (merge && cacheMap != null && newMap != cacheMap) {
				newMap.mergeFrom(cacheMap);
			}
			cacheMap = newMap;
		}
		currentFile = filename;
	}

	/**
	 * True when a status change or merge came after the start time of the last successful save.
	 * Both times begin at zero, so a fresh service counts as unchanged.
	 */
	private boolean hasChanged() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Created once and reused, so progress updates change only the text and bar of the same
	 * notification. The channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * ArraySet ignores a URI that is already present.
	 */
	private void addPending(String from) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(from);
	}

	/**
	 * Carries an empty FILE extra, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A load of the file that is already loading is dropped. Loads use startService, while saves
	 * start as foreground services. If this is the queued file, the queue is cleared so the file
	 * is not loaded again after the next save.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
			loadingFile = filename;
			startService(intent);
			if (filename.equals(queuedFile)) {
				queuedFile = "";
			}
		}
	}

	/**
	 * These forwarding setters do nothing while cacheMap is null.
	 */
	public final void setProgress(String from, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(from, percent);
		}
	}

	public final void setStatus(String from, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(from, status);
		}
	}

	final void broadcastDownloaded(String from, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
		intent.putExtra("com.Soldeno.LaguLetto.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	public final void setCompleted(String from, boolean completed) {
		if (cacheMap != null) {
			cacheMap.setCompleted(from, completed);
		}
	}

	/**
	 * A source already in pendingDownloads returns true without starting a second download. Each
	 * download started adds one to activeDownloads, and the receivers take one away when a
	 * pending download ends.
	 */
	public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent intent) {
		if (isPending(from)) {
			return true;
		}
		// Built before the checks so that startForeground below has a notification. The text is
		// cleared because the builder is shared with progress updates, which set it to a file
		// name.
		Notification notification = getNotificationBuilder().setContentText("").build();
		if (cacheMap != null && from != null && from.length() > 0) {
			// With overwrite false and a cached entry whose file is still on disk, no download
			// starts. A missing file falls through to a fresh download.
			if (!overwrite && cacheMap.isCached(from)) {
				String path = cacheMap.getFilePath(from);
				File f = new File(path);
				if (f.exists()) {
					cacheMap.setStatus(from, CacheItem.Status.READY);
					Intent alreadyCached = new Intent();
					alreadyCached.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.ALREADY_IN_CACHE");
					alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
					alreadyCached.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
					alreadyCached.putExtra("com.Soldeno.LaguLetto.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(alreadyCached);
					// The cached file is ready, so a download-and-play plays it at once.
					if (autoplay && intent != null) {
						try {
							intent.send();
						} catch (PendingIntent.CanceledException cex) {
						}
					}
					return true;
				}
			}
			// With caching turned off, no download starts and the counters stay untouched.
			if (!CachePolicy.isEnabled()) {
				return false;
			}
			// Counted before entering the foreground. The matching decrement comes from a
			// DOWNLOADED, CANCELLED or ERROR broadcast for a pending URI.
			activeDownloads++;
			startForeground(R.id.audio_download_notification, notification);
			cacheMap.setStatus(from, CacheItem.Status.QUEUED);
			File dir = new File(cacheMap.getDirectory());
			// mkdirs does nothing when the directory already exists.
			dir.mkdirs();
			// The entry's path is set to the temporary path first, and that path is the one the
			// downloader is told to write to.
			cacheMap.setPath(from, cacheMap.getTempPath(from));
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.TO_PATH", cacheMap.getFilePath(from));
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", autoplay);
			// The active file's name travels with the download, so the receiver can tell whether a
			// result belongs to the map active now or to another cache file.
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.TIMESTAMP", System.currentTimeMillis());
			if (intent != null) {
				downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT", intent);
			}
			// OVERWRITE is always sent as false; the caller's overwrite flag only decides whether
			// an existing cached file is reused.
			downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.OVERWRITE", false);
			ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			// text/html is handed to the downloader under the unacceptable MIME types extra.
			downloadIntent.putStringArrayListExtra("com.Soldeno.LaguLetto.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			startService(downloadIntent);
			// The URI is marked pending only after the start request; from here on, a repeat call
			// for it returns at the isPending check.
			addPending(from);
			return true;
		}
		return false;
	}

	final void broadcastDeleted(String from, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
		intent.putExtra("com.Soldeno.LaguLetto.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. The call is skipped for the current file and for names flagged by
	 * markNotFound. The MERGE_AND_DELETE extra sends the loader's answer to the merge branch of
	 * AudioCacheLoaderReceiver, which folds this file into the active map and deletes it.
	 */
	public final void loadAndMerge(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!notFound) {
				if (!filename.equals(currentFile)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
					intent.putExtra("com.Soldeno.LaguLetto.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	final void broadcastErrorFor(String filename, String error) {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE", error);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. Before switching, the outgoing map is re-registered under its
	 * name and saved. Merge is true only when no file was selected yet: with currentFile empty,
	 * entries gathered before the first selection are carried into the chosen file's map.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) {
					return;
				}
				if (currentFile != null && currentFile.length() > 0) {
					registerMap(currentFile, cacheMap);
					saveCache(currentFile);
				}
			}
			switchFile(filename, currentFile == null || currentFile.length() <= 0);
		}
	}

	final boolean isPending(String from) {
		return pendingDownloads != null && from != null && pendingDownloads.contains(from);
	}

	public final boolean download(String from) {
		return startDownload(from, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING entries get a cancel request. Status and counters are updated by
	 * the CANCELLED handling in FileDownloaderReceiver, not here.
	 */
	public final void cancelDownload(String from) {
		if (cacheMap != null && from != null && from.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(from);
			if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent intent = new Intent("com.Soldeno.LaguLetto.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
				intent.putExtra("com.Soldeno.LaguLetto.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.Soldeno.LaguLetto.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true for any cached entry, even when its file is gone or its path is empty. Returns
	 * false when caching is disabled or the URI is not cached. A file on disk is deleted by a
	 * FileDeleteTask, and the entry is reset only when that succeeds. With no file, the entry is
	 * reset at once; with an empty path, nothing changes.
	 */
	public final boolean deleteCachedFile(String from) {
		if (cacheMap != null && from != null && from.length() > 0 && CachePolicy.isEnabled()) {
			if (cacheMap.isCached(from)) {
				final String filename = from;
				final String path = cacheMap.getFilePath(from);
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onResult(boolean success) {
								if (success) {
									cacheMap.setCompleted(filename, false);
									cacheMap.setStatus(filename, CacheItem.Status.READY);
									broadcastDeleted(filename, path);
								} else {
									broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						fdt.execute(path);
						return true;
					}
					cacheMap.setCompleted(filename, false);
					cacheMap.setStatus(filename, CacheItem.Status.READY);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * With no active map, these getters return an empty item, false or an empty string instead of
	 * null.
	 */
	public final CacheItem getCacheItem(String from) {
		if (cacheMap != null) {
			return cacheMap.getItem(from);
		}
		return CacheItem.empty();
	}

	public final boolean hasEntry(String from) {
		if (cacheMap != null) {
			return cacheMap.hasEntry(from);
		}
		return false;
	}

	public final boolean isCached(String from) {
		if (cacheMap != null) {
			return cacheMap.isCached(from);
		}
		return false;
	}

	public final String getFilePath(String from) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(from);
		}
		return "";
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This low-importance channel, hidden on
		// the lock screen, is the one getNotificationBuilder uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// Replaces a missing map or the static EMPTY map, so later setters never write into that
		// shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;
		// Each receiver is registered once, on the in-process LocalBroadcastManager, so only
		// broadcasts sent inside this app reach it.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.Soldeno.LaguLetto.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.Soldeno.LaguLetto.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.Soldeno.LaguLetto.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.Soldeno.LaguLetto.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, intentFilter);
			savingFile = "";
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, intentFilter);
			loadingFile = "";
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before saveIfChanged, so the result broadcasts of this final save
		// are not handled here.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Listeners are detached because the map can stay reachable through the static registry
		// after this service is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service with a null intent after
		// killing it. The intent must be non-null and carry an action. START and SET_ITEM only get
		// the service started.
		int ret = START_NOT_STICKY;
		String action = intent.getAction();
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.START")) {
			return ret;
		}
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
			// A missing or empty FILENAME falls back to the active file. With neither, saveCache
			// ignores the null name; loadFile does the same for LOAD_CACHE.
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when no change is newer than the last successful
			// save.
			if (!onlyIfChanged || hasChanged()) {
				saveCache(filename);
			}
			return ret;
		}
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
				filename = currentFile;
			}
			loadFile(filename);
			return ret;
		}
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.SET_ITEM")) {
			return ret;
		}
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT");
			startDownload(from, overwrite, autoplay, pendingIntent);
			return ret;
		}
		if (action.equals("com.Soldeno.LaguLetto.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
			deleteCachedFile(from);
			return ret;
		}
		return ret;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Handles FileDownloader broadcasts. A result is applied only when its download was started
	 * under the active file, or when the active map already has the URI. sameFile also decides
	 * whether a DOWNLOADED result is passed on to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.AUDIO_CACHE_FILENAME");
			boolean sameFile = (filename != null && filename.equals(currentFile));
			if ("com.Soldeno.LaguLetto.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameFile || cacheMap.hasEntry(from)) {
						String path = intent.getStringExtra("com.Soldeno.LaguLetto.extra.TO_PATH");
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
						// A download seen here is marked pending even if this instance did not
						// start it, so a repeated startDownload returns early. activeDownloads is
						// not raised here, and the clamp at zero in the end handlers keeps it from
						// going negative.
						addPending(from);
						Intent downloading = new Intent();
						downloading.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.DOWNLOADING");
						downloading.addCategory(Intent.CATEGORY_DEFAULT);
						downloading.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", from);
						downloading.putExtra("com.Soldeno.LaguLetto.extra.TO_PATH", path);
						broadcastManager.sendBroadcast(downloading);
					}
				}
			}
			if ("com.Soldeno.LaguLetto.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameFile || cacheMap.hasEntry(from)) {
						String path = intent.getStringExtra("com.Soldeno.LaguLetto.extra.TO_PATH");
						cacheMap.setCompleted(from, true);
						cacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException cex) {
								}
							}
						}
						// Read before the URI is removed from pendingDownloads below, because
						// isPending would be false afterwards.
						final boolean updateNotification = sameFile || isPending(from);
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, path);
						if (updateNotification) {
							activeDownloads--;
							// When the last counted download ends, the map is saved if changed and
							// the notification removed. With two downloads the count is 2: the
							// first ending leaves 1 and stays in the foreground, and the second
							// brings it to 0.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// The download belongs to another cache file: let the updater record it there
					if (!sameFile) {
						String to = intent.getStringExtra("com.Soldeno.LaguLetto.extra.TO_PATH");
						if (filename != null && !filename.isEmpty()
								&& from != null && !from.isEmpty()
								&& to != null && !to.isEmpty()) {
							Intent autoupdate = new Intent("com.Soldeno.LaguLetto.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All downloader extras are copied, autoplay ones included; then the
							// cache name, KEY and PATH are set for the updater.
							autoupdate.putExtras(intent.getExtras());
							autoupdate.putExtra("com.Soldeno.LaguLetto.extra.AUDIO_CACHE_FILENAME", filename);
							autoupdate.putExtra("com.Soldeno.LaguLetto.extra.KEY", from);
							autoupdate.putExtra("com.Soldeno.LaguLetto.extra.PATH", to);
							ContextCompat.startForegroundService(AudioCacheService.this, autoupdate);
						}
					}
				}
			}
			if ("com.Soldeno.LaguLetto.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameFile || cacheMap.hasEntry(from)) {
						long downloaded = intent.getLongExtra("com.Soldeno.LaguLetto.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.Soldeno.LaguLetto.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.Soldeno.LaguLetto.extra.TO_PATH");
						String title = "";
						if (path != null) {
							// Shows the target's file name: the part after the last slash, or
							// after the last backslash when there is no slash. For a/b/c.mp3 the
							// text is c.mp3; a path with neither separator is shown whole.
							int p = path.lastIndexOf('/');
							if (p < 0) {
								p = path.lastIndexOf('\\');
							}
							if (p >= 0) {
								title = path.substring(p + 1);
							} else {
								title = path;
							}
						}
						// Posting under the id startDownload passed to startForeground updates the
						// foreground notification in place instead of adding a second one.
						Notification notification = getNotificationBuilder().setContentText(title).setProgress((int)total, (int)downloaded, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			if ("com.Soldeno.LaguLetto.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameFile || cacheMap.hasEntry(from)) {
						cacheMap.setStatus(from, CacheItem.Status.CANCELLED);
						// Status is set for any matching download, but the counters change only
						// for one started under the active file or still pending.
						if (sameFile || isPending(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.Soldeno.LaguLetto.FileDownloader.broadcast.ERROR".equals(action)) {
				final String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
				if (from != null && from.length() > 0) {
					if (sameFile || cacheMap.hasEntry(from)) {
						cacheMap.setStatus(from, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE");
						// A downloader message is forwarded without a FILE extra; without a
						// message, the generic error with an empty FILE extra is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE", errorMessage);
							broadcastManager.sendBroadcast(error);
						} else {
							broadcastError();
						}
						if (sameFile || isPending(from)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(from);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results. A MERGE_AND_DELETE result, requested by loadAndMerge,
	 * folds another cache file into the active one and never changes currentFile. A plain LOADED
	 * result completes the load that switchFile began for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.MERGE_AND_DELETE", false);
					if (merge) {
						boolean merged = false;
						if (!filename.equals(currentFile)) {
							// The map registered under the loaded name absorbs the active map's
							// entries, becomes the active map and is registered under currentFile,
							// so both sets of entries live on under the active name.
							AudioCacheMap oldMap = getRegisteredMap(filename);
							if (oldMap != null) {
								oldMap.deleteListener = deleteListener;
								oldMap.statusListener = statusListener;
								if (oldMap != cacheMap && cacheMap != null) {
									oldMap.mergeFrom(cacheMap);
								}
								cacheMap = oldMap;
								registerMap(currentFile, cacheMap);
								// The merged source file in the app's private files directory is
								// deleted, flagged as not found and dropped from the registry, so
								// loadAndMerge never requests it again. The delete result is
								// ignored.
								File file = AudioCacheService.this.getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onResult(boolean success) {
										}
									}).execute(path);
								}
								markNotFound(AudioCacheService.this, filename);
								if (caches != null) {
									caches.remove(filename);
								}
								merged = true;
							}
						}
						if (merged) {
							// Stamping the change time makes the merged map count as changed for
							// the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						// Merge results return here whether or not anything merged, so they never
						// touch loadingFile.
						return;
					}
					// A plain LOADED result for a file other than currentFile is ignored. For the
					// current file, switchFile finds the registered map and, when it is not the
					// active one, merges the active entries into it before making it active.
					if (filename.equals(currentFile)) {
						switchFile(filename, true);
						if (filename.equals(queuedFile)) {
							queuedFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// Clearing loadingFile lets this name be loaded again.
						loadingFile = "";
					}
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.MERGE_AND_DELETE", false);
				// For a merge, the missing file is flagged so later loadAndMerge calls skip it; no
				// error is broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped; only the load in flight reports a generic
				// error.
				if (!merge) {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the save in flight and ignores results for any other
	 * name. Each outcome clears savingFile so the next startSave can run, then loads queuedFile if
	 * one is waiting.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only a successful save clears hasChanged(), for the changes made before it
					// started. After CANCELLED or ERROR the map still counts as changed.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast.setAction("com.Soldeno.LaguLetto.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results keyed by source URI. SAVED fires the autoplay intent and
	 * always broadcasts DOWNLOADED. For a URI that is still pending, every outcome removes it and
	 * lowers activeDownloads the same way a downloader result does.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
	@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.KEY");
				if (from != null && from.length() > 0) {
					String path = intent.getStringExtra("com.Soldeno.LaguLetto.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException cex) {
							}
						}
					}
					if (isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(from, path);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// A URI that is not pending still gets its DOWNLOADED broadcast but leaves
						// the counters alone.
						broadcastDownloaded(from, path);
					}
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isPending(from)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
