/*
 * Resolves the category, author, type and price for one package name and writes them into the
 * given ScrapeResult in place. A built-in category map is checked first, and a hit there ends the
 * call with a null return. Otherwise the caller's cache map is looked up by the same name, and any
 * hit is both copied into the result and returned.
 */
package app.scraper;

import android.content.Context;
import android.util.Log;

import com.dalrovo.android.justinstalled.db.MongoAppInfo;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;
import com.dalrovo.android.justinstalled.utils.PackageCategoryMap;

import static logging.LogTags.TAG;

import java.util.HashMap;

public abstract class MarketAppInfoLoader {

    public static MongoAppInfo loadAppInfo(Context mContext, ScrapeResult _result,
                                           String tmpExtAppName, boolean fromMongo, HashMap mongoAppInfoHashMap) {
        MongoAppInfo tmpAppInfo = null;
        PackageCategoryMap packageCategoryMap = new PackageCategoryMap();
        String[] cats = null;

        // system categories are checked first
        if ((cats = packageCategoryMap.getCategory(tmpExtAppName)) != null) {
            _result.found = true;
            _result.categoryEng = cats[0];
            _result.category = cats[1];
            _result.author = "android.org";
            _result.setAppType(AppType.APP);
            if (_result.categoryEng == null) _result.preloaded=false;
            _result.status = ScrapeResult.ScrapeStatus.WAS_PRELOADED;
            _result.stopped = true;
            Log.d(TAG, "MarketScraper found in sysCat " + tmpExtAppName);
            // Returns null even though the result has been filled, so callers must read the
            // ScrapeResult, not the return value, to tell this case from a miss.
            return null;
        }

        try {
            Log.d(TAG, "MarketScraper start look in preloaded " + tmpExtAppName);
        } catch (Exception ee) { Log.e(TAG, "ScrapeForAppInfo: unable to read preloaded apps", ee); }

        // look up the cached mongo info
        if (mongoAppInfoHashMap != null) {
            tmpAppInfo = (MongoAppInfo)mongoAppInfoHashMap.get(tmpExtAppName);
        }

        if (null!=tmpAppInfo) {
            _result.found=true;
            _result.categoryEng = tmpAppInfo.getMarketCategoryENG();
            _result.category = tmpAppInfo.getMarketCategory();
            _result.categoryTwo = tmpAppInfo.getMarketCategory2();
            _result.categoryEngTwo = tmpAppInfo.getMarketCategoryENG2();
            if (!AppUtils.isNullOrEmpty(tmpAppInfo.getAuthor())) _result.author = tmpAppInfo.getAuthor();
            // stopCheck stays true only when an author is known (or the cached author is "#n/a#")
            // and an English category exists. Otherwise the priced and free branches below set
            // stopped to false.
            boolean stopCheck = true;
            if (AppUtils.isNullOrEmpty(_result.author) && (!AppUtils.equals("#n/a#",tmpAppInfo.getAuthor()))) stopCheck = false;
            if (_result.categoryEng == null) stopCheck = false;
            _result.setAppType(tmpAppInfo.getGender());

            // A paid entry with a positive price in the configured currency records that price as
            // the score and the currency code in url. A free entry only sets stopped. A paid entry
            // without such a price leaves stopped untouched.
            if (tmpAppInfo.isPaid() && (tmpAppInfo.getPrice(AppSettings.currencyCode) > 0f)) {
                _result.setScore(tmpAppInfo.getPrice(AppSettings.currencyCode));
                _result.url = AppSettings.currencyCode;
                _result.stopped = stopCheck;
                Log.d(TAG, "MarketScraper found in mongo with price " + tmpExtAppName);
            } else if (!tmpAppInfo.isPaid()) {
                Log.d(TAG, "MarketScraper found in mongo free " + tmpExtAppName);
                _result.stopped = stopCheck;
            } else {
                Log.d(TAG, "MarketScraper found in mongo, paid but no price in currency "  + tmpExtAppName + " " + tmpAppInfo.getPrices().toString());
            }
        }
        return tmpAppInfo;
    }

}
