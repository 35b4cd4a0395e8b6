/*
 * Runnable that switches the current-time view between visible and invisible on each run, so
 * repeated posting makes it blink. The flag only flips when the view exists.
 */
package com.garvario.samiyusuf2016;

import android.view.View;

final class VisibilityToggler implements Runnable {
    final Audio62901 activity;
    
    VisibilityToggler(final Audio62901 audioActivity) {
        activity = audioActivity;
    }
    
    @Override
    public final void run() {
        if (activity.currentTimeView != null) {
            if (activity.toggleVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the view's space, so the layout does not shift
                // while it blinks.
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            activity.toggleVisible = !activity.toggleVisible;
        }
    }
}
