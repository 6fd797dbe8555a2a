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

/**
 * An <code>IntentService</code> that provides the capability to load, save, and expand
 * playlist manifests in the background and reports the results as local broadcasts.
 */
public class Audio534191_PlaylistManager extends IntentService {

	/**
	 * The action prefix for all actions handled by this service.
	 */
	private static final String ACTION_PREFIX = "com.Soldeno.LaguLetto.Audio534191.PlaylistManager."; //$NON-NLS-1$

	/**
	 * Action that causes the service to load a playlist manifest. The playlist manifest to
	 * be loaded is identified using {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD"; //$NON-NLS-1$
	
	/**
	 * Prefix of the actions that are sent as local broadcasts.
	 */
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast."; //$NON-NLS-1$

	/**
	 * Action that causes the service to save the current playlist. The file to which the
	 * playlist is to be saved is identified using {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE"; //$NON-NLS-1$

	/**
	 * Action that causes the service to expand the playlist already loaded by the service.
	 * The playlist is saved afterwards only if {@link #EXTRA_SAVE_AFTER_EXPANDING} is true.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND"; //$NON-NLS-1$

	/**
	 * Action that cancels any running load or expansion and stops the service.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL"; //$NON-NLS-1$

	/**
	 * Intent action that indicates the named playlist has been loaded by the service. The
	 * file name and the playlist id are included as extras.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$

	/**
	 * Intent action that indicates the named playlist was not loaded. The status and the
	 * file name are included as extras.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$

	/**
	 * Intent action that indicates that the current playlist was expanded. The id of the
	 * expanded playlist is included as an extra.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$

	/**
	 * Intent action that indicates that the current playlist was saved. The file name is
	 * included as an extra.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$

	/**
	 * Intent action that indicates that an error occurred during processing. The service
	 * status is always included; the file name and playlist id are included when known.
	 */
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$

	/**
	 * String extra identifying the filename of the playlist.
	 */
	private static final String EXTRA_FILENAME = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$

	/**
	 * Long extra identifying the maximum age of the playlist in milliseconds before it is
	 * considered stale. If the extra is not included in the Intent when loading a playlist
	 * then it defaults to 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	
	/**
	 * Boolean extra indicating if the playlist should be saved to {@link #EXTRA_FILENAME}
	 * after expansion. Only used with {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	
	/**
	 * String extra that carries the id of a playlist in broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$

	/**
	 * String extra that carries the name of the service status in broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	/**
	 * Integer extra for {@link #ACTION_EXPAND} that specifies the resource id of the string
	 * array of streaming servers and files to expand.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	
	/**
	 * Integer extra for {@link #ACTION_EXPAND} that specifies the resource id of the string
	 * array of titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/**
	 * Integer extra for {@link #ACTION_EXPAND} that specifies the resource id of the string
	 * array of descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	
	/**
	 * Integer extra for {@link #ACTION_EXPAND} that specifies the resource id of the string
	 * array of track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	
	/**
	 * <code>localBroadcaster</code> is used to support intra-application message passing.
	 */
	private LocalBroadcastManager localBroadcaster;

	/**
	 * Object used to load and save playlists on the local file system.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Object used to expand a loaded playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set when a cancel action has been received.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the status last written to shared preferences by setStatus. broadcastError reads
	 * this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * This field is static, so it is shared by every instance of the service and by static
	 * callers. It outlives a single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Default constructor.
	 */
	public Audio534191_PlaylistManager() {
		// The name passed to IntentService is used for its worker thread.
		super(Audio534191_PlaylistManager.class.getSimpleName());
	}

	
	/**
	 * Get the prefix of the actions handled by this service.
	 * @return the action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Create a "LOAD" <Intent> action that identifies the playlist to be loaded.
	 * @param context the context the intent is created for.
	 * @param path the filename of the playlist manifest to be loaded.
	 * @return the populated <Intent>
	 */
	static Intent createLoadIntent(final Context context, final String path) {
		final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio534191_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, path);
		// Intents built here send 0, which turns off the age check in loadPlaylist. The one-day
		// default applies only when the extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}


	/**
	 * Whether the saved status shows that loading or expanding is in progress.
	 * @return <code>true</code> if the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Whether the saved status shows that expanding is in progress.
	 * @return <code>true</code> if the saved status is EXPANDING.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	

	/**
	 * Whether the saved status shows that saving or expanding is in progress.
	 * @return <code>true</code> if the saved status is SAVING or EXPANDING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Return the current loaded and expanded playlist.
	 * @return the current loaded and expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Read the value of the saved status from persistent storage.
	 * @param context the ContextWrapper used to get shared preferences.
	 * @return the result of extracting the status from the shared preferences.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name and the "STATUS" key must match the ones setStatus writes.
		final SharedPreferences preferences =
			context.getSharedPreferences("com.Soldeno.LaguLetto.Audio534191.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if ((preferences != null) && (preferences.contains("STATUS"))) { //$NON-NLS-1$
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); //$NON-NLS-1$
		}
		return status;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// This must be set before any intent is handled, because every result is sent through it.
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so an in-progress save can run on. The
		// expander is cancelled in every state.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isRunning() || this.loader.isPending())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {

		Resources resources;

		// A null intent is ignored and does not change the status.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is set before validation so that an error broadcast carries a status
				// for this action.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename))) { //$NON-NLS-1$
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					final Playlist currentPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked only after loading returns. Any of the three flags
					// reports CANCELLED_LOADING even when a playlist was loaded.
					if (
							(this.cancelled) 
							|| ((this.loader != null) && (this.loader.isCancelled())) 
							|| ((this.expander != null) && (this.expander.isCancelled())) 
					) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else {

						// A null result covers the stale, not found, failed and cancelled-loader
						// cases. The status in the broadcast tells them apart.
						if (currentPlaylist == null) {
							final Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							this.localBroadcaster.sendBroadcast(notLoadedIntent);
						} else {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static field is set before the broadcast, so receivers can
							// read it through getCurrentPlaylist.
							Audio534191_PlaylistManager.currentPlaylist = currentPlaylist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
							this.localBroadcaster.sendBroadcast(loadedIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a later setCurrentPlaylist does
				// not affect this expansion.
				final Playlist currentLoadedPlaylist = currentPlaylist;

				if (currentLoadedPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				} else {
					final String playlistId = currentLoadedPlaylist.id;
					// The four resource ids default to 0, which is not a valid resource id.
					// Callers must supply every one of them.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is true and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && //$NON-NLS-1$
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
					;
					Playlist playlist = null;
					if (this.cancelled) {
						// If already cancelled don't bother 
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentLoadedPlaylist.id);
						return;
					} else if ((resources = this.getResources()) != null) {
						this.expander 
							= 
							new Playlist.PlaylistBuilder(
								currentLoadedPlaylist.id, 
								currentLoadedPlaylist.name
							);
						
						final String[] fileArray = resources.getStringArray(filesResId);
						final String[] titlesArray = resources.getStringArray(titlesResId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						final String[] typesArray = resources.getStringArray(typesResId);
						this.expander.description = currentLoadedPlaylist.description;
						this.expander.language = currentLoadedPlaylist.language;
						this.expander.category = currentLoadedPlaylist.category;
						this.expander.version = currentLoadedPlaylist.version;

						playlist = 
							this
								.expander
									.addTracks(
										fileArray, 
										titlesArray, 
										descriptionsArray, 
										typesArray
									)
									.build();
					}

					// Expander cancellation is checked before the null result, so a cancelled
					// build reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if ((this.expander != null) && (this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
					} else if (playlist == null) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistId);
					} else {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// From here on, the expanded playlist replaces the loaded one, and a
						// later SAVE writes this expanded playlist.
						currentPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.localBroadcaster.sendBroadcast(expandedIntent);
						if (saveAfterExpanding) {
							this.savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever the static field holds. A null playlist ends in
				// ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/** Load the named playlist.
	 * @param filename the filename of the playlist to load.
	 * @param maxAgeMilliSecs the maximum accepted age of the playlist, or 0 for any age.
	 * @return the playlist or <code>null</code> if it is stale or an error occurs. 
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();

		try {
			final long currentTimeMilliSecs = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled or failed load returns null; a cancelled one leaves the status as the
			// caller set it, a failed one sets ERROR_LOADING.
			if (this.loader.isCancelled() || this.loader.hasFailed()) {
				if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				// The time is taken before the load starts, so the load's own duration is not
				// counted in the age.
				final long elapsedTime = currentTimeMilliSecs - this.loader.loadedTimeMillis;

				// If a maximum age is specified and the playlist is older, set the
				// status to STALE and return no playlist
				if ((maxAgeMilliSecs > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMilliSecs))) {
					this.setStatus(PlaylistStatus.STALE);
					playlist = null; 
				} else {
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first
			// to get NOT_FOUND.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}


	/** Save the expanded playlist.
	 * @param playlist the expanded playlist to save.
	 * @param filename the name of the file to save the playlist as.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (
			(playlist == null) 
			|| (filename == null) 
			|| ("".equals(filename)) 
		) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced, so onDestroy and a CANCEL now act on the saving
			// loader. onDestroy leaves it alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent saveIntent = new Intent();
				saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				this.localBroadcaster.sendBroadcast(saveIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is stored both in the field and in preferences. commit writes synchronously, so
	 * readStatus sees the new value as soon as this method returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		// Always keep a copy of the current status
		this.status = status;

		// Update the status in the shared preferences so callers can check it without
		// having to register for broadcasts.
		final SharedPreferences preferences = getSharedPreferences("com.Soldeno.LaguLetto.Audio534191.PlaylistManager", MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name()); //$NON-NLS-1$
				editor.commit();
			}
		}		
	}


	/**
	 * Broadcast an error message to notify callers that an error has occurred.
	 * @param filename the filename of the playlist being processed.
	 * @param id the unexpanded playlist ID being processed.
	 */
	private void broadcastError(final String filename, final String id) {
		final Intent statusIntent = new Intent();
		statusIntent.setAction(ACTION_BROADCAST_ERROR);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so setStatus must be called before each broadcastError.
		statusIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		this.localBroadcaster.sendBroadcast(statusIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued. That lets CANCEL set the flags
		// while onHandleIntent is still busy on the worker thread. The queued CANCEL intent
		// matches no branch in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
