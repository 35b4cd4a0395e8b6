/*
 * Plays a list of tracks through AudioService and shows them as a list, with play, pause, seek,
 * shuffle and repeat controls, actions for each track and a share action. The playlist is either
 * built at once from four resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio62901_PlaylistManager. The broadcasts of that manager, of AudioService and of
 * SetRingtoneService reach this screen through receivers that are registered in onStart and
 * unregistered in onStop. onStart also binds AudioService and AudioCacheService. The connection
 * objects, receivers and helper runnables of this package reach back into the screen through its
 * package-private fields and the static helpers near the top. Shuffle and repeat modes live in a
 * shared preferences file and are pushed to both the screen's playlist and the service, and track
 * details are fetched while progress dialog 3 shows and are displayed from the trackInfo fields in
 * dialog 2.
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

// =========================
// The main class
// =========================
public class Audio62901 extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * -1 means no title has been chosen yet. onCreate then takes the screen's label from the
     * manifest through ActionBarHelper.getDefaultThemeId, and onStart shows the same title again
     * each time the screen comes to the front.
     */
    int themeId = -1;
    private static boolean sDebugFlag = true;
    /**
     * Shared by every instance of this screen. onCreate asks it for the "classic" style, which
     * shows both the home icon and the title.
     */
    private static ActionBarStyler themeProvider = new ActionBarStyler();

    /**
     * Added to a list row position to give a track index. It is private and never assigned in this
     * class, so it keeps its default of 0 and row 5 maps to track 5.
     */
    private int listOffset;

    /**
     * The screen's own playlist. AudioService may hold a different Playlist object, and
     * hasSameItems, not identity, decides whether the service is playing this one.
     */
    Playlist playlist;
    PlaylistAdapterHolder playlistAdapterHolder;

    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and put back on the title
     * view by onCreate after the screen is recreated.
     */
    String statusText;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private SourceType sourceType = SourceType.STREAM;
    /**
     * Set through the player service connection and dropped in onDestroy. Uses check it for null,
     * except the prev and next buttons, which reach it only after isPlayingPlaylist has returned
     * true, and that needs a non-null service.
     */
    AudioService audioService;
    /**
     * A single Toast that showToast creates on first use and then reuses, changing only its text.
     */
    private Toast toast = null;
    /**
     * bound guards unbindService in onStop. bindRequested is set the moment bindService is
     * called, so onStart does not bind a second time before bound is set. onStop clears
     * both.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action. All start true and nothing in
     * this class changes them, so each entry appears whenever its other conditions hold.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the next updateListAdapter call that finds both a playlist and a service may
     * start track 0 and then clears the flag. onCreate sets it false before the playlist is
     * handled.
     */
    boolean autoStartPending;
    boolean toggleVisible = false;
    /**
     * Whether the tracks come through Audio62901_PlaylistManager instead of straight from the
     * resource arrays. onCreate decides it with Playlist.isExpandable and saves it as
     * PlaylistIsExpandable; it gates the refresh item, the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * A Handler built without a Looper uses the Looper of the thread that constructs the activity.
     * onPrepareDialog posts PrimaryTrackInfoTask or PrimaryTrackErrorTask through it, so they run
     * after the dialog is prepared.
     */
    private final Handler handler = new Handler();

    /**
     * True while dialog 2 should show the trackInfo fields. onPrepareDialog fills the dialog only
     * when it is set, and the flag is saved as ShowingTrackInfo so it survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and searched by onPrepareDialog
     * and by onSaveInstanceState for the scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. onSaveInstanceState reads it from the scroll view only
     * while the dialog shows; resetTrackInfoScrollY sets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Holds the description text; it is saved and restored under the key TrackInfoDescription.
     */
    String trackInfoSubtitle;

    /**
     * The metadata task started for dialog 3. onDestroy cancels it, and clearLoadTask sets it to
     * null.
     */
    BackgroundTask loadTask;
    /**
     * The track whose details are being fetched. The context menu sets it before opening dialog 3,
     * onPrepareDialog reads it to choose a loader, and it is saved as GettingTrackInfo so a fetch
     * in progress survives recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * At most one runs at a time: finishServiceConnect cancels the previous task before starting a
     * new one, and onStop cancels it and drops the reference.
     */
    private PrimaryCacheRefreshTask cacheRefreshTask;

    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * Set when progress is asked for before the refresh menu item exists. onCreateOptionsMenu
     * replays the request once it finds the item, and the flag is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * The refresh item of the current options menu, or null when the menu has no refresh item or
     * has not been built yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and set to null in onStop, so a start never registers one twice.
     */
    private Audio62901$AudioServiceReceiver audioServiceReceiver;
    private Audio62901$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio62901$SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Holds the large background picture. onDestroy clears both its image and its background
     * drawable and drops the reference.
     */
    private ImageView backgroundImage;
    /**
     * The control views are looked up lazily: each setter calls findViewById when its field is
     * null. onStop sets trackTitleView and seekBar back to null so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    SeekBar seekBar;

    /**
     * True while AudioCacheService is bound; onStop unbinds the cache connection only then.
     */
    boolean cacheBound;
    /**
     * The bound cache service, or null. Actions that need it fall back to starting
     * AudioCacheService with an intent, except removing from the cache, which needs the bound
     * service.
     */
    AudioCacheService cacheService;

    /**
     * Display rotation read at the end of onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;
    /**
     * Set to true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState. onResume applies
     * it once and then clears it.
     */
    private Parcelable savedListState;

    /**
     * Each connection is created once per instance, because unbindService must be given the same
     * ServiceConnection object that bindService was given.
     */
    private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Blinks the current time through VisibilityToggler; startTimeBlinking and stopTimeBlinking
     * drive it.
     */
    ProgressIndicator progressHelper = new ProgressIndicator(new VisibilityToggler(this));
    /**
     * Posted on the seek bar one second after updateSeekBar runs while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    // ---------------------------------------------------------------
    // Helpers used by the receivers and other classes of this package
    // ---------------------------------------------------------------
    static String formatTime(int time)
    {
        return TimeFormatter.formatTime(time);
    }

    static void refreshList(Audio62901 audio, ListView listView)
    {
        audio.updateListAdapter(listView);
    }

    static boolean hasCachedFile(Audio62901 audio, String uri)
    {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the service gives for it. The checks run left to right, so getPath is never reached
        // with a null service or an empty URI.
        return (audio.cacheService != null) &&
               (uri != null) &&
               (uri.length() > 0) &&
               new File(audio.cacheService.getPath(uri)).exists();
    }

    // ---------------------------------------------------------------
    // syncServicePlaylist() -- hands a newly loaded playlist to the audio service,
    // keeping the service's current track selected in it
    // ---------------------------------------------------------------
    static void syncServicePlaylist(Audio62901 audio, Playlist newPlaylist)
    {
        // Nothing happens without both a service and a new playlist.
        if ((audio.audioService != null) && (newPlaylist != null))
        {
            Playlist oldPlaylist = audio.audioService.getPlaylist();

            // When the service holds no playlist, the new one is handed over as it is, with its
            // own current index and player state.
            if (oldPlaylist != null)
            {
                // Called before the equals and hasSameItems comparisons below.
                Playlist.prepareComparison();

                // When the service already holds the screen's current playlist, no index is
                // carried over; only the player state is copied below.
                if (!oldPlaylist.equals(audio.playlist))
                {
                    // If the service's playlist has different items, it keeps playing it and the
                    // new playlist is not handed over at all.
                    if (!oldPlaylist.hasSameItems(newPlaylist))
                    {
                        return;
                    }

                    // The index starts as the service playlist's own index and is kept only when
                    // the item there is the one the service is playing.
                    int track = oldPlaylist.getCurrentIndex();

                    // Otherwise the playing item is looked up in the new playlist, first as the
                    // same item and then by URI. For example, with the old index at 4 but the
                    // playing item found at 2 in the new list, track becomes 2; if neither lookup
                    // finds it, or nothing is playing, track is -1.
                    if ((track == -1) ||
                        !AudioItem.isSameTrack(oldPlaylist.getItem(track), audio.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audio.audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            track = newPlaylist.indexOfItem(currentItem);
                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else
                        {
                            track = -1;
                        }
                    }

                    // A track of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // Copying the service's player state keeps a playing or paused status across the
                // swap.
                newPlaylist.setPlayerState(audio.audioService.getPlayerState());
            }

            // The service gets the new playlist first, and only then is the change announced.
            audio.audioService.setPlaylist(newPlaylist);
            audio.audioService.notifyPlaylistChanged();
        }
    }

    static void showPlaying(Audio62901 audio, boolean isPlaying)
    {
        audio.updatePlayPauseButtons(isPlaying);
    }

    /**
     * Clears the pending track item and returns null, the value just stored.
     */
    static AudioItem clearPendingTrackItem(Audio62901 audio)
    {
        audio.pendingTrackItem = null;
        return null;
    }

    /**
     * Resets the saved scroll offset and returns the new value, 0.
     */
    static int resetTrackInfoScrollY(Audio62901 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static BackgroundTask clearLoadTask(Audio62901 audio)
    {
        audio.loadTask = null;
        return null;
    }

    static void updateCurrentTime(Audio62901 audio, String time)
    {
        audio.setCurrentTime(time);
    }

    // stops blinking the current time and leaves it visible
    static void stopTimeBlinking(Audio62901 audio)
    {
        // Does nothing unless both the blink helper and the time view exist; when they do, the
        // time is left visible after blinking stops.
        if ((audio.progressHelper != null) && (audio.currentTimeView != null))
        {
            audio.progressHelper.stopBlinking();
            audio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static void resetSeekBar(Audio62901 audio)
    {
        // The seek bar is looked up again when onStop has cleared the field.
        if (audio.seekBar == null)
        {
            audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
        }

        if (audio.seekBar != null)
        {
            audio.seekBar.setProgress(0);
        }

        // The time text is reset to 0:00 even when no seek bar is found.
        audio.setCurrentTime("0:00");
    }

    static void startTimeBlinking(Audio62901 audio)
    {
        if (audio.progressHelper != null)
        {
            audio.progressHelper.startBlinking();
        }
    }

    static void refreshModeIndicators(Audio62901 audio)
    {
        // Both indicators take the modes from the preferences file, through getPlaylistMode and
        // getRepeatMode, not from the service.
        audio.updateShuffleIndicator(audio.getPlaylistMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    static void playFirstTrack(Audio62901 audio)
    {
        // Goes through playTrack, so the playlist index and the service are both updated.
        audio.playTrack(0);
    }

    static boolean clearAutoStartPending(Audio62901 audio)
    {
        audio.autoStartPending = false;
        return false;
    }

    static PlaylistAdapterHolder clearAdapterHolder(Audio62901 audio)
    {
        audio.playlistAdapterHolder = null;
        return null;
    }

    // starts a new cache refresh task, cancelling one still running
    static void finishServiceConnect(Audio62901 audio)
    {
        // Cancelling the previous task first keeps just one refresh running.
        if (audio.cacheRefreshTask != null)
        {
            audio.cacheRefreshTask.cancel(true);
        }

        audio.cacheRefreshTask = new PrimaryCacheRefreshTask();
        // The task is given this screen before execute starts it.
        audio.cacheRefreshTask.activity = audio;
        audio.cacheRefreshTask.execute();
    }

    // ---------------------------------------------------------------
    // buildShareIntent() -- creates a share intent for share action button share actions
    // ---------------------------------------------------------------
    private Intent buildShareIntent()
    {
        Intent shareIntent = null;
        String statusMessage = "";

        // While the service has a prepared track, its now-playing text is used unless it is null,
        // empty or equal to the no_track string.
        if ((audioService != null) && audioService.isPrepared())
        {
            String statusText = audioService.getNowPlayingText();

            if ((statusText != null) &&
                (statusText.length() > 0) &&
                !statusText.equals(getString(R.string.no_track)))
            {
                statusMessage = getString(R.string.listening_to, statusText);
            }

            // Remote items add their URI after a space. For example, now-playing text N and remote
            // URI U give listening_to(N), a space and U; with no usable text the message is just
            // U.
            AudioItem audioItem = audioService.getCurrentItem();

            if ((audioItem != null) && audioItem.isRemote())
            {
                if (statusMessage.length() > 0)
                {
                    statusMessage += " ";
                }
                statusMessage += audioItem.getUri();
            }
        }
        else
        {
            // With no prepared track, the screen's selected item is described through
            // getTrackDescription; with no playlist or no selection the message stays empty.
            if ((playlist != null) && (playlist.getCurrentIndex() != -1))
            {
                AudioItem item = playlist.getCurrentItem();

                statusMessage = getTrackDescription(item);
            }
        }

        // An empty message is replaced by listening_to with the app title, so a share never goes
        // out blank of both track and app.
        if (statusMessage.length() == 0)
        {
            statusMessage = getString(R.string.listening_to,
                                      ActionBarHelper.getAppTitle(this, themeId));
        }

        // A plain-text ACTION_SEND intent carrying the message as EXTRA_TEXT.
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);

        return shareIntent;
    }

    // ------------------------------------------------------------
    // getTypeLabel() -- returns a localized text string for a ringtone type
    // ------------------------------------------------------------
    private String getTypeLabel(int type)
    {
        String label = "";

        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;

        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    // ---------------------------------------------------------------
    // getTrackDescription() -- get the track description as a displayable string
    // ---------------------------------------------------------------
    private String getTrackDescription(AudioItem item)
    {
        String trackDescription = "";

        // A null item leaves the text empty, and it is still wrapped in listening_to at the end.
        if (item != null)
        {
            trackDescription = item.getTitle();

            // With no title the URI stands in, and album, year and Shoutcast text are not added;
            // with neither title nor URI the text is empty.
            if ((trackDescription == null) ||
                (trackDescription.length() == 0))
            {
                String uri = item.getUri();

                if ((uri != null) &&
                    (uri.length() > 0))
                {
                    trackDescription = item.getUri();
                }
                else
                {
                    trackDescription = "";
                }
            }
            else
            {
                String album = item.getAlbum();
                String year = item.getYear();
                String shoutcastText = item.getShoutcastText();
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasShoutcastText = (shoutcastText != null) && (shoutcastText.length() > 0);

                // The extras go into one pair of parentheses, in album, year, Shoutcast order,
                // separated by commas. Title T with album A and Shoutcast text S gives T (A, S);
                // with year Y only it gives T (Y); with none of them the parentheses are left out.
                if (hasAlbum || hasYear || hasShoutcastText)
                {
                    trackDescription += " (";

                    if (hasAlbum)
                    {
                        trackDescription += album;

                        if (hasYear)
                        {
                            trackDescription += ", " + year;
                        }

                        if (hasShoutcastText)
                        {
                            trackDescription += ", " + shoutcastText;
                        }
                    }
                    else
                    {
                        if (hasYear)
                        {
                            trackDescription += year;

                            if (hasShoutcastText)
                            {
                                trackDescription += ", " + shoutcastText;
                            }
                        }
                        else if (hasShoutcastText)
                        {
                            trackDescription += shoutcastText;
                        }
                    }

                    trackDescription += ")";
                }

                // Remote items then get their URI after a space, so T (A) from remote URI U
                // becomes T (A) U.
                if (item.isRemote())
                {
                    if (trackDescription.length() > 0)
                    {
                        trackDescription += " ";
                    }

                    trackDescription += item.getUri();
                }
            }
        }

        // Every result, including an empty one, passes through the listening_to format.
        trackDescription = getString(R.string.listening_to,
                                     trackDescription);

        return trackDescription;
    }

    // ---------------------------------------------------------------
    // hasPhoneService() -- returns true if a mobile phone service is available
    // ---------------------------------------------------------------
    private boolean hasPhoneService()
    {
        // Find out if we have any phone service at all
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only a manager that reports
        // PHONE_TYPE_NONE makes this return false.
        boolean noPhoneService = (tm != null) &&
                                 (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

        return !noPhoneService;
    }

    // ------------------------------------------------------------
    // expandPlaylist() -- expands the playlist
    // ------------------------------------------------------------
    final void expandPlaylist()
    {
        // The new playlist travels through the static Audio62901_PlaylistManager.setPlaylist and
        // is set before the service is started. The intent carries only the resource array ids,
        // the file name and the save-after-expanding flag.
        Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.action.EXPAND",
                                   /*uri*/ null,
                                   getApplicationContext(),
                                   Audio62901_PlaylistManager.class);

        // Built with the same id, modes and owner class as in onCreate, but without setTracks; the
        // track resource arrays go in the intent instead.
        Playlist newPlaylist = new PlaylistBuilder(this)
                               .setId("Audio62901/playlist_468862_499528_62901")
                               .setExpandMode(ExpandMode.AUTOMATIC)
                               .setPlaylistMode(getPlaylistMode())
                               .setRepeatMode(getRepeatMode())
                               .setOwnerClass(this.getClass().getName())
                               .build();

        // If the build gives no playlist, an error toast shows and the list is refreshed from the
        // playlist the screen already has.
        if (newPlaylist != null)
        {
            Audio62901_PlaylistManager.setPlaylist(newPlaylist);
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILES_RES_ID", R.array.Audio62901_track_files);
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio62901_track_titles);
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio62901_track_descriptions);
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio62901_track_types);
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62901_playlist.json");
            intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);

            // Shows the refresh spinner now, or marks it pending until the refresh menu item
            // exists.
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    // ---------------------------------------------------------------
    // getPlaylistMode() -- returns the current playlist mode (shuffle, sequential, etc.)
    // ---------------------------------------------------------------
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences settings;

        settings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // valueOf returns a constant or throws IllegalArgumentException, so a stored name that
            // is not a PlaylistMode throws here; a missing key gives SEQUENTIAL.
            playlistMode = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE",
                                                                   PlaylistMode.SEQUENTIAL.name()));
        }

        // Reached only when no preferences object came back, since valueOf never returns null; the
        // screen's playlist, then the service, then SEQUENTIAL decide.
        if (playlistMode == null)
        {
            if (playlist != null)
            {
                playlistMode = playlist.getPlaylistMode();
            }
            else if (audioService != null)
            {
                playlistMode = audioService.getPlaylistMode();
            }
            else
            {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    // ---------------------------------------------------------------
    // getRepeatMode() -- returns the current repeat mode (off, one track, all tracks)
    // ---------------------------------------------------------------
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences settings;

        settings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null)
        {
            // The same lookup as getPlaylistMode, with OFF as the value for a missing key and the
            // same exception for an unknown name.
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                                                               RepeatMode.OFF.name()));
        }

        // Reached only without a preferences object; the playlist, then the service, then OFF
        // decide.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.getRepeatMode();
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    // ---------------------------------------------------------------
    // hideRefreshProgress() -- hide the refresh progress indicator
    // ---------------------------------------------------------------
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // Removing the action view brings back the plain refresh icon, and clearing the
            // pending flag stops a later menu from showing progress again.
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    // ------------------------------------------------------------
    // isPlayingPlaylist() -- returns true if a playlist is playing
    // ------------------------------------------------------------
    final boolean isPlayingPlaylist()
    {
        boolean isPlayingPlaylist = false;

        if (audioService != null)
        {
            // Compares items, not objects, and does not check that playback is running. Callers
            // that need a playing state, like updatePlayPauseButtons, check that themselves;
            // without a service or a playlist the result is false.
            isPlayingPlaylist = (playlist != null) && playlist.hasSameItems(audioService.getPlaylist());
        }

        return isPlayingPlaylist;
    }

    // ------------------------------------------------------------
    // loadPlaylist() -- loads the playlist
    // ------------------------------------------------------------
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Asks Audio62901_PlaylistManager to load the saved JSON file, with the maximum age in
        // milliseconds in the intent: one day from onRestart, and from onCreate either one day or
        // 0. The manager's broadcasts are the ones playlistManagerReceiver is filtered for.
        Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.action.LOAD",
                                   /*uri*/ null,
                                   this,
                                   Audio62901_PlaylistManager.class);
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62901_playlist.json");
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    // ---------------------------------------------------------------
    // playTrack() -- start playing a track
    // ---------------------------------------------------------------
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index is set before the adapter is read, so the screen's selection and the track
            // sent to the service are the same.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter at the same index; without an item or a service only
        // the playlist index changes.
        AudioItem item = (AudioItem)(getListAdapter().getItem(trackIndex));

        if ((item != null) && (audioService != null))
        {
            // The service takes the screen's playlist before the play request, so the index in the
            // intent refers to it.
            audioService.setPlaylist(playlist);

            audioService.notifyPlaylistChanged();

            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       Audio62901.this,
                                       audioService.getClass());
            // The play intent names the track by its index in the playlist just handed over.
            intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the title view makes updateSeekBar set the title from the service's
            // now-playing text, which it does only while this field is null.
            trackTitleView = null;

            // When not bound yet, the play intent itself is used to bind, and bindRequested is set
            // so onStart does not bind a second time. When already bound, the seek bar is
            // refreshed at once.
            if (!bound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    // ---------------------------------------------------------------
    // saveListPosition() -- saves the list position
    // ---------------------------------------------------------------
    private void saveListPosition()
    {
        // Saves the first visible row and the top of its view, so updateListAdapter can restore
        // the exact scroll with setSelectionFromTop. For example, row 12 scrolled 30 pixels out of
        // view is saved as 12 and -30; an empty list saves offset 0.
        int position = getListView().getFirstVisiblePosition();
        View top = getListView().getChildAt(0);
        int offset = (top == null) ? 0 : top.getTop();

        // Save the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putInt("listIndex", position);
                ed.putInt("listTop", offset);

                // also save playback status
                if (playlist != null)
                {
                    // The player state and current track are written too, but only when a playlist
                    // exists.
                    ed.putString("playerState", playlist.getPlayerState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes the values before the method returns.
                ed.commit();
            }
        }
    }

    final void savePlaylist()
    {
        Intent intent = new Intent("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.action.SAVE",
                                   /*uri*/ null,
                                   this,
                                   Audio62901_PlaylistManager.class);
        intent.putExtra("com.garvario.samiyusuf2016.PlaylistManager.extra.FILENAME", "Audio62901_playlist.json");
        // The playlist travels through the static setter, not the intent, and is set before
        // startService.
        Audio62901_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // ---------------------------------------------------------------
    // setCurrentTime() -- sets the current time
    // ---------------------------------------------------------------
    private void setCurrentTime(String time)
    {
        // The view is found on first use; when the layout has no such view, the time is not shown.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    // ---------------------------------------------------------------
    // setPlaylistMode() -- set the current playlist mode (shuffle, sequential, etc.) and persist it
    // ---------------------------------------------------------------
    private void setPlaylistMode(PlaylistMode playlistMode, String message)
    {
        if (playlist != null)
        {
            playlist.setPlaylistMode(playlistMode);

            // Switching to SHUFFLE reshuffles the screen's playlist at once.
            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null)
        {
            // The service's copy of the playlist gets the same mode.
            audioPlaylist.setPlaylistMode(playlistMode);

            if (playlistMode == PlaylistMode.SHUFFLE)
            {
                // The service's copy is shuffled only when hasSameOrder reports that its order
                // differs from the screen's playlist, or when the screen has no playlist.
                if ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true)
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        // The indicator follows the new mode even when neither playlist exists.
        updateShuffleIndicator(playlistMode);

        SharedPreferences settings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null)
            {
                // Stored under PLAYLIST_MODE, where getPlaylistMode reads it back.
                ed.putString("PLAYLIST_MODE", playlistMode.name());
                ed.commit();
            }
        }

        // Options menu items pass null and get no toast; the indicator box passes a message.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // ------------------------------------------------------------
    // setRepeatMode() -- set the current repeat mode and persist it
    // ------------------------------------------------------------
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            // Unlike the playlist mode, the repeat mode is set on the service itself and on the
            // screen's playlist, and then stored under REPEAT_MODE.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.garvario.samiyusuf2016.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // ---------------------------------------------------------------
    // setTotalTime() -- sets the total track time
    // ---------------------------------------------------------------
    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    // ---------------------------------------------------------------
    // setTrackAsSound() -- set the current track as the device sound
    // ---------------------------------------------------------------
    private void setTrackAsSound(int position, int type)
    {
        String storageState = Environment.getExternalStorageState();

        // External storage must be mounted; otherwise a toast names the sound type that could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                // Always use this track, not the currently-playing track
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null)
                {
                    // Live streams cannot become a device sound.
                    if (item.getSourceType().isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone needs phone service, while notification and alarm sounds do
                        // not. For example, TYPE_ALARM on a device that reports PHONE_TYPE_NONE
                        // still goes ahead, but TYPE_RINGTONE there shows the toast instead.
                        if (hasPhoneService() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            // SetRingtoneService is given the item, the playlist folder and the
                            // type; the RINGTONE_SET and ERROR broadcasts go to
                            // setRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------
    // setTrackTitle() -- sets the current track title
    // ---------------------------------------------------------------
    final void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so it can still be saved and shown
        // after recreation.
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    // ---------------------------------------------------------------
    // showRefreshProgress() -- show the refresh progress indicator
    // ---------------------------------------------------------------
    private void showRefreshProgress()
    {
        // If the menu is not built yet, only the pending flag is set; onCreateOptionsMenu calls
        // back here once it finds the refresh item.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    // ---------------------------------------------------------------
    // showToast() -- displays a Toast UI element
    // ---------------------------------------------------------------
    private void showToast(String message)
    {
        // Null and empty messages are ignored.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ---------------------------------------------------------------
    // updatePlayPauseButtons() -- set the play/pause buttons
    // ---------------------------------------------------------------
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when the service is playing and holds this playlist; in every other
        // case play shows. For example, a service playing some other playlist still leaves the
        // play button visible here.
        boolean isPlayingPlaylist = isPlaying && this.isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // ---------------------------------------------------------------
    // updateListAdapter() -- updates the audio item list adapter
    // ---------------------------------------------------------------
    private void updateListAdapter(ListView listView)
    {
        if (listView != null)
        {
            // The adapter is created once with this screen's row layout; later calls only give it
            // the current playlist.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this,
                                                   playlist,
                                                   R.layout.audio_list_row_audio62901));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)getListAdapter();

                if (listAdapter != null)
                {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // Restore the list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                // Restores the row and offset written by saveListPosition; with nothing saved, the
                // list goes to row 0 at offset 0.
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Auto start waits until both a playlist and a service exist; until then the flag
            // stays set.
            if (autoStartPending && (playlist != null) && (audioService != null))
            {
                boolean playlistLoaded = playlist.hasSameItems(audioService.getPlaylist());

                // Track 0 starts when the service asks for auto start, or when it is idle and does
                // not already hold this playlist. In both cases the flag is then cleared, so this
                // happens at most once each time it is set.
                if (audioService.shouldAutoStart() || (audioService.isIdle() && !playlistLoaded))
                {
                    // Start playing with the first track
                    playTrack(0);
                }

                autoStartPending = false;
            }
        }
    }

    // ---------------------------------------------------------------
    // updateRepeatIndicator() -- sets the repeat mode indicator above the list
    // ---------------------------------------------------------------
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatModeIndicator != null)
        {
            // Each repeat mode has its own icon; an unknown mode shows the off icon.
            switch (repeatMode)
            {
            case OFF:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;

            case ONE_TRACK:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;

            case ALL_TRACKS:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;

            default:
                repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    // ---------------------------------------------------------------
    // updateSeekBar() -- updates the seekbar with playback position
    // ---------------------------------------------------------------
    final void updateSeekBar()
    {
        // Looked up on every call instead of kept, since onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // The bar is enabled only while a service holds this playlist; otherwise it is
            // disabled and its values are left alone.
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    int value;

                    // Max is the service's duration and progress its current position, so both
                    // share one scale.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    value = audioService.getCurrentPosition();
                    // A position of -1 means none is known, and the bar and time fall back to 0
                    // and 0:00.
                    if (value != -1)
                    {
                        seekBar.setProgress(value);
                        setCurrentTime(TimeFormatter.formatTime(value));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    value = audioService.getDuration();
                    // A duration of -1 shows a total time of 0:00.
                    if (value != -1)
                    {
                        setTotalTime(TimeFormatter.formatTime(value));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // progressUpdater is posted only while playing, one second ahead.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, /*delayMsecs*/ 1000);
                    }
                }
                else
                {
                    // Before the track is prepared, the bar stays enabled at 0.
                    seekBar.setProgress(0);
                }

                // A new seek listener is set on each call.
                seekBar.setOnSeekBarChangeListener(new PrimarySeekListener(this));

                // The play and pause buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    // ---------------------------------------------------------------
    // updateShuffleIndicator() -- sets the shuffle mode indicator above the list
    // ---------------------------------------------------------------
    private void updateShuffleIndicator(PlaylistMode playlistMode)
    {
        ImageView shuffleModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleModeIndicator != null)
        {
            // An unknown mode shows the shuffle-off icon.
            switch (playlistMode)
            {
            case SEQUENTIAL:
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;

            case SHUFFLE:
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;

            default:
                shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    // ---------------------------------------------------------------
    // onActivityResult() -- called when a started activity returns a result
    // ---------------------------------------------------------------
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------
    // onBackPressed() -- called when the BACK key is pressed
    // ---------------------------------------------------------------
    @Override
    public void onBackPressed()
    {
        // The rules see BACK_PRESSED before the default back handling runs.
        ActivityLifecycleHelper.onBackPressed(this);

        super.onBackPressed();
    }

    // ------------------------------------------------------------
    // onClick() -- called when something in this activity is clicked
    // ------------------------------------------------------------
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
            case R.id.play:
                // Hands the screen's playlist to the service and asks it to play the current
                // index; without a playlist the index sent is 0. PLAYER_TYPE 0 is the same value
                // onStart binds with.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();

                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio62901.this,
                                               audioService.getClass());
                    intent.putExtra("com.garvario.samiyusuf2016.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                                 null,
                                                 Audio62901.this,
                                                 audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio62901.this,
                                               audioService.getClass());

                    startService(intent);
                }
                break;

            case R.id.prev:
                // When the service holds this playlist, it moves to the previous track itself;
                // otherwise only the screen's selection moves and the list redraws.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                                                 null,
                                                 Audio62901.this,
                                                 audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.next:
                // Same split as prev: the service moves when it holds this playlist, or else the
                // screen's selection moves.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(),
                                                 null,
                                                 Audio62901.this,
                                                 audioService.getClass());

                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL marks the move as a user request rather than the end of a track.
                        playlist.moveToNext(AdvanceMode.MANUAL);

                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle_box:
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so two taps return
                // to the starting mode.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat_box:
                {
                    RepeatMode repeatMode = getRepeatMode();

                    // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back
                    // to OFF, with a toast for the new mode.
                    switch (repeatMode)
                    {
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
                break;

            default:
                break;
            }
        }
    }

    // ------------------------------------------------------------
    // onContextItemSelected() -- called when a context menu item is selected
    // ------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean result = true;

        switch (menuItem.getItemId())
        {
        // Item id -1 goes to the default handling.
        case -1:
            result = super.onContextItemSelected(menuItem);
            break;

        default:
            // Items carry the row position as their id and the action as their group id, as
            // onCreateContextMenu adds them.
            int position = menuItem.getItemId() + listOffset; // trackIndex in list view

            switch (menuItem.getGroupId())
            {
            // Ringtone, notification and alarm all go through setTrackAsSound, each only while its
            // switch is on.
            case 1: // set track as ringtone
                if (ringtoneEnabled)
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // set track as notification sound
                if (notificationEnabled)
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // set track as alarm sound
                if (alarmEnabled)
                {
                    setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4: // share track here
                // Shares the description of the chosen row, not of the playing track.
                if (shareEnabled)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String statusMessage = getTrackDescription(audioItem);

                            if (statusMessage.length() == 0)
                            {
                                statusMessage = getString(R.string.listening_to,
                                                          ActionBarHelper.getAppTitle(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, statusMessage);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // viewing track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        // Both branches keep the item for onPrepareDialog and open progress dialog
                        // 3; onPrepareDialog then picks the loader by source type.
                        if (audioItem.getSourceType().isLiveStream())
                        {
                            // stream or podcast
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                        else
                        {
                            // local file
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;

            case 11: // download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // Only cacheable items that are not live streams are downloaded. With the
                    // cache service bound the call is direct; otherwise a DOWNLOAD intent to
                    // AudioCacheService carries the URI with AUTOPLAY true.
                    if ((item != null) && item.isCacheable() && !item.getSourceType().isLiveStream())
                    {
                        String uri = item.getUri();

                        if (cacheService != null)
                        {
                            cacheService.download(uri, false, true);
                        }
                        else
                        {
                            Intent service = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD",
                                                        /*uri*/ null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            service.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", uri);
                            service.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", true);
                            startService(service);
                        }
                    }
                }
                break;

            case 12: // download without playing
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // The same as group 11, except that AUTOPLAY is false.
                    if ((item != null) && item.isCacheable() && !item.getSourceType().isLiveStream())
                    {
                        String uri = item.getUri();

                        if (cacheService != null)
                        {
                            cacheService.download(uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DOWNLOAD",
                                                       /*uri*/ null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", uri);
                            intent.putExtra("com.garvario.samiyusuf2016.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13: // remove from cache menu item
                // Needs the bound cache service; there is no intent fallback for this action.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.getUri());
                    }
                }
                break;

            // Groups 14 and 15 both play the row's track.
            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            case 16: // pause the current track
                // Acts only on the row that is current in a service holding this playlist; any
                // other row is ignored.
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.hasSameItems(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.notifyPlaylistChanged();
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null,
                                               Audio62901.this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case 17: // stop the current track
                // The same check as for pause.
                if ((audioService != null) &&
                    (playlist != null) &&
                    playlist.hasSameItems(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position))
                {
                    audioService.notifyPlaylistChanged();
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio62901.this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;

            case 18: // rewind the track to its start
                if ((audioService != null) &&
                    (playlist != null))
                {
                    boolean doListUpdate;

                    // On the current row of the service's playlist, the service seeks to 0 and the
                    // saved progress is reset. On any other row only the saved progress for that
                    // track key is reset, which needs the cache service; the list redraws whenever
                    // something was reset.
                    if (playlist.hasSameItems(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.notifyPlaylistChanged();
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackKey(position), 0);
                        }

                        doListUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getTrackKey(position), 0);
                        doListUpdate = true;
                    }
                    else
                    {
                        doListUpdate = false;
                    }

                    if (doListUpdate)
                    {
                        BaseAdapter listAdapter = (BaseAdapter)getListAdapter();

                        if (listAdapter != null)
                        {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // delete download menu item
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        // Deletes the cached file directly, or through a DELETE intent when the
                        // cache service is not bound.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(item.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.garvario.samiyusuf2016.AudioCache.action.DELETE",
                                                       /*uri*/ null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.garvario.samiyusuf2016.extra.FROM_URI", item.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the default handling.
                result = super.onContextItemSelected(menuItem);
                break;
            }
            break;
        }

        return result;
    }

    // ------------------------------------------------------------
    // onCreate() -- called when this activity starts
    // ------------------------------------------------------------
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Set up the view "constants"
        setContentView(R.layout.audio_list);

        // The music controls come from a ViewStub. setInflatedId(View.NO_ID) lets the
        // inflated root keep its own layout id. If inflation gives no view the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView titleView = (TextView)inflated.findViewById(R.id.track_title);
                if (titleView != null)
                {
                    try
                    {
                        // If the color cannot be parsed, the title keeps the layout's color.
                        titleView.setTextColor(Color.parseColor("#454545"));
                    }
                    catch (IllegalArgumentException e)
                    {                        
                    }
                }
            }
        }

        // Every control is optional; a missing view just gets no listener.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }

        View repeatIndicator = findViewById(R.id.indicator_repeat_box);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        // -1 marks no title chosen yet, so the manifest label is used.
        if (themeId == -1)
        {
            themeId = ActionBarHelper.getDefaultThemeId(this);
        }

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            // Home as up stays off; the classic style shows the home icon and the title.
            ActionBarHelper.applyActionBarStyle(actionBar,
                                      false,
                                      themeProvider.getStyle(this, "classic"));
            ActionBarHelper.applyThemeStyle(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long presses on list rows open the menu built by onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.audio62901_background_image);
        }

        boolean shouldAutoUpdate = false;

        // After recreation, the dialog fields, status text and menu flags come back before the
        // playlist is handled.
        if (savedState != null)
        {
            // Restore the dialog/progress state
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
            // A fetch in progress or a shown info dialog makes the load below ask for a maximum
            // age of 0 instead of one day.
            shouldAutoUpdate = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoSubtitle = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The title is set again only when one was saved.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Load the playlist
        autoStartPending = false;

        // When the manager is not already loading, the playlist is either requested from it, for
        // an expandable list, or built here from the four resource arrays and shown at once.
        if (!Audio62901_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio62901_track_types,
                                                       R.array.Audio62901_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!shouldAutoUpdate ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                playlist = new PlaylistBuilder(this)
                           .setId("Audio62901/playlist_468862_499528_62901")
                           .setTracks(this,
                                      R.array.Audio62901_track_files,
                                      R.array.Audio62901_track_titles,
                                      R.array.Audio62901_track_descriptions,
                                      R.array.Audio62901_track_types)
                           .setExpandMode(ExpandMode.AUTOMATIC)
                           .setPlaylistMode(getPlaylistMode())
                           .setRepeatMode(getRepeatMode())
                           .setOwnerClass(this.getClass().getName())
                           .build();
                updateListAdapter(listView);
            }
        }
        else
        {
            // While the manager is loading, nothing new is started. A fresh start works out
            // expandability again, while after recreation the flags restored above stand.
            if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio62901_track_types,
                                                           R.array.Audio62901_track_files);

                if (playlistExpandable)
                {
                    needRefreshAction = true;
                }
            }

            // Service is already expanding, so set to refreshing state
            if (Audio62901_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // The volume keys control music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The rules get the content layout at CREATE; it stays registered until onDestroy.
        ActivityLifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ThemeApplier.applyTheme(this);

        WindowManager manager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null)
        {
            // Records the rotation; without a display it stays -1.
            lastRotation = display.getRotation();
        }
    }

    // ------------------------------------------------------------
    // onCreateContextMenu() -- called to create a context menu
    // ------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Positions are checked against the playlist, so rows outside it get no menu entries.
        int position = info.position + listOffset;

        // only show the context menu for valid playlist positions
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                // Track info is offered only for a real item; otherwise the header falls back to a
                // generic title.
                menu.setHeaderTitle(audioItem.getTitle());
                // The item id is the row position and the group id the action;
                // onContextItemSelected reads both back.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone service.
            if (ringtoneEnabled && hasPhoneService())
            {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // ------------------------------------------------------------
    // onCreateDialog() -- called to create a dialog
    // ------------------------------------------------------------
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        // Dialog 0 is the About dialog, the one ActionBarHelper.handleOptionsItem opens.
        case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;

        case 2:
            // Inflated without a parent and kept in trackInfoView; onPrepareDialog fills it each
            // time the dialog shows.
            trackInfoView = LayoutInflater.from(this).
                            inflate(R.layout.audio_track_info,
                                    null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                         setView(trackInfoView).
                         setPositiveButton(android.R.string.ok,
                                           new PrimaryDismissClickListener(this)).
                         setOnCancelListener(new PrimaryDismissCancelListener(this)).
                         create();
            break;

        case 3:
            // An indeterminate spinner with no progress value.
            ProgressDialog progressDialog = new ProgressDialog(this);

            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog goes to PrimaryCancelTaskListener.
            progressDialog.setOnCancelListener(new PrimaryCancelTaskListener(this));
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    // ------------------------------------------------------------
    // onCreateOptionsMenu() -- called to create an options menu
    // ------------------------------------------------------------
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();

        // The screen's own items are inflated before the default menu, so they come first.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            // Intercept the Share command
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null)
            {
                // The share provider gets an intent built now, so its text reflects the state at
                // the time the menu is created.
                ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
                if (shareActionProvider != null)
                {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");

                    Intent shareIntent = buildShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else
        {
            // Remove this command
            menu.removeItem(R.id.share);
        }

        // Add the default commands
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only for expandable playlists, and a progress request made
        // before the item existed is replayed here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    // ------------------------------------------------------------
    // onDestroy() -- called when this activity is terminating
    // ------------------------------------------------------------
    protected void onDestroy()
    {
        // The rules see DESTROY while the content layout is still registered; the helper drops it
        // afterwards.
        ActivityLifecycleHelper.onDestroy(this);

        super.onDestroy();

        AudioService audioService = this.audioService;

        // cancel(true) may interrupt a fetch that is still running.
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        pendingTrackItem = null;

        this.audioService = null;

        // Both the image and the background drawable are cleared, and the view reference is
        // dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    // ------------------------------------------------------------
    // onListItemClick() -- called when an audio item in the list is clicked
    // ------------------------------------------------------------
    protected void onListItemClick(ListView listView, View itemView, int position, long id)
    {
        // The row position plus listOffset gives the track index; only a non-negative index is
        // played.
        int trackIndex = position + listOffset;

        if (trackIndex >= 0)
        {
            playTrack(trackIndex);
        }

        super.onListItemClick(listView, itemView, position, id);
    }

    // ------------------------------------------------------------
    // onOptionsItemSelected() -- called when a menu item is selected
    // ------------------------------------------------------------
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Handle item selection
        boolean handled = false;

        // Items left unhandled here go to ActionBarHelper.handleOptionsItem and then to super, in
        // that order.
        switch (menuItem.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                                             null,
                                             Audio62901.this,
                                             audioService.getClass());

                startService(intent);
            }
            handled = true;
            break;

        case R.id.refresh:
        {
            // The list position is saved before expanding, so updateListAdapter can restore it
            // when the new list is shown.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        }

        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            // The shuffle items leave handled false, so after the mode is set the item still goes
            // through ActionBarHelper.handleOptionsItem and super.
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // The repeat items are handled only when a playlist exists; without one nothing is set
            // here.
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
        {
            if (playlist != null)
            {
                AudioService audioService = this.audioService;
            }

            // This item shows the no_current_track toast and is reported handled.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        default:
            break;
        }

        if (handled || ActionBarHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem))
        {
            return true;
        }

        return false;
    }

    // ------------------------------------------------------------
    // onPause() -- called when this activity pauses
    // ------------------------------------------------------------
    protected void onPause()
    {
        // The rules see PAUSE before the default pause handling.
        ActivityLifecycleHelper.onPause(this);
        super.onPause();

        // The list position and playback status are saved on every pause.
        saveListPosition();

        // Cleared here; onRetainNonConfigurationInstance sets it.
        configChanging = false;
    }

    // ------------------------------------------------------------
    // onPrepareDialog() -- called before an alert dialog is displayed
    // ------------------------------------------------------------
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // The fields are shown only while showingTrackInfo is set. Each optional section's
            // heading, divider line and text appear together when its text is non-empty, and hide
            // together otherwise.
            if (showingTrackInfo && (trackInfoView != null))
            {
                View lineView;
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        textView.setText(trackInfoTitle);
                    }
                    else
                    {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist text
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistView != null)
                    {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Album text
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }

                // Year text
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast text
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                // Description text
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoSubtitle != null) && (trackInfoSubtitle.length() > 0))
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoSubtitle);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll task is posted, so it runs after onPrepareDialog returns
                            // and the text has been set.
                            scrollView.post(new PrimaryScrollTask(this, scrollView));
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }

                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the loader: StreamTask for live streams, an asset file descriptor
            // for assets (prefixed with the playlist folder when there is one), FileTask
            // otherwise. loadTask keeps the task so onDestroy can cancel it.
            AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                if (audioItem.getSourceType().isLiveStream())
                {
                    // stream or podcast
                    pendingTrackItem = audioItem;
                    // Stream metadata comes back through StreamInfoHandler.
                    StreamInfoHandler metadataCallback = new StreamInfoHandler(this, audioItem);
                    StreamTask streamTask = new StreamTask(metadataCallback);
                    loadTask = streamTask;
                    streamTask.execute(new String[] { audioItem.getUri() });
                }
                else
                {
                    // local file
                    pendingTrackItem = audioItem;
                    PrimaryTrackInfoCallback trackInfoCallback = new PrimaryTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(trackInfoCallback);
                        loadTask = metadataLoadTask;
                        try
                        {
                            String filename = audioItem.getUri();
                            // For example, asset a.mp3 with playlist folder f opens f/a.mp3; a
                            // null or empty folder opens a.mp3.
                            String folder = (playlist != null) ? playlist.getFolder() : null;
                            if ((folder != null) && !folder.equals(""))
                            {
                                filename = folder + "/" + filename;
                            }

                            metadataLoadTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // PrimaryTrackInfoTask is posted, so it runs after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new PrimaryTrackInfoTask(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        // Other local files hand their URI to FileTask.
                        FileTask fileTask = new FileTask(trackInfoCallback);
                        loadTask = fileTask;
                        fileTask.execute(new String[] { audioItem.getUri() });
                    }
                }
            }
            else
            {
                // With no pending item, PrimaryTrackErrorTask is posted instead of starting a
                // load.
                if (handler != null)
                {
                    handler.post(new PrimaryTrackErrorTask(this));
                }
            }
        }
    }

    // ------------------------------------------------------------
    // onPrepareOptionsMenu() -- called just before an options menu is displayed
    // ------------------------------------------------------------
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Select the correct shuffle menu item menu
        MenuItem shuffleModeSubMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeSubMenuItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeSubMenuItem.getSubMenu();

            if (shuffleModeSubMenu != null)
            {
                // Checks the item that matches the stored mode, so the menu reflects the
                // preferences rather than the service.
                MenuItem shuffleModeMenuItem = shuffleModeSubMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (shuffleModeMenuItem != null)
                {
                    // Select this item so the check box is displayed according to the current shuffle mode
                    shuffleModeMenuItem.setChecked(true);
                }
            }
        }

        // Select the correct repeat menu item
        MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeSubMenuItem != null)
        {
            SubMenu repeatModeSubMenu = repeatModeSubMenuItem.getSubMenu();

            if (repeatModeSubMenu != null)
            {
                MenuItem repeatModeMenuItem;
                RepeatMode repeatMode = getRepeatMode();

                // An unknown mode checks the off item.
                switch (repeatMode)
                {
                case ALL_TRACKS:
                    repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_all);
                    break;

                case ONE_TRACK:
                    repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_single);
                    break;

                case OFF:
                    repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                    break;

                default:
                    repeatModeMenuItem = repeatModeSubMenu.findItem(R.id.repeat_mode_off);
                    break;
                }

                if (repeatModeMenuItem != null)
                {
                    // Select this item so the check box is displayed according to the current repeat mode
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // ------------------------------------------------------------
    // onRestart() -- called when this activity is restarted after being stopped
    // ------------------------------------------------------------
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists get restart handling, including the RESTART placement; for
        // other playlists onStart applies START.
        if (playlistExpandable)
        {
            ActivityLifecycleHelper.onRestart();
            PlaylistStatus status = Audio62901_PlaylistManager.getStatus(this);
            // EXPANDED status expands again and SAVED reloads from the file with a one-day maximum
            // age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    // ------------------------------------------------------------
    // onRestoreInstanceState() -- restores a saved instance state
    // ------------------------------------------------------------
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);

        // Kept until onResume, which applies it to the list.
        savedListState = savedState.getParcelable("listState");
    }

    // ------------------------------------------------------------
    // onResume() -- called when this activity is resumed
    // ------------------------------------------------------------
    protected void onResume()
    {
        super.onResume();

        // The saved scroll state is applied once and cleared, and then the rules see RESUME.
        if (savedListState != null)
        {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    // ------------------------------------------------------------
    // onRetainNonConfigurationInstance() -- called to retain objects when a configuration change occurs
    // ------------------------------------------------------------
    public Object onRetainNonConfigurationInstance()
    {
        // Marks a configuration change; nothing beyond the default is retained.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    // ------------------------------------------------------------
    // onSaveInstanceState() -- called to save the activity state
    // ------------------------------------------------------------
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // The list state is also kept in the field, for onResume to apply.
        savedListState = getListView().onSaveInstanceState();
        savedState.putParcelable("listState", savedListState);

        // The pending item is saved only when there is one; onCreate reads a missing key as null.
        if (pendingTrackItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows; otherwise onCreate restores
        // 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoSubtitle);
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    // ------------------------------------------------------------
    // onStart() -- called when this activity starts up
    // ------------------------------------------------------------
    protected void onStart()
    {
        super.onStart();

        // The rules run at START, or at RESTART after onRestart, before anything else here.
        ActivityLifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        // Shows the chosen title again each time the screen starts.
        ActionBarHelper.applyActionBarTheme(actionBar, themeId);

        // Read the source type
        sourceType = PodcastPreferences.getSourceType(this);

        // Binds once per start; bindRequested covers the time before bound is set.
        if (!bound && !bindRequested)
        {
            // Let the service know we're running
            bindRequested = true;
            // Both services are bound with BIND_AUTO_CREATE, the cache service first.
            Intent intent = new Intent("com.garvario.samiyusuf2016.audio.action.START",
                                       null,
                                       Audio62901.this,
                                       AudioService.class);
            intent.putExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);
            bindService(new Intent("com.garvario.samiyusuf2016.AudioCache.action.START", null, Audio62901.this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Set up the broadcast listeners
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            // Player broadcasts: state, now-playing text, position and track changes, and errors.
            filter = new IntentFilter("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED");
            filter.addAction("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvario.samiyusuf2016.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio62901$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.garvario.samiyusuf2016.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvario.samiyusuf2016.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio62901$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            // The playlist manager broadcasts carry this screen's own action prefix.
            filter = new IntentFilter("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvario.samiyusuf2016.Audio62901.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio62901$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refresh the playback controls
        updateSeekBar();
    }

    // ------------------------------------------------------------
    // onStop() -- called when this activity is stopped
    // ------------------------------------------------------------
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved unless a save is already under way.
        if (playlistExpandable && !Audio62901_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // The cache refresh stops with the screen.
        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds only the connections marked bound, and resets the flags so the next onStart
        // binds again.
        if (bound)
        {
            unbindService(playerConnection);
            bound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear the view references
        trackTitleView = null;
        // The seek bar is found again on the next updateSeekBar.
        seekBar = null;

        // Clear the refresh action progress indicator
        hideRefreshProgress();

        // The rules see STOP last, after the services and receivers have been released.
        ActivityLifecycleHelper.onStop(this);
    }

    // ------------------------------------------------------------
    // onUserLeaveHint() -- called when the activity is hidden to start another activity
    // ------------------------------------------------------------
    protected void onUserLeaveHint()
    {
        AudioService audioService = this.audioService;
    }
}
