/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It reports each outcome
 * through local broadcasts and records progress as a status name in private shared preferences,
 * which the static helpers read back for other components. Loading reads a file through
 * PlaylistLoader, rejects it when older than an allowed age, and stores the result in the static
 * current playlist. Expanding rebuilds that playlist with tracks from resource string arrays and
 * can then save it, while saving writes the current playlist to a file. Cancel intents arrive
 * through onStartCommand on the main thread and set volatile fields that the worker checks after
 * each step.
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

import com.Soldeno.LaguLetto.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio534209_PlaylistManager extends IntentService {
	// Actions
	public static final String ACTION_LOAD = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.broadcast.ERROR";

	// Extras
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Parameters
	public static final String PARAM_FILENAME = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME";

	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Static, so it outlives each service instance. It is set by sendPlaylistLoaded,
	 * sendPlaylistExpanded and setCurrentPlaylist, and both expanding and saving read it as their
	 * input.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy cancel it
	 * from the main thread. The same field holds the loader for loading and the one for saving.
	 */
	private volatile PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
	/**
	 * In-memory copy of the status that setStatus also writes to preferences, used when filling
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent and checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	// For sending broadcast intents
	private LocalBroadcastManager broadcastMgr;

	// Preferences
	private static final String PLAYLIST_STATE = "com.Soldeno.LaguLetto.Audio534209.PlaylistManager";
	private static final String STATE_STATUS="STATUS";

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this manager, and onCreate runs before any intent is handled.
		broadcastMgr = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // The loader is left alone while status is SAVING, because the field then holds the saving
        // loader rather than a loading one.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if(builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
		super.onDestroy();
	}

	public Audio534209_PlaylistManager() {
		super("Audio534209_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String action = workIntent.getAction();

			// Open the file, process its data, and build the data structure in 
			// a background thread 
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(PARAM_FILENAME);
				// Without the extra the limit is one day. createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// Abort if no filename
			    if (filename == null || "".equals(filename)) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			        return;
			    }

			    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			    // A loaded playlist is discarded when cancellation happened meanwhile. In that
			    // case sendPlaylistLoaded is never reached, so the current playlist keeps its old
			    // value.
			    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
			    	return;
			    }

		    	// Null covers not found, stale, failed and getPlaylist returning nothing. The
		    	// status left by loadPlaylist travels in EXTRA_STATUS.
		    	if(playlist != null) {
		    		sendPlaylistLoaded(filename, playlist);
			    } else {
			    	sendPlaylistNotLoaded(filename);
			    }

			// Expand the playlist and send the resulting metadata to the player service.
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Start with base playlist
				Playlist basePlaylist = currentPlaylist;
				// Expanding needs a playlist already set by a load, an expand or
				// setCurrentPlaylist.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = basePlaylist.id;

				// Get current resource IDs
				int currentFilesArrResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int currentTitlesArrResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int currentDescriptionsArrResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int currentTrackTypesArrResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// Get save preferences
				String filename = workIntent.getStringExtra(PARAM_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test and enables saving. savePlaylist then rejects
				// it with ERROR_SAVING after the expanded broadcast.
				if(!"".equals(filename))
					saveAfterExpanding = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;
				if (cancelled) {
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else {
					Resources rez = getResources();
					if(rez != null) {
			    		// Stored in the field before building, so a cancel arriving through
			    		// onStartCommand can reach this builder.
			    		builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
			    		String[] filesArr = rez.getStringArray(currentFilesArrResId);
			    		String[] titlesArr = rez.getStringArray(currentTitlesArrResId);
			    		String[] descriptionsArr = rez.getStringArray(currentDescriptionsArrResId);
			    		String[] trackTypesArr = rez.getStringArray(currentTrackTypesArrResId);
        				// The base playlist's description and track lists are handed to the
        				// builder before the resource arrays are added through addTracks.
        				builder.description = basePlaylist.description;
        				builder.trackTitles = basePlaylist.trackTitles;
        				builder.trackFiles = basePlaylist.trackFiles;
        				builder.trackDescriptions = basePlaylist.trackDescriptions;
        				playlist = builder.addTracks(filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
					}
				}

				// Checked after build because cancellation can arrive while addTracks or build is
				// running.
				if(builder != null && builder.isCancelled()) {
					// Cancelling building of this playlist object
	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}

				// The playlist service is told first, and sendPlaylistExpanded makes this the
				// current playlist. A save that follows therefore writes the expanded version.
				if(playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					sendPlaylistExpanded(playlist);
					if(saveAfterExpanding)
						savePlaylist(playlist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}

			// Save a playlist in a background thread
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded or expanded yet this is null, and savePlaylist
				// reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = workIntent.getStringExtra(PARAM_FILENAME);
				savePlaylist(playlist, filename);

			// Cancelling is handled in onStartCommand
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// Cancel loading action;
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					// Cancel expand action;
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the cancel intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
	    loader = new PlaylistLoader();
        try {
            // The time is taken before loading, so a slow load does not add to the measured age.
            long curMillis = System.currentTimeMillis();
            loader.load(this, filename);
            if(loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if(loader.isCancelled() || loader.hasFailed())
                return playlist;
            // With a limit of one day (86,400,000 ms) and a file stamped 25 hours earlier, the age
            // is 90,000,000 ms, which exceeds the limit and makes the playlist STALE. A stamp in
            // the future gives a negative age and is also treated as stale.
            long ageMillis = curMillis - loader.loadedTimeMillis;
            if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                // The playlist is too old
                setStatus(PlaylistStatus.STALE);
                return null;
            }
    		// Status becomes FRESH and the playlist service is notified here. The static current
    		// playlist is set later by sendPlaylistLoaded.
    		playlist = loader.getPlaylist(this);
        	setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e1) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e2) {
			e2.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
	    return playlist;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extras, which use a
	 * different prefix.
	 */
	public static String getActionPrefix() {
		return "com.Soldeno.LaguLetto.Audio534209.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void sendPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist == null) {
			// Nothing to process
			return;
		}
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Besides broadcasting, this makes the loaded playlist the one that expand and save work
        // on.
        currentPlaylist = playlist;
        intent.putExtra(PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastMgr.sendBroadcast(intent);
	}

	private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell the reason apart, for example NOT_FOUND, STALE or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(PARAM_FILENAME, filename);
        broadcastMgr.sendBroadcast(intent);
	}

	private void sendPlaylistExpanded(Playlist playlist) {
		if(playlist == null) {
			// Nothing to process
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastMgr.sendBroadcast(intent);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PARAM_FILENAME, filename);
        broadcastMgr.sendBroadcast(intent);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

    	setStatus(PlaylistStatus.SAVING);
        // Replaces any loading loader in the field, and onDestroy skips cancelling it while status
        // is SAVING.
        loader = new PlaylistLoader(playlist);
    	try {
	        loader.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so the static readers see the new value as soon as this
	 * returns. Every status change goes through here.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_STATE, Context.MODE_PRIVATE);
		if(sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null) {
				editor.putString(STATE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before the call, such as ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) 
            intent.putExtra(PARAM_FILENAME, filename);
        if(playlistId != null) 
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastMgr.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so callers need only a context, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, since an expand may end with
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_STATE, Context.MODE_PRIVATE);
		if(sharedPref != null && sharedPref.contains(STATE_STATUS)) {
			String statusName = sharedPref.getString(STATE_STATUS, PlaylistStatus.UNKNOWN.name());
			return PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The filename is not checked here. A null or empty name is rejected when the intent is
	 * handled, with ERROR_LOADING.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent workIntent =  new Intent(ACTION_LOAD, null, context,
				Audio534209_PlaylistManager.class);
		workIntent.putExtra(PARAM_FILENAME, filename);
		workIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// i.e. no limit
		return workIntent;
	}

}
