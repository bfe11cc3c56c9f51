// Stand-in for rubensousa's FloatingToolbar library (not served): a toolbar that shows a menu's items and reports clicks, with the members this app calls.
package com.github.rubensousa.floatingtoolbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar with one button per visible item of its menu. show() grows it out of the attached view
 * (or its own centre) and hide() shrinks it away; morph listeners hear the start and end of both.
 */
public class FloatingToolbar extends FrameLayout {

    private static final int MORPH_DURATION = 200;

    private final LinearLayout itemsLayout;
    private final List<MorphListener> morphListeners = new ArrayList<>();
    private ItemClickListener clickListener;
    private View fab;
    private Object payLoad;
    private boolean showing = false;

    public FloatingToolbar(Context context) {
        this(context, null);
    }

    public FloatingToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemsLayout = new LinearLayout(context);
        itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemsLayout.setGravity(Gravity.CENTER);
        addView(itemsLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Hidden until show() is called.
        setVisibility(View.INVISIBLE);
    }

    public void setMenu(Menu menu) {
        itemsLayout.removeAllViews();
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            View button = createItemView(item);
            button.setEnabled(item.isEnabled());
            button.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onItemClick(item);
                }
            });
            button.setOnLongClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onItemLongClick(item);
                }
                return true;
            });
            itemsLayout.addView(button, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * An item with an icon becomes an icon button described by its title, one without a text
     * button.
     */
    private View createItemView(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            ImageButton imageButton = new ImageButton(getContext());
            imageButton.setImageDrawable(icon);
            imageButton.setBackground(null);
            imageButton.setContentDescription(item.getTitle());
            return imageButton;
        }
        TextView textButton = new TextView(getContext());
        textButton.setText(item.getTitle());
        textButton.setGravity(Gravity.CENTER);
        return textButton;
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void addMorphListener(MorphListener listener) {
        if (!morphListeners.contains(listener)) {
            morphListeners.add(listener);
        }
    }

    /**
     * The view the toolbar grows out of on show() and shrinks back into on hide().
     */
    public void attachFab(View fab) {
        this.fab = fab;
    }

    /**
     * The object the shown menu refers to; kept until the next call.
     */
    public void setPayLoad(Object payLoad) {
        this.payLoad = payLoad;
    }

    public Object getPayLoad() {
        return payLoad;
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (showing) {
            return;
        }
        showing = true;
        for (MorphListener listener : new ArrayList<>(morphListeners)) {
            listener.onMorphStart();
        }
        animate().cancel();
        setVisibility(View.VISIBLE);
        Runnable morphEnd = () -> {
            for (MorphListener listener : new ArrayList<>(morphListeners)) {
                listener.onMorphEnd();
            }
        };
        if (!isAttachedToWindow()) {
            morphEnd.run();
            return;
        }
        setPivotFromFab();
        setScaleX(0f);
        setScaleY(0f);
        animate().scaleX(1f).scaleY(1f).setDuration(MORPH_DURATION).withEndAction(morphEnd);
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        for (MorphListener listener : new ArrayList<>(morphListeners)) {
            listener.onUnmorphStart();
        }
        animate().cancel();
        Runnable unmorphEnd = () -> {
            setVisibility(View.INVISIBLE);
            setScaleX(1f);
            setScaleY(1f);
            for (MorphListener listener : new ArrayList<>(morphListeners)) {
                listener.onUnmorphEnd();
            }
        };
        if (!isAttachedToWindow()) {
            unmorphEnd.run();
            return;
        }
        setPivotFromFab();
        animate().scaleX(0f).scaleY(0f).setDuration(MORPH_DURATION).withEndAction(unmorphEnd);
    }

    /**
     * Puts the scaling pivot at the centre of the attached view, as seen from this toolbar.
     */
    private void setPivotFromFab() {
        if (fab == null || !fab.isAttachedToWindow()) {
            setPivotX(getWidth() / 2f);
            setPivotY(getHeight() / 2f);
            return;
        }
        int[] fabLocation = new int[2];
        int[] ownLocation = new int[2];
        fab.getLocationInWindow(fabLocation);
        getLocationInWindow(ownLocation);
        setPivotX(fabLocation[0] - ownLocation[0] + fab.getWidth() / 2f);
        setPivotY(fabLocation[1] - ownLocation[1] + fab.getHeight() / 2f);
    }

    /**
     * Told about clicks and long clicks on the toolbar's items.
     */
    public interface ItemClickListener {
        void onItemClick(MenuItem item);

        void onItemLongClick(MenuItem item);
    }

    /**
     * Told when the toolbar starts and ends growing (morph) and shrinking (unmorph).
     */
    public interface MorphListener {
        void onMorphStart();

        void onMorphEnd();

        void onUnmorphStart();

        void onUnmorphEnd();
    }
}
