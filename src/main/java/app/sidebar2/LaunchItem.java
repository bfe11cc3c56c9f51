/*
 * Holds one launchable entry (id, intent URI, type, label and icon source) and loads its icon as a
 * Bitmap. getIcon decodes a packaged drawable when iconResourceId is set. Otherwise loadFileIcon
 * reads the image by file name through a content provider and, if that fails, directly from
 * iconPath. Equality and hashing leave out actualPos and sortIdx, so items differing only in
 * position compare equal.
 */
package app.sidebar2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.dalrovo.android.justinstalled.dto.PrefsManager;

import java.io.FileDescriptor;
import java.io.Serializable;

import logging.LogTags;

public class LaunchItem implements Serializable {
    /**
     * Public and mutable, and excluded from equals and hashCode.
     */
    public int actualPos = 0;
    protected Integer itemId;
    protected String intentUri;
    protected Integer type;
    protected String label;
    protected Integer iconResourceId;
    protected String iconPath;
    protected Integer sortIdx;

    private Bitmap loadFileIcon(Context context) {
        try {
            boolean flag = PrefsManager.useExtIconPath;
            // Only the last path segment of iconPath is used: "/icons/mail.png" becomes
            // "mail.png". A path without a slash gives lastIndexOf -1, so substring(0) keeps the
            // whole string. The descriptor is opened read-only.
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(Uri.parse("content://appicons.provider.example/app_icons/" + this.getIconPath().substring(this.getIconPath().lastIndexOf("/") + 1)), "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution.
            options.inSampleSize = 1;
            Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
            // The decoded Bitmap no longer needs the descriptor, so it is closed before returning.
            parcelFileDescriptor.close();
            return image;
        } catch (Exception e) {
            // Fall back to decoding the icon straight from its file path
            Log.w(LogTags.TAG, "queryContentProvider file not found ");
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // decodeFile returns null when the file cannot be decoded, and that null is passed
                // back as is.
                Bitmap image = BitmapFactory.decodeFile(this.getIconPath(), options);
                return image;
            } catch (Exception e1) {
                Log.e(LogTags.TAG, "Error in queryContentProvider2", e1);
            }
        }
        // Reached only when the path-based fallback itself threw.
        return null;
    }

    public Bitmap getIcon(Context context) {
        // A resource id takes precedence; iconPath is consulted only when no id is set.
        if (this.getIconResourceId() == null) {
            return loadFileIcon(context);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), this.iconResourceId);
        }
    }

    public String getIconPath() {
        return iconPath;
    }

    public Integer getIconResourceId() {
        return iconResourceId;
    }

    public Integer getItemId() {
        return itemId;
    }

    public String getIntentUri() {
        return intentUri;
    }

    public String getLabel() {
        return label;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setIconResourceId(Integer iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LaunchItem that = (LaunchItem) o;

        // Each nullable field matches when both sides are null or both are equal. actualPos and
        // sortIdx are not compared.
        if (itemId != null ? !itemId.equals(that.itemId) : that.itemId != null) return false;
        if (intentUri != null ? !intentUri.equals(that.intentUri) : that.intentUri != null)
            return false;
        if (type != null ? !type.equals(that.type) : that.type != null) return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;
        if (iconResourceId != null ? !iconResourceId.equals(that.iconResourceId) : that.iconResourceId != null)
            return false;
        return iconPath != null ? iconPath.equals(that.iconPath) : that.iconPath == null;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the multiply-by-31 scheme, counting null as
        // 0, so equal items hash equally.
        int result = itemId != null ? itemId.hashCode() : 0;
        result = 31 * result + (intentUri != null ? intentUri.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (iconResourceId != null ? iconResourceId.hashCode() : 0);
        result = 31 * result + (iconPath != null ? iconPath.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Includes every field, actualPos and sortIdx too, so two equal items can print
        // differently.
        return "SidebarItem{" +
                "actualPos=" + actualPos +
                ", id=" + itemId +
                ", intentUri='" + intentUri + '\'' +
                ", type=" + type +
                ", label='" + label + '\'' +
                ", iconResourceId=" + iconResourceId +
                ", iconPath='" + iconPath + '\'' +
                ", sortIdx=" + sortIdx +
                '}';
    }
}
