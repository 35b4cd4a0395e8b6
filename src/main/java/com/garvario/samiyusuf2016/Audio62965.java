/*
 * Shows one fixed playlist as a list with playback controls, a per-track context menu (ringtone,
 * notification or alarm sound, share, track info) and repeat and shuffle settings. onCreate picks
 * the source. When Playlist.isExpandable accepts the track arrays, it sends LOAD for the saved
 * JSON file and leaves the rest to the playlist receiver, which applies the loaded list or falls
 * back to expandPlaylist; otherwise it builds the list straight from the string-array resources.
 * Repeat and shuffle modes live in the PREFS_NAME preferences and are reapplied to each new list,
 * while scroll position lives in the activity's own preferences. Lists reach the manager through
 * its static setPlaylist before SAVE or EXPAND is sent.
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

/**
 * Main list screen for this playlist. It drives playback through the bound AudioService and gets
 * its playlist from Audio62965_PlaylistManager, which loads, expands and saves it. Results come
 * back by broadcast. The three receivers are registered in onStart and unregistered in onStop, so
 * UI updates only arrive while the activity is started.
 */
public class Audio62965 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Name of the saved playlist file, sent with LOAD, SAVE and EXPAND requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio62965_playlist.json";
	
	/**
	 * Preferences file for REPEAT_MODE and PLAYLIST_MODE. List position and player state go to
	 * getPreferences instead, a file private to this activity.
	 */
	private static final String PREFS_NAME = "com.garvario.samiyusuf2016.AudioActivity";
	
	private static final int DIALOG_ABOUT_ID = 0;
	
	/**
	 * Dialog ids for showDialog. GETTING_INFO shows a spinner while onPrepareDialog starts the
	 * metadata task; TRACK_INFO shows the collected texts.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	
	static final int DIALOG_GETTING_INFO_ID = 3;

	private static boolean defaultEnabled = true;
	
	private static ActionBarStyler themeHelper = new ActionBarStyler();
	
	/**
	 * -1 means no theme has been chosen yet; onCreate replaces it with ActionBarHelper's default.
	 */
	int themeStyle = -1;
	
	private SourceType playerType = SourceType.STREAM;

	/**
	 * Added to list positions to get playlist indexes. This class leaves it at 0, so the two
	 * coincide.
	 */
	private int listOffset;
	
	/**
	 * Last text passed to setTrackTitle. It survives recreation through the saved state, and the
	 * audio receiver compares it with the no-track string.
	 */
	String statusText;

	/**
	 * List scroll state from onRestoreInstanceState, applied once in onResume and then dropped.
	 */
	private Parcelable listState;
	
	/**
	 * The refresh action item; null until onCreateOptionsMenu finds it, and null when no refresh
	 * action is needed.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * True only for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
	 * false.
	 */
	private boolean needRefreshAction;

	/**
	 * Used to post track-info results and error toasts from onPrepareDialog.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Cache sync task started by ensureItemsSelected. A new one cancels the old, and onStop
	 * cancels it.
	 */
	private CacheSyncTask activeTask;

	/**
	 * Set when the track arrays can be expanded. It turns on the save in onStop and the status
	 * check in onRestart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * The list shown. The playlist receiver replaces it with the manager's result.
	 */
	Playlist playlist;
		
	/**
	 * Cleared by handleCacheDisconnect when the cache service goes away.
	 */
	PlaylistAdapterHolder playlistAdapterHolder;
	
	/**
	 * Bound player service, or null. onDestroy clears it.
	 */
	AudioService audioService;
	
	AudioCacheService audioCacheService;

	private TextView trackTitleView;
		
	/**
	 * Looked up again by updatePlayerControls and resetSeekBar; onStop clears it.
	 */
	SeekBar seekBar;
	
	/**
	 * Looked up on first use by updateTime. showProgressIndicator does nothing until then.
	 */
	TextView currentTimeView;

	private TextView timeTotalView;
	
	private ImageView backgroundView;

	/**
	 * Both buttons are found on first use in onCreate or updatePlayPauseButtons and then reused.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	/**
	 * When true, the next refreshList with a bound service starts track 0 unless the service is
	 * already busy with this list's items, then clears the flag.
	 */
	boolean needsSync;
	
	/**
	 * Set by onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * Display rotation read at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;
		
	private Audio62965$AudioServiceReceiver audioReceiver;
	
	private Audio62965$SetRingtoneReceiver ringtoneReceiver;

	private Audio62965$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Connections passed to bindService in onStart (and in playTrack for the player); onStop
	 * unbinds them.
	 */
	private ServiceConnection serviceConnection = new PlayerServiceConnection(this);

	private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
	
	private View trackInfoView;
	
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast statusToast = null;

	/**
	 * Track-info state (item, texts, scroll offset, running task and whether the dialog is up) is
	 * written to the saved state and read back in onCreate, so the dialog survives recreation.
	 */
	AudioItem trackInfoItem;
	
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	String trackInfoShoutcast;
	
	String trackInfoSubtitle;
	
	BackgroundTask trackInfoTask;
	
	int trackInfoScrollY;
	
	boolean showingTrackInfo;
	
	/**
	 * Decides whether onStop unbinds the player connection; playTrack binds only while it is
	 * false.
	 */
	boolean serviceBound = false;

	/**
	 * Set before each player bindService so onStart and playTrack do not bind twice while a
	 * connection is pending; onStop resets it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * Remembers that the spinner should show once the refresh item exists; saved and restored
	 * across recreation.
	 */
	private boolean refreshSpinning;
	
	/**
	 * Decides whether onStop unbinds the cache connection.
	 */
	boolean hasAudioCache;

	/**
	 * Feature switches read by the menus; they start true and are not changed in this class.
	 */
	private boolean shareMenuEnabled = true;

	private boolean ringtoneEnabled = true;
	
	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	
	boolean currentTimeHidden = false;
	
	/**
	 * Blinks the elapsed time while paused; blinkProgressIndicator starts it and
	 * showProgressIndicator stops it.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable(this));

	/**
	 * Posted on the seek bar with a 1000 ms delay by updatePlayerControls, and only while the
	 * service reports playing.
	 */
	Runnable progressUpdater = new ProgressUpdateRunnable(this);
	
    /**
     * Builds the title with its details in parentheses, appends the URI for remote items, and
     * wraps the result in the listening_to string. With no title, the URI stands alone; a null
     * item or one with neither title nor URI passes an empty string to listening_to.
     */
    private String getNowPlayingText(AudioItem item) {
    	String nowPlayingText = "";
    	if (item != null) {
    		String itemTitle = item.getTitle();
    		if (itemTitle != null && itemTitle.length() > 0) {
    			String itemAlbum = item.getAlbum();
    			String itemArtist = item.getArtist();
    			String itemYear = item.getYear();
    			boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
    			boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
    			boolean hasYear = itemYear != null && itemYear.length() > 0;
    			// Present parts join with ", " in album, artist, year order inside one pair of
    			// parentheses. For example, title "Song" with artist "B" and year "2010" but no
    			// album gives "Song (B, 2010)". With no parts the title stays bare.
    			if (hasAlbum || hasArtist || hasYear) {
    				StringBuilder itemTitleBuf = new StringBuilder(itemTitle);
    				itemTitleBuf.append(" (");
    				if (hasAlbum) {
    					itemTitleBuf.append(itemAlbum);
    					if (hasArtist) {
    						itemTitleBuf.append(", ").append(itemArtist);
    					}
    					if (hasYear) {
    						itemTitleBuf.append(", ").append(itemYear);
    					}
    				}
    				else if (hasArtist) {
    					itemTitleBuf.append(itemArtist);
    					if (hasYear) {
    						itemTitleBuf.append(", ").append(itemYear);
    					}
    				}
    				else if (hasYear) {
    					itemTitleBuf.append(itemYear);
    				}
    				itemTitleBuf.append(")");
    				itemTitle = itemTitleBuf.toString();
    			}
    			StringBuilder nowPlayingBuf = new StringBuilder(itemTitle);
    			// A remote item adds a space and its URI, so the text also names the source.
    			if (item.isRemote()) {
    				if (nowPlayingBuf.length() > 0) {
    					nowPlayingBuf.append(" ");
    				}
    				nowPlayingBuf.append(item.getUri());
    			}
    			nowPlayingText = nowPlayingBuf.toString();
    		}
    		else {
    			// An untitled item falls back to its URI; with no URI either, the text stays
    			// empty.
    			String itemFileName = item.getUri();
    			if (itemFileName != null && itemFileName.length() > 0) {
        			StringBuilder nowPlayingBuf = new StringBuilder(item.getUri());
        			nowPlayingText = nowPlayingBuf.toString();
    			}
    		}
    	}
    	return getString(R.string.listening_to, nowPlayingText);
    }

    
    private void setItemAsSound(final int index, final int ringtoneType) {
    	// Checks run in order: external storage mounted, playlist present, index valid, item not a
    	// live stream, and telephony present for ringtones. The first failure shows a toast and
    	// stops. Otherwise SetRingtoneService does the work and answers by broadcast to
    	// ringtoneReceiver.
    	String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	if (playlist != null) {
            	AudioItem selectedItem = null;
            	if (playlist.isValidIndex(index)) {
            		selectedItem = playlist.getItem(index);
            	}
            	if (selectedItem != null) {
            		// Live streams are refused before the telephony check, whatever the sound
            		// type.
            		if (selectedItem.getSourceType().isLiveStream()) {
            			// Unable to set streams
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();            			
            		}
                    // If there is no telephony hardware, we can't set the ringtone
                    else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        ringtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        ringtoneIntent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);            			
                    }
            	}
            	else {
            		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
        	}
        	else {
        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
        }

        else {
        	Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    
    /*
     * Load playlist
     */
	private void loadPlaylist(long maxAge) {
        // Replies are handled by playlistReceiver, which listens only between onStart and onStop.
        Intent accessIntent = new Intent("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.LOAD", null, this, Audio62965_PlaylistManager.class);
        accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(accessIntent);
	}
	
    
    /*
     * Refresh list
     */
    void refreshList(ListView listView) {
		// Does nothing without a list view. The first call creates the adapter; later calls hand
		// the current playlist to the existing one.
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio62965));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// Scroll is restored from the listIndex and listTop written by saveListPosition; when
			// nothing was saved, both are 0 and the list shows from the top.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
		    	int listIndex = settings.getInt("listIndex", 0);
		    	int listTop = settings.getInt("listTop", 0);
		    	getListView().setSelectionFromTop(listIndex, listTop);
			}
	        if (needsSync && playlist != null && audioService != null) {
            	Playlist playingPlaylist = audioService.getPlaylist();
            	boolean selectedTrackPlaying = playlist.hasSameItems(playingPlaylist);
        		// Plays from track 0 when the service is idle or busy with other items; a service
        		// already playing this list is left alone. Either way needsSync is cleared.
        		if (audioService.isIdle() || (!audioService.isIdle() && !selectedTrackPlaying)) {
        			playTrack(0);
        		}
	        	needsSync = false;
	        }
		}
	}


	/*
	 * Hand a new playlist to the audio service, keeping its current track where possible
	 */
	void updateServicePlaylist(Playlist newPlaylist) {
		// Gives newPlaylist to the service while keeping the service on its current track. If the
		// service's list is not the one shown and has items different from newPlaylist, the
		// service is left untouched. Otherwise the service list's current index is reused when its
		// item there is still the service's current item. Failing that, the current item is looked
		// up in newPlaylist, first as an item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// When the service's list equals the shown one, no index search runs and only the
				// player state is copied.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.hasSameItems(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// Track may be the same, or we may have to find it in the new playlist
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem listItem = audioService.getCurrentItem();
						if (listItem != null) {
							trackIndex = newPlaylist.indexOfItem(listItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(listItem.getUri());
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// An index of -1, or any index out of range, leaves newPlaylist's own current
					// index in place.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's player state is copied so the rows show the track as playing or
				// paused.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}
	
    
    /**
     * Any mode other than SHUFFLE shows the off icon; nothing happens if the layout lacks the
     * indicator.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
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

    
    /*
     * Set playlist mode
     * (Shuffle)
     */
    private void setShuffleMode(PlaylistMode newMode, String statusMessage) {
    	// The shown list is reordered at once when SHUFFLE is chosen. Turning shuffle off only
    	// sets the mode and keeps the current order.
    	if (playlist != null) {
    		playlist.setPlaylistMode(newMode);
    		if (newMode == PlaylistMode.SHUFFLE) {
    			playlist.shuffle();
    		}
    	}
    	Playlist serviceList = null;
    	if (audioService != null) {
    		serviceList = audioService.getPlaylist();
    	}
    	// The service's own list, when it has one, gets the same mode.
    	if (serviceList != null) {
    		serviceList.setPlaylistMode(newMode);
    		if (newMode == PlaylistMode.SHUFFLE) {
        		boolean playingThisList = false;
	    		// Shuffle the service's list too unless it matches ours
	    		if (playlist != null) {
	    			playingThisList = serviceList.hasSameOrder(playlist);
	    		}
    			if (!playingThisList) {
    				serviceList.shuffle();
    			}
    		}
    	}
		// The mode is written with commit, so getShuffleMode reads it at once; a null or empty
		// message skips the toast.
		updateShuffleIndicator(newMode);
		// Save new mode
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", newMode.name());          		
	    		editor.commit();
	    	}
		}
    	if (statusMessage != null && statusMessage.length() > 0) {
    		showToast(statusMessage);
    	}
    }
    
        
    /**
     * Unknown modes show the off icon, like OFF.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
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
    
    
    /*
     * Set repeat mode
     * (Repeat)
     */
    private void setRepeatMode(RepeatMode newMode, String statusMessage) {
		// Repeat mode goes to the service, the shown list, the indicator and the PREFS_NAME file.
		// getRepeatMode reads that file first, so the stored value is what later code sees.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		updateRepeatIndicator(newMode);
		// Save new mode
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", newMode.name());          		
	    		editor.commit();
	    	}
		}
    	if (statusMessage != null && statusMessage.length() > 0) {
    		showToast(statusMessage);
    	}
    }
    

    /**
     * Null or empty messages are ignored.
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
    
    
    void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause shows, and play hides, only when the service is playing a list with this list's
    	// items; otherwise play shows.
    	isPlaying = isPlaying && isPlayingThisPlaylist();
    	if (playButton == null) {
    		playButton = (ImageButton) findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (isPlaying) {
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
    		if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);  			
    		}
    		else {
    			pauseButton.setVisibility(View.GONE);              			
    		}
    	}
    }


    boolean isOfflineVersion(String uri) {
    	// True only when the cache service is bound and a file already exists at the path it gives
    	// for the URI.
    	return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }
    
        
    /**
     * Plays one row. The index is stored on the shown list, that list is handed to the service
     * with autostart off, and a play intent carries the index.
     */
    private void playTrack(int trackIndex) {
    	// Save index
    	if (playlist != null) {
        	playlist.setCurrentIndex(trackIndex);
    	}
    	// Reads the row from the list adapter, so refreshList must have created it first; a null
    	// row stops here.
    	AudioItem listItem = (AudioItem) getListAdapter().getItem(trackIndex);
    	if (listItem != null) {
    		if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();
            	audioService.setAutoStart(false);
	            // The intent uses the bound service's own play action and class.
	            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            playIntent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", trackIndex);
	            startService(playIntent);
				// Cleared so the next updatePlayerControls reloads the title from the service.
				// updatePlayerControls sets the title only while this view is null.
				trackTitleView = null;
				// Bind if we're not bound
				if (!serviceBound) {
					// bindRequested keeps onStart from binding a second time while this connection
					// is pending.
					bindRequested = true;
					bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);        		            	
				}
				// Otherwise update seek bar
				else {
					updatePlayerControls();
				}
	        }
    	}
    }


    /**
     * Runs a new cache task, which brings the rows' cache and playback states in line with the
     * bound services; a task still running is cancelled first.
     */
    void ensureItemsSelected() {
    	if (activeTask != null) {
    		activeTask.cancel(true);
    	}
    	activeTask = new CacheSyncTask();
    	activeTask.audio = this;
    	activeTask.execute();
    }


    /**
     * Starts the list from track 0; the player connection calls it when needsSync is set.
     */
    void playFirstTrack() {
    	playTrack(0);
    }


    /**
     * Clears needsSync once the player connection has acted on it.
     */
    void clearNeedsSync() {
    	needsSync = false;
    }


    /**
     * Forgets the item whose track info was asked for.
     */
    void clearTrackInfoItem() {
    	trackInfoItem = null;
    }


    /**
     * The info dialog about to be shown starts scrolled to the top.
     */
    void resetTrackInfoScroll() {
    	trackInfoScrollY = 0;
    }


    /**
     * Drops the finished or cancelled track-info task.
     */
    void clearTrackInfoTask() {
    	trackInfoTask = null;
    }


    /**
     * Called when the cache service goes away.
     */
    void handleCacheDisconnect() {
    	playlistAdapterHolder = null;
    }


    /**
     * Does nothing until currentTimeView has been looked up, which updateTime and the
     * seek-bar code do lazily.
     */
    void showProgressIndicator() {
    	if (progressIndicator != null && currentTimeView != null) {
    		progressIndicator.stopBlinking();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }

    
    private void setTotalTimeText(String totalTime) {
    	if (timeTotalView == null) {
    		timeTotalView = (TextView) findViewById(R.id.time_total);
    	}
     	if (timeTotalView != null) {
     		timeTotalView.setText(totalTime);
    	}    	
    }
    
    /**
     * Maps a RingtoneManager type to the name used in toasts. Any other type throws; the callers
     * here pass only the three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
    	String name = null;
    	switch (ringtoneType) {
    		case RingtoneManager.TYPE_ALARM:
    			name = this.getString(R.string.alarm_sound);
    			break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			name = this.getString(R.string.notification_sound);
    			break;
    		case RingtoneManager.TYPE_RINGTONE:
    			name = this.getString(R.string.ringtone);
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    	}
    	return name;
    }

    void updateTime(String currentTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
     	if (currentTimeView != null) {
     		currentTimeView.setText(currentTime);
    	}    	
    }

    
    final void setTrackTitle(String title) {
    	// The text is kept even when the title view cannot be found, so it is still saved with the
    	// instance state.
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}        	    	
    }
    

	/*
	 * Expand playlist
	 */
    final void expandPlaylist() {
        // The input playlist is handed to the manager through its static setPlaylist, not
        // as an intent extra. The track resources go as array ids. The path matches the one used
        // when building the list in onCreate.
        Intent accessIntent = new Intent("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio62965_PlaylistManager.class);
		// The input carries no tracks, only the id, expand mode, stored modes and owner class; the
		// track arrays travel as resource ids in the intent.
		Playlist inputPlaylist = new PlaylistBuilder(this)
        .setId("Audio62965/playlist_468862_499528_62965")
        .setExpandMode(ExpandMode.AUTOMATIC)
        .setPlaylistMode(getShuffleMode())
        .setRepeatMode(getRepeatMode())
        .setOwnerClass(getClass().getName())
        .build();
    	// A null build shows a toast and redraws with the current list instead of sending EXPAND.
    	if (inputPlaylist != null) {
        	Audio62965_PlaylistManager.setPlaylist(inputPlaylist);
            accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62965_track_files);
            accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62965_track_titles);
            accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62965_track_descriptions);
            accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62965_track_types);
    		accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    		// SAVE_AFTER_EXPANDING asks for the expanded list to be written to PLAYLIST_FILENAME
    		// as well.
    		accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        	startService(accessIntent);
        	// The spinner stays until the playlist receiver gets PLAYLIST_EXPANDED or an ERROR
        	// carrying ERROR_EXPANDING.
        	showRefreshProgress();
    	}
    	else {
    		Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	    	refreshList(getListView());
    	}
	}
    
    
    final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		// Use preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			// getString falls back to OFF and valueOf never returns null, so the list and service
			// fallbacks below run only when getSharedPreferences returns null. A stored name that
			// is not a RepeatMode makes valueOf throw.
			String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(modeName);
		}
    	// If that doesn't work, try reading from list
		if (repeatMode == null) {
    		if (playlist != null) {
    			repeatMode = playlist.getRepeatMode();
    		}
    		else if (audioService != null) {
        		repeatMode = audioService.getRepeatMode();
    		}
    		else {
        		repeatMode = RepeatMode.OFF;    			
    		}
		}
    	return repeatMode;
    }

    final PlaylistMode getShuffleMode() {
		PlaylistMode shuffleMode = null;
		// Use preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default.
			String modeName = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
			shuffleMode = PlaylistMode.valueOf(modeName);
		}
    	// If that doesn't work, try reading from list
		if (shuffleMode == null) {
    		if (playlist != null) {
    			shuffleMode = playlist.getPlaylistMode();
    		}
    		else if (audioService != null) {
        		shuffleMode = audioService.getPlaylistMode();
    		}
    		else {
        		shuffleMode = PlaylistMode.SEQUENTIAL;    			
    		}
		}
    	return shuffleMode;
    }

    
    private void saveListPosition() {
		// Get list position
		int listIndex = getListView().getFirstVisiblePosition();
		// The first visible row and its top offset in pixels (0 when there are no rows) let
		// setSelectionFromTop in refreshList put the list back at the same spot, partly scrolled
		// rows included.
		View firstView = getListView().getChildAt(0);
		int top = (firstView == null) ? 0 : firstView.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
	    	// Save list position
	    	SharedPreferences.Editor editor = settings.edit();
	    	if (editor != null) {
	    		editor.putInt("listIndex", listIndex);          		
	    		editor.putInt("listTop", top);
	    		if (playlist != null) {
			    	// When a list exists, its player state name and current index are stored
			    	// alongside.
			    	editor.putString("playerState", playlist.getPlayerState().name());          		
		    		editor.putInt("currentTrack", playlist.getCurrentIndex());
	    		}
	    		editor.commit();
	    	}
		}
    }
    

	/*
	 * Is the audio service playing the current playlist?
	 */
	final boolean isPlayingThisPlaylist() {
		// Compares items, not identity, so a reloaded copy with the same tracks counts as this
		// playlist. Without a service or a list, the result is false.
		boolean playingThis = false;
        if (audioService != null && playlist != null) {
        	Playlist playingPlaylist = audioService.getPlaylist();
        	playingThis = playlist.hasSameItems(playingPlaylist);
        }
        return playingThis;
	}


	void blinkProgressIndicator() {
		if (progressIndicator != null) {
			progressIndicator.startBlinking();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE rules it out.
	    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);	
	}
	
	private Intent buildShareIntent() {
		// The shared text is chosen in this order. First comes the service's now-playing text when
		// its player is prepared (skipped if it is the no-track string), plus the URI of a remote
		// item. Next comes the shown list's current item through getNowPlayingText. Last comes the
		// app title inside listening_to.
		String nowPlayingText = "";
		if (audioService != null && audioService.isPrepared()) {
			String trackTitle = audioService.getNowPlayingText();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				nowPlayingText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				StringBuilder textBuf = new StringBuilder(nowPlayingText);
				if (textBuf.length() > 0) {
					textBuf.append(" ");
				}
				textBuf.append(item.getUri());
				nowPlayingText = textBuf.toString();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
		}
		if (nowPlayingText.length() == 0) {
			nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
		}
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
         return shareIntent;		
	}
	
	

	/*
	 * Show indeterminate progress in place of refresh action
	 */
	private void showRefreshProgress() {
        // Before the options menu exists there is no item to change. The request is remembered in
        // refreshSpinning, and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        	refreshSpinning = false;
        }
        else {
        	// Start as soon as menu item is available
        	refreshSpinning = true;
        }
	}


	void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		updateTime("0:00");
	}

	
	/*
	 * Hide indeterminate progress and show refresh action
	 */
	final void hideRefreshProgress() {
        // Also drops any remembered request, so a later menu creation does not start the spinner.
        if (refreshMenuItem != null) {
        	refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
	}

	
	/*
	 * Update seek bar, only if playing this playlist
	 */
	final void updatePlayerControls() {
		// The seek bar is looked up again on every call, since onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean playingThis = isPlayingThisPlaylist();
			// The bar is live only when a service is bound and plays this list's items; otherwise
			// it is disabled and its progress left as is.
			if (audioService != null && playingThis) {
    			seekBar.setEnabled(true);
				// Maximum, position and elapsed time share the service's units and are set only
				// once the player is prepared. An unprepared player shows progress 0.
				if (audioService.isPrepared()) {
					// We should have the total length now
					seekBar.setMax(audioService.getDuration());
					
					// The title is taken from the service only while the view field is null, which
					// playTrack and onStop arrange.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 counts as none and shows 0:00; a duration of -1 does the
					// same for the total.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						updateTime(TimeFormatter.formatTime(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						updateTime("0:00");																	
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTimeText(TimeFormatter.formatTime(totalDuration));
					}
					else {
						setTotalTimeText("0:00");																	
					}
					
					// The updater is posted once with a 1000 ms delay, and only while the service
					// reports playing.
					if (audioService.isPlaying()) {		
				        seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				// Update buttons
				updatePlayPauseButtons(audioService.isPlaying());				
			}
			else {
				seekBar.setEnabled(false);
			}		
		}
	}

	
	/*
	 * Save playlist to file
	 */
    final void savePlaylist() {
        // The list to save goes through the manager's static setPlaylist before the service
        // starts, so the manager reads the current object.
        Intent accessIntent = new Intent("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.SAVE", null, this, Audio62965_PlaylistManager.class);
    	accessIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio62965_PlaylistManager.setPlaylist(playlist);
    	startService(accessIntent);
	}


	void updateModeIndicators() {
		// Both indicators are redrawn from the stored modes, not from the shown list.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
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
            int vId = v.getId();
            // Play pushes the shown list to the service and starts at its current index, which may
            // be -1 when none is set. Without a list, it starts at 0.
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
	                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	                int startTrack = 0;
    	        	if (playlist != null) {
    	        		startTrack = playlist.getCurrentIndex();
    	        	}
	                playIntent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", startTrack);
	                playIntent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
	                startService(playIntent);
                }
            }
            else if (vId == R.id.pause) {
                // Pause and stop go to the service whichever list it is on.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                	startService(pauseIntent);
                }            	
            }                    
            else if (vId == R.id.stop) {
            	if (audioService != null) {
           		    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(stopIntent);
            	}
            }
	        else if (vId == R.id.prev) {
    	    	// When the service is on this list, the step goes to the service. Otherwise only
    	    	// the shown list's position moves, and the rows are redrawn to mark it.
    	    	if (isPlayingThisPlaylist()) {
            		Intent listIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
            		startService(listIntent);
    	    	}
    	    	else {
    	    		if (playlist != null) {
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
	        }
	        else if (vId == R.id.next) {
    	    	if (isPlayingThisPlaylist()) {
            		Intent listIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            		startService(listIntent);
    	    	}
    	    	else {
    	    		if (playlist != null) {
    	    			playlist.moveToNext(AdvanceMode.MANUAL);
    	    			BaseAdapter adapter = (BaseAdapter) getListAdapter();
    	    			if (adapter != null) {
    	    				// This will update list highlighting, even when not playing
    	    				adapter.notifyDataSetChanged();
    	    			}
    	    		}
    	    		else {
    	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();            			
    	    		}
    	    	}
	        }
	        else if (vId == R.id.indicator_shuffle_box) {
	        	// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
	        	if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
	        		setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	        	}
	        	else {
	        		setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
	        	}
	        }
	        else if (vId == R.id.indicator_repeat_box) {
	        	RepeatMode repeatMode = getRepeatMode();
	        	// Each tap steps through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF.
	        	switch (repeatMode) {
					case OFF: {
		        		setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
		        		break;
					}
					case ONE_TRACK: {
		        		setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
		        		break;
					}
					case ALL_TRACKS: {
		        		setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
		        		break;
					}
					default: {
						break;
					}
	        	}
	        }
        }
    }
    

    @Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Menu items carry the list position as their id and the action as their group; the list
		// offset is added back here. An id of -1 goes to the superclass.
		boolean result = false;
		int position = item.getItemId();
		if (position != -1) {
			position = position + listOffset;
			switch (item.getGroupId()) {
				// Set as ringtone
				case 1: {
					// The feature switch is checked again here, and the item counts as handled
					// even when the switch is off.
					if (ringtoneEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
					}
					result = true;
					break;
				}
				// Set as notification sound
				case 2: {
					if (notificationEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					}
					result = true;
					break;
				}
				// Set as alarm sound
				case 3: {
					if (alarmEnabled) {
						setItemAsSound(position, RingtoneManager.TYPE_ALARM);
					}
					result = true;
					break;
				}
				// Share
				case 4: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// The shared text describes the chosen row, not the track being
								// played.
								String nowPlayingText = getNowPlayingText(selectedItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeStyle));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					result = true;
					break;
				}
				// Track info
				case 6: {
	    	    	if (playlist != null) {
	    	        	AudioItem selectedItem = playlist.getItem(position);
	    	        	if (selectedItem != null) {
	    	        		selectedItem.getSourceType().isLiveStream();
	    	        		// The item is kept in trackInfoItem. showDialog then runs
	    	        		// onPrepareDialog, which starts the metadata task for it.
	    	        		trackInfoItem = selectedItem;
	    	        		showDialog(DIALOG_GETTING_INFO_ID);
	    	        	}
	    	    	}
	    			result = true;
	    			break;
				}
				// Download and play
				case 11: {
	    	    	if (playlist != null) {
	    	        	AudioItem selectedItem = playlist.getItem(position);
	    	        	// Only cacheable items that are not live streams are downloaded. With the
	    	        	// cache service bound, the call is direct; otherwise a DOWNLOAD intent
	    	        	// starts the service with AUTOPLAY true. Group 12 does the same with
	    	        	// autoplay off.
	    	        	if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSourceType().isLiveStream()) {
	    	                if (audioCacheService != null) {
	    	                	audioCacheService.download(selectedItem.getUri(), false, true);
	    	                }
	    	                else {
	    	                    Intent downloadIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	                    downloadIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selectedItem.getUri());
	    	                    downloadIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
	    	                    startService(downloadIntent);            			
	    	                }
	    	        	}
	    	    	}
	    			result = true;
	    			break;
				}
				// Download
				case 12: {
	    	    	if (playlist != null) {
	    	        	AudioItem selectedItem = playlist.getItem(position);
	    	        	if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSourceType().isLiveStream()) {
	    	                if (audioCacheService != null) {
	    	                	audioCacheService.download(selectedItem.getUri(), false, false);
	    	                }
	    	                else {
	    	                    Intent downloadIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    	                    downloadIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selectedItem.getUri());
	    	                    downloadIntent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
	    	                    startService(downloadIntent);            			
	    	                }
	    	        	}
	    	    	}
	    			result = true;
	    			break;
				}
				// Cancel download
				case 13: {
	    	    	// Cancelling needs a bound cache service; without one nothing happens.
	    	    	if (playlist != null && audioCacheService != null) {
	    	        	AudioItem selectedItem = playlist.getItem(position);
	    	        	if (selectedItem != null) {
		                	audioCacheService.cancelDownload(selectedItem.getUri());
	    	        	}
	    	    	}
	    			result = true;
	    			break;
				}
				// Play
				case 14: {
					playTrack(position);
					result = true;
					break;
				}
				case 15: {
					playTrack(position);
					result = true;
					break;
				}
				// Pause
				case 16: {
	    	    	// Pause and stop act only when the service is on this list's items and the
	    	    	// chosen row is its current track.
	    	    	boolean onPlaylist = false;
	    	    	if (audioService != null && playlist != null) {		    	    	
		    	    	Playlist audioPlaylist = audioService.getPlaylist();
						onPlaylist = playlist.hasSameItems(audioPlaylist) && playlist.isCurrentIndex(position);
	    	    	}
					if (onPlaylist) {
                    	audioService.notifyPlaylistChanged();
                		audioService.setAutoStart(false);
		                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
	    			result = true;
	    			break;
				}
				// Stop
				case 17: {
	    	    	boolean onPlaylist = false;
	    	    	if (audioService != null && playlist != null) {		    	    	
		    	    	Playlist audioPlaylist = audioService.getPlaylist();
						onPlaylist = playlist.hasSameItems(audioPlaylist) && playlist.isCurrentIndex(position);
	    	    	}
					if (onPlaylist) {
                    	audioService.notifyPlaylistChanged();
                		audioService.setAutoStart(false);
		                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
	    			result = true;
	    			break;
				}
				// Back to start
				case 18: {
	    	    	// On the current row of the playing list, the service seeks to 0 and, with the
	    	    	// cache bound, the track key's stored progress is reset. On other rows only
	    	    	// the stored progress is reset, which needs the cache service. Rows are
	    	    	// redrawn when anything changed.
	    	    	if (audioService != null && playlist != null) {
		    	    	boolean changed;
		    	    	Playlist audioPlaylist = audioService.getPlaylist();
						if (playlist.hasSameItems(audioPlaylist) && playlist.isCurrentIndex(position)) {
		                    audioService.notifyPlaylistChanged();
	                		audioService.setAutoStart(false);
	                		audioService.seekTo(0);
	    	    			if (audioCacheService != null) {
	    	    				audioCacheService.setProgress(playlist.getTrackKey(position), 0);
	    	    			}
	    	    			changed = true;
						}
		    			else if (audioCacheService != null) {
		    				audioCacheService.setProgress(playlist.getTrackKey(position), 0);
		    				changed = true;
		    			}
						else {
							changed = false;
						}
						if (changed) {
	    			    	BaseAdapter adapter = (BaseAdapter) getListAdapter();
	    			    	if (adapter != null) {
	    			    		adapter.notifyDataSetChanged();
	    			    	}						
						}
	    	    	}
					result = true;
	    			break;
				}
				// Delete download
				case 19: {
	    	    	// With the cache service unbound, a DELETE intent starts it to remove the
	    	    	// cached file.
	    	    	if (playlist != null) {
	    	        	AudioItem selectedItem = playlist.getItem(position);
	    	        	if (selectedItem != null) {
		                    if (audioCacheService != null) {
		                        audioCacheService.deleteCached(selectedItem.getUri());
		                    }
		                    else {
		                        Intent deleteIntent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                        deleteIntent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", selectedItem.getUri());
		                        startService(deleteIntent);
		                    }
	    	        	}
	    	    	}
	    			result = true;
	    			break;
				}
				default: {
					result = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			// Handle item selection
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
    	// The controls layout is inflated into the stub. setInflatedId(-1) (View.NO_ID) lets the
    	// inflated view keep the id from its own layout, so the findViewById calls below can reach
    	// its buttons.
    	ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    	if (controlsStub != null) {
    		controlsStub.setLayoutResource(R.layout.music_controls);
	    	controlsStub.setInflatedId(-1);
    		View musicControlsView = controlsStub.inflate();
    		if (musicControlsView == null) {
    			controlsStub.setVisibility(View.GONE);
    		}
    		else {
    			TextView appTitleText = (TextView) musicControlsView.findViewById(R.id.track_title);
    			if (appTitleText != null) {
    				try {
    					// parseColor throws IllegalArgumentException for unreadable text, which
    					// the catch below ignores, leaving the default colour.
    					int appTitleTextColor = Color.parseColor("#454545");
        				appTitleText.setTextColor(appTitleTextColor);	
    				}
    				catch (IllegalArgumentException invalidColor) {
    					// Ignore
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
    	View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    	if (shuffleBox != null) {
	    	shuffleBox.setOnClickListener(this);
    	}
    	View repeatBox = findViewById(R.id.indicator_repeat_box);
    	if (repeatBox != null) {
	    	repeatBox.setOnClickListener(this);
    	}
    	// Only replaced while no theme has been chosen.
    	if (themeStyle == -1) {
    		themeStyle = ActionBarHelper.getDefaultThemeId(this);
    	}
	    ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
			boolean navigationEnabled = false;
	    	ActionBarHelper.applyActionBarStyle(actionBar, navigationEnabled, themeHelper.getStyle(this, "classic"));
	    	ActionBarHelper.applyThemeStyle(this, actionBar, themeStyle);
	    }
		ListView listView = getListView();
	    
    	// Set long press context menu
    	registerForContextMenu(listView);

    	backgroundView = (ImageView) findViewById(R.id.background_image);
    	if (backgroundView != null) {
        	ImageLoader.loadImage(backgroundView, getResources(), R.drawable.audio62965_background_image);	
    	}
	    
	    // Restore state
		boolean restoreTrackInfo = false;
    	// Keys match those written in onSaveInstanceState. A saved track-info item marks the
    	// dialog for restoring.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		restoreTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoSubtitle = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
            	setTrackTitle(statusText);
        	}
        	refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
		needsSync = false;
		// If the playlist manager is not doing anything, use saved list, otherwise the PlaylistManager will handle the lists and tell us when they're ready.
		if (!Audio62965_PlaylistManager.isLoading(this)) {
			// Expandable track arrays mean the list comes from the saved file via LOAD, and the
			// refresh action is offered.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio62965_track_types, R.array.Audio62965_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				// While the track-info dialog is being brought back, maxAge 0 is sent in place of
				// one day.
				if (showingTrackInfo || restoreTrackInfo) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
	        	// Otherwise the list is built straight from the four string arrays and shown at
	        	// once, with no manager involved.
	        	playlist = new PlaylistBuilder(this)
		            .setId("Audio62965/playlist_468862_499528_62965")
		            .setTracks(this, R.array.Audio62965_track_files, R.array.Audio62965_track_titles, R.array.Audio62965_track_descriptions, R.array.Audio62965_track_types)
		            .setExpandMode(ExpandMode.AUTOMATIC)
			        .setPlaylistMode(getShuffleMode())
			        .setRepeatMode(getRepeatMode())
			        .setOwnerClass(getClass().getName())
		            .build();
				refreshList(listView);
			}			
		}
		else {
			// If playlist manager is working, but we don't have saved state
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio62965_track_types, R.array.Audio62965_track_files);
				needRefreshAction = playlistExpandable;
			}
	    	// An expand in progress shows the spinner; its end comes back through the playlist
	    	// receiver.
	    	if (Audio62965_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
        // Control device volume from here
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ThemeApplier.applyTheme(this);
		
        // Remember current rotation
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null) {
		    lastRotation = display.getRotation();
	    }
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu is built for a playlist row. The header uses the item's title, and each action
		// gets the row's list position as its id, which onContextItemSelected turns back into a
		// playlist index.
		AdapterView.AdapterContextMenuInfo itemInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = itemInfo.position + listOffset;
    	if (playlist != null && playlist.isValidIndex(position)) {
        	AudioItem selectedItem = playlist.getItem(position);
        	if (selectedItem != null) {
    			// Set custom title for context menu
    			menu.setHeaderTitle(selectedItem.getTitle());
                menu.add(6, itemInfo.position, 0, R.string.audio_context_menu_track_info);
        	}
    		else {
    			// Set a generic title for context menu
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
    		}
			// The ringtone action is offered only on devices with telephony, the same test
			// setItemAsSound applies.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
			    menu.add(4, itemInfo.position, 0, R.string.audio_context_menu_share);
			}
    	}
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
        switch (id) {
        	// About
        	case DIALOG_ABOUT_ID:
        		dialog = AboutDialogs.createAboutDialog(this);
        		break;
        	case DIALOG_TRACK_INFO_ID:
	            LayoutInflater infoViewInflater = LayoutInflater.from(this);
	            // The view is kept in a field so onPrepareDialog can fill it and
	            // onSaveInstanceState can read its scroll offset.
	            trackInfoView = infoViewInflater.inflate(R.layout.audio_track_info, null);
	            dialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.track_info_dialog_title)
	                .setView(trackInfoView)
	                .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
	                .setOnCancelListener(new DialogCancelListener(this))
	                .create();
	            break;
        	case DIALOG_GETTING_INFO_ID:
        		// Cancelling the progress dialog goes to TaskCancelListener.
        		dialog = new ProgressDialog(this);
        	    ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        	    ((ProgressDialog)dialog).setIndeterminate(true);
	            dialog.setOnCancelListener(new TaskCancelListener(this));
        		break;
        	default:
	            dialog = super.onCreateDialog(id);
	            break;
        }
        return dialog;
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider gets its intent when the menu is built, so it shares the track known
		// at that moment.
		if (shareMenuEnabled) {
	    	MenuItem shareMenuItem = menu.findItem(R.id.share);
	        if (shareMenuItem != null) {
	    		ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
	    		if (shareActionProvider != null) {
	    			 shareActionProvider.setShareHistoryFileName("share_history.xml");
	    			 shareActionProvider.setShareIntent(buildShareIntent());
	        	}
	        }			
		}
		else {
    		menu.removeItem(R.id.share);			
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
    	// Set up the refresh menu item
    	// This is to show progress when refreshing the list
		// Only applicable to converted playlists
    	if (needRefreshAction) {
    		// When a refresh item exists, a spin request remembered earlier is replayed now.
    		refreshMenuItem = menu.findItem(R.id.refresh);
        	if (refreshSpinning) {
        		showRefreshProgress();
        	}
    	}
    	else {
    		// Remove the item if not needed
    		refreshMenuItem = null;
    		menu.removeItem(R.id.refresh);
    	}
		return super.onCreateOptionsMenu(menu);
	}

	
	/*
	 * Cleanup region
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService destroyService = audioService;
		// A running track-info task is cancelled and forgotten; the service reference and the
		// background images are cleared as well.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		// Set all graphics to null
		if (backgroundView != null) {
			backgroundView.setImageDrawable(null);
			backgroundView.setBackgroundDrawable(null);
			backgroundView = null;
		}
	}

	
	/*
	 * List item click - play track
	 */
    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows map to playlist indexes through listOffset; negative results are ignored.
		int trackIndex = position + listOffset;
    	if (trackIndex >= 0) {
            playTrack(trackIndex);
    	}
    	super.onListItemClick(l, v, position, id);
	}

    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.refresh:
				// Save list position
				saveListPosition();
	        	// The scroll position is saved first, so refreshList can restore it once the
	        	// rebuilt list arrives.
	        	expandPlaylist();
	        	result = true;
	        	break;
			case R.id.share:
				startActivity(buildShareIntent());
	        	result = true;
	        	break;
            // Repeat items apply only when a list exists; without one, they fall through to
            // ActionBarHelper.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                	AudioService currentService = audioService;
                }
            	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();            			
                result = true;
                break;
            case R.id.stop:
            	if (audioService != null) {
            		Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            		startService(stopIntent);
            	}
                result = true;
                break;
    	}
    	// Unhandled items go to ActionBarHelper first, then to the superclass.
    	if (!result) {
    		if (!ActionBarHelper.handleOptionsItem(this, item)) {
    			result = super.onOptionsItemSelected(item);
    		} else {
    			result = true;
    		}
    	}
    	return result;
    }


	@Override
    protected void onPause() {
		ActivityLifecycleHelper.onPause(this);
    	super.onPause();
        // Save position on exit
    	saveListPosition();
    	retainingConfig = false;
    }

	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
        switch (id) {
	        case DIALOG_TRACK_INFO_ID:
	        	// Filled only while showingTrackInfo is set. Each optional section (artist, album,
	        	// year, stream text, description) shows its heading, line and text only when its
	        	// text is non-empty, and hides all three otherwise.
	        	if (showingTrackInfo && trackInfoView != null) {
		        	TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
		        	if (titleText != null) {
		        		// An empty title shows the track_has_no_title string instead.
		        		if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
			            	titleText.setText(trackInfoTitle);
		        		}
		        		else {
			            	titleText.setText(getString(R.string.track_has_no_title));
		        		}		            		
		        	}
		        	View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
		        	View artistLineView =  trackInfoView.findViewById(R.id.artist_line);
		        	TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
		        	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		        		if (artistHeadingView != null) {
		        			artistHeadingView.setVisibility(View.VISIBLE);	
		        		}
		        		if (artistLineView != null) {
		        			artistLineView.setVisibility(View.VISIBLE);	
		        		}
		        		if (artistText != null) {
			        		artistText.setText(trackInfoArtist);
			        		artistText.setVisibility(View.VISIBLE);
		        		}		        
		        	}
		        	else {
		        		if (artistHeadingView != null) {
		        			artistHeadingView.setVisibility(View.GONE);	
		        		}
		        		if (artistLineView != null) {
		        			artistLineView.setVisibility(View.GONE);	
		        		}
		        		if (artistText != null) {
			        		artistText.setVisibility(View.GONE);			        			
		        		}
		        	}
		        	View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
		        	View albumLineView =  trackInfoView.findViewById(R.id.album_line);
		        	TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
		        	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		        		if (albumHeadingView != null) {
		        			albumHeadingView.setVisibility(View.VISIBLE);	
		        		}
		        		if (albumLineView != null) {
		        			albumLineView.setVisibility(View.VISIBLE);	
		        		}
		        		if (albumText != null) {
			            	albumText.setText(trackInfoAlbum);
			            	albumText.setVisibility(View.VISIBLE);
		        		}		            		
		        	}
		        	else {
		        		if (albumHeadingView != null) {
		        			albumHeadingView.setVisibility(View.GONE);	
		        		}
		        		if (albumLineView != null) {
		        			albumLineView.setVisibility(View.GONE);	
		        		}
		        		if (albumText != null) {
		    				albumText.setVisibility(View.GONE);			        			
		        		}
		        	}
		        	View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
		        	View yearLineView =  trackInfoView.findViewById(R.id.year_line);
		        	TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
		        	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		        		if (yearHeadingView != null) {
		        			yearHeadingView.setVisibility(View.VISIBLE);	
		        		}
		        		if (yearLineView != null) {
		        			yearLineView.setVisibility(View.VISIBLE);	
		        		}
		        		if (yearText != null) {
			            	yearText.setText(trackInfoYear);
			            	yearText.setVisibility(View.VISIBLE);		        			
		        		}
		        	}
		        	else {
		        		if (yearHeadingView != null) {
		        			yearHeadingView.setVisibility(View.GONE);	
		        		}
		        		if (yearLineView != null) {
		        			yearLineView.setVisibility(View.GONE);	
		        		}
		        		if (yearText != null) {
			            	yearText.setVisibility(View.GONE);
		        		}
		        	}
		        	View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		        	View shoutcastLineView =  trackInfoView.findViewById(R.id.shoutcast_line);
		        	TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
		        	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		        		if (shoutcastHeadingView != null) {
		        			shoutcastHeadingView.setVisibility(View.VISIBLE);	
		        		}
		        		if (shoutcastLineView != null) {
		        			shoutcastLineView.setVisibility(View.VISIBLE);	
		        		}
		        		if (shoutcastText != null) {
			            	shoutcastText.setText(trackInfoShoutcast);
		            		shoutcastText.setVisibility(View.VISIBLE);		            			
		        		}
		        	}
		        	else {
		        		if (shoutcastHeadingView != null) {
		        			shoutcastHeadingView.setVisibility(View.GONE);	
		        		}
		        		if (shoutcastLineView != null) {
		        			shoutcastLineView.setVisibility(View.GONE);	
		        		}
		        		if (shoutcastText != null) {
		    	            shoutcastText.setVisibility(View.GONE);
		        		}		            		
		        	}
		        	View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
		        	View descriptionLineView =  trackInfoView.findViewById(R.id.description_line);
		        	TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
		        	// The description section is the one that restores the saved scroll offset, by
		        	// posting ScrollToPositionRunnable.
		        	if (trackInfoSubtitle != null && trackInfoSubtitle.length() > 0) {
		        		if (descriptionHeadingView != null) {
		        			descriptionHeadingView.setVisibility(View.VISIBLE);	
		        		}
		        		if (descriptionLineView != null) {
		        			descriptionLineView.setVisibility(View.VISIBLE);	
		        		}
		        		if (descriptionText != null) {
			            	descriptionText.setText(trackInfoSubtitle);
			            	descriptionText.setVisibility(View.VISIBLE);
			            	// Scroll to saved position
			            	final ScrollView infoScrollView =  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			            	if (infoScrollView != null) {
			            		// Have to wait until layout is done, otherwise scrolling will do nothing
			            		infoScrollView.post(new ScrollToPositionRunnable(this, infoScrollView));
			            	}
		        		}
		        	}
		        	else {
		        		if (descriptionHeadingView != null) {
		        			descriptionHeadingView.setVisibility(View.GONE);	
		        		}
		        		if (descriptionLineView != null) {
		        			descriptionLineView.setVisibility(View.GONE);	
		        		}
		        		if (descriptionText != null) {
		            		descriptionText.setVisibility(View.GONE);
		        		}
		        	}
	        	}
	            break;
	        case DIALOG_GETTING_INFO_ID:
                // The item chosen in the context menu, or restored after recreation, decides the
                // task. Live streams use StreamTask with TertiaryMetadataCallback, assets use
                // MetadataLoadTask on an asset descriptor, and other files use FileTask.
                AudioItem openingItem = trackInfoItem;
	        	if (openingItem != null) {
		        	boolean isStreamingTrack = openingItem.getSourceType().isLiveStream();
		        	if (isStreamingTrack) {
			        	trackInfoItem = openingItem;
		        	    TertiaryMetadataCallback listener = new TertiaryMetadataCallback(this, openingItem);
		        	    StreamTask metadataTask = new StreamTask(listener);
		        	    trackInfoTask = metadataTask;
		        	    metadataTask.execute(openingItem.getUri());	        		
		        	}
		        	// Otherwise use file tasks
		        	else {
			        	trackInfoItem = openingItem;
		        		final TrackInfoListener listener = new TrackInfoListener(this, openingItem);
		    	    	if (openingItem.isAsset()) {
		    	    	    MetadataLoadTask metadataTask = new MetadataLoadTask(listener);
		    	    	    trackInfoTask = metadataTask;
		    	    	    try {
		    	    	        String audioFilePath = openingItem.getUri();
		    	    	        // Asset paths are relative to the playlist folder. For example,
		    	    	        // folder "audio" and URI "a.mp3" open "audio/a.mp3"; with no
		    	    	        // folder, the URI is used as is.
		    	    	        String outputDir = (playlist != null) ? playlist.getFolder() : null;
		    	    	        if (outputDir != null && !"".equals(outputDir)) {
		    		        		audioFilePath = outputDir + "/" + audioFilePath;
		                		}
		    			    	AssetFileDescriptor sourceDescriptor = getAssets().openFd(audioFilePath);
		                	    metadataTask.execute(sourceDescriptor);
		    	    		} 
		    	    		catch (IOException e) {
		    	    			// Got nothing
		    	    			e.printStackTrace();
		    	        	    // When the asset cannot be opened, the task and item are cleared
		    	        	    // and ShowTrackInfoRunnable is posted for the item instead.
		    	        	    trackInfoTask = null;
		    	        	    trackInfoItem = null;
		    	        		if (uiHandler != null) {
		    	        			uiHandler.post(new ShowTrackInfoRunnable(this, openingItem));
		    	        		}
		    				}
		    	    	}
		    	    	else {
		    	    	    FileTask fileTask = new FileTask(listener);
		    	    	    trackInfoTask = fileTask;
		    	    	    fileTask.execute(openingItem.getUri());
		    	    	}
		        	}
	        	}
	        	else {
	        		// Without an item, an error toast is posted instead of starting a task.
	        		if (uiHandler != null) {
	        			uiHandler.post(new ToastErrorRunnable(this));
	        		}
	        	}
            	break;
	    	default:
	    		break;
        }
	}

	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu entries follow the stored modes, read again each time the menu
        // opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int itemId;
                if (mode == PlaylistMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                     itemId = R.id.shuffle_mode_on;
                }
                MenuItem sourceMenuItem = shuffleMenu.findItem(itemId);
                if (sourceMenuItem != null) {
                    sourceMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu modeMenu = repeatMenuItem.getSubMenu();
            if (modeMenu != null) {
                RepeatMode mode = getRepeatMode();
                int itemId;
                // Any repeat mode not listed checks the off entry.
                switch (mode) {
                	case OFF: {
                		itemId = R.id.repeat_mode_off;
                		break;
                	}
                	case ONE_TRACK: {
                		itemId = R.id.repeat_mode_single;
                		break;
                	}
                	case ALL_TRACKS: {
                		itemId = R.id.repeat_mode_all;
                		break;
                	}
                	default: {
                		itemId = R.id.repeat_mode_off;
                		break;
                	}
                }
                MenuItem sourceMenuItem = modeMenu.findItem(itemId);
                if (sourceMenuItem != null) {
                    sourceMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


	@Override
    protected void onRestart() {
    	super.onRestart();
		// Only expandable playlists are checked. Status EXPANDED asks for the expand again, SAVED
		// reloads with a one-day limit, and other statuses change nothing.
		if (playlistExpandable) {
			ActivityLifecycleHelper.onRestart();
			// Built-in playlist - make sure it wasn't already expanded/replaced
			PlaylistStatus status = Audio62965_PlaylistManager.getStatus(this);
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
    	// The state read here is applied in onResume.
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
    	// Called when activity is stopped on screen rotation
    	retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	// The list scroll state is stored under the key that onRestoreInstanceState reads back.
    	listState = getListView().onSaveInstanceState();
    	savedInstanceState.putParcelable("listState", listState);
    	if (trackInfoItem != null) {
    		savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The dialog's scroll offset is taken from the live view only while the dialog is showing;
    	// otherwise the key is not written.
    	if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoSubtitle);
    	savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
    }

	
	@Override
    protected void onStart() {
    	super.onStart();
		ActivityLifecycleHelper.onStart(this);
    	ActionBarHelper.applyActionBarTheme(getSupportActionBar(), themeStyle);
    	// Load player type
    	playerType = PodcastPreferences.getSourceType(this);
		// Both services are bound once. bindRequested stays set until onStop, so a repeat onStart
		// does not bind again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
            Intent bindIntent = new Intent("com.garvario.samiyusuf2016.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
        	// The cache service is bound first, so it is connected when the player connection runs
        	// the cache task.
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        	bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and clears it, so each start registers it once. The filters include
		// CATEGORY_DEFAULT to match broadcasts that carry it.
		if (audioReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio62965$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, audioFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter setFilter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");
			setFilter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
			setFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio62965$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, setFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter listFilter = new IntentFilter("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_LOADED");
			listFilter.addAction("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			listFilter.addAction("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_SAVED");
			listFilter.addAction("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			listFilter.addAction("com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.ERROR");
			listFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio62965$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, listFilter);
			}
		}
		// Update seek bar
		updatePlayerControls();
	}
		
	/*
	 * Cleanup region
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// For expandable lists, the shown list is written back on stop unless a save or expand is
		// already running.
		if (playlistExpandable) {
	        // Save playlist unless the playlist manager is already saving or expanding it
			if (!Audio62965_PlaylistManager.isSaving(this)) {
		    	savePlaylist();
			}
		}
		// The cache sync task is cancelled and dropped.
		if (activeTask != null) {
			activeTask.cancel(true);
			activeTask = null;
		}
    	// Unbinding resets serviceBound and bindRequested so the next onStart binds again. The
    	// cache connection is unbound only while hasAudioCache is set.
    	if (serviceBound) {
    		unbindService(serviceConnection);
    		serviceBound = false;
    		bindRequested = false;
    	}
    	if (hasAudioCache) {
    		unbindService(cacheConnection);
    		hasAudioCache = false;
    	}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are cleared so the next updatePlayerControls and setTrackTitle look them up
		// again. The spinner is hidden, which also drops any remembered spin request.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycleHelper.onStop(this);
    }
    

	@Override
	protected void onUserLeaveHint() {
		AudioService destroyService = this.audioService;
	}


}
