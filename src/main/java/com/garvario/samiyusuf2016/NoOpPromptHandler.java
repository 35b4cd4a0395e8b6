/*
 * Rule that never takes part. It reports itself inactive with priority 0, declines every activity
 * and view, and its apply returns false without touching the container.
 */
package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpPromptHandler extends ViewVisibilityRule {
    @Override
    protected final boolean isActive() {
        return false;
    }
    
    @Override
    protected final int getPriority() {
        return 0;
    }
    
    @Override
    protected final boolean canHandle(final Activity activity, final View view) {
        return false;
    }
    
    @Override
    public final boolean apply(final Activity activity, final ViewGroup container, final Placement placement) {
        return false;
    }
}
