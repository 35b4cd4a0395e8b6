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

/**
 * This activity displays an audio playlist together with
 * playback controls for the audio service.
 */
public class Audio62982 extends SherlockListActivity implements View.OnClickListener {

    /**
     * Styler instance, providing default styles.
     */
    private static ActionBarStyler themeHelper = new ActionBarStyler();

    /**
	 * Indicates whether audio playback should start automatically
	 * when the activity starts.
	 */
	private static boolean autoStart = true;

    // -- Instance fields.

    /**
     * Receiver for messages sent by the AudioService.
     */
    private Audio62982$AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for messages sent by the SetRingtoneService.
     */
    private Audio62982$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receiver for messages sent by the playlist manager service.
     */
    private Audio62982$PlaylistManagerReceiver playlistManagerReceiver;

    /**
	 * Async task to sync the playlist with the cache service.
	 */
	private AsyncLoader loadTask;

    /**
     * Dialog for track information.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Playlist being played.
     */
    Playlist playlist;

    /**
     * True if the playlist can be expanded by the playlist manager,
     * otherwise false.
     */
    private boolean playlistIsExpandable;

    /**
     * Item whose track info is being retrieved, if any.
     */
    AudioItem pendingTrackInfoItem;

	/**
	 * Background task to get track information.
	 */
	BackgroundTask trackInfoTask;

	CacheManager cacheManager;

    /**
     * View used by the dialog to display track information.
     */
    private View trackInfoView;

    /**
     * Flag for showing track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * Scroll position for track info view.
     */
    int trackInfoScrollY;

    /**
     * Track info in text format.
     */
    String trackInfoTitle;
    /**
     * These five strings, together with trackInfoTitle, are saved and restored under the
     * TrackInfo* keys. onPrepareDialog hides the heading, divider and text of any section whose
     * value is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

	/**
	 * Saved list state.
	 */
	private Parcelable listState;

	/**
	 * Display rotation recorded when the activity was created.
	 */
	private int lastRotation = -1;

    /**
     * Toast pop-up.
     */
    private Toast statusToast = null;

    /**
     * Connection used to bind to playback service.
     */
    private ServiceConnection playbackConnection = new Audio62982PlayerConnection(this);

    /**
     * Binder for the playback service implementation, or null
     * if not yet bound.
     */
    AudioService audioService;

    /**
	 * Indicates connection state of the cache service.
	 */
	boolean cacheServiceBound;

    /**
	 * Indicates whether the service is bound to the activity.
	 */
	boolean isServiceBound = false;

	/**
	 * Indicates a bind request is pending.
	 */
	private boolean bindRequested = false;

    /**
	 * Connection used to bind to audio track cache service.
	 */
	private ServiceConnection cacheConnection = new Audio62982CacheConnection(this);

	/**
	 * Binder for the audio track caching service implementation,
	 * or null if not yet bound.
	 */
	AudioCacheService audioCacheService;

    /**
     * Image used to show selected image as background.
     */
    private ImageView backgroundImage;

	/**
	 * Seek bar.
	 */
	SeekBar seekBar;

	/**
	 * Shows elapsed time for current item if progress display
	 * is showing.
	 */
	TextView currentTimeView;

	/**
	 * Shows total time for current item if progress display
	 * is showing.
	 */
	private TextView totalTimeView;

    /**
     * View showing track title.
     */
    private TextView trackTitleView;

	/**
	 * Timer driving the elapsed time display while paused.
	 */
	ProgressIndicator seekTimer = new ProgressIndicator(new Audio62982BlinkTask(this));

	/**
	 * Progress updater.
	 */
	Runnable progressUpdater = new Audio62982ProgressUpdater(this);

	/**
	 * Button to start playback.
	 */
	private ImageButton playButton;

	/**
     * Button to pause playback.
     */
    private ImageButton pauseButton;

    /**
	 * Text indicator of track name.
	 */
	String statusText;

	/**
	 * Handler for callbacks and posts.
	 */
	private final Handler handler = new Handler();

	/**
	 * Refresh icon from the action bar.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True if the refresh progress should be shown once the
	 * action bar menu is ready, otherwise false.
	 */
	private boolean refreshInProgress;

	/**
	 * True if refresh icon should be available, otherwise false.
	 */
	private boolean needRefreshAction;

	boolean currentTimeHidden = false;

	/**
	 * Indicates whether playback should be taken over when the
	 * list is shown.
	 */
	boolean needsInitialSeek;

	private boolean retainingInstance;

     /**
      * Style (dark or light system theme) for key color elements.
      */
     int themeStyle = -1;

    /**
     * Playback type.
     */
    private SourceType playbackType = SourceType.STREAM;

	/**
	 * Position offset to correct for off-by-one errors in list views if
	 * footer views are used.
	 */
	private int positionOffset;

	/**
	 * Flag indicating ringtone is enabled for this activity.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * Flag indicating notification sound is enabled for this activity.
	 */
	private boolean notificationEnabled = true;

	/**
	 * Flag indicating alarm sound is enabled for this activity.
	 */
	private boolean alarmEnabled = true;

	/**
	 * Flag indicating share via menu is enabled for this activity.
	 */
	private boolean shareEnabled = true;

	/**
	 * True if ShareActionProvider supported for the action bar.
	 */
	private boolean shareActionEnabled = true;

	/**
     * Returns a message indicating the user is listening to the
     * specified track.
     * @param audioItem the item being played
     * @return a message string
     */
    private String buildTrackDescription(AudioItem audioItem) {
    	// Builds "title (artist, album, genre)", leaving out the parts that are missing. For
    	// example, title "A", artist "B" and genre "C" give "A (B, C)". With only a title the
    	// result is "A".
    	String info = null;
        if (audioItem != null) {
            // Item has a title.
        	String title = audioItem.getTitle();
            // An empty title counts as missing, so the URI is shown instead.
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String genre = audioItem.getSubtitle();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasGenre = (genre != null && genre.length() > 0);
                // The parentheses are added only when at least one of artist, album or genre is
                // non-empty, so "A ()" never appears.
                if (hasArtist || hasAlbum || hasGenre) {
                    info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasGenre) {
                            info += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        info += album;
                        if (hasGenre) {
                            info += ", " + genre;
                        }
                    } else if (hasGenre) {
                        info += genre;
                    }
                    info += ")";
                } else {
                    info = title;
                }
                // For an item with a subtitle, append the URI.
                if (audioItem.isRemote()) {
                	// info is non-null here because both branches above assign it. The check only
                	// decides whether a space is needed before the URI.
                	if (info.length() > 0) {
                		info += " ";
                	}
                	info += audioItem.getUri();
                }
            } else {
                // Item has no title, show URI instead.
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                	info = audioItem.getUri();
                } else {
                	info = "";
                }
            }
        } else {
            // Item could not be loaded.
            info = "";
        }
        // Every path goes through the listening_to format string, including a null item or an item
        // with no title and no URI.
        return this.getString(R.string.listening_to, info);
    }

    /**
     * Issues a request to set the ringtone, notification
     * sound, or alarm sound to the selected item.
     * Does nothing if no media is selected, or if the selected
     * media is streaming content.
     * @param index the selected index, including positional offset
     * @param type the ringtone type
     */
    private void requestSetRingtone(int index, int type) {
        // Mounted external storage is checked first. Without it, no other check runs and the toast
        // names the requested type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Get the audio item to be used.
            Playlist p = playlist;
            if (p != null) {
                AudioItem current = null;
                // isValidIndex guards getItem, so an out-of-range index (for example one shifted by
                // positionOffset) gives an error toast rather than a lookup.
                if (p.isValidIndex(index)) {
                    current = p.getItem(index);
                }
                if (current != null) {
                    // Stream items are always refused, whatever the requested type.
                    if (current.getSourceType().isLiveStream()) {
                         // Stream, show toast.
                        Toast.makeText(
                            this,
                            this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Only TYPE_RINGTONE needs telephony. Notification and alarm sounds are
                        // still handled on devices without a phone.
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // Call out to the ringtone service to copy the asset.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The extra keys carry SetRingtoneService names. The folder comes from the
                        // playlist field, which is the same object as p at this point.
                        intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", current);
                        intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // No writable file system - show an error.
            Toast.makeText(
                this,
                this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Asks the playlist manager to load Audio62982_playlist.json, accepting a saved copy no older
     * than maxAge milliseconds. onCreate passes 0 to force a reload and 86400000 (24 × 60 × 60 ×
     * 1000) otherwise. PlaylistManagerReceiver handles the outcome and falls back to expanding on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.LOAD", null, this, Audio62982_PlaylistManager.class);
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62982_playlist.json");
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Shows the current playlist in the list and restores the saved scroll position. On the first
     * pass that has a bound service, it may take over playback. Does nothing for a null view.
     */
    void updateListView(ListView view) {
        if (view != null) {
            // The adapter is created once. Later calls only hand it the new playlist, so the list
            // view keeps the same adapter across reloads.
            if (this.getListAdapter() == null) {
                // Create the list adapter and bind it to the list.
                setListAdapter(new PlaylistAdapter(
                    this, this.playlist,
                    R.layout.audio_list_row_audio62982
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // saveListPosition writes listIndex and listTop to the activity's private preferences.
            // The defaults of 0 put the first row at the very top.
            SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                int listTop = settings.getInt("listTop", 0);
                ListView listView = getListView();
                listView.setSelectionFromTop(listIndex, listTop);
            }
            // Take over playback from the first track if the service is
            // playing, or paused on a different list.
            if (needsInitialSeek && playlist != null && audioService != null) {
                boolean sameList = this.playlist.hasSameItems(this.audioService.getPlaylist());
                // If the service is paused on this same list it is left alone, so the paused
                // position survives. If it is playing, or paused on another list, playback
                // restarts from track 0.
                if (this.audioService.isPlaying() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }

                needsInitialSeek = false;
            }
        }
    }

    /**
     * Updates the shuffle indicator.
     * @param mode the current play order
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        // Any mode other than SHUFFLE shows the off icon. A null mode would make the switch throw
        // NullPointerException.
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Sets the play order of the current playlist.
     * @param mode the new play order
     * @param toastText text for success toast, or null if no toast is to
     * be issued
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        // The activity list is reshuffled every time SHUFFLE is chosen, even when it was already
        // shuffled.
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (this.audioService != null) {
            audioServicePlaylist = this.audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(mode);
            // When hasSameItems reports that the service holds this same list, it was already shuffled
            // just above and is not shuffled a second time.
            boolean updatePlayer = (this.playlist == null || !audioServicePlaylist.hasSameItems(this.playlist));
            if (mode == PlaylistMode.SHUFFLE && updatePlayer) {
                audioServicePlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(mode);
        // Save the play order.
        SharedPreferences internalSettings = this.getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (internalSettings != null) {
            SharedPreferences.Editor settings = internalSettings.edit();
            if (settings != null) {
                // The mode is stored by enum name and read back with valueOf. Renaming a
                // PlaylistMode constant therefore makes getPlaylistMode throw for values saved
                // earlier.
                settings.putString("PLAYLIST_MODE", mode.name());
                settings.commit();
            }
        }
        // A null or empty toastText suppresses the toast. Menu selections pass null; the on-screen
        // indicator passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Updates the repeat indicator.
     * @param mode the current repeat mode
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
            case OFF:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the repeat mode for the current playlist.  Saves to both the
     * AudioService player (if it has been initialized) and the current
     * playlist.
     * @param mode the new repeat mode
     * @param toastText text for success toast, or null if no toast is to
     * be issued
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        // The service and the playlist are updated independently, so either may still be null. The
        // saved preference below is what getRepeatMode reads first.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }
        this.updateRepeatIndicator(mode);

        // Save the repeat mode.
        SharedPreferences internalSettings = this.getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (internalSettings != null) {
            SharedPreferences.Editor settings = internalSettings.edit();
            if (settings != null) {
                // Stored by enum name for RepeatMode.valueOf in getRepeatMode, so renaming a
                // constant breaks previously saved values.
                settings.putString("REPEAT_MODE", mode.name());
                settings.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Displays a status update toast with the specified
     * information.
     * @param toastText a string to be pushed out as a pop-up
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is created lazily and reused. Each call replaces its text and shows it
            // again, so rapid toggles do not stack separate toasts.
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(toastText);
                this.statusToast.show();
            }
        }
    }

	/**
	 * Updates the play/pause button to reflect the current play state.
	 * @param isPlaying true if playing, otherwise false
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only when the service is playing this activity's list. While another list
		// plays, this screen still offers Play.
		boolean isPlayingCurrentTrack = (isPlaying && isCurrentPlaylistPlaying());
        // Toggle play and pause buttons, hiding the one that can't be used.
        if (playButton == null) {
            // The buttons are looked up lazily and cached. onStop clears trackTitleView and
            // seekBar, but not these.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrentTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Returns true if the specified URI has a cached local file.
	 * @param uri the track URI
	 * @return true if the cached file exists, otherwise false
	 */
	boolean isCached(String uri) {
		// Needs a bound cache service and a non-empty URI. The file's existence is checked on the
		// disk on every call, with no caching.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Runs a new cache task, which brings the rows' cache and playback states in line with the
	 * bound services; a task still running is cancelled first.
	 */
	void refreshPlaybackState() {
		if (loadTask != null) {
			loadTask.cancel(true);
		}

		loadTask = new AsyncLoader();
		loadTask.player = this;
		loadTask.execute();
	}

	/**
	 * Plays the specified track on the playlist.
	 * @param trackIndex index of the track in the playlist where the
	 *                   first track is 0
	 */
	void playTrack(int trackIndex) {
        // Selects trackIndex, hands this playlist to the service and asks it to play that index,
        // binding first if needed. getListAdapter() is used without a null check, so this must
        // only run after updateListView has set an adapter.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            // Load the next track from the beginning.
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service receives the index through TRACK_INDEX. The adapter lookup above only
            // decides whether anything is sent.
            intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);

            // Clearing the cached title view makes the next updatePlaybackControls fetch the new
            // title from the service through setTrackTitle.
            trackTitleView = null;

            // bindRequested stops onStart from issuing a second bind while this one is pending.
            // onStop resets it together with isServiceBound.
            if (!isServiceBound) {
                // Bind the service, then set the current track when the service is bound.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackControls();
            }
        }
	}

	/**
	 * Brings the activity playlist in line with the playlist of the
	 * audio service and hands it to the service.
	 * @param loadedPlaylist the newly loaded playlist
	 */
	void syncWithService(Playlist loadedPlaylist) {
		// Carries the service's current track index and player state over to a freshly loaded
		// list, then gives that list to the service. Does nothing without a service or with a null
		// list. Returns early, leaving the service untouched, when the service list differs from
		// the activity list and does not match the loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepareComparison();
				if (!audioServicePlaylist.equals(this.playlist)) {
					if (!audioServicePlaylist.hasSameItems(loadedPlaylist)) {
						return;
					}
					int trackIndex = audioServicePlaylist.getCurrentIndex();
					// The stored index is kept only if it still points at the item the service is
					// actually playing. Otherwise the current item is searched for in the new
					// list, first with indexOfItem and then by URI.
					if (trackIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOfItem(currentItem);
							if (trackIndex == -1) {
								// Fall back to matching by URI.
								trackIndex = loadedPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					// isValidIndex rejects -1 and any out-of-range result, so the loaded list then
					// keeps its own index.
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Runs whenever the service has a playlist, including when the lists are equal, so
				// the loaded list always takes the service state.
				loadedPlaylist.setPlayerState(audioService.getPlayerState());
			}
			// Reached with or without a service playlist, so a service that had no list gets this
			// one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Sets the total time text for the current track.
	 * @param totalTimeText text to show in the view
	 */
	private void setTotalTimeText(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

    /**
     * Returns a label for the specified set ringtone type.
     * @param type one of TYPE_RINGTONE, TYPE_NOTIFICATION, or
     *        TYPE_ALARM
     * @return a string label
     */
    private String getTypeLabel(int type) {
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, so callers pass those constants only.
        String label = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

	/**
	 * Sets the elapsed time text for the current track.
	 * @param currentTimeText string to show as the elapsed time
	 */
	void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

    /**
     * Updates the current track title.
     * @param trackTitle the current track title
     */
    final void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing. It is what onSaveInstanceState
        // stores and what the receivers compare against no_track.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Stops the seek timer and makes the elapsed time visible.
     */
    void stopSeekTimer() {
        // Requires currentTimeView to have been resolved by setCurrentTimeText first. Until then
        // this call does not stop the timer.
        if (seekTimer != null && currentTimeView != null) {
            seekTimer.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the seek timer.
     */
    void startSeekTimer() {
        if (seekTimer != null) {
            seekTimer.startBlinking();
        }
    }

    /**
     * Resets the seek bar and the elapsed time text.
     */
    void resetSeekBar() {
        // The seek bar is re-resolved here because onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the shuffle and repeat indicators from the saved settings.
     */
    void updateModeIndicators() {
        // Both indicators follow the saved preferences, not the playlist's own modes.
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Initiates expansion of the playlist using the current
     * repeat mode and play order.  The service that maintains
     * the playlist notifies the activity with the result of
     * the operation.
     */
    final void expandPlaylist() {
        // Builds an empty playlist with the saved play order and repeat mode. It hands that list
        // to the playlist manager and asks the manager to fill it from the Audio62982_track_*
        // arrays. PlaylistManagerReceiver hides the spinner on PLAYLIST_EXPANDED, and on ERROR
        // when the status is ERROR_EXPANDING.
        Intent service = new Intent("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio62982_PlaylistManager.class);
        Playlist playlist = (new PlaylistBuilder(this))
        .setId("Audio62982/playlist_468862_499528_62982")
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(this.getPlaylistMode())
        .setRepeatMode(this.getRepeatMode())
        .setOwnerClass(this.getClass().getName())
        .build();
        if (playlist != null) {
            // The list travels through the manager's static setter rather than the intent, so it
            // must be set before startService.
            Audio62982_PlaylistManager.setCurrentPlaylist(playlist);
            // Expand the new playlist.
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62982_track_files);
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62982_track_titles);
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62982_track_descriptions);
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62982_track_types);
            // This is the same filename that loadPlaylist and savePlaylist use.
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62982_playlist.json");
            service.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            this.startService(service);

            this.showRefreshProgress();
        } else {
            // When the builder gives no list, the view is redrawn with the playlist the activity
            // already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListView(this.getListView());
        }
    }

    /**
     * Returns the current repeat mode for this activity by
     * looking through the following locations, in-order:
     * saved application settings, current playlist setting,
     * and current player.  Returns OFF if none of them has one.
     * @return a repeat mode
     */
    final RepeatMode getRepeatMode() {
        // Preferences always yield a name (default OFF), so the playlist and service fallbacks run
        // only if getSharedPreferences returns null. An unknown stored name makes valueOf throw
        // IllegalArgumentException rather than fall through.
        RepeatMode mode = null;
        SharedPreferences internalSettings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (internalSettings != null) {
            String repeatModeName = internalSettings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(repeatModeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Returns the current play order for this activity by
     * looking through the following locations, in-order:
     * saved application settings, current playlist setting,
     * and current player.  Returns SEQUENTIAL if none of them
     * has one.
     * @return a play order
     */
    final PlaylistMode getPlaylistMode() {
        // Same order and rules as getRepeatMode, with SEQUENTIAL as the default. An unknown stored
        // name makes valueOf throw.
        PlaylistMode mode = null;
        SharedPreferences internalSettings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (internalSettings != null) {
            String modeName = internalSettings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else {
                if (this.audioService != null) {
                    mode = this.audioService.getPlaylistMode();
                } else {
                    mode = PlaylistMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
	 * Saves the current scroll position.  Also saves the current
	 * playlist position.
	 */
	private void saveListPosition() {
		// Position of the first visible row plus its pixel offset. For example, a row scrolled 40
		// px above the top stores listTop -40, and setSelectionFromTop restores exactly that.
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With an empty list there is no child, so the offset is 0.
		int listTop = (v == null) ? 0 : v.getTop();
        SharedPreferences settings = this.getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
            	editor.putInt("listIndex", listIndex);
            	editor.putInt("listTop", listTop);
            	// getCurrentIndex may be -1 when nothing is selected. That value is stored unchanged.
            	if (this.playlist != null) {
            		editor.putString("playerState", this.playlist.getPlayerState().name());
            		editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            	}
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
	}

	/**
     * Returns true if the playlist of the audio service matches the
     * activity playlist, otherwise false.
     * @return true if the current list is playing in the audio service player,
     * otherwise false
     */
    final boolean isCurrentPlaylistPlaying() {
    	// True whenever the service list matches this one, whether the service is playing, paused
    	// or stopped. The name does not reflect the player state.
    	return audioService != null && playlist != null && playlist.hasSameItems(audioService.getPlaylist());
    }

	/**
	 * Returns true if the device has telephony capability.  The function
	 * assumes that telephony is on if we're unable to locate the service.
	 * @return true if the device has telephony capability, otherwise
	 *         false
	 */
	private boolean hasTelephony() {
	    boolean result = true;
	    TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
	    if (telephony != null) {
	        // PHONE_TYPE_NONE is the only value treated as no telephony. A missing
	        // TelephonyManager counts as having telephony.
	        if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
	            // Phone capability is disabled.
	            result = false;
	        }
	    }
	    return result;
	}

	/**
	 * Creates a share intent based on the current player and track state.
	 * @return an intent with either the currently playing track, the current
	 * playlist track, or a generic message
	 */
	private Intent createShareIntent() {
		// Subject order: the service's current track title, then the selected playlist track, then
		// a generic message using the theme label.
		String subject = "";
		if (this.audioService != null && this.audioService.isPrepared()) {
			String title = this.audioService.getNowPlayingText();
			if (title != null && title.length() > 0) {
				// The no_track placeholder is never shared as a title.
				if (!title.equals(this.getString(R.string.no_track))) {
					subject = this.getString(R.string.listening_to, title);
				}
			}
			AudioItem current = this.audioService.getCurrentItem();
			// Subtitled items also get their URI appended, as buildTrackDescription does.
			if (current != null && current.isRemote()) {
				if (subject.length() > 0) {
					subject += " ";
				}
				subject += current.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			subject = this.buildTrackDescription(this.playlist.getCurrentItem());
		}
		// The generic message is used only when nothing above produced any text.
		if (subject.length() == 0) {
			subject = this.getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeStyle));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
		return shareIntent;
	}

    /**
     * Shows the progress spinner in place of the refresh
     * icon on the ActionBar to indicate that an operation
     * is running.
     */
    private void showRefreshProgress() {
        // If the menu is not built yet, the request is remembered in refreshInProgress. That flag
        // is also saved across recreation, so onCreateOptionsMenu can show the spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            // The menu is not ready yet, so display progress after
            // onCreateOptionsMenu is called.
            refreshInProgress = true;
        }
    }

    /**
     * Hides the progress spinner icon at the ActionBar and
     * then displays the refresh icon.
     */
    final void hideRefreshProgress() {
        // refreshInProgress is cleared even without a menu item, so a pending spinner request is
        // dropped too.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Updates the current playback position.
     */
    final void updatePlaybackControls() {
        // Looked up again on every call because onStop clears seekBar.
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // The seek bar is enabled only while this activity's list is in the player. Otherwise it
        // is disabled, not hidden.
        if (this.audioService != null && isCurrentPlaylistPlaying()) {
			seekBar.setEnabled(true);
			if (this.audioService.isPrepared()) {
				// The seek bar range is the raw duration, in the same units as the position used
				// for setProgress and TimeFormatter.
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				int position = this.audioService.getCurrentPosition();
				// -1 means no position is known yet, and the display shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = this.audioService.getDuration();
				if (duration != -1) {
					this.setTotalTimeText(TimeFormatter.formatTime(duration));
				} else {
					this.setTotalTimeText("0:00");
				}
				// Another refresh is posted in 1000 ms only while playback is active.
				if (this.audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			// Update the play/pause button.
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		} else {
			// Disabled when no service is bound or another list owns playback.
			seekBar.setEnabled(false);
		}
    }

    /**
     * Stores the current playlist at the standard filename location
     * (`Audio62982_playlist.json').
     */
    final void savePlaylist() {
        // Writes the activity playlist to Audio62982_playlist.json through the playlist manager,
        // the same file that loadPlaylist reads.
        Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.SAVE", null, this, Audio62982_PlaylistManager.class);
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62982_playlist.json");
        // The list travels through the manager's static setter, not the intent, so it is set
        // before the service starts.
        Audio62982_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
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

	@Override
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Hand the activity playlist to the service, then start playing.
                if (audioService != null) {
                    // The activity list replaces whatever the service held, so Play always plays
                    // this list from its selected index.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        // getCurrentIndex may be -1 when nothing is selected. It is passed to the service
                        // unchanged.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
				// Play the previous track in the playlist.
                if (this.isCurrentPlaylistPlaying()) {
                    // prev and next go to the service only while this list is in the player.
                    // Otherwise only the selection moves and the rows are redrawn.
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else {
                    // Just move the selection if the list isn't playing.
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        // Redraw the list.
                        BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
				if (this.isCurrentPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else {
                    // Just move the selection if the list isn't playing.
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        // Redraw the list.
                        BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                        if (baseAdapter != null) {
                            baseAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Anything other than SEQUENTIAL switches back to SEQUENTIAL.
                PlaylistMode mode = this.getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    // Switch to shuffle mode.
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to sequential mode.
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = this.getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Each step is saved and confirmed with
                // a toast.
                switch (mode) {
                case OFF:
                    this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so it goes to the superclass.
		if (itemId != -1) {
			// Menu items carry the raw row position as their id, and the offset turns it into a
			// playlist index. For example, row 3 with an offset of 1 is index 4.
			int index = positionOffset + itemId;
			handled = true;

			// Check to see which context menu item was selected.
			switch (item.getGroupId()) {
                // The group id selects the action and the item id selects the row.
                case 1:
					// Set selected item as ringtone.
					if (ringtoneEnabled) {
                        this.requestSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
                case 18:
					// Resets the play progress.
					boolean progressReset = false;
					if (audioService != null) {
			        	Playlist activityPlaylist = playlist;
			        	if (activityPlaylist != null) {
			        		// The service seeks to 0 only when this list is in the player and the
			        		// row is playable. Otherwise only the cache's stored progress for the
			        		// file is cleared.
			        		if (activityPlaylist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			        			audioService.notifyPlaylistChanged();
			        			audioService.setAutoStart(false);
			        			// Seek to the very beginning.
			        			audioService.seekTo(0);
			        			if (audioCacheService != null) {
			        				// Cached progress is keyed by file name, not by URI.
			        				audioCacheService.setProgress(playlist.getTrackKey(index), 0);
			        			}
			        			progressReset = true;
			        		} else if (audioCacheService != null) {
			        			audioCacheService.setProgress(playlist.getTrackKey(index), 0);
			        			progressReset = true;
			        		}
			        	}
			        	if (progressReset) {
			        		BaseAdapter adapter = (BaseAdapter) getListAdapter();
			        		if (adapter != null) {
			        			adapter.notifyDataSetChanged();
			        		}
			        	}
					}
					break;
				case 17:
					// Stop the player.
					if (audioService != null && playlist != null) {
						// Stop is sent only when this list is the one in the player and the row is
						// playable. Otherwise the action does nothing.
						if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Groups 14 and 15 both start the row from the beginning through playTrack.
				case 14:
                    this.playTrack(index);
					break;
                case 15:
                    this.playTrack(index);
                    break;
				case 16:
					// Pause the player.
					if (audioService != null && playlist != null) {
						if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoStart(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
                case 11:
					// Download the file and play it when finished.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
						    // Non-downloadable items and streams are skipped. With a bound cache
						    // service the call is direct. Otherwise a DOWNLOAD intent starts the
						    // cache service with AUTOPLAY true, matching the third argument here.
						    if (selected.isCacheable() && !selected.getSourceType().isLiveStream()) {
						        if (audioCacheService != null) {
    						    	audioCacheService.download(selected.getUri(), false, true);
    						    } else {
    						    	Intent downloadTrackIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
    						    	downloadTrackIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selected.getUri());
    						    	downloadTrackIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
    						    	this.startService(downloadTrackIntent);
    						    }
						    }
						}
					}
					break;
                case 12:
					// Download the file.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null && selected.isCacheable() && !selected.getSourceType().isLiveStream()) {
						    if (audioCacheService != null) {
						    	audioCacheService.download(selected.getUri(), false, false);
						    } else {
						    	Intent downloadTrackIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						    	downloadTrackIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selected.getUri());
						    	downloadTrackIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
						    	this.startService(downloadTrackIntent);
						    }
						}
					}
					break;
                case 13:
					// Cancel the file download.
				    if (playlist != null) {
    				    // Cancelling needs a bound cache service. Unlike download and delete, it
    				    // has no intent fallback.
    				    if (audioCacheService != null) {
    						AudioItem selected = playlist.getItem(index);
    						if (selected != null) {
    					    	audioCacheService.cancelDownload(selected.getUri());
    					    }
    				    }
				    }
					break;
                case 19:
					// Remove the file from the local cache.
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(selected.getUri());
							} else {
								// Without a bound cache service, the delete goes through an intent
								// to AudioCacheService.
								Intent deleteTrackIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteTrackIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selected.getUri());
								this.startService(deleteTrackIntent);
							}
						}
					}
					break;
                case 2:
					// Set selected item as notification sound.
					if (notificationEnabled) {
                        this.requestSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
                case 3:
					// Set selected item as alarm tone.
					if (alarmEnabled) {
                        requestSetRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
                case 4:
					// Share the selected track.
					Intent shareIntent = null;
					if (shareEnabled) {
						if (playlist != null) {
							AudioItem selected = playlist.getItem(index);
							if (selected != null) {
								String subject = this.buildTrackDescription(selected);
				    			// Falls back to the generic theme-label message, as
				    			// createShareIntent does.
				    			if (subject.length() == 0) {
				    				subject = this.getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeStyle));
				    			}
				            	shareIntent = new Intent(Intent.ACTION_SEND);
				            	shareIntent.setType("text/plain");
				            	shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
					        } else {
					        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					        }
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							this.startActivity(shareIntent);
						}
					}
					break;
                case 6:
					// Display track info.
                    if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							selected.getSourceType().isLiveStream();
							// pendingTrackInfoItem must be set before the dialog is shown, because
							// onPrepareDialog reads it to start the metadata load.
							pendingTrackInfoItem = selected;
                            // DIALOG_TRACK_INFO + 1 is the progress dialog. The info dialog itself
                            // is DIALOG_TRACK_INFO.
                            showDialog(DIALOG_TRACK_INFO + 1);
						}
					}
                    break;
                default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else {
			// No matching item position index.
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate music controls.
        ViewStub controlLayout = (ViewStub) findViewById(R.id.music_controls);
        if (controlLayout != null) {
            controlLayout.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the root id from the music_controls
            // layout.
            controlLayout.setInflatedId(View.NO_ID);
            View hostedPlayer = controlLayout.inflate();
            if (hostedPlayer == null) {
                controlLayout.setVisibility(View.GONE);
            } else {
                // Set the default text color of the track title.
                TextView trackTitle = (TextView) hostedPlayer.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // If Color.parseColor rejects the value with IllegalArgumentException, the
                        // color from the layout stays.
                        trackTitle.setTextColor(Color.parseColor("#454545"));
                    } catch (IllegalArgumentException iae) {
                        // ignore - leave color as was
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        View indicator = this.findViewById(R.id.indicator_shuffle_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = this.findViewById(R.id.indicator_repeat_box);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // themeStyle starts at -1, so the stored style is loaded once per instance.
        if (themeStyle == -1) {
	        themeStyle = ActionBarHelper.getDefaultThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	// Apply default action bar styles.
        	ActionBarHelper.applyActionBarStyle(actionBar, false, Audio62982.themeHelper.getStyle(this, "classic"));

        	// Apply theme.
            ActionBarHelper.applyThemeStyle(this, actionBar, this.themeStyle);
        }

        // Show the playlist.
        ListView listView = this.getListView();

        // Register for a context menu on the view.
        registerForContextMenu(listView);

        // Show the background image.
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadImage(
                backgroundImage,
                this.getResources(),
                R.drawable.audio62982_background_image
            );
        }

        // True if track info was showing or being retrieved.
        boolean restoringTrackInfo = false;

        // These keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            // Get the show/hide flag for the track info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Check to see if track info was being retrieved.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as in progress if an item was being fetched or the dialog was
            // open.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            // Get the strings that should be restored.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Get the scroll position for the track info dialog.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		this.setTrackTitle(statusText);
        	}

			// Restore indicator that a refresh operation is running.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			// Restored here so onCreateOptionsMenu knows whether to keep the refresh item before
			// any playlist arrives.
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Always reset, so no takeover of playback happens unless it is set again later.
        this.needsInitialSeek = false;

        // When the playlist manager is already active, nothing is loaded here and the list comes
        // from its broadcasts. Expandability is recomputed only on a fresh start; after recreation
        // the saved flags are kept.
        if (Audio62982_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                boolean hasExpandablePlaylist = Playlist.isExpandable(this, R.array.Audio62982_track_types, R.array.Audio62982_track_files);
                this.needRefreshAction = this.playlistIsExpandable = hasExpandablePlaylist;
            }

            // An expansion still running shows the spinner again.
            if (Audio62982_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio62982_track_types, R.array.Audio62982_track_files);
            if (this.playlistIsExpandable) {
                // Let the playlist manager load the playlist.
                this.needRefreshAction = true;

                // 0 is kept when track info was open or being fetched. Otherwise a saved copy up
                // to 86400000 ms (24 h) old is accepted.
                long maxAge = 0;

                if (showingTrackInfo || restoringTrackInfo) {
                    // Keep maxAge at 0 to force a reload.
                } else {
                    // Accept a saved playlist up to 24 hours old.
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }

                // Load the playlist, reloading it if necessary.
                loadPlaylist(maxAge);
            } else {
                // Build the playlist from resources.
                this.playlist = (new PlaylistBuilder(this))
                .setId("Audio62982/playlist_468862_499528_62982")
                .setTracks(this, R.array.Audio62982_track_files, R.array.Audio62982_track_titles, R.array.Audio62982_track_descriptions,
                    R.array.Audio62982_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(this.getPlaylistMode())
                        .setRepeatMode(this.getRepeatMode())
                    .setOwnerClass(this.getClass().getName())
                .build();
                // A non-expandable list is built from resources here and shown at once, without
                // the playlist manager.
                this.updateListView(listView);
            }
        }

		// Track volume changes with this activity's music control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		ThemeApplier.applyTheme(this);

		// Record display state for configuration change reference.
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read once, when the activity is created.
		if (display != null) {
			this.lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast assumes the menu was opened on the list registered in onCreate.
		AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The offset is added for the lookup here, but the entries below store the raw position.
		// onContextItemSelected adds the offset again.
		int index = contextMenuInfo.position + positionOffset;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			    // The info entry needs a loaded item. The other entries need only a valid index.
			    menu.add(6, contextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Hide the ringtone option on devices without telephony.
			if (this.ringtoneEnabled && this.hasTelephony()) {
			    // Shown only with telephony, matching the refusal in requestSetRingtone.
			    menu.add(1, contextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationEnabled) {
			    menu.add(2, contextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmEnabled) {
			    menu.add(3, contextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareEnabled) {
				menu.add(4, contextMenuInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
	    switch (id) {
	    case 0:
	    	dialog = AboutDialogs.createAboutDialog(this);
	    	break;
	    // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read
	    // its scroll offset.
	    case DIALOG_TRACK_INFO:
	    	// Set up the layout.
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	    	// Attach the layout.
	    	dialog = new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new Audio62982TrackInfoOkListener(this))
	        .setOnCancelListener(new Audio62982TrackInfoCancelListener(this))
	        .create();
	        break;
	    // With DIALOG_TRACK_INFO at 2, this is id 3: the indeterminate progress dialog shown while
	    // metadata loads.
	    case DIALOG_TRACK_INFO + 1:
	    	ProgressDialog progress = new ProgressDialog(this);
	    	dialog = progress;
    		progress.setMessage(this.getString(R.string.getting_track_info));
    		progress.setIndeterminate(true);
    		progress.setOnCancelListener(new Audio62982ProgressCancelListener(this));
	    	break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = this.getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// With shareActionEnabled false, the share item is removed and share is offered only
		// through the context menu.
		if (shareActionEnabled) {
			// Set up the share intent.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				// Get the share action provider
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(this.createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The default items are inflated after the audio items, so they follow them in the menu.
		inflater.inflate(R.menu.default_options_menu, menu);
		// Refresh is kept only for expandable lists. A spinner requested earlier is applied now
		// that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				this.showRefreshProgress();
			}
		} else {
			// The reference is cleared so showRefreshProgress defers instead of touching a removed
			// item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The lifecycle helper runs before super.onDestroy. Local cleanup follows after it.
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService player = this.audioService;

		// The running track-info task is cancelled and dropped together with the pending item.
		if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

		// Only the reference is dropped here. Unbinding already happens in onStop.
		this.audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
        // A row before the offset gives a negative index and is ignored.
        int index = positionOffset + position;
		if (index >= 0) {
			this.playTrack(index);
		}
		super.onListItemClick(list, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean recognized = false;

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				if (playlist != null) {
					AudioService player = this.audioService;
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				recognized = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				recognized = true;
				break;
			// The scroll position is saved first, so updateListView can restore it when the
			// expanded list arrives.
			case R.id.refresh:
				this.saveListPosition();
                this.expandPlaylist();
				recognized = true;
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			// Repeat changes need a playlist. Without one, the item falls through to
			// ActionBarHelper and the superclass.
			case R.id.repeat_mode_off:
				// Turn off repeat.
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.OFF, null);
					recognized = true;
				}
                break;
			case R.id.repeat_mode_single:
				// Repeat the current song.
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					recognized = true;
				}
                break;
			case R.id.repeat_mode_all:
				// Repeat all songs.
				if (playlist != null) {
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					recognized = true;
				}
                break;
			case R.id.share:
				this.startActivity(this.createShareIntent());
				recognized = true;
				break;
		}

		// Unrecognized items go to ActionBarHelper first, then to the superclass.
		return (recognized || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		// saveListPosition runs on every pause, so the scroll position and track index are stored
		// whenever the activity leaves the foreground.
		ActivityLifecycleHelper.onPause(this);
		super.onPause();

		// Save the position of the list.
		this.saveListPosition();

		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

	   	// Dialog is recreated on application start and screen rotate, so
	   	// currently showing track info content must be reinstalled.
		if (id == DIALOG_TRACK_INFO) {
			// Sections are filled only while the dialog is shown with data. An empty field hides
			// its heading, divider and text together.
			if (showingTrackInfo && trackInfoView != null) {
			    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
			    if (tv != null) {
			        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			        	tv.setText(trackInfoTitle);
			        } else {
			        	tv.setText(this.getString(R.string.track_has_no_title));
			        }
			    }
			    View headerView = trackInfoView.findViewById(R.id.artist_heading);
			    View divider = trackInfoView.findViewById(R.id.artist_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
			    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.VISIBLE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    	    tv.setText(trackInfoArtist);
			    	    tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.GONE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    	    tv.setVisibility(View.GONE);
			    	}
			    }
			    headerView = trackInfoView.findViewById(R.id.album_heading);
			    divider = trackInfoView.findViewById(R.id.album_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
			    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.VISIBLE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    	    tv.setText(trackInfoAlbum);
			    	    tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.GONE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    	    tv.setVisibility(View.GONE);
			    	}
			    }
			    headerView = trackInfoView.findViewById(R.id.year_heading);
			    divider = trackInfoView.findViewById(R.id.year_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
			    if (trackInfoYear != null && trackInfoYear.length() > 0) {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.VISIBLE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    	    tv.setText(trackInfoYear);
			    	    tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.GONE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    	    tv.setVisibility(View.GONE);
			    	}
			    }
			    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			    divider = trackInfoView.findViewById(R.id.shoutcast_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.VISIBLE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    	    tv.setText(trackInfoShoutcast);
			    	    tv.setVisibility(View.VISIBLE);
			    	}
			    } else {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.GONE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    	    tv.setVisibility(View.GONE);
			    	}
			    }
			    headerView = trackInfoView.findViewById(R.id.description_heading);
			    divider = trackInfoView.findViewById(R.id.description_line);
			    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
			    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.VISIBLE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.VISIBLE);
			    	}
			    	if (tv != null) {
			    	    tv.setText(trackInfoDescription);
			    	    tv.setVisibility(View.VISIBLE);

			            ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            if (scroll != null) {
			            	// Posted rather than run now, so it runs after the view has taken the
			            	// new text.
			            	scroll.post(new ScrollToBottomRunnable(this, scroll));
			            }
			    	}
			    } else {
			    	if (headerView != null) {
			    	    headerView.setVisibility(View.GONE);
			    	}
			    	if (divider != null) {
			    	    divider.setVisibility(View.GONE);
			    	}
			    	if (tv != null) {
			    	    tv.setVisibility(View.GONE);
			    	}
			    }
			}
		} else if (id == DIALOG_TRACK_INFO + 1) {
			// Each time the progress dialog is prepared, a new load starts. Streams, bundled
			// assets and other files each use their own task.
			AudioItem trackItem = pendingTrackInfoItem;
			if (trackItem != null) {
				if (trackItem.getSourceType().isLiveStream()) {
					// Read the metadata from the stream.
		 		    pendingTrackInfoItem = trackItem;
		 		    Audio62982MetadataListener listener = new Audio62982MetadataListener(this, trackItem);
		 		    StreamTask streamTask = new StreamTask(listener);
		 		    trackInfoTask = streamTask;
		 		    streamTask.execute(new String[]{trackItem.getUri()});
				} else {
		 		    pendingTrackInfoItem = trackItem;
		 		    TrackInfoCallback stepTwo = new TrackInfoCallback(this, trackItem);
		 		    if (trackItem.isAsset()) {
		 		        // AudioItem is local, so we'll use an AssetFileDescriptor to load it.
		 		    	MetadataLoadTask stepOne = new MetadataLoadTask(stepTwo);
		 		    	trackInfoTask = stepOne;
		 		        try {
		 		        	String uriValue = trackItem.getUri();
		 		        	// A non-empty playlist folder is prefixed to the asset path. For
		 		        	// example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
		 		        	String containerDirectory = (playlist != null) ? playlist.getFolder() : null;
		 		        	if (containerDirectory != null && !"".equals(containerDirectory)) {
		 		        		uriValue = containerDirectory + "/" + uriValue;
		 		        	}
			 		        // openFd throws IOException when the asset is missing or stored
			 		        // compressed. The catch below then clears the pending state and
			 		        // reports the error through the handler.
			 		        AssetFileDescriptor afd = this.getAssets().openFd(uriValue);
			 		        stepOne.execute(new AssetFileDescriptor[]{afd});
		 		        } catch (IOException ioe) {
		 		        	// Both fields are cleared before the error is posted, so a later
		 		        	// request starts from a clean state.
		 		        	ioe.printStackTrace();
		 		        	trackInfoTask = null;
		 		    		pendingTrackInfoItem = null;
		 		    		if (handler != null) {
		 		    			handler.post(new Audio62982TrackInfoErrorRunnable(this, trackItem));
		 		    		}
		 		        }
		 		    } else {
		 		        // Load the metadata from the file URI.
		 		        FileTask stepOne = new FileTask(stepTwo);
		 		        trackInfoTask = stepOne;
		 		        stepOne.execute(new String[]{trackItem.getUri()});
		 		    }
				}
			} else {
				// No item selected.
				if (handler != null) {
					// Nothing was pending, so the user is told through the posted runnable
					// instead.
					handler.post(new NoItemRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				// The item matching the stored mode is checked each time the menu opens.
				MenuItem shuffleItem = shuffleMenu.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}

		// Update menu to reflect setting values.
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				RepeatMode mode = this.getRepeatMode();
    			int id;
    			switch (mode) {
    			// default comes before OFF, so any other mode shows repeat off.
    			default:
    			case OFF:
    				id = R.id.repeat_mode_off;
    				break;
    			case ONE_TRACK:
    				id = R.id.repeat_mode_single;
    				break;
    			case ALL_TRACKS:
    				id = R.id.repeat_mode_all;
    				break;
    			}
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                	repeatItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

        // Only expandable lists are refreshed on restart. An expanded list is expanded again, a
        // saved list is reloaded if under 24 h old, and any other status is left as is.
        if (playlistIsExpandable) {
            // Notify the lifecycle helper.
            ActivityLifecycleHelper.onRestart();

            // Expand again if the playlist was expanded, or reload it
            // if it was saved.
            PlaylistStatus playlistStatus = Audio62982_PlaylistManager.readStatus(this);
            if (PlaylistStatus.EXPANDED.equals(playlistStatus)) {
                this.expandPlaylist();
            } else if (PlaylistStatus.SAVED.equals(playlistStatus)) {
                // Reload it using a 24-hour age.
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Held until onResume and cleared after use, so it is applied only once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Restore list position.
		if (listState != null) {
		    // Restored after the list has been rebuilt in onCreate or onStart.
		    getListView().onRestoreInstanceState(listState);
	   		listState = null;
		}
		ActivityLifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Save the list state.
		listState = getListView().onSaveInstanceState();
		// The same field is also what onResume applies if the activity resumes without recreation.
		savedInstanceState.putParcelable("listState", listState);

		// Written only when a fetch is pending. onCreate treats a non-null value as track info in
		// progress.
		if (this.pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read only while the dialog is open. Otherwise no TrackInfoScrollY
		// is written and onCreate defaults it to 0.
		if (this.showingTrackInfo && this.trackInfoView != null) {
		    View view = trackInfoView.findViewById(R.id.scrollview);
		    if (view != null) {
		        trackInfoScrollY = view.getScrollY();
		        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
		    }
		}

	    savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
	    savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
	    savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
	    savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
	    savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
	    savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		// Save the refresh action state.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
	    savedInstanceState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycleHelper.onStart(this);

        ActionBarHelper.applyActionBarTheme(this.getSupportActionBar(), themeStyle);

		playbackType = PodcastPreferences.getSourceType(this);

    	// Binds once. bindRequested covers a bind already started by playTrack or an earlier
    	// onStart, and onStop resets both flags.
    	if (!isServiceBound && !bindRequested) {
    	    bindRequested = true;
            Intent startIntent = new Intent("com.garvario.samiyusuf2016.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
            // The cache service is bound first, so it is connected when the player connection runs
            // the cache task.
            bindService(new Intent("com.garvario.samiyusuf2016.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    	}

    	// Each receiver is registered only while its field is null. onStop unregisters it and
    	// nulls the field, so every onStart pairs with one onStop.
    	if (audioServiceReceiver == null) {
    		IntentFilter audioServiceFilter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
    		audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
    		audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
    		audioServiceFilter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
    		audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		audioServiceReceiver = new Audio62982$AudioServiceReceiver(this);
    		if (audioServiceReceiver != null) {
    			this.registerReceiver(audioServiceReceiver, audioServiceFilter);
    		}
    	}

        // Same register-once pattern as the playback receiver.
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio62982$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

    	// Same register-once pattern; the receiver handles load, expand and error results from the
    	// playlist manager.
    	if (this.playlistManagerReceiver == null) {
    		IntentFilter playlistFilter = new IntentFilter("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		playlistFilter.addAction("com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.ERROR");
    		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

    		this.playlistManagerReceiver = new Audio62982$PlaylistManagerReceiver(this);
    		if (this.playlistManagerReceiver != null) {
    			this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
    		}
    	}

    	updatePlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist so the activity can be restored from onCreate.
		if (playlistIsExpandable && !Audio62982_PlaylistManager.isSaving(this)) {
			// Skipped while the manager is busy, so a save does not overlap a load or expansion.
			this.savePlaylist();
		}

		if (loadTask != null) {
		    loadTask.cancel(true);
		    loadTask = null;
		}

		// Unbind the player service.
		if (isServiceBound) {
			// Unbinding only when bound. Clearing bindRequested lets the next onStart bind again.
			unbindService(playbackConnection);
			isServiceBound = false;
            bindRequested = false;
		}

		// Unbind the cache service.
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

    	// The cached views are dropped so setTrackTitle and updatePlaybackControls look them up
    	// again after a restart.
    	trackTitleView = null;
    	seekBar = null;

		// Also clears refreshInProgress, so a spinner request is not carried into the next start.
		hideRefreshProgress();

		ActivityLifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService player = this.audioService;
	}

}
