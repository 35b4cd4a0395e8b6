package com.garvario.samiyusuf2016;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Started and bound playback service. It plays the items of the playlist a screen hands it with a
 * MediaPlayer, moves through the playlist's play order and repeat mode, and reports its state, the
 * position after a seek, the now-playing text and errors by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** The binder the screens' connections read this service through. */
	public class AudioBinder extends ServiceBinder {
		AudioBinder() {
			super(AudioService.this);
		}

		@Override
		public AudioService getService() {
			return AudioService.this;
		}
	}

	private static final String ACTION_PLAY = "com.garvario.samiyusuf2016.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.garvario.samiyusuf2016.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.garvario.samiyusuf2016.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.garvario.samiyusuf2016.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.garvario.samiyusuf2016.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.garvario.samiyusuf2016.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.garvario.samiyusuf2016.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "com.garvario.samiyusuf2016.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.garvario.samiyusuf2016.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.garvario.samiyusuf2016.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "com.garvario.samiyusuf2016.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.garvario.samiyusuf2016.broadcast.ERROR";

	private final IBinder binder = new AudioBinder();
	private Playlist playlist;
	/** The item loaded in the player; it stays after a stop. */
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private String nowPlayingText = "";
	/** Echoed in STATE_CHANGED; the last PLAYER_TYPE a start intent carried. */
	private int playerType;
	private boolean autoStart;
	/** True when the current item plays from its URL, not from an asset or a cached copy. */
	private boolean streaming;
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	@Override
	public void onCreate() {
		// The cache service tells which remote items have a downloaded copy to play instead.
		bindService(new Intent(AudioCacheService.ACTION_START_SERVICE, null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only starts the service; an unknown action is ignored.
		String action = intent.getAction();
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

		if (ACTION_PLAY.equals(action)) {
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlayerState.Playing) {
				player.pause();
				setPlayerState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			releasePlayer();
			setPlayerState(PlayerState.Stopped);
		} else if (ACTION_PREVIOUS.equals(action)) {
			playlist.moveToPrevious();
			playCurrentItem();
		} else if (ACTION_NEXT.equals(action)) {
			playlist.moveToNext(AdvanceMode.MANUAL);
			playCurrentItem();
		}
		return START_NOT_STICKY;
	}

	// Resumes when paused on the item at index, otherwise plays that item (with none, the first) from its start.
	private void play(int index) {
		if (playlist == null) {
			return;
		}

		if ((state == PlayerState.Paused) && AudioItem.isSameTrack(playlist.getItem(index), currentItem)) {
			player.start();
			setPlayerState(PlayerState.Playing);
		} else {
			playlist.setCurrentIndex(index);
			if (playlist.getCurrentItem() == null) {
				// With no current track yet, play starts at the first in play order.
				playlist.moveToNext(AdvanceMode.MANUAL);
			}
			playCurrentItem();
		}
	}

	// Loads the playlist's current item into a new player; with no current item playback stops.
	private void playCurrentItem() {
		AudioItem item = (playlist != null) ? playlist.getCurrentItem() : null;

		releasePlayer();
		if (item == null) {
			setPlayerState(PlayerState.Stopped);
			return;
		}

		currentItem = item;
		nowPlayingText = item.getTitle();
		sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		setPlayerState(PlayerState.Preparing);

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Bundled files lie in the playlist's asset folder.
				String folder = playlist.getFolder();
				AssetFileDescriptor descriptor = getAssets().openFd((folder.length() > 0) ? folder + "/" + item.getUri() : item.getUri());
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				streaming = false;
			} else {
				// A copy the cache service has finished downloading is played instead of the URL.
				File copy = new File((cacheService != null) ? cacheService.getPath(item.getUri()) : "");
				streaming = !copy.exists() || !cacheService.isCached(item.getUri());
				player.setDataSource(streaming ? item.getUri() : copy.getPath());
			}
			player.prepareAsync();
		} catch (IOException e) {
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setPlayerState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			playlist.setPlayerState(newState);
		}
		sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATE, newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
		setPlayerState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// The playlist applies the repeat mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF ends.
		if (playlist != null) {
			playlist.moveToNext(AdvanceMode.AUTOMATIC);
		}
		playCurrentItem();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Stopped goes out first, so the error text is what the screens' title keeps.
		releasePlayer();
		setPlayerState(PlayerState.Stopped);
		sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, currentItem.getTitle())));
		return true;
	}

	// ---------------------------------------------------------------
	// What the screens call
	// ---------------------------------------------------------------

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The service keeps the very object it is given. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** Called after setPlaylist or after a screen adopts the service's playlist. */
	public void notifyPlaylistChanged() {
		if (playlist != null) {
			playlist.setPlayerState(state);
		}
	}

	// The shuffle and repeat modes live in the playlist, which moves through its play order.
	public PlaylistMode getPlaylistMode() {
		return (playlist != null) ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
	}

	public void setPlaylistMode(PlaylistMode playlistMode) {
		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);
		}
	}

	public RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
	}

	/** Whether the service starts a playlist as soon as one is loaded; cleared by user playback. */
	public boolean shouldAutoStart() {
		return autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isIdle() {
		return state == PlayerState.Stopped;
	}

	/** True while a track is loaded, so its duration and position can be read. */
	public boolean isPrepared() {
		return (state == PlayerState.Playing) || (state == PlayerState.Paused);
	}

	public boolean isStreaming() {
		return streaming;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** Milliseconds, or -1 when no track is loaded. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_SEEK_POSITION, position));
		}
	}
}
