/*
 * Shows one playlist of audio tracks in a RecyclerView above a row of player controls, and plays
 * them by sending intents to a bound AudioService while a bound AudioCacheService keeps download
 * state. onStart binds both services and registers three local broadcast receivers; onStop saves,
 * unbinds and unregisters them again, so service state reaches the screen only between those two
 * calls. The playlist is either built at once from resource arrays or, when it is expandable,
 * loaded, expanded and saved as JSON by a playlist manager service that reports back through
 * broadcasts. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's and the service's playlist. Row context menus set ringtone, notification or alarm
 * sounds after permission checks, share, download, rewind, or open a track info dialog filled by a
 * background task.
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
 * Serves as click listener for the control buttons and as the adapter's callback for row taps and
 * row context menus, so the row position from the adapter is the index used into the playlist
 * everywhere below.
 */
public class Audio534207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledByDefault = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Intent extras used when calling this activity
    private static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    // Saving the instance state
    private static final String SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_ID = "TrackInfoScrollY";
    private static final String TRACK_INFO_TITLE_ID = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_ID = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";
    /**
     * Bundle key for lastBadHtml, the uri of the last live stream whose info query came back
     * empty, so the skip survives recreation.
     */
    private static final String LAST_BAD_7_HTML_ID = "LastBad7Html";
    /**
     * Bundle key for pendingItem; finding it on restore means a track info lookup was running,
     * which sets the playlist load max age to zero in onCreate.
     */
    private static final String GETTING_TRACK_INFO_ID = "GettingTrackInfo";
    /**
     * Bundle key for startProgressWhenReady, so refresh progress that was waiting for the menu is
     * started by the recreated menu.
     */
    private static final String START_PROGRESS_WHEN_READY_ID = "StartProgressWhenActionReady";
    /**
     * Bundle key for needRefreshAction, which decides whether onCreateOptionsMenu keeps the
     * refresh item.
     */
    private static final String NEED_REFRESH_ACTION_ID = "NeedRefreshAction";
    /**
     * Bundle key for playlistExpandable; onCreate only recomputes it from resources when no load
     * is running or there is no saved state.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_ID = "PlaylistIsExpandable";
    /**
     * Bundle key for statusText, re-applied to the title view on recreation.
     */
    private static final String STATUS_TEXT_ID = "StatusText";

    // Permission request codes
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    /**
     * The three codes are stored in pendingRequestCode and picked apart both in
     * requestRingtonePermission and in onRequestPermissionsResult to choose ringtone, notification
     * or alarm.
     */
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Together with pendingTrackIndex this remembers which sound type and row a permission flow is
     * for; -1 means nothing is pending, and every outcome of the dialogs, the system settings
     * screen or the permission result resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Kept apart from the permission codes 1 to 3 so onActivityResult can recognise the return
     * from the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and prepares
     * them in onPrepareDialog each time they are shown.
     */
    static final int DIALOG_PROGRESS = 3;

    // Context menu groups created by this activity
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries its action in the group id and the row position in the item
     * id; the raw groups 11 to 19 used further down sit beside these named ones.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    // Setting ringtones
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Last text passed to setTrackTitle, kept even if the title view is missing; comparing it with
     * the no_track string decides whether a new title may replace it.
     */
    private String statusText;

    // Toast - keep only one so they don't wait in a queue
    private Toast toast = null;

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; every use checks it
     * for null.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared only in onStop, so onStart does not bind
     * twice and onStop still unbinds when the connection never arrived.
     */
    private boolean serviceBinding = false;

    /**
     * Runs when the player service is connected: records the service, refreshes the controls,
     * reconciles playlists and fires any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef, so audioService may be null
            // here; the checks below guard every use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar, times and title before any playlist reconciling, so the
            // controls reflect the service as found.
            updatePlayerUi();

            // The time display blinks while this playlist is paused
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Restores the blinking time display when the screen returns to a paused track of
                // this playlist.
                startBlinking();
            }

            // If the service holds a nonempty playlist that isSameAs this one, the activity adopts
            // the service's object so index and state shown are live; if the service holds
            // nothing, it receives this playlist; if it holds a different nonempty playlist, both
            // are left alone.
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // The service's copy holds the current playback status
                        playlist = servicePlaylist;

                        // The same pair, startIndex 0 and resume off, is set before the service is
                        // sent play, pause or stop requests from this screen.
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                }

                // An explicit track index from the launching intent wins over autoPlayPending;
                // both are cleared after use so a later reconnect in onStart does not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from the adopted playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays set so onStop still calls
            // unbindService.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    private CacheListener cacheRequest;

    /**
     * On connection the cache file is selected and the activity's own cache data loaded and merged
     * before a CacheSyncTask is started, so the task reads the merged entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio534207_cache.dat");
            // The task is kept in a field so onStop can cancel it; its activity field must be set
            // before execute because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio534207.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStart rebinds; cacheService itself keeps its last value.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int autoPlayTrackIndex = -1;

    /**
     * The playlist shown in the list; null until built or loaded, and replaced by the service's
     * copy or by the manager's current playlist at several points.
     */
    private Playlist playlist;

    private CacheSyncTask cacheTask;

    /**
     * These flags gate which context menu items are added and acted on; shareMenuEnabled decides
     * whether the toolbar keeps its share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private int toolbarColor;
    /**
     * -1 means not yet known; onCreate fills it from ColorUtils, and sharing uses its colour name
     * when no track text is available.
     */
    int accentColor = -1;
    /**
     * Icon tints used by applyThemeColors and the mode indicators: active for play, pause, skip
     * and times, inactive for shuffle and repeat when off.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshAction defers the progress while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while refresh progress is waiting for the menu to exist; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set whenever the playlist is expandable, so the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;

    /**
     * Track info dialog state: showingTrackInfo while the dialog is up, and the strings below are
     * what updateTrackInfoViews writes into it; all are saved across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the row whose info is requested and pendingTask the running lookup; both are
     * cleared when the info arrives, the progress dialog is cancelled, or the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Written inside a handler-posted runnable and read by isNewHtml; volatile makes the latest
     * write visible to any thread that reads it.
     */
    volatile String lastBadHtml;

    private boolean retainingInstance;

    /**
     * Records the display rotation found in onCreate.
     */
    private int lastRotation = -1;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Flipped by each blinkOnce call; false makes the next call hide the time and true makes it
     * show it.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that created the
     * activity, the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Alternates the current time between visible and invisible: with blinkState false the view
     * hides and the flag becomes true, so the next call shows it again.
     */
    private void blinkOnce() {
        if (currentTimeView != null) {
            if (this.blinkState) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.blinkState = !this.blinkState;
        }
    }

    /**
     * Started when playback of this playlist pauses and stopped by stopBlinking, which also forces
     * the time visible so it is not left hidden mid-blink.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            blinkOnce();
        }
    });

    /**
     * Polls the service once a second while it is playing; the chain stops by itself when playback
     * stops, the service is gone, or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 means unknown; the bar is given -1, which a SeekBar clamps to its
            // minimum of 0, and the time shows 0:00.
            final int pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // Rescheduling through the seek bar ties the next tick to that view; nothing further
            // is posted once the service is not playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text for an item: the title with optional details in parentheses, then the uri
     * for playable items, all wrapped in the listening_to string; with no title the uri alone is
     * used, and a null item gives an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with commas: title Song, artist A, year 1999 gives Song (A,
                // 1999); album B with year 2001 gives Song (B, 2001); year alone gives Song
                // (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is nonempty on this path, so a playable item becomes the title, a
                // space and its uri.
                text = item.isPlayable() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri stands in, and an empty uri leaves the text empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Every path returns through this format string, so the result carries its fixed wording
        // even when the inner text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound once system settings are writable: records the request and
     * row, obtains storage permission if needed, and runs setRingtoneFromTrack at once when it is
     * already granted.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Without the storage permission the request either goes through a rationale dialog or
        // straight to the system prompt; either way the result arrives in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks with pendingRequestCode, since its callback runs later;
            // any other button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio534207.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already granted: the request code picks the RingtoneManager type, then the
        // pending pair is cleared because no callback will arrive.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Used when the app may not write system settings: after confirmation it opens the system
     * screen for this package, and onActivityResult continues with requestRingtonePermission using
     * the saved code and row.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The result comes back under REQUEST_WRITE_SETTINGS.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.Soldeno.LaguLetto"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reuses one Toast so repeated messages replace each other instead of queueing; null or empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and only its text changes afterwards.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Tints the controls: -1 asks for the toolbar theme's primary colour, any other value is used
     * as the active colour; the inactive colour starts equal to it and becomes a toolbar colour
     * when a toolbar theme resolves.
     */
    private void applyThemeColors(int color) {
        // If no toolbar theme resolves, activeIconColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // Inactive defaults to the active colour so the mode icons still get a tint without a
        // toolbar theme.
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, themeId), activeIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks run in order, each ending with a long toast: storage mounted, playlist present, valid
     * row, not a live stream, and a phone radio for ringtones; then SetRingtoneService is started
     * with the item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int type) {
        // The check needs Environment.MEDIA_MOUNTED exactly; any other storage state stops here.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs a phone radio; notification and alarm sounds are still set
        // on devices without one.
        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service reports back with RINGTONE_SET or ERROR broadcasts, for which onStart
        // registers SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Looks the view up lazily and caches it; a missing view is tolerated and looked up again on
     * the next call.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects a row and starts it: the activity playlist's current index changes even without a
     * service, but playback is only requested when the adapter has an item there and a service is
     * known.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // Moving the index first lets the list show the selection even when nothing plays.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The service gets this playlist and a PLAY intent carrying the row index as TRACK_INDEX.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updatePlayerUi replace the title with the
            // service's now playing title.
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind; the UI update then happens
            // in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint, SHUFFLE keeps the current icon in
     * the active tint, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        int color;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveIconColor;
                break;
            case SHUFFLE:
                color = activeIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service's playlist, updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message if any.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's copy gets the mode too, because playback order comes from the service.
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            // The service's playlist is shuffled only when its content differs from the
            // activity's, so when it matches the activity's playlist already shuffled above it is
            // not shuffled again.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // Stored by enum name in the shared audio preferences so loadShuffleMode can read it back
        // with valueOf.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following loadShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; an unknown mode falls back to the inactive repeat icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        int color;
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveIconColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeIconColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                color = activeIconColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Pushes the repeat mode to the service and the activity playlist, redraws the icon, stores
     * the mode under REPEAT_MODE and shows the message if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Both indicators come from stored preferences, so they match what the options menu and the
     * toggle buttons read.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * A named preferences file, unlike getPreferences in savePlaybackState, which writes a file
     * private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.Soldeno.LaguLetto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when the key is missing; the playlist, then the service,
     * are consulted only when preferences are null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as loadRepeatMode for the shuffle mode, with SEQUENTIAL as default.
     */
    private Playlist.PlaylistMode loadShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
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
     * True only when the service's playlist isSameAs this activity's; most UI updates and all
     * received playback broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs an explicit user grant; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Treats a device with no TelephonyManager as having a phone, and only PHONE_TYPE_NONE as
     * having none.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * startProgressWhenReady is true only while the progress is waiting for the menu; it is also
     * saved in the instance state.
     */
    private void showRefreshAction() {
        // Expands the refresh item's action view when the menu exists; otherwise sets
        // startProgressWhenReady so onCreateOptionsMenu starts it.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet; show the progress once it is
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clearing the flag too keeps a recreated menu from restarting the progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Zeroes the seek bar and the current time; the bar is looked up if onStop had cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and makes the time visible; nothing happens until the time view has been
     * looked up.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resolves the name through the cache service's file path; false when the service is unbound
     * or the name is null or empty.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Redraws the controls from the service: looks up the seek bar afresh each time, since onStop
     * clears it, and shows an empty state when the service is not playing this playlist.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Another playlist playing, or no service, leaves the bar disabled at 0, both times at
        // 0:00, the no_track title, no blinking, and the list redrawn.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
        }
        // Only seekable media set the bar's range to the duration and show times; other media keep
        // the bar at 0.
        if (audioService.isSeekable()) {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the shown one only when no title view is cached or the
            // status is empty or no_track, so error text and blanks set by broadcasts survive.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingTitle());
            }
            int pos = audioService.getPosition();
            String time = "0:00";
            if (pos != -1) {
                seekBar.setProgress(pos);
                time = TimeFormatter.format(pos);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(time);
            pos = audioService.getDuration();
            time = "0:00";
            if (pos != -1) {
                time = TimeFormatter.format(pos);
            }
            setTotalTime(time);
            // Starts the once-a-second progressUpdater chain while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each call; user drags seek the service only while it plays
        // this playlist, but the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seek) {
            }
        });

        // Shows pause only while the service is playing, which updatePlayPauseButtons also limits
        // to this playlist.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * While this playlist plays, a PREV intent goes to the service; otherwise only the activity
     * playlist's selection moves back and the list is redrawn, without starting playback.
     */
    private void skipToPrevious() {
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.playPrevious();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Same as skipToPrevious in the other direction, advancing with reason MANUAL when the service
     * is not playing this playlist.
     */
    private void skipToNext() {
        if (isPlayingThisPlaylist()) {
            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(intent);
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service as intents, prev and
     * next skip, and the indicators cycle shuffle and repeat modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        // Play hands the service this playlist and asks to start at the playlist's current index
        // with PLAYER_TYPE 0, or index 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            skipToPrevious();
        } else if (id == R.id.next) {
            skipToNext();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between two states: SEQUENTIAL becomes SHUFFLE and anything else becomes
            // SEQUENTIAL.
            final Playlist.PlaylistMode mode = loadShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
            }
        }
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and current track to this
     * activity's private preferences; refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Save current position in the list view
        int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, so the
        // list position falls back to 0.
        if (idx == -1) {
            idx = 0;
        }

        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", idx);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row tap from the adapter; negative positions such as RecyclerView's -1 for no position are
     * ignored.
     */
    @Override
    public void playItemAt(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
    }

    /**
     * Builds a row's context menu with the row position as every item's id; nothing is added for
     * an invalid position.
     */
    @Override
    public void createItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item also needs a phone radio, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 are handled in onContextItemSelected: downloads for remote files, the
            // player controls for this playlist's current track. 14 and 15 both play, so only 14
            // is added.
            if (item != null && item.isRemote() && !item.source.isLive()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                if (cacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            // Here current means the service holds this playlist and the row is playable; it does
            // not compare the row with the playing track.
            final boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
            if (current) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // Rewind is offered for a current row, or for any row when both services are bound,
            // since it then clears the saved progress in the cache.
            if (current || audioService != null && cacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the row position; items with id -1 are
     * not this activity's and go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the row as pendingItem and shows the progress dialog; the lookup itself starts in
        // onPrepareDialog, which reads pendingItem.
        if (groupId == MENU_GROUP_TRACK_INFO) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // When system settings are not writable, the user goes through the settings
                    // screen first; both paths reach requestRingtonePermission with the same code
                    // and row.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, index);
                    }
                }
                return true;
            // Shares the row's now playing text as plain text, falling back to the accent colour's
            // name when the text is empty.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String playingText = buildNowPlayingText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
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
                return true;
            // Download and play: a PLAY intent is wrapped in a PendingIntent that the cache
            // service receives with the download request, carrying the playlist id, the manager's
            // action prefix and a PendingIntent that loads the saved playlist JSON.
            case 11: {
                // Download, then play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Fresh request codes keep separate PendingIntents apart, since
                        // PendingIntents with the same request code and an equal intent apart from
                        // extras are the same one.
                        final int requestCode = RequestCodes.next();

                        final String title = audioItem.title;

                        final Intent playIntent = new Intent("com.Soldeno.LaguLetto.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_ID", playlist.playlistId);
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_MANAGER_PREFIX", Audio534207_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.Soldeno.LaguLetto.extra.TITLE", title);
                        }
                        final Intent playlistManagerIntent = Audio534207_PlaylistManager.createLoadIntent(this, "Audio534207_playlist.json");
                        // A nested PendingIntent for the manager's load intent on the playlist
                        // JSON, sent inside the play intent's extras.
                        playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistManagerIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends the request with an error toast.
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent starts the service with the same uri and the play
                        // PendingIntent as AUTOPLAY_INTENT.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            final Intent downloadIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                return true;
            }
            // Download only: the bound service downloads directly, otherwise a DOWNLOAD intent
            // with AUTOPLAY false starts the service.
            case 12:
                // Download only
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the item does nothing.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(index);
                return true;
            // Re-checks the conditions used when the menu was built, since playback may have
            // changed while the menu was open.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Rewind: for a current row the service seeks to 0 and the cached progress is reset;
            // for any other row only the cached progress is reset, when the cache service is
            // bound.
            case 18:
                // Reset the saved position
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    // A playable row of the playlist the service holds is reset in the service as
                    // well as in the cache.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        modified = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        modified = true;
                    }

                    if (modified) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, through the bound service or a DELETE intent to it.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Order: controls inflated and hooked to this listener, list set up, saved state restored,
     * autoplay read from the intent, then the playlist built or requested, and finally volume
     * stream, ads, rotation and theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio534207_activity_title);

        // The controls live behind a ViewStub; with NO_ID the inflated view keeps the id from its
        // own layout file.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fetched when still -1, so a value already set is kept.
        if (accentColor == -1) {
            accentColor = ColorUtils.getAccentColor(this);
        }

        // Becomes true when a track info lookup was in flight at recreation, which disables reuse
        // of the saved playlist file below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_ID);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_ID);

            // The pending row is restored as a parcelable; onPrepareDialog will start its lookup
            // again when the progress dialog is shown.
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_ID);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_ID);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_ID);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_ID);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_ID);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_ID);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_ID);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_ID, 0);

            // The saved title is put back at once so the controls do not show a blank until the
            // service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT_ID);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_ID);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_ID);

            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_ID);
        }

        // AUTO_PLAY_TRACK_EXTRA holds a row to play once the service connects; -1 when absent.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
        }
        autoPlayPending = false;

        // If the playlist manager is not already loading, an expandable playlist is requested from
        // it and a plain one is built here from resource arrays; otherwise a load is running and
        // its broadcast will deliver the playlist.
        if (!Audio534207_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534207_track_types, R.array.Audio534207_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A saved playlist up to a day old is reused, unless track info is being shown
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;

                // The LOAD request names the JSON file and a maximum age: DAY_IN_MILLIS,
                // 86,400,000 ms, normally, or 0 when track info is involved; the answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to playlistReceiver.
                final Intent managerIntent = new Intent("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.LOAD", null, this, Audio534207_PlaylistManager.class);
                managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534207_playlist.json");
                managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(managerIntent);
            } else {
                // A non-expandable playlist is built from the file, title, description and type
                // arrays with the stored modes and this class's name as playlist id, then shown at
                // once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same key that loadPlaylistFromResources gives its builder.
                builder.key = "Audio534207/playlist_975076_245788_534207";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withTracks(this, R.array.Audio534207_track_files,
                        R.array.Audio534207_track_titles,
                        R.array.Audio534207_track_descriptions,
                        R.array.Audio534207_track_types);
                resourceBuilder.source = Playlist.Source.AUTOMATIC;
                resourceBuilder.mode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a load already running, expandability is only recomputed on a fresh start;
            // recreated state already holds both flags.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio534207_track_types, R.array.Audio534207_track_files);
            }

            // A running expansion shows the refresh progress, deferred until the menu exists.
            if (Audio534207_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load here and again from onDelayedAdLoad.
        AdHelper.loadAds();

        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means derive colours from the toolbar theme; onToolbarSwatchReady calls this again
        // once a swatch colour is known.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAds();
    }

    /**
     * Cancels the running info lookup and drops the service reference, so later callbacks and
     * posted work find nothing pending and no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // The service stays bound until onStop; only this reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves list position and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio534207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog and refresh state; the dialog's scroll offset is read live, and
     * only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_ID, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML_ID, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_ID, showingTrackInfo);
        // Without a showing dialog no offset is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_ID, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_ID, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_ID, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_ID, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_ID, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_ID, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_ID, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_ID, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_ID, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_ID, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT_ID, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Share is shown as a toolbar icon or removed; refresh is kept only when needRefreshAction,
     * and progress deferred by showRefreshAction starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // A removed share item also means onOptionsItemSelected never sees the share id.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is reset either way, so showRefreshAction and hideRefreshAction never
        // act on an item from an older menu.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload gets the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and overflow items; items left unhandled here go to the superclass and its
     * result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        // Shows a no_current_track toast and nothing else.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Saves the list position first, since rebuilding the playlist reloads the list.
            savePlaybackState();

            loadPlaylistFromResources();

            handled = true;
        } else if (id == R.id.share) {
            // Share text: with seekable media the listening_to title unless it is no_track, then
            // the current playable item's uri after a space; otherwise the now playing text of the
            // playlist's current row.
            String playingText = "";
            if (audioService != null && audioService.isSeekable()) {
                String title = audioService.getNowPlayingTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isPlayable()) {
                    if (playingText.length() > 0) {
                        playingText += " ";
                    }
                    playingText += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            // When nothing gave text, the accent colour's name is shared inside listening_to.
            if (playingText.length() == 0) {
                playingText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
            startActivity(shareIntent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items apply the mode without a toast and leave handled false, so the item
            // also goes to the superclass and its result is returned.
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        // Superclass handling decides the return for everything not marked handled above.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Called before each showing of a managed dialog: the track info dialog is refilled from the
     * fields, and the progress dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                updateTrackInfoViews();
                break;
            // Live streams get stream info, assets are read through a file descriptor, and other
            // items get a metadata fetch; each task reports back through a callback built with
            // this activity and the item.
            case DIALOG_PROGRESS:
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live stream equal to lastBadHtml is not queried again; its info is shown
                    // at once with an empty result.
                    if (audioItem.source.isLive()) {
                        if (!isNewHtml(audioItem.uri)) {
                            showTrackInfo(audioItem, PlaylistResult.empty());
                            break;
                        }

                        pendingItem = audioItem;
                        // The stream task's listener receives the result for this item; the task
                        // is kept in pendingTask so cancelling the dialog or onDestroy can stop
                        // it.
                        StreamInfoTask.PlaylistListener streamCallback = new Audio534207_StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        pendingItem = audioItem;
                        InfoCallback metaCallback = new Audio534207_TrackInfoCallback(this, audioItem);

                        // Assets are opened relative to the playlist folder: folder music and uri
                        // a.mp3 open music/a.mp3, and a null or empty folder opens a.mp3.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metaCallback);
                            pendingTask = assetTask;
                            try {
                                String assetName = audioItem.uri;
                                final String folderName = playlist.folder;
                                String path = folderName != null && !"".equals(folderName) ? folderName + "/" + assetName : assetName;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the pending state is dropped and
                                // info without metadata is shown through the handler.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio534207_TrackInfoWithoutMetadata(this, audioItem));
                                }
                            }
                        } else {
                            // Any other item is fetched by uri.
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metaCallback);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item a failure is posted instead of a lookup.
                    if (handler != null) {
                        handler.post(new Audio534207_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Sets the dialog fields from an item and a stream result; artist, album and year are always
     * cleared, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, PlaylistResult result) {
        String shoutcast;
        // A real result appends the stream title after a blank line, so item title Radio with
        // stream title News reads Radio, an empty line, then News; the status text lists online
        // state, current and unique listeners, peak, maximum and bitrate on separate lines.
        if (result != null && result != PlaylistResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // These stay empty on this path, so their sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Fills the track info view from the trackInfo fields while the track info is showing.
     */
    void updateTrackInfoViews() {
        // Each section's heading, divider and text are shown only when its value is nonempty and
        // hidden with GONE otherwise; an empty title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                } if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    // Restore the previous scroll position of the info
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the scroll view has laid out its new text before
                        // restoring trackInfoScrollY.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                } if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Called when a lookup finishes: pending state is cleared at once, and all dialog work is
     * posted to the handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Order matters: the progress dialog is removed, fields filled and scroll reset before
            // showingTrackInfo is set and the info dialog shown, so its onPrepareDialog fills it
            // with the new values.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // A stream whose query failed is not queried again.
                    if (isNewHtml(item.uri) && (result == null || result == PlaylistResult.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * False for null and for the uri stored as lastBadHtml; any other uri counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the progress dialog
     * is removed after each lookup, so the next request builds a fresh one and starts a new task
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so updateTrackInfoViews and onSaveInstanceState can reach
                // the dialog's views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the progress dialog cancels the running lookup and removes the dialog;
            // without a task it stays cached.
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Checks the radio items that match the stored modes each time the menu opens; any mode other
     * than SEQUENTIAL counts as shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeSubMenu = modeItem.getSubMenu();
            if (modeSubMenu != null) {
                final Playlist.PlaylistMode mode = loadShuffleMode();
                boolean shuffle = mode != Playlist.PlaylistMode.SEQUENTIAL;
                int id = shuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem modeItem2 = modeSubMenu.findItem(id);
                if (modeItem2 != null) {
                   modeItem2.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // Starts from repeat off, so OFF and any other mode check the off item.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem2 = repeatSubMenu.findItem(id);
                if (repeatItem2 != null) {
                    repeatItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the stored sound request for pendingTrackIndex when the first result is a grant; an
     * empty result array, as when the prompt is dismissed, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending pair is cleared whatever the outcome, including requests passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    /**
     * User accepted or denied writing system settings
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The settings screen's result code is not used; writability is checked again and
                // the saved request continues only with both code and row set.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Colours the controls row with the toolbar's primary colour when one is given, -1 meaning
     * none, then retints the icons with the accent colour.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Binds both services unless already bound or binding, registers the three receivers once
     * each, and redraws the controls, which show the empty state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read into streamType on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind when onStart runs again before onStop, or while
        // playTrackAt is binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 creates the service if needed through
            // BIND_AUTO_CREATE.
            final Intent intent = new Intent("com.Soldeno.LaguLetto.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection's callback starts a new CacheSyncTask on every bind.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers use the local broadcast manager, so they only get broadcasts sent within
        // this app, and only between onStart and onStop.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Soldeno.LaguLetto.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Soldeno.LaguLetto.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Soldeno.LaguLetto.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Drawn before any connection, so the controls first show the no-track state.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // No new save starts while the manager is still saving.
        if (playlistExpandable && !Audio534207_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Cancelled here because the cache binding ends just below and the task reads through the
        // cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service while in the background
        if (serviceBound || serviceBinding) {
            // Both flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // The cached title view and seek bar are dropped, which also ends the progressUpdater
        // chain on its next tick.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears the deferred flag.
        hideRefreshAction();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty override, so leaving via the home key runs no extra code here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Mirrors player broadcasts onto the controls, but only while the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other playlists return before any action check.
            final String action = intent.getAction();

            // Only broadcasts about this activity's playlist are of interest
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr = intent.getStringExtra("com.Soldeno.LaguLetto.extra.STATE");
                // valueOf needs a PlaybackState constant name in the STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Preparing shows the service's title, the pause button, and the time and bar
                    // reset to 0 without blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and buttons; a real title is blanked, while the
                    // no_track text is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full redraw so duration, position and the progress polling
                    // restart.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused makes the time display blink. Preparing, Playing and Stopped all stop
                    // it through stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so rows show the new playback state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast's SEEK_POSITION extra, 0 when absent, and
                // is also shown as time text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.Soldeno.LaguLetto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now playing text shows no_track; text arriving while stopped and a real
                // title is showing blanks the title instead of showing it.
                String text = intent.getStringExtra("com.Soldeno.LaguLetto.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.Soldeno.LaguLetto.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it was.
                final String errorMessage = intent.getStringExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the activity's, a
     * failed load triggers a rebuild from resources, and an expansion error hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The loaded playlist is adopted, given the stored modes, synced with the service,
            // shown, saved to the JSON file, and given to the service if the service was using the
            // old one.
            if ("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps its own playlist unless it was using this one
                boolean serviceHasSourcePlaylist = true;
                // Worked out before the playlist is replaced: true only when the service exists
                // and holds either no playlist or one that isSameAs the old playlist, so a null
                // service never reaches setPlaylist below.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasSourcePlaylist = false;
                }
                // Modes are read first so the manager's playlist takes the stored choices rather
                // than its own.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist current = Audio534207_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    // The field already holds the new playlist, so the sync compares the service's
                    // playlist against it.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // Writes the adopted playlist back through the manager's SAVE action.
                    savePlaylistToFile();

                    // Only a service that was playing this playlist, or nothing, receives the new
                    // one.
                    if (serviceHasSourcePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds from the resource arrays and asks the manager to expand
                // and save it.
                loadPlaylistFromResources();
            } else if ("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a completed load without the file save, after which the refresh
                // progress is hidden.
                boolean serviceHasSourcePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasSourcePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlaylistMode shuffleMode = loadShuffleMode();
                Playlist current = Audio534207_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceHasSourcePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no current playlist, so the progress never stays
                // up after an expansion.
                hideRefreshAction();
            } else if ("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it hides the refresh progress; save and load
                // errors are ignored.
                final String statusName = intent.getStringExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a PlaylistStatus constant name in the STATUS extra.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position: when the service
     * holds an equivalent playlist, its current track is located in the new one and its playback
     * state copied over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // ensureLoaded runs right before matches on every call; keep the two calls
                // together.
                Playlist.ensureLoaded();
                // A service playlist that matches needs no index search; one that neither matches
                // nor isSameAs the new playlist is left untouched, and the method returns before
                // setPlaylist.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int curIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index still points at its current item, that index is
                    // reused; otherwise the current item is searched in the new playlist by item,
                    // then by uri, and -1 means not found.
                    if (curIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(curIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            curIndex = newPlaylist.indexOf(item);
                            if (curIndex == -1) {
                                curIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            curIndex = -1;
                        }
                    }
                    // An index not found or out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(curIndex)) {
                        newPlaylist.setCurrentIndex(curIndex);
                    }
                }
                // The playback state is copied so rows of the new playlist show the service's real
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists and the method did not return early, including
            // when the service held no playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist in the list, creating the adapter with this activity as its listeners the
     * first time and swapping its playlist afterwards, then restores the scroll and runs any
     * pending autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The same adapter object stays for the activity's life, so later calls only replace its
        // playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by savePlaybackState, 0 when none was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only with a playlist and a service; otherwise the request waits for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is ready, or paused on a different playlist, so a
                // paused track of this playlist is not restarted.
                if (audioService.isReady() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // The requested index is cleared even when nothing played, so autoplay is tried
                // once.
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending autoplay the method ends here, leaving autoPlayPending
                // unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isReady() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing and the service holds
     * this playlist.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlayingThisPlaylist();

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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Rebuilds the playlist from the resource arrays and asks the playlist manager to expand and save it
    private void loadPlaylistFromResources() {
        // The EXPAND request is built on the application context so it does not hold this
        // activity.
        final Intent expandIntent = new Intent("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534207_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio534207/playlist_975076_245788_534207";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.mode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.playlistId = getClass().getName();
        // The manager's current playlist is built without tracks but with the key, stored modes
        // and this class's name; the manager fills it from the four resource arrays named in the
        // extras.
        Audio534207_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534207_track_files);
        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534207_track_titles);
        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534207_track_descriptions);
        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534207_track_types);
        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534207_playlist.json");
        // The manager saves the expanded playlist to the JSON file itself and then broadcasts
        // PLAYLIST_EXPANDED to playlistReceiver.
        expandIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Saves through the manager, which writes its current playlist to the JSON file.
     */
    private void savePlaylistToFile() {
        final Intent saveIntent = new Intent("com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.SAVE", null, this, Audio534207_PlaylistManager.class);
        saveIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534207_playlist.json");
        // Set before starting the service, since the SAVE action carries only the file name.
        Audio534207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; every read in doInBackground goes through this reference.
         */
        Audio534207 activity;

        /**
         * Runs on a background thread and returns a Boolean telling whether any cache entry
         * changed, which onPostExecute uses to decide on a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean somethingChanged = false;
            if (playlist != null && activity.cacheService != null) {
                // With auto caching off, every completed or downloaded entry is marked not
                // completed or reset to NONE, even if its file exists.
                final boolean autoCache = CachePolicy.isAutoCacheEnabled();
                final boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                // With the player known, entries are also checked against live playback; without
                // it only completion is reconciled, in the loop below.
                if (activity.audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty() instead of the service's item.
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = playingThis ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = activity.playlist.getCount();
                    // The loop checks isCancelled on each step so onStop can end it part way.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            final boolean isCurrent = item.isSameItem(currentItem);

                            // Entries without a cache record are skipped here but can still get a
                            // playback status below.
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A completed entry whose file is gone, or with auto caching off,
                                // is marked not completed; a downloaded one becomes completed when
                                // its file exists and auto caching is on, otherwise NONE.
                                if (cacheItem.completed) {
                                    if (!(autoCache && activity.cacheFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setCompleted(url, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    somethingChanged = true;
                                }

                                final CacheItem.Status cacheState = cacheItem.status;
                                // Queued entries start downloading only with auto download on and
                                // only for remote, non-live items; entries marked PLAYING or
                                // STREAMING that are no longer current become STOPPED.
                                if (autoDownload && cacheState == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The current item takes its status from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; otherwise its entry is
                            // left as it is.
                            if (playingThis && isCurrent) {
                                CacheItem.Status playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.Status.STREAMING;
                                    } else {
                                        playbackState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused is skipped
                                    // with continue.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playbackState);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only completion is reconciled, with the same file
                    // and auto-cache rules as above.
                    int count = activity.playlist.getCount();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    if (autoCache && activity.cacheFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                somethingChanged = true;
                            }
                        }
                    }
                }
            }
            return somethingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list on the UI thread when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The Boolean from doInBackground is unboxed here.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
