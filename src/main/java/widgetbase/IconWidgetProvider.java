package widgetbase;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;

/**
 * Base of the widgets that show one icon with a label under it (layout with widgetIcon and
 * widgetLabel). applyIconParams draws the icon at its zoomed size and places icon and label with
 * the shifts of the given parameters.
 */
public abstract class IconWidgetProvider extends AppWidgetProvider {

    static final int BASE_ICON_DP = 48;
    static final int BASE_LABEL_WIDTH_DP = 72;

    public static void applyIconParams(Context context, RemoteViews views, IconParamsX params) {
        if (params.icon != null) {
            int size = Math.max(1, AppDbUtils.dpToPx(context, BASE_ICON_DP * params.iconZoom));
            views.setImageViewBitmap(R.id.widgetIcon, Bitmap.createScaledBitmap(params.icon, size, size, true));
        }
        // A positive shift moves the view down (padding on top), a negative one moves it up.
        int iconShift = AppDbUtils.dpToPx(context, Math.abs(params.iconMargin));
        views.setViewPadding(R.id.widgetIcon, 0, params.iconMargin > 0 ? iconShift : 0, 0, params.iconMargin < 0 ? iconShift : 0);

        views.setTextViewText(R.id.widgetLabel, params.label);
        views.setTextColor(R.id.widgetLabel, params.labelColor);
        views.setTextViewTextSize(R.id.widgetLabel, TypedValue.COMPLEX_UNIT_SP, params.fontSize);
        views.setInt(R.id.widgetLabel, "setMaxWidth", AppDbUtils.dpToPx(context, BASE_LABEL_WIDTH_DP * params.labelZoom));
        int labelShift = AppDbUtils.dpToPx(context, Math.abs(params.labelMargin));
        views.setViewPadding(R.id.widgetLabel, 0, params.labelMargin > 0 ? labelShift : 0, 0, params.labelMargin < 0 ? labelShift : 0);
    }
}
