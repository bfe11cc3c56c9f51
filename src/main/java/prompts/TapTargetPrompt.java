package prompts;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A one-screen hint drawn over the activity: a coloured backdrop, a focal circle around the target
 * (a view or a screen position) with an optional icon in it, and a title and description. A tap
 * closes it and runs the listener given to show().
 */
public class TapTargetPrompt {

    protected final Activity activity;
    protected View targetView;
    protected float targetX = -1;
    protected float targetY = -1;
    protected float focalRadius;
    protected int backgroundColor = Color.argb(244, 63, 81, 181);
    protected int focalColor = Color.WHITE;
    protected int iconColor = 0;
    protected boolean tintIcon = false;
    protected int iconRes = 0;
    protected CharSequence title;
    protected CharSequence description;
    protected int titleTextColor = Color.WHITE;
    protected int descriptionTextColor = Color.WHITE;
    protected Typeface titleTypeface = Typeface.DEFAULT_BOLD;
    protected Typeface descriptionTypeface = Typeface.DEFAULT;
    protected int textGravity = Gravity.START;
    protected boolean autoDismiss = true;
    protected boolean autoFinish = true;
    protected boolean drawTarget = false;

    private PromptView promptView;

    protected TapTargetPrompt(Activity activity) {
        this.activity = activity;
        this.focalRadius = 44 * activity.getResources().getDisplayMetrics().density;
    }

    public boolean isShowing() {
        return promptView != null && promptView.getParent() != null;
    }

    /**
     * Adds the prompt over the activity's content. onDone runs once the prompt is closed.
     */
    public void show(final Runnable onDone) {
        if (activity.isFinishing()) {
            if (onDone != null) onDone.run();
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        promptView = new PromptView(activity, onDone);
        decor.addView(promptView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void show() {
        show(null);
    }

    public void dismiss() {
        if (promptView != null) {
            promptView.close();
        }
    }

    private class PromptView extends View {

        private final Runnable onDone;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        private boolean closed = false;

        PromptView(Context context, Runnable onDone) {
            super(context);
            this.onDone = onDone;
            setClickable(true);
        }

        private float[] focalCenter() {
            if (targetView != null && targetView.isShown()) {
                int[] target = new int[2];
                int[] self = new int[2];
                targetView.getLocationOnScreen(target);
                getLocationOnScreen(self);
                return new float[]{target[0] - self[0] + targetView.getWidth() / 2f, target[1] - self[1] + targetView.getHeight() / 2f};
            }
            if (targetX >= 0 && targetY >= 0) {
                return new float[]{targetX, targetY};
            }
            return new float[]{getWidth() / 2f, getHeight() / 2f};
        }

        private float radius() {
            if (targetView != null && targetView.isShown()) {
                return Math.max(focalRadius, Math.max(targetView.getWidth(), targetView.getHeight()) / 2f + focalRadius / 4f);
            }
            return focalRadius;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float[] center = focalCenter();
            float radius = radius();
            canvas.drawColor(backgroundColor);
            paint.setColor(focalColor);
            canvas.drawCircle(center[0], center[1], radius, paint);
            if (drawTarget && targetView != null && targetView.isShown()) {
                canvas.save();
                canvas.translate(center[0] - targetView.getWidth() / 2f, center[1] - targetView.getHeight() / 2f);
                targetView.draw(canvas);
                canvas.restore();
            }
            if (iconRes != 0) {
                Drawable icon = getResources().getDrawable(iconRes, activity.getTheme()).mutate();
                if (tintIcon) icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                int half = (int) (radius / 2);
                icon.setBounds((int) center[0] - half, (int) center[1] - half, (int) center[0] + half, (int) center[1] + half);
                icon.draw(canvas);
            }
            float density = getResources().getDisplayMetrics().density;
            int margin = (int) (24 * density);
            int width = Math.max(1, getWidth() - 2 * margin);
            Layout.Alignment alignment = (textGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ?
                    Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL;
            StaticLayout titleLayout = makeLayout(title, 20 * density, titleTextColor, titleTypeface, width, alignment);
            StaticLayout descriptionLayout = makeLayout(description, 16 * density, descriptionTextColor, descriptionTypeface, width, alignment);
            int textHeight = (titleLayout != null ? titleLayout.getHeight() : 0) + (descriptionLayout != null ? descriptionLayout.getHeight() + margin / 3 : 0);
            // The text goes below the focal circle when the target sits in the upper half, above it otherwise.
            float top = center[1] < getHeight() / 2f ? center[1] + radius + margin : center[1] - radius - margin - textHeight;
            canvas.save();
            canvas.translate(margin, Math.max(margin, top));
            if (titleLayout != null) {
                titleLayout.draw(canvas);
                canvas.translate(0, titleLayout.getHeight() + margin / 3f);
            }
            if (descriptionLayout != null) {
                descriptionLayout.draw(canvas);
            }
            canvas.restore();
        }

        private StaticLayout makeLayout(CharSequence text, float size, int color, Typeface typeface, int width, Layout.Alignment alignment) {
            if (text == null || text.length() == 0) return null;
            TextPaint tp = new TextPaint(textPaint);
            tp.setTextSize(size);
            tp.setColor(color);
            tp.setTypeface(typeface);
            return StaticLayout.Builder.obtain(text, 0, text.length(), tp, width).setAlignment(alignment).build();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                float[] center = focalCenter();
                float dx = event.getX() - center[0];
                float dy = event.getY() - center[1];
                boolean onTarget = dx * dx + dy * dy <= radius() * radius();
                if ((onTarget && autoFinish) || (!onTarget && autoDismiss)) {
                    close();
                }
            }
            return true;
        }

        void close() {
            if (closed) return;
            closed = true;
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            if (onDone != null) onDone.run();
        }
    }

    public static class Builder {

        private final TapTargetPrompt prompt;

        public Builder(Activity activity) {
            prompt = new TapTargetPrompt(activity);
        }

        public Builder setTargetPosition(float x, float y) {
            prompt.targetX = x;
            prompt.targetY = y;
            return this;
        }

        public Builder setTargetView(View view) {
            prompt.targetView = view;
            return this;
        }

        public Builder setFocalRadius(float radius) {
            prompt.focalRadius = radius;
            return this;
        }

        public Builder setFocalColor(int color) {
            prompt.focalColor = color;
            return this;
        }

        public Builder setBackgroundColor(int color) {
            prompt.backgroundColor = color;
            return this;
        }

        public Builder setIcon(int drawableRes) {
            prompt.iconRes = drawableRes;
            return this;
        }

        public Builder setIconColor(int color) {
            prompt.iconColor = color;
            prompt.tintIcon = true;
            return this;
        }

        public Builder setTitle(int stringRes) {
            prompt.title = prompt.activity.getString(stringRes);
            return this;
        }

        public Builder setTitle(CharSequence text) {
            prompt.title = text;
            return this;
        }

        public Builder setDescription(int stringRes) {
            prompt.description = prompt.activity.getString(stringRes);
            return this;
        }

        public Builder setDescription(CharSequence text) {
            prompt.description = text;
            return this;
        }

        public Builder setTitleTextColor(int color) {
            prompt.titleTextColor = color;
            return this;
        }

        public Builder setDescriptionTextColor(int color) {
            prompt.descriptionTextColor = color;
            return this;
        }

        public Builder setTitleTypeface(Typeface typeface) {
            prompt.titleTypeface = typeface;
            return this;
        }

        public Builder setDescriptionTypeface(Typeface typeface, int style) {
            prompt.descriptionTypeface = Typeface.create(typeface, style);
            return this;
        }

        public Builder setTextGravity(int gravity) {
            prompt.textGravity = gravity;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            prompt.autoDismiss = autoDismiss;
            return this;
        }

        public Builder setDrawTarget(boolean drawTarget) {
            prompt.drawTarget = drawTarget;
            return this;
        }

        public Builder setAutoFinish(boolean autoFinish) {
            prompt.autoFinish = autoFinish;
            return this;
        }

        public TapTargetPrompt create() {
            return prompt;
        }
    }
}
