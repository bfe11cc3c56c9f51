/*
 * Draws a horizontal letter bar over a list or grid. Touching or dragging along the bar picks a
 * section from the x position, scrolls the AbsListView to that section's first position, and lets
 * drawOverlay draw a large preview of the letter in the middle. Holding on one letter for
 * PINNING_DELAY ms runs pinRunnable, which pins that letter in the adapter's indexer and collects
 * the second letters of the names in that section. The bar then greys out letters that were not
 * collected, and the preview shows two letters. init must run before onDraw draws anything, and
 * drawingRect is only set in onDraw, so the touch mapping depends on a finished draw.
 */
package com.dalrovo.android.justinstalled.components;

import app.adapters.IndexerProvider;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import app.widget.IndexScroller;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.dalrovo.android.justinstalled.views.IndexableListView;

import java.util.Arrays;
import java.util.HashSet;

import logging.LogTags;

public class HorizontalIndexScroller extends View implements IndexScroller {
    private float indexWidth;
    private float indexHeight;
    /**
     * The letters start startInset + endInset from the left, and the section band ends the same
     * distance from the right; init sets these to 0 dp and 12 dp.
     */
    private float startInset;
    private float endInset;
    private float density;
    private float scaledDensity;
    /**
     * An opacity factor from 0 to 1 that scales the alpha of both the background and the letters
     * in onDraw.
     */
    private float fadeProgress;
    private float previewPadding;

    /**
     * The size used to centre the preview square, set through setBounds.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Recreated on every onDraw and null until the first draw; touch tests and the x-to-section
     * mapping all read it.
     */
    private Rect drawingRect;

    private boolean initialized = false;
    private boolean keepVisible = true;
    /**
     * Holds one of the four STATE_ constants below.
     */
    private int state = STATE_HIDDEN;

    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;

    private static final int PINNING_DELAY = 1000;

    /**
     * Stored in selectedIndex on finger up; drawOverlay draws a preview only while selectedIndex
     * is 0 or more.
     */
    private static final int NOT_SCROLLING = -1;
    private int selectedIndex = -1;

    /**
     * Set only when a down event lands inside drawingRect, and move events are handled only while
     * it is set.
     */
    private MotionEvent touchDownEvent;
    private boolean touching = false;

    private AbsListView listView = null;
    private SectionIndexer sectionIndexer = null;
    private String[] sections = null;
    private boolean delayDisabled = false;

    /**
     * Holds the upper-cased second letters, or "1", of the names in the pinned section; onDraw and
     * getPreviewText test section strings against it, and finger up clears it.
     */
    HashSet pinnedLetters = new HashSet();
    final Handler handler = new Handler();
    /**
     * Runs only for an IndexerProvider adapter with a selected section. The pinned letter is the
     * character of the literal at selectedIndex: index 0 gives "1", and index 3 gives "C". The
     * indexer is then read as a CursorAdapter so its cursor can be walked.
     */
    final Runnable pinRunnable = new Runnable() {
        @Override
        public void run() {
            if (sectionIndexer instanceof IndexerProvider
                    && selectedIndex >= 0) {
                Log.d(LogTags.TAG, String.format("IndexScroller.run: pinned %s %d",
                        String.valueOf("1ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(selectedIndex)),
                        selectedIndex));
                ((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter =
                        String.valueOf("1ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(selectedIndex));
                Cursor cursor = ((CursorAdapter) sectionIndexer).getCursor();
                // The cursor position is saved here and restored at the end, so the walk leaves
                // the adapter's cursor where it was.
                int originalPosition = cursor.getPosition();
                // Collect the second letters of the names in the pinned section, forwards then backwards
                cursor.moveToPosition(sectionIndexer.getPositionForSection(selectedIndex));
                // Walks forward from the section's first row and stops at the first name whose
                // upper-cased first character is not the pinned letter, or at the end; each name
                // must have at least two characters for substring(1, 2).
                while (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                    String name = InstalledAppInfo.getAppNameNormalized(cursor);
                    if (name.toUpperCase().charAt(0) != ((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter.charAt(0))
                        break;
                    pinnedLetters.add(name.substring(1, 2).toUpperCase());
                    if (!cursor.moveToNext())
                        break;
                }
                // Walks backward from the same start row. Here a second character from space to
                // '@' (digits and punctuation) is recorded as "1", so "C3po" adds "1".
                cursor.moveToPosition(sectionIndexer.getPositionForSection(selectedIndex));
                while (!cursor.isBeforeFirst() && !cursor.isAfterLast()) {
                    String name = InstalledAppInfo.getAppNameNormalized(cursor);
                    if (name.toUpperCase().charAt(0) != ((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter.charAt(0))
                        break;
                    if (name.charAt(1) >= ' ' && name.charAt(1) <= '@')
                        pinnedLetters.add("1");
                    else
                        pinnedLetters.add(name.substring(1, 2).toUpperCase());
                    if (!cursor.moveToPrevious())
                        break;
                }
                cursor.moveToPosition(originalPosition);
            }
        }
    };

    /**
     * Rebuilt on each drawOverlay call that draws a preview.
     */
    protected RectF previewRect;

    private ThemeUtils.ThemeAttributes themeAttributes;

    /**
     * Used for animating the fading of the index.
     *
     */
    private Handler fadeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (state) {
                case STATE_SHOWING:
                    // Fade in effect
                    fadeProgress += (1 - fadeProgress) * 0.2;
                    if (fadeProgress > 0.9) {
                        fadeProgress = 1;
                        setState(STATE_SHOWN);
                    }

                    // The host list is invalidated here, not this view.
                    listView.invalidate();
                    scheduleFade(10);
                    break;

                case STATE_HIDING:
                    // HIDING only redraws once and schedules no further message.
                    listView.invalidate();
                    break;
            }
        }
    };

    /**
     * This constructor does not call init, so onDraw draws nothing until init is called.
     */
    public HorizontalIndexScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalIndexScroller(Context context, AbsListView listView, boolean keepVisible, ThemeUtils.ThemeAttributes themeAttributes) {
        super(context);

        init(context, listView, keepVisible, themeAttributes);
    }

    @Override
    public void setThemeAttributes(ThemeUtils.ThemeAttributes themeAttributes) {
        this.themeAttributes = themeAttributes;
    }

    /**
     * The sections are taken from the list's current adapter, so the adapter must be set on the
     * list first. The bounds come from the list's measured size, which is 0 if the list has not
     * been measured yet.
     */
    public void init(Context context, AbsListView listView, boolean keepVisible, ThemeUtils.ThemeAttributes themeAttributes) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        this.keepVisible = keepVisible;
        this.themeAttributes = themeAttributes;

        setAdapter(listView.getAdapter());

        // Sizes are given in dp and converted with density; at density 2, endInset is 24 px.
        indexWidth = 24 * density;
        indexHeight = 48 * density;
        startInset = 0 * density;
        endInset = 12 * density;
        previewPadding = 6 * density;

        setBounds(listView.getMeasuredWidth(), listView.getMeasuredHeight(), 0, 0);

        this.initialized = true;
    }

    /**
     * Values outside 0 to 3 are ignored. HIDDEN cancels fade messages and clears the host's flag.
     * SHOWING restarts the fade from 0 and sets the flag. SHOWN only cancels pending fade
     * messages. HIDING only stores the state.
     */
    private void setState(int newState) {
        if (newState < STATE_HIDDEN || newState > STATE_HIDING) return;
        state = newState;
        switch (state) {
            case STATE_HIDDEN:
                // Clear any pending fade timers
                fadeHandler.removeMessages(0);
                if (listView instanceof IndexableListView)
                    ((IndexableListView)listView).ignoreLetterbarFlag = false;
                if (listView instanceof IndexableGridView)
                    ((IndexableGridView)listView).flag = false;
                break;

            case STATE_SHOWING:
                fadeProgress = 0.0f;
                scheduleFade(0);
                if (listView instanceof IndexableListView)
                    ((IndexableListView)listView).ignoreLetterbarFlag = true;
                if (listView instanceof IndexableGridView)
                    ((IndexableGridView)listView).flag = true;
                break;

            case STATE_SHOWN:
                // Clear any pending fade timers
                fadeHandler.removeMessages(0);
                break;
        }
    }

    /**
     * Removing pending messages first keeps at most one fade message, what 0, in the queue.
     */
    private void scheduleFade(long delay) {
        fadeHandler.removeMessages(0);
        fadeHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Only a hidden bar starts to fade in; the other states are left as they are.
     */
    @Override
    public void show() {
        if (state == STATE_HIDDEN)
            setState(STATE_SHOWING);
        else if (state == STATE_HIDING)
            setState(STATE_HIDING);
    }

    @Override
    public void hide() {

    }

    /**
     * Tests the point against the rectangle from the last draw, and returns false before the first
     * draw.
     */
    @Override
    public boolean onTouchMove(MotionEvent me) {
        return drawingRect != null && drawingRect.contains(Math.round(me.getX()),Math.round(me.getY()));
    }

    /**
     * An adapter that is not a SectionIndexer leaves the previous indexer and sections in place. A
     * section array that is not already String[] is copied into one, and a null array keeps the
     * old sections.
     */
    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            this.sectionIndexer = (SectionIndexer) adapter;
            Object[] sectionsObjects = sectionIndexer.getSections();
            if (sectionsObjects instanceof String[])
                this.sections = (String[])sectionsObjects;
            else if (sectionsObjects != null)
                this.sections = Arrays.copyOf(sectionsObjects,sectionsObjects.length,String[].class);
        }
    }

    @Override
    public void setBounds(int width, int height, int oldw, int oldh) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void setScrollEnabled(boolean delayDisabled) {
        this.delayDisabled = delayDisabled;
    }

    @Override
    public String getSectionForOffset(float y) {
        if (sections == null || sections.length == 0) return null;
        if (y < drawingRect.left + startInset + endInset) return null; /*first*/
        if (y >= drawingRect.width() - startInset - endInset) return null; /*last*/
        int _index = getSectionIndexAt(y);
        return sections[_index];
    }

    @Override
    public boolean isDragging() {
        return touching;
    }

    @Override
    public boolean onTouchDown(MotionEvent me) { return false; }

    @Override
    public boolean drawOverlay(Canvas c) {
        Paint previewPaint;
        boolean previewDrawn = false;

        invalidate();
        if (selectedIndex >= 0) {
            // Draw the preview
            previewDrawn = true;

            // Paint
            previewPaint = new Paint();
            previewPaint.setColor(themeAttributes.defaultToolbarBackground);
            // 0xc6 is 198, the same alpha that onDraw's background reaches at full fadeProgress.
            previewPaint.setAlpha(0xc6);
            previewPaint.setAntiAlias(true);
            previewPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint previewTextPaint = new Paint();
            previewTextPaint.setColor(Color.WHITE);
            previewTextPaint.setAntiAlias(true);
            previewTextPaint.setTextSize(50 * scaledDensity);

            // The text can have two characters while a letter is pinned.
            float previewTextWidth = previewTextPaint.measureText(getPreviewText(sections[selectedIndex]));
            float previewSize = 2 * previewPadding + previewTextPaint.descent() - previewTextPaint.ascent();

            // Setup Preview
            previewRect = new RectF(
                    (viewWidth - previewSize) / 2,
                    (viewHeight - previewSize) / 2,
                    (viewWidth - previewSize) / 2 + previewSize,
                    (viewHeight - previewSize) / 2 + previewSize);

            // Draw Preview
            c.drawRoundRect(previewRect, 5 * density, 5 * density, previewPaint);
            c.drawText(getPreviewText(sections[selectedIndex]), previewRect.left + (previewSize - previewTextWidth) / 2 - 1, previewRect.top + previewPadding - previewTextPaint.ascent() + 1, previewTextPaint);
        }

        Log.v(LogTags.TAG, String.format("HorizontalIndexScroller.drawPreview: preview drawn %s", previewDrawn));
        return previewDrawn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawingRect is stored before the init and state checks, so touch mapping works even when
        // nothing is drawn.
        drawingRect = new Rect();
        getDrawingRect(drawingRect);

        if (!initialized) {
            Log.d(LogTags.TAG, String.format("HorizontalIndexScroller.onDraw: INIT NOT DONE"));
            return;
        }
        if (state == STATE_HIDDEN) return;

        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(themeAttributes.defaultToolbarBackground);
        backgroundPaint.setAlpha((int)(fadeProgress * 198));
        backgroundPaint.setAntiAlias(true);

        canvas.drawRect(drawingRect, backgroundPaint);

        if (sections != null && sections.length > 0) {
            Paint indexPaint = new Paint();
            indexPaint.setColor(Color.WHITE);
            indexPaint.setAlpha((int)(255 * fadeProgress));
            indexPaint.setAntiAlias(true);
            indexPaint.setTextSize(12 * scaledDensity);

            Paint pinnedPaint = new Paint(indexPaint);
            pinnedPaint.setColor(Color.LTGRAY);

            float sectionHeight = drawingRect.height() / sections.length;
            float paddingTop = (sectionHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;
            // The width left after both inset margins is split evenly. For example, with a width
            // of 1080, 24 px insets and 27 sections, each slot is 1032 / 27, about 38.2 px.
            float sectionWidth = (drawingRect.width() - 2 * (startInset + endInset)) / sections.length;
            for (int i = 0; i < sections.length; i++) {
                // Letters not present in the pinned section are greyed out
                Paint p = indexPaint;
                // While a letter is pinned, sections that are not among the collected second
                // letters are drawn in light grey.
                if (((IndexerProvider)sectionIndexer).getIndexer().pinnedLetter == null || pinnedLetters.contains(sections[i]))
                    ;
                else
                    p = pinnedPaint;
                Rect bounds = new Rect();
                float textWidth = p.measureText(sections[i]);
                // Every letter is positioned from the bounds of "A", so all letters share one
                // baseline at the vertical middle plus half the height of "A".
                p.getTextBounds("A", 0, 1, bounds);

                // x is the left edge of the letter's slot, from the same formula as
                // getSectionIndexAt, so the drawn letters line up with the touch areas.
                canvas.drawText(sections[i],
                                drawingRect.left + startInset + endInset + i * sectionWidth,
                                drawingRect.bottom - drawingRect.height()/2 + bounds.height()/2,
                                p);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:

                boolean touchInside = onTouchMove(me);
                if (touchInside)
                    touchDownEvent = me;

                if (state == STATE_HIDDEN)
                    show();

                // Jumping straight to a progress of 1 and SHOWN skips the fade-in that show() just
                // scheduled, because SHOWN removes that message.
                fadeProgress = 1f;
                setState(STATE_SHOWN);
                if (!delayDisabled) handler.postDelayed(pinRunnable, PINNING_DELAY);
                touching = true;
                selectedIndex = getSectionIndexAt(me.getX());
                // A null indexer or a failing position lookup is logged, and the event is still
                // consumed.
                try {
                    listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                }
                catch(Exception x) {
                    Log.e(LogTags.TAG, "Error in onTouchEvent", x);
                }

                return true;

            case MotionEvent.ACTION_MOVE:
                if (touching && touchDownEvent != null) {
                    if (sectionIndexer != null && listView != null) {
                        // Crossing into another section cancels everything pending on handler, and
                        // a new pin is scheduled only while no letter is pinned. Once a letter is
                        // pinned, dragging only changes the second letter of the preview.
                        if (selectedIndex != getSectionIndexAt(me.getX())) {
                            handler.removeCallbacksAndMessages(null);
                            if (!delayDisabled) {
                                if (sectionIndexer instanceof IndexerProvider
                                        && ((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter == null)
                                    handler.postDelayed(pinRunnable, PINNING_DELAY);
                            }
                        }
                        selectedIndex = getSectionIndexAt(me.getX());
                        listView.setSelection(sectionIndexer.getPositionForSection(selectedIndex));
                        fadeProgress = 1f;
                        setState(STATE_SHOWN);
                    }
                    return true;
                }
                break;

            // Clears the selection so no more previews are drawn, moves SHOWN to HIDING, cancels a
            // pending pin, unpins the letter and clears the collected letters.
            case MotionEvent.ACTION_UP:
                Log.v(LogTags.TAG, String.format("HorizontalIndexScroller.onTouchEvent: UP"));
                touchDownEvent = null;
                touching = false;
                selectedIndex = NOT_SCROLLING;
                if (state == STATE_SHOWN)
                    setState(STATE_HIDING);
                handler.removeCallbacks(pinRunnable);
                if (sectionIndexer != null && sectionIndexer instanceof IndexerProvider) {
                    ((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter = null;
                    pinnedLetters.clear();
                }
                if (listView != null)
                    listView.invalidate();
                invalidate();
                break;
        }

        return false;
    }

    /**
     * With no pinned letter, the section string is returned as it is. For a collected letter, the
     * result is the pinned letter plus the lowercase section: pinned "C" with finger on "H" gives
     * "Ch". Otherwise the second character of the first visible app's name is used, so "Calendar"
     * gives "Ca". A failed lookup or a one-character name gives "C-".
     */
    public String getPreviewText(String preview) {
        if (sectionIndexer instanceof IndexerProvider && ((IndexerProvider)sectionIndexer).getIndexer().pinnedLetter != null)  {
            if (pinnedLetters.contains(preview))
                return ((IndexerProvider)sectionIndexer).getIndexer().pinnedLetter + preview.toLowerCase();
            else {
                String name = null;
                try {
                    name = InstalledAppInfo.getAppName(((Cursor) listView.getItemAtPosition(listView.getFirstVisiblePosition())));
                } catch(Exception x) {}
                if (name != null && name.length() > 1)
                    return((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter + name.toLowerCase().charAt(1);
                else
                    return((IndexerProvider) sectionIndexer).getIndexer().pinnedLetter + "-";
            }
        }
        return preview;
    }

    /**
     * Clamps to the first or last section inside the inset margins, and needs drawingRect from a
     * finished draw. With left 0, a 24 px inset and 38.2 px slots, x = 100 gives (100 - 24) / 38.2
     * = 1.98, which truncates to 1.
     */
    public int getSectionIndexAt(float y) {
        if (sections == null || sections.length == 0) return 0;
        if (y < drawingRect.left + startInset + endInset) return 0; /*first*/
        if (y >= drawingRect.width() - startInset - endInset) return sections.length - 1; /*last*/
        int _index = (int) ((y - drawingRect.left - startInset - endInset) / ((drawingRect.width() - 2 * (startInset + endInset)) / sections.length));
        return _index;
    }

    @Override
    public int getSectionPosition(String letter) {
        if (sections == null || sections.length == 0) return 0;
        for (int i = 0; i < sections.length; i++) {
            if (AppUtils.equals(letter, sections[i])) {
                return sectionIndexer.getPositionForSection(i);
            }
        }
        return 0;
    }
}
