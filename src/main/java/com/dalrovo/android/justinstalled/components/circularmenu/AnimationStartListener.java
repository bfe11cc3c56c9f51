package com.dalrovo.android.justinstalled.components.circularmenu;

/**
 * Callback for the start of an animation built by ViewAnimationHelper.
 */
interface AnimationStartListener {
	/**
	 * Called when the animation has started.
	 */
	void onStart();
}
