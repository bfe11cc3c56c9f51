/*
 * Holds store metadata for one package as an ORMLite row in preloadedappinfo: English category,
 * price with currency, game flag and author. It converts to and from a compact JSON shape with
 * keys _id, cat, g, pr and aut, where pr is an array of single-entry currency-to-price objects.
 * fillAppinfo copies the metadata into an InstalledAppInfo, localizing the category and converting
 * the price into the configured currency.
 */
package com.dalrovo.android.justinstalled.db;

import android.database.Cursor;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.scraper.AppType;

import logging.LogTags;

@DatabaseTable(tableName = "preloadedappinfo")
public class PreloadedAppInfo implements Serializable {

    @DatabaseField( allowGeneratedIdInsert = true, generatedId = true)
    private Integer id;

    @DatabaseField
    protected String packageName;

    @DatabaseField
    protected String marketCategoryENG;

    @DatabaseField
    protected float price;

    @DatabaseField
    protected boolean isGame;

    @DatabaseField
    protected String currency;

    @DatabaseField
    protected String author;

    public PreloadedAppInfo() {
    }

    /**
     * Sets every mapped field except the generated id.
     */
    public PreloadedAppInfo(String packageName, String marketCategoryENG, float price, boolean isGame, String currency, String author) {
        this.packageName = packageName;
        this.marketCategoryENG = marketCategoryENG;
        this.price = price;
        this.isGame = isGame;
        this.currency = currency;
        this.author = author;
    }

    /**
     * Reads a raw query row; each column must exist, or getColumnIndexOrThrow throws.
     */
    public PreloadedAppInfo(Cursor cursor) {
        id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        packageName = cursor.getString(cursor.getColumnIndexOrThrow("packageName"));
        marketCategoryENG = cursor.getString(cursor.getColumnIndexOrThrow("marketCategoryENG"));
        price = cursor.getFloat(cursor.getColumnIndexOrThrow("price"));
        // Only exactly 1 counts as a game; 0 or any other value gives false.
        isGame = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("isGame"));
        currency = cursor.getString(cursor.getColumnIndexOrThrow("currency"));
        author = cursor.getString(cursor.getColumnIndexOrThrow("author"));
    }

    /**
     * Reads the game flag straight from a cursor row without building an object.
     */
    public static boolean isGame(Cursor cursor) {
        return 1 == cursor.getInt(cursor.getColumnIndexOrThrow("isGame"));
    }

    /**
     * Parses the text into a JSONObject and delegates. Malformed JSON is logged and yields null
     * rather than an empty list.
     */
    public static List<PreloadedAppInfo> fromJsonBase(String s) {
        try {
            return fromJsonBase(new JSONObject(s));
        } catch (JSONException e) {
            Log.e(LogTags.TAG,"Error decoding JSON :"+s, e);
        }
        return null;
    }

    /**
     * Returns one entry per price in pr, each sharing the package, category, author and game flag.
     * For example, {"_id":"p","g":0,"pr":[{"USD":2.5},{"EUR":2.2}]} gives two entries, USD 2.5 and
     * EUR 2.2. Without pr it returns a single entry with price 0 and null currency. A missing _id
     * or g throws JSONException.
     */
    public static List<PreloadedAppInfo> fromJsonBase(JSONObject item) throws JSONException {
        List<PreloadedAppInfo> appInfoList = new ArrayList<>();
        JSONArray pr = item.optJSONArray("pr");
        PreloadedAppInfo appInfo;
        if (pr != null) {
            for (int i = 0; i < pr.length(); i++) {
                appInfo = new PreloadedAppInfo();
                appInfo.setPackageName(item.getString("_id"));
                // cat and aut are copied only when present and non-empty, so an empty string
                // leaves the field null.
                if (item.optString("cat") != null && !"".equals(item.optString("cat"))) {
                    appInfo.setMarketCategoryENG(item.getString("cat"));
                }
                if (item.optString("aut") != null && !"".equals(item.optString("aut"))) {
                    appInfo.setAuthor(item.getString("aut"));
                }
                appInfo.setIsGame(item.getInt("g") == 1);
                // Only the first key of each price object is used as the currency; any further
                // keys are ignored.
                String key = (String) pr.getJSONObject(i).keys().next();
                appInfo.setCurrency(key);
                appInfo.setPrice((float) pr.getJSONObject(i).getDouble(key));
                appInfoList.add(appInfo);
            }
        } else {
            appInfo = new PreloadedAppInfo();
            appInfo.setPackageName(item.getString("_id"));
            if (item.optString("cat") != null && !"".equals(item.optString("cat"))) {
                appInfo.setMarketCategoryENG(item.getString("cat"));
            }
            if (item.optString("aut") != null && !"".equals(item.optString("aut"))) {
                appInfo.setAuthor(item.getString("aut"));
            }
            appInfo.setIsGame(item.getInt("g") == 1);
            appInfoList.add(appInfo);
        }
        return appInfoList;
    }

    /**
     * A null category marks the preload as having no metadata, and then only the don't-scrape flag
     * is set on the target. Otherwise the localized category is written unless English is forced,
     * and the game flag is copied. A positive price is converted into AppSettings.currencyCode,
     * and a non-empty author replaces the target's.
     */
    public void fillAppinfo(InstalledAppInfo appinfo) {
        if (this.getMarketCategoryENG() != null) {
            if (!com.dalrovo.android.justinstalled.dto.PrefsManager.forceEnglish) {
                appinfo.setMarketCategory(
                        AppSettings.categoryNames.getProperty(this.getMarketCategoryENG())
                );
            }
            appinfo.setIsGame(this.isGame());
            if (this.getPrice()>0f) {
                appinfo.setCurrency(AppSettings.currencyCode);
                appinfo.setPrice(AppSettings.getInstance().convertCurrency(this.getCurrency(), this.getPrice()));
            }
            if (!StringUtils2.isNullOrEmpty(this.getAuthor())) {
                appinfo.setAuthor(this.getAuthor());
            }
        } else {
            appinfo.setDontScrape(true);
        }
    }

    /**
     * Inverse of fromJsonBase for one entry. pr is written only for a positive price, so price 0
     * round-trips as an entry with price 0 and null currency. A JSONException is logged and the
     * object built so far is returned.
     */
    public JSONObject toJsonBase() {
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("_id", this.packageName);

            if (getMarketCategoryENG()!=null) {
                mainObject.put("cat", this.getMarketCategoryENG());
            }
            mainObject.put("g", this.isGame()? 1 : 0);
            if (this.getPrice()>0f) {
                Map<String, Float> mapPrice = new HashMap<>();
                // A one-entry map gives an object like {"USD":2.5}, the shape fromJsonBase reads
                // with keys().next().
                mapPrice.put(this.getCurrency(), this.getPrice());
                mainObject.put("pr", new JSONArray().put(new JSONObject(mapPrice)) );
            }
            if (!StringUtils2.isNullOrEmpty(this.getAuthor())) {
                mainObject.put("aut", this.getAuthor());
            }

        } catch (JSONException exc) {
            Log.e(LogTags.TAG, "Error creating JSON", exc);
        }
        return mainObject;
    }

    /**
     * Maps the game flag onto AppType: GAME when set, APP otherwise.
     */
    public AppType getGender() {
        return (isGame()? AppType.GAME : AppType.APP);
    }

    /**
     * Looks the English category up in AppSettings.categoryNames; Properties.getProperty yields
     * null for an unknown key.
     */
    public String getMarketCategory() {
        return (getMarketCategoryENG()!=null) ? AppSettings.categoryNames.getProperty(getMarketCategoryENG()) : null;
    }

    public String getAuthor() {
        return author;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMarketCategoryENG() {
        return marketCategoryENG;
    }

    public String getPackageName() {
        return packageName;
    }

    public float getPrice() {
        return price;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isGame() {
        return isGame;
    }

    public void setIsGame(boolean isGame) {
        this.isGame = isGame;
    }

    public void setMarketCategoryENG(String marketCategoryENG) {
        this.marketCategoryENG = marketCategoryENG;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    @Override
    public String toString() {
        return packageName;
    }

}
