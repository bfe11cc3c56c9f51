package app.timeline;

import com.dalrovo.android.jinaFS.R;

public abstract class PluralRes {
    /**
     * Unit names for RelativeTimeFormatter, in full and in the short style.
     */
    public static final int YEARS = R.plurals.years;
    public static final int MONTHS = R.plurals.months;
    public static final int DAYS = R.plurals.days;
    public static final int HOURS = R.plurals.hours;
    public static final int MINUTES = R.plurals.minutes;
    public static final int SECONDS = R.plurals.seconds;
    public static final int YEARS_SHORT = R.plurals.years_short;
    public static final int MONTHS_SHORT = R.plurals.months_short;
    public static final int DAYS_SHORT = R.plurals.days_short;
    public static final int HOURS_SHORT = R.plurals.hours_short;
    public static final int MINUTES_SHORT = R.plurals.minutes_short;
    public static final int SECONDS_SHORT = R.plurals.seconds_short;
}
