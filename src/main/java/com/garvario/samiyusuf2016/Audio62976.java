/*
 * Shows a playlist of audio tracks in a list with play, pause, previous and next buttons, a seek
 * bar with elapsed and total time, and shuffle and repeat indicators, and forwards every playback
 * command to AudioService as a start-service intent built from that service's action strings.
 * onStart binds AudioCacheService and AudioService, and registers three receivers; onStop saves,
 * unbinds and unregisters them in turn. When the playlist comes from Audio62976_PlaylistManager,
 * it arrives through broadcasts and a static getter, and is merged into the service only when the
 * service's items match. Shuffle and repeat modes are stored as enum names in a shared preferences
 * file and read back on every query. The list scroll position lives in the activity's own
 * preferences. The playlist, the bound services and the lazily found views are shared by the
 * nested receivers, the connection callbacks and the click handlers.
 */
package com.garvario.samiyusuf2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * Many fields are package-private so that the nested receivers, and helpers given this activity,
 * can read and change them directly. View fields are looked up lazily and set back to null in
 * onStop, so each one is found again after a restart.
 */
public class Audio62976 extends SherlockListActivity implements View.OnClickListener {
	private static boolean sFlagEnabled = true;

	/**
	 * A single static styler shared by all instances; onCreate asks it for the "classic" action
	 * bar style.
	 */
	private static ActionBarStyler sThemeHelper = new ActionBarStyler();
	/**
	 * This view is inflated when the track info dialog is first created and is null before then;
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Read and cleared in onStop to decide whether the cache connection must be unbound.
	 */
	boolean cacheServiceBound;
	/**
	 * Every use checks for null. When it is null, cache requests fall back to intents sent to
	 * AudioCacheService.
	 */
	AudioCacheService audioCacheService;
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		// Intentionally left empty
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Set when the player connection reports the service, and cleared on disconnect and in
	 * onDestroy. Most handlers test it for null before use.
	 */
	AudioService audioService;
	/**
	 * Reacts to the service's broadcasts only while isPlayingPlaylist() holds, so a service
	 * playing some other playlist cannot change this screen's title, buttons or seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		final Audio62976 activity;

		public AudioServiceReceiver(Audio62976 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (activity.isPlayingPlaylist()) {
				// On a state change the title, buttons, time blinker and seek bar are set from the
				// new state. The list is then redrawn whichever state arrived.
				if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE");
					intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);

					// The STATE extra must hold the exact name of a PlayerState constant; valueOf
					// throws on a missing or unknown name.
					PlayerState state = PlayerState.valueOf(stateString);
					switch (state) {
					// Preparing resets the bar and the elapsed time to 0:00 and already shows the
					// pause button, before playback starts.
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						}

						activity.updatePlayPauseButtons(true);

						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");
						break;
					case Stopped:
						// The seek bar field is cleared in onStop, so it is found again here
						// before the reset.
						if (activity.seekBar == null) {
							activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
						}

						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}

						activity.setCurrentTime("0:00");
						activity.updatePlayPauseButtons(false);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it is not already the no-track
						// placeholder, so that text stays on screen after a stop.
						if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break ;
					case Paused:
						activity.updatePlayPauseButtons(false);
						// While paused, the elapsed-time label blinks instead of showing the pause
						// button.
						if (activity.timeBlinker != null) {
							activity.timeBlinker.startBlinking();
						}
						break;
					case Playing:
						// refreshSeekBar reads duration and position again and schedules the
						// progress tick when the service reports it is playing.
						activity.refreshSeekBar();
						activity.updatePlayPauseButtons(true);
						if (activity.timeBlinker != null && activity.currentTimeView != null) {
							activity.timeBlinker.stopBlinking();
							activity.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					default:
						break;
					}
					// Redrawing the rows after every state change lets the adapter show the new
					// state on each row.
					BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action)) {
					if (activity.seekBar != null) {
						// The position from the broadcast drives both the bar and the label; the
						// bar's maximum was set from the service's duration in refreshSeekBar, so
						// both values use the same scale.
						int seekPosition = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);
						activity.seekBar.setProgress(seekPosition);
						activity.setCurrentTime(TimeFormatter.formatTime(seekPosition));
					}
				} else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track placeholder. A real text is
					// blanked when the service is Stopped and the title is not already the
					// placeholder. For example, a stopped service sending "Song" while the title
					// reads "Song" leaves an empty title.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = activity.getString(R.string.no_track);
					} else if (activity.audioService != null) {
						PlayerState state = activity.audioService.getPlayerState();
						if ((state == PlayerState.Stopped) && (activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}

					activity.setTrackTitle(nowPlayingText);
				} else if ("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.garvario.samiyusuf2016.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message leaves
					// the title as it was.
					String message = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");
					if (message != null) {
						activity.setTrackTitle(message);
					}
				}
			}
		}
	}
	/**
	 * Registered in onStart only while null and set back to null in onStop, so at most one
	 * instance is registered at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		final Audio62976 activity;
		public SetRingtoneReceiver(Audio62976 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.garvario.samiyusuf2016.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * The activity's own playlist. It is built in onCreate or replaced by the playlist manager
	 * receiver, and may be null while a load or expand is still running.
	 */
	Playlist playlist;
	AudioCacheClient cacheClient;
	/**
	 * Takes results from the playlist manager service. LOADED and EXPANDED run the same merge into
	 * the activity and the service, NOT_LOADED falls back to expanding, and an expand error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		final Audio62976 activity;
		public PlaylistManagerReceiver(Audio62976 activity) {
			this.activity = activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced. It is true when the service has no
				// playlist, or holds the same items as the playlist being replaced.
				boolean startPlaying = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) 
						|| activity.audioService.getPlaylist().hasSameItems(activity.playlist)));

				// The saved modes are read before the swap so the new playlist takes the user's
				// shuffle and repeat choice, not whatever it arrived with.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getPlaylistMode();

				// The manager hands the playlist over through a static field, not through the
				// intent.
				Playlist newPlaylist = Audio62976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					if ((activity.audioService != null) && (newPlaylist != null)) {
						boolean updateService = true;
						Playlist servicePlaylist = activity.audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepareComparison();
							// When the service's playlist differs but holds the same items, the
							// new playlist's current index is moved to the service's track and the
							// service takes the new playlist. When the items differ, updateService
							// turns false and the service keeps its own playlist.
							if (!servicePlaylist.equals(activity.playlist)) {
								if (servicePlaylist.hasSameItems(newPlaylist)) {
									int trackIndex = servicePlaylist.getCurrentIndex();
									// The service's index is kept only while it still points at
									// the item the service is playing. Otherwise the item is
									// looked up with indexOfItem, then by uri, and -1 means not found.
									// An invalid index leaves the new playlist's own current index
									// unchanged.
									if ((trackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
										AudioItem currentAudioItem = activity.audioService.getCurrentItem();
										if (currentAudioItem != null) {
											trackIndex = newPlaylist.indexOfItem(currentAudioItem);
											if (trackIndex == -1) {
												trackIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
											}
										} else {
											trackIndex = -1;
										}
									}
									// Example: the service is on index 3, but its current item now
									// sits at index 5 in the new playlist, so the new playlist's
									// current index becomes 5.
									if (newPlaylist.isValidIndex(trackIndex)) {
										newPlaylist.setCurrentIndex(trackIndex);
									}
								} else {
									updateService = false;
								}
							}
							// Copying the service's state lets the new playlist show whether the
							// service is playing or paused.
							if (updateService) {
								newPlaylist.setPlayerState(activity.audioService.getPlayerState());
							}
						}
						if (updateService) {
							activity.audioService.setPlaylist(newPlaylist);
							activity.audioService.notifyPlaylistChanged();
						}
					}

					// Binding swaps the new playlist into the adapter and restores the saved
					// scroll position.
					activity.bindListAdapter(activity.getListView());

					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					// Only the LOADED path saves here. The expand request in expandPlaylist asks
					// the manager to save after expanding.
					activity.savePlaylist();

					// This pushes the new playlist even when the merge above left the service
					// alone, as long as startPlaying was true for the playlist that was replaced.
					if (startPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					activity.refreshSeekBar();

					// refreshSeekBar does not start the blinker, so a service that is already
					// paused on this playlist gets it started here.
					if (activity.audioService != null) {
						if (activity.isPlayingPlaylist()) {
							if (activity.audioService.getPlayerState() == PlayerState.Paused) {
								if (activity.timeBlinker != null) {
									activity.timeBlinker.startBlinking();
								}
							}
						}
					}
				}
			} else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building the playlist from the resource arrays
				// through expandPlaylist, which shows the spinner.
				activity.expandPlaylist();
			} else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This is the LOADED merge again, without the save, the seek bar refresh or the
				// blinker step. The spinner is hidden afterwards even if no playlist arrived.
				boolean startPlaying = ((activity.audioService != null) && ((activity.audioService.getPlaylist() == null) 
						|| activity.audioService.getPlaylist().hasSameItems((activity.playlist))));

				RepeatMode repeatMode = activity.getRepeatMode();
				PlaylistMode shuffleMode = activity.getPlaylistMode();

				Playlist newPlaylist = Audio62976_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					activity.playlist = newPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlaylistMode(shuffleMode);

					if ((activity.audioService != null) && (newPlaylist != null)) {
						boolean updateService = true;
						Playlist servicePlaylist = activity.audioService.getPlaylist();
						if (servicePlaylist != null) {
							Playlist.prepareComparison();
							if (!servicePlaylist.equals(activity.playlist)) {
								if (servicePlaylist.hasSameItems(newPlaylist)) {
									int trackIndex = servicePlaylist.getCurrentIndex();
									if ((trackIndex == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), activity.audioService.getCurrentItem())) {
										AudioItem currentAudioItem = activity.audioService.getCurrentItem();
										if (currentAudioItem != null) {
											trackIndex = newPlaylist.indexOfItem(currentAudioItem);
											if (trackIndex == -1) {
												trackIndex = newPlaylist.indexOfUri(currentAudioItem.getUri());
											}
										} else {
											trackIndex = -1;
										}
									}
									if (newPlaylist.isValidIndex(trackIndex)) {
										newPlaylist.setCurrentIndex(trackIndex);
									}
								} else {
									updateService = false;
								}
							}
							if (updateService) {
								newPlaylist.setPlayerState(activity.audioService.getPlayerState());
							}
						}
						if (updateService) {
							activity.audioService.setPlaylist(newPlaylist);
							activity.audioService.notifyPlaylistChanged();
						}
					}

					activity.bindListAdapter(activity.getListView());
					activity.updateShuffleIndicator(activity.getPlaylistMode());
					activity.updateRepeatIndicator(activity.getRepeatMode());

					if (startPlaying) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				activity.hideProgressIndicator();
			} else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on, by stopping the spinner; other statuses are
				// ignored. valueOf throws on a status name that is not a PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						activity.hideProgressIndicator();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * -1 means no theme has been resolved yet; onCreate replaces it with the default theme id.
	 */
	int themeId = -1;


	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_ABOUT = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

	
	/**
	 * Added to each list position to form a playlist index in the click and context-menu handlers.
	 */
	private int listOffset;
	/**
	 * True when the playlist comes from the manager service rather than being built directly. It
	 * decides whether onStop saves and onRestart reloads, and it is kept in the instance state.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean refreshSpinning;
	TextView currentTimeView;
	/**
	 * Looks the label up once and tolerates a layout without it.
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	private TextView totalTimeView;
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
	 * and it is kept in the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * With a menu item, the spinner layout is swapped in at once. Without one, only the flag is
	 * set, and the spinner appears when the menu is created.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}
	/**
	 * Clearing the flag as well keeps a menu created later from showing a stale spinner.
	 */
	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}


	/**
	 * Scroll offset of the track info dialog. It is saved and restored across recreation, then
	 * applied by a runnable posted from onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * Text fields shown by the track info dialog. They are written back into the instance state
	 * and restored in onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata task, created in onPrepareDialog and cancelled in onDestroy.
	 */
	BackgroundTask trackInfoTask;
	private Audio62976CacheTask cacheTask;
	/**
	 * The item whose info is being fetched. It is saved under "GettingTrackInfo" so that a
	 * recreated activity can resume the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * When true, bindListAdapter may start track 0 once and then clears it; onCreate sets it to
	 * false.
	 */
	boolean playlistNeedsSync;
	/**
	 * The list view state saved in onSaveInstanceState. onResume applies it once and then clears
	 * it.
	 */
	private Parcelable listState;
	boolean showingTrackInfo;
	/**
	 * Set true when the framework asks for a retained instance and set false again in onPause.
	 */
	private boolean retainingInstance;




	/**
	 * Maps the three RingtoneManager types to their labels. Any other value throws, so callers
	 * pass only these three.
	 */
	private String getSoundTypeName(int soundType) {
		String result;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return result;
	}
	/**
	 * Checks run in a fixed order: external storage mounted, a playlist present, a valid index,
	 * not a live stream, and a phone radio for ringtones only. The first failed check shows its
	 * toast. On success the work goes to SetRingtoneService, whose result comes back as a
	 * broadcast.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		boolean externalStorageIsAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageIsAvailable) {
			Playlist activePlaylist = playlist;
			if (activePlaylist != null) {
				// An index out of range yields null and the error toast, not an exception.
				AudioItem audioItem = activePlaylist.isValidIndex(trackIndex) ? activePlaylist.getItem(trackIndex): null;
				if (audioItem != null) {
					if (audioItem.getSourceType().isLiveStream()) {
						Toast.makeText(Audio62976.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if (isPhoneAvailable() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio62976.this, SetRingtoneService.class);
						intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", activePlaylist.getFolder());
						intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					} else {
						Toast.makeText(Audio62976.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio62976.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio62976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio62976.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis through. The
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.LOAD", null, Audio62976.this, Audio62976_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62976_playlist.json");
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps the playlist into it. It then
	 * restores the scroll position and may sync the service once.
	 */
	private void bindListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Audio62976.this, playlist, R.layout.audio_list_row_audio62976));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// Reads the values that savePosition wrote; with none saved, both default to 0 and the
			// list shows from the top.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Starts track 0 when the service wants to autostart, or when it is idle and holds
			// different items. The flag is then cleared so this runs at most once per request.
			if (playlistNeedsSync && (playlist != null) && (audioService != null)) {
				boolean audioServicePlaylistIsLoaded = playlist.hasSameItems(audioService.getPlaylist());
				if (audioService.shouldAutoStart() || (audioService.isIdle() && !audioServicePlaylistIsLoaded)) {
					playTrack(0);
				}				
				
				playlistNeedsSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}
	/**
	 * Applies the mode to the activity's playlist and, when SHUFFLE, shuffles it. The mode is then
	 * saved, so later getPlaylistMode calls return it.
	 */
	private void setShuffleMode(PlaylistMode shuffleMode, String text) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// The service's playlist takes the same mode. It is shuffled only when its order differs
		// from the activity playlist just handled.
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// The enum name stored here is what getPlaylistMode reads, so this preferences file
		// decides the mode after a restart.
		SharedPreferences prefs = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// A null or empty text, as passed by the options menu, skips the toast.
		if ((text != null) && (text.length() > 0)) {
			showStatus(text);
		}
	}
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon and stores the enum name
	 * that getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if ((text != null) && (text.length() > 0)) {
			showStatus(text);
		}
	}

	/**
	 * A single reused toast, so quick repeated toggles replace its text instead of queuing new
	 * toasts.
	 */
	private Toast statusToast = null;
	private void showStatus(String statusText) {
		if ((statusText != null) && (statusText.length() > 0)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(statusText);
				statusToast.show();
			}
		}
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The pause button shows only while playback is reported and the service holds this playlist.
	 * When both views exist, exactly one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the current index, pushes the playlist to the service, turns off autostart and sends a
	 * play intent carrying the index. getListAdapter() must already be set, so this runs only
	 * after bindListAdapter.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(position);
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio62976.this, audioService.getClass());
			intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached view makes the next refreshSeekBar set the title from the
			// service.
			trackTitleView = null;
			
			// The bind uses the same play intent. While bound, only the seek bar is refreshed.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}	
	}

	/**
	 * True only when the service is known, a playlist exists and the service holds the same items.
	 * Most service-driven UI updates check this first.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.hasSameItems(audioService.getPlaylist());		
	}

	/**
	 * Cleared together in onStop and on disconnect, so the next onStart binds again.
	 */
	boolean serviceBound = false;
	/**
	 * Set as soon as a bind is requested, so onStart and playTrack do not request a second bind
	 * while the first is still pending.
	 */
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	boolean currentTimeHidden = false;
	/**
	 * On connection the activity's playlist replaces the service's only when the service already
	 * plays it, or when the service is idle and holds other items. A busy service playing another
	 * playlist keeps it.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, 
				IBinder service) {
			AudioService.AudioBinder binder = (AudioService.AudioBinder)service;
			audioService = binder.getService();
			serviceBound = true;

			if ((audioService != null) && (playlist != null) && (getListAdapter() != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (isPlayingPlaylist() || (audioService.isIdle() && ((servicePlaylist == null) || !servicePlaylist.hasSameItems(playlist)))) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					audioService.setAutoStart(false);
					refreshSeekBar();
					PlayerState state = audioService.getPlayerState();
					if ((state == PlayerState.Paused) && (timeBlinker != null)) {
						timeBlinker.startBlinking();
					}
					// The buttons follow the state the service reports at connection time.
					updatePlayPauseButtons(state == PlayerState.Playing);
				}
			}

			// The cache task brings the rows' cache states in line with both services; a task
			// still running is cancelled first.
			if (cacheTask != null) {
				cacheTask.cancel(true);
			}
			cacheTask = new Audio62976CacheTask();
			cacheTask.player = Audio62976.this;
			cacheTask.execute();
		}
		// Resetting both flags lets the next onStart bind again.
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			audioService = null;
			serviceBound = false;
			serviceBindRequested = false;
		}
	};
	/**
	 * Bound in onStart just before the player connection and unbound in onStop when
	 * cacheServiceBound is set.
	 */
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);

	/**
	 * Finds the seek bar on every call and disables it unless the service plays this playlist.
	 * When the service is prepared, it sets the maximum, position and time labels from the
	 * service, and schedules one progress tick a second later if playing. A new seek listener is
	 * attached each time.
	 */
	final void refreshSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((this.audioService == null) || !isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					seekBar.setMax(this.audioService.getDuration());
					// The title is taken from the service only while the cached view is null, that
					// is, after playTrack or onStop cleared it.
					if (trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}

					// -1 from the service means no position is known, and the bar and label show
					// 0:00. Total time follows the same rule.
					int seekPosition = this.audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int totalTime = this.audioService.getDuration(); 
					if (totalTime != -1) {
						setTotalTime(TimeFormatter.formatTime(totalTime));
					} else {
						setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				SeekBar.OnSeekBarChangeListener seekBarListener = new Audio62976SeekListener(this);
				seekBar.setOnSeekBarChangeListener(seekBarListener);

				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
	}

	SeekBar seekBar;

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then appends the uri for
	 * remote items. An item without a title falls back to its uri or an empty string. The result
	 * is placed in the listening_to string. Example: title "A", no artist, album "B", year "C"
	 * gives "A (B, C)".
	 */
	private String describeItem(AudioItem item) {
		String result;

		if (item != null) {
			result = item.getTitle();
			if ((result != null) && (result.length() > 0)) {
				String artist = item.getArtist();
				boolean hasArtist = (artist != null) && (artist.length() > 0);

				String album = item.getAlbum();
				boolean hasAlbum = (album != null) && (album.length() > 0);

				String year = item.getYear();
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.getUri();
				}
			} else {
				String uri = item.getUri();
				if ((uri == null) || (uri.length() <= 0)) {
					result = "";
				} else {
					result = item.getUri();
				}
			}
		} else {
			result = "";
		}
		return getString(R.string.listening_to, result);
	}
	/**
	 * Makes the elapsed-time label blink while paused; the receivers and the playlist merge start
	 * and stop it.
	 */
	ProgressIndicator timeBlinker = new ProgressIndicator(new TimeBlinkCallback(this));
	/**
	 * Posted from refreshSeekBar while the service is playing.
	 */
	Runnable progressRunnable = new SeekBarUpdater(this);
	private ImageView backgroundImage;
	/**
	 * Used to post the track info error and no-info runnables from onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	/**
	 * A missing telephony manager counts as available; only PHONE_TYPE_NONE is refused.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// True when the cache service holds a local file for the given uri
	final boolean isCached(String uri) {
		return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	/**
	 * With a prepared service, it shares the service's now-playing text (unless that is the
	 * placeholder) and appends the uri of a remote current item. Otherwise it describes the
	 * playlist's current item. An empty result falls back to the app title.
	 */
	private Intent createShareIntent() {
		String shareText = "";
		boolean serviceIsActive = (audioService != null) 
				&& audioService.isPrepared();

		if (serviceIsActive) {
			String nowPlayingText = audioService.getNowPlayingText();
			if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, nowPlayingText);
			}

			AudioItem item = audioService.getCurrentItem();
			if ((item != null) && item.isRemote()) {
				if (shareText.length() > 0) {
					shareText += " ";
				}
				shareText += item.getUri();
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				shareText = describeItem(playlist.getCurrentItem());
			}
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Holds the last title set. It is compared with the no-track placeholder by the receiver and
	 * kept in the instance state.
	 */
	String statusText;
	private TextView trackTitleView;
	final void setTrackTitle(String title) {

		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private SourceType streamType = SourceType.STREAM;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int rotation = -1;
	/**
	 * The playlist is built without setTracks. The four resource array ids travel in the intent
	 * instead. It reaches the manager through the static setter before the service starts. The
	 * spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives. If the builder returns
	 * null, the list is bound to the current playlist.
	 */
	final void expandPlaylist() {
		// The intent is built on the application context, not the activity.
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62976_PlaylistManager.class);
		Playlist tempPlaylist = new PlaylistBuilder(Audio62976.this)
		.setId("Audio62976/playlist_468862_499528_62976")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();
		if (tempPlaylist != null) {
			Audio62976_PlaylistManager.setCurrentPlaylist(tempPlaylist);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62976_track_files);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62976_track_titles);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62976_track_descriptions);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62976_track_types);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62976_playlist.json");
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			Toast.makeText(Audio62976.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	/**
	 * The saved name defaults to OFF, so the fallbacks to the playlist, the service or OFF run
	 * only when the preferences object is null. A stored name that is not a RepeatMode constant
	 * makes valueOf throw.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences repeatModePrefs = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity",
				Context.MODE_PRIVATE);
		if (repeatModePrefs != null) {
			String modeName = repeatModePrefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode shuffleMode = null;
		SharedPreferences shufflePrefs = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity",
				Context.MODE_PRIVATE);
		if (shufflePrefs != null) {
			String modeName = shufflePrefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(modeName);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getPlaylistMode();
			} else {
				shuffleMode = PlaylistMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}
	/**
	 * Stores the first visible row and its top edge in pixels, with the player state and current
	 * index when a playlist exists. Example: row 7 scrolled up by 20 pixels stores 7 and -20, and
	 * bindListAdapter later calls setSelectionFromTop(7, -20).
	 */
	private void savePosition() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// With no child row yet, the offset is 0.
		int top = (view == null) ? 0 : view.getTop();

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * The playlist is handed over through the static setter before the service starts, so the
	 * manager saves the activity's current playlist, which may be null.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.SAVE", null, this, Audio62976_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62976_playlist.json");
		Audio62976_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		ActivityLifecycleHelper.onBackPressed(this);		
		super.onBackPressed();
	}
	/**
	 * Play pushes the playlist and plays its current index, or 0 without a playlist. Pause and
	 * stop only forward the action. Previous and next go through the service only when it plays
	 * this playlist; otherwise they move the local index and redraw, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio62976.this, audioService.getClass());
					intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, Audio62976.this, audioService.getClass()));
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, Audio62976.this, audioService.getClass()));
				}
				break;
			case R.id.prev:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio62976.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio62976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio62976.this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio62976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Shuffle switches between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
			// back to OFF, with a toast naming the new mode.
			case R.id.indicator_shuffle_box:
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat_box:
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
				break;
			}
		}
	}
	/**
	 * The menu item id carries the list position and the group id carries the action. The track
	 * index is listOffset plus the position. Handled groups return true, unknown groups return the
	 * superclass result, and an id of -1 goes straight to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean  result = false;

		int menuItemIndex = item.getItemId();
		if (menuItemIndex != -1) {
			int trackIndex = listOffset + menuItemIndex;
			int groupId = item.getGroupId();
			switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Shares a description of the chosen track. An empty description falls back to the
				// app title, and no intent is started when the playlist or item is missing.
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(Audio62976.this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(Audio62976.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio62976.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.getSourceType().isLiveStream();
						// The pending item is stored before the progress dialog opens, because
						// onPrepareDialog starts the fetch for it.
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
					}
				}
				break;
			// Groups 11 and 12 both request a download and differ only in the autoplay flag. They
			// skip items that cannot be cached and live streams, and call the bound cache service
			// directly or send an intent when it is not bound.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, true);
						} else {
							Intent cacheIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if ((audioItem != null) && audioItem.isCacheable() && !audioItem.getSourceType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.getUri(), false, false);
						} else {
							Intent cacheIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
							cacheIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			// Groups 14 and 15 both start playback of the chosen track.
			case 14:
				playTrack(trackIndex);
				break;
			case 15:
				playTrack(trackIndex);
				break;
			// Groups 16 and 17 pause or stop only when the chosen track is the current one in a
			// playlist the service shares with the activity.
			case 16:
				if ((audioService != null) && (playlist != null) && playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio62976.this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.notifyPlaylistChanged();
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, Audio62976.this, audioService.getClass()));
				}
				break;
			// This resets the item's cache progress to 0. When the item is the service's current
			// track, playback first moves back to the start.
			case 18:
				boolean cacheCleared = false;
				if ((audioService != null) && (playlist != null)) {
					if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(trackIndex), 0);
						}
						cacheCleared = true;
					} else {
						if (audioCacheService != null) {
							String fromUri = playlist.getTrackKey(trackIndex);
							audioCacheService.setProgress(fromUri, 0);
							cacheCleared = true;
						}
					}				
				}
				if (cacheCleared) {
					BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				}
				break;
			// Deletes the cached copy, directly through the bound service or by a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							Intent cacheIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			result = true;

		} else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	/**
	 * Inflates the controls, wires the buttons, applies the theme, registers the context menu and
	 * restores the track info state. It then either starts a load through the manager service or
	 * builds the playlist directly and binds the list.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		
		// The stub is given the controls layout before inflating; a failed inflate hides the stub.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with one from the
			// stub.
			musicControlsStub.setInflatedId(View.NO_ID);
			View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView)view.findViewById(R.id.track_title);
				if (titleView != null) {
					// parseColor throws IllegalArgumentException on a bad string; the catch keeps
					// the layout's own color.
					try {
						int theColor = Color.parseColor("#454545");
						titleView.setTextColor(theColor);
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		View temp = findViewById(R.id.indicator_shuffle_box);
		if (temp != null) {
			temp.setOnClickListener(this);
		}
		temp = findViewById(R.id.indicator_repeat_box);
		if (temp != null) {
			temp.setOnClickListener(this);
		}

		// The theme is resolved only while themeId is still -1.
		if (themeId == -1) {
			themeId = ActionBarHelper.getDefaultThemeId(Audio62976.this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.applyActionBarStyle(actionBar, false, sThemeHelper.getStyle(this, "classic"));
			ActionBarHelper.applyThemeStyle(this, actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio62976_background_image);
		}

		// These flags record whether a track info dialog was showing or a fetch was under way,
		// which changes the age limit used for loading below.
		boolean gettingTrackInfo = false;
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			wasShowingTrackInfo = showingTrackInfo;
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}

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

			// Restoring the flag lets onCreateOptionsMenu bring the spinner back after recreation.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Cleared here, so bindListAdapter starts a track only if something sets it true again.
		playlistNeedsSync = false;

		// If the manager is idle, an expandable playlist is loaded asynchronously and reaches the
		// list through the receiver. A fixed one is built now and bound. If the manager is busy,
		// for example after a rotation, no request is sent, and the spinner shows only while it is
		// expanding.
		if (!Audio62976_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio62976_track_types, R.array.Audio62976_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Reuse a saved playlist up to one day old unless track info is being restored
				loadPlaylist((!wasShowingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);				
			} else {
				// Unlike expandPlaylist, this passes the four resource arrays to setTracks and
				// binds the result at once.
				playlist = new PlaylistBuilder(this)
				.setId("Audio62976/playlist_468862_499528_62976")
				.setTracks(this, R.array.Audio62976_track_files, R.array.Audio62976_track_titles, 
						R.array.Audio62976_track_descriptions, R.array.Audio62976_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();

				bindListAdapter(listView);
			}
		} else {
			// On a fresh start the flags are computed. After recreation they already came from the
			// saved state.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio62976_track_types, R.array.Audio62976_track_files);
				playlistExpandable = needRefreshAction;
			}
			if (Audio62976_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(Audio62976.this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeApplier.applyTheme(this);

		// The rotation is read once; it stays -1 if no display is returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}
	/**
	 * Items use the list position as their id and the action as their group, for
	 * onContextItemSelected. Nothing is added for an invalid track. Track info needs a non-null
	 * item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// Example: with listOffset 0, the row at position 4 maps to playlist index 4.
		int trackIndex = acmi.position + listOffset;

		boolean trackIsValid = (playlist != null) && playlist.isValidIndex(trackIndex);
		if (trackIsValid) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(6, acmi.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneAvailable()) {
				menu.add(1, acmi.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, acmi.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, acmi.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, acmi.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Runs once per id; later showings go through onPrepareDialog, which fills the track info view
	 * and starts fetches.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new Audio62976TrackInfoOkListener(this));
			builder.setOnCancelListener(new Audio62976TrackInfoCancelListener(this));
			dialog= builder.create();
			break;
		case DIALOG_GET_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * The share provider gets an intent built once here from the state at menu creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}


		inflater.inflate(R.menu.default_options_menu, menu);
		// The refresh item is kept only for expandable playlists, and a spinner requested earlier
		// is shown on it now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				showProgressIndicator();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Cancels the track info fetch and drops the service reference. It also clears the background
	 * image's drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);		
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		this.audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	/**
	 * Taps on negative indices are ignored; others start playback of that track.
	 */
	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(list, view, position, id);
	}
	/**
	 * Refresh saves the scroll position before expanding. The shuffle items do not set isSelected,
	 * so those selections also reach ActionBarHelper and the superclass. The repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelected = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, Audio62976.this, audioService.getClass()));
			}
			isSelected = true;
			break;
		case R.id.refresh:						
			savePosition();
			expandPlaylist();
			isSelected = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			isSelected = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				isSelected = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				isSelected = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				isSelected = true;
			}
			break;
		// This item only ever shows the no-current-track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			isSelected = true;
			break;
		default:
		}

		if (!isSelected) {
			isSelected = ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
		return isSelected;
	}
	/**
	 * Saving the scroll position here lets bindListAdapter restore it when the list is bound
	 * again.
	 */
	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();
		savePosition();
		retainingInstance = false;
	}
	/**
	 * For the info dialog, each of five optional fields shows its heading, divider and text only
	 * when non-empty, and an empty title shows a placeholder. For the progress dialog, the fetch
	 * task is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
							titleTextView.setText(trackInfoTitle);
						} else {
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Example: an artist of "" hides all three artist views, while "X" shows them
					// with the text X.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}	
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}	
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}	
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}	
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// dialog has laid out its text.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Audio62976TrackInfoScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}	
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}	
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
			// A live stream is read by StreamTask from its uri. An asset goes through
			// MetadataLoadTask with an opened file descriptor. Any other item goes to FileTask
			// with its uri.
			final AudioItem audioItem = pendingTrackInfoItem;
			if (audioItem != null) {
				if (audioItem.getSourceType().isLiveStream()) {	
					pendingTrackInfoItem = audioItem;

					StreamInfoListener streamTaskListener = new StreamInfoListener(this, audioItem);
					trackInfoTask = new StreamTask(streamTaskListener);
					((StreamTask)trackInfoTask).execute(audioItem.getUri());
				} else {
					pendingTrackInfoItem = audioItem;
					FileInfoListener fileTaskListener = new FileInfoListener(this, audioItem);
					if (audioItem.isAsset()) {
						trackInfoTask = new MetadataLoadTask(fileTaskListener);
						try {
							// An asset name is prefixed with the playlist folder when one is set:
							// folder "a" and uri "x.mp3" open "a/x.mp3". With no playlist yet (a
							// dialog restored while the list loads) the bare name fails to open.
							String filename = audioItem.getUri();
							String folder = (playlist != null) ? playlist.getFolder() : null;
							if (!((folder == null) || "".equals(folder))) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor fd = getAssets().openFd(filename);
							((MetadataLoadTask)trackInfoTask).execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackInfoErrorRunnable(this, audioItem));
							}
						}
					} else {
						// Non-asset files are handed to FileTask by uri.
						trackInfoTask = new FileTask(fileTaskListener);
						((FileTask)trackInfoTask).execute(audioItem.getUri());
					}
				}
			} else {
				// With no pending item, for example after the progress dialog is restored without
				// one, a runnable posted to the handler reports that no info is available.
				if (handler != null) {
					handler.post(new NoTrackInfoRunnable(this));
				}
			}
		}
	}
	/**
	 * Checks the submenu entries that match the modes currently saved in preferences; an unknown
	 * repeat mode checks OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem;
		
		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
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
				menuItem = subMenu.findItem(id);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Applies only to expandable playlists. EXPANDED status builds again from the arrays, SAVED
	 * reloads a saved copy up to a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio62976_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	/**
	 * The list state is kept here and applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	/**
	 * The saved list state is applied once and then dropped, so a later resume keeps the current
	 * scroll.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityLifecycleHelper.onResume(this);
	}
	/**
	 * Marks that the framework is retaining state for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while the dialog is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds both services unless bound or pending, registers the three receivers and refreshes the
	 * seek bar from whatever the service already reports.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityLifecycleHelper.onStart(this);
		
		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		streamType = PodcastPreferences.getSourceType(this);

		// The START action intent is used only for the bind, with player type 0.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.garvario.samiyusuf2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
			// The cache service is bound first, so it is connected when the player connection runs
			// the cache task.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop clears
		// the field again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
			filter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
			filter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
			filter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}											
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshSeekBar();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache task, unbinds both services, unregisters the receivers and clears cached views, so
	 * the next start rebuilds them.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipping the save while the manager is busy keeps two manager requests from overlapping.
		if (playlistExpandable) {
			boolean savingOrExpanding = Audio62976_PlaylistManager.isSavingOrExpanding(this);
			if (!savingOrExpanding) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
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

		// A null title view makes the next refreshSeekBar set the title from the service again.
		trackTitleView = null;
		seekBar = null;
		
		hideProgressIndicator();

		ActivityLifecycleHelper.onStop(this);
	}
	@Override
	protected void onUserLeaveHint() {
	}
}
