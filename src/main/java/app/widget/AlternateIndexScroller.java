/*
 * Draws a letter index bar along one side of an AbsListView and turns touches on it into jumps to
 * adapter sections. A touch picks a section from its height, scrolls the list to that section's
 * first position and draws a large label bubble in the middle of the view. The bar fades in and
 * out through four states, driven by animHandler ticks every 10 ms; progress scales the alpha of
 * the bar and its letters. Holding one letter for a second runs pinnedUpdater, which pins that
 * letter in the adapter's indexer and collects the second letters of the matching entries.
 * drawOverlay then dims the other letters and decorateLabel shows two-letter labels. Sections come
 * from setAdapter, and trackRect from setBounds, which the constructor calls with the measured
 * size.
 */
package app.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;

import app.adapters.IndexerProvider;
import app.adapters.SortOrderProvider;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.dalrovo.android.justinstalled.views.IndexableGridView;
import com.dalrovo.android.justinstalled.views.IndexableListView;
import logging.LogTags;

import java.util.Arrays;
import java.util.HashSet;

public class AlternateIndexScroller implements IndexScroller {

    private boolean enabled = false;

    /**
     * Holds one of the four STATE_ constants below; it changes only through setState, which also
     * starts or stops animation ticks.
     */
    private int state = STATE_HIDDEN;
    private static final int STATE_HIDDEN = 0;
    private static final int STATE_SHOWING = 1;
    private static final int STATE_SHOWN = 2;
    private static final int STATE_HIDING = 3;
    /**
     * -1 when no finger is on the bar, otherwise an index into sections, set from the touch
     * height.
     */
    private int selectedSection = -1;

    private float scaledDensity;
    private float density;

    private float barWidth;
    private boolean rightAligned=true;
    private float padding;
    private float bubblePadding;
    /**
     * Fade factor from 0 to 1: the bar is drawn at alpha 198*progress and the letters at
     * 255*progress.
     */
    private float progress;

    private boolean touching = false;

    private int viewWidth;
    private int viewHeight;

    private RectF trackRect;

    private ThemeUtils.ThemeAttributes theme;
    private AbsListView listView = null;

    /**
     * Uppercase second characters, or "1", of the entries that begin with the pinned letter; they
     * are compared with section labels and cleared on release or reset.
     */
    HashSet<String> highlighted = new HashSet<String>();

    /**
     * Non-null only between an ACTION_DOWN inside the bar and the next ACTION_UP; ACTION_MOVE is
     * ignored while it is null.
     */
    private MotionEvent downEvent;
    private SectionIndexer indexer = null;
    private String[] sections = null;

    /**
     * When true, touches never schedule pinnedUpdater, so no letter gets pinned.
     */
    private boolean suppressed = false;

    /**
     * Separate from animHandler, so clearing its callbacks cancels only the pending pin step and
     * leaves the fade running.
     */
    final Handler handler = new Handler();
    // Pins the selected letter and collects the second letters of the entries that start with it
    final Runnable pinnedUpdater = new Runnable() {
        @Override
        public void run() {

            // Needs an indexer that is also a CursorAdapter (cast below). The section index picks
            // a character from the digit-plus-alphabet string, so section 2 pins "B"; this holds
            // only when the sections follow that order.
            if ((indexer instanceof IndexerProvider)&&(selectedSection>=0)) {
                Log.d(LogTags.TAG, String.format("IndexScroller.run: pinned %s %d", String.valueOf("1ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(selectedSection)), selectedSection));

                ((IndexerProvider) indexer).getIndexer().pinnedLetter = String.valueOf("1ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(selectedSection));

                Cursor c = ((CursorAdapter) indexer).getCursor();
                // Saves the shared cursor's row so the adapter's cursor can be put back
                // afterwards.
                int pos = c.getPosition();

                // Walks forward from the section's first row for as long as the uppercased first
                // letter matches the pinned letter, adding each uppercased second character.
                c.moveToPosition(indexer.getPositionForSection(selectedSection));
                while((!c.isBeforeFirst())&&(!c.isAfterLast())) {

                    String label = InstalledAppInfo.getAppNameNormalized(c);

                    if (label.toUpperCase().charAt(0)==((IndexerProvider) indexer).getIndexer().pinnedLetter.charAt(0)) {
                        highlighted.add(label.substring(1, 2).toUpperCase());
                    } else {
                        break;
                    }
                    if (!c.moveToNext()) break;
                }
                // Walks backward from the same start row. Here a second character from space to
                // '@' (digits and punctuation) counts as "1", so "A2x" adds "1".
                c.moveToPosition(indexer.getPositionForSection(selectedSection));
                while((!c.isBeforeFirst())&&(!c.isAfterLast())) {

                    String label = InstalledAppInfo.getAppNameNormalized(c);

                    if (label.toUpperCase().charAt(0)==((IndexerProvider) indexer).getIndexer().pinnedLetter.charAt(0)) {
                        if ((label.charAt(1) >= ' ')&&(label.charAt(1) <= '@')) {
                            highlighted.add("1");
                        } else {
                            highlighted.add(label.substring(1, 2).toUpperCase());
                        }
                    } else {
                        break;
                    }
                    if (!c.moveToPrevious()) break;
                }

                c.moveToPosition(pos);
            }

            // Redraws the overlay and the item views, which may read the pinned letter.
            listView.invalidate();
            listView.invalidateViews();
        }
    };

    /**
     * The list's adapter must already be set, because sections are read from it here.
     */
    public AlternateIndexScroller(Context context, AbsListView listView, boolean enabled, ThemeUtils.ThemeAttributes theme) {

        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        this.enabled = enabled;
        this.theme = theme;

        setAdapter(listView.getAdapter());

        // when true the bar is drawn at the left edge
        rightAligned = listView.getVerticalScrollbarPosition()==View.SCROLLBAR_POSITION_LEFT;

        // The bar is 20% wider on the left side: at density 2 it is 48 px on the right and 57.6 px
        // on the left.
        barWidth = 24.0f * density * (rightAligned ? 1.2f : 1.0f);
        padding = 0.0f * density;
        bubblePadding= 6.0f * density;

        setBounds(listView.getMeasuredWidth(), listView.getMeasuredHeight(), 0, 0);
    }

    /**
     * On the left, x must lie within the track's width. On the right, any x from the track's left
     * edge onward hits, including points past the bar.
     */
    private boolean hitTest(float x, float y) {
        if (rightAligned) {
            return (x >= padding
                    && x <= padding + trackRect.width()
                    && y >= trackRect.top
                    && y <= trackRect.top + trackRect.height());
        } else {
            return (x >= trackRect.left
                    && y >= trackRect.top
                    && y <= trackRect.top + trackRect.height());
        }
    }

    /**
     * Keeps at most one animation tick queued by dropping any pending one before posting.
     */
    private void scheduleAnimation(long delayMillis) {
        animHandler.removeMessages(0);
        animHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delayMillis);
    }

    /**
     * Values outside 0..3 are ignored. SHOWING restarts the fade from 0 with an immediate tick.
     * HIDING waits 2500 ms before fading, and when the bar is always shown it stays in HIDING with
     * no tick queued. The Indexable view flags are raised on SHOWING and lowered on HIDDEN.
     */
    private void setState(int newState) {
        if (newState < STATE_HIDDEN || newState > STATE_HIDING) {
            return;
        }
        state = newState;
        switch (state) {
            case STATE_HIDDEN:
                animHandler.removeMessages(0);
                if (listView instanceof IndexableListView) {
                    ((IndexableListView)listView).ignoreLetterbarFlag = false;
                }
                if (listView instanceof IndexableGridView) {
                    ((IndexableGridView)listView).flag = false;
                }
                break;

            case STATE_SHOWING:
                progress = 0.f;
                scheduleAnimation(0);
                if (listView instanceof IndexableListView) {
                    ((IndexableListView)listView).ignoreLetterbarFlag = true;
                }
                if (listView instanceof IndexableGridView) {
                    ((IndexableGridView)listView).flag = true;
                }
                break;

            case STATE_SHOWN:
                animHandler.removeMessages(0);
                break;

            case STATE_HIDING:
                if (!PrefsManager.alwaysShowIndexBar) {
                    progress = 1.f;
                    scheduleAnimation(2500);
                }
                break;
        }
    }

    /**
     * Despite the name, from HIDDEN this starts the fade-in, or jumps straight to fully shown when
     * the bar is always shown. From HIDING it restarts the 2.5 s delay; other states are left as
     * they are.
     */
    @Override
    public void hide() {
        if (state==STATE_HIDDEN) {
            if (PrefsManager.alwaysShowIndexBar) {
                progress = 1.0f;
                setState(STATE_SHOWN);
            } else {
                setState(STATE_SHOWING);
            }
        } else if (state==STATE_HIDING) {
            setState(STATE_HIDING);
        }
    }

    /**
     * From SHOWN this starts the delayed fade-out, unless the bar is always shown.
     */
    @Override
    public void show() {
        if ((state==STATE_SHOWN)&&(!PrefsManager.alwaysShowIndexBar)) {
            setState(STATE_HIDING);
        }
    }

    @Override
    public void setBounds(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        if (rightAligned) {
            trackRect = new RectF(padding, padding, barWidth, h - padding);
        } else {
            trackRect = new RectF(w - padding - barWidth, padding, w - padding, h - padding);
        }
    }

    @Override
    public boolean isDragging() {
        return touching;
    }

    /**
     * Returns true only when the centre bubble was drawn. The track background is drawn before the
     * empty-sections check, so an empty bar still shows.
     */
    @Override
    public boolean drawOverlay(Canvas canvas) {
        if( state == STATE_HIDDEN) {
            return false;
        }

        boolean bubbleVisible = false;

        final Paint paint = new Paint();
        paint.setColor(theme.defaultToolbarBackground);
        paint.setAlpha((int)(198 * progress));
        paint.setAntiAlias(true);
        canvas.drawRect(trackRect, paint);

        if (sections == null || sections.length <= 0) {
            return false;
        }

        // The bubble is a square whose side is the 50sp text height plus padding on both sides,
        // centred in the view. The decorated label is centred horizontally inside it.
        if (selectedSection >= 0) {
            bubbleVisible = true;

            final Paint bubblePaint = new Paint();
            bubblePaint.setColor(theme.defaultToolbarBackground);
            bubblePaint.setAlpha(198);
            bubblePaint.setAntiAlias(true);
            bubblePaint.setShadowLayer(3f, 0f, 0f, Color.argb(64, 0, 0, 0));

            final Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(50.0f * scaledDensity);

            float bubbleWidth = textPaint.measureText(decorateLabel(sections[selectedSection]));
            float bubbleHeight = bubblePadding * 2 + textPaint.descent() - textPaint.ascent();

            RectF bubbleRect = new RectF((viewWidth - bubbleHeight) / 2f,
                    (viewHeight - bubbleHeight) / 2f,
                    (viewWidth - bubbleHeight) / 2f + bubbleHeight,
                    (viewHeight - bubbleHeight) / 2f + bubbleHeight);

            canvas.drawRoundRect(bubbleRect, 5 * density, 5 * density, bubblePaint);
            canvas.drawText(decorateLabel(sections[selectedSection]),
                    bubbleRect.left + (bubbleHeight-bubbleWidth) / 2 -1,
                    bubbleRect.top + bubblePadding - textPaint.ascent() + 1, textPaint);
        }

        final Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha((int) (255 * progress));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(12.0f * scaledDensity);

        final Paint dimmedTextPaint = new Paint(textPaint);
        dimmedTextPaint.setColor(0xFFCCCCCC);

        // Splits the track evenly among the letters: a 1040 px track with 26 sections gives 40 px
        // per letter; textpadding centres each glyph vertically in its slot.
        float sectionHeight = (trackRect.height() - 2 * padding) / sections.length;
        float textpadding = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2;
        for (int i = 0; i < sections.length; i++) {

            // While no letter is pinned every letter is white; once one is pinned, only the
            // letters in highlighted stay white and the rest use the grey paint.
            Paint p = ((((IndexerProvider) indexer).getIndexer().pinnedLetter==null)||(highlighted.contains(sections[i])))?textPaint:dimmedTextPaint;

            float paddingTextCenter = (barWidth - p.measureText(sections[i])) / 2;
            canvas.drawText(sections[i],
                    trackRect.left + paddingTextCenter,
                    trackRect.top + padding + (i * sectionHeight) + textpadding - p.ascent(), p);

        }

        return bubbleVisible;
    }

    @Override
    public String getSectionForOffset(float offset) {
        if (sections == null || sections.length == 0) {
            return null;
        }
        if (offset < trackRect.top + padding) {
            return null;
        }
        if (offset >= trackRect.top + trackRect.height() - padding) {
            return null;
        }

        int index = getSectionIndex(offset);
        return sections[index];
    }

    @Override
    public void setScrollEnabled(boolean scrollEnabled) {
        suppressed = scrollEnabled;
    }

    @Override
    public boolean onTouchDown(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (hitTest(event.getX(), event.getY())) {
                    downEvent = event;

                    // hide() moves HIDDEN to SHOWING and raises the view flags; the SHOWN set
                    // right after makes the bar fully visible at once and stops the fade ticks
                    // while the finger is down.
                    if (state==STATE_HIDDEN) {
                        hide();
                    }

                    progress = 1.0f;
                    setState(STATE_SHOWN);

                    if (!suppressed) {
                        handler.postDelayed(pinnedUpdater, 1000);
                    }

                    touching = true;

                    int secNo = getSectionIndex(event.getY());
                    selectedSection = secNo;

                    try {
                        int num = indexer.getPositionForSection(secNo);

                        Log.v(LogTags.TAG, String.format("VerticalIndexScroller.onTouchEventForwarded: DOWN section/position = %d/%d", secNo, num));

                        // For a list stacked from the bottom, the jump happens only when the
                        // adapter sorts by name.
                        if ((!listView.isStackFromBottom())
                                ||((listView.getAdapter() instanceof SortOrderProvider)
                                &&(((SortOrderProvider)listView.getAdapter()).getSortField() == SearchFilters.SortOrder.NAME))) {
                                        listView.setSelection(num);
                        }
                    } catch (Exception e) {
                        Log.e(LogTags.TAG, "Error in onTouchEvent", e);
                    }
                    return true;
                }

                Log.v(LogTags.TAG, String.format("VerticalIndexScroller.onTouchEventForwarded: outside action down, skipped."));

                break;

            case MotionEvent.ACTION_MOVE:
                // Consumed even when the finger leaves the bar; the section changes only inside
                // the bar and at a different index.
                if (touching&&(downEvent!=null)) {
                    if (indexer!=null&&(listView != null)) {

                        if (hitTest(event.getX(), event.getY())) {
                            if (selectedSection!=getSectionIndex(event.getY())) {

                                // Cancels a pending pin. A new one is scheduled only if no letter
                                // is pinned yet, so once a letter is pinned, moving to another
                                // letter keeps the first pin.
                                handler.removeCallbacksAndMessages(null);

                                if (!suppressed) {
                                    if (indexer instanceof IndexerProvider) {
                                        if (((IndexerProvider) indexer).getIndexer().pinnedLetter == null) {
                                            handler.postDelayed(pinnedUpdater, 1000);
                                        }
                                    }
                                }

                                {
                                    int secNo = getSectionIndex(event.getY());
                                    selectedSection = secNo;
                                    listView.setSelection(indexer.getPositionForSection(secNo));

                                    progress = 1.0f;
                                    setState(STATE_SHOWN);
                                }

                            }
                        }
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends the drag: clears the selection, starts the delayed hide and drops both the
                // pin and its highlights.
                Log.v(LogTags.TAG, String.format("VerticalIndexScroller.onTouchEventForwarded: UP"));

                downEvent = null;

                boolean value = touching;

                touching = false;
                selectedSection = -1;

                if (state==STATE_SHOWN) {
                    setState(STATE_HIDING);
                }

                handler.removeCallbacks(pinnedUpdater);

                if (indexer instanceof IndexerProvider) {
                    ((IndexerProvider) indexer).getIndexer().pinnedLetter = null;
                    highlighted.clear();
                }

                listView.invalidate();

                // The release is consumed only if a bar drag was active.
                if (value) {
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public int getSectionPosition(String sec) {

        if (sections == null || sections.length == 0) {
            return 0;
        }

        for (int i=0;i<sections.length;i++) {
            if (StringUtils2.equals(sec, sections[i])) {
                return indexer.getPositionForSection(i);
            }
        }

        return 0;
    }

    @Override
    public boolean onTouchMove(MotionEvent ev) {
        return (trackRect!=null&&trackRect.contains(ev.getX(), ev.getY()));
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (adapter instanceof SectionIndexer) {
            indexer = (SectionIndexer) adapter;

            Object[] secC = indexer.getSections();

            if (secC instanceof String[]) {
                sections = (String[])secC;
            } else if (secC != null) {
                String[] copy = Arrays.copyOf(secC, secC.length, String[].class);

                sections = copy;
            }
        }
    }

    @Override
    public void setThemeAttributes(ThemeUtils.ThemeAttributes theme) {
        this.theme = theme;
    }

    /**
     * Performs the same cleanup as ACTION_UP, but cancels every callback on handler and logs any
     * exception instead of throwing it.
     */
    public void forceReset() {
        try {
            Log.v(LogTags.TAG, String.format("VerticalIndexScroller.forceResetHandler: "));

            downEvent = null;

            touching = false;
            selectedSection = -1;

            if (state==STATE_SHOWN) {
                setState(STATE_HIDING);
            }

            handler.removeCallbacksAndMessages(null);

            if (indexer instanceof IndexerProvider) {
                ((IndexerProvider) indexer).getIndexer().pinnedLetter = null;
                highlighted.clear();
            }

            listView.invalidateViews();
            listView.invalidate();
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in forceResetHandler", e);
        }
    }

    /**
     * Each SHOWING tick closes 20% of the gap to 1 (0, 0.2, 0.36, 0.488…), so the bar snaps to
     * full after 11 ticks. The tick queued after that snap lands in SHOWN, which starts the 2.5 s
     * hide delay. HIDING shrinks progress by 20% per tick and reaches HIDDEN after the same 11
     * ticks.
     */
    private Handler animHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (state) {
                case STATE_SHOWING:
                    progress += (1.f - progress) * .2;
                    if (progress > .9) {
                        progress = 1.f;
                        setState(STATE_SHOWN);
                    }
                    listView.invalidate();
                    scheduleAnimation(10);
                    break;

                case STATE_HIDING:
                    if (!PrefsManager.alwaysShowIndexBar) {
                        progress -= progress * .2;
                        if (progress < .1) {
                            progress = 0.f;
                            setState(STATE_HIDDEN);
                        }
                        listView.invalidate();
                        scheduleAnimation(10);
                    }
                    break;

                case STATE_SHOWN:
                    if (!PrefsManager.alwaysShowIndexBar) {
                        setState(STATE_HIDING);
                    }
                    break;
            }
        }
    };

    /**
     * With no pinned letter the label is returned unchanged. With pinned "A", a highlighted "B"
     * becomes "Ab". Any other label takes the second character of the first visible row's app
     * name, or "-" when that row can't be read or its name is shorter than two characters.
     */
    public String decorateLabel(String label) {
        if (indexer instanceof IndexerProvider) {
            if (((IndexerProvider) indexer).getIndexer().pinnedLetter!=null) {
                if (highlighted.contains(label)) {
                    return ((IndexerProvider) indexer).getIndexer().pinnedLetter+label.toLowerCase();
                } else {
                    String s = null;
                    try {
                        Cursor cc = (Cursor)listView.getItemAtPosition(listView.getFirstVisiblePosition());
                        s = InstalledAppInfo.getAppName(cc);
                    } catch (Exception e) {

                    }
                    if ((s!=null)&&(s.length()>1)) {
                        return ((IndexerProvider) indexer).getIndexer().pinnedLetter+String.valueOf(s.toLowerCase().charAt(1));
                    }
                    return ((IndexerProvider) indexer).getIndexer().pinnedLetter+"-";
                }
            }
        }

        return label;
    }

    /**
     * Clamps touches above the track to section 0 and those at or below its bottom to the last
     * section. Otherwise y=500 on a 1040 px track with 26 sections gives 500/40 = 12.5, truncated
     * to 12.
     */
    public int getSectionIndex(float y) {

        if (sections == null || sections.length == 0) {
            return 0;
        }

        if (y < trackRect.top + padding) {
            return 0;
        }

        if (y >= trackRect.top + trackRect.height() - padding) {
            return sections.length - 1;
        }

        return (int) ((y - trackRect.top - padding) / ((trackRect.height()-2*padding) / sections.length));
    }

}
