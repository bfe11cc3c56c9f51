/*
 * Shows one LaunchItem as an icon with an optional label, sized by the sidebar zoom preferences.
 * The constructor stores the item, colours and controller and calls bindView. bindView inflates
 * sb_view_sidebar_item, sets the label's visibility and colour and the icon and its tint, scales
 * both, and routes clicks to the SidebarController.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import app.sidebar.SidebarController;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import app.sidebar2.LaunchItem;

public class SidebarItemView extends RelativeLayout {
    private LayoutInflater inflater;

    protected LaunchItem item;
    protected SidebarController listener;
    protected Integer iconTint = null, labelColor = null;
    /**
     * Set by setMaxLines; it stays 0 until then, and bindView does not read it.
     */
    protected int maxLines = 0;

    public SidebarItemView(Context context, LaunchItem item, Integer iconTint, Integer labelColor, SidebarController listener, Boolean ... showLabels) {
        super(context);
        this.item = item;
        this.listener = listener;
        this.iconTint = iconTint;
        this.labelColor = labelColor;

        // The label is forced off only when the first extra argument is Boolean.FALSE; with no
        // argument, or with TRUE, PrefsManager.slimSidebarLabels decides.
        bindView(showLabels!=null && showLabels.length>0 && Boolean.FALSE == showLabels[0]);
    }

    public void bindView(boolean forceNoLabel) {
        // The zoom preferences are percentages: 150 gives a factor of 1.5 and 50 gives 0.5.
        float scaleIcon = PrefsManager.slimSidebarZoom/100.0f;
        float scaleText = PrefsManager.slimSidebarZoomLabels/100.0f;
        inflater = LayoutInflater.from(getContext());
        View myItem = inflater.inflate(R.layout.sb_view_sidebar_item, this, true);

        TextView label = myItem.findViewById(R.id.itemLabel);
        label.setText(item.getLabel());
        if (PrefsManager.slimSidebarLabels && !forceNoLabel) {
            label.setVisibility(VISIBLE);
        } else {
            label.setVisibility(GONE);
        }
        if (labelColor!=null) {
            label.setTextColor(labelColor);
        }

        AppCompatImageView img = myItem.findViewById(R.id.itemIcon);
        Bitmap iconBitmap = item.getIcon(getContext());
        if (iconBitmap!=null) {
            img.setImageBitmap(iconBitmap);
        } else {
            img.setImageResource(R.mipmap.ic_launcher);
        }
        // The tint is handled as in SidebarCommandView: a SRC_ATOP filter of the made-opaque
        // colour, with the image alpha taken from the tint's alpha channel.
        if (iconTint!=null) {
            img.setColorFilter(AppDbUtils.makeOpaque(iconTint), PorterDuff.Mode.SRC_ATOP);
            img.setAlpha(Color.alpha(iconTint));
        } else {
            img.setColorFilter(null);
            img.setAlpha(1.0f);
        }

        // getTextSize already returns pixels, so setting the size in COMPLEX_UNIT_PX scales the
        // inflated size: 36 px at a label zoom of 50 becomes 18 px.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize()*scaleText);
        ViewGroup.LayoutParams imgParams = img.getLayoutParams();
        // The compound assignment narrows the float product back to int by truncation, so a 48 px
        // icon at zoom 133 becomes 63 px. The params are changed in place, which happens before
        // the first layout when bindView is called from the constructor.
        imgParams.width *= scaleIcon;
        imgParams = img.getLayoutParams();
        imgParams.height *= scaleIcon;

        // As in SidebarCommandView, a click listener is attached only when the item has an intent
        // URI.
        if (item.getIntentUri()!=null) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.launchItem(item);
                    }
                }
            });
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;

        // Writes straight to the label that the constructor's bindView has already inflated.
        TextView label = findViewById(R.id.itemLabel);
        label.setMaxLines(maxLines);
    }

    public int getMaxLines() {
        return maxLines;
    }
}
