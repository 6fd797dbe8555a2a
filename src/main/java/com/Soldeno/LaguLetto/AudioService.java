package com.Soldeno.LaguLetto;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of its playlist with a MediaPlayer. The screens bind it through a ServiceBinder,
 * drive it with intents whose actions the get...Action methods return, and follow it through the
 * local broadcasts it sends. While a track plays it runs in the foreground, with a notification
 * that opens the screen named by the playlist's playlistId.
 */
public class AudioService extends Service {

	/**
	 * The player's states. STATE_CHANGED carries the name, which the screens read back with valueOf.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.Soldeno.LaguLetto.audio.action.";
	private static final String BROADCAST_PREFIX = "com.Soldeno.LaguLetto.broadcast.";
	private static final String EXTRA_PREFIX = "com.Soldeno.LaguLetto.extra.";
	private static final String CHANNEL_ID = "audio_player";

	/**
	 * The running instance, to which the static hooks hand playlists. Used on the main thread only.
	 */
	private static AudioService running;

	/**
	 * Where the next track started from its beginning starts playing, in milliseconds. Set back to
	 * 0 once used.
	 */
	public int startIndex;

	private Playlist playlist;
	private AudioItem item;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcaster;

	/**
	 * When set, a track played again after a stop starts at leftPosition, where it was stopped.
	 */
	private boolean resume;
	private int leftPosition;

	/**
	 * The playlistId a deferred PLAY waits for, and the track it then plays.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	/**
	 * START (sent only to bind) needs nothing. A PLAY whose PLAYLIST_ID names another list than the
	 * one held starts that list's PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded delivers it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", 0);
			String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
				try {
					if (loadIntent != null) {
						loadIntent.send();
					}
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			} else {
				// With no track chosen yet, the first one in the play order plays.
				if (index == -1 && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
					index = playlist.getCurrentIndex();
				}
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (playlist != null && getPrevAction().equals(action)) {
			if (playlist.playPrevious()) {
				play(playlist.getCurrentIndex());
			}
		} else if (playlist != null && getNextAction().equals(action)) {
			if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Resumes the paused track, or prepares the item at index from the start (see startIndex and
	 * setResume) and plays it once prepared.
	 */
	private void play(int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem next = playlist.getItem(index);
		playlist.setCurrentIndex(index);
		boolean sameTrack = item != null && next.uri.equals(item.uri);
		if (state == PlaybackState.Paused && sameTrack) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		final int start = (resume && sameTrack) ? leftPosition : startIndex;
		startIndex = 0;
		leftPosition = 0;
		release();
		item = next;
		player = new MediaPlayer();
		player.setOnPreparedListener(mp -> {
			if (start > 0) {
				mp.seekTo(start);
			}
			mp.start();
			setState(PlaybackState.Playing);
		});
		player.setOnCompletionListener(mp -> complete());
		player.setOnSeekCompleteListener(mp -> broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
				.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition())));
		player.setOnErrorListener((mp, what, extra) -> {
			fail();
			return true;
		});
		broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
		broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
				.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
			setState(PlaybackState.Preparing);
		} catch (IOException e) {
			fail();
		}
	}

	/**
	 * Plays the next track by the playlist's repeat and shuffle modes; stops after the last one
	 * when repeat is off.
	 */
	private void complete() {
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
			leftPosition = 0;
		}
	}

	private void stop() {
		if (player != null) {
			leftPosition = Math.max(getPosition(), 0);
		}
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * Stopped is sent before ERROR, because the screens clear the title on Stopped.
	 */
	private void fail() {
		stop();
		broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "ERROR")
				.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, item.title)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Runs in the foreground while a track is preparing or playing.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
			startForeground(R.id.audio_player_notification, buildNotification());
		} else {
			stopForeground(true);
		}
		broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name()));
	}

	private Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingTitle())
				.setOngoing(true);
		if (playlist != null && playlist.playlistId != null) {
			Intent open = new Intent().setClassName(this, playlist.playlistId).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}

	/**
	 * Hands a playlist the manager has loaded to the running service. Called on the manager's
	 * worker thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (running != null && loaded != null && loaded.playlistId != null
					&& loaded.playlistId.equals(running.pendingPlaylistId)) {
				running.pendingPlaylistId = null;
				running.playlist = loaded;
				running.play(running.pendingIndex);
			}
		});
	}

	/**
	 * Hands an expanded playlist to the running service, as a loaded one.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		onPlaylistLoaded(expanded);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return item;
	}

	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * Whether a new track may start: nothing is preparing, playing or paused.
	 */
	public boolean isReady() {
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming() {
		return isPlaying() && item.source.isLive();
	}

	public boolean isSeekable() {
		return getDuration() > 0;
	}

	public String getNowPlayingTitle() {
		return item != null ? item.title : "";
	}

	/**
	 * @return the track's length in milliseconds, or -1 while no track is prepared.
	 */
	public int getDuration() {
		return (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	/**
	 * @return the position in the track in milliseconds, or -1 while no track is prepared.
	 */
	public int getPosition() {
		return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/**
	 * POSITION_CHANGED follows once the player has moved.
	 */
	public void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.mode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	public String getPrevAction() {
		return ACTION_PREFIX + "PREV";
	}

	public String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}
}
