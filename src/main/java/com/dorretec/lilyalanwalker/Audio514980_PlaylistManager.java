/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a
 * field and in private SharedPreferences, so the static helpers can report it from any component
 * without a service instance. A LOAD reads a file through a Playlist.PlaylistLoader and stores the
 * result as the static current playlist. An EXPAND builds a larger playlist from string-array
 * resources on top of that current playlist and may then save it, and a SAVE writes the current
 * playlist to a file, so both depend on an earlier LOAD or setCurrentPlaylist. CANCEL is acted on
 * in onStartCommand on the main thread, where it sets flags that the worker checks.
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

public class Audio514980_PlaylistManager extends IntentService {
    /**
     * Static, so every instance of the service shares it and the static getters can read it; a
     * playlist loaded by one started instance stays available to a later EXPAND or SAVE intent.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread by a CANCEL intent in onStartCommand and read on the worker
     * thread in onHandleIntent; volatile makes the write visible there without locking.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status set by writeStatus. broadcastError sends its name, and onDestroy reads it to
     * leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, as expander is by each expansion; both are fields so
     * onStartCommand and onDestroy can cancel whichever one the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, which only applies when
     * maxAge is above zero, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.LOAD", null, context, Audio514980_PlaylistManager.class);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    public Audio514980_PlaylistManager() {
        super("Audio514980_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * On cancel this returns null without writing a status. The caller then reports the
     * cancellation. A file that is no playlist is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        try {
            // The time is taken before load runs, so the time spent loading does not add to the
            // file's age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
                return playlist;
            }
            if (this.loader.hasFailed()) {
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age exceeds
            // maxAge and the result is STALE. A timestamp later than now gives a negative age and
            // is stale too.
            long age = now - this.loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                this.writeStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is written only after readPlaylist returns; an IOException it throws ends in
            // ERROR_LOADING below instead.
            playlist = this.loader.readPlaylist(this);
            this.writeStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(FileNotFoundException e) {
            this.writeStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        }
        catch(IOException e) {
            e.printStackTrace();
            this.writeStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Reads the status saved by writeStatus from any ContextWrapper, such as an activity, and
     * returns UNKNOWN when nothing is stored. A stored string matching no PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.example.lilyalanwalker.Audio514980.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Matches the start of every action and broadcast action string used in this class.
     */
    public static String getActionPrefix() {
        return "com.example.lilyalanwalker.Audio514980.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio514980_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast carrying the
     * filename, which may be null; success returns early after PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // With status at SAVING, onDestroy leaves the loader assigned next running instead of
            // marking it cancelled.
            this.writeStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.writeStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(intent);
                    return;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        this.writeStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Persists the name with commit, which writes synchronously, so a readStatus call right after
     * sees the new value. Callers set the status before broadcastError, which copies this.status
     * into its STATUS extra.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences("com.example.lilyalanwalker.Audio514980.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * STATUS is always sent; FILENAME and PLAYLIST_ID are added only when given, so receivers must
     * allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio514980_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return Audio514980_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * An expansion in progress counts as loading here, as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = Audio514980_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio514980_PlaylistManager.readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A loader is left alone while status is SAVING; otherwise a running or pending loader is
     * cancelled by setting its loadState directly, and a running or pending expander through
     * cancel.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isRunning() || this.loader.isPending()) {
                this.loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.expander != null) {
            if (this.expander.isRunning() || this.expander.isPending()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread, one queued intent at a time, so LOAD, EXPAND
     * and SAVE never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();
            
            if ("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.LOAD".equals(action)) {
                writeStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day. This default applies only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra("com.example.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // "".equals is false for null, so null needs its own test; both cases fail before
                // any loader is made.
                if (filename == null || "".equals(filename)) {
                	writeStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any cancellation, whether the flag from onStartCommand or a cancelled loader
                    // or expander, wins over the result. This also covers loadPlaylist returning
                    // null on cancel without writing a status.
                    if (cancelled == false && ((loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                    	if (playlist != null) {                	
		                	if (playlist != null) {
		                        Intent broadcast = new Intent();
		                        broadcast.setAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                        Audio514980_PlaylistManager.currentPlaylist = playlist;
		                        broadcast.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
		                        broadcast.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                        broadcastManager.sendBroadcast(broadcast);
		                	}
                    	} else {
                            // playlist is null here, and status holds the reason loadPlaylist
                            // wrote, such as STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
	                	writeStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
                    }
                }
            } else if ("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A single read of the static field, so the expansion and the copied metadata come
                // from one playlist even if setCurrentPlaylist runs meanwhile.
                Playlist currentPlaylist = Audio514980_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id is 0 when its extra is missing; 0 is never a valid resource
                    // id, so getStringArray below would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.example.lilyalanwalker.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.example.lilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.example.lilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test, so autoSave can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean autoSave = ("".equals(filename) == false && intent.getBooleanExtra("com.example.lilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true);
                    // Checked once before building; a CANCEL during the expansion is seen through
                    // the expander check below instead.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and title, and
                            // its category, author, description and artwork are copied in before
                            // expand runs.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.description = currentPlaylist.description;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A null expander here means resources were unavailable and playlist is still
                    // null, so this path ends in ERROR_EXPANDING.
                    if (expander == null || expander.isCancelled() == false) {
                        if (playlist != null) {
                            writeStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the built playlist, which replaces
                            // currentPlaylist just below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio514980_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Saving comes after the broadcast and the replacement of
                            // currentPlaylist, so a failed save reports ERROR_SAVING after
                            // PLAYLIST_EXPANDED has already gone out.
                            if (autoSave) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
		                	writeStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
                        }
                    } else {
	                	writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
                    }
                } else {
                	// No playlist has been loaded or set, so there is nothing to expand and no id
                	// to report.
                	writeStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if ("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist writes SAVING again only when its arguments are valid; with no
                // current playlist it goes straight to ERROR_SAVING.
                writeStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio514980_PlaylistManager.currentPlaylist, intent.getStringExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier intent rather than after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                	loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation of any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent matches it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
