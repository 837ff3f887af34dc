/*
 * Loads, expands and saves playlists on an IntentService worker thread, one queued intent at a
 * time. CANCEL is also acted on at once in onStartCommand on the main thread, by flagging the
 * running loader or expander. Each step writes a status to shared preferences, so other components
 * can poll it through the static is… and getStoredStatus methods. Results go out as local
 * broadcasts, and a successfully loaded or expanded playlist is kept in the static currentPlaylist
 * and handed to AudioService. An EXPAND or SAVE relies on that playlist having been set by an
 * earlier load, expand or setCurrentPlaylist call.
 */
package com.dorretec.lilyalanwalker;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio514954_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, and successful LOAD
	 * and EXPAND replace it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status set, used for the STATUS extra in broadcasts; the
	 * persisted copy is what the static queries read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio514954_PlaylistManager() {
		super("Audio514954_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        // CANCEL is handled here rather than in onHandleIntent, because queued intents wait
	        // for the current one to finish; setting the flags lets a running load or expansion
	        // notice it.
	        if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	            cancelled = true;
	            if (playlistLoader != null) {
	            	playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (playlistExpander != null) {
	            	playlistExpander.cancel();
	            }
	            stopSelf();
	        }
    	}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A max age of 0 accepts a file of any age in loadPlaylist; without the extra, onHandleIntent
	 * falls back to one day (86400000 ms).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		return new Intent(
            "com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.LOAD",
            null,
            context,
            Audio514954_PlaylistManager.class)
            	.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", filename)
            	.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		// EXPANDING counts as both loading and saving, since an expansion can end with a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getActionPrefix() {
		return "com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Stamps the time before loading and compares it with the file's timestamp. With maxAgeMillis
	 * of one day and a file written two hours earlier, age is 7200000 and the playlist is read; a
	 * timestamp later than now gives a negative age and STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		long now = 0L;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled load returns null and leaves the status unchanged; a failed one is
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A playlist too old to use returns null with STALE, and AudioService is not
					// told.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		// A null playlist, or a null or empty filename, skips saving and falls through to the
		// ERROR_SAVING broadcast, whose FILENAME extra is left out when filename is null.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}

	/**
	 * commit writes synchronously, so a getStoredStatus call made right after this returns sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename still
				// moves from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
		            Playlist playlist = loadPlaylist(filename, maxAge);
		            // Cancellation is checked before the result, so a playlist loaded just as
		            // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
		            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			        	setStatus(PlaylistStatus.CANCELLED_LOADING);
			            broadcastError(filename, null);
		        	} else if (playlist != null) {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// The static playlist is set before the broadcast goes out, so receivers
		        		// can call getCurrentPlaylist straight away.
		        		currentPlaylist = playlist;
		        		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
		        		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		broadcastManager.sendBroadcast(broadcast);
		        	} else {
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		        		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.STATUS", status.name());
		        		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
		        		broadcastManager.sendBroadcast(broadcast);
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist; without one it ends at once with
				// ERROR_EXPANDING and an error broadcast with neither filename nor ID.
				Playlist originalPlaylist = getCurrentPlaylist();
				if (originalPlaylist != null) {
					String currentPlaylistId = originalPlaylist.id;
					// Each extra is a string-array resource ID, read below with getStringArray and
					// passed to the expander.
					int filesRes = intent.getIntExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check here and is then turned down by
					// savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            Playlist playlist = null;
		        	// Checked before any resources are read, so a CANCEL that came before this
		        	// intent ran stops it early.
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, originalPlaylist.id);
			            return;
		            } else {
						Resources resources = this.getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesRes);
								String[] titles = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);
								// Copies the original playlist's metadata so the expanded playlist
								// keeps it; id and title go in through the constructor.
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.artwork = originalPlaylist.artwork;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.category = originalPlaylist.category;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
		            }
		        	// The expander may be cancelled during expand, in which case any built
		        	// playlist is dropped without being stored or broadcast.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, currentPlaylistId);
			            return;
		        	}
		        	if (playlist != null) {
		        		setStatus(PlaylistStatus.EXPANDED);
		        		// The service gets the expanded playlist, with its new tracks.
		        		AudioService.onPlaylistExpanded(playlist);
		        		Intent broadcast = new Intent();
		        		broadcast.setAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		currentPlaylist = playlist;
		        		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		        		broadcastManager.sendBroadcast(broadcast);
		        		// Saving comes after the EXPANDED broadcast, so receivers hear of the
		        		// expansion before the status moves on to SAVING and then SAVED or
		        		// ERROR_SAVING.
		        		if (save) {
		        			savePlaylist(playlist, filename);
		        		}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, currentPlaylistId);
		        	}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist stores SAVING again itself, so the status reads SAVING for the
				// whole save.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME"));
			} else if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * The STATUS extra comes from the in-memory status, so callers must set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId != null) {
			broadcast.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone so it can finish, while a running or pending load is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
