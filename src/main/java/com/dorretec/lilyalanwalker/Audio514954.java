/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests as intents to a bound audio service. It
 * mirrors that service's state in a seek bar, time labels, a title and play/pause buttons. Loading
 * and expansion run in a separate playlist manager service, and the results come back as local
 * broadcasts, as do the audio service's state, position, title and error reports. Both service
 * bindings and the three receivers are set up in onStart and torn down in onStop. Per-track
 * context menus open a metadata dialog, set ringtone, notification or alarm sounds after a
 * settings-then-storage permission flow, share, or drive a cache service, while shuffle and repeat
 * modes persist in shared preferences.
 */
package com.dorretec.lilyalanwalker;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener and its own track click and context listener, which is
 * why refreshPlaylistView passes this three times to the PlaylistAdapter constructor. Taps on rows
 * arrive in onTrackSelected, long-press menus in onCreateItemContextMenu, and the music control
 * buttons in onClick.
 */
public class Audio514954
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextListener
{

    /**
     * The adapter is created lazily in refreshPlaylistView, and several methods cast getAdapter()
     * to PlaylistAdapter or call notifyDataSetChanged on it. onCreate assigns this view without a
     * null check, so the audio_main layout must contain R.id.recycler.
     */
    protected RecyclerView playlistView;
    /**
     * Used to scroll back to the saved row in refreshPlaylistView and to read the first fully
     * visible row in savePlaybackState, under the "listIndex" key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This is null until it is built from resources in onCreate or arrives from the playlist
     * manager. It can be replaced by the service's own instance in onServiceConnected when the two
     * match, so later cursor moves on either side are then shared.
     */
    private Playlist playlist;
    /**
     * Looked up again on every updatePlaybackUi call and cleared in onStop. The progress runnable
     * and the position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * This is a lazily found view. Setting it to null makes the next setTrackTitle look it up
     * again, and updatePlaybackUi takes a null value as a cue to refresh the title from the
     * service.
     */
    private TextView trackTitleView;
    /**
     * Read once in onCreate through AppConfig. It is then used to build the fallback "listening
     * to" text with the app name when no track text is available for sharing.
     */
    int appNameId = -1;

    /**
     * updatePlayPauseButtons keeps exactly one of these two buttons visible. Each is found lazily,
     * so a layout without one of them simply leaves that side untouched.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds, this still holds the last instance until the next connection replaces it.
     */
    private AudioService audioService;

    /**
     * True from the bindService call until a connection arrives. onStart checks it to avoid
     * binding twice, and onStop unbinds when either this or serviceBound is set, because a bind
     * that is still pending also has to be released.
     */
    private boolean serviceStarting;
    /**
     * Decides in playTrack whether a fresh bind is needed or the UI can be refreshed at once.
     * onStop and onServiceDisconnected clear it.
     */
    private boolean serviceBound;
    /**
     * True when the playlist comes from track resources through the manager. onCreateOptionsMenu
     * then keeps the refresh item; otherwise it removes the item and forgets refreshMenuItem. Kept
     * across recreation as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was requested before the options menu existed.
     * onCreateOptionsMenu calls showRefreshItem again when this is set, and the flag is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private MenuItem refreshMenuItem;
    /**
     * Started when the cache service connects, and cancelled and dropped in onStop so that its
     * background loop stops between items.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The track whose info lookup is pending. It is set before showDialog(3), read by
     * onPrepareDialog to start the right metadata task, saved as "GettingTrackInfo" and cleared
     * when the lookup ends or fails.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it.
     * showTrackInfo sets it to null, after which a late cancel of dialog 3 does nothing.
     */
    MetadataTask metadataTask;
    private boolean configRetained;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is captured in
     * onSaveInstanceState while the dialog is up and applied after layout in onPrepareDialog.
     * showTrackInfo and resetTrackInfoScroll set it to 0.
     */
    int trackInfoScrollY;
    /**
     * The text fields from here to trackInfoDescription feed dialog 2. In onPrepareDialog each
     * non-empty one shows its heading, line and text together, and a null or empty one hides all
     * three.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible. The OK button and cancel clear it. onCreate also
     * reads it to choose a zero max age for loading, and onPrepareDialog ignores dialog 2 when it
     * is false.
     */
    boolean showingTrackInfo;
    /**
     * A live item whose URL equals this skips the network metadata lookup in onPrepareDialog and
     * shows empty stream info instead. It is carried across recreation under the LastBad7Html key.
     */
    volatile String lastBadUrl;
    /**
     * Each of these three receivers is null while unregistered. onStart registers one only when
     * its field is null, and onStop unregisters it and sets the field back to null, so
     * registration never doubles.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track type and file resource arrays exist (hasTrackResources). The playlist
     * then comes from the manager by load or expand rather than being built directly in onCreate.
     * It also gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and a service consumes
     * it and resets it, so it fires at most once.
     */
    private int autoPlayTrack;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * as "StatusText", and several handlers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * primaryTint colours the play, pause, previous and next icons, the title and both time
     * labels. secondaryTint colours the shuffle and repeat indicators when their mode is off.
     * applyToolbarColors recomputes both.
     */
    private int primaryTint;
    private int secondaryTint;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when
     * onToolbarSwatchReady gets a primaryColor other than -1.
     */
    private int toolbarColor;
    /**
     * Inflated each time dialog 2 is created in onCreateDialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its ScrollView position.
     */
    private View trackInfoView;

    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity.
     * showTrackInfo and the asset-failure and no-item paths use it to run their dialog work there.
     */
    private final Handler handler;
    private int displayRotation;

    private static boolean initialized;
    /**
     * Used only by isParentReachable to ask whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker;

    static {
        initialized = true;
        parentChecker = new AndromoActivity.ParentChecker();
    }

    /**
     * These flags, with ringtoneAllowed and shareAllowed below, decide which sound and share
     * entries onCreateItemContextMenu adds and whether onContextItemSelected acts on them. All
     * start as true.
     */
    private boolean alarmAllowed = true;
    private boolean notificationAllowed = true;
    private boolean shareActionShown = true;

    {
        // Instance defaults: no bind is pending or active, -1 means no auto-play track, and both
        // tints start from the same fixed colour until applyToolbarColors runs.
        serviceStarting = false;
        serviceBound = false;
        autoPlayTrack = -1;
        primaryTint = -536870913;
        secondaryTint = -536870913;
        handler = new Handler();
        displayRotation = -1;
    }

    /**
     * Builds the share line for one item: the title, then album, artist and year in parentheses,
     * then the URL for streams. It is wrapped in the listening_to format. A null item, or one with
     * neither title nor URL, gives "", which callers replace with the app-name text. For example,
     * title "Song", album "A" and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String result = "";
        if (item != null)
        {
            String text = item.title;
            if ((text != null) && (text.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parenthesised part is added only when at least one of the three fields is
                // non-empty, so a bare title stays unadorned.
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Fields follow a fixed order of album, then artist, then year, separated by
                    // ", ". Artist "B" with year "2001" and no album gives "Song (B, 2001)".
                    String details = text + " (";
                    if (hasAlbum)
                    {
                        details = details + album;
                        if (hasArtist)
                            details = details + ", " + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        details = details + artist;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                if (item.isStream())
                    result = (text.length() > 0 ? text + " " : text) + item.url;
                else
                    result = text;
            }
            else
            {
                // A track without a title falls back to its URL alone. With neither, result stays
                // "" and the method returns it unwrapped.
                String url = item.url;
                if ((url != null) && (url.length() > 0))
                    result = item.url;
            }
        }
        // A text passes through the listening_to string; an empty one is left to the caller.
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Second step of the set-sound flow. requestCode is 1, 2 or 3, and it later
     * maps to the ringtone, notification or alarm type. position is a track index, kept in
     * pendingPermissionPosition. Whoever calls this must already have checked canWriteSettings().
     */
    private void setSoundWithPermission(int requestCode, int position)
    {
        // These are stored first, so that the permission dialog, the system prompt and
        // onRequestPermissionsResult can all find the action and track later.
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = position;
        // Without storage access, it still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, an explanation dialog comes first,
            // and the permission request goes out only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // showConfirmDialog sends both buttons to this one listener, so the switch on
                // which tells OK from Cancel.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is passed on so that
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart.
                                ActivityCompat.requestPermissions(Audio514954.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                break;
                            // Declining, like any other button or a cancel,
                            // drops the pending request, so a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionPosition = -1;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                    }
                });
                return;
            }
            // This returns without clearing the pending fields. onRequestPermissionsResult still
            // needs pendingPermissionPosition for the track index, and it clears both fields itself.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Storage is already granted here. Request codes 1, 2 and 3 become RingtoneManager types
        // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other code does nothing.
        switch (requestCode)
        {
            case 1:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Both pending fields are cleared once the service has been started, so a later settings
        // or permission result cannot repeat the action.
        this.pendingRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * maxAge is the largest age, in milliseconds, that the stored playlist may have. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        // The manager service loads the stored JSON file named below and replies with a local
        // broadcast, which PlaylistManagerReceiver handles. PLAYLIST_NOT_LOADED there triggers
        // expandPlaylist to build the list from resources.
        Intent intent = new Intent("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.LOAD", null, this, Audio514954_PlaylistManager.class);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514954_playlist.json");
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a metadata lookup ends. It records the lookup as finished, then posts the dialog
     * work to handler so the dialog calls run on the activity's thread. Stream info, when present,
     * adds the current song to the title and a block of listener and bitrate lines. Artist, album
     * and year are always blanked here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // These are cleared before the post, so onSaveInstanceState no longer saves a pending
        // lookup and the progress dialog's cancel listener finds no task to cancel.
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null)
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed first, so onCreateDialog builds a fresh one
                    // for the next lookup.
                    removeDialog(3);
                    String shoutcastText;
                    // Both null and the empty() instance mean no stream data, and the title is
                    // then used unchanged.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String newline = System.getProperty("line.separator");
                        // The current song is added after a blank line, for example "Radio" then an
                        // empty line then "Song X".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = (item.title + newline + newline + info.getSongTitle());
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each from its own format string and joined
                        // with the platform line separator.
                        shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    // These fields have to be set before showDialog(2), because onPrepareDialog
                    // reads them to fill and show or hide each section.
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top, not at the offset left by a
                    // previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.url);
                }
            });
    }

    // Ends the track-info lookup, as showTrackInfo does first.
    void endTrackInfoLookup() {
        this.metadataTask = null;
        this.pendingTrackItem = null;
    }

    // Readies the values for dialog 2: it opens scrolled to the top.
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, then saves it and
     * shows message if it is not empty.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message){
        // The activity's playlist is updated first. Switching to SHUFFLE reshuffles it right away,
        // while SEQUENTIAL only changes the mode field.
        if (this.playlist != null){
            this.playlist.shuffleMode = mode;
            if (this.playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, so the mode is also set there, or the next
        // track it picks would ignore the change.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getCurrentPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist the service's list is shuffled on its own. When
                // isSamePlaylist holds, the list was already shuffled above, so shuffling it again
                // is skipped.
                if (playlist == null) {
                    servicePlaylist.shuffle();
                } else {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null){
                // Stored under "PLAYLIST_MODE" by enum name, which getSavedShuffleMode reads back
                // with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        // Menu-driven calls pass null and stay silent. Indicator taps in onClick pass a message
        // that is shown as a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Only the shuffle indicator changes. SHUFFLE keeps the current drawable and takes the primary
     * tint; SEQUENTIAL and any other mode restore the plain shuffle drawable with the secondary
     * tint. A layout without the indicator is skipped.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {

        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null){
            switch (shuffleMode){
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, the playlist, the indicator icon and the preferences, in
     * that order. message is shown only when it is not empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message){
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat indicator for a mode. ONE_TRACK swaps in the repeat-one drawable, and both
     * ONE_TRACK and ALL_TRACKS use the primary tint, while OFF and other values show the plain
     * drawable in the secondary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null){
            switch (repeatMode){
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument. Dismissing
     * by back or outside touch goes to cancelListener instead, so every caller has to clear its
     * pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The service's playing flag counts only when it is playing this activity's playlist. Playback
     * started from another screen therefore leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null)
            this.playButton = ((ImageButton)findViewById(R.id.play));
        if (this.playButton != null)
        {
            if (playing)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (this.pauseButton != null)
        {
            if (playing)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks that the cache service is bound, the name is non-empty and the file at the service's
     * cache path exists. CacheSyncTask uses this to decide whether a cached flag still holds.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL gives false, so in onPrepareDialog a live item without a URL goes straight to
     * empty stream info rather than a network lookup.
     */
    private boolean isNotLastBad(String url)
    {
        return (url != null) && (!url.equals(this.lastBadUrl));
    }

    /**
     * First stage of the set-sound flow for systems that gate settings writes. The action and
     * track are stored, and after confirmation the system's write-settings screen opens for this
     * package with request code 50. onActivityResult then picks up the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int position){
        this.pendingRequestCode = requestCode;
        this.pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.dorretec.lilyalanwalker"));
                        // Request code 50 is the value onActivityResult tests to resume the
                        // set-sound flow.
                        Audio514954.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionPosition = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * One Toast instance is reused, so quick successive messages such as repeated shuffle taps
     * replace the text shown rather than queue up.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * color is an explicit tint, or -1 for the toolbar theme's primary colour. If there is no
     * theme, the previous primaryTint stays. The secondary tint is derived from the primary one
     * and is used only for the shuffle and repeat indicators.
     */
    private void applyToolbarColors(int color)
    {
        if (color == -1)
        {
            int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                Context themeContext = ThemeUtils.getThemeFor(this, theme);
                this.primaryTint = ThemeUtils.getPrimaryColor(themeContext);
            }
        }
        else
        {
            this.primaryTint = color;
        }
        // The secondary tint starts equal to the primary one and is replaced by a theme-derived
        // colour only when a toolbar theme resolves. Without a theme, the indicators match the
        // main controls.
        this.secondaryTint = this.primaryTint;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            Context themeContext = ThemeUtils.getThemeFor(this, theme);
            this.secondaryTint = ThemeUtils.getSecondaryColor(themeContext, this.primaryTint);
        }


        // Each view is optional; a missing id is skipped rather than failing.
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryTint);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryTint);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        // These set the indicators' base tint. updateShuffleIcon and updateRepeatIcon later switch
        // an active mode's indicator to the primary tint.
        ImageView shuffleDrawable = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleDrawable != null) {
            shuffleDrawable.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatDrawable = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatDrawable != null) {
            repeatDrawable.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeColorTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeColorTextView != null) {
            totalTimeColorTextView.setTextColor(this.primaryTint);
        }
    }

    /**
     * index is a track index and soundType a ringtone, notification or alarm type. The checks run
     * in this order: external storage, playlist, index, live source, phone. Each failure shows its
     * own toast and starts no service.
     */
    private void startSetRingtoneService(int index, int soundType)
    {
        // Without external storage, the service has nowhere to copy the file.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = null;
                // An out-of-range index, including -1 from cleared pending state, leaves item null
                // and gives the could-not-get-item toast.
                if (this.playlist.isValidIndex(index))
                    item = this.playlist.getItem(index);
                if (item != null)
                {
                    // Live streams cannot be copied as a sound file, and the toast names the sound
                    // type requested.
                    if (item.source.isLive())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // The service receives the item, the playlist's folder for resolving its
                        // file, and the sound type as a RingtoneManager constant.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and kept; a layout without time_total simply ignores the text.
     */
    private void setTotalTimeText(String text)
    {
        if (this.totalTimeView == null)
            this.totalTimeView = ((TextView)findViewById(R.id.time_total));
        if (this.totalTimeView != null)
            this.totalTimeView.setText(text);
    }

    /**
     * Points the playlist at index, hands the playlist to the service and asks it to play that
     * index. Nothing is played when the adapter has no item there or no service is bound yet.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);
        // The index is read back from the adapter, not from the playlist, so a row the adapter
        // cannot supply plays nothing even though the cursor has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);
        // With no service yet the call does nothing beyond moving the cursor. onServiceConnected
        // later hands the playlist over but plays only when a track was requested for auto-play.
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            // The same two resets happen wherever this class hands a playlist over before a play
            // or pause request.
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service, so the new track's name replaces the old one.
            this.trackTitleView = null;
            // The start request is already sent. If no connection exists yet, the same intent is
            // used to bind, and onServiceConnected refreshes the UI when the binder arrives.
            if (!this.serviceBound)
            {
                this.serviceStarting = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView)findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws
     * IllegalArgumentException, so callers must pass only the mapped types.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * The text is recorded before the view lookup, so a title set while the layout lacks the view
     * still survives in instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)findViewById(R.id.track_title));
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    /**
     * Asks the manager to build the playlist from the four resource arrays and save it to the JSON
     * file afterwards, then shows refresh progress. PlaylistManagerReceiver hides it again on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio514954_PlaylistManager.class);
        // The manager starts from this empty shell, which carries the same storage key as the one
        // built in onCreate and the saved shuffle and repeat modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio514954/playlist_946854_647135_514954";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        // The shell is handed over through a static setter rather than the intent, so it must be
        // in place before startService.
        Audio514954_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514954_track_files);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514954_track_titles);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514954_track_descriptions);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514954_track_types);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514954_playlist.json");
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu does not exist yet, showRefreshItem records the request and
        // onCreateOptionsMenu shows the progress later.
        showRefreshItem();
    }

    /**
     * Gives the list an adapter the first time and swaps in the current playlist afterwards,
     * scrolls to the row saved under "listIndex", and then runs any pending auto-play once both
     * playlist and service exist.
     */
    private void refreshPlaylistView()
    {
        if (this.playlistView == null)
            return;
        if (this.playlistView.getAdapter() == null)
        {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio514954));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }
        // getPreferences is private to this activity and holds the list position and player state,
        // while getPrefs is a named file holding the shuffle and repeat modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);
        }
        if ((this.playlist != null) && (this.audioService != null))
        {
            // An explicit track from the launch intent takes priority over the generic auto-play
            // of the first track.
            if (this.autoPlayTrack >= 0)
            {
                boolean playingThisList = this.playlist.matches(this.audioService.getCurrentPlaylist());
                // Auto-play happens only when the service is stopped, or when it is paused on a
                // different playlist, so a track already playing is not cut off. A player paused on
                // this list keeps its place.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList))
                    playTrack(this.autoPlayTrack);
                // The request is dropped whether or not it played, so a track already playing
                // elsewhere is not started later by a second refresh.
                this.autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play the method returns before resetting anything; the flag
                // below is cleared only after an attempt.
                if (!this.autoPlayPending)
                    return;
                boolean playingThisList = this.playlist.matches(this.audioService.getCurrentPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList))
                    playTrack(0);
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by this activity's shuffle and repeat settings.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dorretec.lilyalanwalker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum valueOf throws for a stored name that
     * matches no constant. The fallback to the playlist, then the service, then OFF applies only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }


    /**
     * Same pattern as the repeat mode: "PLAYLIST_MODE" defaults to SEQUENTIAL, valueOf rejects
     * unknown names, and the fallback chain runs only without a preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode(){
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, and with a playlist also its player state name and
     * current index, in this activity's private preferences. refreshPlaylistView later reads
     * "listIndex" back. onPause and the refresh menu item call it.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int row = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no row fully visible, row 0 is stored.
            if (row == RecyclerView.NO_POSITION) {
                row = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Example: rows 5 to 12 fully on screen store 5, and refreshPlaylistView later
                    // scrolls back to row 5.
                    editor.putInt("listIndex", row);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * True only with a bound service and a local playlist that matches the service's current one.
     * Most UI and broadcast handling in this class is gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getCurrentPlaylist()));
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so the settings-screen
     * stage of the set-sound flow is skipped.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing manager counts as having phone service, so
     * the ringtone option is not hidden in that case.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view to show progress. Without a menu item yet,
     * progressPending remembers the request for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        // Example: expandPlaylist called from onCreate before the menu exists sets pending to
        // true, and the menu then shows progress when it is built.
        this.progressPending = pending;
    }

    /**
     * Collapses the progress view when the item exists, and in every case drops any request still
     * waiting for the menu.
     */
    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressPending = false;
    }

    /**
     * Syncs the seek bar, time labels, title and buttons with the service. When the service is
     * playing this playlist, the bar is enabled and filled from its position and duration;
     * otherwise everything resets to the no-track state. The seek bar is looked up again each
     * time, and nothing happens if the layout has none.
     */
    void updatePlaybackUi() {
        this.seekBar = ((SeekBar) findViewById(R.id.seekbar));
        if (this.seekBar != null) {
            // The enabled branch requires that the service's playlist match this one, so another
            // screen's playback shows here as no track.
            if ((this.audioService != null) && (isPlayingThisPlaylist())) {
                this.seekBar.setEnabled(true);
                // Duration and position are read only once the service has a track loaded;
                // otherwise the bar just sits at 0.
                if (this.audioService.isLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when it is missing, unknown, or
                    // still shows the no-track text, so an error message or fresh now-playing text
                    // is not overwritten.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(this.audioService.getTitle());
                    }
                    int position = this.audioService.getPosition();
                    String positionText;
                    // -1 from getPosition means no position is known, which is shown as 0 and
                    // "0:00". A position of 65000 ms, for example, shows as formatted by
                    // TimeFormatter.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, the one-second polling loop in progressRunnable starts; it
                    // posts itself again only while playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only drags by the user seek, and the
                // seek is sent only while the service is still on this playlist, although the
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Passing the service's playing flag lets updatePlayPauseButtons repeat the same
                // playlist check.
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Reset state: the bar is disabled at 0, both times read "0:00", the title reads
                // no_track, and a paused blink is stopped.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn so none keeps a playing or paused look from before.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then asks it to save to
     * the same JSON file that loadPlaylist reads. PLAYLIST_SAVED comes back, and the receiver
     * takes no action on it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.action.SAVE", null, this, Audio514954_PlaylistManager.class);
        intent.putExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514954_playlist.json");
        Audio514954_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The time label goes back to visible because a blink tick may have left it hidden. Nothing
     * happens until the label has been looked up.
     */
    private void stopBlinking() {
        if ((this.blinkRunner != null) && (this.currentTimeView != null)) {
            this.blinkRunner.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the service, keeping the position of the track being played.
    private void syncServicePlaylist(Playlist playlist) {
        // With no service or no new playlist this does nothing. When the service has no playlist
        // at all, the loaded one is handed over unchanged.
        if ((this.audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = this.audioService.getCurrentPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list already equals the activity's, index repair is skipped.
                // A list that does not even match the new one is left alone, and the method
                // returns before handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.matches(playlist)) {
                        return;
                    }
                    // The service's own cursor is kept when it still points at the item being
                    // played; otherwise the item is searched for in the new list.
                    int newIndex = servicePlaylist.currentIndex();
                    if ((newIndex == -1) || !AudioItem.sameItems(servicePlaylist.getItem(newIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // A search by item comes first, then by URL. Example: the service is
                            // playing "b.mp3", which the reloaded list holds at index 2, so the
                            // new list's cursor moves to 2.
                            newIndex = playlist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index not found stays -1 and fails isValidIndex, so the new list keeps
                    // its own cursor.
                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's live state, so rows and buttons show playing or
                // paused correctly after a reload.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index){
        if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
        {
            AudioItem item = this.playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The info entry appears only when the item exists. A missing item gets the
                // generic header and keeps the sound and share entries.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also depends on telephony, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (this.notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (this.alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (this.shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio514954_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The parent screens are listed in a string array resource rather than in code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Passes "material" to the shared checker, which decides whether an up-navigation target
     * exists.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Second stop of the set-sound flow. Request code 50 comes back from the write-settings
     * screen, and the grant is judged by canWriteSettings rather than resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set. A flow that was cancelled in the meantime
                // has cleared them and is not resumed.
                if ((this.pendingRequestCode != -1) && (this.pendingPermissionPosition != -1))
                    setSoundWithPermission(this.pendingRequestCode, this.pendingPermissionPosition);
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by id. Play, pause and stop go to the service; previous and
     * next go to the service only while it plays this playlist and otherwise just move the local
     * cursor; the indicators toggle or cycle the saved modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null){
            int viewId = view.getId();
            if (viewId == R.id.play){
                if (this.audioService != null){
                    // The playlist is handed over first, so Play always starts this screen's list
                    // even if the service was playing another one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (this.playlist != null){
                        // Play resumes from the playlist's cursor, or index 0 when there is no
                        // playlist.
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", this.playlist.currentIndex());
                    } else{
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (this.playlist != null) {

                        // Not playing this list, so only the highlighted cursor moves and the list
                        // redraws; nothing starts playing.
                        this.playlist.previous();
                        RecyclerView.Adapter prevAdapter = this.playlistView.getAdapter();
                        if (prevAdapter != null) {
                            prevAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(nextIntent);
                } else {

                    if (this.playlist != null) {

                        // The MANUAL advance stands for a button press rather than a track ending
                        // on its own.
                        this.playlist.advance(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter nextAdapter = this.playlistView.getAdapter();
                        if (nextAdapter != null) {
                            nextAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the stored mode rather than the playlist field, so it works
                // before any playlist exists.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Each tap moves to the next mode in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF,
                // with a toast naming the new mode.
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and the group id picks the
     * action. Groups 11 to 19 drive the cache service and playback for one row. A disabled option
     * breaks out of the switch and still reports the item handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int itemId = item.getItemId();
        // -1 means the entry carries no track index, so the base class handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        switch (item.getGroupId())
        {
            // Only the item is recorded here; showDialog(3) brings up the wait dialog, and
            // onPrepareDialog starts the right metadata task.
            case 6:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        this.pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // With settings access, the flow goes straight to the storage step; otherwise the
            // system settings screen is visited first and onActivityResult continues. Groups 2 and
            // 3 follow the same path.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            // An empty share line falls back to the app-name text, as in the share
                            // menu item.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            intent = shareIntent;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-then-play: a play intent for this track is wrapped in a PendingIntent and
            // given to the cache service, which fires it once the file is ready. Uncacheable and
            // live items break out and get no download.
            case 11:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem == null) || (!audioItem.isCacheable()) || (audioItem.source.isLive()))
                        break;
                    // Fresh ids from IdGenerator keep each PendingIntent distinct, so several
                    // queued downloads do not share or overwrite one another's play intent.
                    int requestCode = IdGenerator.nextId();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.dorretec.lilyalanwalker.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                    if (this.playlist != null)
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_ID", this.playlist.id);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_MANAGER_PREFIX", Audio514954_PlaylistManager.getActionPrefix());
                    if ((title != null) && (!title.isEmpty()))
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TITLE", title);
                    // The play intent also carries a PendingIntent that reloads this playlist, so
                    // the service can rebuild the list when it starts from the download.
                    Intent loadIntent = Audio514954_PlaylistManager.createLoadIntent(this, "Audio514954_playlist.json");
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null)
                    {
                        // A bound cache service is called directly. Otherwise the download is
                        // started by intent, with the autoplay extras carrying the same play
                        // intent.
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    // A missing PendingIntent means nothing could be scheduled, so the user is
                    // told the audio service could not be started.
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                break;
            // Download only, without autoplay, under the same cacheable and non-live rules as
            // group 11.
            case 12:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if ((audioItem == null) || (!audioItem.isCacheable()) || (audioItem.source.isLive()))
                        break;
                    if (this.audioCacheService != null)
                    {
                        this.audioCacheService.startDownload(audioItem.url);
                    }
                    else
                    {
                        Intent downloadIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    return true;
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback as with
            // downloads.
            case 13:
                if ((this.playlist != null) && (this.audioCacheService != null))
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause (16) and stop (17) act only when this row is the current track of the playlist
            // the service is playing; otherwise they fall through.
            case 16:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getCurrentPlaylist())) && (this.playlist.isCurrentTrack(itemId)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if ((this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getCurrentPlaylist())) && (this.playlist.isCurrentTrack(itemId)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Rewind to the start. For the row now playing, the service seeks to 0 and the cache
            // position is reset too; for any other row, only the stored cache position is reset,
            // which needs a bound cache service.
            case 18:
                if ((this.audioService != null) && (this.playlist != null))
                {
                    boolean rewound = false;
                    if (this.playlist.matches(this.audioService.getCurrentPlaylist()) && this.playlist.isCurrentTrack(itemId))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        rewound = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setPlaybackPosition(this.playlist.getUrl(itemId), 0);
                        rewound = true;
                    }
                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Removes the cached copy of the row, directly through the bound service or else by a
            // delete intent.
            case 19:
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCached(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick, sets up the list,
     * restores the dialog and title state, and then gets a playlist. While the manager is busy,
     * onCreate waits for its broadcasts. Otherwise it starts a load for expandable playlists or
     * builds one at once from resources.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The broadcast manager has to exist before onStart, which registers the receivers with
        // it.
        this.localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514954_activity_title);
        // The control bar is inflated into the stub, and the stub is hidden if inflation gives no
        // view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the music_controls layout gives its root.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up only if not already cached, and each listener is attached only
        // when the view exists.
        if (this.playButton == null) {
            this.playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.playlistView = ((RecyclerView) findViewById(R.id.recycler));
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        // -1 marks the app name id as not yet read.
        if (this.appNameId == -1){
            this.appNameId = AppConfig.getAppNameId(this);
        }

        // gettingTrackInfo is true when the info dialog was showing or a lookup was in flight at
        // save time. Either case forces a zero max age below.
        boolean gettingTrackInfo;
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = bundle.getString("LastBad7Html");
            this.pendingTrackItem = ((AudioItem) bundle.getParcelable("GettingTrackInfo"));
            // A saved pending item means the wait dialog was up, so the lookup counts as in
            // progress.
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // The saved title is reapplied right away so the bar does not flash the default text
            // before the service connects.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        // A launch intent may ask for a specific track to start; -1 means none.
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, a second request is not sent; the broadcast from the
        // running one delivers the playlist.
        if (!Audio514954_PlaylistManager.isLoading(this)) {
            // Resource-backed playlists go through the manager so they can be stored and
            // refreshed. Without those resources, the list is built directly from the arrays.
            this.playlistExpandable = Playlist.hasTrackResources(this, R.array.Audio514954_track_types, R.array.Audio514954_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is a day, 86400000 ms, in the normal case. When the info dialog is
                // involved it is 0, so the stored copy is taken as it stands.
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Same storage key, origin and owner as the shell in expandPlaylist, with the
                // saved modes, so both ways of building give comparable playlists.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio514954/playlist_946854_647135_514954";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio514954_track_files,
                        R.array.Audio514954_track_titles,
                        R.array.Audio514954_track_descriptions,
                        R.array.Audio514954_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager was already busy and there is no saved state, the flags are derived
            // here, since they would otherwise come from the bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.hasTrackResources(this, R.array.Audio514954_track_types, R.array.Audio514954_track_files);
            }
            // A running expansion gets its progress indicator back; onCreateOptionsMenu shows it
            // once the menu exists.
            if (Audio514954_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks for the toolbar theme's colours; onToolbarSwatchReady may later recolour with a
        // palette colour.
        applyToolbarColors(-1);
    }



    /**
     * Builds the managed dialogs: 2 is the track-info sheet and 3 the indeterminate wait shown
     * during a lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case 2:
                // The content view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its sections and scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag stops onCreate from treating the dialog as open after
                        // recreation.
                        Audio514954.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio514954.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the running task and forgets the item.
                        // removeDialog drops the cached instance, so the next lookup builds a new
                        // one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
    }

    /**
     * Inflates the list menu, pins or removes the share item, and keeps the refresh item only for
     * expandable playlists. A progress request that came before the menu is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionShown){
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept so that showRefreshItem and hideRefreshItem can expand and
        // collapse its action view later.
        if (this.needRefreshAction){
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending){
                showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * A delayed ad load retries into the same content ad layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata lookup that would otherwise report into a destroyed activity and drops
     * the pending item.
     */
    @Override
    protected void onDestroy()
    {
        if (this.metadataTask != null)
        {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        // The service reference is dropped here, not in onStop, so it stays usable between stop
        // and destroy.
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions: share builds a now-playing line, the mode items apply shuffle or repeat, stop
     * goes to the service, and refresh saves the list position and re-expands. Items left
     * unhandled go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // Service text takes priority. Example: title "Radio One" on a stream gives the
                // listening_to text for "Radio One", then a space and the stream URL appended
                // outside the formatted string, unlike buildNowPlayingText, which puts the URL
                // inside it.
                if ((audioService != null) && (audioService.isLoaded())) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                        nowPlayingText = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isStream())) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.url;
                    }
                } else {
                    // With nothing loaded in the service, the playlist's current item is described
                    // instead, if the cursor is set.
                    if ((playlist != null) && (playlist.currentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.currentItem());
                    }
                }
                // Both sources empty fall back to the app name, so the shared text is never blank.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, this.appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class is asked about them as
            // well.
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items act only once a playlist exists; otherwise the base class gets them.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // This item shows the no-current-track message without moving the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // The scroll position is saved first, so the rebuilt list reopens at the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }


    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause keeps the list position even if the process is killed while in the
        // background.
        savePlaybackState();
        this.configRetained = false;
    }

    /**
     * For dialog 2 this fills the title and shows or hides the artist, album, year, stream and
     * description sections from the track-info fields. For dialog 3 it starts the metadata task
     * for the pending item: a stream lookup for live items, an asset or file lookup otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch (id){
            case 2:
                // Skipped when the sheet is not meant to be open or its view was never inflated.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
                        title = this.trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }


                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);

                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);

                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text are toggled together, so a section is either whole or
                // absent. The album, year, stream and description sections below follow the same
                // pattern.
                if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility( View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility( View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility( View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility( View.VISIBLE);
                    }
                }
                else {

                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility( View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility( View.VISIBLE);
                    }
                }
                else {

                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility( View.VISIBLE);
                    }
                }
                else {

                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility( View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility( View.VISIBLE);
                        // Scrolling is posted so it runs after layout, when the view knows its
                        // height. It is restored only when a description exists, since that
                        // section makes the sheet long.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {

                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility( View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.source.isLive()) {
                        // Live items get a network metadata lookup unless their URL is the
                        // recorded bad one.
                        if (isNotLastBad(item.url)) {
                            final StreamItemCallback streamItemCallback = new StreamItemCallback(this, item);
                            final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(streamItemCallback);
                            metadataTask = streamMetadataTask;
                            streamMetadataTask.execute(new String[] { item.url });
                        } else {
                            // The bad URL case still shows the sheet, with the title and no stream
                            // block.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Local tracks share one callback type, and the task is chosen by where
                        // the file lives.
                        LocalItemCallback localItemCallback = new LocalItemCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(localItemCallback);
                            metadataTask = assetMetadataTask;
                            String assetName;
                            try {
                                assetName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set. For
                                // example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                                // A wait dialog restored before the playlist is back has no folder.
                                if ((folder != null) && (!"".equals(folder))) {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd runs here on the activity's thread, and only the
                                // resulting descriptor goes to the task.
                                assetMetadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On an open failure, the lookup is marked finished and a runnable
                                // is posted to report it for this item.
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new AssetOpenFailedRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset local tracks are read from the URL path by a file task.
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(localItemCallback);
                            metadataTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[] { item.url });
                        }
                    }
                } else if (handler != null) {
                    // The wait dialog can come back after recreation with no item left to look up;
                    // this posts a runnable to deal with it.
                    handler.post(new NoPendingItemRunnable(this));
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown, so the ticks follow changes made from the indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null){
            SubMenu shuffleModes = shuffleModeMenuItem.getSubMenu();
            if (shuffleModes != null) {
                // SEQUENTIAL ticks "off", and any other mode ticks "on".
                MenuItem shuffleSwitch = shuffleModes.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (shuffleSwitch != null) {
                    shuffleSwitch.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null){
            SubMenu repeatModes = repeatModeMenuItem.getSubMenu();
            if (repeatModes != null){
                // OFF and any unlisted mode tick the off entry, which starts as the default id.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatSwitch = repeatModes.findItem(repeatModeItemId);
                if (repeatSwitch != null) {
                    repeatSwitch.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and map to the ringtone, notification
     * and alarm types, the same way as there. grantResults is empty when the request was
     * interrupted, so that case is treated as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    startSetRingtoneService(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, so the stored track cannot be reused by a later result.
        this.pendingRequestCode = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * Returning to a resource-backed playlist refreshes it according to the manager's stored
     * status: EXPANDED builds it again, and SAVED reloads it if the stored copy is less than a day
     * old. Other statuses change nothing.
     */
    @Override
    protected void onRestart(){
        PlaylistStatus status;
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            status = Audio514954_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle){
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, title and menu flags under the same keys that onCreate reads back. A
     * pending lookup item is written only when present, so onCreate reads null otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", this.lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the sheet is open; otherwise the
        // last stored value is kept.
        if ((this.showingTrackInfo) && (this.trackInfoView != null)){
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null){
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers receivers for
     * player, ringtone and playlist broadcasts, and refreshes the controls. Each step is guarded
     * so that repeated starts without a stop do not double up.
     */
    @Override
    protected void onStart(){
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting is set before bindService, so a second onStart before the connection
        // arrives does not bind again.
        if ((!this.serviceBound) && (!this.serviceStarting)){
            this.serviceStarting = true;
            Intent intent = new Intent("com.dorretec.lilyalanwalker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is independent of the player binding, and cacheConnection starts a
        // sync pass when it connects.
        if (!this.cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null){
            IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.ERROR");
            // Each filter also requires CATEGORY_DEFAULT, so broadcasts sent to these receivers
            // must include that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null){
                this.localBroadcasts.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorretec.lilyalanwalker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.localBroadcasts.registerReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcasts.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // The UI starts in the no-track state until the binder arrives and updatePlaybackUi runs
        // again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the three receivers, stops blinking, drops
     * cached views and hides refresh progress.
     */
    @Override
    protected void onStop(){
        super.onStop();
        if (this.playlistExpandable && !Audio514954_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is released too, or the pending connection would
        // outlive the stop.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        stopBlinking();
        // Views are dropped so the next start looks them up again, and the progress runnable stops
        // once it sees a null seek bar.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * Called when the toolbar palette is ready. A primaryColor of -1 means none was found and the
     * control bar keeps its background; the text colour becomes the tint, with -1 meaning the
     * theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The base class calls this to get the main layout, which must include the recycler, controls
     * stub and ad container used in onCreate.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Links the activity to the audio service. It stores the instance, refreshes the controls,
     * starts the blink if this list is paused, reconciles the two playlists, and runs any
     * auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; the null checks below cover get()
            // returning nothing.
            audioService = ((AudioService) ((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;
            updatePlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getCurrentPlaylist();
                // A service without tracks takes this activity's playlist.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // When the lists match, the activity takes the service's instance and hands it
                    // to the adapter, so cursor and state are shared with what the service plays.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit launch track wins over generic auto-play of the first track. Both
                // are cleared once they fire.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are set from the saved modes only now, since the service may have changed
            // what the list shows.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps the old reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }

    };


    /**
     * Links the activity to the cache service and starts a sync pass over the playlist's cache
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = ((AudioCacheService) ((ServiceBinder) binder).serviceRef.get());
            cacheBound = true;
            // The cache file is switched to audio_cache.dat and Audio514954_cache.dat is merged
            // before the sync task starts, so the task reads the combined entries.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeCache("Audio514954_cache.dat");
            // The task keeps a plain reference to the activity; onStop cancels it to end the loop.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio514954.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }

    };

    /**
     * Toggles the current-time label between visible and invisible on each tick, which makes a
     * paused position blink. It is started in the paused state and stopped through stopBlinking,
     * which shows the label again.
     */
    private PeriodicRunner blinkRunner = new PeriodicRunner(new Runnable() {

        @Override
        public void run () {
            if (currentTimeView != null) {
                // blinkVisible holds what the next tick shows, and it is flipped after every tick.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Checks each playlist entry's cache record against the files on disk and the player state,
     * correcting flags and states as it goes. doInBackground reads activity fields from a worker
     * thread, and onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by cacheConnection before execute; the task reads the playlist and both services
         * through it.
         */
        Audio514954 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Returns true when the cache state changed and the list should be refreshed.

            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // With caching disabled, every cached-file check below comes out false, so cached
                // flags are cleared and downloaded entries reset to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    // Player state is mirrored only onto the item the service is playing from this
                    // list; for another list, current stays the empty item.
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    AudioItem currentItem;
                    if (playingThisPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // pass between entries.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag whose file is gone is cleared. Example: the file
                                // was deleted, so the flag goes false and the list redraws.
                                if (cacheItem.isCached) {
                                    boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // A download that finished but is not yet flagged gets the
                                    // flag when its file exists, and falls back to NONE when the
                                    // file is missing. Either way the row changes.
                                    boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemState state = cacheItem.state;
                                // Queued items are started here when automatic download is on and
                                // the item is cacheable and not live.
                                if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLive()) {
                                            activity.audioCacheService.startDownload(item.url);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on any item other than the
                                    // current one becomes STOPPED.
                                    if (!playingThisPlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing, or PAUSED
                            // while paused. A stopped player leaves its state as it is.
                            if (playingThisPlaylist && isCurrent) {
                                // Mirror the player state on the current item.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; play states are left untouched.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isAvailable(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.isCached) {
                                    boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    boolean exists = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task or a missing list skips the redraw.
            if (!isCancelled() && result && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Updates the controls from the audio service's local broadcasts. Every action is ignored
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The extra carries milliseconds, which drive both the seek bar and the time label.
            if ("com.dorretec.lilyalanwalker.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int posInMillis = intent.getIntExtra("com.dorretec.lilyalanwalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posInMillis);
                    setCurrentTimeText(TimeFormatter.format(posInMillis));
                }
            }
            else if ("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be the name of a PlayerState constant, since it goes
                // through Enum valueOf.
                String state = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.STATE");
                intent.getIntExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                // Preparing already shows the pause button and resets the time, so the bar does
                // not show the previous track's position while loading.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                // Paused starts the blink on the time label, and Playing or Preparing stop it.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                    break;
                // The seek bar is looked up again if needed, so a stop that arrives before
                // updatePlaybackUi still resets it.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // The title is blanked on stop unless it already shows no_track.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorretec.lilyalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track title; a stopped player clears it instead.
                String nowPlaying = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    // While stopped, a non-empty text blanks the title instead, unless the title
                    // already reads no_track.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.dorretec.lilyalanwalker.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title.
                String errorMessage = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's replies. A load or expansion installs the new playlist with
     * the saved modes and syncs it with the service; a failed load starts an expansion; an
     * expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: true when a service exists and either
                // has no playlist or has one matching the old list. Example: with no service it is
                // false, so nothing is handed over below.
                boolean playingThisPlaylist = !((audioService == null) || ((audioService.getCurrentPlaylist() != null) && !audioService.getCurrentPlaylist().matches(Audio514954.this.playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager passes the loaded playlist through its static holder rather than
                // through the intent.
                Playlist playlist = Audio514954_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio514954.this.playlist = playlist;
                    Audio514954.this.playlist.repeatMode = repeatMode;
                    Audio514954.this.playlist.shuffleMode = shuffleMode;
                    // Syncing happens before the list redraws, so the cursor already points at the
                    // track the service is playing.
                    syncServicePlaylist(Audio514954.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The merged playlist is written back through the manager, which saves it to
                    // the JSON file.
                    savePlaylist();
                    // The service gets the new instance only if it was on this list before the
                    // reload, so another screen's playback is not taken over.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(Audio514954.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist yet, so build it.
                expandPlaylist();
            }
            else if ("com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as for a load: the expanded list replaces the service's only when the
                // service was on this list or had none.
                boolean replacePlaylist = !((audioService == null) || ((audioService.getCurrentPlaylist() != null) && !audioService.getCurrentPlaylist().matches(Audio514954.this.playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio514954_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio514954.this.playlist = playlist;
                    Audio514954.this.playlist.repeatMode = repeatMode;
                    Audio514954.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio514954.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(Audio514954.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden whether or not a playlist arrived, so a failed expansion does
                // not leave the spinner running.
                hideRefreshItem();
            }
            else if (!"com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorretec.lilyalanwalker.Audio514954.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among error statuses only ERROR_EXPANDING changes the UI. A missing STATUS extra
                // is ignored, and any other value must name a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.dorretec.lilyalanwalker.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorretec.lilyalanwalker.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Created in onCreate; every receiver in this class is registered with it and not with the
     * system.
     */
    private LocalBroadcastManager localBroadcasts;
    /**
     * Set when the cache binder arrives and cleared on disconnect or in onStop; onStart binds only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheManager cacheHandle;
    /**
     * When this is null, the cache actions in onContextItemSelected fall back to sending intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * These two hold the set-sound action code (1 to 3) and the track index while permission
     * screens are open. -1 means nothing is pending, and each flow clears both when it ends or is
     * declined.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionPosition = -1;
    private boolean ringtoneAllowed = true;
    private boolean shareAllowed = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;

    /**
     * Starts false, so the first blink tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * A one-second polling loop that moves the seek bar and time label forward. It posts itself
     * again only while the service is playing, and returns at once with no seek bar, so onStop's
     * clearing of the bar ends it.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run () {
            if (audioService != null) {
                // The loop ends here once onStop has dropped the seek bar.
                if (seekBar == null) {
                    return;
                }
                int posInMillis = audioService.getPosition();
                if (posInMillis != -1) {
                    seekBar.setProgress(posInMillis);
                    setCurrentTimeText(TimeFormatter.format(posInMillis));
                }
                else {
                    seekBar.setProgress(posInMillis);
                    setCurrentTimeText("0:00");
                }
                // Pausing or stopping makes the loop stop posting; updatePlaybackUi starts it
                // again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }

    };

}
