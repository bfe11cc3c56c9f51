package taptarget;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;

import prompts.TapTargetPrompt;

/**
 * A hint on one view, built in the target-view style (outer and target circle colours) and shown
 * as a TapTargetPrompt by a TapTargetSequence.
 */
public class TapTarget {

    final TapTargetPrompt prompt;

    private TapTarget(TapTargetPrompt prompt) {
        this.prompt = prompt;
    }

    public static class Builder {

        private final TapTargetPrompt.Builder builder;

        public Builder(Activity activity) {
            builder = new TapTargetPrompt.Builder(activity);
        }

        public Builder targetView(View view) {
            builder.setTargetView(view);
            return this;
        }

        public Builder title(int stringRes) {
            builder.setTitle(stringRes);
            return this;
        }

        public Builder description(int stringRes) {
            builder.setDescription(stringRes);
            return this;
        }

        public Builder titleTypeface(Typeface typeface) {
            builder.setTitleTypeface(typeface);
            return this;
        }

        public Builder descriptionTypeface(Typeface typeface, int style) {
            builder.setDescriptionTypeface(typeface, style);
            return this;
        }

        public Builder titleTextColor(int color) {
            builder.setTitleTextColor(color);
            return this;
        }

        public Builder descriptionTextColor(int color) {
            builder.setDescriptionTextColor(color);
            return this;
        }

        public Builder targetCircleColor(int color) {
            builder.setFocalColor(color);
            return this;
        }

        public Builder outerCircleColor(int color) {
            builder.setBackgroundColor(color);
            return this;
        }

        public Builder icon(int drawableRes) {
            builder.setIcon(drawableRes);
            return this;
        }

        public Builder iconTint(int color) {
            builder.setIconColor(color);
            return this;
        }

        /**
         * A cancelable target also closes on a tap outside the circle.
         */
        public Builder cancelable(boolean cancelable) {
            builder.setAutoDismiss(cancelable);
            return this;
        }

        /**
         * With tint set the target view is drawn inside the focal circle, over the circle colour.
         */
        public Builder tintTarget(boolean tint) {
            builder.setDrawTarget(tint);
            return this;
        }

        public TapTarget build() {
            builder.setAutoFinish(true);
            return new TapTarget(builder.create());
        }
    }
}
