package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.HashMap;

/**
 * Offers every stage of a screen's life to the feature rules. Of the active rules that take part
 * in the screen, the one with the highest priority that does something ends the round.
 */
final class ActivityLifecycleHelper
{
	private static final ViewVisibilityRule[] RULES = {
		new NoOpAdHandler(), new NoOpBannerHandler(), new NoOpCastHandler(), new NoOpPromptHandler(), new NoOpSearchHandler()
	};
	
	static
	{
		Arrays.sort(RULES, new Comparator<ViewVisibilityRule>()
		{
			public int compare(ViewVisibilityRule first, ViewVisibilityRule second)
			{
				return second.getPriority() - first.getPriority();
			}
		});
	}
	
	// The content layout of each screen, kept from onCreate to onDestroy.
	private static final Map<Activity, ViewGroup> layouts = new HashMap<Activity, ViewGroup>();
	
	// Set by onRestart, so that the next onStart is applied as a restart.
	private static boolean restarting;
	
	static void onCreate(Activity activity, LinearLayout contentLayout)
	{
		layouts.put(activity, contentLayout);
		applyRules(activity, Placement.CREATE);
	}
	
	static void onRestart()
	{
		restarting = true;
	}
	
	static void onStart(Activity activity)
	{
		applyRules(activity, restarting ? Placement.RESTART : Placement.START);
		restarting = false;
	}
	
	static void onResume(Activity activity)
	{
		applyRules(activity, Placement.RESUME);
	}
	
	static void onPause(Activity activity)
	{
		applyRules(activity, Placement.PAUSE);
	}
	
	static void onStop(Activity activity)
	{
		applyRules(activity, Placement.STOP);
	}
	
	static void onBackPressed(Activity activity)
	{
		applyRules(activity, Placement.BACK_PRESSED);
	}
	
	static void onDestroy(Activity activity)
	{
		applyRules(activity, Placement.DESTROY);
		layouts.remove(activity);
	}
	
	private static void applyRules(Activity activity, Placement placement)
	{
		ViewGroup layout = layouts.get(activity);
		
		for (ViewVisibilityRule rule : RULES)
		{
			if (rule.isActive() && rule.canHandle(activity, layout) && rule.apply(activity, layout, placement))
			{
				return;
			}
		}
	}
}
