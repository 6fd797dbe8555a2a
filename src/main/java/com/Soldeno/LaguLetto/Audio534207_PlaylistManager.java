/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. Progress is kept in a volatile status
 * field and copied into SharedPreferences, so the static isLoading, isSaving and isExpanding
 * queries can read it without the service instance. The static currentPlaylist links the actions:
 * a successful load or expand sets it, and expand and save read it, so they need an earlier load
 * or a setCurrentPlaylist call. A cancel request arrives through onStartCommand on the main thread
 * and marks the loader and builder that the worker is using as cancelled. Fresh loads and finished
 * expansions are also passed to AudioService.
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

public class Audio534207_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives any one service instance. A load that is not cancelled, a successful
	 * expand, or setCurrentPlaylist sets it; expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load and save. It is volatile because onStartCommand and onDestroy set its
	 * state to CANCELLED from the main thread while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel request in onStartCommand. The load and expand paths check it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Name of the preferences file that keeps the last status, so other components can read it
	 * through getStatus.
	 */
	private static final String PREFS_NAME = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager";

	private static final String STATUS = "STATUS";
	
	/** Keys for extras in our notifications and requests. */
	private static final String EXTRA_FILENAME = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Broadcast-related constants. */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.broadcast.ERROR";

	/** Actions we handle. */
	private static final String ACTION_LOAD = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.action.CANCEL";
	
	public Audio534207_PlaylistManager()
	{
		super("Audio534207_PlaylistManager");
		
		// This sets only the in-memory field; the preferences keep whatever was last written until
		// setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/*
	 * Creates an Intent to load a playlist without a maximum age.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		// Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept a file
		// of any age; without the extra, onHandleIntent would use a one-day limit.
		Intent i = new Intent(ACTION_LOAD, null, ctx, Audio534207_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/*
	 * Loads the playlist file; returns null if it is missing, stale or could not be read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus errorStatus;
		
		try
		{
			// Taken before the load, so the time spent reading the file is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			
			// The file is parsed only when the loader ends neither cancelled nor failed.
			// Otherwise this returns null; a failed load sets ERROR_LOADING.
			if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			else if (!loader.isCancelled())
			{
				// Example: with a one-day limit (86,400,000 ms) and a file saved two days earlier,
				// age is 172,800,000, which is over the limit, so the status is STALE and null is
				// returned. A negative age, from a timestamp later than now, is also STALE unless
				// maxAgeMillis is 0 or less.
				long age = now - loader.loadedTimeMillis;
				if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			
			// Reached when the loader failed, was cancelled or found a stale file; playlist is
			// still null here.
			return playlist;
		}
		catch (FileNotFoundException fnfe)
		{
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		// Only the two exception paths get here, so the status records why the file could not be
		// read.
		setStatus(errorStatus);
		
		return playlist;
	}
	
	public static String getActionPrefix()
	{
		// Shared by the action and broadcast names; the EXTRA_ keys use a different prefix that
		// lacks this part.
		return "com.Soldeno.LaguLetto.Audio534207.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	private void savePlaylist(Playlist pl, String filename)
	{
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if ((pl != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Storing the saving loader in the field lets a cancel request reach it, but onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				
				return;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Getting here meant something went wrong.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// commit() writes synchronously, so another component that calls getStatus right after
		// this sees the new value.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null)
			{
				ed.putString(STATUS, newStatus.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlist_id)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Read after the caller's setStatus, so the broadcast carries the error or cancel status
		// that was just set.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlist_id != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/*
	 * Playlist manager is expanding if and only if its status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		return ps == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/*
	 * Playlist manager is loading when it's either loading the Playlist file or expanding it.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);
	}
	
	/*
	 * Like isLoading(), Playlist manager is saving when it's either expanding the Playlist or saving it.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus ps = getStatus(ctx);
		return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
	}
	
	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		
		// Reads the stored value, so it reflects the last run even after the service has stopped;
		// UNKNOWN if nothing was ever written.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS))
			{ 
				ps = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ps;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this, so it must exist before onHandleIntent runs.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is not cancelled during SAVING, so destroying the service does not stop a
		// save partway through.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename is checked, so an empty request still passes through
				// LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is one day.
				final long max_age_msecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if ((filename != null) && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, max_age_msecs);
					// Cancellation is checked before the result, so a cancel wins even when a
					// playlist was loaded.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						// Broadcast the news if we actually have the playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set only when the load was not cancelled and returned a playlist.
						currentPlaylist = pl;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist source_playlist = Audio534207_PlaylistManager.currentPlaylist;
				Playlist expanded_playlist = null;
				// Stays empty when there is no source playlist; that branch sends no id.
				String playlist_id = "";
				
				if (source_playlist != null)
				{
					playlist_id = source_playlist.id;
					
					// A missing resource-id extra reads as 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source_playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so that a cancel from onStartCommand can reach the
							// builder while addTracks and build are running.
							expander = new Playlist.PlaylistBuilder(source_playlist.id, source_playlist.name);
							String[] files = resources.getStringArray(files_res_id);
							String[] titles = resources.getStringArray(titles_res_id);
							String[] descriptions = resources.getStringArray(descriptions_res_id);
							String[] track_types = resources.getStringArray(track_types_res_id);
							
							expander.description = source_playlist.description;
							expander.year = source_playlist.year;
							expander.author = source_playlist.author;
							expander.url = source_playlist.url;
							
							expanded_playlist = expander.addTracks(files, titles, descriptions, track_types).build();
						}
					}
					
					// Check for expander cancelled
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					
					if (expanded_playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded_playlist);
						
						// Tell any interested parties that the Playlist can be accessed.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaces the loaded playlist, so a later ACTION_SAVE writes the expanded
						// version.
						currentPlaylist = expanded_playlist;
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
						
						broadcaster.sendBroadcast(broadcastIntent);
						
						// Save the playlist if it was requested.
						if (save_after_expanding)
						{
							// savePlaylist moves the status on from EXPANDED to SAVING and then to
							// SAVED or ERROR_SAVING.
							savePlaylist(expanded_playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again when its arguments are valid, and ERROR_SAVING
				// when they are not.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing. All work is done in onStartCommand(Intent, int, int).
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread as soon as the request arrives, not in the worker queue,
				// so work already running sees these flags. stopSelf leads to onDestroy, and the
				// super call below still queues this intent, which onHandleIntent ignores.
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
