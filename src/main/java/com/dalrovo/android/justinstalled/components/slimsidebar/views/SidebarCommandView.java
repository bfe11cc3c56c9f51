/*
 * Shows one LaunchItem as a tappable icon: bindView inflates sb_view_sidebar_command into this
 * layout, sets the icon and an optional tint, and routes clicks to the SidebarController.
 */
package com.dalrovo.android.justinstalled.components.slimsidebar.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import app.sidebar.SidebarController;
import com.dalrovo.android.jinaFS.R;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import app.sidebar2.LaunchItem;

public class SidebarCommandView extends RelativeLayout {
    private LayoutInflater inflater;

    protected LaunchItem command;
    protected SidebarController listener;
    protected Integer tint = null;

    public SidebarCommandView(Context context, LaunchItem command, Integer tint, SidebarController listener) {
        super(context);
        this.command = command;
        this.listener = listener;
        this.tint = tint;

        bindView();
    }

    public void bindView() {
        inflater = LayoutInflater.from(getContext());
        View myItem = inflater.inflate(R.layout.sb_view_sidebar_command, this, true);

        AppCompatImageView img = myItem.findViewById(R.id.itemIcon);
        // If the item returns a null bitmap, the app's launcher icon is used instead.
        Bitmap iconBitmap = command.getIcon(getContext());
        if (iconBitmap!=null) {
            img.setImageBitmap(iconBitmap);
        } else {
            img.setImageResource(R.mipmap.ic_launcher);
        }
        // The tint, passed through AppDbUtils.makeOpaque, is drawn SRC_ATOP over the icon, and
        // Color.alpha(tint), from 0 to 255, goes to ImageView's int setAlpha as the image alpha;
        // with no tint the filter is cleared and the float setAlpha resets the view to fully
        // opaque.
        if (tint!=null) {
            img.setColorFilter(AppDbUtils.makeOpaque(tint), PorterDuff.Mode.SRC_ATOP);
            img.setAlpha(Color.alpha(tint));
        } else {
            img.setColorFilter(null);
            img.setAlpha(1.0f);
        }

        // Items without an intent URI get no click listener, and the controller is checked for
        // null at click time.
        if (command.getIntentUri()!=null) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.launchItem(command);
                    }
                }
            });
        }
    }
}
