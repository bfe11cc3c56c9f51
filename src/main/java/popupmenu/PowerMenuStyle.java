package popupmenu;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovo.android.justinstalled.utils.ThemeUtils;
import com.skydoves.powermenu.MenuBaseAdapter;

/**
 * Adapter of the app menu popup: each row shows the item icon and title in the theme's text
 * colour. With tintIcons set the icons are tinted with the same colour.
 */
public class PowerMenuStyle extends MenuBaseAdapter<AppMenuItem> {

    protected ThemeUtils.ThemeAttributes themeAttributes;
    protected boolean tintIcons;

    public PowerMenuStyle(ThemeUtils.ThemeAttributes themeAttributes, boolean tintIcons) {
        super();
        this.themeAttributes = themeAttributes;
        this.tintIcons = tintIcons;
    }

    /**
     * Colour of the row text and, when tinting, of the icons.
     */
    protected int getTextColor() {
        return themeAttributes.textColorPrimary;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        if (view == null) {
            view = createRow(context);
        }
        AppMenuItem item = (AppMenuItem) getItem(index);
        bindRow(view, item.getIcon(), item.getTitle());
        return super.getView(index, view, viewGroup);
    }

    protected View createRow(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * density);
        row.setPadding(padding, padding / 2, padding * 2, padding / 2);
        ImageView icon = new ImageView(context);
        int iconSize = (int) (24 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.setMarginEnd(padding);
        row.addView(icon, iconParams);
        TextView title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        title.setSingleLine(true);
        row.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    protected void bindRow(View row, Drawable icon, String text) {
        ImageView iconView = (ImageView) ((ViewGroup) row).getChildAt(0);
        TextView titleView = (TextView) ((ViewGroup) row).getChildAt(1);
        int color = getTextColor();
        if (icon != null && tintIcons) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        iconView.setImageDrawable(icon);
        iconView.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        titleView.setText(text);
        titleView.setTextColor(color);
    }
}
