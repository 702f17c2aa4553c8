package au.com.welvetia.smartclaim.util;

import android.animation.Animator;

/**
 * Calls onAnimationDone once when the animation is over, cancelled or not: a cancel is always
 * followed by onAnimationEnd, so only the end is handled.
 */
public abstract class SimpleAnimatorListener implements Animator.AnimatorListener {

	public abstract void onAnimationDone(Animator animation);

	@Override
	public void onAnimationStart(final Animator animation) {}

	@Override
	public void onAnimationEnd(final Animator animation) {
		onAnimationDone(animation);
	}

	@Override
	public void onAnimationCancel(final Animator animation) {}

	@Override
	public void onAnimationRepeat(final Animator animation) {}

}
