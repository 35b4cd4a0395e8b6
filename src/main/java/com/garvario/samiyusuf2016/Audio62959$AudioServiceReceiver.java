/*
 * Receives player broadcasts and mirrors them in the activity's controls. It acts only while
 * isPlayingPlaylist reports that the service holds the activity's own playlist, so events for any
 * other playlist are dropped. STATE_CHANGED sets the buttons, seek bar and clock blinking for each
 * PlayerState and then redraws the list. POSITION_CHANGED moves the seek bar and clock, and
 * NOW_PLAYING_TEXT_CHANGED and ERROR replace the track title. The activity registers it in onStart
 * and unregisters it in onStop.
 */
package com.garvario.samiyusuf2016;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// ================================================
// AudioServiceReceiver class
// ================================================
public class Audio62959$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * Activity whose views and fields every branch reads and writes; fixed at construction.
     */
    final Audio62959 activity;

    public Audio62959$AudioServiceReceiver(Audio62959 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Make sure we're actually playing a playlist
        if (activity.isPlayingPlaylist())
        {
            if ("com.garvario.samiyusuf2016.broadcast.STATE_CHANGED".equals(action))
            {
                // Enum.valueOf throws if the state extra is missing or is not a PlayerState
                // constant name, so senders must always include it.
                PlayerState state = PlayerState.valueOf(intent.getStringExtra("com.garvario.samiyusuf2016.extra.STATE"));
                intent.getIntExtra("com.garvario.samiyusuf2016.extra.PLAYER_TYPE", 0);

                BaseAdapter adapter;

                // Each state sets the play/pause buttons and the clock blinking together; the list
                // adapter is refreshed after the switch for every state, including ones with no
                // case.
                switch (state)
                {
                case Stopped:
                    Audio62959.resetSeekBar(activity);
                    Audio62959.showPlaying(activity, false);
                    Audio62959.stopTimeBlinking(activity);

                    // Clears the title after a stop unless it still shows the no_track message, so
                    // that message survives while other text is wiped.
                    if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;

                // Preparing resets the bar and clock to the start and shows the service's
                // now-playing text before any position broadcast arrives.
                case Preparing:
                    if (activity.audioService != null)
                    {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }

                    Audio62959.showPlaying(activity, true);
                    Audio62959.stopTimeBlinking(activity);

                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    Audio62959.showCurrentTime(activity, "0:00");
                    break;

                case Playing:
                    // updateSeekBar reads duration and position from the service and schedules the
                    // next seek update while playing.
                    activity.updateSeekBar();
                    
                    Audio62959.showPlaying(activity, true);
                    Audio62959.stopTimeBlinking(activity);
                    break;

                case Paused:
                    Audio62959.showPlaying(activity, false);
                    // A paused track keeps the current time blinking until a later state stops it.
                    Audio62959.startTimeBlinking(activity);
                    break;

                default:
                    // do nothing special
                    break;
                }

                adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvario.samiyusuf2016.broadcast.POSITION_CHANGED".equals(action))
            {
                // Skipped while onStop has cleared the seek bar reference; this branch does not
                // look it up again.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.garvario.samiyusuf2016.extra.SEEK_POSITION", 0);

                    activity.seekBar.setProgress(position);
                    // The same value drives both the bar progress and the clock text, so the two
                    // stay in step.
                    Audio62959.showCurrentTime(activity, Audio62959.formatTime(position));
                }
            }
            else if ("com.garvario.samiyusuf2016.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.garvario.samiyusuf2016.extra.NOW_PLAYING_TEXT");

                // Don't overwrite messages that are specific when nothing is playing
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    // An empty or missing text becomes the no_track message.
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                else if ((activity.audioService != null) &&
                         (activity.audioService.getPlayerState() == PlayerState.Stopped))
                {
                    // While stopped, incoming text replaces the title only if the title currently
                    // reads no_track; any other current title is cleared to empty instead.
                    if ((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.garvario.samiyusuf2016.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.garvario.samiyusuf2016.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.garvario.samiyusuf2016.extra.ERROR_MESSAGE");

                // A null message leaves the current title unchanged.
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
