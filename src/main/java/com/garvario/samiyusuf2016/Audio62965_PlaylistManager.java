/*
 * Handles playlist requests one at a time on a background worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL intents whose names carry this class's segment, and answers each with a
 * broadcast. One static playlist links the requests: LOAD stores it on success, EXPAND rebuilds it
 * with tracks from string-array resources and replaces it, and SAVE writes it through
 * PlaylistStore. Each status change is held in a field and committed to this class's own
 * SharedPreferences file, which the static helpers read. CANCEL is acted on in onStartCommand on
 * the main thread, where it flags the active store or builder and stops the service.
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

public class Audio62965_PlaylistManager extends IntentService {
    /**
     * An IntentService subclass for handling asynchronous task requests in
     * a service on a separate handler thread.
     */

    private static final String LOAD  = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.LOAD";
    /**
     * Only the action and broadcast names carry this class's segment; the extra keys below are
     * shared, so receivers use the same keys whichever manager sent the broadcast.
     */
    private static final String SAVE  = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.SAVE";
    private static final String EXPAND = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.EXPAND";
    private static final String CANCEL = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.action.CANCEL";

    /**
     * Every outgoing broadcast uses CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED also include
     * the status name under EXTRA_STATUS.
     */
    private static final String PLAYLIST_LOADED  = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED  = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED  = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.garvario.samiyusuf2016.Audio62965.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_STATUS =  "com.garvario.samiyusuf2016.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME =  "com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE =  "com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE =  "com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID =  "com.garvario.samiyusuf2016.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES =  "com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES =  "com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS =  "com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES =  "com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Process-wide playlist used across instances: set by a successful LOAD or EXPAND and read by
     * EXPAND and SAVE, so it stays null until one succeeds or setPlaylist is called.
     */
    private static Playlist playlist = null;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread; cancelled is never cleared once CANCEL sets it in this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistStore loader;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio62965_PlaylistManager() {
        super( "Audio62965_PlaylistManager" );
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void setPlaylist( Playlist pl ) {
        playlist = pl;
    }

    /**
     * Returns the status last committed by setStatus, readable from any component without the
     * service running; UNKNOWN is returned when nothing has been stored yet.
     */
    static PlaylistStatus getStatus( final ContextWrapper cw ) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences( "com.garvario.samiyusuf2016.Audio62965.PlaylistManager", MODE_PRIVATE );

        if ( prefs != null ) {

            if ( prefs.contains( "STATUS" ) ) {
                result = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }

        }

        return result;
    }

    static boolean isExpanding( ContextWrapper cw ) {
        return ( ( getStatus( cw ) == PlaylistStatus.EXPANDING ) );
    }

    /**
     * An expansion is treated as both loading and saving, so this method and isSaving each return
     * true for EXPANDING.
     */
    static boolean isLoading( ContextWrapper cw ) {
        final PlaylistStatus status = getStatus( cw );
        return ( ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    static boolean isSaving( ContextWrapper cw ) {
        final PlaylistStatus status = getStatus( cw );
        return ( ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // A store in the middle of a save is not flagged, so the write is not marked cancelled; a
        // pending or running load gets its state set to CANCELLED directly.
        if ( ( status != PlaylistStatus.SAVING ) && ( loader != null ) ) {

            if ( loader.isPending() || loader.isRunning() ) {
                loader.state = TaskState.CANCELLED;
            }
        }

        if ( ( expander != null ) && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /* Shared preferences */

    private void setStatus( final PlaylistStatus newStatus ) {
        // The error and not-loaded broadcasts read this field, so it must be set before they are
        // built; commit() writes synchronously, so getStatus sees the value once this returns.
        status = newStatus;

        final SharedPreferences prefs = getSharedPreferences( "com.garvario.samiyusuf2016.Audio62965.PlaylistManager", MODE_PRIVATE );

        if ( prefs != null ) {

            SharedPreferences.Editor editor = prefs.edit();

            if ( editor != null ) {
                editor.putString( "STATUS", newStatus.name() );
                editor.commit();
            }

        }

    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMilisecs ) {

        Playlist result = null;

        loader = new PlaylistStore();

        if ( loader != null ) {

            try {
                // Taken before load, so the age counts from the start of the request rather than
                // from the end of reading.
                long now = System.currentTimeMillis();

                loader.load( this, filename );

                // A load that was cancelled without failing takes neither branch, which leaves the
                // status at LOADING for onHandleIntent to report as cancelled.
                if ( !loader.isCancelled() && !loader.isFailed() ) {

                    // Example with the one-day default (86,400,000 ms): savedAt 100,000,000 ms
                    // before now gives age 100,000,000, which is over the maximum, so the status
                    // is STALE and null is returned. A maximum of zero or less skips the age
                    // check.
                    long age = now - loader.savedAt;

                    // a negative age means the stored timestamp lies in the future
                    if ( ( maxAgeMilisecs > 0L ) && ( ( age < 0L ) || ( age > maxAgeMilisecs ) ) ) {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        result = loader.getPlaylist( this );

                        setStatus( PlaylistStatus.FRESH );
                    }

                }
                else if ( loader.isFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }

            }
            catch ( FileNotFoundException fnfe ) {
                // Caught ahead of the general IOException handler, since FileNotFoundException is
                // a subclass, so a missing file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }

        }

        return result;
    }

    private void savePlaylist( final Playlist thePlaylist, final String filename ) {

        // A null playlist or a null or empty filename fails before any write, and the filename
        // goes into the error broadcast when it is not null.
        if ( ( thePlaylist == null ) || ( filename == null ) || ( "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else {
            setStatus( PlaylistStatus.SAVING );
            // loader now holds a store around the playlist being written, which onDestroy
            // recognises through the SAVING status.
            loader = new PlaylistStore( thePlaylist );

            if ( loader == null ) {
                return;
            }
            else {

                try {

                    loader.save( this, filename );

                    // SAVED is committed before the broadcast so that a receiver calling getStatus
                    // sees the finished state.
                    setStatus( PlaylistStatus.SAVED );

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( PLAYLIST_SAVED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                    sendBroadcast( broadcastIntent );

                }
                catch ( IOException e ) {
                    e.printStackTrace();

                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }

            }

        }

    }

    private void broadcastError( final String filename, final String playlistId ) {

        final Intent errorIntent = new Intent();
        errorIntent.setAction( ERROR );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status is read from the field, so each caller sets it beforehand; the two optional
        // extras are added only for non-null values.
        errorIntent.putExtra( EXTRA_STATUS, status.name() );

        if ( filename != null ) {
            errorIntent.putExtra( EXTRA_FILENAME, filename );
        }

        if ( playlistId != null ) {
            errorIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }

        sendBroadcast( errorIntent );
    }

    /**
     * Handle action Expand in the provided background thread with the provided
     * parameters.
     */
    private void expandPlaylist( final Playlist thePlaylist, final int filesResId, final int titlesResId, final int descrResId,
                                 final int typesResId, final boolean save, final String saveAs ) {
        String name = thePlaylist.getId();

        Playlist expanded = null;

        // If CANCEL came in before this request started, the expansion ends here without reading
        // any resource array.
        if ( cancelled ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, thePlaylist.getId() );
        }
        else if ( thePlaylist != null ) {
            Resources res = getResources();

            if ( res != null ) {
                // The new builder reuses the shared playlist's id and tracks, takes over its
                // title, description, category and artwork, and adds the tracks listed in the four
                // parallel resource arrays.
                expander = new PlaylistBuilder( thePlaylist.getId(), thePlaylist.getTracks() );

                if ( expander != null ) {
                    // Each id names a string-array resource and comes from an EXPAND intent extra
                    // that defaults to 0 when absent.
                    final String [] files = res.getStringArray( filesResId );
                    final String [] titles = res.getStringArray( titlesResId );
                    final String [] descr = res.getStringArray( descrResId );
                    final String [] types = res.getStringArray( typesResId );

                    expanded = expander.setTitle( thePlaylist.getTitle() ).setDescription( thePlaylist.getDescription() ).setCategory( thePlaylist.getCategory() ).setArtwork( thePlaylist.getArtwork() ).addTracks(
                            files, titles, descr, types ).build();

                }

            }

        }

        // Cancellation is tested before the null result, so a cancelled build reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING. A CANCEL that came before this request
        // was reported above, so it gets no second broadcast here.
        if ( ( expander != null ) && ( expander.isCancelled() ) ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, name );
        }
        else if ( ( expanded == null ) && !cancelled ) {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, name );
        }
        else if ( expanded != null ) {
            setStatus( PlaylistStatus.EXPANDED );

            if ( expanded != null ) {
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( PLAYLIST_EXPANDED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The shared playlist is replaced before the broadcast, so receivers calling
                // getPlaylist get the expanded version.
                playlist = expanded;
                broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.getId() );

                sendBroadcast( broadcastIntent );
            }

            // The optional save happens only after a successful expansion and moves the status
            // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
            if ( save ) {
                savePlaylist( expanded, saveAs );
            }

        }

    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        // Called on the main thread as each intent arrives, before it joins the worker queue,
        // which lets CANCEL act on a request that onHandleIntent is still handling.
        final String action = ( intent != null ? intent.getAction() : null );

        if ( ( intent != null ) && ( CANCEL.equals( action ) ) ) {

            // The flag is set first, so a load finishing right after the store is signalled is
            // still reported as CANCELLED_LOADING.
            cancelled = true;

            if ( loader != null ) {
                loader.state = TaskState.CANCELLED;
            }

            if ( expander != null ) {
                expander.cancel();
            }

            stopSelf();
        }

        // The superclass queues every intent, CANCEL included; onHandleIntent takes no action on
        // CANCEL.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( LOAD.equals( action ) ) {
                // The status becomes LOADING before the filename is validated, so pollers see the
                // request as active immediately.
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                // If no maximum age is supplied, a stored playlist becomes stale after one day.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS );

                if ( ( filename == null ) || ( "".equals( filename ) ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
                else {
                    Playlist loaded = loadPlaylist( filename, maxAge );

                    // Apart from the flag, a cancelled store or a builder cancelled in an earlier
                    // expansion also makes this load report CANCELLED_LOADING.
                    if ( cancelled || ( ( loader != null ) && loader.isCancelled() ) || ( ( expander != null ) && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if ( loaded == null ) {
                        // An uncancelled null result carries the status left by loadPlaylist, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, telling receivers why nothing was
                        // loaded.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction( PLAYLIST_NOT_LOADED );
                        notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
                        notLoadedIntent.putExtra( EXTRA_FILENAME, filename );

                        sendBroadcast( notLoadedIntent );
                    }
                    else {

                        if ( loaded != null ) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction( PLAYLIST_LOADED );
                            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // The result is made the shared playlist before PLAYLIST_LOADED is
                            // sent, so receivers and later EXPAND or SAVE requests use it.
                            Audio62965_PlaylistManager.setPlaylist( loaded );
                            broadcastIntent.putExtra( EXTRA_FILENAME, filename );

                            sendBroadcast( broadcastIntent );
                        }

                    }

                }

            }
            else if ( EXPAND.equals( action ) ) {
                // Until the expansion ends, both isLoading and isSaving return true.
                setStatus( PlaylistStatus.EXPANDING );

                final Playlist toExpand = getPlaylist();

                if ( toExpand != null ) {
                    final int filesResId = intent.getIntExtra( EXTRA_FILES, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES, 0 );
                    final int descrResId = intent.getIntExtra( EXTRA_DESCRIPTIONS, 0 );
                    final int typesResId = intent.getIntExtra( EXTRA_TRACK_TYPES, 0 );
                    final String saveAs = intent.getStringExtra( EXTRA_FILENAME );
                    // Saving is disabled for an empty target filename; a null one with the save
                    // extra set still goes to savePlaylist and ends in ERROR_SAVING.
                    final boolean save = "".equals( saveAs )? false : intent.getBooleanExtra( EXTRA_SAVE, false );
                    expandPlaylist( toExpand, filesResId, titlesResId, descrResId, typesResId, save, saveAs );
                }
                else {
                    // No shared playlist means nothing to expand, so the error broadcast has
                    // neither a filename nor a playlist id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                
            }
            else if ( SAVE.equals( action ) ) {
                // SAVE writes the currently shared playlist, and savePlaylist reports ERROR_SAVING
                // if that playlist is null.
                setStatus( PlaylistStatus.SAVING );

                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                final Playlist thePlaylist = getPlaylist();

                savePlaylist( thePlaylist, filename );
            }
            else if ( CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            }

        }

    }

}
