package com.garvario.samiyusuf2016;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Sets up each screen's action bar and handles the items of the default options menu. A screen's
 * "theme" is the title resource it is labelled with.
 */
final class ActionBarHelper
{
	// The screen's label from the manifest, or the app's when the screen has none of its own.
	static int getDefaultThemeId(Activity activity)
	{
		int titleId = activity.getApplicationInfo().labelRes;
		
		try
		{
			int screenTitleId = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;
			if (screenTitleId != 0)
			{
				titleId = screenTitleId;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return titleId;
	}
	
	static String getAppTitle(Activity activity, int titleId)
	{
		return activity.getString(titleId);
	}
	
	// style holds the action bar display options, as ActionBarStyler.getStyle gives them.
	static void applyActionBarStyle(ActionBar actionBar, boolean homeAsUp, int style)
	{
		actionBar.setDisplayOptions(homeAsUp ? (style | ActionBar.DISPLAY_HOME_AS_UP) : style);
	}
	
	static void applyThemeStyle(Activity activity, ActionBar actionBar, int titleId)
	{
		actionBar.setTitle(getAppTitle(activity, titleId));
	}
	
	// Shows the title again when the screen comes back to the front.
	static void applyActionBarTheme(ActionBar actionBar, int titleId)
	{
		actionBar.setTitle(titleId);
	}
	
	/**
	 * Handles the items of default_options_menu: About shows dialog 0, the others open a screen or
	 * the market link by class name. Returns false for any other item.
	 */
	static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		String name;
		
		switch (item.getItemId())
		{
		case R.id.menu_about:
			activity.showDialog(0);
			return true;
		case R.id.menu_audio62901:
			name = "Audio62901";
			break;
		case R.id.menu_audio62959:
			name = "Audio62959";
			break;
		case R.id.menu_audio62965:
			name = "Audio62965";
			break;
		case R.id.menu_audio62966:
			name = "Audio62966";
			break;
		case R.id.menu_audio62968:
			name = "Audio62968";
			break;
		case R.id.menu_audio62976:
			name = "Audio62976";
			break;
		case R.id.menu_audio62978:
			name = "Audio62978";
			break;
		case R.id.menu_audio62982:
			name = "Audio62982";
			break;
		case R.id.menu_market:
			name = "Market58319";
			break;
		default:
			return false;
		}
		
		ActivityLauncher.startActivityByName(activity, name, item.getTitle().toString());
		return true;
	}
}
