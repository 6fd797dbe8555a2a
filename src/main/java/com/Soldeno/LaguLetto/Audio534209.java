/*
 * Shows one fixed playlist, drives a bound playback service with action intents, and mirrors that
 * service's state in a seek bar, title, buttons and list. The playlist is either built in onCreate
 * from resource arrays or, when expandable, loaded or expanded by Audio534209_PlaylistManager,
 * whose replies come back as local broadcasts. onStart binds the playback and cache services and
 * registers three receivers, and onStop undoes all of it, so the service fields are usable only
 * between the two. Track info passes from the context menu through a progress dialog and a
 * background fetch to showTrackInfo. Shuffle and repeat modes persist in shared preferences.
 */
package com.Soldeno.LaguLetto;

import android.Manifest;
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
import android.text.format.DateUtils;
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
 * Main audio playback Activity.
 *
 * Provides playback controls, shuffle/repeat indicators, the playlist view,
 * auto-expanding playlists, and track info display.
 */
public class Audio534209 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Instance state keys.
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Holds lastBadHtml, the last item URL whose info query returned no result, so a recreated
     * activity still skips querying that stream again.
     */
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Saved so the info dialog, which Android rebuilds after recreation, is refilled from the
     * saved track fields by onPrepareDialog.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Keeps the title text so onCreate can show it again before the service reconnects.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * Keeps progressPending, so a refresh animation asked for before the options menu existed
     * still starts once onCreateOptionsMenu finds the refresh item.
     */
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    // Playlist auto-expand state keys.
    private static final String STATE_NEED_REFRESH_EXPANDABLE_ACTION = "NeedRefreshAction";
    /**
     * onCreate recomputes both flags except when the manager is still loading for a recreated
     * activity; in that case these saved values are what it relies on.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Track info state keys.
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Scroll offset of the info dialog's description. It is read from the live view at save time
     * and reapplied after layout in onPrepareDialog.
     */
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Dialog IDs for the track info dialog and its progress dialog.
    private static final int DIALOG_AUDIO_TRACK_INFO = 2;
    /**
     * IDs for the managed-dialog calls showDialog and removeDialog. onCreateDialog builds each
     * dialog and onPrepareDialog fills it on every show.
     */
    private static final int DIALOG_WORK_IN_PROGRESS = 3;

    // Request code for the system "modify settings" screen.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the theme name
     * material.
     */
    private static AndromoActivity.ParentChecker themeCheck = new AndromoActivity.ParentChecker();

    /**
     * Last toolbar swatch color, kept only when onToolbarSwatchReady gets a value other than -1;
     * it paints the background of the controls bar.
     */
    private int toolbarColor;
    /**
     * Title text last passed to setTitleText. Several checks compare it with the no_track string
     * to tell the placeholder from a real title, and it is saved across recreation.
     */
    private String statusText;

    // Track info dialog display and state.
    private View trackInfoView;
    /**
     * The track fields below are what onPrepareDialog shows in the info dialog; showTrackInfo
     * fills them and the bundle carries them across recreation. trackInfoScrollY is the
     * description's scroll offset.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. The track info context entry sets it and onPrepareDialog
     * reads it to start the fetch. showTrackInfo, a cancelled progress dialog and onDestroy clear
     * it. It is parcelled into the bundle so a rebuilt progress dialog can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Fetch task running for pendingItem, or null. Cancelling the progress dialog and onDestroy
     * cancel it with interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * URL whose last info query returned no result. hasNewHtml compares against it, so a live
     * stream that failed once opens the info dialog at once with the empty result instead of
     * querying again. Declared volatile, so a write made on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * -1 means unset, and onCreate replaces it with the accent color. The share fallback text uses
     * this color's name.
     */
    int themeColor = -1;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Set when startRefreshAnimation runs before the refresh menu item exists, so that
     * onCreateOptionsMenu starts the animation then. stopRefreshAnimation clears it.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. When false, onCreateOptionsMenu removes the
     * item and refreshItem stays null.
     */
    private boolean refreshNeeded;
    /**
     * True when the track arrays make an expandable playlist, which Audio534209_PlaylistManager
     * loads and saves. onStop then saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, or null before the menu is built or when refreshNeeded is false. The
     * refresh animation expands or collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;

    // Permission request state.
    private int pendingRequestCode = -1;
    /**
     * A request waiting for a permission: the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * the track's playlist position. -1 in both means none. Denials, cancels and completed
     * requests reset both.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Theme colors.
    private int normalColor = -536870913;
    /**
     * normalColor tints the play, pause, prev and next icons and the title and time texts.
     * tintColor tints the shuffle and repeat indicators and marks a mode as off. applyThemeColors
     * replaces both from the theme.
     */
    private int tintColor = -536870913;

    // Context menu enable flags.
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean shareAllowed = true;

    /**
     * Created once by showToast and reused, so each new message replaces the text of the same
     * Toast.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    /**
     * The scroll position is read from it by savePlaybackState and restored in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    // UI views.
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached. onStop drops titleView and seekBar, playTrack also
     * drops titleView, and the others stay cached.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's playlist. It is replaced when the manager loads or expands a list, and after
     * onServiceConnected it may be the same instance the service holds.
     */
    private Playlist playlist;
    // Services.
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected. serviceBinding is set before bindService so
     * onStart does not bind twice while a connection is pending. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    // Broadcast receivers.
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts reach this activity through this manager, with receivers added in onStart
     * and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    // Share menu.
    private boolean shareMenuEnabled = true;
    /**
     * Cache service bound in onStart; null until connected. Context menu entries and
     * CacheUpdateTask use it, with intent fallbacks when it is missing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean autoPlayPending;
    /**
     * Auto-play requests. autoPlayTrack comes from the AutoPlayTrack intent extra and wins over
     * autoPlayPending, which plays track 0. Each is used once, by onServiceConnected or
     * refreshPlaylistView, whichever finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Blink phase: false means the next tick hides the time text.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Bound to the thread that creates the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    // Cache update task.
    private CacheUpdateTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener playlistTask;
    /**
     * Receives the playback service and reconciles playlists. A service with no list or an empty
     * one gets this activity's list. A service holding the same list makes the activity adopt the
     * service's instance, so both share one index and state. A service playing some other list is
     * left alone. Pending auto-play runs after that.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder exposes the service through serviceRef; the checks below allow for
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Redraws the controls from the service before any auto-play starts.
            refreshPlaybackUi();
            // A paused track of this list resumes its blinking time when the activity comes back.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and no resume are set together each time this activity hands a
                    // playlist to the service.
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's copy keeps the list's current index and playback
                    // state in step with playback, and the adapter is pointed at the same object.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track number from the starting intent plays first; otherwise a pending request
                // plays the first track. Both are cleared after use so a reconnect does not
                // replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Modes come from preferences, which may differ from those of the service's list.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the playback connection.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // selectFile runs before loadAndMerge, and the update task starts only after both have
            // run.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio534209_cache.dat");
            cacheTask = new CacheUpdateTask();
            // activity must be set before execute, because doInBackground reads every field
            // through it.
            cacheTask.activity = Audio534209.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            playlistTask = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        // Each tick flips the time text. titleBlinkVisible starts false, so the first tick hides
        // the text and the second shows it again. resetTitleBlink stops the blinking and forces
        // the text visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    // Progress timer.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            // One tick of the progress timer. It copies the service position to the bar and time
            // text, then schedules itself one second later only while the service is playing, so
            // it ends by itself on pause or stop. refreshPlaybackUi starts it. A position of -1
            // shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. With title Song, artist A and year 2001 but no album it
     * yields Song (A, 2001); with only an album it yields Song (Alb). A playable item adds a space
     * and its URI. Without a title the URI alone is used.
     */
    private String buildListeningText(AudioItem audioItem) {
        String link = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // Builds "title (artist, album, year)" from the parts that are present.
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // title is non-empty here, so a playable item always gets title, space, URI.
                link = audioItem.isPlayable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    link = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, link);
    }

    /**
     * Sets a track as a system sound once writing to storage is allowed. requestCode picks the
     * kind (1, 2 or 3, as in the context menu groups). trackIndex is the playlist position,
     * the item id onContextItemSelected passes. Both go into the pending fields
     * first, because a grant arrives later in onRequestPermissionsResult under the same request
     * code.
     */
    private void setAudioTypeWithPermission(int requestCode, int trackIndex) {
        // Stored first because the rationale dialog and the system permission prompt both finish
        // later, in callbacks that read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Without the storage grant, the code either explains first or asks directly. The system
        // answers in onRequestPermissionsResult under the same code, 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // Android reports true here when the user has already declined this permission once,
            // so the explanation comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String fileSaveCont = getString(R.string.file_save_permission_request);
                showConfirmDialog(fileSaveCont, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog routes both buttons to this listener, so which tells
                        // OK from Cancel.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // This runs after the dialog closes, so it reads the stored code
                            // rather than the parameter.
                            ActivityCompat.requestPermissions(Audio534209.this, new String[]{permission}, pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            String[] permissions = new String[]{permission};
            // No explanation is needed, so the system prompt appears at once.
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }
        // Storage is already granted, so the sound is set now. Kinds 1, 2 and 3 map to the
        // RingtoneManager types for ringtone, notification and alarm. Any other kind sets nothing
        // but still clears the pending fields.
        switch (requestCode) {
            case 1:
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to open the system screen that lets this app modify system settings. That
     * screen's result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, which continues
     * with the storage step using the stored pending fields. Declining here clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // A package URI opens the settings page for this app alone.
                    intent.setData(Uri.parse("package:com.Soldeno.LaguLetto"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Show track info dialog with metadata combined from item fields and server response.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        // The fetch is over once this runs, so the task and pending item are dropped before the UI
        // work is posted.
        infoTask = null;
        pendingItem = null;
        // Posting to the handler runs the dialog work on the UI thread, whichever thread delivers
        // the result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, then the info dialog opens.
                    removeDialog(DIALOG_WORK_IN_PROGRESS);
                    // A missing or empty result shows the item title alone with an empty stream
                    // status text, which onPrepareDialog hides.
                    if (result == null || result == PlaylistResult.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        // With title Song and stream title Live, the dialog title becomes Song, a
                        // blank line, then Live, joined with the platform line separator. An empty
                        // stream title leaves Song alone.
                        trackTitle = result.getStreamTitle().length() > 0 ? new StringBuilder().append(item.title).append(newLine).append(newLine).append(result.getStreamTitle()).toString() : item.title;
                        // Any non-zero online value counts as online. The status block lists
                        // state, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        int statusRes = result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(statusRes)).append(newLine).append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackShoutcast = sb.toString();
                    }
                    // Artist, album and year are cleared so values from a previous item never
                    // show.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a restored one keeps
                    // its saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO);
                    // A stream whose query failed is not queried again.
                    if (hasNewHtml(item.uri) && (result == null || result == PlaylistResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Both buttons call ok, with BUTTON_POSITIVE or BUTTON_NEGATIVE, so ok must check which.
     * Dismissing by back or an outside touch calls cancel instead, which is why callers clear
     * their pending state in two places.
     */
    private void showConfirmDialog(String cont, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(cont).setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, ok).setOnCancelListener(cancel).create().show();
    }

    /**
     * SEQUENTIAL draws the shuffle icon in tintColor, shown as off; SHUFFLE uses normalColor,
     * shown as on. The filter is applied once after the switch, while the default branch applies
     * its own and returns.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's. The service list is
     * shuffled on its own only when there is no local playlist or hasSameContent reports it differs, so a
     * shared list is not shuffled twice. A null or empty message suppresses the toast, as the
     * options menu does.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String arg) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist != null ? !audioServicePlaylist.hasSameContent(playlist) : true) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // The mode is stored by name under PLAYLIST_MODE, which getShuffleMode reads back with
        // valueOf. commit writes synchronously before the toast.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (arg != null) {
            int length = arg.length();
            if (length > 0) {
                showToast(arg);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the plain icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local playlist, then redraws the indicator.
     * It stores the mode name under REPEAT_MODE for getRepeatMode and toasts a non-empty message.
     * The service gets the mode through its own setter even when it plays another list.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String arg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (arg != null) {
            int length = arg.length();
            if (length > 0) {
                showToast(arg);
            }
        }
    }

    /**
     * When both buttons exist, exactly one shows. Pause shows only when playing is true and the
     * service plays this list, so a service busy with another list still shows play here. The
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * fileKey is the cache entry's file path, which the cache service maps to a path on disk. The
     * result is false without the service or with a null or empty key, so CacheUpdateTask treats
     * those cases as missing files.
     */
    private boolean isCachedFilePresent(String fileKey) {
        return audioCacheService != null && fileKey != null && fileKey.length() > 0 && new File(audioCacheService.getFilePath(fileKey)).exists();
    }

    /**
     * True for any non-null URL that differs from the last failed one; while lastBadHtml is null,
     * every non-null URL counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Static, so the runnables and receivers share one formatter.
     */
    static String formatTime(int ms) {
        return TimeFormatter.format(ms);
    }

    // Brings the service's current playlist state over to a freshly loaded playlist.
    private void updatePlaylistState(Playlist newPlaylist) {
        // Carries the service's position over to a freshly loaded list, then hands the list to the
        // service. If the service's list matches the one this activity showed, only the playback
        // state is copied. Otherwise the service's list must be the same playlist as the new one,
        // or the method returns without touching the service. The index is the service list's
        // index when that item is the one playing; otherwise the playing item is looked up in the
        // new list, first as an item and then by URI.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // Example: the service list is on index 4 but the service plays an item found
                    // at index 6 of the new list. The mismatch sends the search to the new list,
                    // and index 6 is used. With no playing item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1 from a failed lookup, leaves the new list's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even when the index was kept, so the list rows show the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null and empty text. The toast is made once with empty text and given new text on
     * each call.
     */
    private void showToast(String str) {
        if (str != null) {
            int len = str.length();
            if (len > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(str);
                    toast.show();
                }
            }
        }
    }

    /**
     * themeColor -1 reads the primary color of the toolbar theme; any other value is used as it
     * is. If the toolbar theme attribute resolves to 0, normalColor keeps its previous value.
     * tintColor starts equal to normalColor and is then replaced by the theme's toolbar color,
     * with normalColor as the fallback.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int tintResource = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (tintResource != 0) {
                normalColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tintResource));
            }
        } else {
            normalColor = themeColor;
        }
        tintColor = normalColor;
        int tintResourceB = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (tintResourceB != 0) {
            tintColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, tintResourceB), normalColor);
        }
        // normalColor paints the transport icons, the title and both time texts. tintColor paints
        // only the two mode indicators, matching the off state that updateShuffleIndicator and
        // updateRepeatIndicator draw.
        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(normalColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }
        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImg = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Hands the item at playlist position trackIndex to SetRingtoneService as sound type
     * soundType (1, 2 or 4). Checks run in this order: external storage mounted, a playlist, an
     * item at that position, not a live stream, and for type 1 a device with telephony. Each
     * failure shows a long toast and starts nothing. The outcome comes back as RINGTONE_SET or
     * ERROR broadcasts.
     */
    private void setSystemSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String liveMsg = getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType));
                        Toast.makeText(this, liveMsg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String extErr = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType));
        Toast.makeText(this, extErr, Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up lazily and cached. Unlike titleView and seekBar, onStop does not drop this view.
     */
    private void setTotalTimeText(String arg) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(arg);
        }
    }

    /**
     * Makes trackIndex the current index, hands the playlist to the service and asks it to play
     * that index. The item is taken from the adapter. Without an item or a connected service
     * nothing is sent, though the local index has already moved. titleView is dropped so the next
     * setTitleText looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected = adapter != null ? adapter.getItem(trackIndex) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            String playAction = audioService.getPlayAction();
            Intent play = new Intent(playAction, null, this, audioService.getClass());
            play.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", trackIndex);
            startService(play);
            titleView = null;
            // If the connection dropped while the service reference remains, the play intent also
            // serves as the bind intent to reconnect; otherwise the controls redraw now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(play, playbackConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * Maps a RingtoneManager type to its label string: alarm (4), ringtone (1) and notification
     * (2). Any other value throws IllegalArgumentException, so callers must pass one of these
     * three.
     */
    private String getTypeLabel(int soundType) {
        int labelRes;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * statusText is set even when the view cannot be found, so the text is still there for the
     * next save and lookup.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks Audio534209_PlaylistManager to rebuild the playlist from the four track resource arrays
     * and to save it to the JSON file afterwards. The builder's key, modes and id are published
     * through setCurrentPlaylist before the intent starts. The reply is PLAYLIST_EXPANDED or an
     * ERROR with ERROR_EXPANDING, and either one stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio534209_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio534209/playlist_975076_245788_534209";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio534209_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534209_track_files);
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534209_track_titles);
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534209_track_descriptions);
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534209_track_types);
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534209_playlist.json");
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter on the first call and swaps its playlist on later calls, scrolls to the
     * row saved by savePlaybackState, then runs any pending auto-play. Without a playlist or a
     * service, the auto-play flags stay set for onServiceConnected.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534209));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is the activity's own file, separate from the named file that getPrefs
        // returns.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as isReady, or isPaused on another
                // playlist. Example: paused on this list gives false || (true && false), so
                // nothing plays and the pause is kept.
                if (audioService.isReady() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing played, so a later refresh never replays it.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity file
     * that savePlaybackState writes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Soldeno.LaguLetto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name, with OFF as the default; valueOf throws IllegalArgumentException for
     * a name the enum lacks. The fallback chain of playlist, then service, then OFF is reached
     * only when no preference object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, defaulting to SEQUENTIAL from the preference, or else
     * following the chain playlist, service, SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaylistMode mode;
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.mode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is and the call reports -1, along with
     * the playlist's playback state name and current index, in the activity's own preferences. It
     * runs in onPause and before a refresh expands the list.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI reactions: true only while the service plays a playlist that isSameAs this
     * activity's. Otherwise the receivers drop broadcasts and the play button stays visible.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From Android 6 (API 23) the app needs the user's write-settings grant; earlier versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE reports none.
     * This result hides the ringtone entry and blocks setting a ringtone on such devices.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Starts the refresh animation now, or once the menu item exists.
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        // progressPending is true only while the menu item is still missing, so
        // onCreateOptionsMenu can start the animation later.
        progressPending = pending;
    }

    /**
     * Used when playback stops; it also looks up the bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears progressPending, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the controls from the service, looking up the bar on every call. When the service
     * plays this list, a seekable track sets the max, position and times, and while playing it
     * starts the one-second tick; a non-seekable track keeps the bar at 0. Otherwise everything
     * resets to 0:00, the no_track title and the play button, blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isSeekable()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only a missing view, an empty text or the
                    // no_track placeholder, so a title set earlier by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingTitle());
                    }
                    int position = audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act. They seek the service only while it plays this list, but
                // the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            resetTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through setCurrentPlaylist and asks the manager service to
     * write it to the JSON file. The reply is PLAYLIST_SAVED, or ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.SAVE", null, this,
                Audio534209_PlaylistManager.class);
        intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534209_playlist.json");
        Audio534209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinking only once the time view is known, and leaves the view visible so a stop never
     * leaves it hidden.
     */
    void resetTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The track info views are filled from the track fields when the dialog is built, so the one
     * built for earlier fields is dropped and the next showDialog builds them anew.
     */
    void updateTrackInfoViews() {
        removeDialog(DIALOG_AUDIO_TRACK_INFO);
    }

    /**
     * Reads both modes back from preferences, with the fallbacks of getShuffleMode and
     * getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void playItemAt(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION (-1) for a row that is no longer
        // bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    @Override
    public final void createItemContextMenu(ContextMenu menu, int position) {
        // The group id says what an entry does and the item id carries the playlist position;
        // onContextItemSelected decodes both. An out-of-range position gets no entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) needs a real item to fetch for.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, while notification, alarm and share need
            // only their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 as onContextItemSelected handles them: downloads for remote files, and
            // pause, stop and rewind for the track the service plays from this list.
            boolean remote = item != null && item.isRemote() && !item.source.isLive();
            // current means the service plays this list and the position passes isPlayable; it
            // gates pause and stop.
            boolean current = isPlayingPlaylist() && playlist.isPlayable(position);
            if (remote) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
            }
            // Play is always offered. Group 15 is not added here, but onContextItemSelected
            // handles it as play too.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind also shows when both services are connected, because it can then reset the
            // saved progress of a track that is not playing.
            if (current || audioService != null && audioCacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (remote) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534209_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Answered by the shared static checker for the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeCheck.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here. If the grant now holds and a request is
     * pending, the flow continues with the storage permission step; if the grant is still missing,
     * the pending fields clear. The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioTypeWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport and mode buttons. With a service, play hands this playlist to the service and
     * plays its current index, taking over whatever the service played. Pause and stop go to the
     * service whatever it plays. Prev and next move the service only when it plays this list, and
     * otherwise just move the local selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                return;
            }
            if (id == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            }
            if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    String prevAction = audioService.getPrevAction();
                    Intent intent = new Intent(prevAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this list: only the local selection moves and the rows redraw,
                    // and no sound starts.
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL becomes
                // SEQUENTIAL.
                Playlist.PlaylistMode currentMode = getShuffleMode();
                int resId;
                if (currentMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    currentMode = Playlist.PlaylistMode.SHUFFLE;
                    resId = R.string.audio_shuffle_is_on;
                    String shuffleOn = getString(resId);
                    setShuffleMode(currentMode, shuffleOn);
                } else {
                    currentMode = Playlist.PlaylistMode.SEQUENTIAL;
                    resId = R.string.audio_shuffle_is_off;
                    String shuffleOff = getString(resId);
                    setShuffleMode(currentMode, shuffleOff);
                }
                return;
            }
            if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode rMode = getRepeatMode();
                switch (rMode) {
                    case OFF:
                        rMode = Playlist.RepeatMode.ONE_TRACK;
                        String repSingle = getString(R.string.repeating_current_song);
                        setRepeatMode(rMode, repSingle);
                        break;
                    case ONE_TRACK:
                        rMode = Playlist.RepeatMode.ALL_TRACKS;
                        String repAll = getString(R.string.repeating_all_songs);
                        setRepeatMode(rMode, repAll);
                        break;
                    case ALL_TRACKS:
                        rMode = Playlist.RepeatMode.OFF;
                        String repOff = getString(R.string.repeat_is_off);
                        setRepeatMode(rMode, repOff);
                        break;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are the playlist positions set by createItemContextMenu. An id of -1 carries no
        // position and goes to the base class.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and opens the progress dialog; onPrepareDialog then
        // starts the fetch for pendingItem.
        if (groupId == 6) {
            // Track info.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(DIALOG_WORK_IN_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries go straight to the storage permission step when write-settings is
            // allowed, and ask for write-settings first otherwise. Both paths carry the kind (1 to
            // 3) and the position.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // itemId is the track's playlist position.
                        setAudioTypeWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioTypeWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Share builds a text/plain send intent from the item's listening text; a missing
            // playlist or item shows a toast instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildListeningText(trackItem);
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor)) : text;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and play, only for remote items that are not live. The play intent names
            // the track index, playlist id, manager action prefix and title, and carries a
            // PendingIntent that loads the playlist file.
            case 11: {
                // Download the track and play it once cached.
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isRemote() && !cacheItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Android matches PendingIntents without comparing extras, so a shared
                        // code would let a later download reuse an earlier intent's extras.
                        int requestCode = RequestCodes.next();
                        Playlist fetchPlaylist = playlist;
                        String trackTitle = cacheItem.title;
                        Intent playIntent = new Intent("com.Soldeno.LaguLetto.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                        if (fetchPlaylist != null) {
                            playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_ID", fetchPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_MANAGER_PREFIX", Audio534209_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.Soldeno.LaguLetto.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio534209_PlaylistManager.createLoadIntent(this, "Audio534209_playlist.json");
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent is reported as a failure to start the audio
                        // service, and no download starts.
                        if (autoPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The wrapped play intent goes to the cache service with auto-play on.
                        // Without a bound service, the same request is sent as a DOWNLOAD intent
                        // with AUTOPLAY and AUTOPLAY_INTENT extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(cacheItem.uri, false, true, autoPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", cacheItem.uri);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download only.
                if (playlist != null) {
                    // Download only. The bound service is called directly; otherwise a DOWNLOAD
                    // intent with AUTOPLAY false starts the cache service.
                    AudioItem downloadItem = playlist.getItem(itemId);
                    if (downloadItem != null && downloadItem.isRemote() && !downloadItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", downloadItem.uri);
                        downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            }
            // Both play groups play the position through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                break;
            case 16:
                // Pause and stop act only when the service plays this list and the position is
                // selectable. startIndex and resume are reset first.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Reset the saved position of the track.
                if (audioService != null && playlist != null) {
                    // If the service plays this position, it seeks to 0 and the cached progress
                    // also resets. Otherwise only the cached progress resets, which needs the
                    // cache service. The rows redraw only when something changed.
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or else by a DELETE
            // intent to the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", deleteItem.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534209_activity_title);
        // The stub is replaced by the music_controls layout. With setInflatedId(View.NO_ID), the
        // inflated root keeps the id given in its own layout instead of taking one from the stub.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            View inflated = placeholder.inflate();
            if (inflated == null) {
                placeholder.setVisibility(View.GONE);
            }
        }
        // Every control routes its clicks to onClick, which switches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = ColorUtils.getAccentColor(this);
        }
        boolean restoringTrackInfo = false;
        // Restores the info dialog state, the title and the refresh flags. A parcelled pendingItem
        // means a fetch was running, and that changes the playlist age limit used below.
        if (savedInstanceState != null) {
            String key = STATE_SHOWING_TRACK_INFO;
            boolean boolResult = savedInstanceState.getBoolean(key);
            showingTrackInfo = boolResult;
            key = STATE_LAST_BAD7_HTML;
            String htmlStr = savedInstanceState.getString(key);
            lastBadHtml = htmlStr;
            key = STATE_GETTING_TRACK_INFO;
            AudioItem parcelled = savedInstanceState.getParcelable(key);
            pendingItem = parcelled;
            if (parcelled != null) {
                restoringTrackInfo = true;
            }
            key = STATE_TRACK_INFO_TITLE;
            String titleStr = savedInstanceState.getString(key);
            trackTitle = titleStr;
            key = STATE_TRACK_INFO_ALBUM;
            String album = savedInstanceState.getString(key);
            trackAlbum = album;
            key = STATE_TRACK_INFO_ARTIST;
            String artist = savedInstanceState.getString(key);
            trackArtist = artist;
            key = STATE_TRACK_INFO_YEAR;
            String year = savedInstanceState.getString(key);
            trackYear = year;
            key = STATE_TRACK_INFO_SHOUTCAST;
            String shoutcast = savedInstanceState.getString(key);
            trackShoutcast = shoutcast;
            key = STATE_TRACK_INFO_DESCRIPTION;
            String description = savedInstanceState.getString(key);
            trackDescription = description;
            key = STATE_TRACK_INFO_SCROLL_Y;
            int scrollY = savedInstanceState.getInt(key, 0);
            trackInfoScrollY = scrollY;
            key = STATE_STATUS_TEXT;
            String statusStr = savedInstanceState.getString(key);
            statusText = statusStr;
            // Shown now, so the title survives recreation until the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            key = STATE_START_PROGRESS_WHEN_ACTION_READY;
            boolean startProgress = savedInstanceState.getBoolean(key);
            progressPending = startProgress;
            key = STATE_NEED_REFRESH_EXPANDABLE_ACTION;
            boolean needRefresh = savedInstanceState.getBoolean(key);
            refreshNeeded = needRefresh;
            key = STATE_PLAYLIST_IS_EXPANDABLE;
            boolean isExpandable = savedInstanceState.getBoolean(key);
            playlistExpandable = isExpandable;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent. Otherwise it is a track position, played once a
            // playlist and the service are both present.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // The manager is already working on this playlist, so no new load starts, and its result
        // reaches PlaylistManagerReceiver once onStart registers it. Only a fresh start recomputes
        // whether the list is expandable.
        if (Audio534209_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Audio534209_track_types, R.array.Audio534209_track_files);
                refreshNeeded = expandable;
                playlistExpandable = expandable;
            }
            // An expansion in progress shows the refresh animation, which is deferred until the
            // menu exists.
            if (Audio534209_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable lists are loaded by the manager service from the saved JSON file, which
            // replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Plain lists are built right
            // here from the four resource arrays.
            boolean expandable = Playlist.isExpandable(this, R.array.Audio534209_track_types, R.array.Audio534209_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                refreshNeeded = true;
                // A fresh start accepts a saved playlist up to one day old.
                boolean noTrackInfo = false;
                // Example: a fresh start with no info dialog and no pending fetch passes
                // DAY_IN_MILLIS, which is 86,400,000 ms.
                if (!showingTrackInfo) {
                    if (!restoringTrackInfo) {
                        noTrackInfo = true;
                    }
                }
                // With track info open or pending, the age limit passed is 0.
                long maxAge = 0;
                if (noTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                Intent managerIntent = new Intent("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.LOAD", null, this, Audio534209_PlaylistManager.class);
                managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534209_playlist.json");
                managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(managerIntent);
            } else {
                // Uses the same key and playlistId as expandPlaylist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio534209/playlist_975076_245788_534209";
                Playlist.PlaylistBuilder configured = builder.withTracks(this, R.array.Audio534209_track_files,
                        R.array.Audio534209_track_titles, R.array.Audio534209_track_descriptions,
                        R.array.Audio534209_track_types);
                configured.source = Playlist.Source.AUTOMATIC;
                configured.mode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.playlistId = getClass().getName();
                playlist = configured.build();
                refreshPlaylistView();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds();
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Initial colors come from the theme; onToolbarSwatchReady may repaint them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is built once per id until removeDialog, then refilled by
        // onPrepareDialog on every show.
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                View trackInfo = inflater.inflate(R.layout.audio_track_info, null);
                // Kept so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = trackInfo;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog.Builder titled = builder.setTitle(R.string.track_info_dialog_title);
                AlertDialog.Builder viewSet = titled.setView(trackInfoView);
                // OK and cancel both end the showing state, so a later recreation does not refill
                // the dialog.
                AlertDialog.Builder posButton = viewSet.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog.Builder cancelListener = posButton.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return cancelListener.create();
            }
            case DIALOG_WORK_IN_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the fetch only while a task is running, and it removes the
                // dialog so the next showDialog builds a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WORK_IN_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is pinned to the action bar with its icon, or removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a pending animation starts now
        // that the item exists.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAds();
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled and references are dropped; unbinding already happened in
        // onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            // Always handled, with a no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are saved before the list is rebuilt.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // Repeat entries count as handled only when there is a playlist; without one, the base
            // class gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                // For a seekable service, the text is the now-playing title, unless it is empty or
                // no_track, followed by the current item's URI when that item is playable.
                // Example: title Song and URI u give the listening_to text for Song, a space, then
                // u. Otherwise the local current item's text is used.
                if (audioService != null && audioService.isSeekable()) {
                    String title = audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isPlayable()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }
                String shareText = msg.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getColorName(this, themeColor)) : msg;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // Also passed on to the superclass.
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Like shuffle off, this is left unhandled here, so the base class also sees it.
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            // Stop always counts as handled, even without a service.
            case R.id.stop:
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent stopIntent = new Intent(action, null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items go to the base class, and its answer becomes the result.
        boolean result = handled;
        if (!result) {
            boolean parentResult = super.onOptionsItemSelected(item);
            if (parentResult) {
                result = true;
            }
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Saving on pause keeps the list position and current track even if the process is then
        // ended.
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track fields and hides each section whose text is null or
        // empty. The title falls back to track_has_no_title. Nothing is filled unless
        // showingTrackInfo holds.
        if (id == DIALOG_AUDIO_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text view, which are shown or
                // hidden together.
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutText != null) {
                        shoutText.setText(trackShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutHeading != null) {
                        shoutHeading.setVisibility(View.GONE);
                    }
                    if (shoutLine != null) {
                        shoutLine.setVisibility(View.GONE);
                    }
                    if (shoutText != null) {
                        shoutText.setVisibility(View.GONE);
                    }
                }
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.VISIBLE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.VISIBLE);
                    }
                    if (descText != null) {
                        descText.setText(trackDescription);
                        descText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable because the new text
                        // has not been laid out yet.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descHeading != null) {
                        descHeading.setVisibility(View.GONE);
                    }
                    if (descLine != null) {
                        descLine.setVisibility(View.GONE);
                    }
                    if (descText != null) {
                        descText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WORK_IN_PROGRESS) {
            // Starts the info fetch for pendingItem, choosing the method by the item's kind.
            // Android prepares a restored progress dialog again, so a fetch cut short by
            // recreation restarts from the item read back in onCreate.
            final AudioItem pending = pendingItem;
            if (pending != null) {
                // A live stream is queried only when its URL differs from lastBadHtml. Otherwise the
                // dialog opens with the empty result.
                if (pending.source.isLive()) {
                    if (hasNewHtml(pending.uri)) {
                        pendingItem = pending;
                        StreamInfoTask task = new StreamInfoTask(new Audio534209_StreamInfoListener(this, pending));
                        infoTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, PlaylistResult.empty());
                    return;
                }
                pendingItem = pending;
                InfoCallback listener = new Audio534209_TrackInfoCallback(this, pending);
                // Asset files are opened from the app's assets, under the playlist folder when one
                // is set. Example: folder music and uri a.mp3 give music/a.mp3, while a null or
                // empty folder gives a.mp3.
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String fileName = pending.uri;
                        String folder = playlist.folder;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio534209_TrackInfoWithoutMetadata(this, pending));
                        }
                        return;
                    }
                }
                // Anything that is neither live nor an asset is read from its URI by a metadata
                // fetch.
                MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                infoTask = fetchTask;
                fetchTask.execute(new String[]{pending.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so a posted runnable removes the
            // dialog after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_WORK_IN_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the current shuffle and repeat modes in their submenus each time the menu is
        // prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSub = shuffleItem.getSubMenu();
            if (shuffleSub != null) {
                int resId = getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSub.findItem(resId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSub = repeatItem.getSubMenu();
            if (repeatSub != null) {
                Playlist.RepeatMode repMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSub.findItem(resId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the kinds that setAudioTypeWithPermission requested. A grant sets the
        // sound for the stored position, and a denial does nothing. The pending fields are cleared
        // afterwards for any code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads refresh on return only for expandable lists.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is parcelled only while a fetch is pending, and onCreate treats its presence
        // as a fetch in progress.
        if (pendingItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog while it shows. Otherwise the key is left
        // out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
        bundle.putBoolean(STATE_NEED_REFRESH_EXPANDABLE_ACTION, refreshNeeded);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent unless already bound or binding; the connection completes
        // later in playbackConnection.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.Soldeno.LaguLetto.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start, and onStop unbinds it each time.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are created and registered once per start; onStop unregisters them and sets
        // them back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Soldeno.LaguLetto.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        // Draws the placeholder state until the service connects and calls this again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back on stop unless the manager is already saving.
        if (playlistExpandable && !Audio534209_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache task is cancelled, so it stops at its next loop check and skips its redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when bound or binding. Cached views are dropped below so the next start looks
        // them up again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch, so the controls keep their background, while textColor still
        // recolors them.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // A textColor of -1 makes applyThemeColors take its colors from the theme again.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager replies. A loaded or expanded list becomes the activity's playlist with the
     * stored modes applied, and the service takes it only if it had no list or held the same list
     * before the swap. A load that finds nothing starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // The service only takes the new playlist if it has none or the same one.
                boolean updateService = true;
                // Checked before playlist is replaced, so it compares the service's list with the
                // one this activity showed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Modes are read before the swap, so when no preference is returned the fallback
                // chain still sees the old playlist.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loaded = Audio534209_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.mode = mode;
                    updatePlaylistState(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written back to the JSON file at once.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // With no saved playlist loaded, the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.PlaylistMode mode = getShuffleMode();
                Playlist loaded = Audio534209_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.mode = mode;
                    updatePlaylistState(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();
                return;
            }
            if ("com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusStr = intent.getStringExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name. Only
                    // ERROR_EXPANDING has an effect here, which is to stop the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback broadcasts in the controls, but only while the service plays this
     * activity's playlist; anything else is dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateStr = intent.getStringExtra("com.Soldeno.LaguLetto.extra.STATE");
                // valueOf throws for a name the enum lacks and for a null extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows pause and a zeroed time, so the buttons react before
                    // any sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped blanks a real title but leaves the no_track placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing redraws everything, which also restarts the one-second tick.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so each one shows its item's state.
                RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
                if (rawAdapter != null) {
                    rawAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    // A missing extra means position 0.
                    int position = intent.getIntExtra("com.Soldeno.LaguLetto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                return;
            }
            if ("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.Soldeno.LaguLetto.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While playback is stopped with a real title on
                // screen, new text is blanked so the title stays clear.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            if ("com.Soldeno.LaguLetto.broadcast.ERROR".equals(intentAction)) {
                String errMsg = intent.getStringExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE");
                if (errMsg != null) {
                    setTitleText(errMsg);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached files
     * and the current playback state.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute, because every field is read through it.
         */
        Audio534209 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs off the main thread and reads the activity's playlist and services directly. It
            // returns Boolean true when any cache entry changed, so that onPostExecute redraws.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean autoCache = CachePolicy.isAutoCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Without a match, the current item is AudioItem.empty(); isCurrent is only
                    // used together with matches.
                    boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    // The loop checks isCancelled on every step, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameItem(currentItem);
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry is marked incomplete when auto-caching is
                                // off or its file is gone. An unpinned downloaded entry
                                // becomes completed if the file exists, and goes back to NONE if
                                // not.
                                if (ci.completed) {
                                    // Example: a completed entry with auto-cache on and its file
                                    // present stays unchanged. With auto-cache off, it is marked
                                    // incomplete and counted as a change.
                                    if (!(autoCache && activity.isCachedFilePresent(ci.filePath))) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        changed = true;
                                    }
                                } else if (ci.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not completed counts as a change
                                    // either way: it is marked completed when auto-cache is on and
                                    // the file exists, and reset to NONE otherwise.
                                    if (autoCache && activity.isCachedFilePresent(ci.filePath)) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status st = ci.status;
                                // Queued entries start downloading when auto-download is on
                                // and the item is downloadable and not live. PLAYING or STREAMING
                                // left on any item other than the current one is reset to STOPPED.
                                if (autoDownload && st == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((st == CacheItem.Status.PLAYING || st == CacheItem.Status.STREAMING)
                                        && (!matches || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item's entry then takes the service state: STREAMING or
                            // PLAYING while playing, PAUSED when paused. Any other service state
                            // leaves the entry as it is.
                            if (matches && isCurrent) {
                                CacheItem.Status playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.Status.STREAMING;
                                    } else {
                                        playState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service, only the completion checks run; queued and playing states
                    // are left alone.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasEntry(url)) {
                                CacheItem ci = activity.audioCacheService.getCacheItem(url);
                                if (ci.completed) {
                                    if (autoCache && activity.isCachedFilePresent(ci.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(url, false);
                                } else {
                                    if (ci.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.isCachedFilePresent(ci.filePath)) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean from doInBackground. A cancelled task or no change skips
            // the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
