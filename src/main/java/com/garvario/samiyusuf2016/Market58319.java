package com.garvario.samiyusuf2016;

import android.content.Context;
import android.widget.Toast;

public class Market58319 {

	public void runIntent(final Context context) {
		final String SUBLINK = context.getApplicationContext()
				.getResources().getString(R.string.Market58319_sublink);
		if (MarketHelper.isAmazonMarket()) {
			final String appId = MarketHelper.extractAppId(SUBLINK);
			// An empty app id leaves nothing to build the Amazon links from, so a toast replaces
			// the link.
			if (appId.length() > 0) {
				MarketHelper.openLink(context, "amzn://apps/" + appId,
						"http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link,
						Toast.LENGTH_SHORT).show();
			}
		} else if (MarketHelper.isAlternateMarket()) {
			final String marketLink = MarketHelper.resolveMarketLink(context, SUBLINK);
			// A null or empty resolved link opens nothing and shows no message.
			if (marketLink != null && !marketLink.equals("")) {
				MarketHelper.openLink(context, marketLink, marketLink);
			}
		} else {
			// Web fallback: details and developer pages live under the "apps/" path
			MarketHelper.openLink(context, "market://" + SUBLINK,
					(SUBLINK.startsWith("details?")
							|| SUBLINK.startsWith("developer?")) ? ("http://play.google.com/store/" + "apps/" + SUBLINK)
							: ("http://play.google.com/store/" + SUBLINK));
		}
	}
}
