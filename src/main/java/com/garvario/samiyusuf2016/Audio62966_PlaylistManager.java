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

/**
 * An IntentService subclass that manages tasks for loading, saving and
 * expanding playlists and keeps the status of these tasks in the shared
 * preferences.
 * 
 * Here is a summary of the commands it receives:
 * 
 * ACTION_LOAD: loads the playlist from the file given by EXTRA_FILENAME
 * (required). If EXTRA_MAX_AGE_MILLISECS (default 24 hours) is > 0 and the
 * file is older than that, a status of STALE is set and the playlist is not
 * loaded.
 * 
 * ACTION_EXPAND: expands the current playlist with the string arrays whose
 * ids are given by EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID,
 * EXTRA_DESCRIPTIONS_RES_ID and EXTRA_TRACK_TYPES_RES_ID. If
 * EXTRA_SAVE_AFTER_EXPANDING is true and EXTRA_FILENAME is not empty, the
 * expanded playlist is then saved to that file.
 * 
 * ACTION_SAVE: saves the current playlist to the file given by
 * EXTRA_FILENAME.
 * 
 * ACTION_CANCEL: cancels the current task and stops the service.
 * 
 * Here is a summary of the broadcasts that are sent:
 * 
 * PLAYLIST_LOADED with FILENAME, when a playlist has been loaded.
 * 
 * PLAYLIST_NOT_LOADED with STATUS and FILENAME, when no playlist was loaded
 * (e.g. STALE or NOT_FOUND).
 * 
 * PLAYLIST_EXPANDED with PLAYLIST_ID, when the playlist has been expanded.
 * 
 * PLAYLIST_SAVED with FILENAME, when the playlist has been saved.
 * 
 * ERROR with STATUS (ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING,
 * CANCELLED_LOADING or CANCELLED_EXPANDING) and, if known, FILENAME or
 * PLAYLIST_ID.
 */

public class Audio62966_PlaylistManager extends IntentService {
	/**
	 * Replaced by each load and each save. It is written on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it outlives this service instance and is shared by every caller in the process.
	 * It is null until a load succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and onDestroy read
	 * this copy, not the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by onStartCommand on the main thread and read by the worker thread. Nothing shown
	 * here clears it.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor - creates the Audio62966_PlaylistManager service.
	 */
	public Audio62966_PlaylistManager() {
		// IntentService uses this name for its single worker thread, so queued intents run one at
		// a time in arrival order.
		super("Audio62966_PlaylistManager");
	}

	/**
	 * Returns the current playlist. This may have been created from the last
	 * Playlist loaded from disk or by expanding the Playlist subsequently.
	 * 
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Returns null until a load succeeds or a playlist is set, so callers must handle null.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from a file. Checks the age of the file against the
	 * specified maximum age and loads the Playlist only if the age passes the
	 * check. Otherwise, sets the status to STALE.
	 * 
	 * @param filename
	 *            the name of the file from which the Playlist is loaded
	 * @param maxAge
	 *            the maximum age (in millisecs) allowed for a file. If the
	 *            specified maximum age is > 0 and the age of the file exceeds
	 *            the maximum age specified, the file fails the age test;
	 *            otherwise it passes the age test.
	 * @return a {@link Playlist} object if it loads the file successfully
	 *         and the file age passes the age test or else null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null on every path except a fresh, successful read.
		Playlist playlist = null;
		// Load the playlist from the serialised file and set status
		if ((store = new PlaylistStore()) != null) {
			try {
				// The clock is read before opening the file, so the time spent opening is not
				// counted in the file's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// A store that is cancelled without throwing sets no status here; the caller reports
				// the cancel. One that failed without throwing is ERROR_LOADING.
				if (!store.isCancelled() && !store.isFailed()) {
					// Perform the test of stored file date if maxAge >
					// 0.
					long fileAge = now - store.savedAt;
					// A maxAge of 0 or less disables the check. A negative age means the file's
					// time is ahead of the clock, and that counts as stale. With the 86400000 ms
					// default, a file modified 25 h earlier has an age of 90000000 ms, so it is
					// STALE.
					if ((maxAge > 0)
							&& ((fileAge < 0) || (fileAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first or it
				// would be handled as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the saved status of the Audio62966_PlaylistManager.
	 * 
	 * @return the current status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the "STATUS" key must match the ones used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.garvario.samiyusuf2016.Audio62966.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored text is not a
				// PlaylistStatus constant name, so renaming a constant breaks statuses already
				// stored.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Sets the current playlist. 
	 */

	static void setCurrentPlaylist(Playlist playlist) {
		// This changes only the playlist. The stored status is left as it was.
		Audio62966_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param name
	 *            the name of the file to be used for saving.
	 */
	private void savePlaylist(Playlist playlist, String name) {
		// A null playlist, or a null or empty name, skips straight to ERROR_SAVING. With a null
		// name, the ERROR broadcast carries no FILENAME.
		if ((playlist != null) && ((name != null) && !"".equals(name))) {
			setStatus(PlaylistStatus.SAVING);
			if ((store = new PlaylistStore(playlist)) != null) {
				try {
					store.save(this, name);
					// SAVED is stored before the broadcast, so receivers that call getStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					Intent bcastIntent = new Intent();
					/*
					 * Broadcast a PlaylistSaved event.
					 */
					bcastIntent
							.setAction("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", name);
					this.sendBroadcast(bcastIntent);
					// This return keeps a successful save out of the error path below. An
					// IOException falls through to ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		// error saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(name, null);
	}

	/**
	 * Sets the status of the Audio62966_PlaylistManager and saves this to be
	 * used later.
	 * 
	 * @param status
	 *            the required status
	 */

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// update stored status
		SharedPreferences prefs = getSharedPreferences(
				"com.garvario.samiyusuf2016.Audio62966.PlaylistManager",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEd;
		if (prefs != null) {
			if ((prefsEd = prefs.edit()) != null) {
				prefsEd.putString("STATUS", status.name());
				// commit writes synchronously, so other components see the new status as soon as
				// this returns.
				prefsEd.commit();
			}
		}
	}

	/**
	 * Broadcasts an ERROR event.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();

		// Broadcast an ERROR event.
		bcastIntent.setAction("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.broadcast.ERROR");
		bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS comes from the in-memory field, so callers must call setStatus before
		// broadcastError.
		bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		this.sendBroadcast(bcastIntent);
	}

	/**
	 * Queries whether the Audio62966_PlaylistManager is currently expanding a
	 * Playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These queries read the persisted status. It survives the service stopping and keeps its
		// value until the next setStatus.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries whether the Audio62966_PlaylistManager is currently loading or
	 * expanding a Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Queries whether the Audio62966_PlaylistManager is currently saving or
	 * expanding a Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * OnCreate - called on starting the service
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * OnDestroy - called on shutting down the service. Cancels a running
	 * store task (unless the service is saving) and a running builder task.
	 */
	@Override
	public void onDestroy() {
		// A store that is saving is left running, so destroying the service does not interrupt a
		// save.
		if (status != PlaylistStatus.SAVING) {
			if ((store != null) && (store.isRunning() || store.isPending())) {
				store.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * onHandleIntent - service method for processing queued actions.
	 * 
	 * @param workIntent
	 *            The intent whose operations are to be executed.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// A null intent is ignored and the status is left unchanged.
		if (workIntent == null) {
			return;
		}
		String action = workIntent.getAction();
		if ("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// get the details of the Playlist file to be loaded.
			String filename = workIntent
					.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME");
			long maxAge = workIntent
					.getLongExtra(
							"com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
							DateUtils.DAY_IN_MILLIS);
			// A missing or empty FILENAME gives ERROR_LOADING, and the ERROR broadcast has no
			// FILENAME.
			if ((filename != null) && !"".equals(filename)) {
				// loaded file
				Playlist playlist = loadPlaylist(filename, maxAge);
				// if cancelled then avoid storing the playlist
				if (cancelled
						|| ((store != null) && store.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					// cancelled immediately
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel is discarded and currentPlaylist keeps its old value.
					broadcastError(filename, null);
				} else if (playlist != null) {
					// Send a broadcast PLAYLIST_LOADED event to
					// report that the current playlist has been loaded.
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only after a load that was neither cancelled
						// nor stale.
						currentPlaylist = playlist;
						// Send broadcast with filename
						bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bcastIntent);
					}
				} else {
					// Send a broadcast PLAYLIST_NOT_LOADED event
					// to report that the current playlist has not
					// been loaded.
					Intent bcastIntent = new Intent();
					bcastIntent
							.setAction("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STATUS holds the value left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS",
							status.name());
					// Send broadcast with filename
					bcastIntent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcastIntent);
				}
			} else {
				// error loading
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// get the current playlist, string resource Ids and Extras
			// if present from the Intent if so specified.
			if ((playlist = currentPlaylist) != null) {
				String playlistId = playlist.getId();
				// Each id must name a string-array resource. The default 0 names none, and
				// getStringArray then throws Resources.NotFoundException.
				int filesResId = workIntent.getIntExtra(
						"com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra(
						"com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra(
						"com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra(
						"com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = workIntent
						.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename also passes this test, so a requested save then ends with
				// ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = workIntent
							.getBooleanExtra(
									"com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				// A cancel that arrives before expansion starts leaves currentPlaylist unchanged.
				if (cancelled) {
					// cancelled immediately
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.getId());
					playlist = null;
				} else if (playlist != null) {
					Resources res;
					if ((res = this.getResources()) != null) {
						// The builder takes the current id and name, so PLAYLIST_ID stays the same
						// after expansion.
						expander = new PlaylistBuilder(
								playlist.getId(),
								playlist.getTitle());
						if (expander != null) {
							// get the files, titles, descriptions and track
							// types arrays
							String[] files = res
									.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							// Expand the playlist file.
							playlist = expander
									.addTracks(playlist.getTracks())
									.setCurrentIndex(playlist.getCurrentIndex())
									.setOptions(playlist.getOptions())
									.setTimestamp(playlist.getTimestamp())
									.addTracks(files, titles, descriptions,
											trackTypes).build();
						} else {
							// Builder could not be created.
							playlist = null;
						}
					} else {
						// Error accessing file resources.
						playlist = null;
					}
				}
				// If the expansion was not cancelled, report the result and,
				// if it was flagged to be saved after expanding, attempt to
				// save it with the specified filename.
				if ((expander != null) && (expander.isCancelled())) {
					// A cancelled builder wins over a built result, which is discarded without
					// replacing currentPlaylist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					// After EXPANDED, a requested save moves the status on to SAVING and then to
					// SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// Send a broadcast PLAYLIST_EXPANDED
					// event to report that the current playlist has
					// been expanded.
					if (playlist != null) {
						Intent bcastIntent = new Intent();
						bcastIntent
								.setAction("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						// send broadcast with playlistId
						bcastIntent.putExtra(
								"com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID",
								playlist.getId());
						this.sendBroadcast(bcastIntent);
					}
					// currentPlaylist has already been replaced, so a failed save does not undo
					// the expansion.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else if (!cancelled) {
					// Error expanding. A cancel before expanding was reported above.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// No current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// With no current playlist, the ERROR broadcast carries neither FILENAME nor
				// PLAYLIST_ID.
				broadcastError(null, null);
			}
		} else if ("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = workIntent
					.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ("com.garvario.samiyusuf2016.Audio62966.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do here - cancelling is handled in onStartCommand.
		}
	}

	/**
	 * OnStartCommand - called for each Intent that starts the service, before
	 * it is queued. This intercepts the Intent for ACTION_CANCEL so that the
	 * current task is cancelled and the service stopped.
	 * 
	 * @param intent
	 *            the Intent that started the service
	 * @param flags
	 *            the start flags
	 * @param startId
	 *            the id of this start request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel can reach a task
		// while the worker is still busy with it.
		if ((intent != null)
				&& "com.garvario.samiyusuf2016.Audio62966.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Set the cancelled flag, cancel any running store or builder
			// task and stop the service.
			cancelled = true;
			if (store != null) {
				store.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service even if other requests are still
			// queued.
			this.stopSelf();
		}
		// The CANCEL intent is still queued as well. onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
