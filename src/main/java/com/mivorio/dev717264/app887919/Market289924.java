package com.mivorio.dev717264.app887919;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market289924 {
	public void runIntent(Context oCurrentCtx) 
	{
		Context app = oCurrentCtx.getApplicationContext();
		Resources oResources = app.getResources();				
		String link=oResources.getString(R.string.Market289924_sublink);

		if (MarketLinkHelper.isAmazonDevice()) {
			String appid = MarketLinkHelper.extractAppId(link);
			// An empty app id shows a short toast and opens nothing.
			if (appid.length() > 0)
			{
				String nativePrefix = "amzn://apps/";
				String webPrefix = "http://www.amazon.com/gp/mas/dl/";
				MarketLinkHelper.openLink(oCurrentCtx,nativePrefix + appid, webPrefix + appid);
			}
			else
			{
				Toast.makeText(oCurrentCtx, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (MarketLinkHelper.hasAlternateStore()) {
			String altLink = MarketLinkHelper.resolveAlternateLink(oCurrentCtx,link);
			// A null or empty resolved link opens nothing and shows no toast.
			if (altLink != null && !altLink.equals(""))
			{
				MarketLinkHelper.openLink(oCurrentCtx, altLink, altLink);
			}
		}  else {
		String nativePrefix = "market://";
		String webPrefix = "http://play.google.com/store/";
		if (link.startsWith("details?") || link.startsWith("developer?"))
		{
			webPrefix = "http://play.google.com/store/apps/";
		}
		else if (link.startsWith("dev?"))
		{
			// Links starting "dev?" get an https prefix; other links keep the bare store prefix.
			webPrefix = "https://play.google.com/store/apps/";
		}

		MarketLinkHelper.openLink(oCurrentCtx, nativePrefix + link, webPrefix + link );
		}
	}
}
