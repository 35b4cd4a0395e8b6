package com.garvario.samiyusuf2016;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Picks the store of the device and opens market links. A sublink is the Google Play form,
 * e.g. "details?id=<package>".
 */
final class MarketHelper
{
	// Kindle Fire devices come with the Amazon Appstore instead of Google Play.
	static boolean isAmazonMarket()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	// NOOK devices come with the Barnes & Noble store instead of Google Play.
	static boolean isAlternateMarket()
	{
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
	}
	
	// The Amazon Appstore id ("android?p=<package>") of the app a details sublink names; "" for any
	// other sublink.
	static String extractAppId(String sublink)
	{
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
	}
	
	// The market:// link of the sublink when an installed store opens it, else null.
	static String resolveMarketLink(Context context, String sublink)
	{
		String link = "market://" + sublink;
		
		if (new Intent(Intent.ACTION_VIEW, Uri.parse(link)).resolveActivity(context.getPackageManager()) == null)
		{
			return null;
		}
		
		return link;
	}
	
	// Opens the link, else the fallback link, else tells that the market link cannot be opened.
	static void openLink(Context context, String link, String fallbackLink)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackLink)));
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
