package com.dalrovo.android.justinstalled.components.circularmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrovo.android.jinaFS.R;

import java.util.List;

/**
 * Speed-dial menu laid over the screen: a centre view under the finger and the item views around
 * it on a circle. The host feeds it the touch stream: the menu opens on a long press (or through
 * openAt), the item under the finger grows while it is dragged over, and lifting the finger on an
 * item reports it to the PinClickListener; lifting elsewhere dismisses the menu.
 * Item views carry their action id under R.id.key0.
 */
public class CircleMenu extends FrameLayout {

    public interface PinClickListener {
        void onPinClick(View pinView);

        void onPinDismiss();
    }

    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private static final long ANIMATION_DURATION = 150;

    private View centerView;
    private PinClickListener pinClickListener;
    private VisibilityListener visibilityListener;
    private DisplayMetrics displayMetrics;
    private Rect visibleRect;
    private boolean opened = false;
    private float centerX;
    private float centerY;
    private float downX;
    private float downY;
    private View hoveredItem;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable longPressOpen = new Runnable() {
        @Override
        public void run() {
            openAt(downX, downY);
        }
    };

    public CircleMenu(Context context) {
        this(context, null);
    }

    public CircleMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
        setClipChildren(false);
    }

    public void setPinClickListener(PinClickListener listener) {
        this.pinClickListener = listener;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    /**
     * The screen area, in screen coordinates, that the open menu must stay inside.
     */
    public void setVisibleRect(Rect visibleRect) {
        this.visibleRect = visibleRect;
    }

    public boolean isOpened() {
        return opened;
    }

    private int itemSize() {
        return getResources().getDimensionPixelSize(R.dimen.circle_menu_child_size);
    }

    private LayoutParams itemParams() {
        int size = itemSize();
        return new LayoutParams(size, size);
    }

    public void clearItems() {
        removeAllViews();
        centerView = null;
        hoveredItem = null;
    }

    /**
     * The first view is the centre, the others the items; null items are skipped.
     */
    public void addItems(View center, View... items) {
        if (center != null) {
            centerView = center;
            addView(center, itemParams());
        }
        for (View item : items) {
            if (item != null) {
                addView(item, itemParams());
            }
        }
    }

    public void setItems(View center, List items) {
        clearItems();
        addItems(center);
        for (Object item : items) {
            if (item != null) {
                addView((View) item, itemParams());
            }
        }
    }

    /**
     * A round item with the icon tinted in iconColor on a backColor disc.
     */
    public View createItem(Drawable icon, String title, int id, float rotation, int backColor, int iconColor) {
        CircleImageView item = new CircleImageView(getContext());
        item.setFillColor(backColor);
        item.setBorderColor(iconColor);
        item.setBorderWidth(1);
        item.setBorderOverlay(true);
        item.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(iconColor);
        }
        item.setImageDrawable(icon);
        item.setRotation(rotation);
        item.setContentDescription(title);
        item.setTag(title);
        item.setTag(R.id.key0, id);
        item.setElevation(10);
        return item;
    }

    /**
     * A centre view showing the image stored at iconPath.
     */
    public View createCenterItem(String iconPath, float rotation) {
        ImageView center = new ImageView(getContext());
        center.setScaleType(ImageView.ScaleType.CENTER_CROP);
        if (iconPath != null) {
            center.setImageBitmap(BitmapFactory.decodeFile(iconPath));
        }
        center.setRotation(rotation);
        center.setElevation(10);
        return center;
    }

    public View loadIconRes(int resId, float rotation) {
        ImageView center = new ImageView(getContext());
        center.setScaleType(ImageView.ScaleType.CENTER_CROP);
        center.setImageResource(resId);
        center.setRotation(rotation);
        center.setElevation(10);
        return center;
    }

    public void setCenterCircleViewBitmap(Bitmap bitmap) {
        if (centerView instanceof ImageView) {
            ((ImageView) centerView).setImageBitmap(bitmap);
        }
    }

    /**
     * Opens the menu centred on the given screen point, moved inwards when the circle would leave
     * the visible area.
     */
    public void openAt(float rawX, float rawY) {
        handler.removeCallbacks(longPressOpen);
        downX = rawX;
        downY = rawY;
        int size = itemSize();
        float radius = size * 1.5f;
        float reach = radius + size / 2f;
        if (visibleRect != null && !visibleRect.isEmpty()) {
            rawX = Math.max(visibleRect.left + reach, Math.min(visibleRect.right - reach, rawX));
            rawY = Math.max(visibleRect.top + reach, Math.min(visibleRect.bottom - reach, rawY));
        } else if (displayMetrics != null) {
            rawX = Math.max(reach, Math.min(displayMetrics.widthPixels - reach, rawX));
            rawY = Math.max(reach, Math.min(displayMetrics.heightPixels - reach, rawY));
        }
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        centerX = rawX - origin[0];
        centerY = rawY - origin[1];
        opened = true;
        hoveredItem = null;
        setVisibility(View.VISIBLE);
        bringToFront();
        int itemCount = getChildCount() - (centerView != null ? 1 : 0);
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setX(centerX - size / 2f);
            child.setY(centerY - size / 2f);
            child.setScaleX(1f);
            child.setScaleY(1f);
            if (child == centerView) {
                child.setAlpha(1f);
                continue;
            }
            // items start at the top and go round clockwise
            double angle = -Math.PI / 2 + 2 * Math.PI * index / Math.max(1, itemCount);
            index++;
            child.setAlpha(0f);
            child.animate()
                    .x((float) (centerX + radius * Math.cos(angle) - size / 2f))
                    .y((float) (centerY + radius * Math.sin(angle) - size / 2f))
                    .alpha(1f)
                    .setDuration(ANIMATION_DURATION)
                    .start();
        }
    }

    /**
     * Closes the menu: the items fold back into the centre and the menu hides.
     */
    public void close() {
        handler.removeCallbacks(longPressOpen);
        if (!opened) {
            setVisibility(View.GONE);
            return;
        }
        opened = false;
        hoveredItem = null;
        setVisibility(View.GONE);
    }

    @Override
    public void setVisibility(int visibility) {
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (visibility != View.VISIBLE) {
            opened = false;
        }
        if (changed && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility == View.VISIBLE);
        }
    }

    private View itemAt(float rawX, float rawY) {
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        float x = rawX - origin[0];
        float y = rawY - origin[1];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == centerView) continue;
            if (x >= child.getX() && x <= child.getX() + child.getWidth()
                    && y >= child.getY() && y <= child.getY() + child.getHeight()) {
                return child;
            }
        }
        return null;
    }

    private void hover(View item) {
        if (item == hoveredItem) return;
        if (hoveredItem != null) {
            hoveredItem.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).start();
        }
        hoveredItem = item;
        if (item != null) {
            item.animate().scaleX(1.3f).scaleY(1.3f).setDuration(ANIMATION_DURATION).start();
        }
    }

    /**
     * Takes the host's touch stream, in screen coordinates. While closed only a long press is
     * watched for, and the events are left to the host (false); once open every event is used.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!opened) {
                    downX = rawX;
                    downY = rawY;
                    handler.postDelayed(longPressOpen, ViewConfiguration.getLongPressTimeout());
                    return false;
                }
                hover(itemAt(rawX, rawY));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!opened) {
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    if (Math.abs(rawX - downX) > slop || Math.abs(rawY - downY) > slop) {
                        handler.removeCallbacks(longPressOpen);
                    }
                    return false;
                }
                hover(itemAt(rawX, rawY));
                return true;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(longPressOpen);
                if (!opened) {
                    return false;
                }
                View item = itemAt(rawX, rawY);
                hover(null);
                if (item != null) {
                    if (pinClickListener != null) pinClickListener.onPinClick(item);
                    close();
                } else if (Math.hypot(rawX - downX, rawY - downY) > itemSize() / 2f) {
                    // lifted away from the items: the menu is dismissed
                    close();
                    if (pinClickListener != null) pinClickListener.onPinDismiss();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPressOpen);
                if (opened) {
                    hover(null);
                    close();
                    if (pinClickListener != null) pinClickListener.onPinDismiss();
                    return true;
                }
                return false;
        }
        return opened;
    }
}
