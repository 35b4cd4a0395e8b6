/*
 * Runnable that starts an animation on a view when it runs later. It holds the view only through a
 * weak reference, so a pending run does not keep the view alive.
 */
package com.garvario.samiyusuf2016;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;
    
    public DelayedAnimationStarter(final View view, final Animation animation) {
        super();
        viewRef = new WeakReference(view);
        this.animation = animation;
    }
    
    @Override
    public final void run() {
        final View view = (View) viewRef.get();
        final Animation anim = animation;
        if (view != null) {
            if (anim != null) {
                // A view that is GONE is skipped, but an INVISIBLE one still animates.
                if (view.getVisibility() != View.GONE) {
                    view.startAnimation(anim);
                }
            }
        }
    }
}
