/*
 * Holds the details of one app listing and builds them in fromMetaJson from two inputs. A JSON
 * metadata object supplies the icon, rating, version, price, author and category. A parsed HTML
 * page supplies the developer email, genre, full description, publish date, change log and
 * download count through CSS selectors. Each page lookup has its own try block, so a missing
 * element leaves only that field at its default. The getters derive display values from the stored
 * fields.
 */
package app.scraper;

import android.net.Uri;
import android.util.Log;

import com.dalrovo.android.justinstalled.utils.AppUtils;

import static logging.LogTags.TAG;

import org.json.JSONObject;
import org.jsoup.nodes.Document;

public class AppDetails {
    private static final float FIVE_STAR = 5.0f;
    public int ratingCount;

    /**
     * True when the version string contains a digit anywhere, so "1.2" passes and a text-only
     * version fails. fromMetaJson stores an empty string, not null, when the key is absent, and
     * that also gives false.
     */
    public boolean hasNumericVersion() {
        return (softwareVersion != null && softwareVersion.matches(".*\\d+.*"));
    }
    public String description;

    @Override
    public String toString() {
        return "GoogleDetailsDto{" +
                "\n" +
                "  appIconUrl=" + iconUrl +
                "\n" +
                "  fullDescription=" + fullDescription +
                "\n" +
                ", rating=" + rating +
                "\n" +
                ", changeLog=" + changeLog +
                "\n" +
                ", datePublished=" + datePublished +
                "\n" +
                ", fileSize=" + fileSize +
                "\n" +
                ", numDownloads=" + numDownloads +
                "\n" +
                ", softwareVersion=" + softwareVersion +
                "\n" +
                ", operatingSystems=" + operatingSystems +
                "\n" +
                ", contentRating=" + contentRating +
                "\n" +
                ", emailDev=" + emailDev +
                "\n" +
                ", siteDev=" + siteDev +
                '}';
    }

    public int themeColor = -12303292;
    public int textColor = -1;
    public String iconUrl;
    public String fullDescription;
    public String author;
    public float price = 0.0f;
    public String priceCurrency;
    public String numDownloads = null;
    public float rating = 0.0f;
    public String changeLog;
    public Uri emailDev;
    public Uri siteDev;
    public Uri privacyUri;

    /**
     * Values below 1 are treated as a share out of 100, scaled to five stars and printed with one
     * decimal; other values print with two decimals. The default 0.0 takes the first branch and
     * gives "0.0", while 4.3 takes the second and gives "4.30". The decimal separator follows the
     * default locale.
     */
    public String getFormattedRating() {
        if (rating < 1.0f) {
            return  String.format("%.1f", rating*FIVE_STAR/100.0f);
        } else {
            return  String.format("%.2f", rating);
        }
    }

    public String operatingSystems;
    public String fileSize;
    public String datePublished;

    public long getDatePublishedMillis() {
        return AppUtils.parseDateString(datePublished);
    }

    public AppType appType;
    public String genre;
    public String contentRating;
    public String softwareVersion;
    public String applicationCategory;

    /**
     * Neither argument is checked for null. optString without a default gives an empty string for
     * a missing key, while the calls that pass null as the default leave the field null, so later
     * checks must expect both.
     */
    public static AppDetails fromMetaJson(JSONObject responseObject, Document p_document) {
        AppDetails appDetails = new AppDetails();
        appDetails.iconUrl = responseObject.optString("image");
        appDetails.description = responseObject.optString("description", null);
        if (responseObject.optJSONObject("aggregateRating") != null) {
            appDetails.rating = (float) responseObject.optJSONObject("aggregateRating").optDouble("ratingValue", 0.0d);
            appDetails.ratingCount = (int) responseObject.optJSONObject("aggregateRating").optDouble("ratingCount", 0.0d);
        }

        appDetails.fileSize = responseObject.optString("fileSize");
        appDetails.softwareVersion = responseObject.optString("softwareVersion");
        appDetails.operatingSystems = responseObject.optString("operatingSystem");
        appDetails.contentRating = responseObject.optString("contentRating");
        appDetails.author = responseObject.optJSONObject("author") != null ? responseObject.optJSONObject("author").optString("name", null) : null;
        if (responseObject.optJSONObject("offers") != null) {
            try {
                appDetails.price = (float) responseObject.optJSONObject("offers").optDouble("price", 0.0d);
                appDetails.priceCurrency = responseObject.optJSONObject("offers").optString("priceCurrency", null);
            } catch (Exception e) {
                Log.e(TAG, "Error in fromMetaJSON", e);
            }
        }

        try {
            // selectFirst gives null when nothing matches, so the exception that follows is
            // swallowed and emailDev stays null.
            appDetails.emailDev = Uri.parse(p_document.selectFirst("div.pSEeg").html());
        } catch (Exception e) {
        }

        try {
            appDetails.siteDev = Uri.parse(responseObject.optJSONObject("author") != null ? responseObject.optJSONObject("author").optString("url", null) : null);
        } catch (Exception e) {
        }

        appDetails.applicationCategory = responseObject.optString("applicationCategory", null);
        try {
            // Uses the second anchor with this class set and keeps its aria-label as the genre
            // only when its link points at a category path. With fewer than two matches the index
            // error is logged and genre stays null.
            String genreUrl = p_document.select("a[class='WpHeLc VfPpkd-mRLv6 VfPpkd-RLmnJb']").get(1).attributes().get("href");
            if (genreUrl.contains("/store/apps/category")) {
                appDetails.genre = p_document.select("a[class='WpHeLc VfPpkd-mRLv6 VfPpkd-RLmnJb']").get(1).attributes().get("aria-label");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in fromMetaJSON", e);
        }
        // A category such as "GAME_PUZZLE" gives GAME; any other value, including null, gives APP.
        appDetails.appType = appDetails.applicationCategory != null && appDetails.applicationCategory.startsWith("GAME_") ? AppType.GAME : AppType.APP;
        try {
            appDetails.fullDescription = p_document.select("div[data-g-id='description']").html();
        } catch (Exception e) {
            Log.e(TAG, "Error in fromMetaJSON", e);
        }

        try {
            appDetails.datePublished = p_document.select("div.xg1aie").html();
        } catch (Exception e) {
            Log.e(TAG, "Error in fromMetaJSON", e);
        }

        try {
            appDetails.changeLog = p_document.select("section.HcyOxe div[itemprop=description]").html();
        } catch (Exception e) {
            Log.e(TAG, "Error in fromMetaJSON", e);
        }

        try {
            // Takes the second matching element; with fewer matches the index error is logged and
            // numDownloads stays null.
            appDetails.numDownloads = p_document.select("div.ClM7O").get(1).html();
        } catch (Exception e) {
            Log.e(TAG, "Error in fromMetaJSON", e);
        }

        return appDetails;
    }

    public String getEmailDev() {
        // Removes every "mailto:" occurrence so only the address text remains; a null Uri gives an
        // empty string, as getSiteDev also does.
        return emailDev != null ? emailDev.toString().replace("mailto:", "") : "";
    }

    public String getSiteDev() {
        return siteDev != null ? siteDev.toString(): "";
    }
}
