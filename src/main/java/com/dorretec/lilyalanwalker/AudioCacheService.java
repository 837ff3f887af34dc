/*
 * Keeps the cache map for one current file, holding the per-URL state of audio downloads, and
 * hands long work to separate services: a file downloader, a saver, a loader and an updater. Each
 * of those services answers with local broadcasts, which the four inner receivers turn into map
 * status changes and re-broadcasts for the UI. Maps for several files live in a static concurrent
 * map keyed by filename, and the saver and loader are given only a filename to find them by.
 * Downloads started here raise activeDownloads and keep the service in the foreground; finish,
 * cancel and error events for queued URLs lower it, and at zero the map is saved if it changed
 * since the last confirmed save. onCreate must run before any broadcast helper, since it sets
 * localBroadcastManager and registers the receivers.
 */
package com.dorretec.lilyalanwalker;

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

import com.dorretec.lilyalanwalker.CacheItem.CacheItemState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// audio cache service: keeps the cache map of the current file and drives
// the downloader, saver, loader and updater jobs
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Name of the private preferences file that holds one not-found flag per cache filename.
	 */
	private static final String AudioCacheService_SHARED_PREFS = "AudioCacheService";
	/**
	 * The preference key is this prefix followed by the filename, so a file named x gets the key
	 * notfound_x; mergeCache reads it and markNotFound writes it.
	 */
	private static final String PREF_NOT_FOUND = "notfound_";
	/**
	 * The same id names the channel created in onCreate on API 26 and up and is passed to the
	 * notification builder, so the download notification lands in that channel.
	 */
	private static final String CHANNEL_ID = "audio_cache";
	// map of the current file
	private AudioCacheMap currentMap;
	// time of the last change to the current map
	private long lastChangeMillis;
	// start time of the last completed save
	private long lastSaveMillis;
	// start time of the running save
	private long saveStartMillis;
	// filename that is current in the cache service
	private String currentFilename = "";
	// filename still waiting to be loaded once the running save has finished
	private String pendingFilename = "";
	// filename of the file for which save request was fired
	private String savingFilename;
	// filename of the file for which a load request was fired
	private String loadingFilename;
	// optional listener for status changes of cache items
	private StatusListener statusListener;
	// maps kept for the service's life-time, keyed by filename
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Used to repost the single download notification with progress, under the same id that
	 * startForeground used.
	 */
	private NotificationManager notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused, so each progress update only changes the
	 * text and the bar.
	 */
	private NotificationCompat.Builder notificationBuilder;
	LocalBroadcastManager localBroadcastManager;
	// long running tasks/intents broadcast receivers
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Each receiver field is null while it is not registered; onCreate registers it only when null
	 * and onDestroy unregisters it and sets it back to null.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	// after download active count gets to zero, save if changed
	private int activeDownloads;
	// URLs of downloads started by this service and not yet finished
	private Set<String> queuedUrls;

	// ctor:
	public AudioCacheService() {
		// Java runs field initializers before this body, so deleteCallback is already set when the
		// map is built; the status listener is attached later, in onCreate.
		super();
		currentMap = new AudioCacheMap(deleteCallback);
	}

	/**
	 * Static and shared by every instance: a null map removes the entry, a null or empty filename
	 * is ignored, and the concurrent map is created on first use.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map was stored, or when nothing is stored
	 * under that name.
	 */
	public static AudioCacheMap findCacheMap(String filename) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				return cacheMaps.get(filename);
			}
		}
		return null;
	}

	// if not successful delete (falsy param), then the file might not be gone
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDeleteFinished(String key, String cachePath,
										   boolean gone) {
			// A true flag means the cached file is gone and a deleted broadcast follows; otherwise
			// an error message naming the cache path is broadcast for the key.
			if (gone) {
				broadcastDeleted(key, cachePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
						cachePath));
			}
		}
	};
	/**
	 * Only fires the saver when a status change is newer than the last confirmed save, and
	 * startSaving skips the request again if this same file is already being saved.
	 */
	private void saveIfChanged() {
		if (hasChanged()) {
			System.currentTimeMillis();
			startSaving(currentFilename, currentMap);
		}
	}

	// status receiver for AudioCacheService/AudioCacheMap;
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public final void onStatusChanged(String key,
										  CacheItemState newStatus) {
			// Stamping the change time here is what makes hasChanged true, so every item status
			// change marks the map as needing a save before it is re-broadcast to the UI and
			// passed on to the optional listener.
			final long timeMillis = System.currentTimeMillis();
			lastChangeMillis = timeMillis;
			// fire again so activity notified
			broadcastStatusChange(key, newStatus);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, newStatus);
			}
		}
	};
	/**
	 * Static so the loader receiver can call it with the outer service as context; apply writes
	 * the flag in the background, and a null or empty filename writes nothing.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context
					.getSharedPreferences(AudioCacheService_SHARED_PREFS, Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					final String fileKey = PREF_NOT_FOUND + filename;
					editor.putBoolean(fileKey, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * The saver intent carries only the filename, so the map is first published in the shared map
	 * under that name; a second request for the file already being saved is dropped until a SAVED,
	 * CANCELLED or ERROR broadcast clears savingFilename.
	 */
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (map != null) {
				if (!filename.equals(savingFilename)) {
					final Intent intent = new Intent(this, AudioCacheSaver.class);
					putCacheMap(filename, map);
					intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
					// immediate updating of saving filename, since might
					// start loading before the cache saver finishes
					savingFilename = filename;
					// The start time, not the finish time, later becomes lastSaveMillis, so a
					// change made while the saver runs stays newer and the map stays dirty.
					saveStartMillis = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, intent);
				}
			}
		}
	}
	/**
	 * With no map stored for the filename, an empty map becomes current, is registered and the
	 * loader is started; with a stored map, the callbacks are rebound and, when mergeOld is true,
	 * the current entries are merged into it. mergeOld only takes effect when a map is already
	 * stored.
	 */
	private void setCurrent(String filename, boolean mergeOld) {
		AudioCacheMap newMap = findCacheMap(filename);
		if (newMap == null) {
			currentMap = new AudioCacheMap(deleteCallback);
			currentMap.statusListener = statusCallback;
			putCacheMap(filename, currentMap);
			// automatic load if not present
			startLoading(filename);
		} else {
			// update the callback (new objects can be assigned)
			newMap.deleteCallback = deleteCallback;
			newMap.statusListener = statusCallback;
			// merge old
			if (mergeOld && currentMap != null) {
				if (newMap != currentMap) {
					newMap.mergeFrom(currentMap);
				}
			}
			currentMap = newMap;
		}
		currentFilename = filename;
	}

	/**
	 * Generic error with an empty file extra, for cases where no message or key is at hand.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as the enum constant's name, so listeners must map it back by name.
	 */
	final void broadcastStatusChange(String key,
									 CacheItemState status) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.STATUS", status.name());
		intent.putExtra("com.example.lilyalanwalker.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	// fires the load job for you
	final void startLoading(String filename) {
		// A request for the filename that is already loading is ignored; loadingFilename is
		// cleared again by the loader receiver on the matching loaded, not-found, error or
		// cancelled event.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			// now we fire the job, and mark it as going on.
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			// A load started directly also satisfies a waiting pending request for the same file,
			// so it is not fired a second time after the next save.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Progress goes only into the current map; nothing happens before a map exists or after
	 * onDestroy.
	 */
	public final void updateProgress(String key, int progress) {
		if (currentMap != null) {
			currentMap.setProgress(key, progress);
		}
	}

	// set-up notification object
	private NotificationCompat.Builder getNotificationBuilder() {
		// note we use one ID for all audio downloads
		if (notificationBuilder == null) {
			final String contentTitle = getString(R.string.status_downloading);
			// One builder and one notification id serve all downloads, so the text and bar always
			// show the latest progress event, whichever download sent it.
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(), CHANNEL_ID)
					.setContentTitle(contentTitle)
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					// only alert once
					.setOnlyAlertOnce(true)
					// do not allow the user to clear the notification
					.setOngoing(true)
					// no timestamp
					.setShowWhen(false);

		}
		return notificationBuilder;
	}
	/**
	 * Tells the UI that the URL given as key now has its file at cachePath.
	 */
	final void broadcastDownloaded(String key, String cachePath) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", key);
		intent.putExtra("com.example.lilyalanwalker.extra.TO_PATH", cachePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String key, boolean flag) {
		if (currentMap != null) {
			currentMap.setItemFlag(key, flag);
		}
	}

	// saves the current map under the given filename
	private void saveFile(String filename) {
		// Always saves the current map, even when the filename passed names a different file,
		// which is how switchTo stores the old map under its old name.
		startSaving(filename, currentMap);
	}
	/**
	 * The set is created on first use, and the receivers set it back to null once it empties,
	 * which is why isQueued checks for null.
	 */
	private void addPending(String url) {
		if (queuedUrls == null) {
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(url);
	}
	/**
	 * Sent after a confirmed delete, both from the map's delete callback and from deleteCached.
	 */
	final void broadcastDeleted(String key, String cachePath) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", key);
		intent.putExtra("com.example.lilyalanwalker.extra.TO_PATH", cachePath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * filename must not be null. Unless the file was flagged as not found or is the current file,
	 * the loader is started in merge-and-delete mode, and its answer is handled in the merge
	 * branch of the loader receiver.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			boolean notfound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences(
						AudioCacheService_SHARED_PREFS, Context.MODE_PRIVATE);
				if (preferences != null) {
					notfound = preferences.getBoolean(
							PREF_NOT_FOUND + filename, false);
				}
			}
			if (!notfound) {
				if (!filename.equals(currentFilename)) {
					// simply fire an intent and the loader service will do it
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
					intent.putExtra("com.example.lilyalanwalker.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	/**
	 * Error aimed at one key, with a readable message for the UI.
	 */
	final void broadcastErrorMessage(String key, String err) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.ERROR_MESSAGE", err);
		intent.putExtra("com.example.lilyalanwalker.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: with file a current, switchTo of b stores and saves a's map under a, then makes b
	 * current, reusing b's stored map or starting a load for it. With no previous filename the
	 * current entries are offered for merging instead of being saved, and with no map at all only
	 * setCurrent runs.
	 */
	public final void switchTo(String filename) {
		if (filename.length() > 0) {
			if (currentMap != null) {
				if (filename.equals(currentFilename)) {
					// already current, done:
					return;
				}
				if (currentFilename == null || currentFilename.length() <= 0) {
					// no previous file: keep the current entries in the new map
					setCurrent(filename, true);
					return;
				}
				// The old map is stored under its name before saving, since the saver looks it up
				// by filename.
				putCacheMap(currentFilename, currentMap);
				// save the old map
				saveFile(currentFilename);
			}
			setCurrent(filename, false);
		}
	}
	/**
	 * True only for URLs that this service started or saw being downloaded and that have not yet
	 * reported a final event.
	 */
	final boolean isQueued(String url) {
		return queuedUrls != null && url != null && queuedUrls.contains(url);
	}

	// starts a background download job
	public final boolean startDownload(String url) {
		// A plain download: no overwrite, no autoplay and no intent to send when it is done.
		return download(url, false, false, null);
	}

	/**
	 * Returns true when the URL is already queued, already cached with its file on disk, or a
	 * download job was started; false with no map, a null or empty URL, or the cache disabled.
	 */
	public final boolean download(String url, boolean overwrite,
								  boolean autoPlay, PendingIntent playAudioIntent) {
		boolean result = false;
		if (isQueued(url)) {
			// already queued by this service
			result = true;
		} else {
			if (currentMap != null && url != null && url.length() > 0) {

				// A cached entry whose file is missing on disk falls through to a fresh download
				// instead of being reported as ready.
				if (!overwrite && currentMap.isCached(url)) {
					final String key = url;
					final String cache = currentMap.getCachePath(url);
					File f = new File(cache);
					if (f.exists()) {
						// no overwrite, and file exists already; thus can
						// directly claim that it is cached;
						currentMap.setItemStatus(key, CacheItemState.READY);
						Intent intent = new Intent();
						intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", url);
						intent.putExtra("com.example.lilyalanwalker.extra.TO_PATH", cache);
						localBroadcastManager.sendBroadcast(intent);
						result = true;
						return result;
					}
				}
				// Setting QUEUED first fires statusCallback, so the UI hears of the job before the
				// downloader has started.
				if (CacheSettings.isCacheEnabled()) {
					currentMap.setItemStatus(url, CacheItemState.QUEUED);
					result = true;
					final File dir = new File(currentMap.getCacheDirectory());
					if (!dir.exists()) {
						// The directory is created here so that the downloader can write into it.
						dir.mkdirs();
					}
					// A temporary path is stored for the URL, while the final cache path goes to
					// the downloader in the intent below.
					final String tempPath = currentMap.createPendingPath(url);
					currentMap.setPendingPath(url, tempPath);
					final Intent intent = new Intent(this,
							FileDownloader.class);
					// file will be downloaded to this key:
					intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", url);
					// final name...
					intent.putExtra("com.example.lilyalanwalker.extra.TO_PATH", currentMap.getCachePath(url));
					// Audio is requested, and text/html is listed below as an unacceptable type
					// for the downloader.
					intent.putExtra("com.example.lilyalanwalker.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", autoPlay);
					// cache filename, so the result can be matched to its map
					intent.putExtra("com.example.lilyalanwalker.extra.AUDIO_CACHE_FILENAME",
							currentFilename);
					// The start time goes with the job as a timestamp, and cancelDownload sends
					// its own timestamp in the same way.
					final long uniq = System.currentTimeMillis();
					intent.putExtra("com.example.lilyalanwalker.extra.TIMESTAMP", uniq);
					if (playAudioIntent != null) {
						// sent when the download has finished
						intent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY_INTENT", playAudioIntent);
					}
					intent.putExtra("com.example.lilyalanwalker.extra.OVERWRITE", overwrite);

					// Only text/html is listed as unacceptable.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra(
							"com.example.lilyalanwalker.extra.UNACCEPTABLE_MIME_TYPES",
							unacceptableMimeTypes);

					// Content text is reset to empty, since the shared builder may still hold the
					// file name of an earlier download.
					final Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// The count goes up and the notification is shown for each job started here.
					// Each finished, cancelled or failed event for a self-triggered URL takes one
					// off again.
					activeDownloads++;

					// stays in the foreground until the active download count drops to zero
					startForeground(R.id.audio_download_notification, notification);
					// The count is raised and the service is put in the foreground before the job
					// starts, and the URL is queued after it, so any final event for it will lower
					// the count again.
					startService(intent);
					// say queued
					addPending(url);
				}
			}
		}
		return result;
	}

	/**
	 * Relays the downloader's started event with the URL and the target path.
	 */
	final void broadcastDownloading(String fromUrl, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", fromUrl);
		intent.putExtra("com.example.lilyalanwalker.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only a QUEUED or DOWNLOADING item can be cancelled; the cancel goes to the downloader keyed
	 * by URL and comes back as a CANCELLED broadcast, which lowers the active count.
	 */
	public final void cancelDownload(String url) {
		if (currentMap != null) {
			if (url != null && url.length() > 0) {
				CacheItemState state = currentMap.getStatus(url);
				if (state == CacheItemState.QUEUED
						|| state == CacheItemState.DOWNLOADING) {

					Intent intent = new Intent(FileDownloaderReceiver.ACTION_CANCEL, null,
							getApplicationContext(), FileDownloader.class);
					// the key to use is the fromUrl and not the filename
					// that relates to it
					intent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", url);
					intent.putExtra("com.example.lilyalanwalker.extra.TIMESTAMP",
							System.currentTimeMillis());
					intent.putExtra("com.example.lilyalanwalker.extra.AUDIO_CACHE_FILENAME",
							currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true as soon as the request is accepted, before the delete has run, and false when
	 * there is no map, the URL is empty, the cache is off or the URL is not cached.
	 */
	public final boolean deleteCached(String url) {
		boolean result = false;
		if (currentMap != null
				&& url != null && url.length() > 0
				&& CacheSettings.isCacheEnabled()
				// disallow deletion if not cached
				&& currentMap.isCached(url)) {
			// key and url also the same thing
			final String key = url;
			final String cache = currentMap.getCachePath(url);

			if (cache != null && cache.length() > 0) {
				final File f = new File(cache);
				final boolean fileExists = f.exists();
				// When the file is already gone the item is reset to not flagged and READY at
				// once, without a deleted broadcast.
				if (!fileExists) {
					// do not trigger delete when file is no longer present
					currentMap.setItemFlag(key, false);
					currentMap.setItemStatus(key, CacheItemState.READY);
				} else {

					final FileDeleteTask.FileDeleteCallback fileDeleteCallback = new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							// Runs when the background delete completes; the item is reset only
							// when the file was actually removed.
							if (success) {
								currentMap.setItemFlag(key, false);
								currentMap.setItemStatus(key,
										CacheItemState.READY);
								// finally send
								broadcastDeleted(key, cache);
							} else {
								// tell user directly
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, cache));
							}
						}
					};
					// The delete runs as a background task, so its outcome arrives only through
					// the callback above.
					new FileDeleteTask(fileDeleteCallback).execute(cache);
				}
			}
			result = true;
		}
		return result;
	}

	// simply wraps flag context getter,
	// or returns an EMPTY instance for a new item
	public final CacheItem getItem(String key) {
		// Before a map exists, or after onDestroy, callers get an empty item instead of null.
		if (currentMap != null) {
			return currentMap.getItem(key);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * Setting a status fires statusCallback, so it also marks the map as changed and re-broadcasts
	 * the status.
	 */
	public final void setItemStatus(String key,
									CacheItemState flags) {
		if (currentMap != null) {
			currentMap.setItemStatus(key, flags);
		}
	}

	// where playback of the cached file of url goes on, kept with the map
	public final void setPlaybackPosition(String url, int position) {
		// Ignored while no map is current.
		if (currentMap != null) {
			currentMap.setPlaybackPosition(url, position);
		}
	}

	/**
	 * false while no map is current.
	 */
	public final boolean isAvailable(String url) {
		if (currentMap != null) {
			return currentMap.isAvailable(url);
		} else {
			return false;
		}
	}

	/**
	 * false while no map is current; download and deleteCached use the same test on the map.
	 */
	public final boolean isCached(String url) {
		if (currentMap != null) {
			return currentMap.isCached(url);
		} else {
			return false;
		}
	}

	/**
	 * Returns an empty string rather than null when no map is current.
	 */
	public final String getCachePath(String url) {
		String result = "";
		if (currentMap != null) {
			result = currentMap.getCachePath(url);
		}
		return result;
	}

	/**
	 * Sent when the current file's map is loaded and when a merge has completed.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used for both save and load cancellations of the watched filename.
	 */
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// last segment of a path, after the final '/' or, failing that, '\'
	private static String getLastSegment(String path) {
		// Example: for /a/b/c.mp3 it returns c.mp3; a backslash is only searched when no forward
		// slash exists, so a\b/c gives c; a path ending in a separator gives an empty string and
		// one with no separator comes back unchanged.
		if (path == null) {
			return "";
		}
		int lastIndexOf = path.lastIndexOf('/');
		if (lastIndexOf < 0) {
			lastIndexOf = path.lastIndexOf('\\');
		}
		if (lastIndexOf >= 0) {
			path = path.substring(lastIndexOf + 1);
		}
		return path;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bind to reach this instance through the binder wrapper.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come first, since every broadcast helper and receiver registration uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26 on; low importance and no lights, vibration, badge or
		// lock-screen view keep the download notification quiet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			final NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID, name, importance);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map built by the constructor is kept; only a missing map or the shared empty instance
		// is replaced.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			// not running - create new cache
			currentMap = new AudioCacheMap(deleteCallback);
		}
		// The status listener is attached here and not in the constructor, so status changes
		// before onCreate neither stamp the change time nor reach the UI.
		currentMap.statusListener = statusCallback;
		// The downloader receiver listens for started, progress, finished, cancelled and error
		// events.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					FileDownloaderReceiver.BROADCAST_DOWNLOADED);
			filter.addAction(FileDownloaderReceiver.BROADCAST_DOWNLOADING);
			filter.addAction(FileDownloaderReceiver.BROADCAST_PROGRESS);
			filter.addAction(FileDownloaderReceiver.BROADCAST_CANCELLED);
			filter.addAction(FileDownloaderReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioCacheSaverReceiver.BROADCAST_SAVED);
			filter.addAction(AudioCacheSaverReceiver.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheSaverReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				// The saving and loading filenames are reset here because startSaving and
				// startLoading compare against them to skip duplicate jobs.
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// make sure it is clear at this point, for comparison later on.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioCacheLoaderReceiver.BROADCAST_LOADED);
			filter.addAction(AudioCacheLoaderReceiver.BROADCAST_FILE_NOT_FOUND);
			filter.addAction(AudioCacheLoaderReceiver.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheLoaderReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// make sure it is clear for comparisons later
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					AudioCacheUpdaterReceiver.BROADCAST_SAVED);
			filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_CANCELLED);
			filter.addAction(AudioCacheUpdaterReceiver.BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered before the final save, so this instance will not see that
		// save's confirmation; savingFilename is already cleared, so startSaving will not skip it
		// as a duplicate.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(
					downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Saves only when a status change is newer than the last confirmed save.
		saveIfChanged();
		if (currentMap != null) {
			// The callbacks are detached because the map can stay in the static shared map after
			// the service is gone.
			currentMap.statusListener = null;
			currentMap.deleteCallback = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Only the default handling runs; cached maps are kept.
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// intent must be non-null and carry an action, since both are dereferenced at once.
		String action = intent.getAction();
		if (action.equals("com.example.lilyalanwalker.AudioCache.action.START")) {
			// nothing to do on start
		} else if (action.equals("com.example.lilyalanwalker.AudioCache.action.SAVE_CACHE")) {
			// A missing filename falls back to the current one; when both are empty the save is
			// silently skipped by startSaving.
			String filename = intent.getStringExtra("com.example.lilyalanwalker.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			final boolean onlyIfChanged = intent.getBooleanExtra(
					"com.example.lilyalanwalker.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED turns the request into a no-op unless a status change is newer than
			// the last confirmed save.
			if (!onlyIfChanged || hasChanged()) {
				saveFile(filename);
			}
		} else if (action.equals("com.example.lilyalanwalker.AudioCache.action.LOAD_CACHE")) {
			// A missing filename falls back to the current one, and startLoading ignores the
			// request when both are empty.
			String filename = intent.getStringExtra("com.example.lilyalanwalker.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			startLoading(filename);
		} else if (action.equals("com.example.lilyalanwalker.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD")) {
			final String url = intent
					.getStringExtra("com.example.lilyalanwalker.extra.FROM_URI");
			// Extras mirror those of download, so starting the service with this action is the
			// same as calling download directly.
			boolean overwrite = intent.getBooleanExtra(
					"com.example.lilyalanwalker.extra.OVERWRITE",
					false);
			boolean autoPlay = intent.getBooleanExtra(
					"com.example.lilyalanwalker.extra.AUTOPLAY", false);
			PendingIntent playAudioIntent = intent.getParcelableExtra(
					"com.example.lilyalanwalker.extra.AUTOPLAY_INTENT");
			this.download(url, overwrite, autoPlay, playAudioIntent);
		} else if (action.equals("com.example.lilyalanwalker.AudioCache.action.DELETE")) {
			// The same as calling deleteCached; its result is discarded.
			final String url = intent
					.getStringExtra("com.example.lilyalanwalker.extra.FROM_URI");
			this.deleteCached(url);
		}
		// After the process is killed the system does not restart this service with a null intent.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only the default handling runs when the task is removed.
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again.
		return true;
	}

	/**
	 * A map counts as changed only when its last status change is later than the start of the last
	 * confirmed save. With a change at 1000 ms and a save started at 1500 ms and confirmed it is
	 * clean; a change at 1600 ms, while that save runs or after it, makes it dirty again. Equal
	 * times count as clean.
	 */
	private boolean hasChanged() {
		return (lastChangeMillis > lastSaveMillis);
	}

	/**
	 * Events are acted on only for the file being saved. Each of the three outcomes clears
	 * savingFilename and starts a pending load, but only SAVED advances lastSaveMillis.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		private static final String BROADCAST_SAVED = "com.example.lilyalanwalker.AudioCacheSaver.broadcast.SAVED";
		private static final String BROADCAST_CANCELLED = "com.example.lilyalanwalker.AudioCacheSaver.broadcast.CANCELLED";
		private static final String BROADCAST_ERROR = "com.example.lilyalanwalker.AudioCacheSaver.broadcast.ERROR";
		private static final String EXTRA_FILENAME = "com.example.lilyalanwalker.extra.FILENAME";
		@Override
		public void onReceive(Context context, Intent data) {
			final String action = data.getAction();
			if (BROADCAST_SAVED.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);
				// lastSaveMillis takes the save's start time, so with a change at 1000 ms, a save
				// started at 1500 ms and another change at 1600 ms, the map still counts as
				// changed.
				if (filename != null && filename.equals(savingFilename)) {
					// got confirmation that what changed before the save started is saved:
					lastSaveMillis = saveStartMillis;
					// fire it again, for notification to controls:
					Intent intent = new Intent();
					intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.lilyalanwalker.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
					savingFilename = "";
					// load next on each save-finished event
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// startLoading clears pendingFilename itself when it matches, so the reset
						// below only makes that certain.
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (BROADCAST_CANCELLED.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A cancelled save leaves lastSaveMillis unchanged, so the map still counts as
					// changed.
					broadcastCancelled(filename);
					savingFilename = "";
					// load next on each save-finished event
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename)) {
					// A failed save also leaves lastSaveMillis unchanged, so the next
					// saveIfChanged tries again.
					broadcastError();
					savingFilename = "";
					// load next on each save-finished event
					if (pendingFilename != null && pendingFilename.length() > 0) {
						startLoading(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles two kinds of loads: plain loads of the current file, and merge-and-delete loads
	 * started by mergeCache, told apart by the MERGE_AND_DELETE extra.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		private static final String BROADCAST_LOADED = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.LOADED";
		private static final String BROADCAST_FILE_NOT_FOUND = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		private static final String BROADCAST_ERROR = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.ERROR";
		private static final String BROADCAST_CANCELLED = "com.example.lilyalanwalker.AudioCacheLoader.broadcast.CANCELLED";
		private static final String EXTRA_FILENAME = "com.example.lilyalanwalker.extra.FILENAME";
		private static final String EXTRA_MERGE_AND_DELETE = "com.example.lilyalanwalker.extra.MERGE_AND_DELETE";
		@Override
		public void onReceive(Context context, Intent data) {
			final String action = data.getAction();
			if (BROADCAST_CANCELLED.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);

				// Only the cancel of the file being loaded is reported, and it frees
				// loadingFilename for a new request.
				if (filename != null
						&& filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if (BROADCAST_LOADED.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);
				final boolean merge = data.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE, false);
				// The merge branch expects the loader to have stored the loaded map under its
				// filename; the current entries are merged into that map, and it then replaces the
				// current map under the current filename.
				if (merge) {
					boolean deleted = false;
					if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
						// the loaded map is merged into the current one, then dropped
						final AudioCacheMap possibleMap = findCacheMap(filename);
						if (possibleMap != null) {
							if (possibleMap != null) {
								possibleMap.deleteCallback = deleteCallback;
								possibleMap.statusListener = statusCallback;
								// No merge is done when the two are the same object or there is no
								// current map.
								if (possibleMap != currentMap && currentMap != null) {
									possibleMap.mergeFrom(currentMap);
								}
								currentMap = possibleMap;
								putCacheMap(currentFilename, currentMap);
							}

							// the merged file is no longer needed
							File oldFile = getFileStreamPath(filename);
							// The old file lives in the app's private files directory, and its
							// delete runs in the background with the result ignored.
							final String oldPath = oldFile.getAbsolutePath();
							if (oldFile.exists()) {
								// This local name hides the deleteCallback field only inside this
								// block.
								FileDeleteTask deleteCallback = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onResult(boolean success) {
									}
								});
								deleteCallback.execute(oldPath);
							}

							// do not merge it again
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0) {
								if (cacheMaps != null) {
									cacheMaps.remove(filename);
								}
							}
							deleted = true;
						}
					}
					if (deleted) {
						// Stamping the change time makes hasChanged true, so the merged map is
						// written on the next save.
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// broadcast loaded for the correct cache filename
					if (filename != null && filename.length() > 0 && filename.equals(currentFilename))
					{
						setCurrent(filename, true);
						// clean up pending and mark it done
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

						// The change time is stamped so the next saveIfChanged writes back the
						// loaded map together with the merged entries.
						lastChangeMillis = System.currentTimeMillis();
						// report success to any interested parties
						broadcastLoaded(filename);

						// loadingFilename is cleared only after success, so a later load request
						// for the same file is accepted again.
						loadingFilename = "";
					}
				}
			} else if (BROADCAST_FILE_NOT_FOUND.equals(action)) {
				// For a merge, a missing file is remembered so mergeCache will not ask for it
				// again; for a plain load of the watched file, it is reported as an error.
				final String filename = data.getStringExtra(EXTRA_FILENAME);
				final boolean merge = data.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE, false);
				if (merge) {
					if (filename != null) {
						// do not try to merge that file the next time;
						// save the nonexistence info in the prefs
						markNotFound(AudioCacheService.this, filename);
					}
				} else {
					// broadcast error concerning the correct cache filename
					if (filename != null
							&& filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				final String filename = data
						.getStringExtra(EXTRA_FILENAME);
				final boolean merge = data.getBooleanExtra(
						EXTRA_MERGE_AND_DELETE, false);
				// Errors of a merge are dropped without a trace, and the not-found flag is left
				// unset, so mergeCache may try the same file again.
				if (!merge) {
					// broadcast error concerning the correct cache filename
					if (filename != null
							&& filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives events from the file downloader. An event counts for the current map when its cache
	 * filename is the current one, or when the URL is available in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		private static final String ACTION_CANCEL = "com.example.lilyalanwalker.FileDownloader.action.CANCEL";
		private static final String BROADCAST_DOWNLOADED = "com.example.lilyalanwalker.FileDownloader.broadcast.DOWNLOADED";
		private static final String BROADCAST_DOWNLOADING = "com.example.lilyalanwalker.FileDownloader.broadcast.DOWNLOADING";
		private static final String BROADCAST_PROGRESS = "com.example.lilyalanwalker.FileDownloader.broadcast.PROGRESS";
		private static final String BROADCAST_CANCELLED = "com.example.lilyalanwalker.FileDownloader.broadcast.CANCELLED";
		private static final String BROADCAST_ERROR = "com.example.lilyalanwalker.FileDownloader.broadcast.ERROR";
		private static final String EXTRA_ERROR_MESSAGE = "com.example.lilyalanwalker.extra.ERROR_MESSAGE";
		private static final String EXTRA_FROM_URI = "com.example.lilyalanwalker.extra.FROM_URI";
		private static final String EXTRA_PROGRESS_BYTES = "com.example.lilyalanwalker.extra.PROGRESS_BYTES";
		private static final String EXTRA_TOTAL_BYTES = "com.example.lilyalanwalker.extra.TOTAL_BYTES";
		private static final String EXTRA_AUTOPLAY = "com.example.lilyalanwalker.extra.AUTOPLAY";
		private static final String EXTRA_AUTOPLAY_INTENT = "com.example.lilyalanwalker.extra.AUTOPLAY_INTENT";
		// file can be saved here
		private static final String EXTRA_TO_PATH = "com.example.lilyalanwalker.extra.TO_PATH";
		// cache filename the download was started for
		private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.lilyalanwalker.extra.AUDIO_CACHE_FILENAME";
		@Override
		public void onReceive(Context context, Intent data) {
			final String action = data.getAction();
			final String filename = data
					.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// whether the event concerns the current file's map
			final boolean isCurrent = (filename != null && filename.equals(currentFilename));
			if (BROADCAST_DOWNLOADING.equals(action)) {

				final String url = data.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0 && ((isCurrent) || currentMap.isAvailable(url))) {
					final String newPath = data
							.getStringExtra(EXTRA_TO_PATH);
					// The URL is queued here even when another instance started the job, so its
					// final event will lower the count; the clamp at zero keeps the count from
					// going below zero.
					currentMap.setItemStatus(url, CacheItemState.DOWNLOADING);

					addPending(url);

					broadcastDownloading(url, newPath);
				}
			} else if (BROADCAST_DOWNLOADED.equals(action)) {

				final String url = data
						.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					// do not act upon any other map's URLs
					if (isCurrent || currentMap.isAvailable(url)) {
						final String newPath = data
								.getStringExtra(EXTRA_TO_PATH);
						// The flag is set before the status, so a listener told of DOWNLOADED sees
						// the item as flagged.
						currentMap.setItemFlag(url, true);
						currentMap
								.setItemStatus(url, CacheItemState.DOWNLOADED);
						boolean isAutoPlaying = data.getBooleanExtra(
								EXTRA_AUTOPLAY, false);
						// The intent handed to download is sent once the file is in place, and a
						// cancelled intent is ignored.
						if (isAutoPlaying) {
							final PendingIntent intent = data.getParcelableExtra(
									EXTRA_AUTOPLAY_INTENT);
							if (intent != null) {
								try {
									intent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}

						// This must be read before the URL is removed from the queue, since
						// isQueued is false afterwards.
						boolean isTriggeredBySelf = isCurrent || isQueued(url);
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}

						broadcastDownloaded(url, newPath);
						// count only if this record triggered this instance of the
						// service
						if (isTriggeredBySelf) {
							activeDownloads--;
							// At zero the map is saved if changed, and the notification is removed
							// along with the foreground state.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// hide on finish
								stopForeground(true);
							}
						}
					}

					// For a download started under another file, the updater records the finished
					// download in that file's map. Both this branch and the one above run when the
					// URL is also available in the current map.
					if (!isCurrent) {
						// let the updater job record the download in the
						// map of the file it was started for
						final String newPath = data
								.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty()) {
							final boolean isNonEmptyUrl = (url != null && !url.isEmpty());
							final boolean isNonEmptyPath = (newPath != null && !newPath.isEmpty());
							if (isNonEmptyUrl && isNonEmptyPath) {
								final Intent intent = new Intent(
										"com.example.lilyalanwalker.AudioCacheUpdater.action.SET_DOWNLOADED",
										null, getApplicationContext(), AudioCacheUpdater.class);
								// transfer all original extras, then set our params
								if (data != null) {
									// All of the downloader's extras, autoplay included, are
									// copied first, then the filename, key and path are set for
									// the updater.
									intent.putExtras(data.getExtras());
								}
								intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
								intent.putExtra("com.example.lilyalanwalker.extra.KEY", url);
								intent.putExtra("com.example.lilyalanwalker.extra.PATH", newPath);
								ContextCompat.startForegroundService(AudioCacheService.this, intent);
							}
						}
					}
				}
			} else if (BROADCAST_CANCELLED.equals(action)) {

				final String url = data.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					// do not act upon any other map's URLs
					if (isCurrent || currentMap.isAvailable(url)) {
						currentMap
								.setItemStatus(url, CacheItemState.CANCELLED);
						// As with a finished download, the cancel lowers the count only for a
						// current-file or queued URL, and the check comes before the URL leaves
						// the queue.
						boolean isTriggeredBySelf = (isCurrent || isQueued(url));
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						// count only if this record triggered this instance of the
						// service
						if (isTriggeredBySelf) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// hide on finish
								stopForeground(true);
							}
						}
					}
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				final String url = data.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					// do not act upon any other map's URLs
					if (isCurrent || currentMap.isAvailable(url)) {
						currentMap.setItemStatus(url, CacheItemState.ERROR);
						// receive the error message, else use generic message
						final String errorMessage = data
								.getStringExtra(EXTRA_ERROR_MESSAGE);
						// The downloader's own message is passed on when present, otherwise the
						// generic error without a file is sent.
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent intent = new Intent();
							intent.setAction("com.example.lilyalanwalker.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.example.lilyalanwalker.extra.ERROR_MESSAGE", errorMessage);
							intent.putExtra("com.example.lilyalanwalker.extra.FILE", url);
							localBroadcastManager.sendBroadcast(intent);
						} else {
							broadcastError();
						}
						// Read before the URL leaves the queue, as in the other final events.
						boolean isTriggeredBySelf = isCurrent || isQueued(url);
						// remove from pending, decrement
						if (queuedUrls != null) {
							queuedUrls.remove(url);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						if (isTriggeredBySelf) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								// hide on finish
								stopForeground(true);
							}
						}
					}
				}
			} else if (BROADCAST_PROGRESS.equals(action)) {
				final String url = data.getStringExtra(EXTRA_FROM_URI);
				if (url != null && url.length() > 0) {
					if (isCurrent || currentMap.isAvailable(url)) {
						// Missing extras default to 0. The casts to int wrap for sizes over
						// Integer.MAX_VALUE bytes, while a 5,000,000-byte file passes through
						// unchanged.
						final long complete = data.getLongExtra(EXTRA_PROGRESS_BYTES,
								0);

						final long total = data.getLongExtra(EXTRA_TOTAL_BYTES,
								0);
						final String to = data
								.getStringExtra(EXTRA_TO_PATH);
						// The notification text shows only the target file's name, for example
						// c.mp3 for a target path of /a/b/c.mp3.
						final String lastSeg = to != null ? getLastSegment(to) : "";
						final String contentMessage = lastSeg;
						final Notification notification = getNotificationBuilder()
								.setContentText(contentMessage)
								// note casting is needed; long does not work
								// in this API
								.setProgress((int) total, (int) complete, false)
								.build();
						// Reposting under the id given to startForeground updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

		}
	}
	/**
	 * Handles the updater's answer for downloads started under a non-current file. The count is
	 * lowered only when the key is still queued, which holds when the downloader receiver did not
	 * already remove it on the finished event.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		private static final String BROADCAST_SAVED = "com.example.lilyalanwalker.AudioCacheUpdater.broadcast.SAVED";
		private static final String BROADCAST_CANCELLED = "com.example.lilyalanwalker.AudioCacheUpdater.broadcast.CANCELLED";
		private static final String BROADCAST_ERROR = "com.example.lilyalanwalker.AudioCacheUpdater.broadcast.ERROR";
		@Override
		public void onReceive(Context context, Intent data) {
			final String action = data.getAction();
			if (BROADCAST_SAVED.equals(action)) {
				final String key = data
						.getStringExtra("com.example.lilyalanwalker.extra.KEY");
				if (key != null && key.length() > 0) {
					final String toPath = data
							.getStringExtra("com.example.lilyalanwalker.extra.PATH");
					// Autoplay runs from the extras the updater sends back, which the downloader
					// receiver copied into the updater's request.
					boolean isAutoPlaying = data.getBooleanExtra(
							"com.example.lilyalanwalker.extra.AUTOPLAY", false);
					if (isAutoPlaying) {
						final PendingIntent intent = data.getParcelableExtra(
								"com.example.lilyalanwalker.extra.AUTOPLAY_INTENT");
						if (intent != null) {
							try {
								intent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// The downloaded broadcast goes out in both cases; only a still-queued key
					// also lowers the count and may end the foreground state.
					boolean isTriggeredBySelf = isQueued(key);
					if (isTriggeredBySelf) {
						if (queuedUrls != null) {
							// remove from pending, decrement
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						broadcastDownloaded(key, toPath);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// hide on finish
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if (BROADCAST_CANCELLED.equals(action)) {
				final String key = data
						.getStringExtra("com.example.lilyalanwalker.extra.KEY");
				if (key != null && key.length() > 0) {
					// A cancelled update frees the queue slot and the count for a self-started
					// key, but sends nothing to the UI.
					boolean isTriggeredBySelf = isQueued(key);
					if (isTriggeredBySelf) {
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// hide on finish
							stopForeground(true);
						}
					}
				}
			} else if (BROADCAST_ERROR.equals(action)) {
				final String key = data
						.getStringExtra("com.example.lilyalanwalker.extra.KEY");
				if (key != null && key.length() > 0) {
					// A failed update is handled like a cancel: only the queue and the count
					// change, and no error is broadcast.
					boolean isTriggeredBySelf = isQueued(key);
					if (isTriggeredBySelf) {
						// decrement only if this instance of the service
						// started the download
						if (queuedUrls != null) {
							queuedUrls.remove(key);
							if (queuedUrls.isEmpty()) {
								queuedUrls = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// hide on finish
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
