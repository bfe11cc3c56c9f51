package com.dalrovo.android.justinstalled.components.circularmenu;

/**
 * Callback for the end of an animation built by ViewAnimationHelper.
 */
interface AnimationEndListener {
	/**
	 * Called when the animation is finished.
	 */
	void onEnd();

}
