/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keyed by action strings specific to this class. Each step records its progress as a
 * PlaylistStatus, both in a field and in a private SharedPreferences file, so other components can
 * poll it through the static readStatus helpers. Each outcome is announced by a broadcast carrying
 * the file name or playlist id. The loaded or expanded playlist is kept in a static field shared
 * by the whole process, so EXPAND and SAVE need a playlist from an earlier LOAD or from
 * setCurrentPlaylist. A CANCEL request is acted on in onStartCommand on the main thread, which
 * flags and stops the current load or expansion.
 */
package com.garvario.samiyusuf2016;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio62976_PlaylistManager extends IntentService {
    /**
     * Process-wide playlist shared by every instance: LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it, so it outlives this service.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written by onStartCommand and onDestroy on the main thread while
     * onHandleIntent reads them on the worker thread, so they are volatile to make a cancel
     * visible there.
     */
    private volatile PlaylistStore fileHandler;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast read it, so callers must set the status before sending.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio62976_PlaylistManager() {
        super("Audio62976_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the stored file loads without cancel or failure and is fresh
     * enough; every other outcome returns null and leaves the reason in status (STALE, NOT_FOUND
     * or ERROR_LOADING), or, on a cancel, leaves status untouched for the caller to report.
     */
    private Playlist loadPlaylist(String path, long fileFreshness) {
        Playlist playlist = null;
        fileHandler = new PlaylistStore();
        if (fileHandler != null) {
            try {
                // The time is taken before the load, so the file's age is measured from when the
                // request started, not from when reading finished.
                long now = System.currentTimeMillis();
                fileHandler.load(this, path);
                // A cancelled or failed load returns null; the caller reports a cancel, and a
                // failure is ERROR_LOADING.
                if (!(fileHandler.isCancelled() || fileHandler.isFailed())) {
                    long age = now - fileHandler.savedAt;
                    // A non-positive fileFreshness turns the age check off. With the one-day
                    // default (86,400,000 ms) a file saved 30 hours earlier has age 108,000,000
                    // and is STALE; a savedAt in the future gives a negative age and is STALE as
                    // well.
                    if (fileFreshness > 0 && (age < 0 || age > fileFreshness)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch produces a playlist; a stale file is read for its
                        // timestamp but never turned into a playlist.
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (fileHandler.isFailed()) {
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
     * Reads the status last written by setStatus from the shared preferences file; returns UNKNOWN
     * when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.garvario.samiyusuf2016.Audio62976.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws for a name that matches no constant; in the shown code only setStatus
            // writes this key, and it always stores an enum name.
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to the given path and reports SAVED or ERROR_SAVING; a null playlist,
     * null path or empty path fails at once without touching storage.
     */
    private void savePlaylist(Playlist playlist, String path) {
        if (playlist == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }
        // Set again here because the EXPAND path reaches this method with EXPANDED; onDestroy
        // checks for SAVING to avoid cancelling a write in progress.
        setStatus(PlaylistStatus.SAVING);
        fileHandler = new PlaylistStore(playlist);
        if (fileHandler != null) {
            try {
                fileHandler.save(this, path); // Save to storage
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", path);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(path, null);
            }
        }
    }

    /**
     * Updates the field first, then persists the name so the static readStatus helpers, which have
     * no access to this instance, can see it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.garvario.samiyusuf2016.Audio62976.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on this worker thread, so a readStatus call made
                // right after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so each caller sets the failing status just
     * before calling this; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError(String path, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS", this.status.name());
        if (path != null) {
            broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", path);
        }
        if (id != null) {
            broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        sendBroadcast(broadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers let other components poll progress through the persisted status; a status left
     * over from an earlier run, such as after the process was killed mid-task, still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A store is left running while saving so an in-progress write is not cut short; any other
        // pending or running load is marked cancelled, and a pending or running expansion is
        // cancelled.
        if (this.status != PlaylistStatus.SAVING && fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
            fileHandler.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handles one queued request at a time; each branch starts by setting a working status
            // so pollers see it before any slow work.
            if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME");
                // Without the extra a file older than one day counts as stale; pass 0 or less to
                // accept a file of any age.
                final long fileFreshness = intent.getLongExtra(
                        "com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );
                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    Playlist playlist = loadPlaylist(path, fileFreshness);
                    // Any cancel, whether from the CANCEL flag, the store or a leftover builder,
                    // wins over a result, so a playlist loaded just before the cancel is dropped
                    // and not published.
                    if (cancelled
                            || (fileHandler != null && fileHandler.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", path);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Covers stale, missing and failed files; the STATUS extra tells receivers
                        // which of these it was.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", path);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the shared playlist, so it needs a prior LOAD or
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING and a broadcast
                // that has no id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    String id = playlist.getId();
                    // All four resource ids fall back to 0 when missing, so a caller must supply
                    // each of them for the arrays below to be found.
                    int filesResourceId = intent.getIntExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String path = intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME");
                    // An empty path turns saving off; a null path still honours the flag, and
                    // savePlaylist then reports ERROR_SAVING after the expansion is published.
                    boolean saveAfterExpanding = (
                            "".equals(path) ? false : intent.getBooleanExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                    );
                    // A cancel that arrived before this point skips building; the id is taken from
                    // the playlist before it is cleared.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistBuilder(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                // The new playlist keeps the old id, title, description, artwork
                                // and timestamp, and lists the existing tracks first, followed by
                                // the tracks built from the four resource arrays.
                                playlist = expander.setDescription(playlist.getDescription())
                                        .setArtwork(playlist.getArtwork())
                                        .setTimestamp(playlist.getTimestamp())
                                        .addTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Checked after building so a cancel raised by onStartCommand while build ran
                    // is reported instead of the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed or
                            // cancelled expansion leaves the earlier playlist in place.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, path);
                        }
                    } else if (!cancelled) {
                        // A cancel before expanding was reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.SAVE".equals(action)) {
                // Uses the shared playlist; if none exists, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME"));
            } else if ("com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // another request is still being handled rather than waiting behind it.
        if (intent != null && "com.garvario.samiyusuf2016.Audio62976.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileHandler != null) {
                fileHandler.state = TaskState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service triggers onDestroy, which cancels any remaining pending or
            // running work.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
