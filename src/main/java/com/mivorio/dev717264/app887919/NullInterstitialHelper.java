/*
 * Do-nothing interstitial helper: each check returns false, its priority is
 * InterstitialPriority.NONE, and release has no work. Unlike the appbrain helper, it does not
 * override getProviderName.
 */
package com.mivorio.dev717264.app887919;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase
{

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
