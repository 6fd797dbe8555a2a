/*
 * Activity that lists one playlist's tracks in a RecyclerView and drives playback, caching,
 * ringtone setting and track info for them. The playlist is built in memory from resource arrays,
 * or, when those arrays make it expandable, it is loaded or expanded by
 * Audio534203_PlaylistManager. The manager is started with intents, hands the result back through
 * its static current playlist, and announces it with local broadcasts. onStart binds AudioService
 * and AudioCacheService and registers the broadcast receivers; onStop saves the playlist, cancels
 * the cache sync task, unbinds and unregisters, so those calls must stay paired. The playlist
 * field, the bound services and lazily looked-up views are shared by the UI callbacks, the
 * receivers, the service connections and CacheSyncTask.
 */
package com.Soldeno.LaguLetto;

import android.Manifest;
import android.app.Activity;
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

import com.Soldeno.LaguLetto.CacheItem.Status;
import com.Soldeno.LaguLetto.Playlist.AdvanceReason;
import com.Soldeno.LaguLetto.Playlist.PlaylistMode;
import com.Soldeno.LaguLetto.Playlist.Source;
import com.Soldeno.LaguLetto.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the media control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio534203
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	
	/**
	 * Background color of the media controls, set from onToolbarSwatchReady only when the swatch
	 * color is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
	 * restored with the instance state and compared with the no_track string to decide whether the
	 * title may be overwritten or blanked.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private SeekBar seekBar;
	/**
	 * The refresh menu item, or null before the menu exists or when the item was removed;
	 * startRefreshProgress relies on the null to defer the progress display.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is asked for before the menu exists; onCreateOptionsMenu starts
	 * the progress once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; true only on the expandable path.
	 */
	private boolean needRefresh;
	/**
	 * True when the track arrays describe a playlist that Audio534203_PlaylistManager must load or
	 * expand; it chooses between manager loading and building the list in memory, and gates saving
	 * in onStop and the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed
	 * once, by refreshPlaylistView or by the player connection, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once the playlist and service are both ready; onCreate resets
	 * it to false.
	 */
	private boolean autoPlayFirst;
	int rotation = -1;				// The physical orientation of the device, as reported by getRotation() method of the device's display.
	private boolean configRetained;
	
	/**
	 * -1 until onCreate resolves the theme accent color; its color name fills the share text when
	 * no track text can be built.
	 */
	int accentColor = -1;
	private int highlightColor = 0xdfffffff;
	/**
	 * Tint of the inactive shuffle and repeat indicators; it starts equal to highlightColor and
	 * applyToolbarTheme derives it from the toolbar theme.
	 */
	private int defaultColor = highlightColor;
	
	// Pending permission request code and selected track, kept until the permission result arrives.
	private int pendingRequestCode = -1;
	/**
	 * Both values go back to -1 when the user declines, cancels, or once the permission result has
	 * been handled, so a stale index can't be reused.
	 */
	private int pendingTrackIndex = -1;
	
	// Persist currently loaded playlist for configuration changes (rotation, etc).
	private Playlist playlist;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected;
	 * they are assigned only here.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;
	/**
	 * When true the share item is always shown in the toolbar with its icon, otherwise it is
	 * removed from the menu.
	 */
	private boolean shareActionEnabled = true;
	
	/**
	 * Static, so every instance of this activity shares one parent checker used by
	 * isParentReachable.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheListener pendingLoad;
	
	/**
	 * True between the cache service connecting and onStop unbinding it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * The running cache sync; a new one starts on every cache service connection and onStop
	 * cancels it.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * One Toast is reused so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	
	/**
	 * Created with the activity, so posted work runs on the main thread after the current callback
	 * returns; dialog changes requested from inside dialog callbacks are deferred through it.
	 */
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The steps run in order: controls are inflated before their buttons are looked up, and
		// the recycler view is set up before the playlist is built because refreshPlaylistView
		// needs it.
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Default the content title.
		setToolbarTitle(R.string.Audio534203_activity_title);
		
		// Media controls (we use a stub for the included layout, so we have to inflate it if it
		// hasn't been set to gone, as defined in the activity's content view).
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// findViewById returns null for the stub when the layout has no stub with this ID or it
		// was already inflated, in which case the controls are used as they are.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with the ID from its own layout, so later lookups
			// of R.id.music_controls find the controls themselves.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// The stub is hidden when inflation gives no view.
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		
		// Buttons.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);
		
		// Set up the recycler view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes skip re-laying
		// out the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (accentColor == -1)
			accentColor = ColorUtils.getAccentColor(this);

		// Check for recreation.
		boolean needTrackInfo = false;	// Whether track info is showing or pending.
		// Keys read here must match those written in onSaveInstanceState, including the
		// LastBad7Html spelling.
		if (savedInstanceState != null)
		{
			// We're being recreated.
			// Get the state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			needTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored pending item means a fetch was running; the managed progress dialog is
			// shown again on recreation and onPrepareDialog then restarts the fetch for this item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				needTrackInfo = true;

			// Track info.
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Set up the status line.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			// Update the UI.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// A missing extra gives -1, meaning no auto-play request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayFirst = false;
	
		// When the manager is already loading, for example after a rotation, no second load is
		// started; the receiver picks up the result instead.
		if (Audio534203_PlaylistManager.isLoading(this) == false)
		{
			// Whether the playlist is expandable is decided from the track types and files arrays
			// alone.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio534203_track_types, R.array.Audio534203_track_files);
			if (playlistExpandable == true)
			{
				// Ask the playlist manager to load the playlist.
				needRefresh = true;
				// The playlist manager receives a maximum cache age: 0 forces a fresh load while
				// track info is showing or being fetched, otherwise one day.
				long loadAge = (showingTrackInfo == true || needTrackInfo == true) ? 0 : DateUtils.DAY_IN_MILLIS;
				Intent managerIntent = new Intent("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.LOAD", null, this, Audio534203_PlaylistManager.class);
				managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534203_playlist.json");
				managerIntent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.MAX_AGE_MILLISECS", loadAge);
				// The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
				// second one triggers expandPlaylist.
				startService(managerIntent);
			}
			else
			{
				// Non-expandable playlists are built directly from the four resource arrays, with
				// the persisted shuffle and repeat modes and the class name as playlist ID, then
				// shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio534203/playlist_975076_245788_534203";
				builder = builder.withTracks(this, R.array.Audio534203_track_files, R.array.Audio534203_track_titles, R.array.Audio534203_track_descriptions, R.array.Audio534203_track_types);
				builder.source = Source.AUTOMATIC;
				builder.mode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.playlistId = getClass().getName();
				playlist = builder.build();
				
				refreshPlaylistView();
			}
		}
		else
		{
			// On a first creation while the manager is busy, the expandable flag is recomputed; on
			// recreation the restored value is kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio534203_track_types, R.array.Audio534203_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio534203_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		
		// Prepare to maintain volume across player instances.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Advertize.
		AdHelper.loadAds();
		
		// Get screen rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		
		// Apply toolbar or default theme.
		applyToolbarTheme(-1);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With the share action enabled the item is forced into the toolbar as an icon; otherwise
		// it is removed entirely.
		if (shareActionEnabled == true)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Update refresh icon if we're supposed to or not.
		if (needRefresh == true)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady == true)
				startRefreshProgress();
		}
		else
		{
			// Clearing refreshItem makes later startRefreshProgress calls only record a pending
			// request.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
			// Always answers with the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();		// Save list position and play state before we refresh.
				expandPlaylist();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				// Repeat changes are ignored until a playlist exists, and then fall through to the
				// superclass.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.share:
			{
				String text = "";
				if ((audioService != null) && (audioService.isSeekable() == true))
				{
					String title = audioService.getNowPlayingTitle();
					if (title != null)
					{
						// A title equal to the no_track placeholder is not shared.
						if ((title.length() > 0) && (title.equals(getString(R.string.no_track)) == false))
							text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isPlayable() == true))
						text = text + ((text.length() > 0) ? " " : "") + currentItem.uri;
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					text = nowPlayingText(currentItem);
				}
				// The fallback names the accent color inside the listening_to string, so the share
				// text is never empty.
				if (text.length() == 0)
					text = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				// The stop request goes through the service's own stop action and class; without a
				// bound service the item is still treated as handled.
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		
		// Items not handled here go to the superclass, whose result is returned.
		if (handled == false)
		{
			if (super.onOptionsItemSelected(item) == true)
				return(true);
			return(false);
		}
		return(true);
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialog IDs: 2 is the track info dialog and 3 is the indeterminate progress shown
		// while the info is fetched.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so updateTrackInfoViews and
				// onSaveInstanceState can reach its children.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Clearing the flag on OK or cancel keeps a later recreation from showing
						// the dialog again, since the flag is saved with the instance state.
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
				return(builder.create());
			}
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the background fetch and removes
						// the dialog so it is rebuilt and re-prepared next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return(dialog);
			}
		}
		return(super.onCreateDialog(id));
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// The info dialog is refilled each time it is shown, because the managed dialog is reused
		// between showings.
		if (id == 2)
		{
			updateTrackInfoViews();
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// Live streams are queried for stream status unless their URI is the last one
				// whose query failed, in which case the dialog is shown with an empty result
				// directly.
				if (item.source.isLive())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingItem = item;
						StreamInfoTask.PlaylistListener streamListener = new Audio534203_StreamInfoListener(this, item);
						StreamInfoTask task = new StreamInfoTask(streamListener);
						trackInfoTask = task;
						task.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, PlaylistResult.empty());
					return;
				}
				
				// Non-live items fetch metadata through a callback bound to this activity and
				// item, which reaches showTrackInfo when done.
				pendingItem = item;
				InfoCallback listener = new Audio534203_TrackInfoCallback(this, item);
				// Asset tracks are read from the APK's assets, with the playlist folder prefixed
				// when set; folder f and URI a.mp3 open f/a.mp3.
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					trackInfoTask = task;
					// If the asset can't be opened, the task and pending item are cleared and the
					// fallback is posted so it runs after this prepare pass.
					try
					{
						String uri = item.uri;
						String folder = playlist.folder;
						String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Audio534203_TrackInfoWithoutMetadata(this, item));
						}
						return;
					}
				}
				// Other items have their metadata fetched from the URI itself.
				MetadataFetchTask task = new MetadataFetchTask(listener);
				trackInfoTask = task;
				task.execute(new String[] {item.uri});
				return;
			}
			// Nothing pending, as after a restore without an item: no info can be got, so the
			// progress dialog is removed and the failure shown, deferred until this prepare pass
			// is over.
			if (handler != null)
			{
				handler.post(new Audio534203_TrackInfoFailure(this));
			}
		}
	}
	
	/** Fills the track info dialog's views from the trackInfo fields while it is showing. */
	void updateTrackInfoViews()
	{
		// Runs only while the dialog is showing and its view exists, so calls at other times do
		// nothing.
		if ((showingTrackInfo == true) && (trackInfoView != null))
		{
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
			
			// Each section is hidden as a whole when its text is empty.
			showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			
			View heading = trackInfoView.findViewById(R.id.description_heading);
			View line = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			// The description is handled here rather than through showTrackInfoSection because it
			// also restores the scroll position.
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
			{
				if (heading != null)
					heading.setVisibility(View.VISIBLE);
				if (line != null)
					line.setVisibility(View.VISIBLE);
				if (descriptionText != null)
				{
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// Restore the scroll position once the layout is done.
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null)
					{
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					// Returns after a shown description; the hidden branch needs no scroll
					// restore.
					return;
				}
			}
			else
			{
				if (heading != null)
					heading.setVisibility(View.GONE);
				if (line != null)
					line.setVisibility(View.GONE);
				if (descriptionText != null)
					descriptionText.setVisibility(View.GONE);
			}
		}
	}
	
	/** Shows one heading/line/text group of the track info dialog, or hides it when the text is empty. */
	private void showTrackInfoSection(int headingId, int lineId, int textId, String text)
	{
		// Callers must have checked that trackInfoView is not null; any missing child view is
		// skipped on its own.
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView textView = (TextView)trackInfoView.findViewById(textId);
		if ((text != null) && (text.length() > 0))
		{
			if (heading != null)
				heading.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (heading != null)
				heading.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (textView != null)
				textView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Submenu checks come from the persisted preferences, not from the playlist, so they match
		// what the next launch will use.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				PlaylistMode mode = getSavedShuffleMode();
				int id = (mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode repeat = getSavedRepeatMode();
				int id = R.id.repeat_mode_off;
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
				switch (repeat)
				{
					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		return(super.onPrepareOptionsMenu(menu));
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio534203_activity_title));
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return("Audio");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from the activity_000_classes array resource.
		return(getResources().getStringArray(R.array.activity_000_classes));
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the static navigation helper whether a parent activity can be reached in the
		// material style.
		return(navigationHelper.isReachable(this, "material"));
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen.
		if (requestCode == 50)
		{
			// With the settings permission now granted, the saved ringtone request continues to
			// the storage permission step; otherwise it is dropped.
			if (canWriteSettings() == true)
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAds();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// The ad refresh on restart happens only for expandable playlists.
		if (playlistExpandable == true)
			AdHelper.refresh();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read on each start so a changed preference is picked up.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the media player service to get access to changes.
		if ((serviceBound == false) && (bindRequested == false))
		{
			bindRequested = true;
	    	Intent intent = new Intent("com.Soldeno.LaguLetto.audio.action.START", null, this, AudioService.class);
	    	// The same player-type extra 0 is sent with the play requests in onClick and in
	    	// download-and-play.
	    	intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; the cache sync starts once it is connected.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// If our broadcast receiver isn't instantiated, do so.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED");
			filter.addAction("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED");
			filter.addAction("com.Soldeno.LaguLetto.broadcast.TRACK_CHANGED");
			filter.addAction("com.Soldeno.LaguLetto.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Same for the ringtone receiver.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Soldeno.LaguLetto.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Same for the playlist manager.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Before the service connects this shows the idle state: disabled seek bar, zero times and
		// the no_track title.
		refreshPlayerUi();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor)
	{
		// Color the media controls with the background color.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		// Apply the foreground icon and text color.
		applyToolbarTheme(contrastColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onDestroy()
	{
		// Any track info fetch is cancelled and the service reference is dropped before the
		// activity goes away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The list position and play state are saved on every pause so refreshPlaylistView can
		// restore the list position.
		savePlaybackState();
		
		configRetained = false;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

		// The expandable playlist is saved on stop unless the manager is already saving it.
		if ((playlistExpandable == true) && (Audio534203_PlaylistManager.isSaving(this)) == false)
			savePlaylist();
		
		// The sync task is cancelled before the cache service is unbound; its loop checks
		// isCancelled between items and onPostExecute skips the list refresh.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds only when a bind was requested, since unbindService on a connection that was
		// never bound throws.
		if ((serviceBound == true) || (bindRequested == true))
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// The cache connection is unbound without a check because onStart always binds it.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The title view and seek bar are looked up again on the next use.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}
	
	private SharedPreferences getAppPreferences()
	{
		// Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE settings; the list
		// position uses the activity's own getPreferences file.
		return(getSharedPreferences("com.Soldeno.LaguLetto.AudioActivity", Context.MODE_PRIVATE));
	}
	
	/**
	 * Request codes 1, 2 and 3 are the context menu groups, mapped to ringtone, notification and
	 * alarm types for the stored track index.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Call the super if we don't handle the request code.
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		// The pending request is cleared whatever the outcome, including for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// This happens when changing the orientation.
		configRetained = true;
		
		return(super.onRetainCustomNonConfigurationInstance());
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Each key written here is read back in onCreate under the same name.
		super.onSaveInstanceState(outState);

		// Save any player status, for recreation after a rotation.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog shows; otherwise no value is written
		// and onCreate restores 0.
		if (showingTrackInfo == true)
		{
			if (trackInfoView != null)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null)
				{
					trackInfoScrollY = scroller.getScrollY();
			    	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Save action bar update state.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		// Save the status line.
		outState.putString("StatusText", statusText);
	}
	
	private void startRefreshProgress()
	{
		boolean pending = false;
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
		else
			pending = true;
		startProgressWhenReady = pending;
	}
	
	private void stopRefreshProgress()
	{
		// Collapsing also clears any pending start, so a later menu creation does not restart
		// progress.
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}

    /**
     * Ticks once a second while the service is playing: it copies the service position to the seek
     * bar and time label and reposts itself, stopping once playback stops or the seek bar is
     * cleared in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; SeekBar clamps the -1 progress to its
                    // minimum and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

	@Override
	public void createItemContextMenu(ContextMenu menu, int position)
	{
		// The group ID picks the action and the item ID carries the list position;
		// onContextItemSelected reads both back.
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				// Track info is offered only for a real item; a missing item gets a generic header
				// but still the sound and share entries.
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry needs phone service; notification and alarm don't.
				if ((ringtoneMenuEnabled == true) && (hasPhoneService() == true))
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationMenuEnabled == true)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmMenuEnabled == true)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareMenuItemEnabled == true)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				// Groups 11-19 go to the tracks their handlers act on: play to any track, pause and
				// stop to the service's current track, rewind also to others while the cache
				// service is bound, and the download entries to remote files (cancel needs the
				// bound cache service).
				if (item != null)
				{
					// current is true only when the service holds this same playlist and the
					// pressed position is playable.
					boolean current = (audioService != null) && (playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isPlayable(position) == true);
					menu.add(14, position, 0, R.string.audio_context_menu_play);
					if (current == true)
					{
						menu.add(16, position, 0, R.string.audio_context_menu_pause);
						menu.add(17, position, 0, R.string.audio_context_menu_stop);
					}
					if ((current == true) || ((audioService != null) && (cacheService != null)))
						menu.add(18, position, 0, R.string.audio_context_menu_rewind);
					if ((item.isRemote() == true) && (item.source.isLive() == false))
					{
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
						if (cacheService != null)
							menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					}
				}
			}
		}
	}
	
	@Override
	public void playItemAt(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		
		playTrack(position);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Items without a position ID belong to the superclass.
		if (id == -1)
			return(super.onContextItemSelected(item));

		int group = item.getGroupId();
		// For the three sound groups the group number also serves as the permission request code;
		// when system settings are writable the flow goes straight to the storage check, otherwise
		// the user is first sent to grant write settings.
		switch (group)
		{
			case 1:		// ringtone
			{
				if (ringtoneMenuEnabled == false)
					break;
				if (canWriteSettings() == true)
					requestStorageAndSetRingtone(1, id);
				else
					requestWriteSettingsPermission(1, id);
				break;
			}
			case 2:		// notification sound
			{
				if (notificationMenuEnabled == false)
					break;
				if (canWriteSettings() == true)
					requestStorageAndSetRingtone(2, id);
				else
					requestWriteSettingsPermission(2, id);
				break;
			}
			case 3:		// alarm sound
			{
				if (alarmMenuEnabled == false)
					break;
				if (canWriteSettings() == true)
					requestStorageAndSetRingtone(3, id);
				else
					requestWriteSettingsPermission(3, id);
				break;
			}
			case 4:		// share
			{
				if (shareMenuItemEnabled == false)
					break;
				
				// Share builds the text from the pressed item rather than the playing one; a
				// missing playlist or item shows an error toast instead.
				String text = "";
				int errorMessageId = 0;
				Intent shareIntent = null;
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						text = nowPlayingText(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, ColorUtils.getColorName(this, accentColor));
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						errorMessageId = R.string.error_could_not_get_selected_item;
				}
				else
					errorMessageId = R.string.error_no_playlist;
				
				if (errorMessageId != 0)
				{
					Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
					break;
				}
				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			}
			case 6:		// track info
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
					{
						// Show the progress dialog; preparing it starts fetching the info.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			case 17:		// stop
			{
				// Stop and pause act on whatever the service is playing, and only when the service
				// holds this playlist and the pressed item is playable.
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isPlayable(id) == true))
					{
						audioService.startIndex = 0;
						audioService.setResume(false);
						
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 16:		// pause
			{
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isPlayable(id) == true))
					{
						audioService.startIndex = 0;
						audioService.setResume(false);
						
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 14:		// play
			case 15:		// play from track info
			{
				playTrack(id);
				break;
			}
			// The play request is wrapped in a PendingIntent that the cache service fires once the
			// download finishes.
			case 11:		// download and play
			{
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if ((audioItem != null) && (audioItem.isRemote() == true) && (audioItem.source.isLive() == false))
				{
					// A fresh request code keeps PendingIntent from handing back an earlier match,
					// since matching ignores extras and flags 0 would keep the earlier track
					// index.
					int requestCode = RequestCodes.next();
					String title = audioItem.title;
					Intent intent = new Intent("com.Soldeno.LaguLetto.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", id);
					intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
					if (playlist != null)
						intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_ID", playlist.playlistId);
					intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_MANAGER_PREFIX", Audio534203_PlaylistManager.getActionPrefix());
					if ((title != null) && (title.isEmpty() == false))
						intent.putExtra("com.Soldeno.LaguLetto.extra.TITLE", title);
					
					// Pending intent that lets the service load the playlist itself.
					Intent loadIntent = Audio534203_PlaylistManager.createLoadIntent(this, "Audio534203_playlist.json");
					// The service also gets a PendingIntent that loads the saved playlist file, so
					// it can rebuild the playlist itself when it plays.
					intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
					if (pendingIntent != null)
					{
						// A bound cache service takes the download directly; otherwise the cache
						// service is started with a DOWNLOAD intent carrying the same auto-play
						// PendingIntent.
						if (cacheService != null)
							cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						else
						{
							// When finished, the cache service fires the pending intent to start playback.
							intent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", true);
							intent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 12:		// download
			{
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				// Only remote, non-live items can be downloaded; the others are ignored silently.
				if ((audioItem != null) && (audioItem.isRemote() == true) && (audioItem.source.isLive() == false))
				{
					// Use cache service if available.
					if (cacheService != null)
						cacheService.download(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.Soldeno.LaguLetto.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			}
			case 18:		// reset
			{
				// Rewind seeks the service to 0 when this item's playlist is active, and resets
				// the cached progress to 0; the list is redrawn only if something changed.
				boolean changed = false;
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSameAs(audioService.getPlaylist()) == true) && (playlist.isPlayable(id) == true))
					{
						audioService.startIndex = 0;
						audioService.setResume(false);
						
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(id), 0);
						changed = true;
					}
					if (changed == true)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 13:		// cancel
			{
				// Cancelling needs the bound cache service, matching the menu, which offers cancel
				// only then.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 19:		// delete
			{
				AudioItem audioItem = null;
				if (playlist != null)
					audioItem = playlist.getItem(id);
				if (audioItem != null)
				{
					// Deletion goes through the bound service when available, otherwise through a
					// DELETE intent that starts the cache service.
					if (cacheService != null)
						cacheService.deleteCachedFile(audioItem.uri);
					else
					{
						Intent intent = new Intent("com.Soldeno.LaguLetto.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.Soldeno.LaguLetto.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			}
			default:
			{
				return(super.onContextItemSelected(item));
			}
		}
		
		// Every handled group returns true, even when its preconditions failed and nothing was
		// done.
		return(true);
	}
	
	void expandPlaylist()
	{
		// The manager takes the empty template playlist through its static setter before the
		// service starts, plus the resource IDs to expand from; it saves to the playlist file
		// after expanding.
		Intent intent = new Intent("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio534203_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio534203/playlist_975076_245788_534203";
		builder.source = Source.AUTOMATIC;
		builder.mode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.playlistId = getClass().getName();
		Audio534203_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILES_RES_ID", R.array.Audio534203_track_files);
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio534203_track_titles);
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio534203_track_descriptions);
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio534203_track_types);
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534203_playlist.json");
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		
		// Progress stops on the PLAYLIST_EXPANDED broadcast or on an ERROR_EXPANDING status.
		startRefreshProgress();
	}
	
	void savePlaylist()
	{
		Intent intent = new Intent("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.action.SAVE", null, this, Audio534203_PlaylistManager.class);
		intent.putExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.FILENAME", "Audio534203_playlist.json");
		// The playlist is handed over through the manager's static slot, which the SAVE action
		// then writes to the file.
		Audio534203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;
		
		// The adapter is created once; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio534203));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Restore the saved list position.
		SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
		if (prefs != null)
		{
			// Scrolls back to the position saved by savePlaybackState, or 0 when none is stored.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// Auto-play a requested track if the service isn't busy with this playlist.
		if ((playlist != null) && (audioService != null))
		{
			// The requested track plays only when the service is ready, or is paused on a
			// different playlist; in either case the request is used up. For example,
			// autoPlayTrack 3 with the service paused on this playlist plays nothing and resets to
			// -1.
			if (autoPlayTrack >= 0)
			{
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !active))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// Without a first-track request nothing more is done.
				if (autoPlayFirst == false)
					return;
				boolean active = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isReady() || (audioService.isPaused() && !active))
					playTrack(0);
			}
			autoPlayFirst = false;
		}
	}
	
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Save the index of the first fully-visible item in the list.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// Save the player state and the playlist index.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the values are on disk before the activity
					// pauses further.
					editor.commit();
				}
			}
		}
	}
	
	void playTrack(int index)
	{
		// The local cursor moves even when the service is not bound yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, so nothing is sent when no adapter is set or the index
		// has no item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null)
			currentItem = adapter.getItem(index);
		if ((currentItem != null) && (audioService != null))
		{
			// Start the service.
			audioService.setPlaylist(playlist);
			// Every play request resets the service's startIndex to 0 and turns resume off before
			// the play action is sent.
			audioService.startIndex = 0;
			audioService.setResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", index);

			startService(intent);

			// Reset the status message for current track title section.
			titleView = null;

			// We'll initialize the UI when we make the connection, if necessary.
			if (serviceBound == false)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlayerUi();
		}
	}

	void updateShuffleIndicator(PlaylistMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// Shuffle only changes the tint and keeps whatever icon is shown.
				case SHUFFLE:
				{
					indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	void setPlaylistMode(PlaylistMode mode, String message)
	{
		// First set any local copy.
		if (playlist != null)
		{
			// Switching to shuffle reorders the local copy at once; switching back only changes
			// the mode.
			playlist.mode = mode;
			if (mode == PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		
		// Then set any active playlist.
		Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (activePlaylist != null)
		{
			activePlaylist.mode = mode;

			// Only reshuffle the service's copy when it differs from the local one.
			if (mode == PlaylistMode.SHUFFLE)
				if ((playlist == null) ? true : activePlaylist.hasSameContent(playlist) == false)
					activePlaylist.shuffle();
		}
		
		// The indicator, the preference and the optional toast follow whatever mode was set, even
		// with no playlist or service.
		updateShuffleIndicator(mode);

		// Save the setting so it persists.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	private PlaylistMode getSavedShuffleMode()
	{
		PlaylistMode mode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
			mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.mode;
			else if (audioService != null)
				mode = audioService.getPlaylistMode();
			else
				mode = PlaylistMode.SEQUENTIAL;
		}
		return(mode);
	}
	
	void updateRepeatIndicator(RepeatMode repeat)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (repeat)
			{
				case OFF:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	void setRepeatMode(RepeatMode repeat, String message)
	{
		// The service gets the new mode first, then the local copy, so both follow the same
		// setting.
		if (audioService != null)
			audioService.setRepeatMode(repeat);
		if (playlist != null)
			playlist.repeatMode = repeat;
		updateRepeatIndicator(repeat);
		
		// Save the setting so it persists.
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode repeat = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null)
			repeat = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		if (repeat == null)
		{
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = RepeatMode.OFF;
		}
		return(repeat);
	}
	
	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a separate user grant; earlier versions allow
		// it without asking.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return(Settings.System.canWrite(this));
		return(true);
	}
	
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
	{
		// The request is remembered so onActivityResult can resume it after the user returns from
		// the settings screen.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
		new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        // The package URI opens the settings page for this app only.
				        intent.setData(Uri.parse("package:com.Soldeno.LaguLetto"));
				        startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						// Any button other than OK, and cancelling the dialog, drop the pending
						// request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	void setRingtoneFromItem(int index, int type)
	{
		// Check for external storage availability.
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		if (mounted == false)
			Toast.makeText(this,
			getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
			Toast.LENGTH_LONG).show();
		else if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);
			if (item != null)
			{
				if (item.source.isLive() == true)
				{
					Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
				}
				else if ((hasPhoneService() == false) && (type == RingtoneManager.TYPE_RINGTONE))
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else
				{
					// The work runs in SetRingtoneService with the item, playlist folder and sound
					// type; its result comes back as a broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}
	
	private void requestStorageAndSetRingtone(int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Storage permission is asked for with the same request code, so
		// onRequestPermissionsResult can map it back to a sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due the user sees it first, and only OK sends the permission
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio534203.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	            return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// With the permission already granted the action runs at once; code 2, for example,
			// sets a notification sound.
			switch (requestCode)
			{
				case 1:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	String getSoundTypeName(int type)
	{
		int id;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
			default:
				// Only the three RingtoneManager types used here are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return(getString(id));
	}

	/** Get whether or not this device has phone service. */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having phone service.
		return(telephonyManager == null ||
		       telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/** Builds the "listening to" text for an item: title with its details, or its URI. */
	private String nowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
							details = details + ", " + album;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbum == false)
					{
						if (hasYear)
							details = details + year;
					}
					else
					{
						details = details + album;
						if (hasYear)
							details = details + ", " + year;
					}
					title = details + ")";
				}
				// With isPlayable the URI follows the title after a space. Without a title the bare
				// URI is used, and the result is always wrapped in the listening_to string.
				text = item.isPlayable() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
					text = item.uri;
			}
		}
		return(getString(R.string.listening_to, text));
	}
	
	/** Called when the audio player service connection changes. */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
	    // The binder's service reference becomes audioService, and the UI is refreshed before the
	    // playlists are reconciled.
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	    	// Get the service object and connect it to the UI.
	    	ServiceBinder binder = (ServiceBinder)service;
	    	audioService = (AudioService)binder.serviceRef.get();
	    	serviceBound = true;
	    	
	    	refreshPlayerUi();
			if ((audioService != null) && (isPlaylistPlaying() == true))
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					startTitleBlink();
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service already holding a non-empty playlist keeps it; if it is the same
				// playlist, the activity adopts the service's object so both share one current
				// index.
				if ((servicePlaylist != null) && (servicePlaylist.getCount() != 0))
				{
					if (playlist.isSameAs(servicePlaylist) == true)
					{
						// Use the service's playlist so positions stay in sync.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setResume(false);
						
						// Inform the adapter of the new active reference.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// Tell the just-connected service about the playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setResume(false);
				}
				
				// A pending auto-play runs here, once both the playlist and the service exist.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst == true)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			
			// Indicators follow the persisted preferences, not the service's playlist.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	// Release the service.
	    	serviceBound = false;
	    }
	};
	
	/**
	 * Null until the player connection delivers the service, and set back to null in onDestroy.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * The seek bar is looked up on each call, because onStop clears it.
	 */
	void refreshPlayerUi()
	{
    	// Update the duration.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
    		// The live branch runs only when the service holds this playlist; otherwise the
    		// controls are shown idle.
    		if ((audioService != null) && (isPlaylistPlaying() == true))
    		{
    			// Enable the seekbar if necessary.
    			seekBar.setEnabled(true);

				if (audioService.isSeekable() == true)
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// The title is replaced from the service only when the view was cleared, no
					// status was set, or the no_track placeholder shows.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
						setTrackTitle(audioService.getNowPlayingTitle());

					int position = audioService.getPosition();
					String text = "";
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTime(text);
					
					duration = audioService.getDuration();
					// A duration of -1 means it is unknown, shown as 0:00.
					if (duration != -1)
						text = TimeFormatter.format(duration);
					else
						text = "0:00";
					setTotalTime(text);
					
					// If playing, update the progress.
					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Seek navigation.
				SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service plays this playlist;
						// the time label follows the drag in any case.
						if ((fromUser == true) && (audioService != null))
						{
							if (isPlaylistPlaying() == true)
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
		
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}		
		
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				};
				seekBar.setOnSeekBarChangeListener(seekBarListener);
				
				// Icon statuses.
				updatePlayPauseButtons(audioService.isPlaying());
    		}
		else
		{
			seekBar.setEnabled(false);
			
			seekBar.setProgress(0);

			// Don't show the playing or paused icon.
			updatePlayPauseButtons(false);
			
			setCurrentTime("0:00");
			setTotalTime("0:00");
			
			// Stop the blinker.
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			// Update the list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
    	}
	}

	void setTrackTitle(String text)
	{
		// The text is kept even if the view is missing, so it can be saved and shown later.
		statusText = text;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * Each tick flips the current time label between visible and invisible, which marks a paused
	 * track.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	
	private void startTitleBlink()
	{
		if (blinker != null)
			blinker.start();
	}
	
	void stopTitleBlink()
	{
		// Stopping needs the time view, and it leaves the label visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean titleBlinkVisible = false;
	
	private void updatePlayPauseButtons(boolean playerPlaying)
	{
    	// The pause button shows only when the player is playing and the service holds this
    	// playlist.
    	boolean isPlaying = (playerPlaying == true && isPlaylistPlaying() == true);

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	private boolean isPlaylistPlaying()
	{
		// True when the service holds this same playlist, whether or not audio is actually
		// running.
		return((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) == true));
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		Intent intent;
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and asks for the current index, or 0 without
			// a playlist.
			if (audioService != null)
			{
				// Play the current track.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;

		    	intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    	intent.putExtra("com.Soldeno.LaguLetto.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
		    	intent.putExtra("com.Soldeno.LaguLetto.extra.PLAYER_TYPE", 0);
		    	startService(intent);
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				// Pause playback.
		    	intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		    	startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				// Stop playback.
		    	intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		    	startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			// With the service on this playlist, previous and next go to the service; otherwise
			// only the local cursor moves and the list is redrawn.
			if (isPlaylistPlaying() == true)
			{
		    	intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
		    	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.playPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistPlaying() == true)
			{
		    	intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		    	startService(intent);
			}
			else if (playlist != null)
			{
				playlist.advance(AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			PlaylistMode mode = PlaylistMode.SEQUENTIAL;
			String msg;
			// Shuffle toggles from the persisted mode, not from the playlist's mode.
			if (getSavedShuffleMode() == PlaylistMode.SEQUENTIAL)
			{
				mode = PlaylistMode.SHUFFLE;
				msg = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
				msg = getString(R.string.audio_shuffle_is_off);
			}
			setPlaylistMode(mode, msg);
		}
		else if (id == R.id.indicator_repeat)
		{
			RepeatMode repeat = getSavedRepeatMode();
			String msg;
			RepeatMode mode = null;
			// Each press moves on one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF.
			switch (repeat)
			{
				case ALL_TRACKS:
				{
					mode = RepeatMode.OFF;
					msg = getString(R.string.repeat_is_off);
					break;
				}
				case ONE_TRACK:
				{
					mode = RepeatMode.ALL_TRACKS;
					msg = getString(R.string.repeating_all_songs);
					break;
				}
				case OFF:
				{
					mode = RepeatMode.ONE_TRACK;
					msg = getString(R.string.repeating_current_song);
					break;
				}
				default:
					return;
			}
			setRepeatMode(mode, msg);
		}
	}

	void showTrackInfo(final AudioItem item, final PlaylistResult result)
	{
		// The task and pending item are cleared at once; the dialog work is posted so it runs on
		// the main thread after the current callback.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					// The progress dialog is removed before the info dialog opens, so only one of
					// them shows.
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A stream whose query failed is not queried again.
					if (isNewBadHtml(item.uri) && (result == null || result == PlaylistResult.empty()))
					{
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}
	
	/** Fills the track info fields from an item and its optional stream status. */
	private void fillTrackInfo(AudioItem item, PlaylistResult result)
	{
		String shoutcast;
		// PlaylistResult.empty() is compared by reference, so only a real result adds the stream
		// title and status lines.
		if ((result != null) && (result != PlaylistResult.empty()))
		{
			String delimiter = System.getProperty("line.separator");
			// A non-empty stream title goes after the item title and a blank line.
			trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + delimiter + delimiter + result.getStreamTitle() : item.title;
			shoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter;
			shoutcast = shoutcast + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delimiter;
			shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, result.peakListeners) + delimiter;
			shoutcast = shoutcast + getString(R.string.metadata_max_listeners, result.maxListeners) + delimiter;
			shoutcast = shoutcast + getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared here, so their dialog sections are hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	
	/** Hands a newly loaded playlist to the service, keeping the current track where possible. */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.ensureLoaded();
				// When the service's playlist no longer matches the activity's, the current track
				// is carried over only if the service playlist is the same as the new one;
				// otherwise nothing is handed over.
				if (activePlaylist.matches(playlist) == false)
				{
					if (activePlaylist.isSameAs(newPlaylist) == false)
						return;
					int index = activePlaylist.getCurrentIndex();
					// If the service playlist's index no longer points at the playing item, that
					// item is looked up in the new list, first by item and then by URI.
					if ((index == -1) || (AudioItem.areSame(activePlaylist.getItem(index), audioService.getCurrentItem()) == false))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}
					// An index not found (-1) leaves the new playlist's current index as it was.
					if (newPlaylist.isValidIndex(index) == true)
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	public class AudioServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored while the service plays some other playlist.
			if (isPlaylistPlaying() == false)
				return;
			
			if ("com.Soldeno.LaguLetto.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.Soldeno.LaguLetto.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingTitle());
						
				    	updatePlayPauseButtons(true);
				    	stopTitleBlink();

			    		// Ensure the seekbar shows the beginning.
			    		if (seekBar != null)
			    			seekBar.setProgress(0);
			    		setCurrentTime("0:00");
						break;
					}
					case Stopped:
					{
						// Rewind the seekbar as necessary.
						if (seekBar == null)
				    		seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
			    		setCurrentTime("0:00");
				    	
				    	updatePlayPauseButtons(false);
				    	stopTitleBlink();
				        
				        // Don't erase the title if no_track has been set.
				        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
				        	setTrackTitle("");
						break;
					}
					case Playing:
					{
				    	refreshPlayerUi();
				    	updatePlayPauseButtons(true);
				    	stopTitleBlink();
						break;
					}
					case Paused:
					{
				    	updatePlayPauseButtons(false);
				    	startTitleBlink();
						break;
					}
					default:
						break;
				}
				
				// Update the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Soldeno.LaguLetto.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.Soldeno.LaguLetto.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.Soldeno.LaguLetto.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Display the track name; blank after a stop unless no_track is already shown.
				String text = intent.getStringExtra("com.Soldeno.LaguLetto.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null)
					{
						if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
							text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.Soldeno.LaguLetto.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Soldeno.LaguLetto.broadcast.ERROR".equals(action))
			{
				// A service error replaces the track title with its message.
				String error = intent.getStringExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}
	
	public class PlaylistManagerReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service is playing (or has no) playlist matching ours.
				boolean isActivePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)))
					isActivePlaylist = false;

				RepeatMode repeat = getSavedRepeatMode();
				PlaylistMode mode = getSavedShuffleMode();
				Playlist playlistToUse = Audio534203_PlaylistManager.getCurrentPlaylist();
				if (playlistToUse != null)
				{
					// The loaded playlist comes through the manager's static slot and takes the
					// persisted repeat and shuffle modes.
					playlist = playlistToUse;
					playlist.repeatMode = repeat;
					playlist.mode = mode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// Re-save the new list to disk.
					savePlaylist();
					
					if (isActivePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					
			    	refreshPlayerUi();
					if ((audioService != null) && (isPlaylistPlaying() == true))
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
							startTitleBlink();
					}
				}
			}
			else if ("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is expanded from the resource arrays
				// instead.
				expandPlaylist();
			}
			else if ("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isActivePlaylist = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (audioService.getPlaylist().isSameAs(playlist) == false)))
					isActivePlaylist = false;

				RepeatMode repeat = getSavedRepeatMode();
				PlaylistMode mode = getSavedShuffleMode();
				Playlist playlistToUse = Audio534203_PlaylistManager.getCurrentPlaylist();
				if (playlistToUse != null)
				{
					playlist = playlistToUse;
					playlist.repeatMode = repeat;
					playlist.mode = mode;
					syncServicePlaylist(playlist);
					
					refreshPlaylistView();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// No save follows here, because expansion is requested with
					// SAVE_AFTER_EXPANDING.
					if (isActivePlaylist == true)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				
				// Progress stops whether or not a playlist came back.
				stopRefreshProgress();
			}
			else if ("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Soldeno.LaguLetto.Audio534203.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.Soldeno.LaguLetto.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						// Only an expansion error stops the refresh progress; load and save errors
						// are ignored.
						case ERROR_EXPANDING:
						{
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	/** Receiver that tracks cache service events. */
	public class AudioCacheServiceReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class SetRingtoneReceiver
		extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Get the action.
			String action = intent.getAction();
			// Both recognized actions are received and ignored.
			if ("com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET".equals(action) == true)
			{
			}
			else if ("com.Soldeno.LaguLetto.SetRingtoneService.ERROR".equals(action) == true)
			{
			}
		}
	}
	
	private void setTotalTime(String text)
	{
		// The view is looked up once and then reused.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	void applyToolbarTheme(int foreground)
	{
		// -1 resolves the primary color of the toolbar theme; when no toolbar theme is set,
		// highlightColor keeps its value.
		if (foreground == -1)
		{
			int style = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
			if (style != 0)
			{
				Context theme = ThemeUtils.resolveTheme(this, style);
				foreground = ThemeUtils.getPrimaryColor(theme);
				highlightColor = foreground;
			}
		}
		else
			highlightColor = foreground;

		// Dimmed color for inactive indicators.
		defaultColor = highlightColor;
		// Inactive indicators take a color derived from the toolbar theme, falling back to the
		// highlight color.
		int style = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
		if (style != 0)
		{
			Context theme = ThemeUtils.resolveTheme(this, style);
			defaultColor = ThemeUtils.getToolbarColor(theme, highlightColor);
		}
		
		// Buttons, title and times get the highlight tint, while the shuffle and repeat indicators
		// get defaultColor.
		ImageView image = (ImageView)findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(highlightColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(highlightColor);
		
		image = (ImageView)findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(highlightColor);
	}

	private void showToast(String message)
	{
		if ((message == null) || (message.length() == 0))
			return;
		// The Toast is created once with empty text and then only retitled.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		// The same listener serves both buttons and tells them apart by the which argument.
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/** Called when the audio cache service connection changes. */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	    	// Get the service object and connect it to the UI.
	    	ServiceBinder binder = (ServiceBinder)service;
	    	// The cache service loads one file, then merges this playlist's own cache file into
	    	// it; the sync task starts only after both steps.
	    	cacheService = (AudioCacheService)binder.serviceRef.get();
	    	cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio534203_cache.dat");
			
			// Bring the list's cache status up to date.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio534203.this;
			cacheTask.execute();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	    	// Release the service.
			cacheBound = false;
			// The pending load is dropped when the cache service goes away.
			pendingLoad = null;
	    }
	};
	
	/**
	 * Saved with the instance state so the info dialog reappears after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose info query failed; volatile so a write is seen by any
	 * thread that reads it.
	 */
	volatile String lastBadHtml;
	private boolean isNewBadHtml(String html)
	{
		// A null URI never counts as new.
		return(html != null && !html.equals(lastBadHtml));
	}
	
	/** Whether the cache service has an existing file for the given cached path. */
	private boolean isCachedFileAvailable(String path)
	{
		// False without a bound cache service or with an empty path; otherwise the path is
		// resolved through the cache service and checked on disk.
		return((cacheService != null) && (path != null) && (path.length() > 0) && new File(cacheService.getFilePath(path)).exists());
	}

	/**
	 * Runs in the background over the playlist, bringing cache entries in line with the files on
	 * disk and the player's state; it returns whether anything changed.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio534203 activity;
		
		@Override
		protected Object doInBackground(Object... params)
		{
			boolean changed = false;
			// Nothing is done unless both the playlist and the cache service exist.
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CachePolicy.isAutoCacheEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean currentPlaying = (activity.playlist.isSameAs(activity.audioService.getPlaylist()) == true);
					AudioItem currentItem = (currentPlaying == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int count = activity.playlist.getCount();
					// The loop stops early once onStop cancels the task.
					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean sameAsCurrent = item.isSameItem(currentItem);
							
							if (activity.cacheService.hasEntry(uri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								// Check that cached files still exist.
								if (cacheItem.completed)
								{
									// A completed entry is marked incomplete when caching is off
									// or its file is gone.
									if ((cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) == false)
									{
										activity.cacheService.setCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A downloaded entry that is not completed becomes completed
									// when its file exists and caching is on; otherwise it goes
									// back to NONE.
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
										activity.cacheService.setCompleted(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									changed = true;
								}
								
								CacheItem.Status state = cacheItem.status;
								// Queued entries are downloaded when auto-download is on, but only
								// for remote, non-live items.
								if (autoDownload && (state == CacheItem.Status.QUEUED))
								{
									if ((item.isRemote() == true) && (item.source.isLive() == false))
										activity.cacheService.download(item.uri);
								}
								
								// Reset the status of items that are no longer playing.
								else if ((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
								{
									// Playing or streaming marks left on tracks that are not the
									// service's current one are set to STOPPED.
									if ((currentPlaying == false) || (sameAsCurrent == false))
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										changed = true;
									}
								}
							}
							
							// The current track's entry then gets STREAMING, PLAYING or PAUSED
							// from the live player state.
							if ((currentPlaying == true) && (sameAsCurrent == true))
							{
								if (activity.audioService.isPlaying() == true)
								{
									activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused() == true)
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run.
					int count = activity.playlist.getCount();
					for (int i = 0; (i < count) && (isCancelled() == false); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.hasEntry(uri) == true)
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								
								if (cacheItem.completed)
								{
									if ((cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) == false)
									{
										activity.cacheService.setCompleted(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))
										activity.cacheService.setCompleted(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			return(changed);
		}
		
		@Override
		protected void onPostExecute(Object o)
		{
			Boolean changed = (Boolean)o;
			
			// The list is redrawn only for an uncancelled run that changed something and only
			// while the recycler view exists.
			if ((isCancelled() == false) && (changed == true) && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
