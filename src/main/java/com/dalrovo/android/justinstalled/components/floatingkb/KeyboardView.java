package com.dalrovo.android.justinstalled.components.floatingkb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the keys of a KeyboardLayout and types into the keyboard's text view: a character key
 * appends its character, delete removes the last one, clear empties the text, hide closes the
 * keyboard and mode change asks the listener for another layout. Each change of the text is sent
 * to the listener.
 */
public class KeyboardView extends View {

    private static final int KEY_HEIGHT_DP = 44;

    private KeyboardLayout keyboard;
    private FloatingKeyboard.Listener listener;
    private FloatingKeyboard parent;
    private TextView textView;
    private boolean t9 = false;
    private boolean darkMode = false;
    private int textColor;
    private Drawable keyBackground;

    private final Paint keyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<RectF> keyRects = new ArrayList<>();
    private final List<KeyboardLayout.Key> keys = new ArrayList<>();
    private KeyboardLayout.Key pressedKey;

    /**
     * Floating window form: keys drawn on the given background, labels in the given colour.
     */
    public KeyboardView(Context context, int backgroundRes, int textColor) {
        super(context);
        this.keyBackground = context.getResources().getDrawable(backgroundRes, context.getTheme());
        this.textColor = textColor;
        init();
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textColor = Color.WHITE;
        // attrs are those of the hosting FloatingKeyboard, whose layout starts it gone: the keys
        // themselves stay visible and are shown and hidden with their host.
        setVisibility(VISIBLE);
        init();
    }

    private void init() {
        labelPaint.setTextAlign(Paint.Align.CENTER);
        subLabelPaint.setTextAlign(Paint.Align.CENTER);
        setHapticFeedbackEnabled(true);
    }

    public void setKeyboard(KeyboardLayout keyboard) {
        this.keyboard = keyboard;
        this.t9 = false;
        pressedKey = null;
        requestLayout();
        invalidate();
    }

    public KeyboardLayout getKeyboard() {
        return keyboard;
    }

    public void setListener(FloatingKeyboard.Listener listener) {
        this.listener = listener;
    }

    public void setParent(FloatingKeyboard parent) {
        this.parent = parent;
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setT9(boolean t9) {
        this.t9 = t9;
        invalidate();
    }

    public boolean isT9() {
        return t9;
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
        invalidate();
    }

    /**
     * Drops a key press in progress.
     */
    public void reset() {
        pressedKey = null;
        invalidate();
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private int keyHeight() {
        int scale = keyboard != null ? keyboard.getScale() : 100;
        return Math.round(KEY_HEIGHT_DP * density() * scale / 100f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rows = keyboard != null ? keyboard.getRows().size() : 0;
        int height = rows * keyHeight() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    private void layoutKeys() {
        keyRects.clear();
        keys.clear();
        if (keyboard == null) return;
        float gap = 2 * density();
        float top = getPaddingTop();
        float rowHeight = keyHeight();
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        for (List<KeyboardLayout.Key> row : keyboard.getRows()) {
            float total = 0;
            for (KeyboardLayout.Key key : row) total += key.width;
            float left = getPaddingLeft();
            for (KeyboardLayout.Key key : row) {
                float w = total > 0 ? available * key.width / total : 0;
                keyRects.add(new RectF(left + gap, top + gap, left + w - gap, top + rowHeight - gap));
                keys.add(key);
                left += w;
            }
            top += rowHeight;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        layoutKeys();
        int labelColor = darkMode ? Color.WHITE : textColor;
        labelPaint.setColor(labelColor);
        subLabelPaint.setColor(labelColor);
        subLabelPaint.setAlpha(170);
        float rowHeight = keyHeight();
        labelPaint.setTextSize(rowHeight * (t9 ? 0.42f : 0.45f));
        subLabelPaint.setTextSize(rowHeight * 0.22f);
        for (int i = 0; i < keys.size(); i++) {
            KeyboardLayout.Key key = keys.get(i);
            RectF r = keyRects.get(i);
            if (keyBackground != null) {
                keyBackground.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                keyBackground.setAlpha(key == pressedKey ? 255 : 160);
                keyBackground.draw(canvas);
            } else {
                keyPaint.setColor(darkMode ? Color.argb(key == pressedKey ? 140 : 70, 255, 255, 255) : Color.argb(key == pressedKey ? 90 : 40, 0, 0, 0));
                canvas.drawRoundRect(r, 6 * density(), 6 * density(), keyPaint);
            }
            String label = key.label != null ? key.label : "";
            boolean hasSub = key.subLabel != null && key.subLabel.length() > 0;
            float cy = hasSub ? r.centerY() : r.centerY() - (labelPaint.descent() + labelPaint.ascent()) / 2;
            canvas.drawText(label, r.centerX(), cy, labelPaint);
            if (hasSub) {
                canvas.drawText(key.subLabel, r.centerX(), cy + subLabelPaint.getTextSize() * 1.3f, subLabelPaint);
            }
        }
    }

    private KeyboardLayout.Key keyAt(float x, float y) {
        for (int i = 0; i < keyRects.size(); i++) {
            if (keyRects.get(i).contains(x, y)) return keys.get(i);
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (keyRects.isEmpty()) layoutKeys();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedKey = keyAt(event.getX(), event.getY());
                invalidate();
                return pressedKey != null;
            case MotionEvent.ACTION_MOVE:
                return pressedKey != null;
            case MotionEvent.ACTION_UP:
                KeyboardLayout.Key key = keyAt(event.getX(), event.getY());
                if (key != null && key == pressedKey) {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    onKey(key);
                }
                pressedKey = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs the key's action on the text view and tells the listener.
     */
    protected void onKey(KeyboardLayout.Key key) {
        CharSequence current = textView != null && textView.getText() != null ? textView.getText() : "";
        switch (key.code) {
            case KeyboardLayout.KEYCODE_DELETE:
                if (current.length() > 0) {
                    commit(current.subSequence(0, current.length() - 1));
                }
                break;
            case KeyboardLayout.KEYCODE_CLEAR:
                commit("");
                break;
            case KeyboardLayout.KEYCODE_HIDE:
                if (parent != null) parent.hide();
                if (listener != null) listener.onHide();
                break;
            case KeyboardLayout.KEYCODE_MODE_CHANGE:
                if (listener != null) listener.onKeyboardChanged();
                break;
            default:
                commit(current.toString() + (char) key.code);
                break;
        }
    }

    private void commit(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
        if (listener != null) {
            listener.onTextCommitted(text.length() > 0 ? text : null);
        }
    }
}
