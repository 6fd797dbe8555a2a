/*
 * Runs playlist loads, expansions and saves one at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts. Every status change is written both to a field
 * and to SharedPreferences, so the static isLoading, isExpanding and isSaving checks can read it
 * from other components. A successful load or expand stores its result in the static
 * currentPlaylist, and the expand and save actions read from it, so a load (or setCurrentPlaylist)
 * must come first. Cancel intents are caught in onStartCommand on the main thread, which sets
 * volatile flags and loader or builder state that the worker thread checks after each step.
 */
package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534203_PlaylistManager extends IntentService {

    /**
     * Replaced on every load and every save; volatile because onStartCommand and onDestroy change
     * its state from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;       // Loads and saves playlist files
    /**
     * Set only by the expand action, but the load branch checks it too, so a builder cancelled
     * during an earlier expand makes a later load in the same instance report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;    // Builds the expanded playlist
    /**
     * Only ever set, to true, in onStartCommand; once set, each later load or expand in this
     * instance ends in a cancelled status.
     */
    private volatile boolean cancelled;                    // Set when a cancel action arrives
    private LocalBroadcastManager broadcaster;             // Broadcasts intents inside the app
    /**
     * The field is what broadcasts read; setStatus keeps the SharedPreferences copy in step with
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;        // Current status of the manager
    /**
     * Static, so the playlist outlives each service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist currentPlaylist;               // Playlist currently loaded/built

    // Actions accepted
    public static final String ACTION_LOAD_PLAYLIST    = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.LOAD"  ;
    /**
     * All four actions begin with VALID_ACTION_PREFIX.
     */
    public static final String ACTION_EXPAND_PLAYLIST  = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST    = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.SAVE"  ;
    public static final String ACTION_CANCEL_PLAYLIST  = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.CANCEL";

    // Broadcasts sent
    public static final String BROADCAST_PLAYLIST_LOADED    = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_LOADED"    ;
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED     = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_SAVED"     ;
    public static final String BROADCAST_PLAYLIST_EXPANDED  = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"  ;
    /**
     * Carries EXTRA_STATUS, plus the filename or playlist id when the failing step had one.
     */
    public static final String BROADCAST_ERROR             = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.ERROR"             ;

    // Load
    static Intent createLoadIntent(final Context context, final String loadFilename) {
        // Explicit intent naming this class, so startService delivers it to this service.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio534203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        // A max age of 0 turns off the staleness check, because loadPlaylist only checks age when
        // maxAgeMillisecs > 0; without this extra, onHandleIntent would fall back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it ends FRESH; in every other case it returns null and leaves
     * the reason in status. If the loader reports itself cancelled, status stays LOADING and the
     * caller's cancel check handles it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // A fresh loader per call, so a cancel from onStartCommand or onDestroy reaches the load
        // that is running now.
        loader = new Playlist.PlaylistLoader();
        try {
            // Open the file; a missing file ends in NOT_FOUND, other read errors in ERROR_LOADING
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            } else if (!loader.isCancelled()) {
                // Example with a one-day limit (86,400,000 ms): loadedTimeMillis 1,000 and now
                // 90,000,000 give an age of 89,999,000, which is over the limit, so the result is
                // STALE. A negative age, from a load time later than now, is STALE as well.
                final long ageMillisecs = (now - loader.loadedTimeMillis);
                // Only check for age if requested
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Load playlist from selected file.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist before onHandleIntent sends
                    // BROADCAST_PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of IOException and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // Actions
    public static String getActionPrefix() {
        return VALID_ACTION_PREFIX;
    }

    // Extras used in Intents passed to the manager
    public static final String EXTRA_FILENAME               = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID           = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID          = "com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS      = "com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID            = "com.Soldeno.LaguLetto.PlaylistManager.extra.PLAYLIST_ID";

    // Status included in broadcast Intents, keyed by EXTRA_STATUS
    public static final String EXTRA_STATUS                 = "com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS";

    public Audio534203_PlaylistManager() {
        // The name passed to super is used for the IntentService worker thread.
        super("Audio534203_PlaylistManager");
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string in this class.
     */
    private static final String VALID_ACTION_PREFIX = "com.Soldeno.LaguLetto.Audio534203.PlaylistManager.";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Writes the information in playlist to the file.
    private void savePlaylist(Playlist playlist, String filename) {

        // Confirm the playlist and filename are present
        if (playlist == null || filename == null || "".equals(filename)) {
            // Rejected before any loader is made; the error broadcast omits the filename extra
            // when it is null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the loader is replaced, so onDestroy leaves this save running
        // instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        // The loader is built around the playlist to write, and this replaces any loader left from
        // an earlier load.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

    }

    /**
     * commit() writes the preferences synchronously, so a getStatus call that comes after this
     * returns sees the new value; this blocking write runs on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.Soldeno.LaguLetto.Audio534203.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    // Send error broadcast Intent
    private void broadcastError(final String badFilename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so every caller sets the error status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (badFilename != null) {
            intent.putExtra(EXTRA_FILENAME, badFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Also true while EXPANDING, the phase that can end in savePlaylist when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored under "STATUS".
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.Soldeno.LaguLetto.Audio534203.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Reads the status field, not the preferences, so a save in progress in this instance is
        // left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Stop the loader unless a save is in progress
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename check, so isLoading is true even for a
                // request that fails straight away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The cancel check comes before the playlist check, so a load cancelled after
                    // it finished still reports CANCELLED_LOADING and does not set
                    // currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Playlist loaded.  Broadcast Intent with filename and playlist ID
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    } else {
                        // Playlist not loaded.  Broadcast Intent with status and filename
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever the last load, expand or setCurrentPlaylist left;
                // if that is null, the branch at the end reports ERROR_EXPANDING with no id.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId             = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId       = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename (null) passes the empty-string test, so doSave can be
                    // true; savePlaylist then rejects it with ERROR_SAVING after the EXPANDED
                    // broadcast.
                    final boolean doSave       = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder gets the id and name through its constructor and the
                            // remaining metadata through its fields, so the expanded playlist
                            // keeps the original's identity.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            final String[] files       = resources.getStringArray(filesId);
                            final String[] titles      = resources.getStringArray(titlesId);
                            final String[] descriptions       = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.description = playlist.description;
                            expander.source      = playlist.source;
                            expander.category    = playlist.category;
                            expander.artwork     = playlist.artwork;
                            // The four arrays are passed in the same order as the extras that
                            // named them.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Catches a cancel that onStartCommand delivered through expander.cancel()
                    // while the tracks were being built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Expanded playlist ready.  Broadcast Intent with the playlist ID.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later save or expand
                        // uses it.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                        // The save runs after the EXPANDED broadcast, so receivers get that first
                        // and then SAVED or ERROR.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and handles a null playlist or a missing filename
                // itself.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // reaches a load or expand that is already running on the worker thread.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Stop the current task and clean up
                cancelled = true;
                if (loader != null) {
                    // The loader state is set directly, so loader.isCancelled() is true when
                    // onHandleIntent checks it after the load.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The service is stopped even though intents may still be queued.
                stopSelf();
            }
        }
        // Every intent, cancel included, is still handed to IntentService and queued; the cancel
        // branch of onHandleIntent then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
