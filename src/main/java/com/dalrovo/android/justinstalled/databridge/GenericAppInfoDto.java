/*
 * Serializable carrier of basic app details (package id, name, version, icon URI, install and
 * uninstall times), built from explicit values, an installed-app record or a monitored-app entry.
 * @Keep keeps the class and its fields from being removed or renamed by code shrinking, so
 * serialized field names stay stable. Only the InstalledAppInfo constructor fills version and
 * dates and sets isAppinfo to true.
 */
package com.dalrovo.android.justinstalled.databridge;

import androidx.annotation.Keep;

import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.scraping.ChangelogScraper;

import java.io.Serializable;

@Keep
public class GenericAppInfoDto implements Serializable {
    @Keep
    public String appID;
    @Keep
    public String appName;
    @Keep
    public String appVersion;
    @Keep
    public String appIconURI;
    /**
     * Zero means no date was given, as the other two constructors leave both dates.
     */
    @Keep
    public long uninstallDate = 0;
    @Keep
    public long installDate = 0;
    @Keep
    public boolean isAppinfo = false;

    public GenericAppInfoDto(String packageName, String appName, String iconUri) {
        this.appID = packageName;
        this.appName = appName;
        this.appIconURI = iconUri;
    }

    public GenericAppInfoDto(InstalledAppInfo appInfo) {
        this.appID = appInfo.getPackageName();
        this.appName = appInfo.getAppName();
        this.appVersion = appInfo.getAppVersion();
        this.appIconURI = appInfo.getAppIconPath();
        this.uninstallDate = appInfo.getUninstallDate();
        this.installDate = appInfo.getInstallDate();
        this.isAppinfo = true;
    }

    public GenericAppInfoDto(ChangelogScraper.MonitoredApp monitoredApp) {
        this.appID = monitoredApp.pname;
        this.appName = monitoredApp.appName;
        this.appIconURI = monitoredApp.appIconURI;
    }

}
