/*
 * Runs a playlist screen that lists tracks and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService. The playlist is built directly from resource
 * arrays, or loaded and expanded by the Audio62968_PlaylistManager service. That service hands the
 * result back through its static current playlist and announces it by broadcast to
 * PlaylistManagerReceiver. AudioServiceReceiver turns the audio service's state, position, text
 * and error broadcasts into seek bar, time, title and play/pause updates. onStart binds both
 * services and registers the receivers, and onStop saves, unbinds and unregisters them in turn.
 * Shuffle and repeat modes live in the shared preferences file named after AudioActivity and are
 * mirrored into both the activity's playlist and the service's playlist.
 */
package com.garvario.samiyusuf2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The activity is also the click listener for every transport button and mode indicator wired in
 * onCreate, so onClick dispatches on the view id.
 */
public class Audio62968 extends SherlockListActivity implements View.OnClickListener {    

	/**
	 * Dialog ids for showDialog and onCreateDialog. PROGRESS_DIALOG is shown while track info is
	 * fetched, and onPrepareDialog starts that fetch.
	 */
	protected static final int PROGRESS_DIALOG = 3;
	static final int TRACK_INFO_DIALOG = 2;
	private static final int ABOUT_DIALOG = 0;
	
	/**
	 * Context menu group ids. onCreateContextMenu passes each one as the group id and the adapter
	 * position as the item id, and onContextItemSelected switches on the group.
	 */
	protected static final int CONTEXT_MENU_RINGTONE = 1;
	protected static final int CONTEXT_MENU_NOTIFICATION = 2;
	protected static final int CONTEXT_MENU_ALARM = 3;
	protected static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * These groups cover cache and playback actions; onContextItemSelected handles them even
	 * though onCreateContextMenu here adds only groups 1 to 4 and 6.
	 */
	protected static final int CONTEXT_MENU_PLAY_WHEN_READY = 11;
	protected static final int CONTEXT_MENU_DOWNLOAD_BACKGROUND = 12;
	protected static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	protected static final int CONTEXT_MENU_PLAY = 14;
	protected static final int CONTEXT_MENU_PLAY_NOW = 15;
	protected static final int CONTEXT_MENU_PAUSE = 16;
	protected static final int CONTEXT_MENU_STOP = 17;
	protected static final int CONTEXT_MENU_PLAY_WHEN_PREPARED = 18;
	protected static final int CONTEXT_MENU_DELETE = 19;
		
	/**
	 * A value of -1 means no theme is chosen yet; onCreate then replaces it with ActionBarHelper's
	 * default theme id.
	 */
	int themeIndex = -1;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and kept across instance state.
	 */
	private boolean needsRefreshAction;
	/**
	 * Remembers a showRefreshProgress call made before the refresh menu item existed, so that
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * While a refresh runs, this item's action view is swapped for the indeterminate progress
	 * layout. It stays null when needsRefreshAction is false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Holds the list view's scroll state from onRestoreInstanceState until onResume applies it and
	 * clears it.
	 */
	private Parcelable listState;
	/**
	 * Cached title view. playTrack and onStop set it to null, so that the next updateSeekBar finds
	 * it null and writes the service's now-playing text again.
	 */
	private TextView trackTitleView;
	/**
	 * Package-private because the receivers toggle its visibility around the blinking progress
	 * indicator.
	 */
	TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * updateSeekBar looks this up again every time, and onStop drops it.
	 */
	SeekBar seekBar;
	private ImageView backgroundImageView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * A single Toast is reused, so each mode message resets the text of the same toast instead of
	 * making a new one.
	 */
	private Toast toast = null;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When true, the next refreshList that has both a playlist and a bound service may start track
	 * 0, and then clears the flag. onCreate resets it to false.
	 */
	boolean autoplayPending;
	/**
	 * The running PlaylistExpandTask started by refreshPlaybackState. A new start cancels the
	 * previous task, and onStop cancels it too.
	 */
	private PlaylistExpandTask cacheRefreshTask;
	/**
	 * Whether the resource arrays describe an expandable playlist. It picks the load/expand path
	 * in onCreate, controls saving in onStop, and is kept in instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * The activity's own playlist. PlaylistManagerReceiver replaces it with the manager's current
	 * playlist after a load or an expansion.
	 */
	Playlist playlist;
	/**
	 * Null while the service is unbound and after onDestroy, so callers check it directly or
	 * through isServicePlayingPlaylist.
	 */
	AudioService audioService;
	AudioCacheService cacheService;
	PendingTask pendingTask;
	
	/**
	 * When false, playTrack binds the service itself. onStop unbinds only when this is true.
	 */
	boolean serviceBound = false;
	/**
	 * Stops onStart from binding a second time while a bind is still pending. onStop clears it
	 * only when it actually unbinds.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean configChanging;
	/**
	 * Feature switches: the first four gate the context menu entries and their handlers, and
	 * shareMenuEnabled decides whether the share action stays in the options menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean currentTimeHidden = false;
	
	/**
	 * Track-info dialog state. The info listeners fill these fields, onPrepareDialog renders them,
	 * and onSaveInstanceState and onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view, captured in onSaveInstanceState while the
	 * dialog is showing.
	 */
	int trackInfoScrollY;
	
	/**
	 * Used to post the track-info error runnables from onPrepareDialog, so that they run on a
	 * later main-thread turn after preparation returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded at the end of onCreate; it stays -1 if no display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * The metadata fetch currently running for the track-info dialog. onDestroy cancels it.
	 */
	BackgroundTask trackInfoTask;
	/**
	 * The last text given to setTrackTitle, stored even when no view exists yet. It is saved in
	 * instance state and compared against the no_track string.
	 */
	String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Static, so every instance of the activity shares one styler.
	 */
	private static ActionBarStyler styler = new ActionBarStyler();
	private static boolean isFirstLaunch = true;
	
	// Service connections
	
	private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);	
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection4(this);
	
	// Other members
	
	ProgressIndicator progressIndicator = new ProgressIndicator(new ProgressListener(this));
	/**
	 * updateSeekBar posts this 1000 ms later while the service is playing.
	 */
	Runnable seekUpdateRunnable = new SeekUpdateRunnable(this);
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private SourceType playerType = SourceType.STREAM;
	/**
	 * Added to adapter positions in the click and context-menu handlers to turn them into playlist
	 * indices. For example, position 3 with an offset of 0 selects track 3.
	 */
	private int listOffset;
	/**
	 * When true, onStop unbinds the cache service connection and resets the flag.
	 */
	boolean cacheServiceBound;
	
	// Receivers for Intent messages	
	
	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio62968 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}		
	}
	
	/**
	 * Registered in onStart for five audio service actions and unregistered in onStop. It ignores
	 * every broadcast unless the service's playlist has the same items as the activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		final Audio62968 activity;
		
		public AudioServiceReceiver(Audio62968 activity) {
			
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// process broadcast when service is actively playing
			if (activity.isServicePlayingPlaylist()) {
				
				// The STATE extra carries a PlayerState name. Enum valueOf throws for a null or
				// unknown name, so the sender must use the exact constant names.
				if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action)) {
					
					String description = intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE");
					int playerType = intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
					PlayerState state = PlayerState.valueOf(description);						
					switch(state) {
						// The pause button is requested here, and updatePlayPauseButtons shows it
						// only because isServicePlayingPlaylist already holds. Position and time
						// reset to zero for the new track.
						case Preparing:
							if (activity.audioService != null) {
								activity.setTrackTitle(activity.audioService.getNowPlayingText());
							}
							activity.updatePlayPauseButtons(true);
							if (activity.progressIndicator != null && activity.timeCurrentView != null) {
								activity.progressIndicator.stopBlinking();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							break;
						case Playing:
							activity.updateSeekBar();
							activity.updatePlayPauseButtons(true);
							if (activity.progressIndicator != null && activity.timeCurrentView != null) {
								activity.progressIndicator.stopBlinking();
								activity.timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						// When paused, the current time blinks instead of staying hidden or
						// steady, and the play button comes back.
						case Paused:
							activity.updatePlayPauseButtons(false);
							if (activity.progressIndicator != null) {
								activity.progressIndicator.startBlinking();
							}
							break;
						// onStop may have set the seek bar to null, so it is found again before
						// being reset to zero.
						case Stopped:
							if (activity.seekBar == null) {
								activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
							}
							if (activity.seekBar != null) {
								activity.seekBar.setProgress(0);
							}
							activity.setCurrentTime("0:00");
							activity.updatePlayPauseButtons(false);
							if (activity.progressIndicator != null) {
								if (activity.timeCurrentView != null) {
									activity.progressIndicator.stopBlinking();
									activity.timeCurrentView.setVisibility(View.VISIBLE);
								}
							}
							// The title is cleared after a stop unless it already shows the
							// no_track text, which then stays on screen.
							if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
								activity.setTrackTitle("");							
							}
							break;
						default:
							break;
					}
					// Every state change redraws the list, so rows that depend on the player state
					// catch up.
					BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action)) {
					
					// Both the bar and the time text move only when the seek bar exists; without
					// it the broadcast is dropped.
					int position = 0;
					if (activity.seekBar != null) {
						position = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(position);
						activity.setCurrentTime(TimeFormatter.formatTime(position));
					}
				}
				else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					
					String nowPlayingText = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes no_track. A real text is blanked while the
					// service is stopped, unless the title already shows no_track. This keeps a
					// stopped player's title empty.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = activity.getString(R.string.no_track);						
					}
					else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped
							&& activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					activity.setTrackTitle(nowPlayingText);
				}
				else if ("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED".equals(action)) {
										
				}
				else if ("com.garvario.samiyusuf2016.broadcast.ERROR".equals(action)) {

					// A null error message leaves the current title unchanged.
					String error = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
					if (error != null) {
						activity.setTrackTitle(error);
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart for the two SetRingtoneService result actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		final Audio62968 activity;
		
		public SetRingtoneReceiver(Audio62968 activity) {
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles results from Audio62968_PlaylistManager. The playlist itself is not in the intent:
	 * it is read from the manager's static getCurrentPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		final Audio62968 activity;
		
		public PlaylistManagerReceiver(Audio62968 activity) {
			
			this.activity = activity;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			if ("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// This is computed before activity.playlist is replaced, so it compares the
				// service's list with the playlist shown until now. It is true when the service
				// has no playlist or was holding this screen's tracks.
				boolean playPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameItems(activity.playlist)));
				// The modes come from preferences and are applied to the loaded playlist, so the
				// user's saved choices override whatever the file held.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Audio62968_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updatePlaylistModeIndicator(activity.getPlaylistMode());
					activity.updateRepeatModeIndicator(activity.getRepeatMode());
					// The freshly loaded playlist is saved back, now carrying the preference
					// modes.
					activity.savePlaylist();
					if (playPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					activity.updateSeekBar();
					// If the service is paused on this playlist, blinking starts so the paused
					// state shows at once.
					if (activity.audioService != null && activity.isServicePlayingPlaylist()) {
						if (activity.audioService.getPlayerState() == PlayerState.Paused) {
							if (activity.progressIndicator != null) {
								activity.progressIndicator.startBlinking();
							}
						}
					}
				}
			}
			else if ("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// When no saved playlist could be loaded, the playlist is rebuilt from the
				// resource arrays through expandPlaylist.
				activity.expandPlaylist();
			}
			else if ("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// As for the loaded case, this is computed against the old playlist before the
				// expanded one replaces it.
				boolean playPlaylist = (activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().hasSameItems(activity.playlist)));
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode playlistMode = activity.getPlaylistMode();
				Playlist loadedPlaylist = Audio62968_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					activity.playlist = loadedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(playlistMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updatePlaylistModeIndicator(activity.getPlaylistMode());
					activity.updateRepeatModeIndicator(activity.getRepeatMode());
					if (playPlaylist) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				// The spinner is hidden even when the manager returned no playlist, so it never
				// stays on after an expansion ends.
				activity.hideRefreshProgress();
			}
			else if ("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {				
			}
			else if ("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only ERROR_EXPANDING has an effect, hiding the spinner. Other statuses and a
				// missing extra are ignored.
				String statusString = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}					
				}
			}
		}
	}
	
	// Playlist methods

	private void loadPlaylist(long maxAge) {
		
		// Asks the manager to load the JSON playlist file, passing maxAge in milliseconds.
		// onCreate passes a day, or 0 while track info is pending, and onRestart passes a day.
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.action.LOAD", null, this, Audio62968_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62968_playlist.json");
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The intent carries only the file name. The playlist itself is published through the
	 * manager's static setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist() {
		
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.action.SAVE", null, this, Audio62968_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62968_playlist.json");
		Audio62968_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track when both lists match
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepareComparison();
				// When the service already holds a playlist equal to the activity's current one,
				// index recovery is skipped and only the player state is copied over.
				if (!currentPlaylist.equals(playlist)) {
					// A service playing a different set of tracks keeps its own playlist; nothing
					// is handed over.
					if (!currentPlaylist.hasSameItems(loadedPlaylist)) {
						return;
					}
					// The service list's index is trusted only if its item is the track the
					// service is actually on. Otherwise the track is looked up in the loaded list,
					// first by item and then by URI. For example, a stale index of -1 with the
					// service on track B finds B's position in the loaded list.
					int currentTrack = currentPlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentTrackItem = audioService.getCurrentItem();
						if (currentTrackItem != null) {
							currentTrack = loadedPlaylist.indexOfItem(currentTrackItem);
							if (currentTrack == -1) {
								currentTrack = loadedPlaylist.indexOfUri(currentTrackItem.getUri());
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1, or one past the end, is not applied, and the loaded list
					// keeps its own current index.
					if (loadedPlaylist.isValidIndex(currentTrack)) {
						loadedPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// The service's player state is copied, so the new list reflects whether it is
				// playing.
				loadedPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	// Whether the cache service holds a downloaded file for the given key
	boolean isTrackCached(String key) {
		
		// A null or empty key returns false without asking the service, as does an unbound
		// service. Otherwise the result is whether a file exists at the cache path for that key.
		return cacheService != null && key != null && key.length() > 0 && new File(cacheService.getPath(key)).exists();
	}

	/**
	 * Brings the list's cache states up to date: a running cache task is cancelled and a new one
	 * started. The audio service connection calls this last.
	 */
	void refreshPlaybackState() {
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
		}
		cacheRefreshTask = new PlaylistExpandTask();
		// The task gets a reference to the activity before it runs.
		cacheRefreshTask.player = this;
		cacheRefreshTask.execute();
	}

	/**
	 * Sets up or reuses the PlaylistAdapter. It restores the scroll position that
	 * savePlaylistPosition stored, then decides on autoplay. The position is applied to
	 * getListView() whatever view is passed in; the argument only gates the work when it is null.
	 */
	private void refreshList(ListView listView) {

		if (listView != null) {
			// Once set, the adapter is always a PlaylistAdapter, so later calls only swap in the
			// new playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio62968));
			}		
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}			    					
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				// Keys written by savePlaylistPosition in the per-activity preferences. With no
				// saved value, both default to 0, which is the top of the list.
				int firstVisibleItem = preferences.getInt("listIndex", 0);
				int offset = preferences.getInt("listTop", 0);
			    getListView().setSelectionFromTop(firstVisibleItem, offset);
			}
			if (autoplayPending) {
				if (playlist != null && audioService != null) {
					boolean playlistChanged = !playlist.hasSameItems(audioService.getPlaylist());
					// Track 0 starts when the service asks for auto-start, or when it is idle and
					// holds different tracks from this playlist.
					if (audioService.shouldAutoStart() || (audioService.isIdle() && playlistChanged)) {
						playTrack(0);
					}
					// The flag is cleared only once both a playlist and a service are present, so
					// an earlier call leaves the autoplay pending.
					if (autoplayPending) {
						autoplayPending = false;
					}
				}
			}
		}
	}
	
	private void updatePlaylistModeIndicator(PlaylistMode mode) {
		
		ImageView shuffleBox = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleBox != null) {
			// An unrecognised mode shows the off icon.
			switch (mode) {
				case SEQUENTIAL:
					shuffleBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to the activity's playlist, shuffling it, and then to the service's
	 * playlist. It updates the indicator, persists the mode name and optionally toasts.
	 */
	private void setPlaylistMode(PlaylistMode mode, String message) {
		
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				if (playlist != null) {
					// The service list is shuffled only when its order already differs from the
					// activity list. When both share one order, for example when they are the same
					// object, the single shuffle above covers both.
					if (!audioServicePlaylist.hasSameOrder(playlist)) {
						audioServicePlaylist.shuffle();
					}
				}
				else {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updatePlaylistModeIndicator(mode);
		
		// save the playlist mode to the preferences
		SharedPreferences preferences = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Menu callers pass null, so choices made from the options menu show no toast; indicator
		// taps pass a message.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatModeIndicator(RepeatMode mode) {
		
		ImageView repeatBox = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBox != null) {
			switch(mode) {
				case OFF:
					repeatBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatBox.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the repeat mode to the service and the playlist when present, updates the indicator
	 * and persists the enum name under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatModeIndicator(mode);
		// save the repeat mode to the preferences
		SharedPreferences preferences = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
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
	 * Empty or null messages are skipped. The toast is created once with empty text, and later
	 * calls only swap its text before showing it.
	 */
	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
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
	 * The pause button is shown only when it is requested and the service holds this playlist's
	 * tracks; otherwise the play button is shown. When both views are found, exactly one of them
	 * is visible.
	 */
	private void updatePlayPauseButtons(boolean enablePauseButton) {
				
		boolean enablePauseButtonMP = enablePauseButton && isServicePlayingPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (enablePauseButtonMP) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (enablePauseButtonMP) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Audio service playback methods
	
	void playTrack(int index) {

		// Precondition: a list adapter is set, and index is a position in it. The playlist's
		// current index is set first, so the playlist handed to the service already points at the
		// chosen track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
				
			if (audioService != null) {
				
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
				// Auto-start is turned off because this explicit play request replaces it.
				audioService.setAutoStart(false);
				
				Intent currentIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				currentIntent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", index);
				startService(currentIntent);
				// Clearing the cached title view makes the next updateSeekBar write the service's
				// now-playing text.
				trackTitleView = null;
				// If unbound, the same play intent is used to bind, and updateSeekBar is left to
				// run later. If already bound, the bar is refreshed at once.
				if (!serviceBound) {

					serviceBindRequested = true;
					bindService(currentIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}
	
	private void setTotalTime(String time) {
		
		// Looked up lazily, so calls made before the controls are inflated do nothing.
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	void setCurrentTime(String time) {
		
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still has the
	 * latest title.
	 */
	final void setTrackTitle(String text) {
		
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display labels. Any other type throws
	 * IllegalArgumentException, and the setAsRingtone paths pass only these three.
	 */
	private String getRingtypeLabel(int ringtoneType) {
		
		String ringtoneTypeLabel = null;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeLabel;
	}
	
	/**
	 * Checks in this order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone radio for ringtones. Only then does it hand the item, the playlist
	 * folder and the type to SetRingtoneService. Any failure ends in a long toast; for example, an
	 * index of -1 gives error_could_not_get_selected_item.
	 */
	private void setAsRingtone(int which, int type) {
		
		boolean externalStorageReady = false;
		String message = null;
		
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			externalStorageReady = true;
		}
		if (externalStorageReady) {			
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(which)) {
					item = playlist.getItem(which);
				}
				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtypeLabel(type)), Toast.LENGTH_LONG).show();
						return;	
					}
					// hasTelephony is false only for PHONE_TYPE_NONE, so ringtones are refused on
					// devices without a phone radio.
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {						
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					setRingtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(setRingtoneIntent);
					return;
				}
				else {
					message = getString(R.string.error_could_not_get_selected_item);				
				}
			}
			else {
				message = getString(R.string.error_no_playlist);		
			}
		}
		else {
			message = getString(R.string.unable_to_set_no_external_storage, getRingtypeLabel(type));			
		}
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		return;
	}
	
	private boolean hasTelephony() {
		
		boolean phoneAvailable = false;
		// A missing TelephonyManager counts as having a phone, so only a reported PHONE_TYPE_NONE
		// makes this false.
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			phoneAvailable = true;
		}
		else if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			phoneAvailable = true;
		}
		return phoneAvailable;
	}
	
	/**
	 * With a prepared service, the text is listening_to over the now-playing text, followed by a
	 * space and the URI when the item is remote. Otherwise it is built from the playlist's current
	 * item. Text left empty falls back to the app title.
	 */
	private  Intent createShareIntent() {
		
		String songName = "";
		String msg = "";
		Intent shareIntent = null;
		if (audioService != null && audioService.isPrepared()) {
			songName = audioService.getNowPlayingText();
			// The no_track text is not shared as a song name, so a remote item can leave the
			// message as the bare URI.
			if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
				msg = getString(R.string.listening_to, songName);
			}
			AudioItem audioServiceAudioItem = audioService.getCurrentItem();
			if (audioServiceAudioItem != null) {
				if (audioServiceAudioItem.isRemote()) {
					if (msg.length() > 0) {
						msg += " ";
					}
					msg += audioServiceAudioItem.getUri();
				}
			}				
		}
		else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				msg = buildNowPlayingText(playlist.getCurrentItem());
			}
		}
		if (msg.length() == 0) {
			// need a context to get the name from the theme
			msg = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeIndex));
		}
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
		return shareIntent;
	}
	
	/**
	 * The result is the title plus the album, artist and track number that are present, in
	 * brackets, with the URI added for remote items. Every result is wrapped in listening_to. For
	 * example, title T, artist Ar, track 3 and no album gives T (Ar, 3); adding album Al gives T
	 * (Al, Ar, 3).
	 */
	private String buildNowPlayingText(AudioItem item) {
		
		String nowPlayingText;
		if (item != null) {
			nowPlayingText = item.getTitle();
			// A missing title falls back to the URI alone, and the bracketed details and the
			// remote URI suffix are then skipped.
			if (nowPlayingText == null || nowPlayingText.length() == 0) {
				nowPlayingText = item.getUri();
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = "";
				}
				else {
					nowPlayingText = item.getUri();
				}
			}
			else {
				boolean hasAlbum = (item.getAlbum() != null && item.getAlbum().length() > 0);
				boolean hasArtist = (item.getArtist() != null && item.getArtist().length() > 0);
				boolean hasTrack = (item.getTrack() != null && item.getTrack().length() > 0);
				if (hasAlbum || hasArtist || hasTrack) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += item.getAlbum();
						if (hasArtist) {
							nowPlayingText += ", " + item.getArtist();
						}
						if (hasTrack) {
							nowPlayingText += ", " + item.getTrack();
						}
					}
					else if (hasArtist) {
						nowPlayingText += item.getArtist();
						if (hasTrack) {
							nowPlayingText += ", " + item.getTrack();
						}
					}
					else if (hasTrack) {
						nowPlayingText += item.getTrack();
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getUri();
				}
			}
		}
		else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Clears the pending flag as well, so a later onCreateOptionsMenu does not start the spinner
	 * again.
	 */
	final void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * If the menu is not built yet, only the flag is set, and onCreateOptionsMenu calls back here
	 * once refreshMenuItem exists.
	 */
	private void showRefreshProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
		
	/**
	 * True whenever the service is bound and holds a playlist with the same items as this one,
	 * whether or not it is actually playing.
	 */
	final boolean isServicePlayingPlaylist() {
		
		return audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist());
	}
		
	/**
	 * Stores the first visible row, and its top edge in pixels as the scroll offset, for
	 * refreshList. It also stores the player state and current track. For example, row 5 with 12
	 * px scrolled off the top is saved as listIndex 5 and listTop -12.
	 */
	private void savePlaylistPosition() {
		
		// save the playlist position to the application preferences
		int index = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int top = (topView == null ? 0 : topView.getTop());
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null) {
			    	editor.putString("playerState", playlist.getPlayerState().name());
			    	editor.putInt("currentTrack", playlist.getCurrentIndex());
			    }	
				editor.commit();
			}
		}
	}
	
	/**
	 * Preferences come first, with OFF as the default, so the playlist and service fallbacks apply
	 * only when no preferences object is returned. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}
	
	/**
	 * Mirrors getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and the
	 * fallbacks apply only without a preferences object.
	 */
	final PlaylistMode getPlaylistMode() {
		
		PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			String modeName = preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			mode = PlaylistMode.valueOf(modeName);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
			else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}		
		return mode;
	}
	
	/**
	 * Builds an empty playlist shell with the id and current modes and publishes it through the
	 * manager. The resource array ids go along so the manager can fill in the tracks and save them
	 * afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * arrives.
	 */
	final void expandPlaylist() {		
		
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62968_PlaylistManager.class);
		Playlist expandedPlaylist = new PlaylistBuilder(this).setId("Audio62968/playlist_468862_499528_62968").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
		if (expandedPlaylist != null) {
			Audio62968_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62968_track_files);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62968_track_titles);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62968_track_descriptions);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62968_track_types);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62968_playlist.json");
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * The seek bar is enabled only while the service holds this playlist. When the service is
	 * prepared, the maximum is the duration, and a position or duration of -1 shows 0:00. While
	 * playing, the update runnable is posted again after 1000 ms. A new seek listener is attached
	 * on every call.
	 */
	final void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {				
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());									
					}
					int currentPos = audioService.getCurrentPosition();
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setCurrentTime(TimeFormatter.formatTime(currentPos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalPos = audioService.getDuration();
					if (totalPos != -1) {
						setTotalTime(TimeFormatter.formatTime(totalPos));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdateRunnable, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new Audio62968SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		
		// The helper runs before super, which may finish the activity.
		ActivityLifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play hands this playlist to the service and asks it to play the current index, or 0 without
	 * a playlist. Previous and Next go through the service when it holds this playlist; otherwise
	 * they only move the local index and redraw. The shuffle indicator toggles, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view) {
		
		Intent intent = null;
		if (view != null) {
			
			int id = view.getId();
			if (id == (R.id.play)) {
				
				if (audioService != null) {

					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
				    startService(intent);
				}
			}
			else if (id == (R.id.pause)) {
				
				if (audioService != null) {

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				    startService(intent);
				}
			}			
			else if (id == (R.id.stop)) {
				
				if (audioService != null) {

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				    startService(intent);
				}
			}
			else if (id == (R.id.prev)) {				

				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				    startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
				}
			}
			else if (id == (R.id.next)) {			
				
				if (isServicePlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				    startService(intent);
				}
				else if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();	
				}
			}
			else if (id == (R.id.indicator_shuffle_box)) {
				
				// The current mode is read from preferences rather than the playlist, so the
				// toggle follows the persisted value.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == (R.id.indicator_repeat_box)) {
				
				RepeatMode mode = getRepeatMode();
				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}				
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Inflates the control bar, wires its buttons, applies the theme and restores the track-info
	 * and status state. It then gets a playlist. If the manager is idle, an expandable playlist is
	 * loaded from file and any other playlist is built from the resource arrays. If the manager is
	 * busy, the screen waits for its broadcast and shows the spinner while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Add the appropriate layout to the view stub
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// The inflated ViewStub will take the ID from the inflated resource, 
			// so we set it to "NO_ID" so we can redefine it in the inflated XML file.
			viewStub.setInflatedId(View.NO_ID);
			View viewStubInflated = viewStub.inflate();
			if (viewStubInflated == null) {
				viewStub.setVisibility(View.GONE);
			}
			else {
				TextView trackTitle = (TextView) viewStubInflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					// A colour string that parseColor rejects is ignored, and the title keeps its
					// default colour.
					String textColorText = "#454545";
					try {
						trackTitle.setTextColor(Color.parseColor(textColorText));
					}
					catch (IllegalArgumentException e) {
					}
				}
			}
		}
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		View buttonView = findViewById(R.id.indicator_shuffle_box);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		buttonView = findViewById(R.id.indicator_repeat_box);
		if (buttonView != null) {
			buttonView.setOnClickListener(this);
		}
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getDefaultThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyActionBarStyle(actionBar, false, styler.getStyle(this, "classic"));
			ActionBarHelper.applyThemeStyle(this, actionBar, themeIndex);
		}
		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio62968_background_image);
		}
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reset on every creation, so autoplay starts only when something sets it to true
		// afterwards.
		autoplayPending = false;
		
		if (!Audio62968_PlaylistManager.isLoadingOrExpanding(this)) {			
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio62968_track_types, R.array.Audio62968_track_files);
			if (playlistExpandable) {
				needsRefreshAction = true;
				// With no track-info dialog pending, maxAge is DAY_IN_MILLIS, 86,400,000 ms. While
				// track info is showing or being fetched, it is 0.
				long maxAge = (!showingTrackInfo && trackInfoItem == null ? DateUtils.DAY_IN_MILLIS : 0);
				loadPlaylist(maxAge);
			}
			else {
				playlist = new PlaylistBuilder(this).setId("Audio62968/playlist_468862_499528_62968").setTracks(this,
																									R.array.Audio62968_track_files,
																									R.array.Audio62968_track_titles,
																									R.array.Audio62968_track_descriptions,
																									R.array.Audio62968_track_types)
																  .setExpandMode(ExpandMode.AUTOMATIC)
																  .setPlaylistMode(getPlaylistMode())
																  .setRepeatMode(getRepeatMode())
																  .setOwnerClass(this.getClass().getName())
																  .build();
				refreshList(listView);
			}
		}
		else {
			// After recreation the saved flags already hold these values, so they are recomputed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio62968_track_types, R.array.Audio62968_track_files);
				needsRefreshAction = playlistExpandable;
			}
			if (Audio62968_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ThemeApplier.applyTheme(this);
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Each entry's item id is the list position, and listOffset is added again on selection.
	 * Entries appear only for a valid playlist index. The ringtone entry appears only while
	 * hasTelephony is true.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		// The playlist index is checked before any entry is added, so rows outside the playlist
		// get no menu.
		int selectedItem = info.position + listOffset;	
		if (playlist != null && playlist.isValidIndex(selectedItem)) {
			AudioItem audioItem = playlist.getItem(selectedItem);
			if (audioItem != null) {
				
				menu.setHeaderTitle(audioItem.getTitle());
				// Track info is offered only when the item itself could be read.
				menu.add(CONTEXT_MENU_TRACK_INFO, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				if (hasTelephony()) {
					menu.add(CONTEXT_MENU_RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(CONTEXT_MENU_NOTIFICATION, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(CONTEXT_MENU_ALARM, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_SHARE, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean result;			
		// An item id of -1 goes straight to super. Otherwise the id is the adapter position, and
		// the offset turns it into a playlist index; for example, item id 2 in the ALARM group
		// calls setAsRingtone(2, TYPE_ALARM). Handled groups return true, and unknown groups
		// return super's result.
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
				
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case CONTEXT_MENU_NOTIFICATION:
					if (notificationEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case CONTEXT_MENU_ALARM:
					if (alarmEnabled) {
						setAsRingtone(position, RingtoneManager.TYPE_ALARM);
					}
					break;
				case CONTEXT_MENU_SHARE:
					
					if (shareEnabled) {
						Intent sendIntent = null;
						String message = "";
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								// The share text uses the same builder as the options-menu share,
								// with the app title as a fallback when it comes out empty.
								message = buildNowPlayingText(audioItem);
								if (message.length() == 0) {
									// need a context to get the name from the theme
									message = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeIndex));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();						
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				case CONTEXT_MENU_TRACK_INFO:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.getSourceType().isLiveStream();
							// The item must be stored before showDialog, because onPrepareDialog
							// for PROGRESS_DIALOG reads trackInfoItem to start the fetch.
							trackInfoItem = audioItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;
				case CONTEXT_MENU_PLAY_NOW:					

					playTrack(position);
					break;
				case CONTEXT_MENU_PLAY_WHEN_READY:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Only cacheable, non-live items are downloaded. A bound cache service is
						// called directly; otherwise a DOWNLOAD intent is sent with AUTOPLAY set
						// to true.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
							
							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, true); 
							}
							else {
								Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_DOWNLOAD_BACKGROUND:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// The same download path as above, but the intent fallback sets AUTOPLAY
						// to false.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
							
							if (cacheService != null) {
								cacheService.download(audioItem.getUri(), false, false); 
							}
							else {
								Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXT_MENU_CANCEL_DOWNLOAD:
					// Cancelling needs a bound cache service; there is no intent fallback for it.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
					break;
				case CONTEXT_MENU_DELETE:
					
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {

							if (cacheService != null) {
								cacheService.deleteCached(audioItem.getUri()); 
							}
							else {
								Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							    intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
							    startService(intent);							
							}
						}
					}
					break;
				case CONTEXT_MENU_PLAY:					
					playTrack(position);
					break;
				case CONTEXT_MENU_PAUSE:
					if (audioService != null && playlist != null) {
						
						// Pause acts only when the row is the current track of the playlist the
						// service is holding; other rows are ignored.
						if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoStart(false);
						    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_STOP:					
					if (audioService != null && playlist != null) {
						
						// Stop follows the same rule as pause: it applies only to the current
						// track of the service's playlist.
						if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoStart(false);
						    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case CONTEXT_MENU_PLAY_WHEN_PREPARED:
					if (audioService != null && playlist != null) {
						boolean progressReset = false;
						// For the track that is current in the service, playback also seeks to 0.
						// For any other track, only the cache service's stored progress for its
						// key is reset to 0. The list is redrawn only when something was reset.
						if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getTrackKey(position), 0);
							}
							progressReset = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackKey(position), 0);
							progressReset = true;
						}
						if (progressReset) {						
							BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
							if (baseAdapter != null) {							
								baseAdapter.notifyDataSetChanged();
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		// Managed dialogs are created once per id and reused, so the info view inflated here stays
		// in trackInfoView for every later onPrepareDialog.
		Dialog dialog = null;
		switch(id) {
			case ABOUT_DIALOG:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
			case TRACK_INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new Audio62968TrackInfoOkListener(this))
					.setOnCancelListener(new Audio62968TrackInfoCancelListener(this))
					.create();
				break;
			case PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);						
				progressDialog.setOnCancelListener(new ProgressCancelListener(this));
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	/**
	 * Inflates the audio menu and then the default menu into the same menu. The share provider
	 * receives the intent built now, so it reflects the playback state at menu creation. The
	 * refresh item is kept only when needsRefreshAction is true, and a pending spinner is
	 * replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		menuInflater.inflate(R.menu.default_options_menu, menu);
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		
		// The references are dropped after super.onDestroy. The track-info task is cancelled, and
		// the background view lets go of both its drawables.
		ActivityLifecycleHelper.onDestroy(this);
		
		super.onDestroy();
		AudioService audioService = this.audioService;
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
	
		// A negative index is ignored; any other index starts playback of that track.
		int selectedItem = position + listOffset;
		if (selectedItem >= 0) {			
			playTrack(selectedItem);
		}
		
		super.onListItemClick(lv, v, position, id);
	}

	@Override
	protected void onPause() {
		
		ActivityLifecycleHelper.onPause(this);
		
		super.onPause();
		// Position and player state are saved on every pause, so refreshList can restore them on
		// return.
		savePlaylistPosition();
		
		configChanging = false;
	}

	/**
	 * For TRACK_INFO, the title is always shown, with a fallback text. The artist, album, year,
	 * shoutcast and description sections, each with its heading and line, are shown only when
	 * their text is non-empty. For PROGRESS_DIALOG, each showing starts a new fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			
			if (showingTrackInfo && trackInfoView != null) {
				
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}								
				}
				View titleView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				titleView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				titleView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				titleView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					
					if (titleView != null) {
						titleView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is applied in a posted runnable, after the description
							// text has been laid out.
							scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
						}
					}
				}
				else {
					
					if (titleView != null) {
						titleView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG) {
			
			AudioItem item = trackInfoItem;
			if (item != null) {
				
				// Live streams are read by StreamTask from the URI. Assets are opened through the
				// AssetManager and read by MetadataLoadTask, and other items by FileTask from the
				// URI.
				if (item.getSourceType().isLiveStream()) {
					trackInfoItem = item;					
					StreamResultListener listener = new StreamResultListener(this, item);
					StreamTask retriever = new StreamTask(listener);
					trackInfoTask = retriever;
					retriever.execute(item.getUri());
				}
				else {
					trackInfoItem = item;
					Audio62968TrackInfoListener listener = new Audio62968TrackInfoListener(this, item);
					if (item.isAsset()) {
						MetadataLoadTask retriever = new MetadataLoadTask(listener);
						trackInfoTask = retriever;
						try {
							String assetPath = item.getUri();
							String playlistFolder = (playlist != null) ? playlist.getFolder() : null;
							// Assets sit under the playlist folder when one is set; for example,
							// folder music and URI a.mp3 open music/a.mp3.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								assetPath = playlistFolder + "/" + assetPath;
							}
							retriever.execute(getAssets().openFd(assetPath));
						}
						catch (IOException e) {
							
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new AssetErrorRunnable(this, item));
							}
						}
					}
					else {
						FileTask retriever = new FileTask(listener);
						trackInfoTask = retriever;
						retriever.execute(item.getUri());
					}
				}
			}
			else if (handler != null) {
				handler.post(new NoItemErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes; an unknown
	 * repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = -1;
				id = getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);	
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = -1;
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);	
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items handled here return true. Shuffle entries apply the mode and still pass the item on to
	 * ActionBarHelper and then super. Repeat entries do nothing without a playlist and pass the
	 * item on as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean doDefault = false;
		int id = item.getItemId();
		switch(id) {
			case R.id.stop:
				if (audioService != null) {				
				    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));	                		
				}
				break;
			case R.id.refresh:
				// The scroll position is saved first, so that refreshList restores it when the
				// expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				break;
			case R.id.share:
				startActivity(createShareIntent());
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				doDefault = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				doDefault = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else {
					doDefault = true;
				}
				break;
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService audioService = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();	
				break;
			default:					
				doDefault = true;
				break;
		}
		if (!doDefault) {
			return true;
		}
		if (ActionBarHelper.handleOptionsItem(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestart() {

		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, and a SAVED status reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus status = Audio62968_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		// Applied and cleared in onResume, after the list has its adapter.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {

		super.onResume();
		
		if (listState != null) {
			
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// Marks the stop as part of a configuration change until the next onPause.
		configChanging = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in the field. The keys below must match those read in
		// onCreate and onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {

		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);
		playerType = PodcastPreferences.getSourceType(this);

		// Both services are bound only once per start. serviceBindRequested stays true until
		// onStop unbinds a bound service.
		if (!serviceBound && !serviceBindRequested) {

			serviceBindRequested = true;
			Intent audioIntent = null;
			audioIntent = new Intent("com.garvario.samiyusuf2016.audio.action.START", null, this, AudioService.class);
			// The START intent asks for player type 0 rather than the playerType field read above.
			audioIntent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
			// The cache service is bound first, so it is connected when the audio service
			// connection runs the cache task.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and sets it back to null, so every start/stop pair registers each
		// receiver once.
		if (audioServiceReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio62968.AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");				
			intentFilter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio62968.SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			
			IntentFilter intentFilter = new IntentFilter("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_LOADED");				
			intentFilter.addAction("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.garvario.samiyusuf2016.Audio62968.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio62968.PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Runs at the end of onStart, but before the service connects it only disables the bar.
		updateSeekBar();
	}
	
	/**
	 * Saves the playlist and then cancels the cache task. It unbinds both services, unregisters
	 * the three receivers, drops the cached views and hides the spinner.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Saving is skipped while the manager is saving or expanding, because an expansion already
		// saves its result through SAVE_AFTER_EXPANDING.
		if (playlistExpandable && !Audio62968_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		
		if (serviceBound) {
			
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
        	audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
        	unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
        	unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
		}
		// These are dropped so that the next start looks up the views again; a null title view
		// also makes updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		
		AudioService audioService = this.audioService;
	}
}
