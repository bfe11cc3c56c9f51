/*
 * Wraps a resolved activity and loads its icon and label once from the PackageManager at
 * construction, so repeated display reuses them. toString returns the label for list adapters that
 * render items with toString.
 */
package com.dalrovo.android.justinstalled.db;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

public class ResolveInfoWrapper {

    private ResolveInfo mResolveInfo;

    private Drawable mIcon;
    private CharSequence mLabel;

    public ResolveInfoWrapper(ResolveInfo resolveInfo, Context mContext) {
        mResolveInfo = resolveInfo;
        mIcon = mResolveInfo.loadIcon(mContext.getPackageManager());
        mLabel = mResolveInfo.loadLabel(mContext.getPackageManager());
    }

    @Override
    public String toString() {
        return mLabel.toString();
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public CharSequence getLabel() {
        return mLabel;
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }
}
