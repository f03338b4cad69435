/*
 * Holds a view and an animation and, when run, starts the animation on that view, unless the view
 * has been collected or its visibility is GONE.
 */
package com.mivorio.dev717264.app887919;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
	/**
	 * The view is held weakly so a pending starter does not keep it alive; run does nothing once
	 * the view is collected.
	 */
	private final WeakReference<View> viewRef;
	private final Animation animation;

	public AnimationStarter(View _view, Animation _animation)
	{
		viewRef = new WeakReference<View>(_view);
		animation = _animation;
	}

	@Override
	public final void run()
	{
		View view = viewRef.get();
        Animation anim = animation;
        if(view != null && anim != null)
        {
            // Views that are gone are not animated
            if (view.getVisibility() == View.GONE)
            {
                return;
            }
            view.startAnimation(anim);
        }
	}
}
