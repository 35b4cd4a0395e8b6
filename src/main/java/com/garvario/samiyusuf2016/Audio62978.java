/*
 * A list activity that shows one fixed playlist of audio tracks under player controls, playing
 * them through a bound AudioService and caching them through a bound AudioCacheService. The
 * playlist is built from resource arrays, or, when it is expandable, loaded from a saved JSON file
 * or expanded by Audio62978_PlaylistManager, whose broadcasts the PlaylistManagerReceiver turns
 * back into the playlist field. onStart binds both services and registers three receivers; onStop
 * saves the playlist, unbinds and unregisters them, so the two must stay paired. The receivers and
 * helper classes share the playlist, audioService and view fields and call back methods such as
 * setTrackTitle, updatePlayerControls and refreshListAdapter. Shuffle and repeat modes are stored
 * in shared preferences and copied onto both the activity's playlist and the service's playlist.
 */
package com.garvario.samiyusuf2016;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio62978 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Supplies the "classic" action bar style applied in onCreate; shared by all instances.
	 */
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	/**
	 * -1 means no theme is chosen yet; onCreate then takes the default, and the id is also used to
	 * look up the app title for share text.
	 */
	int themeId = -1;
	private int displayRotation = -1;
	private Audio62978$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * One toast is created lazily and reused, so each new mode message replaces the text of the
	 * last.
	 */
	private Toast statusToast = null;
	/**
	 * True when a progress indicator was requested before the refresh menu item existed;
	 * onCreateOptionsMenu shows it then, and it survives recreation through instance state.
	 */
	private boolean progressPending;
	/**
	 * Null until the options menu is built, and stays null when the refresh action is removed from
	 * the menu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh action; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the playlist manager instead of being built directly from
	 * resources.
	 */
	private boolean playlistIsExpandable;
	/**
	 * These four flags gate both adding the context menu entries and acting on them when picked.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When false, the share action is removed from the options menu.
	 */
	private boolean shareActionEnabled = true;

	private ImageView backgroundImageView;
	private Audio62978$AudioServiceReceiver audioServiceReceiver;
	private Audio62978$SetRingtoneReceiver setRingtoneReceiver;
	boolean timeCurrentHidden;
	/**
	 * Cleared in onStop after unbinding; playTrackAt binds again when it is false.
	 */
	boolean serviceBound = false;
	/**
	 * Keeps onStart from binding a second time while a bind is already requested; onStop resets it
	 * only when the service was bound.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * Added to list row positions to form playlist indices in clicks and context menus.
	 */
	private int listOffset;
	/**
	 * Source type read from preferences in onStart.
	 */
	private SourceType streamType = SourceType.STREAM;

	/**
	 * Scroll offset of the track info dialog, saved only while the dialog shows and restored with
	 * it.
	 */
	int trackInfoScrollY;
	/**
	 * Metadata shown in the track info dialog; each string survives recreation through instance
	 * state, and an empty value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Current cache task; refreshPlaybackState replaces it and onStop cancels it.
	 */
	private Audio62978CacheTask cacheTask;

	/**
	 * Posts follow-up tasks from onPrepareDialog to run after it returns.
	 */
	private final Handler handler = new Handler();
    boolean showingTrackInfo;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    AudioService audioService;
    boolean cacheServiceBound = false;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, then cleared so it is
     * applied once.
     */
    private Parcelable listState;
    private static boolean initialFlag = true;
    PlaylistAdapterHolder playlistAdapterHolder;
    /**
     * When true, refreshListAdapter may start track 0 to bring the service in line with this
     * playlist; onCreate clears it.
     */
    boolean playlistSyncPending;
    /**
     * The activity's playlist; the playlist manager receiver replaces it when a load or expansion
     * finishes.
     */
    Playlist playlist;
    SeekBar seekBar;
    TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    AudioItem pendingTrackInfoItem;
    BackgroundTask trackInfoTask;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the service receiver
     * compares it with the no_track string.
     */
    String statusText;
    /**
     * Dialog ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int about_dialog = 0;
    static final int track_info_dialog = 2;
    static final int getting_track_info = 3;
    /**
     * Preference file that holds the shuffle and repeat modes by enum name, separate from the
     * activity preferences that hold list position.
     */
    private static final String PREF_AUDIO_ACTIVITY = "com.garvario.samiyusuf2016.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Builds the "listening to" share text for one item. For example, title "A" with album "B"
     * and artist "C" gives "A (B, C)". A link item then gets a space and its URI added. A
     * null item yields listening_to with an empty string.
     */
    private String buildListeningText(AudioItem audioItem) {
		String trackTitle = "";

		do {
			if (audioItem == null) {
				break;
			}
			trackTitle = audioItem.getTitle();
			// With no title, the URI (or "") is the whole text. Album, year, artist and
			// the link URI are then skipped.
			if (trackTitle == null || trackTitle.length() <= 0) {
				trackTitle = audioItem.getUri();
				if (trackTitle != null && trackTitle.length() > 0) {
					trackTitle = audioItem.getUri();
				} else {
					trackTitle = "";
				}
				break;
			}

			String album = audioItem.getAlbum();
			String year = audioItem.getYear();
			String artist = audioItem.getArtist();

			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;

			if (hasAlbum || hasYear || hasArtist) {
				trackTitle += " (";

				// Only non-empty parts go in the brackets, comma-separated, in the order album,
				// year, artist. With none of them there are no brackets at all.
				if (hasAlbum) {
					trackTitle += album;

					if (hasYear) {
						trackTitle += ", " + year;
					}

					if (hasArtist) {
						trackTitle += ", " + artist;
					}
				} else {
					if (hasYear) {
						trackTitle += year;

						if (hasArtist) {
							trackTitle += ", " + artist;
						}
					} else {
						if (hasArtist) {
							trackTitle += artist;
						}
					}
				}

				trackTitle += ")";
			}

			boolean isRemote = audioItem.isRemote();

			if (isRemote) {
				if (trackTitle.length() > 0) {
					trackTitle += " ";
				}

				trackTitle += audioItem.getUri();
			}
		} while (false);

		// listening_to is a format string that takes the built text as its one argument.
		return getString(R.string.listening_to, trackTitle);
	}

    /**
     * Checks storage, playlist, index, stream type and telephony in turn, showing a toast and
     * stopping at the first failure; only an item that passes all of them is handed to
     * SetRingtoneService with the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
		boolean canceled = false;
		String storageState = "";
		String audioFolder = "";
		AudioItem audioItem = null;

		do {
			storageState = Environment.getExternalStorageState();

			// set to canceled if external storage is not available for writing
			if (! Environment.MEDIA_MOUNTED.equals(storageState)) {
				canceled = true;
				// getTypeLabel throws for anything but the three RingtoneManager types, so
				// ringtoneType must be one of them.
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				break;
			}

			if (playlist == null) {
				canceled = true;
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				break;
			}

			audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
			if (audioItem == null) {
				canceled = true;
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				break;
			}

			if (audioItem != null) {
				if (audioItem.getSourceType().isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					canceled = true;
					break;
				}

				// Only the ringtone needs a phone radio; notification and alarm sounds pass on
				// devices without one.
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					canceled = true;
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					break;
				}

				audioFolder = playlist.getFolder();
			}
		} while (false);

		if (! canceled) {
			// hand the item to the service that sets the sound
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", audioItem);
			intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", audioFolder);
			intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
			startService(intent);
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, allowing a file at most
	 * maxPlaylistAge milliseconds old; the answer comes back as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter leads the receiver to call expandPlaylist.
	 */
	private void loadSavedPlaylist(long maxPlaylistAge) {
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.action.LOAD", null, this, Audio62978_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62978_playlist.json");
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
		startService(intent);
	}

	/**
	 * Creates the list adapter on the first call and afterwards only swaps its playlist, then
	 * restores the saved scroll position and, if a sync is pending, starts track 0 when needed.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio62978));
			} else {
				// Once set, the adapter is assumed to be the PlaylistAdapter created above.
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

			// restore the saved scroll position of the list
			if (preferences != null) {
				// listIndex and listTop come from savePlaybackPosition; with nothing saved the
				// list goes to row 0 at offset 0.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				ListView playlistView = getListView();
				playlistView.setSelectionFromTop(listIndex, listTop);
			}

			// start playing the first track if a sync with the service was pending
			if (playlistSyncPending && playlist != null && audioService != null) {
				boolean sameAsServicePlaylist = playlist.hasSameItems(audioService.getPlaylist());

				// Track 0 starts when the service asks to auto start, or when it is busy with a
				// playlist whose items differ from this one; an idle service with another playlist
				// is left alone.
				if (audioService.shouldAutoStart()) {
					playTrackAt(0);
				} else if (!audioService.isIdle()) {
					// the active player is using another playlist
					if (!sameAsServicePlaylist) {
						playTrackAt(0);
					}
				}

				// The sync runs once per pending request, whether or not a track was started.
				playlistSyncPending = false;
			}
		}
	}

	/**
	 * Shows the on image only for SHUFFLE; SEQUENTIAL and any other mode show off. A null mode
	 * makes the switch throw NullPointerException.
	 */
	void updateShuffleIndicator(PlaylistMode playlistMode) {
		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

		if (shuffleIndicator != null) {
			switch (playlistMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the one the service holds, shuffling each
	 * when the mode is SHUFFLE, then updates the indicator and stores the mode name for
	 * getPlaylistMode.
	 */
	private void setPlaylistMode(PlaylistMode playlistMode, String modeMessage) {
		Playlist bindingPlaylist = null;

		if (playlist != null) {
			playlist.setPlaylistMode(playlistMode);

			if (playlistMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			bindingPlaylist = audioService.getPlaylist();
		}

		if (bindingPlaylist != null) {
			bindingPlaylist.setPlaylistMode(playlistMode);

			if (playlistMode == PlaylistMode.SHUFFLE) {
				// shuffle the bound playlist unless it already has this playlist's order
				if (playlist == null || ! bindingPlaylist.hasSameOrder(playlist)) {
					bindingPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(playlistMode);

		SharedPreferences preferences = getSharedPreferences(PREF_AUDIO_ACTIVITY, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PREF_PLAYLIST_MODE, playlistMode.name());
				prefsEditor.commit();
			}
		}

		// Menu selections pass null, so only the shuffle and repeat buttons show a toast.
		if (modeMessage != null && modeMessage.length() > 0) {
			showToast(modeMessage);
		}
	}

	/**
	 * Maps each repeat mode to its image; any other mode falls back to the off image.
	 */
	void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the activity's playlist, updates the indicator and
	 * stores the mode name for getRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String modeMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences preferences = getSharedPreferences(PREF_AUDIO_ACTIVITY, MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (modeMessage != null && modeMessage.length() > 0) {
			showToast(modeMessage);
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The pause button shows only when isPlaying is true and the service holds this playlist;
	 * otherwise the play button shows, so one of the two is visible at a time.
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseNow = isPlaying && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPauseNow) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPauseNow) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False while the cache service is not connected or the URI is empty; otherwise true only when
	 * the file at the cache service's path for that URI exists.
	 */
	final boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Runs a new cache task, which brings the rows' cache and playback states in line with the
	 * bound services; a task still running is cancelled first.
	 */
	void refreshPlaybackState() {
		if (cacheTask != null) {
			// cancel(true) allows the running task to be interrupted.
			cacheTask.cancel(true);
		}

		cacheTask = new Audio62978CacheTask();
		cacheTask.player = this;
		cacheTask.execute();
	}

	/**
	 * Selects the track, hands the playlist to the service and starts it with the play action and
	 * the index, then binds or refreshes the controls. getListAdapter must already be set, or the
	 * item lookup throws NullPointerException.
	 */
	void playTrackAt(int itemIndex) {
		// select the track to play in the playlist
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}

		AudioItem audioItem = (AudioItem)getListAdapter().getItem(itemIndex);

		// With no service connected only the selection changes; nothing starts playing.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			// Auto start is turned off so that a later refreshListAdapter sync does not restart
			// track 0 over this choice.
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", itemIndex);
			startService(intent);

			// Dropping the cached view makes updatePlayerControls take the title from the service
			// again.
			trackTitleView = null;

			if (! serviceBound) {
				// Marking the request keeps onStart from binding a second time before the
				// connection arrives.
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	private void setTimeTotal(String timeString) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}

		if (timeTotalView != null) {
			timeTotalView.setText(timeString);
		}
	}

	/**
	 * Returns the label for a RingtoneManager type and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getTypeLabel(int ringtoneType) {
		String typeLabel = "";

		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeLabel = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeLabel = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeLabel;
	}

	void setTimeCurrent(String timeString) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeString);
		}
	}

	/**
	 * statusText is set before the view lookup, so it is updated even while the view is missing.
	 */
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
	 * Builds an empty playlist with the fixed id and current modes, makes it the manager's current
	 * playlist and asks the manager to fill it from the track resource arrays and save it
	 * afterwards. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
	 * both hide the progress indicator started here.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62978_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
		.setId("Audio62978/playlist_468862_499528_62978")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(getRepeatMode())
		.setOwnerClass(getClass().getName())
		.build();

		if (newPlaylist != null) {
			// The manager works on this static current playlist, so it must be set before the
			// EXPAND intent is sent.
			Audio62978_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62978_track_files);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62978_track_titles);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62978_track_descriptions);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62978_track_types);
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62978_playlist.json");
			intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showProgressIndicator();
		} else {
			// If no playlist could be built, the list is redrawn from the current playlist
			// instead.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Stores the list scroll position and, when a playlist exists, its player state and current
	 * index in the activity preferences.
	 */
	private void savePlaybackPosition() {
		// save the position of the playlist
		int listIndex = getListView().getFirstVisiblePosition();
		View listItemView = getListView().getChildAt(0);
		// listTop is the pixel offset of the first visible row, or 0 when the list has no rows.
		int listTop = listItemView == null ? 0 : listItemView.getTop();

		// Save the position of the list and the player
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putInt("listIndex", listIndex);
				prefsEditor.putInt("listTop", listTop);

				if (playlist != null) {
					prefsEditor.putString("playerState", playlist.getPlayerState().name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously, so the values are stored before onPause returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * True only when the bound service holds the same items as this playlist; it says nothing
	 * about whether audio is playing.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist()));
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf throws for an unknown stored name
	 * and never returns null, so the fallback chain below runs only when preferences is null.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences preferences;
		RepeatMode repeatMode = null;

		preferences = getSharedPreferences(PREF_AUDIO_ACTIVITY, MODE_PRIVATE);

		if (preferences != null) {
			String mode = preferences.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL. As with getRepeatMode, the fallback
	 * below runs only when preferences is null.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		SharedPreferences preferences = getSharedPreferences(PREF_AUDIO_ACTIVITY, MODE_PRIVATE);

		if (preferences != null) {
			String mode = preferences.getString(PREF_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
			playlistMode = PlaylistMode.valueOf(mode);
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}

		return playlistMode;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Builds a plain-text share intent. Without a prepared service the text comes from the
	 * playlist's current item; otherwise from the now-playing text, with the URI added for a
	 * remote item. For example, an empty title on a remote item gives just its URI, with no
	 * listening_to prefix. An empty result falls back to listening_to with the app title.
	 */
	private Intent createShareIntent() {
		String shareText = "";

		do {
			if (audioService == null || ! audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}

				break;
			}

			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 &&
					! trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem audioItem = audioService.getCurrentItem();

			if (audioItem != null) {
				if (audioItem.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}

					shareText += audioItem.getUri();
				}
			}
		} while (false);

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Before the options menu exists the request is only recorded; onCreateOptionsMenu replays it.
	 */
	private void showProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	final void hideProgressIndicator() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	/**
	 * Looks the seek bar up again on every call and enables it only when the service holds this
	 * playlist. For a prepared track it sets the range, position and both times, treating -1 as
	 * unknown (shown as 0:00), and schedules positionUpdater after 1000 ms while playing.
	 */
	final void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService == null || ! isPlayingPlaylist()) {
				seekBar.setEnabled(false);
			} else {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);

					// Null after playTrackAt or onStop, so the title is taken from the service the
					// first time through.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setTimeCurrent(TimeFormatter.formatTime(currentPosition));
					} else {
						seekBar.setProgress(0);
						setTimeCurrent("0:00");
					}

					duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal(TimeFormatter.formatTime(duration));
					} else {
						setTimeTotal("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new seek listener is attached on each call.
				seekBar.setOnSeekBarChangeListener(new Audio62978SeekListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist to save is set as the manager's
	 * current playlist first.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.action.SAVE", null, this, Audio62978_PlaylistManager.class);
		intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62978_playlist.json");
		Audio62978_PlaylistManager.setCurrentPlaylist(playlist);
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
	 * Routes the player buttons and the shuffle and repeat toggles.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			Intent intent;
			
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();

					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					// Plays the playlist's current index, or 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);

					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Previous and next go through the service only when it holds this playlist;
				// otherwise they move the selection locally and redraw the rows.
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			// toggle shuffle
			} else if (viewId == R.id.indicator_shuffle_box) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			// cycle repeat modes
			} else if (viewId == R.id.indicator_repeat_box) {
				RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
				}
			}
		}
	}

	/**
	 * Each context menu item's id is the row position and its group id the action, so listOffset
	 * plus the id gives the playlist index. Unknown groups and id -1 defer to the superclass and
	 * return its result; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean menuItemHandled = false;
		int itemId = item.getItemId();

		if (itemId != -1) {
			int itemIndex = listOffset;
			itemIndex += itemId;
			int groupId = item.getGroupId();

			switch (groupId) {
			case 1: // 1=ringtone
				if (ringtoneMenuEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2: // 2=notification
				if (notificationMenuEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3: // 3=alarm
				if (alarmMenuEnabled) {
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;
			case 4: // 4=share
				if (shareMenuEnabled) {
					Intent intent = null;

					if (playlist != null) {
						// The index is not range-checked here; a null item shows an error toast.
						AudioItem audioItem = playlist.getItem(itemIndex);

						if (audioItem != null) {
							String shareText = buildListeningText(audioItem);

							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
										ActionBarHelper.getAppTitle(this, themeId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}

				break;
			case 6: // 6=track_info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);

					if (audioItem != null) {
						audioItem.getSourceType().isLiveStream();
						// The item is kept for onPrepareDialog, which starts the metadata lookup
						// when the progress dialog shows.
						pendingTrackInfoItem = audioItem;
						showDialog(getting_track_info);
					}
				}
				break;
			case 11: // download to cache and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Only cacheable items that are not live streams are downloaded. A
						// connected cache service is called directly; otherwise a DOWNLOAD intent
						// carries the URI and the autoplay flag.
						if (audioItem.isCacheable() && ! audioItem.getSourceType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, true);
							} else {
								Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
				}
				break;
			case 12: // download to cache without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioItem.isCacheable() && ! audioItem.getSourceType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.getUri(), false, false);
							} else {
								Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
								intent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // remove from cache
				// Cancelling a download needs a connected cache service; without one nothing
				// happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14: // play track
				playTrackAt(itemIndex);
				break;
			case 15: // play track
				playTrackAt(itemIndex);
				break;
			case 16: // pause track
				if (audioService != null && playlist != null) {
					// Pause, stop and reset act only when the row is the current track of the
					// playlist the service holds.
					boolean indexIsCurrent = playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (indexIsCurrent) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop track
				if (audioService != null && playlist != null) {
					boolean indexIsCurrent = playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					if (indexIsCurrent) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // reset track progress
			{
				if (audioService != null && playlist != null) {
					boolean indexIsCurrent = playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
					boolean needRefresh = false;
					if (indexIsCurrent) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						needRefresh = true;
					}

					if (audioCacheService != null) {
						// Stored progress for the track key is reset to 0 even when the track is
						// not playing, and the rows are then redrawn.
						audioCacheService.setProgress(playlist.getTrackKey(itemIndex), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						BaseAdapter playlistAdapter = (BaseAdapter)getListAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.notifyDataSetChanged();
						}
					}
				}
			}
				break;
			case 19: // delete the cached copy
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// Without a connected cache service the deletion goes through a DELETE
							// intent.
							audioCacheService.deleteCached(audioItem.getUri());
						} else {
							Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", audioItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			menuItemHandled = true;
		} else {
			menuItemHandled = super.onContextItemSelected(item);
		}

		return menuItemHandled;
	}

	/**
	 * Sets up views and listeners, restores saved dialog and progress state, then gets the
	 * playlist: built from resources, loaded from the saved file, or left to a load or expansion
	 * the manager is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();

			if (inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView)inflated.findViewById(R.id.track_title);

				if (trackTitleView != null) {
					// A failed color parse is ignored and the default color stays.
					try {
						trackTitleView.setTextColor(Color.parseColor("#454545"));
					} catch (IllegalArgumentException e) {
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

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getDefaultThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			ActionBarHelper.applyActionBarStyle(actionBar, false, themeHelper.getStyle(this, "classic"));
			ActionBarHelper.applyThemeStyle(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView)findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.audio62978_background_image);
		}

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open track info dialog counts as restoring track info.
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistSyncPending = false;
		// Starts a new load or build only when the manager is not already loading or expanding
		// this playlist.
		if (!Audio62978_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio62978_track_types, R.array.Audio62978_track_files);

			boolean refreshPlaylist = showingTrackInfo || restoringTrackInfo;
			// While track info is restored the saved file may be 0 ms old; otherwise up to one
			// day, 86,400,000 ms.
			long maxPlaylistAge = refreshPlaylist ? 0 : DateUtils.DAY_IN_MILLIS;

			if (playlistIsExpandable) {
				needRefreshAction = true;
				loadSavedPlaylist(maxPlaylistAge);
			} else {
				playlist = new PlaylistBuilder(this)
				.setId("Audio62978/playlist_468862_499528_62978")
				.setTracks(this, R.array.Audio62978_track_files, R.array.Audio62978_track_titles, R.array.Audio62978_track_descriptions, R.array.Audio62978_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwnerClass(getClass().getName())
				.build();

				refreshListAdapter(listView);
			}
		} else {
			// A running load or expansion keeps the restored flags; only a fresh start recomputes
			// them.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio62978_track_types, R.array.Audio62978_track_files);
				needRefreshAction = playlistIsExpandable;
			}

			// A running expansion shows progress again; the PLAYLIST_EXPANDED or ERROR broadcast
			// hides it.
			if (Audio62978_PlaylistManager.isExpanding(this)) {
				showProgressIndicator();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityLifecycleHelper.onCreate(this, contentLayout);

		ThemeApplier.applyTheme(this);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Builds the row menu only for a valid playlist index. Item ids are the row position, which
	 * onContextItemSelected turns back into an index, and the ringtone entry needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		int itemIndex = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled) {
				if (hasTelephony()) {
					menu.add(1, info.position, 0, 	R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, 	R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
	    }
    }

	/**
	 * The track info layout is kept in trackInfoView so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case about_dialog:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case track_info_dialog:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
						new Audio62976DismissListener(this))
				.setOnCancelListener(new Audio62976CancelListener(this))
				.create();
			break;
		case getting_track_info:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio62976TaskCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so it reflects the track at the time the menu
	 * is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists, and a progress request made
		// earlier is shown on it now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressPending) {
				showProgressIndicator();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info task, drops the pending item and the service reference, and
	 * clears the background drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService service = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;

		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int itemIndex = listOffset + position;
		// A negative index is ignored.
		if (itemIndex >= 0) {
			playTrackAt(itemIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		switch (itemId) {
		// The scroll position is saved before re-expanding, so refreshListAdapter can restore it
		// when the new list arrives.
		case R.id.refresh:
			savePlaybackPosition();
			expandPlaylist();
			return true;

		case R.id.share:
			Intent intent = createShareIntent();
			startActivity(intent);
			return true;

		// Mode items leave handled false after applying the mode, so ActionBarHelper and the
		// superclass still see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;

		// Repeat items take effect only with a playlist; otherwise they fall through to the other
		// handlers.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return true;

		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService service = audioService;
			}

			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			return true;

		default:
			handled = false;
			break;
		}

		if (! handled) {
			if (ActionBarHelper.handleOptionsItem(this, item)) {
				handled = true;
			} else if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	@Override
	protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Saves the list position and player state each time the activity leaves the foreground.
		savePlaybackPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Fills the track info layout: the title falls back to track_has_no_title, and each of
		// artist, album, year, shoutcast and description shows its heading, line and text only
		// when its value is non-empty.
		if (id == track_info_dialog) {
			// set title
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView infoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (infoScrollView != null) {
							// The saved scroll offset is applied by a task posted after layout,
							// when the description has its size.
							infoScrollView.post(new Audio62978ScrollTask(this, infoScrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				} 
			}
		} else if (id == getting_track_info) {
			// Starts a metadata lookup for the pending item: a StreamTask for live streams, a
			// MetadataLoadTask on the asset's file descriptor for assets, and a FileTask on the
			// URI for anything else.
			AudioItem audioItem = pendingTrackInfoItem;

			if (audioItem != null) {
				if (audioItem.getSourceType().isLiveStream()) {
					pendingTrackInfoItem = audioItem;
					Audio62978MetadataListener listener = new Audio62978MetadataListener(this, audioItem);
					StreamTask streamTask = new StreamTask(listener);
					trackInfoTask = streamTask;
					streamTask.execute(audioItem.getUri());
				} else {
					pendingTrackInfoItem = audioItem;
					Audio62978InfoListener listener;
					listener = new Audio62978InfoListener(this, audioItem);

					if (audioItem.isAsset()) {
						MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
						trackInfoTask = metadataTask;
						try {
							String trackFilename = audioItem.getUri();
							String trackFolder = (playlist != null) ? playlist.getFolder() : null;
							// A non-empty folder prefixes the asset path; folder "a" and URI
							// "b.mp3" give "a/b.mp3". With no playlist yet (a dialog restored while
							// the list loads) the bare name fails to open.
							if (trackFolder != null && !"".equals(trackFolder)) {
								trackFilename = trackFolder + "/" + trackFilename;
							}
							AssetFileDescriptor assetFD = getAssets().openFd(trackFilename);
							metadataTask.execute(assetFD);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened the task is dropped and a task is
							// posted with the item alone.
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							if (handler != null) {
								handler.post(new Audio62978ShowInfoTask(this, audioItem));
							}
						}
					} else {
						FileTask fileTask = new FileTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(audioItem.getUri());
					}
				}
			} else if (handler != null) {
				// With no pending item, such as after a restore that lost it, an error task is
				// posted instead.
				handler.post(new Audio62976TrackInfoError(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mode;
		mode = menu.findItem(R.id.shuffle_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			if (modeMenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				int activeModeId = playlistMode == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem activeMode = modeMenu.findItem(activeModeId);
				if (activeMode != null) {
					activeMode.setChecked(true);
				}
			}
		}
		mode = menu.findItem(R.id.repeat_mode);
		if (mode != null) {
			SubMenu modeMenu = mode.getSubMenu();
			int activeModeId;

			if (modeMenu != null) {
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					activeModeId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					activeModeId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					activeModeId = R.id.repeat_mode_all;
					break;
				default:
					activeModeId = R.id.repeat_mode_off;
					break;
				}

				MenuItem activeMode = modeMenu.findItem(activeModeId);
				if (activeMode != null) {
					activeMode.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * For expandable playlists, reads the manager's status: EXPANDED expands again, SAVED reloads
	 * a file up to one day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistIsExpandable) {
			ActivityLifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio62978_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadSavedPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state saved in onSaveInstanceState is applied once, then cleared.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change until the next
		// onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The keys written here are the ones onCreate and onRestoreInstanceState read back.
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

		// The dialog scroll is saved only while the dialog shows; onCreate reads 0 when the key is
		// missing.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

		ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeId);
		streamType = PodcastPreferences.getSourceType(this);

		// Both services are bound once per start; onStop resets the flags after unbinding.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.garvario.samiyusuf2016.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
			// The cache service is bound first, so it is connected when the player connection runs
			// the cache task.
			bindService(new Intent("com.garvario.samiyusuf2016.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters and
		// nulls it, so a receiver is never registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio62978$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio62978$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62978.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio62978$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache task, unbinds, unregisters and drops the cached views so the next start looks them
	 * up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistIsExpandable && !Audio62978_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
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

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideProgressIndicator();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService service = audioService;
	}

	/**
	 * Blinks the current time while paused; the service receiver starts it on Paused and stops it
	 * on the other states.
	 */
	ProgressIndicator progressTicker
    = new ProgressIndicator(new Audio62976BlinkTask(this));

	/**
	 * Connection for the player service; playTrackAt and onStart bind with it and onStop unbinds
	 * it.
	 */
	private ServiceConnection playerConnection = new Audio62978PlayerConnection(this);

	/**
	 * Posted on the seek bar 1000 ms after updatePlayerControls while a track plays.
	 */
	Runnable positionUpdater = new Audio62978ProgressUpdater(this);

	private ServiceConnection cacheConnection
	  = new Audio62978CacheConnection(this);

	  /**
	   * Null until the cache connection sets it; callers check it and fall back to intents or skip
	   * the action.
	   */
	  AudioCacheService audioCacheService;
}
