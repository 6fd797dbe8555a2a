/*
 * Presents a track list with play, pause, seek, shuffle and repeat controls, and keeps them in
 * step with a bound AudioService and AudioCacheService. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so all service and
 * broadcast state lives between those two calls. The playlist is built in one of two ways:
 * directly from resource arrays, or through load and expand requests to
 * Audio534191_PlaylistManager. The manager answers with broadcasts that swap in a new Playlist and
 * hand it to the service through syncServicePlaylist. Shuffle and repeat modes persist in shared
 * preferences. Context menu actions travel as group ids, with the track position as the item id.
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
 * Acts as the adapter's item-click and context-menu listener, so taps on rows reach playItemAt and
 * long presses reach createItemContextMenu. A tap's chosen menu entry comes back through
 * onContextItemSelected. Fields such as audioService, playlist and the cached views are shared by
 * the receivers, service connections and lifecycle methods below, and are only valid between
 * onStart and onStop unless noted.
 */
public class Audio534191 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Synchronizes the cache states of the playlist items with the audio cache service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the cache service connection before execute(). doInBackground reaches the
         * playlist, both services and the list view only through this reference.
         */
        Audio534191 activity;

        @Override
        protected final void onCancelled() { }

        /**
         * Runs off the main thread and walks the playlist once. For each item that has a cache
         * entry, it checks the entry against the file on disk and the player state, writing
         * corrections back to the cache service. The loop stops early once the task is cancelled,
         * which onStop does. The returned flag tells onPostExecute whether any entry was touched.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With auto caching off, every hasFile test below is false. Each completed entry
                // is then marked not completed, and each DOWNLOADED entry is reset to NONE.
                boolean autoCache = CachePolicy.isAutoCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // True only when the service holds this same playlist. Otherwise currentItem
                    // is AudioItem.empty(), so sameAsCurrent compares against the empty item and
                    // the play-state block further down is skipped, because playing is false.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Whether this item is the one the service is on right now; it decides
                            // whether PLAYING or STREAMING marks are kept.
                            boolean sameAsCurrent = item.isSameItem(currentItem);
                            // Only items already known to the cache have their entries checked
                            // here. The play-state update after this block runs whether or not an
                            // entry exists.
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An entry counted as completed is demoted when no file path is
                                // recorded, the file is gone, or auto caching is off.
                                if (cacheItem.completed) {
                                    // Check if there's really a file in the cache
                                    boolean hasFile = autoCache && activity.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                             new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (!hasFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A DOWNLOADED entry that is not yet completed is always
                                    // changed. It is promoted to completed when its file exists,
                                    // otherwise reset to NONE, so every such entry triggers a list
                                    // redraw.
                                    boolean hasFile = autoCache && activity.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (hasFile)
                                        activity.audioCacheService.setCompleted(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                                // The status is read from the cacheItem fetched before the updates
                                // above.
                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start downloading only with auto download on, and
                                // only for remote items that are not live streams. Starting a
                                // download does not set changed.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive())
                                        activity.audioCacheService.download(item.uri);
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the
                                    // service's current item of this playlist is replaced with
                                    // STOPPED. For example, if the service moved from track 2 to
                                    // track 3, track 2's leftover PLAYING mark becomes STOPPED
                                    // here.
                                    if (!playing || !sameAsCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item takes STREAMING, PLAYING or PAUSED from the live
                            // service. When the service is neither playing nor paused, for
                            // instance stopped, the mark is left as it is.
                            if (playing && sameAsCurrent) {
                                // The cache item is currently playing or paused
                                if (activity.audioService.isPlaying()) {
                                    // The cache item is currently playing
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; no play-state marks
                    // are changed.
                    int count = activity.playlist.getCount();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.completed) {
                                    // Check if there's really a file in the cache
                                    boolean hasFile = autoCache && activity.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                             new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (!hasFile) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // Check if there's really a file in the cache
                                    boolean hasFile = autoCache && activity.audioCacheService != null &&
                                            (cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists());
                                    if (hasFile)
                                        activity.audioCacheService.setCompleted(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to a Boolean, which onPostExecute unboxes.
            return changed;
        }

        /**
         * Runs on the main thread and redraws the whole list once when anything changed. A
         * cancelled task skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for messages from the AudioService object. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every action is dropped unless this activity's playlist is the one the service currently
         * holds, so broadcasts about another screen's playlist never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If the playlist represented by this activity is not currently playing, ignore the broadcast.
            if (!isCurrentPlaylistPlaying())
                return;
            // The state name in the extra is mapped back to a PlaybackState with valueOf, so it
            // must spell one of its constants exactly.
            if ("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED".equals(action)) {
                // Player state has changed
                String newStateName = intent.getStringExtra("com.Soldeno.LaguLetto.extra.STATE");
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    // Playing rebuilds the full player UI (seek range, position, progress ticker,
                    // title) and shows the pause button.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused blinks the current-time label until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    // The seek bar reference is cleared in onStop, so it is looked up again before
                    // being reset to 0.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows real text. The no_track
                        // placeholder is kept rather than replaced by a blank.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // While preparing, the title is shown early and the pause button appears, so
                    // the controls already look active before audio starts.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update the list item states
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw their own play state, so every state change redraws the whole list.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seekbar and current position labels
                if (seekBar != null) {
                    // The position is used directly as seek bar progress, on the same scale as the
                    // maximum set from getDuration() in refreshPlayerUi.
                    int position = intent.getIntExtra("com.Soldeno.LaguLetto.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text has changed
                String nowPlayingText = intent.getStringExtra("com.Soldeno.LaguLetto.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to no_track. A real text is blanked while the
                // service is stopped and the title is not the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else {
                    // If the player is stopped and the text is not the default, clear it
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }
                // statusText is updated along with the view, so later placeholder checks see this
                // value.
                setTrackTitle(nowPlayingText);
            } else if ("com.Soldeno.LaguLetto.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A broadcast without a message leaves the
                // title as it was.
                String error = intent.getStringExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /** Broadcast receiver for SetRingtoneReceiver */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.Soldeno.LaguLetto.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    /** Broadcast receiver for playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the answers to the LOAD, EXPAND and SAVE requests this activity sends to
         * Audio534191_PlaylistManager through startService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when the service
                // exists and holds either no playlist or one that is the same as the old list; for
                // example, a service with a null playlist gives true, so the new list is pushed to
                // it below.
                boolean playing = audioService != null &&
                        !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Was a playlist loaded? If so, display it and refresh the list
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                // The manager passes the playlist through its static getCurrentPlaylist rather
                // than in the intent. A null result means the broadcast changes nothing.
                Playlist newPlaylist = Audio534191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Save old values
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.mode = currentShuffleMode;
                    // Merge the states of the old playlist and the new playlist, if necessary
                    syncServicePlaylist(playlist);
                    // Update the adapter, which will re-query for items
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load, the playlist is saved again so the file holds the modes just
                    // applied.
                    savePlaylist();
                    // The handoff is repeated when the service was on this list or had none, and
                    // startIndex is reset to 0 as at every handoff in this class.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    // refreshPlayerUi does not start blinking, so a paused session restarts the
                    // blink here.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not loaded, so expand it from the resources
                expandPlaylist();
            } else if ("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that nothing is saved here (the expand
                // request itself carried SAVE_AFTER_EXPANDING) and the refresh animation always
                // stops, even when no playlist arrived.
                boolean playing = audioService != null &&
                        !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Was a playlist loaded? If so, display it and refresh the list
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.PlaylistMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio534191_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Save old values
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.mode = currentShuffleMode;
                    // Merge the states of the old playlist and the new playlist, if necessary
                    syncServicePlaylist(playlist);
                    // Update the adapter, which will re-query for items
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Same handoff rule as for a loaded playlist: only when the service was on
                    // this list or had none.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop the progress icon animation
                stopRefreshAnimation();
            } else if ("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred with the playlist manager
                String statusName = intent.getStringExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expand failure
                    // stops the refresh animation; load and save failures change nothing on
                    // screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /** Merges the state of the service's playlist into the given playlist and hands it to the service. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist yet, no state is merged and the new list is handed
            // over directly.
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                // Ensure that the old service playlist is fully loaded
                Playlist.ensureLoaded();
                // Compares against the playlist field, which both callers have already set to
                // newPlaylist. When the lists match, the index search is skipped and only the
                // playback state is copied.
                if (!oldServicePlaylist.matches(playlist)) {
                    // A list that is not the same as the service's makes the method return before
                    // setPlaylist, so the service keeps playing its own list.
                    if (!oldServicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The old index is trusted only when it points at the item the service is
                    // actually on.
                    int currentIndex = oldServicePlaylist.getCurrentIndex();
                    // For example, old index 3 holding a different item than the service's current
                    // one forces a search. If the current item now sits at position 5 of the new
                    // list, indexOf returns 5.
                    if (currentIndex == -1 || !AudioItem.areSame(oldServicePlaylist.getItem(
                            currentIndex), audioService.getCurrentItem())) {
                        // The current index is not set or points to a different AudioItem.  Try to
                        // find it in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // When no equal item is found, the item is looked up by URI instead.
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            currentIndex = -1;
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }
                // Merge playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every path that reaches here gives the service the new list and resets its
            // startIndex to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Handles connections to the AudioService object. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is reached through the binder's serviceRef. audioService can
            // still end up null, and the checks below guard against that.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            // Set even when audioService is null. onStop clears this flag together with
            // serviceBinding.
            serviceBound = true;
            // Update the UI to reflect the current audio state
            refreshPlayerUi();
            // A freshly bound activity starts the blink itself when it finds this playlist paused
            // in the service.
            if (audioService != null && isCurrentPlaylistPlaying() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null) {
                // Sync the current playlist with the service.
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is filled with this one, with resume turned
                // off.
                if (serviceList == null || serviceList.getCount() == 0) {
                    // The service doesn't currently have a playlist and one is needed.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else {
                    // When the service already holds the same list, this activity adopts the
                    // service's instance, so the current index and play state shown are the live
                    // ones. The adapter is repointed to that instance. A different list is left
                    // alone.
                    if (playlist.isSameAs(serviceList)) {
                        // Sync the playlist
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setResume(false);
                        // The adapter is cast to PlaylistAdapter because only that type offers
                        // setPlaylist.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                // If the auto play index is set, play it now
                if (autoPlayTrackIndex >= 0) {
                    // A track requested through the intent's AutoPlayTrack extra plays as soon as
                    // the service is available. Both flags are cleared so refreshPlaylistAdapter
                    // does not start it a second time.
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    pendingPlaylistRefresh = false;
                } else if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            // The indicators are redrawn from the saved modes once the service is known, because
            // getShuffleMode and getRepeatMode can fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /** Handles connections to the AudioCacheService object. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // in through loadAndMerge.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio534191_cache.dat");
            // A new sync task is created on every connection, after the cache load calls; onStop
            // cancels the task that is current.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio534191.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // The listener reference is dropped along with the bound flag.
            cacheListener = null;
        }
    };

    /**
     * Builds "title (album, artist, year) uri" and wraps it in the listening_to string. For
     * example, title "Song", album "A", no artist, year "1999" and a playable item with URI u give
     * "Song (A, 1999) u". Empty parts and their commas are left out.
     */
    private String buildNowPlayingText(AudioItem currentAudioItem) {
        String nowPlayingText = "";
        if (currentAudioItem != null) {
            String trackTitle = currentAudioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                nowPlayingText = trackTitle;
                String currentAlbum = currentAudioItem.album;
                String currentArtist = currentAudioItem.artist;
                String currentYear = currentAudioItem.year;
                boolean hasAlbum = currentAlbum != null && currentAlbum.length() > 0;
                boolean hasArtist = currentArtist != null && currentArtist.length() > 0;
                boolean hasYear = currentYear != null && currentYear.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // present, so "Song" alone stays "Song".
                if (hasAlbum || hasArtist || hasYear) {
                    // If we have any album, artist, or year metadata, show it
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += currentAlbum;
                        if (hasArtist)
                            nowPlayingText += ", " + currentArtist;
                        if (hasYear)
                            nowPlayingText += ", " + currentYear;
                    } else if (hasArtist) {
                        nowPlayingText += currentArtist;
                        if (hasYear)
                            nowPlayingText += ", " + currentYear;
                    } else if (hasYear)
                        nowPlayingText += currentYear;
                    nowPlayingText += ")";
                }
                // The URI is added only for playable items, separated by a space.
                if (currentAudioItem.isPlayable()) {
                    // If the item is playable, append its URI
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += currentAudioItem.uri;
                }
            } else {
                // With no title, the URI alone is used. A null item, or one with neither title nor
                // URI, gives an empty argument.
                String currentUri = currentAudioItem.uri;
                if (currentUri != null && currentUri.length() > 0)
                    nowPlayingText = currentAudioItem.uri;
            }
        }
        // The result is always the formatted listening_to resource, so even an empty argument
        // produces that resource's surrounding text.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Request code of the pending sound change: 1 ringtone, 2 notification, 3 alarm, -1 none. It
     * is kept in a field because the dialog, the permission result and the settings screen all
     * report back later.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position the pending sound change applies to; -1 when none is pending.
     */
    private int permissionTrackIndex = -1;

    /**
     * Sets the chosen track as a ringtone, notification or alarm sound once storage write
     * permission is held. Without the permission it asks first, showing the rationale dialog when
     * Android says one is due. The outcome then arrives in onRequestPermissionsResult with the
     * same request code.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        // Stored before any check, so the asynchronous dialog and permission paths can recover the
        // request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees the explanation,
                // try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored field is used rather than the parameter,
                                        // because this listener runs after the method has
                                        // returned.
                                        ActivityCompat.requestPermissions(Audio534191.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any button other than OK, drops the
                                        // pending request.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without choosing also drops the pending
                            // request.
                            public void onCancel(DialogInterface dialogInterface) {
                                // User canceled
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // We already have permission
            switch (requestCode) {
                // The codes match the context menu group ids and the cases in
                // onRequestPermissionsResult: 1 ringtone, 2 notification, 3 alarm. Any other code
                // starts nothing.
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // With permission already granted, the request is complete, so the pending state is
            // cleared at once.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the user to let the app modify system settings, which a sound change needs. The request
     * is stored so onActivityResult can resume it through setSoundWithPermission when the settings
     * screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow this app to modify the system settings
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the write-settings screen for this app's own package.
                                settingsIntent.setData(Uri.parse("package:com.Soldeno.LaguLetto"));
                                // Request code 50 is the one onActivityResult checks for.
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // User canceled
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * URI of the live stream whose last info query gave no result. hasNewHtml compares against it
     * so that stream is not queried again. Saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the track info text. Captured in onSaveInstanceState while the dialog shows
     * and reapplied by refreshTrackInfo.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, read by refreshTrackInfo and carried across recreation
     * through instance state. An empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated in onCreateDialog(2) and searched by refreshTrackInfo and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. Set by the track-info context action before showDialog(3),
     * read by onPrepareDialog to start the fetch, and cleared when the info is shown, the progress
     * dialog is cancelled, or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Clears the fetch state at once, then builds the info texts on the main handler and swaps the
     * progress dialog for the info dialog. A null result, or the PlaylistResult.empty() instance,
     * gives a title-only dialog.
     */
    void showTrackInfo(final AudioItem item, final PlaylistResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog appears.
                    removeDialog(3);
                    String trackTitle;
                    String streamTitle = "";
                    // The stream statistics block appears only for a real result. Identity is
                    // compared with PlaylistResult.empty() by reference, not by equals.
                    if (result != null && result != PlaylistResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream title is appended below the item title after a blank
                        // line.
                        if (result.getStreamTitle().length() > 0)
                            trackTitle = item.title + newline + newline + result.getStreamTitle();
                        else
                            trackTitle = item.title;
                        // A nonzero online value selects the online status text.
                        String statusString = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateString = getString(R.string.metadata_bitrate, result.bitrate);
                        // Five lines: status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        streamTitle = statusString + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrateString;
                    } else
                        trackTitle = item.title;
                    trackInfoTitle = trackTitle;
                    // Artist, album and year are always blank on this path, so refreshTrackInfo
                    // hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = streamTitle;
                    trackInfoDescription = item.description;
                    // A new item always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which fills the view through
                    // refreshTrackInfo.
                    showDialog(2);
                    // A stream whose query failed is not queried again.
                    if (hasNewHtml(item.uri) && (result == null || result == PlaylistResult.empty()))
                        lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon tinted with the inactive color. SHUFFLE keeps the
     * current icon and tints it with the active color. Any other mode resets the icon and uses the
     * inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, then persists it.
     * Turning SHUFFLE on always reshuffles the shown list; the service's list is reshuffled only
     * when its contents differ from the shown list.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.mode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.mode = playlistMode;
            // Don't reshuffle the playlist if it's the same as the old list
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null)
                    sameList = serviceList.hasSameContent(playlist);
                if (!sameList)
                    serviceList.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back. commit() writes
                // before returning.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null here, so no toast appears for them.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in the inactive color. ALL_TRACKS shows it in the active
     * color. ONE_TRACK switches to the repeat-one icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveColor;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the shown list, redraws the indicator, and stores
     * the mode name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Looked up lazily on first use and kept afterwards.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The pause button is shown only when playback is running and the service holds this playlist.
     * For example, a service playing another screen's list leaves the play button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean visible = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (visible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (visible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for any non-null URI other than the last failed one. A null lastBadHtml makes every
     * non-null URI count as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /** The audio service object */
    private AudioService audioService;
    /**
     * Set by the cache connection. Cache actions fall back to explicit intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared in onServiceDisconnected and in onStop.
     */
    private boolean serviceBound = false; // true if we bound to the music service
    private boolean cacheServiceBound = false; // true if we bound to the cache service
    /**
     * True from bindService until onStop, so onStart does not bind a second time while a bind is
     * pending.
     */
    private boolean serviceBinding = false;
    /**
     * Together with the next four flags, gates the ringtone, notification, alarm and share entries
     * in the context menu and the share option.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask; // current cache sync task
    /**
     * The list shown on screen. After a sync it can be the very instance the service holds.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is played once both the service and the playlist are ready.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /** Blinks the current time while the player is paused. */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run toggles the current-time label between visible and invisible. blinkVisible
        // holds the state to apply next.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Flips on each run of the blink runnable.
     */
    private boolean blinkVisible = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Registered in onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; all three receivers go through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every instance. isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheListener cacheListener;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The running info fetch. Cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text given to setTrackTitle. Compared with no_track in several places and saved as
     * "StatusText".
     */
    private String statusText;
    /**
     * Non-null only while the options menu keeps the refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. Set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses between loading or expanding through the manager and building from resource arrays
     * directly. Also gates saving in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is open. Saved across recreation so the dialog content can
     * be restored.
     */
    boolean showingTrackInfo;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Last swatch from onToolbarSwatchReady, used as the control bar background.
     */
    private int swatchColor;
    /**
     * Replaced in onCreate when still -1. Its color name fills the share text when nothing else is
     * available.
     */
    int accentColor = -1; // when constructed, == -1, when initialized == the accent color
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /** Toast object */
    private Toast toast = null;
    /**
     * Initial value only; applyThemeColors replaces it once a swatch or toolbar theme is resolved.
     */
    private int activeColor = -536870913;
    /**
     * Initial value only; applyThemeColors derives the inactive color from the toolbar theme or
     * copies the active one.
     */
    private int inactiveColor = -536870913;
    /**
     * Created with the activity on the main thread, so the Runnables posted from fetch callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Preferences named for the audio activity that hold PLAYLIST_MODE and REPEAT_MODE. These are
     * separate from getPreferences(), which holds this activity's list scroll and track state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Soldeno.LaguLetto.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode for the playlist. This is read from the saved preference;
     * if there is none, the repeat mode of the playlist or of the service is used.
     * @return The current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // valueOf never returns null, so the fallback chain below runs only when the preferences
        // object is null. With no stored key, the default "OFF" yields OFF. A stored name that is
        // not a constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets the current shuffle mode for the playlist. This is read from the saved preference;
     * if there is none, the shuffle mode of the playlist or of the service is used.
     * @return The current shuffle mode.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        // Same rule as getRepeatMode. With no stored key the result is SEQUENTIAL, and the
        // fallback runs only when the preferences object is null.
        Playlist.PlaylistMode savedMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
            savedMode = Playlist.PlaylistMode.valueOf(modeName);
        }
        if (savedMode == null) {
            if (playlist != null)
                savedMode = playlist.mode;
            else if (audioService != null)
                savedMode = audioService.getPlaylistMode();
            else
                savedMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return savedMode;
    }

    /**
     * One Toast is reused, so quick successive messages replace its text instead of queueing
     * separate toasts. Empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the active and inactive colors and paints the controls with them. A swatch of -1
     * means the toolbar theme's primary color is used. If there is no toolbar theme either,
     * activeColor keeps its previous value.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            // No color was given, so use the primary color of the toolbar theme, if there is one
            int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeId));
                // Use this as the active color
                activeColor = swatchColor;
            }
        } else
            activeColor = swatchColor;
        // Set the inactive color
        inactiveColor = activeColor;
        // Without a toolbar theme the inactive color equals the active color, so the shuffle and
        // repeat indicators look the same in both states.
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getToolbarColor(ThemeUtils.resolveTheme(this, toolbarThemeId), activeColor);
        }
        // Change control colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    /**
     * Checks the conditions in order, showing a toast and stopping at the first failure: mounted
     * external storage, a playlist, a valid item, not a live stream, and telephony for the
     * ringtone type. It then starts SetRingtoneService with the item, its folder and the sound
     * type.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        // Is external storage present and read/write enabled?
        String extStorageState = Environment.getExternalStorageState();
        // External storage must be mounted read-write; any other state stops the change with a
        // message naming the sound type.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                // Get the item
                AudioItem item = null;
                // An index outside the playlist leaves item null and leads to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // Live streams cannot become sounds; the message names the requested sound
                    // type.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // If the type is ringtone and this device has no telephony
                    // (such as wifi only), display a message.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Ringtones need a telephony device. Notification and alarm sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Start the SetRingtoneService
                    Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                    setRingtoneService.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_ITEM", item);
                    // The playlist folder travels with the item, so the service can locate
                    // asset-based tracks.
                    setRingtoneService.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneService.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneService);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the view up lazily; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Marks the track current in the shown list, hands that list to the service and sends a play
     * intent for the index. If the adapter has no item at that index, or no service is bound,
     * nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter and serves only to confirm the index exists before
        // playback starts.
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null) {
            // The list is handed over before the intent is sent, so TRACK_INDEX refers to this
            // list's positions.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind. onServiceConnected then
            // refreshes the UI in place of refreshPlayerUi here.
            if (!serviceBound) {
                // The service was not bound, so bind it.
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update the UI to reflect the current audio state
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, -1 for none. It is used and
     * reset by onServiceConnected or refreshPlaylistAdapter, whichever finds the service and the
     * playlist ready first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than ringtone,
     * notification or alarm throws.
     */
    private String getSoundTypeName(int soundType) {
        int typeLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeLabel);
    }

    /**
     * Records the text in statusText even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it. The
     * result returns as a PLAYLIST_EXPANDED or ERROR broadcast, which ends the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        // Expand and save the track list from the resource arrays
        Intent expandService = new Intent("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534191_PlaylistManager.class);
        // Build the playlist and some optional properties
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key as the list built directly in onCreate.
        builder.key = "Audio534191/playlist_975076_245788_534191";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.mode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id; the download-and-play action also sends it as
        // PLAYLIST_ID.
        builder.playlistId = getClass().getName();
        // Unlike the onCreate path, no tracks are added to this builder. The built playlist is
        // handed to the manager through its static setter before the request starts.
        Playlist playlist = builder.build();
        Audio534191_PlaylistManager.setCurrentPlaylist(playlist);
        // The four resource arrays supply the files, titles, descriptions and track types.
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534191_track_files);
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534191_track_titles);
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534191_track_descriptions);
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534191_track_types);
        // Same file name used by the load and save requests.
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534191_playlist.json");
        expandService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandService);
        startRefreshAnimation();
    }

    /**
     * Attaches the shown playlist to the list, creating the adapter the first time and repointing
     * it afterwards. It then restores the saved scroll position and, when the service is ready,
     * starts any pending auto-play. Returns at once when the list view is missing.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item click listener and context menu listener, and
            // each row uses the audio534191 row layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio534191));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // Activity-scoped preferences. listIndex is written by saveListState, and 0 is used when
        // none is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollPosition);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Play the desired track if the service is ready, or if it's paused on a
                // different playlist.
                if (audioService.isReady() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // Cleared even when the track was not started, so an auto-play request is tried
                // only once.
                autoPlayTrackIndex = -1;
            } else if (pendingPlaylistRefresh) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Start from the beginning if the service is ready, or if it's paused on a
                // different playlist.
                if (audioService.isReady() || (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            // Cleared only when both the playlist and the service exist; otherwise it waits for a
            // later call.
            pendingPlaylistRefresh = false;
        }
    }

    /**
     * Stores the first fully visible row and, when there is a playlist, its playback state name
     * and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top position is stored instead.
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True whenever the service holds a playlist the same as this one, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = audioService != null && playlist != null;
        if (playing)
            playing = playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Before Android 6.0 system settings are writable without asking, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a phone type of NONE reports
        // no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present its action view is expanded now. Otherwise the start is
     * deferred to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears any deferred start, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /** Synchronizes the metadata with the play controls. */
    private void refreshPlayerUi() {
        // Looked up again on every call, because onStop clears the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service holds this playlist. Otherwise the whole bar
            // shows the idle state.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                // A seekable source sets the seek range and position. While it is playing,
                // progressUpdater is posted to tick every second. A source that cannot seek just
                // shows progress 0.
                if (audioService.isSeekable()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is used only when no title has been shown yet or the
                    // placeholder is showing.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingTitle());
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown, so the bar and label fall back to 0 and
                    // "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // If it's playing and not paused, post a new progress handler
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else
                    seekBar.setProgress(0);
                // The listener is replaced on each call. Only user drags seek, and only while the
                // service holds this playlist; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's actual playing flag, not the state of the last
                // broadcast.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // There's no active service or it's a different playlist
                seekBar.setEnabled(false);
                // The idle state resets the bar, times and title, stops blinking and redraws the
                // rows, so row play marks from the service are no longer shown.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current list is handed to the manager through its static setter before the SAVE request
     * starts, because the request carries only the file name.
     */
    private void savePlaylist() {
        Intent saveService = new Intent("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.action.SAVE", null, this, Audio534191_PlaylistManager.class);
        saveService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534191_playlist.json");
        Audio534191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveService);
    }

    /**
     * Blinking stops only once the time view has been looked up. The label is then left visible so
     * it does not stay hidden mid-blink.
     */
    void stopTitleBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Handles progress updates. */
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and time label from the service, then reposts itself every 1000 ms
        // while the service reports playing. The chain ends by itself once playback stops or
        // pauses.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // If it's playing and not paused, post a new progress handler
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Negative positions, which can come from a row no longer in the list, are ignored.
     */
    @Override
    public void playItemAt(int index) {
        if (index < 0)
            return;
        playTrack(index);
    }

    /**
     * Builds the menu for one row. Each entry's group id encodes the action and its item id holds
     * the row position, and onContextItemSelected reads both back. Positions outside the playlist
     * get no menu entries.
     */
    @Override
    public void createItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog and is offered only when the row has an
                // item.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            // Group 1 (ringtone) is offered only on devices with telephony, mirroring the check in
            // startSetRingtoneService.
            if (ringtoneEnabled && hasTelephony())
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationSoundEnabled)
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmSoundEnabled)
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareContextEnabled)
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            // Groups 11-19 (cache and playback) go to the items their handlers act on.
            if (item != null && item.isRemote() && !item.source.isLive()) {
                // The download entries, group 11 download-and-play, 12 download, 13 cancel and 19
                // delete, appear only for remote items that are not live streams. Cancel also
                // requires a bound cache service.
                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                if (audioCacheService != null)
                    contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
            contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            // Pause and stop are offered only when the service holds this playlist and the row is
            // playable.
            boolean current = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position);
            if (current) {
                contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Rewind needs the service, and either the current list or the cache service to reset
            // progress in.
            if (audioService != null && (current || audioCacheService != null))
                contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title reported to analytics is the activity's title resource.
        return getString(R.string.Audio534191_activity_title);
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
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is checked for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If writing is now allowed, a stored
     * sound request is resumed through setSoundWithPermission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both stored values must be set, so a request cleared meanwhile is not resumed.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop go to the service as intents.
     * Previous and next go to the service when it holds this list, and otherwise just move this
     * list's position. The two indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this list to the service first, so it resumes this screen's
                // current track, or track 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                // Player type 0 is sent with every play intent in this class.
                playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                startService(playIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                // With the service on another list, previous only moves this list's current
                // position and redraws; nothing starts playing.
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Next advances the local list with the MANUAL reason and redraws, again without
                // playing.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast for the new mode.
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }
        }
    }

    /**
     * Decodes the group id (the action) and the item id (the row position) set by
     * createItemContextMenu. Any handled group whose preconditions fail breaks out and still
     * returns true. Unknown groups, and items with id -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupID = item.getGroupId();
            // Group 6 (track info) is handled after the switch. Every other group goes through the
            // switch.
            if (groupID != 6) {
                switch (groupID) {
                    case 1:
                        // Each sound group runs only while its enable flag is on. Without
                        // write-settings access it asks for that first; otherwise it moves on to
                        // the storage permission check.
                        if (ringtoneEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(1, itemId);
                            else
                                requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(2, itemId);
                            else
                                requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings())
                                setSoundWithPermission(3, itemId);
                            else
                                requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareContextEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // The share text for one row is built the same way as the
                                    // now-playing text.
                                    String nowPlayingText = buildNowPlayingText(audioItem);
                                    // The color-name fallback applies when the built text is
                                    // empty.
                                    if (nowPlayingText.length() == 0)
                                        nowPlayingText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                } else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        // Download to the cache and play
                        if (playlist != null) {
                            // Get the item URI
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                                // Create a pending intent to play this item when the cache finishes downloading it
                                int playRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String currentTrackTitle = audioItem.title;
                                // An explicit PLAY intent for AudioService that names the track
                                // position, playlist id, manager action prefix and title, so
                                // playback can start once the download finishes.
                                Intent playIntent = new Intent("com.Soldeno.LaguLetto.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                    playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                                playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_MANAGER_PREFIX", Audio534191_PlaylistManager.getActionPrefix());
                                if (currentTrackTitle != null && !currentTrackTitle.isEmpty())
                                    playIntent.putExtra("com.Soldeno.LaguLetto.extra.TITLE", currentTrackTitle);
                                // A PendingIntent that wraps the manager's load request for this
                                // playlist's file travels inside the play intent.
                                Intent loadIntent = Audio534191_PlaylistManager.createLoadIntent(this, "Audio534191_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0);
                                playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                // When the download finishes, the pending intent starts playing the item
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // With the cache service bound, the download starts directly
                                    // with autoplay. Otherwise a DOWNLOAD intent with AUTOPLAY and
                                    // the play PendingIntent starts the cache service.
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    else {
                                        Intent downloadAndPlayIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadAndPlayIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                                        downloadAndPlayIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", true);
                                        downloadAndPlayIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(downloadAndPlayIntent);
                                    }
                                } else
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                // Returns true once a remote, non-live item was found, even when
                                // no PendingIntent could be made.
                                return true;
                            }
                        }
                        break;
                    case 12:
                        // Download to the cache
                        if (playlist != null) {
                            // Get the item URI
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                                // A plain download uses the bound service when there is one, and
                                // otherwise a DOWNLOAD intent with AUTOPLAY false.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri);
                                else {
                                    Intent downloadIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancel the download
                        if (playlist != null && audioCacheService != null) {
                            // Get the item URI
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Cancelling needs the bound cache service; without it the group
                                // breaks out.
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both play the chosen row.
                        playTrack(itemId);
                        return true;
                    case 16:
                        // Pause
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            // Pause and stop act only when the service holds this list and the row
                            // is playable. Both reset startIndex and turn resume off before
                            // sending the intent.
                            audioService.startIndex = 0;
                            audioService.setResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        break;
                    case 17:
                        // Stop
                        if (audioService != null && playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        break;
                    case 18:
                        // Rewind
                        if (audioService != null && playlist != null) {
                            // When the row is in the service's current list, the player seeks to 0
                            // and the cached progress is reset. On another list only the cached
                            // progress is reset, which requires the cache service.
                            boolean isCurrentListSelected = playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(itemId);
                            if (isCurrentListSelected) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                // Marked as handled so the list is redrawn with the reset
                                // progress.
                                isCurrentListSelected = true;
                            }
                            if (isCurrentListSelected) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                        break;
                    case 19:
                        // Delete from the cache
                        if (playlist != null) {
                            // Get the item URI
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // Deletion uses the bound cache service, or else a DELETE intent
                                // naming the URI.
                                if (audioCacheService != null)
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                else {
                                    Intent deleteIntent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Display the track info
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    // The item is stored before showDialog(3), because onPrepareDialog reads it to
                    // start the fetch.
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control bar and wires its buttons, restores saved screen state, reads the
     * auto-play index, and starts obtaining the playlist. An expandable list is loaded from file
     * by the manager. Any other list is built from resource arrays at once. If the manager is
     * already busy, its broadcast is awaited.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio534191_activity_title);
        // The control bar is a ViewStub filled with the music_controls layout. It is hidden if
        // nothing inflates.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
            // R.id.music_controls.
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) // Nothing was inflated, so hide the stub
                controlStub.setVisibility(View.GONE);
        }
        // Play, pause, previous, next and both indicators all send clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        // The list view is used without null checks in several methods, so the layout must provide
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The -1 sentinel means not yet resolved.
        if (accentColor == -1)
            accentColor = ColorUtils.getAccentColor(this);
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Track info is treated as being restored if its dialog was showing or an info fetch
            // was pending.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Key spelled to match onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent has no auto-play request.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        // A saved playlist may be used only when no track info is being shown or restored. Then
        // the age limit is one day; otherwise 0 is passed. A
        // non-expandable list is built synchronously from the resource arrays instead.
        pendingPlaylistRefresh = false;
        // True while the manager is still busy from an earlier request. That request's broadcast
        // will deliver the playlist, so no new load or build starts here.
        boolean playlistLoaded = Audio534191_PlaylistManager.isLoading(this);
        if (!playlistLoaded) {
            // The playlist wasn't loaded.  Load the saved playlist if the
            // playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio534191_track_types, R.array.Audio534191_track_files);
            // Expandable lists get the refresh action and are loaded from the saved file.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxSavedPlaylistAge;
                if (!showingTrackInfo && !restoringTrackInfo)
                    maxSavedPlaylistAge = DateUtils.DAY_IN_MILLIS;
                else
                    maxSavedPlaylistAge = 0;
                // Populate the playlist from previously saved JSON file
                Intent loadService = new Intent("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.action.LOAD", null, this, Audio534191_PlaylistManager.class);
                loadService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534191_playlist.json");
                // Maximum age of a saved playlist that may be loaded
                loadService.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS", maxSavedPlaylistAge);
                // The result returns as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
                // expandPlaylist.
                startService(loadService);
            } else {
                // Build the playlist using the relative res ids and some optional properties
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio534191/playlist_975076_245788_534191";
                // The tracks come straight from the four resource arrays, so this list is ready
                // before any broadcast.
                builder = builder.withTracks(this, R.array.Audio534191_track_files,
                        R.array.Audio534191_track_titles, R.array.Audio534191_track_descriptions,
                        R.array.Audio534191_track_types);
                builder.source = Playlist.Source.AUTOMATIC;
                builder.mode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.playlistId = getClass().getName();
                // Modes come from the saved preferences, like every other playlist this activity
                // builds.
                playlist = builder.build();
                // Associate the contents of the playlist with the adapter
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start with the manager busy, expandability is worked out here. After
            // recreation the restored values stand.
            if (savedInstanceState == null) {
                // A playlist was loaded. Find out if it was expandable
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio534191_track_types, R.array.Audio534191_track_files);
            }
            // A running expand keeps the refresh animation going across recreation.
            if (Audio534191_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAds();

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // -1 makes applyThemeColors fall back to the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in a scrollable view. Dialog 3 is the indeterminate progress shown
     * while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Inflated afresh on every creation and stored so refreshTrackInfo and
                // onSaveInstanceState can reach it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Closing by OK or by cancel both clear the flag, so the dialog is
                                // not restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and forgets the pending item. Nothing happens
                        // when no fetch is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when sharing is enabled. The refresh item is kept
     * only for expandable lists, and any deferred refresh animation starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (shareMenuEnabled) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            // Runs the animation deferred by startRefreshAnimation while the menu did not exist.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }
        // The superclass variant receives the inflater with false as its third argument.
        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAds();
    }

    /**
     * Cancels any info fetch and drops the service reference. Unbinding happens earlier, in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returning false for the shuffle items, and for the repeat items when there is no playlist,
     * passes them on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh the track list
                saveListState();
                // Refresh saves the scroll state, then rebuilds the list from resources through
                // the manager.
                expandPlaylist();
                return true;
            case R.id.goto_current_track:
                // The go-to-current-track option only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.share:
                // If the player is active, give the now playing title and the URI of the playable
                // item. Otherwise, give the text of the selected track.
                String nowPlayingText = "";
                // With a seekable service, the share text is its now-playing title plus the
                // current item's URI. Otherwise it describes this list's current track.
                if (audioService != null && audioService.isSeekable()) {
                    String trackTitle = audioService.getNowPlayingTitle();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isPlayable()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                // The fallback names the accent color inside the listening_to string.
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            default:
                result = false;
        }
        // Returns true for handled items, and otherwise whatever the superclass decides.
        return result ? result : super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and track state are saved on every pause, and the retain flag is
     * cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /** Fills the track info view from the trackInfo fields. */
    void refreshTrackInfo() {
        // Each optional section (artist, album, year, stream, description) is shown with its
        // heading and divider only when its text is non-empty, and hidden together otherwise. A
        // missing title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String lbl;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    lbl = trackInfoTitle;
                else
                    lbl = getString(R.string.track_has_no_title);
                textView.setText(lbl);
            }
            View divider = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            divider = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            divider = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            divider = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            divider = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (divider != null)
                    divider.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied after layout through post, since
                    // scrolling before the text is measured would have no effect.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (divider != null)
                    divider.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For dialog 2, fills the info view. For dialog 3, starts the fetch that matches the pending
     * item's kind; its listener later calls back with the result.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                refreshTrackInfo();
                break;
            case 3:
                // Without a pending item the progress dialog has nothing to fetch, so a failure
                // runnable is posted.
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // A live stream is fetched only when its URI differs from lastBadHtml.
                    // Otherwise the dialog opens at once with an empty result.
                    if (item.source.isLive()) {
                        // A live stream is queried only if its URI is not the last failed one.
                        // Otherwise the info dialog opens at once with an empty result.
                        if (hasNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            StreamInfoTask.PlaylistListener listener = new Audio534191_StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else
                            showTrackInfo(item, PlaylistResult.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        InfoCallback listener = new Audio534191_TrackInfoCallback(this, item);
                        // Asset tracks are read from an asset file descriptor. Other items are
                        // fetched from their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            // Fetch the info from the asset file
                            try {
                                String assetFolder = playlist.folder;
                                // The asset path joins the playlist folder and the item URI. For
                                // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3";
                                // with no folder the URI is used alone.
                                String assetName = assetFolder != null && !"".equals(assetFolder) ?
                                        (assetFolder + "/" + item.uri) : item.uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and a
                                // runnable that shows the track without metadata is posted.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null)
                                    // Display a failed result
                                    handler.post(new Audio534191_TrackInfoWithoutMetadata(this, item));
                            }
                        } else {
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                        }
                    }
                } else {  // Error!
                    if (handler != null) {
                        handler.post(new Audio534191_TrackInfoFailure(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        // Check the shuffle mode submenu
        MenuItem shuffleItem = optionsMenu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.PlaylistMode playlistMode = getShuffleMode();
                MenuItem modeItem = shuffleMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        // Check the repeat mode submenu
        MenuItem repeatItem = optionsMenu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToCheck;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(itemToCheck);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    /**
     * Codes 1 to 3 match the storage permission requests made by setSoundWithPermission. A grant
     * starts the change for the stored track position, and other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, so a denial is not retried later.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for expandable playlists.
        if (playlistExpandable)
            AdHelper.refresh();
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
        // Marks the instance as retained across a configuration change; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info texts, pending item, failed URI, title and menu flags under the keys
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a fetch is in progress.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing and its scroll view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers if they are not already, then
     * refreshes the controls. Until the bind completes, that refresh shows the idle state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio service if it isn't bound
        if (!serviceBound && !serviceBinding) {
            // The flag is set before bindService, so a second onStart before onServiceConnected
            // does not bind again.
            serviceBinding = true;
            // START action with player type 0. The connection callback fills audioService.
            Intent playIntent = new Intent("com.Soldeno.LaguLetto.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind the audio cache service if it isn't bound
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        // Register audio service receiver
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is registered along with the actions AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.TRACK_CHANGED");
            filter.addAction("com.Soldeno.LaguLetto.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // All three receivers are local, so they only see broadcasts sent within this app.
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Register audio ringtone receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Soldeno.LaguLetto.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Register playlist manager receiver
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Soldeno.LaguLetto.Audio534191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Runs before any bind completes, so it usually shows the idle controls until
        // onServiceConnected refreshes them.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable list unless a save is already running, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the current playlist
        if (playlistExpandable && !Audio534191_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress is also unbound, so no connection callback arrives after stop.
        if (serviceBound || serviceBinding) {
            // Unbind the audio service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister audio ringtone receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister playlist manager receiver
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Clear cached view references
        trackTitleView = null;
        // Cleared so the next start looks the seek bar up again; the title view is cleared
        // likewise.
        seekBar = null;
        // Also clears any deferred start, since the menu may be rebuilt before the next start.
        stopRefreshAnimation();
    }

    /**
     * A swatch other than -1 colors the control bar background. The toolbar's primary color then
     * becomes the active color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int editorSwatch, int primaryColor) {
        if (editorSwatch != -1) {
            swatchColor = editorSwatch;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Every view looked up in this class lives in the audio_main layout.
        setContentView(R.layout.audio_main);
    }

}
