package com.garvario.samiyusuf2016;

import android.view.View;

/**
 * The current time blinker.
 *
 * <p>When run, it toggles the visibility of the current time view of the player.</p>
 */
final class Audio62982BlinkTask implements Runnable {

    /**
     * Parent player instance.
     */
    private final Audio62982 player;

    Audio62982BlinkTask(Audio62982 player) {
        this.player = player;
    }

    /**
     * Each run flips currentTimeHidden, so two runs give one visible/hidden cycle. While currentTimeView
     * is null, neither the view nor the flag changes.
     */
    @Override
    public void run() {
        if (player.currentTimeView != null) {
            // Alternate between visible and hidden state
            if (player.currentTimeHidden) {
                player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                player.currentTimeView.setVisibility(View.INVISIBLE);
            }
            player.currentTimeHidden = !player.currentTimeHidden;
        }
    }
}
