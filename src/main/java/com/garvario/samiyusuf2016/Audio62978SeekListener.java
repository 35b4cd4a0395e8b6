package com.garvario.samiyusuf2016;

import android.widget.SeekBar;

final class Audio62978SeekListener implements SeekBar.OnSeekBarChangeListener {

  private final Audio62978 player;

  Audio62978SeekListener(Audio62978 player) {
    this.player = player;
  }

  /**
   * Same rules as Audio62976SeekListener: only user drags seek, and the progress value is both the
   * seek target and the displayed time.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	  
	//No need to do anything if seekbar is changed programmatically, i.e. fromUser=False
      if (!fromUser || player.audioService == null) {
		  return;
      }

      // Update playback position only when playing a playlist
      if(player.isPlayingPlaylist()) { player.audioService.seekTo(progress); }

      // Show estimated position
      player.setTimeCurrent(TimeFormatter.formatTime(progress));
  }
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {}
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {}
}
