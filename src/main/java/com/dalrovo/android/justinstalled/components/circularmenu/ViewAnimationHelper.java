/*
 * Wraps a single view with chainable setters that change its scale or translation at once, and
 * through animate() gives a builder that queues animated changes on the view's
 * ViewPropertyAnimatorCompat. The builder stores start and end listeners only as weak references.
 * The ListenerForwarder, registered when the builder is made, looks them up when the animation
 * starts or ends and calls whichever is still reachable. Callers must therefore keep their own
 * reference to a listener until it fires.
 */
package com.dalrovo.android.justinstalled.components.circularmenu;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import java.lang.ref.WeakReference;

public class ViewAnimationHelper
{

	/**
	 * A null view is allowed for the immediate setters, which then do nothing.
	 */
	View view;

	public ViewAnimationHelper(View view) {
		this.view = view;
	}

	public static ViewAnimationHelper of(View view) {
		return new ViewAnimationHelper(view);
	}

	public AnimationBuilder animate() {
		return new AnimationBuilder(this);
	}

	public ViewAnimationHelper setScale(float scale) {
		if (view != null) {
			ViewCompat.setScaleX(view, scale);
			ViewCompat.setScaleY(view, scale);
		}
		return this;
	}

	public ViewAnimationHelper setScaleX(float scaleX) {
		if (view != null) ViewCompat.setScaleX(view, scaleX);
		return this;
	}

	public ViewAnimationHelper setScaleY(float scaleY) {
		if (view != null) ViewCompat.setScaleY(view, scaleY);
		return this;
	}

	public ViewAnimationHelper setTranslation(float x, float y) {
		if (view != null) {
			ViewCompat.setTranslationX(view, x);
			ViewCompat.setTranslationY(view, y);
		}
		return this;
	}

	public ViewAnimationHelper setTranslationX(float translationX) {
		if (view != null) ViewCompat.setTranslationX(view, translationX);
		return this;
	}

	/**
	 * Builds animations.
	 */
	public static class AnimationBuilder {

		final ViewAnimationHelper owner;
		final ViewPropertyAnimatorCompat animator;
		/**
		 * Weak, so a listener held only here may be collected before the animation runs and is
		 * then silently skipped.
		 */
		WeakReference startCallback;
		WeakReference endCallback;

		AnimationBuilder(ViewAnimationHelper owner) {
			this.animator = ViewCompat.animate(owner.view);
			this.owner = owner;
			// Registered once per builder, so the forwarder sees whichever listeners are set later
			// in the chain.
			this.animator.setListener(new ListenerForwarder(this));
		}

		public AnimationBuilder setTranslationX(float translationX) {
			this.animator.translationX(translationX);
			return this;
		}

		public AnimationBuilder setTranslation(float x, float y) {
			// Jumps translationX to x at once, then animates translationX to y.
			owner.setTranslationX(x);
			return setTranslationX(y);
		}

		public AnimationBuilder setDuration(long duration) {
			this.animator.setDuration(duration);
			return this;
		}

		public AnimationBuilder setEndListener(final AnimationEndListener endListener) {
			this.endCallback = new WeakReference(endListener);
			return this;
		}

		public AnimationBuilder setInterpolator(Interpolator interpolator) {
			this.animator.setInterpolator(interpolator);
			return this;
		}

		public AnimationBuilder setScaleWithLabel(float scale, float labelScale) {
			// Sets scaleX to scale at once, then passes labelScale to setScaleYOnly.
			owner.setScaleX(scale);
			return setScaleYOnly(labelScale);
		}

		public AnimationBuilder setScaleYOnly(float labelScale) {
			this.animator.scaleX(labelScale);
			return this;
		}

		public AnimationBuilder setScaleXY(float scaleXY, float y) {
			// Sets both axes to scaleXY at once, then animates both to y, giving a from-to scale.
			owner.setScale(scaleXY);
			return setUniformScale(y);
		}

		public AnimationBuilder setUniformScale(float y) {
			this.animator.scaleX(y);
			this.animator.scaleY(y);
			return this;
		}

		public AnimationBuilder setTranslationXY(float xy, float y) {
			owner.setScaleY(xy);
			return setTranslationY(y);
		}

		public AnimationBuilder setTranslationY(float y) {
			this.animator.scaleY(y);
			return this;
		}

		public AnimationBuilder setStartListener(final AnimationStartListener startListener) {
			this.startCallback = new WeakReference(startListener);
			return this;
		}
	}

	static class ListenerForwarder implements ViewPropertyAnimatorListener {
		/**
		 * Reference to the builder; the builder field below keeps it alive while the animation is pending.
		 */
		WeakReference owner;
		private final AnimationBuilder builder;

		public ListenerForwarder(AnimationBuilder owner) {
			this.owner = new WeakReference(owner);
			this.builder = owner;
		}

		/**
		 * Cancellation calls neither listener here.
		 */
		@Override
		public void onAnimationCancel(View view) {}

		@Override
		public void onAnimationEnd(View view) {
			// Three checks in turn: the builder is still reachable, an end listener was set, and
			// that listener has not been collected.
			AnimationBuilder builder = (AnimationBuilder) this.owner.get();
			if (builder != null && builder.endCallback != null) {
				AnimationEndListener animationEndListener;
				if ((animationEndListener = (AnimationEndListener) builder.endCallback.get()) != null) {
					animationEndListener.onEnd();
				}
			}
		}

		@Override
		public void onAnimationStart(View view) {
			// Same lookup as onAnimationEnd, for the start listener.
			AnimationBuilder builder = (AnimationBuilder) this.owner.get();
			if (builder != null && builder.startCallback != null) {
				AnimationStartListener animationStartListener;
				if ((animationStartListener = (AnimationStartListener) builder.startCallback.get()) != null) {
					animationStartListener.onStart();
				}
			}
		}
	}

}
