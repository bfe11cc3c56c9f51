/*
 * Holds one app's catalogue record in an ORMLite table, with the store origin, dates, usage
 * counters, icon location, search keys, categories and size statistics of an installed or formerly
 * installed package. Records are built from package data through the long constructor, from raw
 * SQLite rows through the Cursor constructor, or from JSON through the fromJson methods. Setters
 * keep derived values in step: name setters refresh the search keys, and date setters push
 * lastEventTime forward. Static Cursor readers let list code read single columns without building
 * an object. Icon helpers write bitmaps to the cache file named in appIconPath and then invalidate
 * Picasso's cached copy so the new image is shown.
 */
package com.dalrovo.android.justinstalled.db;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.dto.SearchFilters;
import com.dalrovo.android.justinstalled.utils.AppDbUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.AppFileUtils;
import com.dalrovo.android.justinstalled.utils.SearchUtils;
import com.dalrovo.android.justinstalled.utils.StringUtils2;
import com.squareup.picasso.Picasso;

import app.scraper.AppType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.timeline.RelativeTimeFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.LogTags;

/**
 * One row per app entry; the table name is fixed here, and the Cursor readers below use the same
 * column names as the annotated fields.
 */
@DatabaseTable(tableName = "installedappinfo")
public class InstalledAppInfo implements Serializable {
	
	/**
	 * Store codes stored in storeOriginCode; calcStoreOriginCode, getInstallerUri, buildMarketUri
	 * and forceStoreOriginCode all switch on these numeric values, so renumbering them changes
	 * every one of those mappings.
	 */
	public static final int STORE_UNKNOWN = -1;
	public static final int STORE_SYSTEM = 0;
	public static final int STORE_GOOGLE = 1;
	public static final int STORE_SAMSUNG = 3;
	public static final int STORE_AMAZON = 2;
	public static final int STORE_FDROID = 4;
	/**
	 * Marks a dual-app activity name: the user serial sits between DUAL_PREFIX and DUAL_SUFFIX,
	 * and the real activity class name follows it, e.g. "{{10}}com.x.Main".
	 */
	public static final String DUAL_PREFIX = "{{";
	public static final String DUAL_SUFFIX = "}}";

	/**
	 * Generated by the database on insert; allowGeneratedIdInsert lets a record that already
	 * carries an id, such as one built by the copy constructor, keep it.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private Integer id;

    @DatabaseField
    protected String appName;

    @DatabaseField
    protected String packageName;
    
    @DatabaseField
    protected String activityName;
    
    @DatabaseField
    protected String appVersion;
    
    @DatabaseField
    protected String storeOrigin;

    /**
     * Derived from storeOrigin and isSystem by calcStoreOriginCode unless set directly through
     * forceStoreOriginCode or setStoreOriginCode.
     */
    @DatabaseField
    protected int storeOriginCode;

    @DatabaseField(index=true)
    protected boolean isSystem;
    
	@DatabaseField(index=true)
	protected long installDate;

    @DatabaseField(index=true)
	protected boolean hidden;

    @DatabaseField
    protected boolean dontScrape;

    @DatabaseField(index=true)
    protected boolean uninstalled;

    @DatabaseField(index=true)
	protected long updateDate;

	@DatabaseField
	protected long uninstallDate;

	@DatabaseField
	protected long launchCnt;

    @DatabaseField
    protected long launchCntSysPrev;

    @DatabaseField
    protected long lastUsed;
	
	/**
	 * Raw icon bytes column; setAppIcon accepts only null, so new icons go to the file named by
	 * appIconPath instead.
	 */
	@DatabaseField(dataType = DataType.BYTE_ARRAY)
	protected byte[] appIcon;

	@DatabaseField
	protected String appIconPath;

	@DatabaseField
	protected boolean isCustomIcon;

	@DatabaseField
	protected int proposedCnt;
	
	@DatabaseField
	protected long lastProposed;
	
	@DatabaseField(index=true)
	protected String marketCategory;

    @DatabaseField
    protected String marketCategoryENG;

    @DatabaseField(index=true)
    protected String personalCategory;

	@DatabaseField(columnName="separator")
	protected boolean separator;

	/**
	 * Lazy ORMLite collection of the link rows whose "app" field points at this record; its rows
	 * are read from the database only when the collection is iterated.
	 */
	@ForeignCollectionField(eager = false, foreignFieldName = "app")
 	protected ForeignCollection<InstalledAppsTags> appsTags;
	
	@DatabaseField(index=true)
	protected boolean isLaunchable;
	
	@DatabaseField
	protected float price;
	
	@DatabaseField
	protected float rating;
	
	@DatabaseField
	protected boolean isGame;
	
	@DatabaseField
	protected boolean isFavorite;

	@DatabaseField
	protected boolean hasBackup;

	@DatabaseField
	protected String currency;
	
	/**
	 * Search keys derived from appName by setAppName and the long constructor: a keypad encoding,
	 * an ASCII-folded form, and the folded form with spaces removed.
	 */
	@DatabaseField
	protected String appNameT9;

	@DatabaseField
	protected String appNameNormalized;

	@DatabaseField
	protected String appNameNormalizedNoSp;
    
    @DatabaseField
    protected boolean manualPicked;
    
    @DatabaseField
    protected int sortIdx;

    @DatabaseField
    protected int sortIdx2;

    @DatabaseField
    protected long totalFgTime;

    @DatabaseField
    protected boolean excludeFromStatsSort;

    /**
     * Second searchable name with its own keypad encoding and a spaceless, commaless form, both
     * refreshed by setAuxName.
     */
    @DatabaseField
	protected String auxName;

	@DatabaseField
	protected String auxNameNoSp;

	@DatabaseField
	protected String auxNameT9;

	/**
	 * Three states: null means no author has been looked up yet (isAuthorNotYetScraped), "#n/a#"
	 * means the lookup found none (setAuthorNotAvailabel), any other value is a real author
	 * (isAuthorPresent).
	 */
	@DatabaseField
	protected String author;

	/**
	 * Latest of the install, uninstall, update and last-used times, kept by updateLastEvent; the
	 * LASTEVENT sort in getDisplayDate reads it.
	 */
	@DatabaseField
	protected long lastEventTime;

	/**
	 * Byte counts filled by setPackageStatsInfo; getTotalSize adds code, data and media, leaving
	 * cache out.
	 */
	@DatabaseField
	protected long totalCodeSize;

	@DatabaseField
	protected long totalCacheSize;

	@DatabaseField
	protected long totalDataSize;

	@DatabaseField
	protected long totalMediaSize;

	/**
	 * Plain field with no column annotation, so it is not stored in the table; it starts true and
	 * only the copy constructor carries it over.
	 */
	public boolean statsNotFound = true;
	/**
	 * Builds a record from a raw SQLite row; every listed column must be in the cursor, because
	 * getColumnIndexOrThrow throws IllegalArgumentException for a missing one.
	 */
	public InstalledAppInfo(Cursor c) {
        id = c.getInt(c.getColumnIndexOrThrow("id"));
		appName = c.getString(c.getColumnIndexOrThrow("appName"));
		packageName = c.getString(c.getColumnIndexOrThrow("packageName"));
		activityName = c.getString(c.getColumnIndexOrThrow("activityName"));
		storeOrigin = c.getString(c.getColumnIndexOrThrow("storeOrigin"));
		installDate = c.getLong(c.getColumnIndexOrThrow("installDate"));
        uninstallDate = c.getLong(c.getColumnIndexOrThrow("uninstallDate"));
        updateDate = c.getLong(c.getColumnIndexOrThrow("updateDate"));
		// Booleans are stored as integers, so only a stored 1 reads as true; 0 or any other value
		// reads as false.
		hidden = (1 == c.getInt(c.getColumnIndexOrThrow("hidden")));
		isSystem = (1 == c.getInt(c.getColumnIndexOrThrow("isSystem")));
        uninstalled = (1 == c.getInt(c.getColumnIndexOrThrow("uninstalled")));
        launchCnt = c.getInt(c.getColumnIndexOrThrow("launchCnt"));
        lastUsed = c.getLong(c.getColumnIndexOrThrow("lastUsed"));
		storeOriginCode = c.getInt(c.getColumnIndexOrThrow("storeOriginCode"));
		// A stored code of 0 is recomputed from storeOrigin and isSystem, so a row with a store
		// name but code 0 picks up that store's code.
		if (storeOriginCode == 0) storeOriginCode = calcStoreOriginCode(storeOrigin, isSystem);
		marketCategory = c.getString(c.getColumnIndexOrThrow("marketCategory"));
        marketCategoryENG = c.getString(c.getColumnIndexOrThrow("marketCategoryENG"));
        personalCategory = c.getString(c.getColumnIndexOrThrow("personalCategory"));
		isLaunchable = (1 == c.getInt(c.getColumnIndexOrThrow("isLaunchable")));
		appIcon = c.getBlob(c.getColumnIndexOrThrow("appIcon"));
		price = c.getFloat(c.getColumnIndexOrThrow("price"));
		rating = c.getFloat(c.getColumnIndexOrThrow("rating"));
		isGame = (1 == c.getInt(c.getColumnIndexOrThrow("isGame")));
		currency = c.getString(c.getColumnIndexOrThrow("currency"));
		dontScrape = 1 == c.getInt(c.getColumnIndexOrThrow("dontScrape"));
		appNameT9 = c.getString(c.getColumnIndexOrThrow("appNameT9"));
		appNameNormalized = c.getString(c.getColumnIndexOrThrow("appNameNormalized"));
		appVersion = c.getString(c.getColumnIndexOrThrow("appVersion"));
		appIconPath = c.getString(c.getColumnIndexOrThrow("appIconPath"));
		isCustomIcon = (1 == c.getInt(c.getColumnIndexOrThrow("isCustomIcon")));
		lastProposed = c.getLong(c.getColumnIndexOrThrow("lastProposed"));
		proposedCnt = c.getInt(c.getColumnIndexOrThrow("proposedCnt"));
		manualPicked = (1 == c.getInt(c.getColumnIndexOrThrow("manualPicked")));
		sortIdx = c.getInt(c.getColumnIndexOrThrow("sortIdx"));
        launchCntSysPrev = c.getLong(c.getColumnIndexOrThrow("launchCntSysPrev"));
        totalFgTime = c.getLong(c.getColumnIndexOrThrow("totalFgTime"));
        excludeFromStatsSort = (1 == c.getInt(c.getColumnIndexOrThrow("excludeFromStatsSort")));
        appNameNormalizedNoSp = c.getString(c.getColumnIndexOrThrow("appNameNormalizedNoSp"));
        author = c.getString(c.getColumnIndexOrThrow("author"));
        lastEventTime = c.getLong(c.getColumnIndexOrThrow("lastEventTime"));
        totalCacheSize = c.getLong(c.getColumnIndexOrThrow("totalCacheSize"));
        totalCodeSize = c.getLong(c.getColumnIndexOrThrow("totalCodeSize"));
        totalDataSize = c.getLong(c.getColumnIndexOrThrow("totalDataSize"));
        totalMediaSize = c.getLong(c.getColumnIndexOrThrow("totalMediaSize"));
        isFavorite = (1 == c.getInt(c.getColumnIndexOrThrow("isFavorite")));
        sortIdx2 = c.getInt(c.getColumnIndexOrThrow("sortIdx2"));
        auxName = c.getString(c.getColumnIndexOrThrow("auxName"));
        auxNameT9 = c.getString(c.getColumnIndexOrThrow("auxNameT9"));
        auxNameNoSp = c.getString(c.getColumnIndexOrThrow("auxNameNoSp"));
		hasBackup = (1 == c.getInt(c.getColumnIndexOrThrow("hasBackup")));
    }

    /**
     * Prefixes the activity name with the user serial, e.g. ("com.x.Main", 10) gives
     * "{{10}}com.x.Main"; getUserSerialID and getCleanActivityName take that apart again.
     */
    public static String appendUserID(String activityName, long userID){
    	return DUAL_PREFIX +userID+DUAL_SUFFIX+activityName;
    }
    /**
     * Maps the installer package name to a store code by substring tests in a fixed order, so the
     * first match wins: a name containing both "amazon" and "com.android.vending" yields
     * STORE_AMAZON.
     */
    public static int calcStoreOriginCode(String storeOrigin, boolean isSystem) {
		int storeOriginCodeAux = STORE_UNKNOWN; //-1 means unknown origin
		// Only an empty origin on a system app yields STORE_SYSTEM; an empty origin on a user app,
		// or a non-empty origin matching none of the tests, stays STORE_UNKNOWN.
		if (StringUtils2.isNullOrEmpty(storeOrigin) && isSystem) {
			storeOriginCodeAux = STORE_SYSTEM;
		} else if (!StringUtils2.isNullOrEmpty(storeOrigin) && storeOrigin.contains("amazon")) {
			storeOriginCodeAux = STORE_AMAZON;
		} else if (!StringUtils2.isNullOrEmpty(storeOrigin) && storeOrigin.contains("samsung")) {
			storeOriginCodeAux = STORE_SAMSUNG;
		} else if (!StringUtils2.isNullOrEmpty(storeOrigin) && storeOrigin.contains("fdroid")) {
			storeOriginCodeAux = STORE_FDROID;
		} else if (!StringUtils2.isNullOrEmpty(storeOrigin) && storeOrigin.contains("com.android.vending")) {
			storeOriginCodeAux = STORE_GOOGLE;
		}  else if (StringUtils2.isNullOrEmpty(storeOrigin)) {
			if (!isSystem) {
				storeOriginCodeAux = STORE_UNKNOWN;
			}
		}
		return storeOriginCodeAux;
	}
    
    /**
     * Parses the text and delegates to the JSONObject overload; malformed JSON or a missing
     * required key such as "_id" or "g" is logged and gives null instead of an exception.
     */
    public static InstalledAppInfo fromJsonBase(String jsonObj) {
    	try {
	    	JSONObject jsonObject = new JSONObject(jsonObj);
	    	return fromJsonBase(jsonObject);
    	} catch (JSONException je) {
            Log.e(LogTags.TAG, "Error decoding JSON", je);
    	}
    	return null;
    }

    /**
     * Same as fromJsonBase(String) for the full form; any JSONException, including one for a
     * missing "name", "store", "installed", "system" or "launchable", is logged and gives null.
     */
    public static InstalledAppInfo fromJsonFull(String jsonObj) {
    	try {
	    	JSONObject jsonObject = new JSONObject(jsonObj);
	    	return fromJsonFull(jsonObject);
    	} catch (JSONException je) {
            Log.e(LogTags.TAG, "Error decoding JSON", je);
    	}
    	return null;
    }

    /**
     * Reads one column from the current cursor row without building the whole record.
     */
    public static String getAppNameNormalized(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("appNameNormalized"));
    }

    /**
     * Strips the dual-app marker: for "{{10}}com.x.Main" the last "}}" is at index 4, so
     * substring(6) returns "com.x.Main"; names without the prefix, and null, come back unchanged.
     */
    private String getCleanActivityName() {
		if (activityName!=null && activityName.startsWith(DUAL_PREFIX)){
			return activityName.substring(activityName.lastIndexOf(DUAL_SUFFIX)+2);
		}
		return activityName;
	}

    /**
     * Static twin of isDualApp for callers that hold only the activity name.
     */
    public static boolean isDualAppActivity(String activityName) {
		return activityName!=null && activityName.startsWith(DUAL_PREFIX);
	}

    /**
     * Empty record for ORMLite, which needs a no-argument constructor to build rows it reads, and
     * for the JSON factories, which fill fields afterwards.
     */
    public InstalledAppInfo() {
	}


    public InstalledAppInfo(String appName, String packageName, String activityName, String appVersion, String storeOrigin,
                            String marketCategory, long installDate, long updateDate, boolean isSystem,
							boolean isLaunchable, byte[] appIcon, String appIconPath) {
		this(appName, packageName, activityName, appVersion, storeOrigin, marketCategory, installDate, updateDate, isSystem, isLaunchable, appIcon, appIconPath, null);
	}
	/**
	 * Builds a fresh record from package data and derives the search keys and store code at once;
	 * hidden and isCustomIcon start false and usage counters keep their zero defaults.
	 */
	public InstalledAppInfo(String appName, String packageName, String activityName, String appVersion, String storeOrigin,
                            String marketCategory, long installDate, long updateDate, boolean isSystem,
							boolean isLaunchable, byte[] appIcon, String appIconPath, String author) {
		super();
		
		this.appName = appName;
		// The three name keys are derived here in the same way setAppName derives them, so search
		// works on a record that has not been saved yet.
		this.appNameT9 = SearchUtils.encode(appName);
		this.appNameNormalized = SearchUtils.foldToAscii(appName);
		this.packageName = packageName;
		this.activityName = activityName;
		this.appVersion = appVersion;
		this.storeOrigin = storeOrigin;
		this.installDate = installDate;
        this.updateDate = updateDate;
		this.isSystem = isSystem;
		this.isLaunchable = isLaunchable;
		this.hidden = false;
		// The store code depends on isSystem, so both fields must be assigned before this call.
		this.storeOriginCode = calcStoreOriginCode(storeOrigin, isSystem);
		this.marketCategory = marketCategory;
		this.appIcon = appIcon;
		this.appIconPath = appIconPath;
        this.isCustomIcon = false;
		this.appNameNormalizedNoSp = appNameNormalized.replace(" ","");
		this.author = author;
	}
	
	/**
	 * Copies every field from p, id included, so saving the copy affects the same row; a null p
	 * leaves all defaults in place.
	 */
	public InstalledAppInfo(InstalledAppInfo p) {
		super();

        if (p==null) return;

		id =  p.id;
		appName = p.appName; 
		packageName = p.packageName;
		activityName = p.activityName;
		installDate = p.installDate;
		// Plain field assignment: the copy refers to the same icon byte array and the same lazy
		// tag collection as p.
		appIcon = p.appIcon;
        updateDate = p.updateDate;
		hidden = p.hidden;
		isSystem = p.isSystem;
        uninstalled = p.uninstalled;
		uninstallDate = p.uninstallDate;
		launchCnt = p.launchCnt;
		storeOrigin = p.storeOrigin; 
		storeOriginCode = p.storeOriginCode;
		marketCategory = p.marketCategory;
        marketCategoryENG = p.marketCategoryENG;
        personalCategory = p.personalCategory;
		isLaunchable = p.isLaunchable;
		price = p.price;
		rating = p.rating;
		isGame = p.isGame;
        lastUsed = p.lastUsed;
		currency = p.currency;
		dontScrape = p.dontScrape;
		appNameT9 = p.appNameT9;
		appVersion =  p.appVersion;
		isCustomIcon = p.isCustomIcon;
		appNameNormalized = p.appNameNormalized;
		lastProposed = p.lastProposed;
		proposedCnt = p.proposedCnt;
		manualPicked = p.manualPicked;
		appsTags = p.appsTags;
        appIconPath = p.appIconPath;
        sortIdx = p.sortIdx;
        launchCntSysPrev = p.launchCntSysPrev;
        totalFgTime = p.totalFgTime;
        excludeFromStatsSort = p.excludeFromStatsSort;
        appNameNormalizedNoSp = p.appNameNormalizedNoSp;
        author = p.author;
        lastEventTime = p.lastEventTime;
        totalCodeSize = p.totalCodeSize;
        totalCacheSize = p.totalCacheSize;
        totalDataSize = p.totalDataSize;
        totalMediaSize = p.totalMediaSize;
        sortIdx2 = p.sortIdx2;
        isFavorite = p.isFavorite;
        separator = p.separator;
        auxName = p.auxName;
        auxNameNoSp = p.auxNameNoSp;
        auxNameT9 = p.auxNameT9;
		hasBackup = p.hasBackup;
        statsNotFound = p.statsNotFound;
	}

	/**
	 * Rewrites this record's activity name in the dual-app form for the given user serial; calling
	 * it twice stacks a second prefix in front of the first.
	 */
	public void appendUserID(long userID) {
		this.activityName = appendUserID(getActivityName(),userID);
	}
	public boolean dontScrape() {
    	return dontScrape;
    }
	
	/**
	 * Reads the cached icon file and returns it Base64-encoded through AppDbUtils.bitmapToBase64.
	 */
	public String exportIcon() {
		Bitmap bmp = BitmapFactory.decodeFile(getAppIconPath());
		return AppDbUtils.bitmapToBase64(bmp);
	}

    /**
     * Writes the icon to the cache, records its path, then drops Picasso's cached image for that
     * file URI so views reload the new bitmap.
     */
    public String extractAndSaveIcon(Context c) {
        String appIconPathAux = AppDbUtils.saveAppIconToCache(c, this);
        setAppIconPath(appIconPathAux);

        Picasso.with(c)
                .invalidate("file:///" + appIconPathAux);
        return appIconPathAux;
    }

    /**
     * Sets the code directly and writes a "forced_" origin name that isStoreOriginForced detects;
     * code -1 clears the origin, and codes outside -1..4, as well as 0, leave storeOrigin as it
     * was.
     */
    public void forceStoreOriginCode(int newOriginCode) {
		this.storeOriginCode = newOriginCode;
		switch(newOriginCode) {
		case -1: this.setStoreOrigin(null); break;
		case 1: this.setStoreOrigin("forced_google"); break;
		case 2: this.setStoreOrigin("forced_amazon"); break;
		case 3: this.setStoreOrigin("forced_samsung"); break;
		case 4: this.setStoreOrigin("forced_fdroid"); break;
		}
	}

	public String getActivityName() {
		return activityName;
	}

    public byte[] getAppIcon() {
		return appIcon;
	}

	/**
	 * Decodes the cached icon file each time it is called; BitmapFactory yields null when the file
	 * cannot be decoded.
	 */
	public Bitmap getAppIconAsBitmap() {
		return BitmapFactory.decodeFile(getAppIconPath());
	}

	public String getAppIconPath() {
		return appIconPath;
	}
	public String getAppName() {
		return appName;
	}

	public String getAppNameNormalizedNoSp() {
		return appNameNormalizedNoSp;
	}

	public String getAppNameT9() {
		return appNameT9;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	public String getAuthor() {
		return author;
	}

	public String getAuxName() {
		return auxName;
	}

	public String getAuxNameNoSp() {
		return auxNameNoSp;
	}

	public String getAuxNameT9() {
		return auxNameT9;
	}

	/**
	 * Key built from the package name and a checksum of the version text, e.g. "com.x#" followed
	 * by the checksum.
	 */
	public String getBaseName(){
		return getPackageName()+"#"+ StringUtils2.computeChecksum(getAppVersion());
	}

	/**
	 * Same decode as getAppIconAsBitmap, but any exception is logged and turned into null.
	 */
	public Bitmap getCachedAppIcon() {
        try {
			return BitmapFactory.decodeFile(getAppIconPath());
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in getCachedAppIcon", e);
            return null;
        }

    }
	/**
	 * Uses the activity name with any dual-app marker stripped, since the component must name a
	 * real activity class.
	 */
	public ComponentName getComponentName() {
        return new ComponentName(getPackageName(), getCleanActivityName());
    }

	/**
	 * When notToday is false, this always shows the absolute date and time of the update or
	 * install, according to SearchFilters.currentIncludeUpdated. The sort order is ignored in that
	 * case.
	 */
	public String getDisplayDate(Resources resources, SearchFilters.SortOrder sortOrder, boolean notToday, boolean dateOnly) {
		// isADate decides the output style: true gives relative "time ago" text, false gives an
		// absolute date and time.
		Date d;
		boolean isADate = true;
		if (!notToday) return AppSettings.formatDateTime(new Date( SearchFilters.currentIncludeUpdated ? getUpdateDate() : getInstallDate() ));
		switch(sortOrder) {
		case LASTEVENT:
			d = new Date(getLastEventTime());
			break;
		case UPDATED:
			d = new Date(getUpdateDate());
			break;
			case FIRSTINSTALLED:
				case INSTALLED: d = new Date(getInstallDate());
			break;
		case LASTUSED:
			d = new Date(getLastUsed());
			break;

			// For usage sorts the date is now minus total foreground time, so relative formatting
			// shows the usage as an age: 2 hours of foreground time reads as 2 hours ago.
			case LESSUSED: case MOSTUSED:
				Date nowToo = new Date();
				d = new Date(nowToo.getTime() - getTotalFgTime());
			break;
		// Sort orders not listed above fall back to the install or update date and are shown in
		// absolute form.
		default: d = new Date(SearchFilters.currentIncludeUpdated ? getUpdateDate() : getInstallDate());
			isADate = false;
		}

		return isADate ? RelativeTimeFormatter.formatTimeAgoWithStyle(resources, d, dateOnly) : AppSettings.formatDateTime(d);
	}

	/**
	 * A personal category overrides the market one; setPersonalCategory turns "" into null so
	 * clearing it brings the market category back.
	 */
	public String getFinalCategory() {
        return getPersonalCategory()!=null ? getPersonalCategory() : getMarketCategory();
    }

    /**
     * Maps the game flag to the scraper's app type; every non-game is AppType.APP.
     */
    public AppType getGender() {
		return isGame() ? AppType.GAME : AppType.APP;
	}

	public Integer getId() {
		return id;
	}

    public long getInstallDate() {
		return installDate;
	}

    public String getInstallerUri() {
		String installerURI = null;
		switch (this.getStoreOriginCode()) {
			case 1: installerURI = "market://details?id="; break;
			case 2: installerURI = "amzn://apps/android?p="; break;
			case 3: installerURI = "samsungapps://ProductDetail/"; break;
		}
		if (installerURI != null) installerURI += this.getPackageName();
		return installerURI;
	}
	public long getLastEventTime() {
		return lastEventTime;
	}

    public long getLastProposed() {
        return lastProposed;
    }

    public String getMarketCategory() {
		return marketCategory;
	}

	/**
	 * Notes live in a text file under the "appnotes" files folder, named like the icon file but
	 * ending in ".txt"; a missing file gives "".
	 */
	public String getNotes(Context ctx) {
		File dir = AppFileUtils.getFilesSubDir(ctx, "appnotes");
		File f = new File(dir, AppFileUtils.buildIconFileName(this, ".txt"));
		String notes = "";
		if (f.exists()) {
			notes = AppFileUtils.readFileToString(f);
		}

		return notes;
	}

	/**
	 * Loads the icon the package itself declares, ignoring any custom or cached icon; returns null
	 * if the package is not installed.
	 */
	public Bitmap getOriginalAppIcon(Context context) {
        PackageInfo pi;
        Bitmap bitmap = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), 0);
            bitmap = AppDbUtils.getBitmapFromDrawable(context, pi.applicationInfo.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LogTags.TAG, "Error in getAppIcon", e);
        }
        return bitmap;
    }

	public String getPackageName() {
		return packageName;
	}

	public String getPersonalCategory() {
		return personalCategory;
	}

	public float getPrice() {
		return price;
	}

	public int getProposedCnt() {
		return proposedCnt;
	}

	public float getRating() {
		return rating;
	}

    public int getSortIdx2() {
        return sortIdx2;
    }

    public int getStoreOriginCode() {
		return storeOriginCode;
	}

	/**
	 * Looks the tags up by this record's id, so the record must already have been saved.
	 */
	public List<PersonalTags> getTags(Context context, boolean refilter) {
		return DatabaseHelper.getPersonalTags(context, getId(), refilter);
	}

	public long getTotalCacheSize() {
		return totalCacheSize;
	}

	public long getTotalCodeSize() {
		return totalCodeSize;
	}

	public long getTotalDataSize() {
		return totalDataSize;
	}

	@SuppressLint("DefaultLocale")
	public String getTotalFgTimeAsString() {
		return StringUtils2.formatDuration(totalFgTime);
	}

	public long getTotalMediaSize() {
		return totalMediaSize;
	}

	/**
	 * Cache size is left out; code, data and media bytes are summed.
	 */
	public long getTotalSize() {
		return totalDataSize + totalCodeSize + totalMediaSize;
	}

	/**
	 * Converts bytes to mebibytes by two divisions by 1024: 5,242,880 bytes gives 5.0.
	 */
	public float getTotalSizeMb() {
		long totalSize = getTotalSize();
		float totalMbCode = ((float) totalSize/1024)/1024;
		return totalMbCode;
	}

	public long getUninstallDate() {
		return uninstallDate;
	}

	public long getUpdateDate() {
		return updateDate;
	}

	/**
	 * Parses the serial between the markers: in "{{10}}com.x.Main" the text from index 2 up to the
	 * first "}}" at index 4 is "10", giving 10; non-dual names and unparsable serials give -1.
	 */
	public long getUserSerialID(){
		if (activityName!=null && activityName.startsWith(DUAL_PREFIX)){
			try {
				String striID = activityName.substring(DUAL_PREFIX.length(), activityName.indexOf(DUAL_SUFFIX));
				return Long.parseLong(striID);
			} catch (Exception e) {
				Log.e(LogTags.TAG, "Error in getUserID", e);
			}
		}
		return -1;
	}
    public boolean hasBackup() {
		return hasBackup;
	}

	/**
	 * Builds an ORMLite subquery of the tag ids linked to this app, then looks for a tag with the
	 * same name among those ids; an SQL error is logged and reported as false.
	 */
	public boolean hasTag(final Context context, PersonalTags tag) {
        try {
            final QueryBuilder<InstalledAppsTags, Integer> appsTags = DatabaseHelper.getHelper(context).getDaoInstalledAppsTags().queryBuilder();
            appsTags.selectColumns("tagID").where().eq("appID", getId());

            final QueryBuilder<PersonalTags, Integer> personalTags = DatabaseHelper.getHelper(context).getDaoPersonalTags().queryBuilder();
            Where<PersonalTags, Integer> where = personalTags.where();
            where.eq("tagName", tag.getTagName());
            where.and().in("id", appsTags);
            List<PersonalTags> tags = where.query();
            return tags.size() > 0;
        } catch (SQLException se) {
            Log.e(LogTags.TAG, "Error in getTags", se);
            return false;
        }
    }

    /**
     * True only for a real author, not for the unscraped null or the "#n/a#" marker.
     */
    public boolean isAuthorPresent() {
        return author!= null && !StringUtils2.equals(author, "#n/a#");
    }
    public boolean isCustomIcon() {
        return isCustomIcon;
    }

	public boolean isDualApp() {
		return activityName!=null && activityName.startsWith(DUAL_PREFIX);
	}

	public boolean isFavorite() {
        return isFavorite;
    }
    public boolean isGame() {
		return isGame;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isManualPicked() {
        return manualPicked;
    }

    /**
     * Returns false as soon as the package appears in the installed list, and also when that list
     * cannot be read, so a failed lookup counts as present.
     */
    public boolean isNotExistent(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages;
        try {
            packages = pm.getInstalledPackages(0);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in isNotExistent", e);
            return false;
        }
        for (PackageInfo packageInfo : packages) {
            if (packageName.equals(packageInfo.packageName)) {
                return false;
            }
        }

        // Only on API level 26 a package missing from the installed list gets a second check: if
        // it exposes any launcher activity it still counts as present.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.O) {
            try {
                Intent intentApp = new Intent(Intent.ACTION_MAIN);
                intentApp.addCategory(Intent.CATEGORY_LAUNCHER);
                intentApp.setPackage(getPackageName());

                List<ResolveInfo> appList = pm.queryIntentActivities(intentApp, 0);
                if (appList != null && appList.size() > 0)
                    return false;
            } catch (Exception e1) {
                Log.e(LogTags.TAG, "Error in isNotExistent", e1);
            }
        }

        return true;
    }

	/**
	 * Detects the "forced_" origin names written by forceStoreOriginCode.
	 */
	public boolean isStoreOriginForced() {
		return !StringUtils2.isNullOrEmpty(storeOrigin) && storeOrigin.startsWith("forced_");
	}

	/**
	 * Any failure in the lookup, such as an uninstalled package, reads as disabled.
	 */
	public boolean isSystemEnabled(Context context) {
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(getPackageName(), 0);
        } catch (Exception exc) {}

        return (ai!=null) ? ai.enabled : false;
    }

    /**
     * Like isSystemEnabled, but the not-found error is logged only when the record is not already
     * marked uninstalled.
     */
    public boolean isSystemEnabledRT(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(getPackageName(), 0);
            return (ai!=null) ? ai.enabled : false;
        } catch (PackageManager.NameNotFoundException pnfe) {
            if (!isUninstalled())
                Log.e(LogTags.TAG, "Error in isSystemEnabledRT", pnfe);
            return false;
        }
    }

    public boolean isUninstalled() {
        return uninstalled;
    }

    /**
     * Non-zero code, data or media size is taken to mean statistics were already collected; cache
     * size alone does not count.
     */
    public boolean packageStatsAlreadyExist() {
        return getTotalSize() > 0;
    }

    /**
     * Rebuilds the normal icon; the flag false means dual apps still get a badged icon and other
     * apps get the extracted one.
     */
    public void resetAppIcon(Context context) {
        resetAppIcon(context, false);
    }

    /**
     * Only null is accepted; any non-null array throws, so icons cannot be written into the byte
     * column.
     */
    public void setAppIcon(byte[] appIcon) {
        if (appIcon!=null) throw new RuntimeException("Unexpected not null appIcon");
        this.appIcon = appIcon;
    }

    /**
     * A null name is stored but the T9, normalized and spaceless keys keep their old values.
     */
    public void setAppName(String appName) {
		this.appName = appName;
		if (appName!=null) {
			this.appNameT9 = SearchUtils.encode(appName);
			this.appNameNormalized = SearchUtils.foldToAscii(appName);
            this.appNameNormalizedNoSp = appNameNormalized.replace(" ", "");
		}
	}

    public void setAppNameNormalizedNoSp(String appNameNormalizedNoSp) {
        this.appNameNormalizedNoSp = appNameNormalizedNoSp;
        this.appNameNormalizedNoSp = appNameNormalized.replace(" ","");
    }

    /**
     * Formats the version as name plus code: ("1.2", 34) gives "1.2 (34)"; an empty or null name
     * gives "(34)".
     */
    public void setAppVersion(String baseName, int versionCode){
        setAppVersion(StringUtils2.isNullOrEmpty(baseName) ? "("+versionCode+")" : baseName+" ("+versionCode+")");
    }
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * The spaceless form drops commas as well as spaces: "Foo, Bar" becomes "FooBar"; a null name
	 * leaves both derived keys unchanged.
	 */
	public void setAuxName(String auxName) {
		this.auxName = auxName;
		if (auxName!=null) {
			this.auxNameT9 = SearchUtils.encode(auxName);
			this.auxNameNoSp = this.auxName.replace(",", "").replace(" ", "");
		}
	}
	
	/**
	 * Overwrites the cached icon file with the given bitmap and marks the icon as custom;
	 * failures, including a null bitmap, are logged and leave the flag as it was.
	 */
	public void setCustomAppIcon(Bitmap icon, Context context) {
		
		try {
			String appIconPath = this.getAppIconPath();
			// Without a path there is no file to write, so the current icon is first saved to the
			// cache to obtain one.
			if (StringUtils2.isNullOrEmpty(appIconPath)) {
				appIconPath = AppDbUtils.saveAppIconToCache(context, this);
				this.setAppIconPath(appIconPath);
			}
			File file = new File(appIconPath);
			FileOutputStream out = new FileOutputStream(file);
 			// PNG is lossless, so the quality value 90 has no effect on the result.
 			icon.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			
			this.setCustomIcon(true); 
			
			// Picasso keys its cache by this file URI; without invalidation the old image would
			// keep showing.
			Picasso.with(context)
	            .invalidate("file:///" + this.getAppIconPath());
		}
		catch(Exception exc) {
			Log.e(LogTags.TAG, "Error in setCustomAppIcon", exc);
		}
	}

    public void setCustomIcon(boolean customIcon) {
        this.isCustomIcon = customIcon;
    }

	public void setDontScrape(boolean dont) {
		this.dontScrape = dont;
	}

	/**
	 * Saves the given bitmap under a cache name built from package and activity name, so each
	 * dual-app user keeps a separate icon file.
	 */
	public void setDualAppIcon(Bitmap icon, Context context) {

		try {
			String appIconPath = AppDbUtils.saveAppIconToCache(context, getPackageName(), getActivityName(), icon);
			this.setAppIconPath(appIconPath);
			Picasso.with(context)
					.invalidate("file:///" + this.getAppIconPath());
		}
		catch(Exception exc) {
			Log.e(LogTags.TAG, "Error in setCustomAppIcon", exc);
		}
	}

	public void setExcludeFromStatsSort(boolean excludeFromStatsSort) {
        this.excludeFromStatsSort = excludeFromStatsSort;
    }

    /**
     * Removing the favorite flag also resets the rating to 0.
     */
    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
        if (!favorite)
            this.rating = 0f;
    }

    public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Each date setter, this one included, calls updateLastEvent, so lastEventTime can only move
	 * forward here.
	 */
	public void setInstallDate(long installDate) {
		this.installDate = installDate;
        updateLastEvent();
    }

	public void setIsGame(boolean isGame) {
		this.isGame = isGame;
	}

	public void setIsLaunchable(boolean isLaunchable) {
		this.isLaunchable = isLaunchable;
	}

    public void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public void setLastProposed(long lastProposed) {
		this.lastProposed = lastProposed;
	}

	public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
        updateLastEvent();
    }

    public void setLaunchCnt(long launchCnt) {
		this.launchCnt = launchCnt;
	}

    public void setLaunchCntSysPrev(long launchCntSysPrev) {
        this.launchCntSysPrev = launchCntSysPrev;
    }

    public void setManualPicked(boolean manualPicked) {
        this.manualPicked = manualPicked;
    }

    public void setMarketCategory(String marketCategory) {
		this.marketCategory = marketCategory;
	}

    public void setMarketCategoryENG(String marketCategory) {
        this.marketCategoryENG = marketCategory;
    }

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Folds internal and external sizes into the four totals; for one specific package name every
	 * total is halved.
	 */
	public void setPackageStatsInfo(PackageStats packageStats) {
		int div = 1;
		if (StringUtils2.equals("com.dalrovo.android.jinaFS", packageStats.packageName)) {
			div = 2;
		}
		totalCacheSize = (packageStats.cacheSize+packageStats.externalCacheSize)/div;
		totalDataSize = (packageStats.dataSize+packageStats.externalDataSize)/div;
		totalCodeSize =  (packageStats.codeSize+packageStats.externalCodeSize)/div;
		totalMediaSize =  (packageStats.externalObbSize+packageStats.externalMediaSize)/div;
	}

	/**
	 * "" is stored as null so getFinalCategory falls back to the market category.
	 */
	public void setPersonalCategory(String personalCusCategory) {
		if ("".equals(personalCusCategory)) {
			this.personalCategory = null;
		} else {
			this.personalCategory = personalCusCategory;
		}
	}
	
	public void setPrice(float price) {
		this.price = price;
	}

	public void setProposedCnt(int proposedCnt) {
		this.proposedCnt = proposedCnt;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public void setSeparator(boolean sep) {
		separator = sep;
	}

	public void setSortIdx(int sortIdx) {
        this.sortIdx = sortIdx;

    }

    public void setSortIdx2(int sortIdx2) {
        this.sortIdx2 = sortIdx2;
    }

    public void setStoreOrigin(String storeOrigin) {
		this.storeOrigin = storeOrigin;
	}

	public void setStoreOriginCode(int storeOriginCode) {
		this.storeOriginCode = storeOriginCode;
	}

	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public void setTotalCacheSize(long totalCacheSize) {
		this.totalCacheSize = totalCacheSize;
	}

	public void setTotalCodeSize(long totalCodeSize) {
		this.totalCodeSize = totalCodeSize;
	}

	public void setTotalDataSize(long totalDataSize) {
		this.totalDataSize = totalDataSize;
	}

	public void setTotalFgTime(long totalFgTime) {
		this.totalFgTime = totalFgTime;
	}

	public void setTotalMediaSize(long totalMediaSize) {
		this.totalMediaSize = totalMediaSize;
	}

	public void setUninstalled(boolean uninstalled) {
        this.uninstalled = uninstalled;
    }

    public void setUninstallDate(long uninstallDate) {
		this.uninstallDate = uninstallDate;
		updateLastEvent();

    }

    public void setUpdateDate(long updateDate) {
		this.updateDate = updateDate;
		updateLastEvent();
	}

    public void sethasBackup(boolean hasBackup) {
		this.hasBackup = hasBackup;
	}

    /**
     * Short form keyed by package name: category, author, game flag and, when priced, a one-entry
     * price list; a JSON error is logged and the partly filled object is still returned.
     */
    public JSONObject toJsonBase() {
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("_id", this.getPackageName());
			if (this.getMarketCategoryENG()!=null) {
				obj.put("cat", this.getMarketCategoryENG());
			} else if (this.getMarketCategory()!=null) {
				// With no English category stored, the local category name is mapped back to its
				// code through AppSettings.categoryCodes; an unknown name gives null from
				// getProperty.
				obj.put("cat", AppSettings.categoryCodes.getProperty(this.getMarketCategory()));
			}
			if (!StringUtils2.isNullOrEmpty(getAuthor()))
				obj.put("aut", getAuthor());
			obj.put("g", this.isGame() ? 1 : 0);
			// Prices go out as [{"EUR": 1.99}] keyed by the stored currency; free apps get no "pr"
			// key at all.
			if (this.getPrice()>0) {
				Map<String,Float> pricesObj = new HashMap<>();
				pricesObj.put(this.getCurrency(), this.getPrice());

				JSONArray pricesArray = new JSONArray();
				pricesArray.put(new JSONObject(pricesObj));
				obj.put("pr", pricesArray);

			}
		} catch (JSONException e) {
			Log.e(LogTags.TAG, "Error creating JSON", e);
		}
    	
    	return obj;
    }

    /**
     * Base fields plus name, store code, install time and the system and launchable flags, which
     * are exactly the extra keys fromJsonFull requires.
     */
    public JSONObject toJsonFull() {
    	JSONObject obj = new JSONObject();
    	try {
			obj.put("_id", this.getPackageName());
			obj.put("name", this.getAppName());
			if (this.getMarketCategoryENG()!=null) {
				obj.put("cat", this.getMarketCategoryENG());
			} else if (this.getMarketCategory()!=null) {
				obj.put("cat", AppSettings.categoryCodes.getProperty(this.getMarketCategory()));
			}
			if (!StringUtils2.isNullOrEmpty(getAuthor()))
				obj.put("aut", getAuthor());
			obj.put("g", this.isGame() ? 1 : 0);
			if (this.getPrice()>0) {
				Map<String,Float> pricesObj = new HashMap<String, Float>();
				pricesObj.put(this.getCurrency(), this.getPrice());
				
				JSONArray pricesArray = new JSONArray();
				pricesArray.put(new JSONObject(pricesObj));
				obj.put("pr", pricesArray);

			}
			
			obj.put("store", this.getStoreOriginCode());
			obj.put("installed", this.getInstallDate());
			obj.put("system", this.isSystem());
			obj.put("launchable", this.isLaunchable());
		} catch (Exception e) {
			Log.e(LogTags.TAG, "Error creating JSON", e);
		}
    	
    	return obj;
    }

    /**
     * Each step keeps the larger value, so lastEventTime becomes the latest of the four times and
     * is never lowered: with 100 stored, install 50 and update 200, it becomes 200.
     */
    public void updateLastEvent() {
        setLastEventTime(Math.max(lastEventTime, installDate));
        setLastEventTime(Math.max(lastEventTime, uninstallDate));
        setLastEventTime(Math.max(lastEventTime, updateDate));
        setLastEventTime(Math.max(lastEventTime, lastUsed));

    }

    /**
     * Static Cursor readers read one column of the current row; integer columns use the same rule
     * as the Cursor constructor, where only 1 means true.
     */
    public static boolean dontScrape(Cursor c) {
        return 1 == c.getInt(c.getColumnIndexOrThrow("dontScrape"));
    }

    public static String getActivityName(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("activityName"));
    }

    private static byte[] getAppIcon(Cursor c) {
        return c.getBlob(c.getColumnIndexOrThrow("appIcon"));
    }

    public static String getAppIconPath(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("appIconPath"));
    }

    public static String getAppName(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("appName"));
    }

    public static String getAppNameNormalizedNoSp(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("appNameNormalizedNoSp"));
    }
    
    public static String getAppNameT9(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("appNameT9"));
    }
    
	public static String getAppVersion(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow("appVersion"));
	}

	public static String getAuthor(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow("author"));
	}

	public static String getAuxName(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("auxName"));
    }

	public static String getAuxNameNoSp(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("auxNameNoSp"));
    }

	public static String getAuxNameT9(Cursor c) {
        return c.getString(c.getColumnIndexOrThrow("auxNameT9"));
    }
	/**
	 * Cursor version of getFinalCategory: a non-null personal category wins, else the market
	 * category is returned.
	 */
	public static String getFinalCategory(Cursor c) {
        if (getPersonalCategory(c)!=null) {
            return getPersonalCategory(c);
        } else {
            return getMarketCategory(c);
        }
    }

	public static AppType getGender(Cursor c) {
		return isGame(c) ? AppType.GAME : AppType.APP;
	}
	public static Integer getId(Cursor c) {
		return c.getInt(c.getColumnIndexOrThrow("id"));
	}

	public static long getInstallDate(Cursor c) {
		return c.getLong(c.getColumnIndexOrThrow("installDate"));
	}

	public static long getLastEventTime(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("lastEventTime"));
    }

    public static long getLastProposed(Cursor c) {
		return c.getLong(c.getColumnIndexOrThrow("lastProposed"));
	}

	public static String getMarketCategory(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow("marketCategory"));
	}
	
	public static String getPackageName(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow("packageName"));
	}
	
	public static String getPersonalCategory(Cursor c) {
		return c.getString(c.getColumnIndexOrThrow("personalCategory"));
	}

	public static float getPrice(Cursor c) {
		return c.getFloat(c.getColumnIndexOrThrow("price"));
	}
	
	public static int getProposedCnt(Cursor c) {
		return c.getInt(c.getColumnIndexOrThrow("proposedCnt"));
	}
	
	public static float getRating(Cursor c) {
		return c.getFloat(c.getColumnIndexOrThrow("rating"));
	}

	/**
	 * Unlike the Cursor constructor, which recomputes a stored 0, this recomputes only when the
	 * stored code is STORE_UNKNOWN.
	 */
	public static int getStoreOriginCode(Cursor c) {
		int originCode = c.getInt(c.getColumnIndexOrThrow("storeOriginCode"));
		if (originCode!=InstalledAppInfo.STORE_UNKNOWN) {
			return c.getInt(c.getColumnIndexOrThrow("storeOriginCode"));
		}
		// Recomputes from the stored origin name and system flag, e.g. "com.android.vending" gives
		// STORE_GOOGLE.
		return InstalledAppInfo.calcStoreOriginCode(c.getString(c.getColumnIndexOrThrow("storeOrigin")), c.getInt(c.getColumnIndexOrThrow("isSystem")) == 1);
	}

	public static long getTotalCacheSize(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("totalCacheSize"));
    }

	public static long getTotalCodeSize(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("totalCodeSize"));
    }

	public static long getTotalDataSize(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("totalDataSize"));
    }

	public static long getTotalMediaSize(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("totalMediaSize"));
    }

	/**
	 * Matches getTotalSize: code, data and media summed, cache excluded.
	 */
	public static long getTotalSize(Cursor c) {
        return getTotalDataSize(c) + getTotalCodeSize(c) + getTotalMediaSize(c);
    }
	/**
	 * Same byte-to-mebibyte conversion as getTotalSizeMb, applied to the cursor's columns.
	 */
	public static float getTotalSizeMb(Cursor c) {
		long totalSize = getTotalSize(c);
		float totalMbCode = ((float) totalSize/1024)/1024;
		return totalMbCode;
	}

	public static long getUninstallDate(Cursor c) {
		return c.getLong(c.getColumnIndexOrThrow("uninstallDate"));
	}

	public static long getUpdateDate(Cursor c) {
		return c.getLong(c.getColumnIndexOrThrow("updateDate"));
	}

	public static boolean hasBackup(Cursor c) {
		return 1 == c.getInt(c.getColumnIndexOrThrow("hasBackup"));
	}

    public static boolean isCustomIcon(Cursor c) {
        return 1 == c.getInt(c.getColumnIndexOrThrow("isCustomIcon"));
    }

	public static boolean isGame(Cursor c) {
		return 1 == c.getInt(c.getColumnIndexOrThrow("isGame"));
	}

	public static boolean isHidden(Cursor c) {
		return 1 == c.getInt(c.getColumnIndexOrThrow("hidden"));
	}
	public static boolean isManualPicked(Cursor c) {
		return 1 == c.getInt(c.getColumnIndexOrThrow("manualPicked"));
	}

	public static boolean isUninstalled(Cursor c) {
        return 1 == c.getInt(c.getColumnIndexOrThrow("uninstalled"));
    }

    public int getSortIdx2(Cursor c) {
        return c.getInt(c.getColumnIndexOrThrow("sortIdx2"));
    }

    public boolean isFavorite(Cursor c) {
        return  1 == c.getInt(c.getColumnIndexOrThrow("isFavorite"));
    }

    /**
     * The order matters: the custom flag and icon bytes are cleared first, then a new file is
     * written, either extracted for normal apps or badged for dual apps or when forceUseBadge is
     * set.
     */
    public void resetAppIcon(Context context, boolean forceUseBadge) {
        setCustomIcon(false);
        setAppIcon(null);
        if (!this.isDualApp() && !forceUseBadge) {
            extractAndSaveIcon(context);
        } else {
            Drawable drawableWithBadge = AppDbUtils.getBadgedIcon(this, context);
            Bitmap bitmap = AppDbUtils.getBitmapFromDrawable(context, drawableWithBadge);
            setDualAppIcon(bitmap, context);

        }
    }

    /**
     * Fills package, category, author, game flag and price; "_id" and "g" are required and throw
     * JSONException when absent, other keys are optional.
     */
    public static InstalledAppInfo fromJsonBase(JSONObject obj) throws JSONException {

		InstalledAppInfo apkData = new InstalledAppInfo();
		apkData.setPackageName(obj.getString("_id"));
		// The English category code is kept as sent and also mapped to a local name through
		// AppSettings.categoryNames.
		if ((obj.optString("cat") != null) && !"".equals(obj.optString("cat"))) {
			apkData.setMarketCategoryENG(obj.getString("cat"));
			apkData.setMarketCategory(AppSettings.categoryNames.getProperty(obj.getString("cat")));
		}
		if (!(obj.optString("aut") == null || "".equals(obj.optString("aut")))) {
			apkData.setAuthor(obj.getString("aut"));
		}

		apkData.setIsGame(obj.getInt("g")==1);
		JSONArray pricesArray = obj.optJSONArray("pr");
        // A present "pr" array resets the price to 0, then every entry with a positive value in
        // the user's currency overwrites it, so the last such entry wins.
        if (pricesArray!=null) {
            apkData.setPrice(0);
            for (int i=0; i<pricesArray.length(); i++) {
                if (pricesArray.getJSONObject(i).optDouble(AppSettings.currencyCode, -1)>0) {
                    apkData.setPrice((float) pricesArray.getJSONObject(i).getDouble(AppSettings.currencyCode));
                    apkData.setCurrency(AppSettings.currencyCode);
                }
            }
        }
		return apkData;
	}
	/**
	 * Like fromJsonBase, but a price in the other of USD and EUR is converted when none exists in
	 * the user's currency, and the extra keys written by toJsonFull must be present.
	 */
	public static InstalledAppInfo fromJsonFull(JSONObject obj) throws JSONException {
		
		InstalledAppInfo apkData = new InstalledAppInfo();
		apkData.setPackageName(obj.getString("_id"));
		if ((obj.optString("cat") != null) && !"".equals(obj.optString("cat"))) {
			apkData.setMarketCategoryENG(obj.getString("cat"));
			apkData.setMarketCategory(AppSettings.categoryNames.getProperty(obj.getString("cat")));
		}
		if (!(obj.optString("aut") == null || "".equals(obj.optString("aut")))) {
			apkData.setAuthor(obj.getString("aut"));
		}

		apkData.setIsGame(obj.getInt("g")==1);
		JSONArray pricesArray = obj.optJSONArray("pr");
        if (pricesArray!=null && pricesArray.length()>0) {
            apkData.setPrice(0);
            for (int i=0; i<pricesArray.length(); i++) {
				// A missing amount reads as 0, which sends the entry down the conversion branches.
				float price = (float) pricesArray.getJSONObject(i).optDouble(AppSettings.currencyCode, 0);
                if (price>0)    {
                    apkData.setPrice(price);
                } else if ("USD".equals(AppSettings.currencyCode) && pricesArray.getJSONObject(i).has("EUR")) {
					price = (float) pricesArray.getJSONObject(i).optDouble("EUR", 0);
					price = AppSettings.getInstance().convertCurrency("EUR", price);
				} else if ("EUR".equals(AppSettings.currencyCode) && pricesArray.getJSONObject(i).has("USD")) {
					price = (float) pricesArray.getJSONObject(i).optDouble("USD", 0);
					price = AppSettings.getInstance().convertCurrency("USD", price);
				}
				if (price > 0) {
					apkData.setCurrency(AppSettings.currencyCode);
					apkData.setPrice(price);
				}
            }
        }
		// These fields are assigned directly, so unlike setAppName no search keys are derived for
		// the name here.
		apkData.appName = obj.getString("name");
		apkData.storeOriginCode = obj.getInt("store");
		apkData.installDate = obj.getLong("installed");
		apkData.isSystem = obj.getBoolean("system");
		apkData.isLaunchable = obj.getBoolean("launchable");

		return apkData;
	}
	public String buildMarketUri() {
		return buildMarketUri(getPackageName(), getStoreOriginCode());
	}

	/**
	 * Builds a store web page link: codes -1 and 1 use the scraper's store URL with the locale
	 * language, 2 uses an Amazon site chosen by country, 3 uses the Samsung page, and other codes
	 * return null.
	 */
	public static String buildMarketUri(String packageName, int storeOriginCode){
		String uri = null;
		switch (storeOriginCode) {
			case -1:
			case 1:
				uri = String.format(app.scraper.MarketScraper.storeUrl() + "/store/apps/details?id=%s&hl=%s", packageName, AppSettings.defaultLocale.getLanguage());
				break;
			// The country picks the Amazon domain suffix: "uk" gives "co.uk", "us" gives "com",
			// and the listed European and Canadian codes are used as they are.
			case 2:
				String domain = null;
				String aux = AppSettings.defaultLocale.getCountry().toLowerCase();
				if ("uk".equals(aux)) {
					domain = "co.uk";
				} else if ("us".equals(aux)) {
					domain = "com";
				} else if ("it".equals(aux) || "de".equals(aux) || "at".equals(aux)
						|| "ca".equals(aux) || "fr".equals(aux) || "es".equals(aux)
					) {
					domain = aux;
				}
				uri = String.format("https://www.amazon.%s/gp/mas/dl/android?p=%s", domain, packageName);
				break;
			case 3: uri = String.format("http://apps.samsung.com/venus/appquery/appDetail.as?appId=%s", packageName);
				break;
		}
		return uri;
	}
	public ForeignCollection<InstalledAppsTags> getAppsTags() {
		return appsTags;
	}
	public String getCurrency() {
		return currency;
	}
	public long getLastUsed() {
		return lastUsed;
	}
	public long getLaunchCnt() {
		return launchCnt;
	}
	public long getLaunchCntSysPrev() {
		return launchCntSysPrev;
	}
	public String getMarketCategoryENG() {
		return marketCategoryENG;
	}

	public int getSortIdx() {
		return sortIdx;
	}
	public String getStoreOrigin() {
		return storeOrigin;
	}

	public long getTotalFgTime() {
		return totalFgTime;
	}

	/**
	 * Null marks an author that has not been looked up; "#n/a#" is a finished lookup with no
	 * result.
	 */
	public boolean isAuthorNotYetScraped() {
		return author==null;
	}

	public boolean isExcludeFromStatsSort() {
		return excludeFromStatsSort;
	}

	public boolean isLaunchable() {
		return isLaunchable;
	}

	public boolean isSeparator() {
		return separator;
	}

	public boolean isSystem() {
		return isSystem;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

    public void setAppIconPath(String appIconPath) {
        this.appIconPath = appIconPath;
    }

	public void setAppNameT9(String appNameT9) {
		this.appNameT9 = appNameT9;
	}
	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * Stores the "#n/a#" marker that isAuthorPresent treats as no author and isAuthorNotYetScraped
	 * treats as already looked up.
	 */
	public void setAuthorNotAvailabel() {
        author = "#n/a#";
	}

	public void setAuxNameNoSp(String auxNameNoSp) {
		this.auxNameNoSp = auxNameNoSp;
	}

	public void setAuxNameT9(String auxNameT9) {
		this.auxNameT9 = auxNameT9;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Returns the app name, which may be null for records built from base JSON.
	 */
	@Override
	public String toString() {
		return appName;
	}
}
