/*
 * Mutable holder for one search hit's id, name, link, icon, description, author, rating and price
 * text, with a toString for logging; every construction writes an error-level log line with no
 * exception attached.
 */
package app.scraper;

import android.util.Log;

import static logging.LogTags.TAG;

public class SearchResult {
    public String appIcon;
    public String appId;
    public String appName;
    public String appUrl;
    public String appDescription;
    public String appAuthor;
    public float appRating = 0.0f;
    /**
     * Stays null until it is set, and toString then prints it as null.
     */
    public String appPrice = null;

    public SearchResult() {
        Log.e(TAG, "GoogleResultDto Created", null);
    }
    
    @Override
    public String toString() {
        return "GoogleSearchResult{" +
                "appAuthor='" + appAuthor + '\'' +
                ", appId='" + appId + '\'' +
                ", icon='" + appIcon + '\'' +
                ", appName='" + appName + '\'' +
                ", appUrl='" + appUrl + '\'' +
                ", appDescription='" + appDescription + '\'' +
                ", appRating=" + appRating +
                ", appPrice='" + appPrice + '\'' +
                '}';
    }
}
