package com.garvario.samiyusuf2016;

import android.content.DialogInterface;

/**
 * Resets the state of the player when an information popup is dismissed by the user.
 */
final class Audio62982TrackInfoOkListener implements DialogInterface.OnClickListener {

    /**
     * Parent player instance.
     */
    private final Audio62982 player;

    Audio62982TrackInfoOkListener(Audio62982 player) {
        this.player = player;
    }

    /**
     * Any button clears the flag, because whichButton is not checked.
     */
    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        player.showingTrackInfo = false;
    }
}
