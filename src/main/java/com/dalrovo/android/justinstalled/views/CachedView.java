/*
 * Draws a bitmap held by SidebarOverlayService in place of this layout's own drawing when one
 * exists, and falls back to normal LinearLayout drawing otherwise. Children are still drawn
 * afterwards by the usual dispatch.
 */
package com.dalrovo.android.justinstalled.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

import com.dalrovo.android.justinstalled.components.slimsidebar.services.SidebarOverlayService;

import logging.LogTags;

public class CachedView extends LinearLayout {

    public CachedView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap cachedView = SidebarOverlayService.getCachedBitmap();
        if (cachedView != null) {
            // The cached bitmap is drawn at the top-left corner with no scaling.
            canvas.drawBitmap(cachedView, 0, 0, null);
            Log.d(LogTags.TAG, String.format("CachedView.onDraw: cache"));
        } else {
            Log.d(LogTags.TAG, String.format("CachedView.onDraw: regular"));
            super.onDraw(canvas);
        }
    }
    
    
}
