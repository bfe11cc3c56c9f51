/*
 * Mutable record of an app's listing and install details. Its natural order puts the most recently
 * updated entries first.
 */
package app.sidebar.prefs;

import java.util.Date;

public class AppInfoBuilder implements Comparable {
    public String packageName;
    public String name;
    public String category;
    public String author;
    public String rating;
    public Date publishedDate;
    public Date updatedDate;
    public String iconUrl;
    public int size;
    public boolean enabled;
    public boolean installed;
    public byte[] iconBytes;
    public String activityName;
    public String appName;
    public String versionName;
    public String installerPackageName;
    public String marketInfo;
    public boolean isSystemApp;
    public boolean isLaunchable;
    public int storeOriginCode;
    public Date installDate;
    public Date updateDate;

    public int compareByUpdateDate(AppInfoBuilder e) {
        // The argument is compared to this, which reverses the order. With updatedDate at 200 ms
        // on this and 100 ms on e, the result is negative, so this sorts first. A null updatedDate
        // on e throws NullPointerException.
        return e.updatedDate.compareTo(this.updatedDate);
    }

    public AppInfoBuilder() {
        // Text fields start empty and dates start at epoch 0, so a fresh instance compares without
        // error. packageName, activityName, appName, versionName and the other unset references
        // stay null.
        this.name = "";
        this.author = "";
        this.category = "";
        this.rating = "";
        this.iconUrl = "";
        this.size = 0;
        this.publishedDate = new Date(0L);
        this.updatedDate = new Date(0L);
        this.enabled = false;
        this.installed = false;
        this.iconBytes = null;
        this.installDate = new Date(0L);
        this.updateDate = new Date(0L);
    }

    @Override
    public int compareTo(Object obj) {
        // A non-AppInfoBuilder argument throws ClassCastException.
        return compareByUpdateDate((app.sidebar.prefs.AppInfoBuilder)obj);
    }
}
