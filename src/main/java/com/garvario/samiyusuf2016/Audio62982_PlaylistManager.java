/*
 * Runs as an IntentService that loads, expands and saves a playlist on its worker thread, one
 * intent at a time, and reports each outcome by broadcast. LOAD reads a stored playlist, keeps it
 * only if its save time is within a maximum age, and publishes it through a static
 * current-playlist slot. EXPAND builds a new playlist from that slot plus string-array resources,
 * and SAVE writes the slot to a file, so both need a prior LOAD or setCurrentPlaylist. Each step
 * records a status in shared preferences, which other components poll through the static is*
 * checks. CANCEL is handled in onStartCommand on the main thread, flagging the store or builder
 * that onHandleIntent is running.
 */
package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio62982_PlaylistManager extends IntentService {

	/**
	 * Action strings a caller sets on the start intent; onHandleIntent and onStartCommand pick
	 * their branch by exact match.
	 */
	public static final String ACTION_LOAD 				= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND			= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE				= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL			= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.action.CANCEL";
		
	/**
	 * Actions of the result broadcasts; each is sent with CATEGORY_DEFAULT and carries the
	 * filename, playlist id or status extras where known.
	 */
	public static final String BROADCAST_LOADED				= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED			= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED			= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_SAVED				= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR				= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The four resource-id extras default to 0 when absent and are passed straight to
	 * getStringArray during EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID 				= "com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 		= "com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME					= "com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID				= "com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS						= "com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * setStatus writes the status enum name under this preference file and key, and readStatus
	 * reads it back.
	 */
	private static final String PLAYLIST_STATUS_STORE_NAME 		= "com.garvario.samiyusuf2016.Audio62982.PlaylistManager";
	private static final String STATUS_KEY						= "STATUS";
	
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread; they hold the task in progress so it can
	 * be cancelled.
	 */
	private volatile PlaylistBuilder expander;
	private volatile PlaylistStore file;
	
	/**
	 * Static, so it is shared by every instance and the static accessors; it is replaced after a
	 * successful LOAD or EXPAND, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status, read by onDestroy and by the broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio62982_PlaylistManager() {		
		super("Audio62982_PlaylistManager");
	}
	
	
	/**
	 * Returns the current playlist associated with this service.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio62982_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * Helper function to load a playlist from a file.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// A new store per load replaces the field, so a cancel reaches this load and not an
		// earlier one.
		file = new PlaylistStore();
		
		if (file != null) { 
			long now;
			long timestamp;
			long age;
	
			try {
				// Time is taken before loading, so the time the load takes does not count toward
				// the age.
				now = System.currentTimeMillis();
				
				file.load(this, filename);
				// On cancel or failure the playlist stays null; a failure is ERROR_LOADING.
				if (!file.isCancelled() && !file.isFailed()) {
					timestamp	= file.savedAt;
					age 		= (now - timestamp);
										
					// A max age of zero or less turns the age check off. Example: now 10,000,
					// savedAt 4,000, max 5,000 gives age 6,000, which is over the limit, so the
					// status is STALE. A negative age, from a save time in the future, is also
					// stale.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist 	= file.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (file.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	
	/**
	 * Returns the last status set.
	 * 
	 * @param context
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = 
				PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusStore;
		
		statusStore = context.getSharedPreferences(PLAYLIST_STATUS_STORE_NAME, 
				Context.MODE_PRIVATE);
		
		if (statusStore != null) {
			if (statusStore.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(statusStore.getString(STATUS_KEY, 
						PlaylistStatus.UNKNOWN.name()));
			}				
		}
		
		return status;
	}
	
	
	/**
	 * Asks the service to use the specified playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio62982_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Helper function to save a playlist to a file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the field while the status is SAVING makes onDestroy leave this store
			// running.
			file = new PlaylistStore(playlist);
			if (file != null) {
				try {
					file.save(this, filename);
					// SAVED is set before the broadcast, so a receiver that polls the status sees
					// the final state.
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Updates current status and stores in preferences.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is updated first because broadcastError reads it; commit writes synchronously,
		// so another component that reads the preferences right afterward sees the new value.
		this.status = status;
		SharedPreferences settings 			= null;
		SharedPreferences.Editor settingsEd	= null;
		
		settings = Audio62982_PlaylistManager.this.getSharedPreferences(PLAYLIST_STATUS_STORE_NAME, 
				Context.MODE_PRIVATE);
		if (settings != null) {	
			settingsEd = settings.edit();			
			if (settingsEd != null) {
				settingsEd.putString(STATUS_KEY, status.name());
				settingsEd.commit();
			}				
		}	
	}
	
	
	/**
	 * Broadcasts a BROADCAST_ERROR event with the current status.
	 * 
	 * @param filename			If known the filename
	 * @param playlistId		If known the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent;
		
		broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Sends whatever status was set last, so callers call setStatus before this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
	}
	
	
	/**
	 * Checks if status is set to expanding.
	 * 
	 * @param caller
	 */
	static boolean isExpanding(ContextWrapper caller) {
		// These checks read the persisted value rather than the field, so they work from any
		// context and reflect the last status even after the service has stopped.
		return 
				Audio62982_PlaylistManager.readStatus(caller) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Checks if status is set to loading/expanding.
	 * 
	 * @param caller
	 */
	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = 
				Audio62982_PlaylistManager.readStatus(caller);
		
		// EXPANDING counts as loading, and in isSaving as saving, because an expand may end in a
		// save.
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * Checks if status is set to saving/expanding.
	 * 
	 * @param caller
	 */
	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = 
				Audio62982_PlaylistManager.readStatus(caller);
		
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {		
		super.onCreate();
	}

	
	@Override
	public void onDestroy() {		
		// Store cancellation is done by setting its state directly, except while saving, so a
		// half-written file is not abandoned; the builder is always cancelled if pending or
		// running.
		if (status != PlaylistStatus.SAVING && file != null) { // A save in progress is not cancelled.
			if (file.isPending() || file.isRunning()) {
				file.state = TaskState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			

			if (ACTION_LOAD.equals(action)) {
				Playlist playlist 		= null;
				String filename 		= null;
				long maxAgeMillisecs 	= 0;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // one day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist 		= loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation by the flag or by the store takes priority over the load
					// result, even if a playlist was returned.
					if (cancelled || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else { 	// Playlist has either been loaded, or an error has occurred.
						if (playlist != null) {
						
							Intent broadcastIntent;
							
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before broadcasting, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						} else { // Not loaded: not found, stale, or failed to load.
							Intent broadcastIntent;
							
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// The status tells receivers whether the file was NOT_FOUND, STALE or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							
							sendBroadcast(broadcastIntent);
						}
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {

				Playlist playlist 		= null;
				Playlist base			= null; 
				boolean saveAfterward			= false;

				setStatus(PlaylistStatus.EXPANDING);
				base = getCurrentPlaylist();
				
				if (base == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else { // We have a playlist base to work with.
					
						int 	filesResId				= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int 	titlesResId				= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int 	descriptionsResId		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int 	trackTypesResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						String 	filename				= intent.getStringExtra(EXTRA_FILENAME);
						saveAfterward					= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						// An empty filename turns the save off, but a null filename keeps it on
						// and savePlaylist then reports ERROR_SAVING.
						saveAfterward					= saveAfterward && !"".equals(filename);
				
						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, base.getId());
						} else if (base != null) {
							Resources resources = null;
							
							resources = getResources();
							if (resources != null) {
								// The builder is seeded with the base id and title, and the chain
								// below copies the rest of the base metadata before appending the
								// resource tracks.
								expander = new PlaylistBuilder(base.getId(), base.getTitle());
								
								if (expander != null) {
									String[] files				= null;
									String[] titles				= null;
									String[] descriptions		= null;
									String[] trackTypes			= null;
									
									files = 
											resources.getStringArray(filesResId);
									titles = 
											resources.getStringArray(titlesResId);
									descriptions =
											resources.getStringArray(descriptionsResId);
									trackTypes = 
											resources.getStringArray(trackTypesResId);
									
									playlist =
											expander		
												.setDescription(base.getDescription())
												.setAuthor(base.getAuthor())
												.setDate(base.getDate())
												.setArtwork(base.getArtwork())
											// Add tracks from the resource arrays:
												.addTracks(files, titles, descriptions, trackTypes)
											.build()
									;
								}
							}
						}
				
						// The expander may be cancelled from onStartCommand while build runs on
						// this thread. A cancel before expanding was reported above.
						if (expander != null && expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, base.getId());
						} else if (playlist == null && !cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, base.getId());
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {					
								Intent broadcastIntent;
								
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
								
								sendBroadcast(broadcastIntent);
							}
							// After EXPANDED is broadcast, the save moves the status on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (saveAfterward) {
								savePlaylist(playlist, filename);
							}
						}
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				Playlist 	playlist 	= null;
				String 		filename	= null;
				
				// Set here so isSaving is already true before savePlaylist validates its input.
				setStatus(PlaylistStatus.SAVING);
			
				playlist 	= Audio62982_PlaylistManager.getCurrentPlaylist();
				filename	= intent.getStringExtra(EXTRA_FILENAME);
			
				savePlaylist(playlist, filename);
			
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// If cancel command, then stop doing work:
		if (intent != null) {
			String action = intent.getAction();
			
			// This runs on the main thread as soon as the intent arrives, unlike onHandleIntent,
			// which waits for the queued work, so it can flag the running store or builder and
			// stop the service.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (file != null) {
					file.state = TaskState.CANCELLED;
				}
				if (expander != null) { 
					expander.cancel();
				}
				stopSelf();
			}
		}		

		// The CANCEL intent is still queued here, and its branch in onHandleIntent does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
