package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A feature's part in a screen (ads, banner, cast, prompt, search): ActivityLifecycleHelper offers
 * each screen to the active rules, highest priority first, at every stage of its life.
 */
public abstract class ViewVisibilityRule {
    protected abstract boolean isActive();
    
    protected abstract int getPriority();
    
    // Whether this rule takes part in the given screen, whose content layout is the view.
    protected abstract boolean canHandle(Activity activity, View view);
    
    // Shows, hides or places the feature's views in the container; true when it did something.
    public abstract boolean apply(Activity activity, ViewGroup container, Placement placement);
}
