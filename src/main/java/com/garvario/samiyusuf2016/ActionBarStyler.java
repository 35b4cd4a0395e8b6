package com.garvario.samiyusuf2016;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * Maps a named action bar style to its display options.
 */
final class ActionBarStyler
{
	// "classic" shows the home icon and the title; any other style shows the title only.
	int getStyle(Context context, String name)
	{
		if ("classic".equals(name))
		{
			return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
		}
		
		return ActionBar.DISPLAY_SHOW_TITLE;
	}
}
