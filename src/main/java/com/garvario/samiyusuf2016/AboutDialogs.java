/*
 * Builds the about dialog by inflating a layout under the AboutDialog theme, filling whichever
 * text views the layout holds with formatted strings, hiding or showing optional sections, and
 * wrapping the view in an AlertDialog with a single OK button. Each view lookup is null-checked,
 * so a layout that leaves out any of these IDs still gives a dialog with the remaining parts. The
 * version line comes from the private helper, which reads the package manager and falls back to an
 * empty string.
 */
package com.garvario.samiyusuf2016;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs
{
	// Builds the about dialog with the app's version, build, copyright and custom text.
	static AlertDialog createAboutDialog(Context context)
	{
		String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
		// The themed context is used both to inflate the layout and to build the dialog, so the
		// content and the dialog frame share one style.
		ContextThemeWrapper themeContext = new ContextThemeWrapper(context, R.style.AboutDialog);
		View container = View.inflate(themeContext, R.layout.about_dialog, null);
		
		TextView versionView = (TextView)container.findViewById(R.id.app_version);
		if (versionView != null)
		{
			// Html.fromHtml lets the string resource carry markup around the version; an empty
			// version from getAppVersion is still formatted in.
			versionView.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));
		}
		
		TextView developer = (TextView)container.findViewById(R.id.app_developer);
		if (developer != null)
		{
			String developerName = "<b>exampledev</b>";
			developer.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, developerName)));
			developer.setVisibility(View.VISIBLE);
		}
		
		TextView buildVersionView = (TextView)container.findViewById(R.id.build_version);
		if (buildVersionView != null)
		{
			buildVersionView.setText(context.getString(R.string.about_dialog_build_version, "4.6.1/334"));
		}
		
		TextView copyrightView = (TextView)container.findViewById(R.id.copyright);
		if (copyrightView != null)
		{
			copyrightView.setText(context.getString(R.string.about_dialog_copyright, "2016"));
		}
		
		View separator = container.findViewById(R.id.about_separator);
		if (separator != null)
		{
			separator.setVisibility(View.VISIBLE);
		}
		
		// The Andromo portion of the dialog is always hidden.
		View andromo = container.findViewById(R.id.about_andromo);
		if (andromo != null)
		{
			andromo.setVisibility(View.GONE);
		}

		View logo = container.findViewById(R.id.andromo_logo);
		if (logo != null)
		{
			logo.setVisibility(View.GONE);
		}
		
		View banner = container.findViewById(R.id.andromo_banner);
		if (banner != null)
		{
			banner.setVisibility(View.GONE);
		}
		
		TextView customText = (TextView)container.findViewById(R.id.custom_text);
		if (customText != null)
		{
			customText.setText(Html.fromHtml(context.getString(R.string.about_dialog_custom_text)));
			String errorText = context.getString(R.string.failed_to_open_url);
			UrlMovementMethod.getInstance();
			// A TextView needs a movement method for links in its text to respond to touches; this
			// one is created with the failed-to-open-URL message.
			customText.setMovementMethod(UrlMovementMethod.create(errorText));
			customText.setVisibility(View.VISIBLE);
		}
		
		Analytics.getInstance();
		View analytics = container.findViewById(R.id.analytics_notice);
		if (analytics != null)
		{
			analytics.setVisibility(View.GONE);
		}
		
		// A null listener on the positive button means OK only dismisses the dialog.
		return new AlertDialog.Builder(themeContext).setTitle(title).setView(container).setPositiveButton(android.R.string.ok, null).setIcon(R.drawable.ic_launcher_icon).create();
	}
	
	/**
	 * Returns this package's versionName, or an empty string when the package manager throws
	 * NameNotFoundException; the exception is swallowed so the dialog can still be built.
	 */
	private static String getAppVersion(Context context)
	{
		String result = "";
		
		try
		{
			result = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return result;
	}
}
