package com.garvario.samiyusuf2016;

import android.widget.SeekBar;

/**
 * Handles user changes of the seek bar position.
 */
final class SeekListener implements SeekBar.OnSeekBarChangeListener {

    /**
     * Parent player instance.
     */
    private final Audio62982 player;

    SeekListener(Audio62982 player) {
        this.player = player;
    }

    /**
     * Only user drags seek, and the progress value is both the seek target and the displayed time.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // No need to do anything if the seek bar is changed programmatically, i.e. fromUser=false
        if (!fromUser || player.audioService == null) {
            return;
        }

        // Update playback position only when playing the playlist
        if (player.isCurrentPlaylistPlaying()) {
            player.audioService.seekTo(progress);
        }

        // Show estimated position
        player.setCurrentTimeText(TimeFormatter.formatTime(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
