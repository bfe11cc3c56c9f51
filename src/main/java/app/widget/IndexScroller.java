/*
 * Contract for a fast-scroll index: it takes touch events, draws over a canvas, is given its
 * bounds, maps letters and vertical offsets to sections, can be shown, hidden or disabled, and is
 * bound to an adapter and theme attributes.
 */
package app.widget;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Adapter;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;

public interface IndexScroller {

    public boolean onTouchDown(MotionEvent ev);

    public boolean onTouchMove(MotionEvent ev);

    public boolean drawOverlay(Canvas cv);

    public void setBounds(int width, int height, int left, int top);

    public int getSectionPosition(String character);

    public String getSectionForOffset(float y);


    public void hide();

    public void show();

    public boolean isDragging();

    public void setAdapter(Adapter adapter);

    void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes);

    void setScrollEnabled(boolean scrollEnabled);
}
