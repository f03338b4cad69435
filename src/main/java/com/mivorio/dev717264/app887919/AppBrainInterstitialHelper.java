/*
 * Interstitial provider named "appbrain" that is switched off: it reports disabled, unavailable
 * and not loading, has priority NONE, never asks to be shown, and its release has no work.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase
{

	@Override
	public final String getProviderName()
	{
		return "appbrain";
	}

	@Override
	protected final boolean isEnabled()
	{
		return false;
	}

	@Override
	protected final boolean isAvailable(Activity activity)
	{
		return false;
	}

	@Override
	protected final boolean isLoading()
	{
		return false;
	}

	@Override
	protected final int getPriority()
	{
		return InterstitialPriority.NONE;
	}

	@Override
	protected final boolean shouldShow(Activity activity)
	{
		return false;
	}

	@Override
	protected final void release()
	{
	}
}
