/*
 * Shows one audio playlist on screen and drives its playback through a bound player service, with
 * per-track context actions for track info, setting a ringtone, notification or alarm sound,
 * sharing, and cache downloads. onStart binds the player and cache services and registers three
 * local broadcast receivers; onStop saves the playlist, unbinds the services and unregisters the
 * receivers. The playlist is either built at once from resource arrays or, when those resources
 * make it expandable, loaded or expanded by a playlist manager service whose broadcasts replace
 * the playlist field and hand it to the player service. Player broadcasts and a one-second poll
 * keep the seek bar, times, title and buttons current, while shuffle and repeat choices persist in
 * shared preferences. Setting a sound passes through the write-settings grant and then the storage
 * permission, with pendingPermissionType and pendingPermissionPosition carrying the request
 * between those steps.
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

public class Audio514980 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable queries it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only when playerConnection receives its binder and cleared in onDestroy;
     * onServiceDisconnected clears serviceBound but leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache connection until onStop unbinds or the service disconnects; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started on every cache-service connection and cancelled in onStop, so a pass never outlives
     * the binding it reads from.
     */
    private Audio514980.SyncCacheTask syncCacheTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold what dialog 2 shows. onSaveInstanceState stores them and onCreate
     * reads them back, so an open info dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for wait dialog 3. It is saved in the bundle, and a
     * restored non-null value makes onCreate force a fresh playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch. Dialog 3's cancel listener and onDestroy cancel it;
     * showTrackInfo clears it when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * isNotLastBad compares against this, so a live stream whose URL equals it is shown without
     * querying its server; it is also kept across recreation in the bundle.
     */
    volatile String lastBadUrl;
    /**
     * Computed from the track resources by Playlist.hasTrackResources. It selects the
     * manager-based load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next service connection or updateRecycler plays track 0; both clear it after
     * use.
     */
    private boolean playFromStart;
    /**
     * Set while the platform retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
     * once the refresh item is found.
     */
    private boolean refreshPending;
    /**
     * Decides whether the refresh action stays in the options menu; kept across recreation.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is open; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId;
    /**
     * The menu group (1 ringtone, 2 notification, 3 alarm) of a sound request waiting on a
     * permission, with pendingPermissionPosition as the playlist index; -1 in both means nothing
     * is pending.
     */
    private int pendingPermissionType;
    private int pendingPermissionPosition;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tint for play, pause, skip buttons, title and times; inactiveColor tints the shuffle and
     * repeat indicators. Both are replaced by applyToolbarColor at the end of onCreate and when
     * the toolbar swatch is ready.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound means the player connection has delivered its binder; serviceBinding means a
     * bind call was issued and not yet undone by onStop. onStart checks both so it never issues a
     * second bind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The show flags gate both which context-menu entries are added and whether their selection is
     * acted on; showShareAction gates the share action in the options menu.
     */
    private boolean showRingtoneOption;
    private boolean showNotificationOption;
    private boolean showAlarmOption;
    private boolean showShareOption;
    private boolean showShareAction;
    /**
     * Phase of the blinking time label; each blinker tick applies it and then flips it.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the activity;
     * metadata callbacks use it to run dialog work there.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launch extra "AutoPlayTrack"; whichever of onServiceConnected and
     * updateRecycler runs first with a playlist consumes it and resets it to -1.
     */
    private int autoPlayIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * blinker flashes the current time while paused; progressUpdater is the self-reposting
     * one-second position poll started by refreshPlayer.
     */
    private PeriodicRunner blinker;
    private Runnable progressUpdater;

    /**
     * Builds the share text "title (artist, album, year)" from only the non-empty parts. For
     * example, title "Song", empty artist, album "Live" and year "2001" give "Song (Live, 2001)".
     * Web links get a space and the URI appended. With no title the URI alone is used, and with
     * neither an empty string. A text goes through the listening_to format, an empty one stays
     * empty.
     */
    private String describeItem(AudioItem item)
    {
        String result = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    // Commas go only between present parts, so each branch starts with the first
                    // present part: artist "A" and year "1999" with no album give "Song (A,
                    // 1999)".
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasYear)
                        details = details + year;
                    title = details + ")";
                }
                // Only stream items get the URL appended; a local track is shared by its text
                // alone.
                if(item.isStream())
                {
                    if(title.length() > 0)
                        title = title + " ";
                    result = title + item.url;
                } else
                {
                    result = title;
                }
            } else
            {
                String url = item.url;
                if(url != null && url.length() > 0)
                    result = url;
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    public Audio514980()
    {
        // -1 marks "not set" for the app name id, the pending permission request, the last rotation
        // and the auto-play track.
        appNameId = -1;
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
        // Placeholder until onStart reads the preferred player type.
        playerType = PlayerType.STREAM;
        toast = null;
        // Both colours start equal so the indicators and buttons look alike until
        // applyToolbarColor assigns real values.
        activeColor = 0xdfffffff;
        inactiveColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        showRingtoneOption = true;
        showNotificationOption = true;
        showAlarmOption = true;
        showShareOption = true;
        showShareAction = true;
        blinkVisible = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayIndex = -1;
        // On connect the controls are refreshed before the playlists are reconciled, so the seek
        // bar and buttons reflect the service's state even when no playlist has loaded yet.
        playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                serviceBound = true;
                refreshPlayer();
                // Resumes the blinking time label when the service is already paused on this
                // screen's playlist, e.g. after returning to the screen.
                if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                    startBlinking();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getCurrentPlaylist();
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        // A service playlist that matches replaces the local one, so the screen
                        // shares the service's object with its current index and player state, and
                        // the adapter is pointed at it too.
                        if(playlist.matches(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        // A service with no playlist or an empty one takes the local playlist;
                        // startIndex is zeroed and setAutoStart gets false, as at every hand-off
                        // in this class.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    }
                    // A launch index takes priority over playFromStart, and both flags are cleared
                    // so updateRecycler does not start a second play.
                    if(autoPlayIndex >= 0)
                    {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        playFromStart = false;
                    } else
                    if(playFromStart)
                    {
                        playTrack(0);
                        playFromStart = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; onStart's guard then allows a fresh bind on the next
                // start.
                serviceBound = false;
            }

        };
        cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // Takes the service object from the binder's serviceRef; the sync task started
                // below reads it from a background thread.
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheServiceBound = true;
                // The switch and merge happen before the task executes, so the reconcile pass
                // reads the merged cache records.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.mergeCache("Audio514980_cache.dat");
                syncCacheTask = new SyncCacheTask();
                syncCacheTask.activity = Audio514980.this;
                syncCacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheServiceBound = false;
                // Clears the cache manager along with the flag; audioCacheService itself keeps its
                // last value.
                cacheManager = null;
            }

        };
        // Toggles the current time label while playback is paused
        blinker = new PeriodicRunner(new Runnable() {
            @Override
            public final void run() {
                // Each tick flips the current-time label between VISIBLE and INVISIBLE.
                // INVISIBLE keeps the label's space, so the layout does not shift.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Runs on the seek bar's thread through postDelayed and reposts itself only while the
        // service reports playing, so a pause or stop ends the loop after one more tick.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null || seekBar == null) {
                    return;
                }
                int secs = audioService.getPosition();
                // A position of -1 shows "0:00" instead of a formatted time.
                if (secs != -1)
                {
                    seekBar.setProgress(secs);
                    setCurrentTime(TimeFormatter.format(secs));
                } else
                {
                    seekBar.setProgress(secs);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        };
    }

    /**
     * Second step of setting a sound, reached after the write-settings check. It records the
     * request, then asks for storage permission (with a rationale dialog when the platform wants
     * one) or, when already granted, sets the sound at once. The permission request code is the
     * menu type, so onRequestPermissionsResult maps the answer back to the same sound type.
     */
    private void setRingtoneWithPermission(final int type, final int position)
    {
        pendingPermissionType = type;
        pendingPermissionPosition = position;
        // Without the grant, external storage writes are not yet allowed.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                        // Any other button drops the pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio514980.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionType);
                            return;

                        default:
                            // Declining or cancelling clears both pending fields, so a later
                            // onActivityResult cannot resume the dropped request.
                            pendingPermissionType = -1;
                            pendingPermissionPosition = -1;
                            return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionPosition = -1;
                    }

                });
            } else
            {
                // No rationale needed: the platform permission prompt appears directly with the
                // type as request code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, type);
            }
        } else
        {
            // Menu types 1 to 3 map to the ringtone, notification and alarm types, matching
            // getTypeName. Any other type does nothing but still clears the pending request.
            switch(type)
            {
            default:
                break;

            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionPosition = -1;
        }
    }

    private void startPlaylistLoad(long maxAge)
    {
        // maxAge is the maximum age in milliseconds passed to the playlist manager. All manager
        // requests here use the same file name.
        Intent intent = new Intent("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.LOAD", null, this, Audio514980_PlaylistManager.class);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514980_playlist.json");
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver.
        startService(intent);
    }

    // Ends the track-info lookup, as showTrackInfo does first.
    void endTrackInfoLookup()
    {
        metadataTask = null;
        pendingTrackItem = null;
    }

    // Readies the values for dialog 2: it opens scrolled to the top.
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Entry point for finished or skipped metadata lookups. The pending fetch is cleared at once
     * on the calling thread; the dialog swap runs through the handler, closing wait dialog 3
     * before opening info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    String shoutcastText;
                    // removeDialog discards dialog 3 instead of hiding it, so the next lookup
                    // creates a fresh one.
                    removeDialog(3);
                    String newline = System.getProperty("line.separator");
                    // A null info or the shared empty instance means no stream server data: the
                    // dialog shows only the item title and description.
                    if(info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else
                    {
                        // With a song title the heading becomes item title, a blank line, then the
                        // song: "Radio" and "Tune" give "Radio", an empty line, "Tune". An empty
                        // song title keeps just "Radio".
                        trackInfoTitle = info.getSongTitle().length() <= 0 ? item.title : item.title + newline + newline + info.getSongTitle();
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted from its string
                        // resource.
                        shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied, so onPrepareDialog hides those three
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBad(item.url);
                }

            });
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in inactiveColor; SHUFFLE keeps whatever drawable is
     * set and tints it activeColor. Any other mode falls to the default branch and returns after
     * its own tint. A missing button leaves everything untouched.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(mode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling each when
     * turning shuffle on. The indicator, the stored preference and an optional toast follow; a
     * null or empty message shows no toast.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        Playlist servicePlaylist;
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getCurrentPlaylist();
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when isSamePlaylist says it differs from the
                // local one, so a shared playlist is not shuffled a second time.
                if(playlist == null || !servicePlaylist.isSamePlaylist(playlist))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored as the enum name. getSavedShuffleMode reads it back with valueOf, which throws
                // on any string that is not a ShuffleMode name.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode reads the new value right
                // after this call.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
     * activeColor, ALL_TRACKS the plain icon; the closing setColorFilter sets the final tint for
     * those three cases.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            int color;
            switch(mode)
            {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;

            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through setRepeatMode rather than through its
     * playlist object; the local playlist, indicator and preference are then updated in the same
     * way.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // Stored as the enum name for getSavedRepeatMode's valueOf, which throws on anything
                // else.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); the cancel listener covers back presses and outside
     * taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when isPlaying is true and the service is on this screen's playlist,
        // otherwise play shows. GONE takes the hidden button out of the layout.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        // The two buttons are looked up once and then cached in fields; onStop does not clear
        // these two.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose cache path exists on
     * disk. SyncCacheTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * A null URL returns false, so it counts as bad and is never queried.
     */
    private boolean isNotLastBad(String fileName)
    {
        return fileName != null && !fileName.equals(lastBadUrl);
    }

    /**
     * First step of setting a sound where writing settings needs a grant: explains the need, then
     * opens the system write-settings screen for this package. Request code 50 brings the answer
     * to onActivityResult, which re-checks and continues.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingPermissionType = requestCode;
        pendingPermissionPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.dorretec.lilyalanwalker"));
                    // The pending fields stay set while the settings screen is open;
                    // onActivityResult consumes or clears them.
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingPermissionType = -1;
                    pendingPermissionPosition = -1;
                    return;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
            }

        });
    }

    // Keeps the local playlist's position and state in line with what the service plays
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            // Without a service playlist the new one is handed over directly, without copying
            // position or player state.
            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds the local playlist, the position lookup is
                // skipped and only the player state is copied below.
                if(!servicePlaylist.isEqualTo(playlist))
                {
                    // A service busy with a playlist that does not match the new one is left
                    // alone: returning here skips setPlaylist, so that playback is not replaced.
                    if(!servicePlaylist.matches(newPlaylist))
                        return;
                    int index = servicePlaylist.currentIndex();
                    // The service playlist's index is trusted only if it still points at the item
                    // the service is playing; otherwise that item is looked up in newPlaylist,
                    // first as an item and then by URL.
                    if(index == -1 || !AudioItem.sameItems(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside newPlaylist leaves newPlaylist's own current
                    // index as it was.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset to 0 after every hand-off, as in the other places that give
            // the service a playlist.
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // One Toast is reused, so a new message replaces the text of the one showing.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Passing -1 takes the primary colour of the toolbar theme; any other value becomes
     * activeColor directly. With -1 and no toolbar theme, activeColor keeps its previous value.
     */
    private void applyToolbarColor(int color)
    {
        if(color == -1)
        {
            int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if(theme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeFor(this, theme));
                activeColor = color;
            }
        } else
        {
            activeColor = color;
        }
        // inactiveColor defaults to activeColor and becomes the theme's secondary colour, derived
        // from activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if(theme != 0)
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeFor(this, theme), activeColor);
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if(playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null)
            titleText.setTextColor(activeColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(activeColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // The indicators get inactiveColor here; updateModeIndicators later retints whichever mode
        // is active.
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * Checks storage, a valid position and the track type before handing the item, the playlist
     * folder and sound type soundType (ringtone, notification or alarm) to SetRingtoneService.
     * Each failure shows a long toast instead.
     */
    private void setAsSound(int index, int soundType)
    {
        // Only Environment.MEDIA_MOUNTED allows the write. Read-only or removed storage shows the
        // error toast.
        if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)), Toast.LENGTH_LONG).show();
        else
        if(playlist != null)
        {
            AudioItem item;
            // An invalid index yields a null item and the "could not get selected item" toast.
            if(playlist.isValidIndex(index))
                item = playlist.getItem(index);
            else
                item = null;
            if(item != null) {
                // Live streams have no file to install as a sound, so they get their own error
                // toast.
                if(item.source.isLive())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(soundType)), Toast.LENGTH_LONG).show();
                else
                if(!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else
                {
                    // SetRingtoneService receives the item, its playlist folder and the
                    // RingtoneManager type; it reports back through the RINGTONE_SET and ERROR
                    // broadcasts registered in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes index current locally, then, when the adapter has that row and the service is known,
     * hands the playlist to the service and sends a play intent carrying the index. With no
     * service reference only the local index changes.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is assigned in onCreate before any track can be selected, so it is not
        // null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item;
        if(adapter != null)
            item = (AudioItem)adapter.getItem(index);
        else
            item = null;
        if(item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes refreshPlayer replace the title with the service's title
            // for the new track.
            titleView = null;
            // serviceBinding stops onStart from binding a second time while this bind is pending.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                refreshPlayer();
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the word used in the storage and live-stream error toasts.
     */
    private String getTypeName(int type)
    {
        int nameId;
        switch(type)
        {
        case RingtoneManager.TYPE_NOTIFICATION:
            nameId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            nameId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_ALARM:
            nameId = R.string.alarm_sound;
            break;

        default:
            // Only the ringtone, notification and alarm types are valid. Anything else throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * statusText mirrors the shown title, so refreshPlayer and the receivers can compare it with
     * the no_track text, and it is saved across recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it
     * afterwards. The manager first gets an empty built playlist carrying the storage key, origin,
     * saved modes and owner class. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast;
     * the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514980_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio514980/playlist_946854_647135_514980";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio514980_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514980_track_files);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514980_track_titles);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514980_track_descriptions);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514980_track_types);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514980_playlist.json");
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, then
     * scrolls to the row saved by savePlaybackState. A pending auto-play runs only when the
     * service is stopped, or paused on another playlist; playing anything, or paused on this list,
     * skips it.
     */
    private void updateRecycler()
    {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514980));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            // Defaults to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if(playlist != null && audioService != null) {
            boolean playingThisList;
            // The launch index is consumed even when the service state blocks the play.
            if(autoPlayIndex >= 0) {
                playingThisList = playlist.matches(audioService.getCurrentPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingThisList)
                    playTrack(autoPlayIndex);
                autoPlayIndex = -1;
            } else {
                // Without playFromStart there is nothing to start, so the method ends before
                // clearing the flag.
                if(!playFromStart)
                    return;
                playingThisList = playlist.matches(audioService.getCurrentPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingThisList)
                     playTrack(0);
            }
            this.playFromStart = false;
        }
    }

    /**
     * Named preferences shared across activities, unlike getPreferences in savePlaybackState,
     * which is private to this activity class.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.dorretec.lilyalanwalker.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored enum name wins and defaults to OFF when absent; valueOf either returns a value or
     * throws, so the fallbacks to playlist, service and OFF apply only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        } else {
            mode = null;
        }
        if(mode == null) {
            if(playlist != null)
                mode = playlist.repeatMode;
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getSavedRepeatMode: stored name first, defaulting to SEQUENTIAL, with
     * fallbacks only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        } else {
            mode = null;
        }
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Writes the first fully visible row and, with a playlist, its player state name and current
     * index to the activity-private preferences. Nothing is written when layoutManager is null.
     * updateRecycler reads listIndex back.
     */
    private void savePlaybackState()
    {
        if(layoutManager != null)
        {
            // RecyclerView.NO_POSITION, meaning no row is fully visible, is saved as 0.
            int row = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(row == RecyclerView.NO_POSITION)
                row = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", row);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The common test for whether service events and controls concern this screen: both references
     * must exist and the service's playlist must match the local one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if(audioService == null || playlist == null)
            return false;
        return playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is treated as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records
     * refreshPending so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation()
    {
        boolean pending = true;
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshPending = pending;
    }

    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if the menu exists and always clears refreshPending, so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Syncs the controls with the service. When it plays this playlist the seek bar is enabled,
     * its max set to the duration and progress to the position, the times filled, the one-second
     * poll started while playing and a seek listener installed. Otherwise everything resets to
     * 0:00 with the no_track title.
     */
    void refreshPlayer()
    {
        // The seek bar is looked up on every call, since onStop drops the cached reference;
        // without one in the layout nothing else happens.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
            return;
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if(audioService.isLoaded())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view is not cached yet, no title is known,
                // or it still reads no_track, so a now-playing text from a broadcast stays.
                if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getTitle());
                int position = audioService.getPosition();
                String positionText;
                if(position != -1)
                {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else
                {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTime(positionText);
                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00" as the total.
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Starts the position poll; progressUpdater then keeps reposting itself while
                // playing.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else
            {
                // A service whose track is not loaded yet keeps the bar enabled but at 0, with the
                // times left unchanged.
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while the service plays this playlist; the
                    // time label follows the thumb either way.
                    if(fromUser && audioService != null)
                    {
                        if(isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar)
                {
                }

            });
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Not this screen's playback: disable seeking, reset times and title, stop the blink and
        // redraw rows.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.example.lilyalanwalker.Audio514980.PlaylistManager.action.SAVE", null, this, Audio514980_PlaylistManager.class);
        intent.putExtra("com.example.lilyalanwalker.PlaylistManager.extra.FILENAME", "Audio514980_playlist.json");
        // The manager reads the playlist from its static slot, so it is published before the SAVE
        // service starts; completion arrives as PLAYLIST_SAVED.
        Audio514980_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Does nothing until the time view is cached; otherwise it stops the ticks and leaves the
     * label visible, whatever phase the blink was in.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored preferences, not the live playlist or service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    public final void onTrackSelected(int index)
    {
        // Negative indices are ignored.
        if(index < 0)
            return;
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id carries the playlist index and its group the action: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. onContextItemSelected switches on the group. Invalid indices
     * produce no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if(playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if(item != null)
        {
            menu.setHeaderTitle(item.title);
            // The info entry is added only for an existing item; a null item gets a generic header
            // instead.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone is offered only on devices with telephony, matching the refusal in setAsSound.
        if(showRingtoneOption && hasPhone())
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if(showNotificationOption)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if(showAlarmOption)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if(showShareOption)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio514980_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static checker for the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant now exists and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped. Other codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionType != -1 && pendingPermissionPosition != -1)
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionPosition);
            } else
            {
                pendingPermissionType = -1;
                pendingPermissionPosition = -1;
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
     * Routes the control buttons; prev and next use the service only when it plays this playlist,
     * and otherwise just move the local index.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int viewId = view.getId();
        if(viewId == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands the local playlist to the service first, so it starts this screen's
                // list at its current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index;
                if(playlist != null)
                    index = playlist.currentIndex();
                else
                    index = 0;
                playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(viewId == R.id.pause)
        {
            if(audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else
        if(viewId == R.id.stop)
        {
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else
        if(viewId == R.id.prev)
        {
            // Not playing this list: the local index moves back and rows redraw, without starting
            // playback.
            if(isPlayingCurrentPlaylist())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else
            if(playlist != null)
            {
                // A manual advance on the local playlist only; playback starts later through play.
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        if(viewId == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes based on the stored mode, with a toast naming
            // the new state.
            if(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if(viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch(mode)
            {
            case OFF:
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Handles the per-track context items, whose id is the playlist index; an id of -1 is passed
     * to super. Groups 1 to 4 come from onCreateItemContextMenu, and the rest handle cache, play,
     * pause, stop, rewind and delete requests for that index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if(position == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        // Group 6 (track info) opens wait dialog 3, whose onPrepareDialog starts the metadata
        // fetch for pendingTrackItem.
        if(group == 6)
        {
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    audioItem.source.isLive();
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(group)
        {
        case 1:
            if(showRingtoneOption)
            {
                // Sound types first need the write-settings grant; without it the request waits in
                // the pending fields until onActivityResult.
                if(canWriteSettings())
                    setRingtoneWithPermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            }
            return true;

        case 2:
            if(showNotificationOption)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            }
            return true;

        case 3:
            if(showAlarmOption)
            {
                if(canWriteSettings())
                    setRingtoneWithPermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            }
            return true;

        case 4:
            if(showShareOption)
            {
                Intent shareIntent = null;
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null)
                    {
                        String description = describeItem(audioItem);
                        // An item that yields no description shares the app name through the
                        // listening_to format instead.
                        String shareText = description.length() == 0 ? getString(R.string.listening_to, AppConfig.getAppName(this, appNameId)) : description;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if(shareIntent != null)
                    startActivity(shareIntent);
            }
            return true;

        // Group 11 downloads a cacheable, non-live item and plays it when the download finishes:
        // the pending play intent carries index, playlist id, manager prefix, title and a pending
        // load intent so the service can reload this playlist.
        case 11:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                {
                    // Each PendingIntent gets a fresh request code; extras do not make
                    // PendingIntents distinct, and with flags 0 an existing match would be reused
                    // with its old extras.
                    int requestCode = IdGenerator.nextId();
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.dorretec.lilyalanwalker.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                    if(playlist != null)
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_MANAGER_PREFIX", Audio514980_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty())
                        playIntent.putExtra("com.dorretec.lilyalanwalker.extra.TITLE", title);
                    Intent loadIntent = Audio514980_PlaylistManager.createLoadIntent(this, "Audio514980_playlist.json");
                    playIntent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if(playPendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service downloads directly; otherwise a DOWNLOAD intent starts
                    // it with the same URL, autoplay flag and pending play intent.
                    if(audioCacheService != null)
                    {
                        audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
            }
            return true;

        // Group 12 downloads a cacheable, non-live item without playing it.
        case 12:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                {
                    if(audioCacheService != null)
                    {
                        audioCacheService.startDownload(audioItem.url);
                    } else
                    {
                        Intent downloadIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.example.lilyalanwalker.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;

        // Group 13 cancels a download only when the cache service is bound; otherwise it does
        // nothing.
        case 13:
            if(playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                    audioCacheService.cancelDownload(audioItem.url);
            }
            return true;

        // Groups 14 and 15 both simply play the chosen track.
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            return true;

        // Pause applies only when the service plays this playlist and the chosen row is its
        // current track.
        case 16:
            if(audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return true;

        // Stop follows the same current-track rule as pause.
        case 17:
            if(audioService != null && playlist != null && playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position))
            {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return true;

        case 18:
            if(audioService != null && playlist != null)
            {
                boolean rewound = false;
                // The current track is sought to 0 in the service and its stored cache position
                // zeroed; any other track only has its stored position zeroed, which needs the
                // cache service.
                if(playlist.matches(audioService.getCurrentPlaylist()) && playlist.isCurrentTrack(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if(audioCacheService != null)
                        audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                    rewound = true;
                } else
                if(audioCacheService != null)
                {
                    audioCacheService.setPlaybackPosition(playlist.getUrl(position), 0);
                    rewound = true;
                }
                // Rows redraw only when a position was actually reset.
                if(rewound)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            return true;

        // Deletes the cached file through the bound service, or through a DELETE intent when
        // unbound.
        case 19:
            if(playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if(audioItem != null)
                {
                    if(audioCacheService != null)
                        audioCacheService.deleteCached(audioItem.url);
                    else
                    {
                        Intent deleteIntent = new Intent("com.example.lilyalanwalker.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.lilyalanwalker.extra.FROM_URI", audioItem.url);
                        startService(deleteIntent);
                    }
                }
            }
            return true;

        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls from the stub, wires the buttons, restores saved state, then loads the
     * playlist. Expandable playlists go through the manager and arrive later by broadcast; the
     * others are built synchronously from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        boolean gettingInfo;
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514980_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);
            // A stub that yields no view is hidden, and the later control lookups find nothing.
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the list's size, so RecyclerView can skip relayout of the list itself
        // on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameId == -1)
            appNameId = AppConfig.getAppNameId(this);
        // gettingInfo ends up true when the track-info dialog was open or an info fetch was in
        // progress. It forces a fresh playlist load below.
        if(bundle != null)
        {
            gettingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingInfo;
            // The URL stored as the last bad stream comes back, so a restored wait dialog still
            // skips querying it.
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if(pendingTrackItem != null)
                gettingInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            // Refresh flags come back so onCreateOptionsMenu can resume the spinner and keep or
            // drop the refresh action.
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            gettingInfo = false;
        }
        Intent launchIntent = getIntent();
        if(launchIntent != null)
        {
            // An auto-play index from the launching intent; -1 when absent.
            autoPlayIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        playFromStart = false;
        // Skips starting a second load while the manager is already loading; in that case the
        // playlist arrives through the pending broadcast.
        if(!Audio514980_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.hasTrackResources(this, R.array.Audio514980_track_types, R.array.Audio514980_track_files);
            if(playlistIsExpandable) {
                long maxAge;
                needRefresh = true;
                // A restored track-info dialog or a pending info fetch forces max age 0, meaning a
                // fresh load. Otherwise the limit is 86,400,000 ms = 24 hours.
                if(showingTrackInfo || gettingInfo)
                    maxAge = 0L;
                else
                    maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio514980/playlist_946854_647135_514980";
                // fromResources fills the builder from the four parallel arrays of files, titles,
                // descriptions and types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio514980_track_files, R.array.Audio514980_track_titles, R.array.Audio514980_track_descriptions, R.array.Audio514980_track_types);
                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecycler();
            }
        } else {
            // A fresh start during a running load still recomputes the flags; a recreated one
            // keeps the values just read from the bundle.
            if(bundle == null)
            {
                playlistIsExpandable = Playlist.hasTrackResources(this, R.array.Audio514980_track_types, R.array.Audio514980_track_files);
                needRefresh = playlistIsExpandable;
            }
            // Resumes the refresh spinner when the manager is mid-expansion.
            if(Audio514980_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // The volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Rotation is recorded once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            lastRotation = display.getRotation();
        // -1 makes the controls take their colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: each id is created once here and reused, with onPrepareDialog refreshing it
     * on every show. removeDialog(3) discards the wait dialog so the next lookup builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog created;
        switch(id)
        {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling the wait interrupts the fetch and clears the pending item;
                    // without a running task the cancel changes nothing here.
                    if(metadataTask != null)
                    {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }

            });
            created = progressDialog;
            break;

        case 2:
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            created = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    // Both closing paths clear showingTrackInfo, so a later recreation does not
                    // reopen the dialog.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        default:
            created = super.onCreateDialog(id);
            break;
        }
        return created;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With showShareAction the share item is always shown in the action bar with the share
        // icon; otherwise it is removed.
        if(showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item exists only while needRefresh; a spinner requested before the menu
        // existed starts now.
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending)
                startRefreshAnimation();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        if(metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        // The pending item is cleared even without a running task; audioService is dropped so
        // nothing uses the service after destruction.
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu items that return handled as false still reach super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled;
        switch(menuItem.getItemId())
        {
        // Always answers with the no-current-track toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Repeat choices need a loaded playlist; without one super handles the item.
        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if(playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else
            {
                handled = false;
            }
            break;

        case R.id.share:
            String nowPlayingText = "";
            // A loaded service track shares its title, skipping the no_track text, plus the URL
            // for streams; otherwise the local current item is described with describeItem.
            if(audioService != null && audioService.isLoaded())
            {
                String title = audioService.getTitle();
                if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    nowPlayingText = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if(currentItem != null && currentItem.isStream())
                {
                    if(nowPlayingText.length() > 0)
                        nowPlayingText = nowPlayingText + " ";
                    nowPlayingText = nowPlayingText + currentItem.url;
                }
            } else
            if(playlist != null && playlist.currentIndex() != -1)
            {
                nowPlayingText = describeItem(playlist.currentItem());
            }
            // An empty text falls back to sharing the app name.
            if(nowPlayingText.length() == 0)
                nowPlayingText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;

        // Both shuffle items apply their mode without a toast and still pass the item to super.
        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if(audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        if(!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // retainingInstance is cleared on every pause.
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its five sections filled or hidden; dialog 3 starts the metadata fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Fields are refreshed only while the info is meant to be showing and the view has
            // been inflated.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each hide their heading, rule
                // and text together with GONE when empty, so no empty section takes space.
                if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                } else {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                } else {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                } else {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                } else {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                } else {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content; it is restored only when a description is present.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                }
            }
            return;
        }
        if(id != 3)
            return;
        // Dialog 3 starts the fetch for pendingTrackItem. Every path ends in showTrackInfo or
        // removeDialog(3).
        final AudioItem item = pendingTrackItem;
        if(item != null) {
            if(item.source.isLive())
            {
                // A live stream is queried only when its URI differs from lastBadUrl. Otherwise
                // its info is shown at once with empty stream details.
                if(isNotLastBad(item.url))
                {
                    pendingTrackItem = item;
                    // The stream callback receives the item, so its result can reach showTrackInfo
                    // for the right track.
                    StreamMetadataTask streamMetadataTask = new StreamMetadataTask(new Audio514980_StreamItemCallback(this, item));
                    metadataTask = streamMetadataTask;
                    streamMetadataTask.execute(new String[] {
                        item.url
                    });
                    return;
                }
                showTrackInfo(item, ShoutcastInfo.empty());
                return;
            }
            pendingTrackItem = item;
            Audio514980_LocalItemCallback fileListener = new Audio514980_LocalItemCallback(this, item);
            // Asset items are opened from the app's assets as a file descriptor; other local items
            // go to FileMetadataTask by URL.
            if(item.isAsset())
            {
                AssetMetadataTask assetMetadataTask = new AssetMetadataTask(fileListener);
                metadataTask = assetMetadataTask;
                try
                {
                    String uri = item.url;
                    String folder = playlist != null ? playlist.folder : null;
                    // The asset path is "folder/uri" when the playlist has a folder. For example,
                    // folder "audio" and uri "a.mp3" give "audio/a.mp3". A wait dialog restored
                    // before the playlist is back has no folder.
                    String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                    assetMetadataTask.execute(new AssetFileDescriptor[] {
                        getAssets().openFd(assetName)
                    });
                    return;
                }
                catch(IOException e)
                {
                    // A failed open clears the pending fetch and posts a runnable for the item
                    // instead of leaving the wait dialog up.
                    e.printStackTrace();
                    metadataTask = null;
                    pendingTrackItem = null;
                    if(handler != null)
                        handler.post(new Audio514980_AssetOpenFailedRunnable(this, item));
                    return;
                }
            }
            FileMetadataTask fileMetadataTask = new FileMetadataTask(fileListener);
            metadataTask = fileMetadataTask;
            fileMetadataTask.execute(new String[] {
                item.url
            });
            return;
        }
        // A wait dialog shown without a pending item, e.g. restored after the fetch ended, posts a
        // runnable instead of starting a fetch.
        if(handler != null)
            handler.post(new Audio514980_NoPendingItemRunnable(this));
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any mode other
     * than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeMenuItem != null)
        {
            SubMenu shuffleModes = shuffleModeMenuItem.getSubMenu();
            if(shuffleModes != null)
            {
                MenuItem shuffleSwitch = shuffleModes.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleSwitch != null)
                    shuffleSwitch.setChecked(true);
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeMenuItem != null)
        {
            SubMenu repeatModes = repeatModeMenuItem.getSubMenu();
            if(repeatModes != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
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
                if(repeatSwitch != null)
                    repeatSwitch.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Same type-to-sound mapping as setRingtoneWithPermission. An empty result array, as for
        // an interrupted request, counts as refused.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // handed to super.
        pendingPermissionType = -1;
        pendingPermissionPosition = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistIsExpandable)
        {
            // Ads resume only on this expandable path.
            AdManager.resume();
            PlaylistStatus status = Audio514980_PlaylistManager.readStatus(this);
            // A playlist last left EXPANDED is expanded again. One left SAVED is reloaded with the
            // same 24-hour max age (86,400,000 ms) as a normal start.
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained before the superclass returns its retained object.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only while a lookup is running; onCreate then treats the
        // restore as getting info.
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read fresh only while the dialog shows; otherwise no scroll key is
        // written and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services and registers the local receivers, each only when not
     * already done, so repeated starts do not double-bind or double-register. refreshPlayer runs
     * last with whatever the service state is so far.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The preferred player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps a second bind from starting while one is pending.
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dorretec.lilyalanwalker.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's callback then starts SyncCacheTask.
        if(!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver field is null after onStop, so it is registered once per start.
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorretec.lilyalanwalker.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorretec.lilyalanwalker.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // The controls reset to idle here when the service has not connected yet;
        // onServiceConnected refreshes them again.
        refreshPlayer();
    }

    /**
     * Reverses onStart: saves the playlist, cancels the sync pass, unbinds both services and
     * unregisters the receivers. Cached views are dropped so the next start looks them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding, which would otherwise race with it.
        if(playlistIsExpandable && !Audio514980_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();
        if(syncCacheTask != null)
        {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }
        // serviceBinding is enough to unbind, since a bind call was issued even if the connection
        // never arrived.
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        // Forgetting titleView and seekBar makes refreshPlayer and setTrackTitle look the views up
        // again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A primary colour of -1 leaves the controls background unchanged; the text colour goes to
     * applyToolbarColor, where -1 means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.dorretec.lilyalanwalker.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorretec.lilyalanwalker.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies the playlist manager's results: LOADED and EXPANDED install the manager's playlist,
     * NOT_LOADED falls back to expanding from resources, and ERROR with an expansion status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The decision is taken before the playlist field changes: the service gets the
                // new list only when it exists and holds no playlist or one matching the old local
                // list.
                boolean replacePlaylist = true;
                if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist))
                    replacePlaylist = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager publishes its result in a static slot; a null slot leaves the screen
                // untouched.
                Playlist loaded = Audio514980_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    playlist = loaded;
                    // Saved modes override whatever modes the file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecycler();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager, so its file
                    // matches the modes just applied.
                    savePlaylistFile();
                    if(replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayer();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
                return;
            }
            // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
            if("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same install as LOADED without the save, since expansion already asked the manager
            // to save, followed by stopping the spinner.
            if("com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replacePlaylist = true;
                if(audioService == null || audioService.getCurrentPlaylist() != null && !audioService.getCurrentPlaylist().matches(playlist))
                    replacePlaylist = false;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loaded = Audio514980_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecycler();
                    updateModeIndicators();
                    if(replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR gets here; its status name goes through PlaylistStatus.valueOf, so an
            // unknown name throws, and only ERROR_EXPANDING stops the spinner.
            if(!"com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.example.lilyalanwalker.Audio514980.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.example.lilyalanwalker.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and reports
     * whether any changed, so onPostExecute redraws rows only then. It stops early when cancelled.
     */
    final class SyncCacheTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * Set before execute by the cache connection; the pass reads its playlist and services.
         */
        Audio514980 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            // Needs both a playlist and the cache service; otherwise it reports no change.
            if(activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                if(activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    // When the service is on another list, currentItem is the empty item, so
                    // isCurrent compares each row with that.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String url = item.url;
                        boolean isCurrent = item.isSameItem(currentItem);
                        if(activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A cached flag survives only with caching enabled and the file
                            // present; otherwise it is cleared.
                            if(cacheItem.isCached) {
                                if(!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else
                            if(cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                changed = true;
                            }
                            CacheItem.CacheItemState state = cacheItem.state;
                            // With auto-download on, queued cacheable non-live items start
                            // downloading; rows left marked playing or streaming that are no
                            // longer current become STOPPED.
                            if(autoDownload && state == CacheItem.CacheItemState.QUEUED) {
                                if(item.isCacheable() && !item.source.isLive())
                                    activity.audioCacheService.startDownload(item.url);
                            } else
                            if((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item of the playing list takes STREAMING or PLAYING while
                        // playing, or PAUSED while paused; any other service state leaves it as it
                        // is.
                        if(playingThisPlaylist && isCurrent) {
                            CacheItem.CacheItemState newState;
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    newState = CacheItem.CacheItemState.STREAMING;
                                else
                                    newState = CacheItem.CacheItemState.PLAYING;
                            } else {
                                if(!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheItemState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(url, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player service only the cached flags and finished downloads are
                    // reconciled, using the same rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String url = item.url;
                        if(activity.audioCacheService.isAvailable(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if(cacheItem.isCached) {
                                if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheItemState.DOWNLOADED)
                                    continue;
                                if(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Rows redraw only for a completed, uncancelled pass that changed something and while
            // the list view still exists.
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts; every event is ignored unless the service plays
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dorretec.lilyalanwalker.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.STATE");
                intent.getIntExtra("com.dorretec.lilyalanwalker.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Preparing already shows pause and zeroes the bar, so the controls react
                        // before playback actually begins.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks a real title but keeps the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // refreshPlayer reloads duration, position and title and restarts the
                    // one-second poll.
                    case Playing:
                        refreshPlayer();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws rows, so the playing mark follows the state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Seek positions move the bar and time label only while the seek bar is cached.
            if ("com.dorretec.lilyalanwalker.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.dorretec.lilyalanwalker.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dorretec.lilyalanwalker.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a stopped player with a real title shown gets an
                // empty title instead of the new text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR reaches the body; a non-null message replaces the title, while
            // TRACK_CHANGED changes nothing here.
            if (!"com.dorretec.lilyalanwalker.broadcast.TRACK_CHANGED".equals(action) && "com.dorretec.lilyalanwalker.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.dorretec.lilyalanwalker.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
}
