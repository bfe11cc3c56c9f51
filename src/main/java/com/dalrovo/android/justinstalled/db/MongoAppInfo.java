/*
 * Describes an app's market metadata: package name, up to two category codes, author, game flag, a
 * price for each currency and an optional insert time. It converts to and from a compact JSON
 * document with short keys. fromJsonBase builds an instance from a string or a JSONObject and
 * toJsonBase writes one back. The category getters turn stored codes into display names through
 * AppSettings.categoryNames. An empty price map means the app is free.
 */
package com.dalrovo.android.justinstalled.db;

import android.util.Log;

import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.scraper.AppType;

import logging.LogTags;

public class MongoAppInfo {
    private Integer id;
    protected String packageName;
    protected String marketCategoryENG;
    protected String marketCategoryENG2;
    protected String author;
    protected boolean isGame;
    /**
     * Maps currency to amount; isPaid and getPrice treat an empty map as free.
     */
    protected HashMap<String, Float> prices = new HashMap<String, Float>();
    protected Long insertTime = null;

    /**
     * Returns null instead of throwing when the text is not valid JSON or a required key such as
     * _id or g is missing, and logs the raw text.
     */
    public static MongoAppInfo fromJsonBase(String buffer) {
        MongoAppInfo mongoAppInfo = null;
        try {
            JSONObject jsonBase = new JSONObject(buffer);
            mongoAppInfo = fromJsonBase(jsonBase);
        }catch(JSONException e) {
            Log.e(LogTags.TAG, "Error decoding JSON :" + buffer, e);
        }

        return mongoAppInfo;
    }

    /**
     * Keeps the first amount seen for a currency: a repeat is ignored and returns true, while a
     * new currency is stored and returns false.
     */
    public boolean addPrice(String price_currency, float price_amount) {
        boolean result = false;
        if(prices.containsKey(price_currency)) {
            return true;
        }
        prices.put(price_currency, price_amount);
        return result;
    }

    public AppType getGender() {
        return isGame()?AppType.GAME:AppType.APP;
    }

    /**
     * Null when no code is stored or when the code has no entry in the category names.
     */
    public String getMarketCategory() {
        String result = null;
        if(getMarketCategoryENG() != null) {
            result = AppSettings.categoryNames.getProperty(this.getMarketCategoryENG());
        }

        return result;
    }

    public String getMarketCategory2() {
        String result = null;
        if(getMarketCategoryENG2() != null) {
            result = AppSettings.categoryNames.getProperty(this.getMarketCategoryENG2());
        }

        return result;
    }

    /**
     * With prices {EUR=1.5}, getPrice("EUR") is 1.5 and getPrice("USD") is -1, since the app has
     * prices but none in that currency; with an empty map every currency gives 0.
     */
    public float getPrice(String currency) {
        if(prices.containsKey(currency)) {
            return prices.get(currency);
        }
        return prices.size() == 0?0:-1;
    }

    public boolean isPaid() {
        return prices.size() > 0;
    }

    /**
     * Keys are _id, cat, cat2, aut, g (1 for a game, else 0), pr and t. cat is skipped only when
     * null, cat2 and aut when null or empty, and pr and t when absent. A JSON error is logged and
     * the partly filled object is returned.
     */
    public JSONObject toJsonBase() {
        JSONObject result = new JSONObject();
        try {
            result.put("_id", packageName);
            if(getMarketCategoryENG() != null) {
                result.put("cat", getMarketCategoryENG());
            }
            if(!StringUtils2.isNullOrEmpty(getMarketCategoryENG2())) {
                result.put("cat2", getMarketCategoryENG2());
            }
            if(!StringUtils2.isNullOrEmpty(getAuthor())) {
                result.put("aut", getAuthor());
            }
            result.put("g", isGame()?1:0);
            if(prices.size() > 0) {
                // Each currency becomes its own one-key object, so {EUR=1.5, USD=2.0} is written
                // as [{"EUR":1.5},{"USD":2.0}] in map iteration order.
                ArrayList<JSONObject> pricesList = new ArrayList<JSONObject>();
                HashMap<String, Float> hashMap;
                for (String key : prices.keySet()) {
                    hashMap = new HashMap<String, Float>();
                    hashMap.put(key, prices.get(key));
                    pricesList.add(new JSONObject(hashMap));
                }
                result.put("pr", new JSONArray(pricesList));
            }
            if( insertTime != null ) {
                result.put("t", insertTime);
            }
        } catch(JSONException e) {
            Log.e(LogTags.TAG, "Error creating JSON", e);
        }
        return result;
    }

    /**
     * Throws JSONException when _id or g is missing; the optional text keys are set only when
     * non-empty.
     */
    public static MongoAppInfo fromJsonBase(JSONObject aObj) throws JSONException {
        MongoAppInfo result = new MongoAppInfo();

        result.setPackageName(aObj.getString("_id"));
        if(aObj.optString("cat") != null && !"".equals(aObj.optString("cat"))) {
            result.setMarketCategoryENG(aObj.getString("cat"));
        }
        if(aObj.optString("cat2") != null && !"".equals(aObj.optString("cat2"))) {
            result.setMarketCategoryENG2(aObj.getString("cat2"));
        }
        if(aObj.optString("aut") != null && !"".equals(aObj.optString("aut"))) {
            result.setAuthor(aObj.getString("aut"));
        }
        result.setIsGame(aObj.getInt("g") == 1?true:false);

        // Every key of every object in pr is read, so an object holding several currencies is also
        // accepted, and a repeated currency keeps its first amount through addPrice.
        JSONArray paid = aObj.optJSONArray("pr");
        if( paid != null) {

            Iterator<String> iter;
            for(int j = 0; j < paid.length(); j++) {
                iter = paid.getJSONObject(j).keys();
                while(iter.hasNext()) {
                    String key = iter.next();
                    result.addPrice(key, (float) paid.getJSONObject(j).getDouble(key));
                }
            }
        }


        return result;
    }

    public MongoAppInfo() {
    }

    public String getAuthor() {
        return author;
    }

    public Long getInsertTime() {
        return insertTime;
    }

    public String getMarketCategoryENG() {
        return marketCategoryENG;
    }

    public String getMarketCategoryENG2() {
        return marketCategoryENG2;
    }

    public String getPackageName() {
        return packageName;
    }

    public HashMap<String, Float> getPrices() {
        return prices;
    }

    public boolean isGame() {
        return isGame;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setGame(boolean game) {
        this.isGame = game;
    }

    public void setInsertTime(Long insertTime) {
        this.insertTime = insertTime;
    }

    public void setIsGame(boolean isGame) {
        this.isGame = isGame;
    }

    public void setMarketCategoryENG(String marketCategoryENG) {
        this.marketCategoryENG = marketCategoryENG;
    }

    public void setMarketCategoryENG2(String marketCategoryENG2) {
        this.marketCategoryENG2 = marketCategoryENG2;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        return packageName;
    }
}
