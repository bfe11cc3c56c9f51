/*
 * Dialog preference that lets the user pick an hour and minute and stores the moment as a long of
 * epoch milliseconds. A Calendar created in the constructor holds the current value:
 * onSetInitialValue loads it from storage or the XML default, onCreateDialogView and
 * onBindDialogView show it in a TimePicker, and onDialogClosed writes the picked time back,
 * persists it and refreshes the summary, which is the calendar's time in the device's time format.
 */
package com.dalrovo.android.justinstalled.components.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.dalrovo.android.jinaFS.R;
import com.sa90.onepreference.widgets.CustomPreferenceCategory;

import prefs.ValueProvider;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import app.picker.StyleableIds;

public class TimePreference extends DialogPreference implements ValueProvider {

    protected int hour = 0;
    protected int color = 0;
    protected int step = 0;
    private Calendar calendar;
    private TimePicker timePicker = null;
    protected boolean visible = true;

    public TimePreference(Context context) {
        this(context, null);
    }

    private void readCommonAttributes(Context context, AttributeSet attr) {
        TypedArray a = context.obtainStyledAttributes(attr, StyleableIds.commonAttrs);
        this.hour = a.getInt(4, this.hour);
        this.color = a.getColor(0, this.color);
        this.step = a.getInt(2, 0);
        a.recycle();
    }

    @Override
    public int getLayoutId() {
        return this.step;
    }

    @Override // android.preference.Preference
    public CharSequence getSummary() {
        if (this.calendar == null) {
            return null;
        }
        // Uses the device locale's time format, so the summary shows the time of day and not the
        // date.
        return DateFormat.getTimeFormat(getContext()).format(new Date(this.calendar.getTimeInMillis()));
    }

    @Override // android.preference.DialogPreference
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Relies on onCreateDialogView having already set timePicker; fields 11 and 12 are
        // Calendar.HOUR_OF_DAY and Calendar.MINUTE.
        this.timePicker.setCurrentHour(this.calendar.get(11));
        this.timePicker.setCurrentMinute(this.calendar.get(12));
        // When visible is false the dialog content is hidden with GONE, so it takes no space.
        if (this.visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override // android.preference.Preference
    protected void onBindView(View view) {
        super.onBindView(view);
        if (this.visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
        // A color of 0 means none was set, and the title keeps its default color.
        int i = this.color;
        if (i != 0) {
            CustomPreferenceCategory.setTitleColor(view, i);
        }
    }

    @Override // android.preference.DialogPreference
    protected View onCreateDialogView() {
        TimePicker picker = new TimePicker(getContext());
        this.timePicker = picker;
        // Follows the device's 12/24-hour setting, so the picker matches the summary format.
        picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        return this.timePicker;
    }

    @Override // android.preference.DialogPreference
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancel leaves the calendar untouched; on OK only hour and minute change, so the
        // calendar's date part is kept.
        if (positiveResult) {
            this.calendar.set(11, this.timePicker.getCurrentHour().intValue());
            this.calendar.set(12, this.timePicker.getCurrentMinute().intValue());
            setSummary(getSummary());
            // The value is written and listeners notified only when the change listener accepts
            // the new millisecond value.
            if (callChangeListener(this.calendar.getTimeInMillis())) {
                persistLong(this.calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override // android.preference.Preference
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override // android.preference.Preference
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With restoreValue the stored long wins and the default is only a fallback; otherwise the
        // default is used directly, and a null default means the current time. A default of "0"
        // parses to 0L, while non-numeric text makes Long.parseLong throw NumberFormatException.
        if (restoreValue) {
            if (defaultValue == null) {
                this.calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
            } else {
                // the value is persisted as a long
                this.calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String) defaultValue)));
            }
        } else if (defaultValue == null) {
            this.calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            this.calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
        }
        setSummary(getSummary());
    }

    public TimePreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(R.string.ok);
        setNegativeButtonText(R.string.cancel);
        // Created here so onSetInitialValue and onBindDialogView have a calendar to write into;
        // its starting date only matters until a value is loaded.
        this.calendar = new GregorianCalendar(2015, 1, 1);
        readCommonAttributes(context, attrs);
    }
}
