package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.db.PersonalTags;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.ThemeUtils;

import java.util.List;

/**
 * Plain list or grid of tags for the tag choosers and the app detail: one row per tag, inflated
 * from the given layout, with the tag icon and name. The name filter is ArrayAdapter's, which
 * matches the start of the tag names.
 */
public class TagGridAdapter extends ArrayAdapter<PersonalTags> {
    private final int layoutRes;
    private final ThemeUtils.ThemeAttributes themeAttributes;
    /**
     * Tint of the default tag icon for tags without a colour of their own; null leaves such icons
     * untinted.
     */
    private Integer tintColor = null;

    public TagGridAdapter(Context context, int layoutRes, List tags, ThemeUtils.ThemeAttributes themeAttributes) {
        super(context, layoutRes, tags);
        this.layoutRes = layoutRes;
        this.themeAttributes = themeAttributes;
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        }
        PersonalTags tag = getItem(position);
        TextView nameView = (TextView) row.findViewById(R.id.txtTagName);
        ImageView iconView = (ImageView) row.findViewById(R.id.imgTagIcon);

        nameView.setText(tag.getTagName());
        if (themeAttributes != null) {
            nameView.setTextColor(themeAttributes.textColorPrimary);
        }

        // Live-folder entries carry their icon in tmpBitmap. Other tags show their icon file, or
        // the default icon tinted with the tag colour.
        if (tag.tmpBitmap != null) {
            iconView.setImageBitmap(tag.tmpBitmap);
            iconView.setColorFilter(null);
        } else if (AppUtils.isNullOrEmpty(tag.getTagIconPath())) {
            iconView.setImageResource(R.drawable.tag_vect);
            if (tag.getTagColor() != 0) {
                iconView.setColorFilter(tag.getTagColor(), PorterDuff.Mode.SRC_ATOP);
            } else if (tintColor != null) {
                iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                iconView.setColorFilter(null);
            }
        } else {
            iconView.setImageDrawable(Drawable.createFromPath(tag.getTagIconPath()));
            iconView.setColorFilter(null);
        }

        // Automatic tags turned off for the shown app are dimmed, like the disabled detail rows.
        row.setAlpha(tag.isDisabledForCurrentApp() ? 0.4f : 1.0f);
        return row;
    }
}
