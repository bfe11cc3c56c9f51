/*
 * Keeps the CSS selectors used to pick fields out of scraped HTML as static strings, together with
 * two fallback flags, and parses scraped price text. The static block sets built-in selectors, and
 * applyRemoteSelectors, called from AppInfoLibrary.saveDefaults, replaces them with values from
 * Firebase Remote Config. Selectors with a 2 in the name mirror the plain ones for a layout whose
 * detail rows sit one position lower: fileSizeSelector targets row 2 and fileSize2Selector row 3.
 * parsePrice does not use the selectors and writes its result into a ScrapeResult.
 */
package app.sidebar.prefs;

import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import app.scraper.ScrapeResult;
import logging.LogTags;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ScraperSelectors {
    public static String googleSearchRootSelector;
    public static String priceStringSelector;
    public static String version2Selector;
    public static String fileSize2Selector;
    public static String authorSelector;
    public static String ratingSelector;
    public static String pegiSelector;

    public static String fullDescriptionSelector;
    public static String publishedSelector;
    public static String os2Selector;
    public static String publishedSelector2;
    /**
     * Starts at 0 and is overwritten by applyRemoteSelectors with the remote long value.
     */
    public static long forceFallbackDetails;
    public static String href2xSelector;
    public static String pegi2Selector;
    public static String downloads2Selector;

    public static String testSelector;
    public static String href2_2Selector;
    public static String versionSelector;
    public static String fileSizeSelector;
    public static String category2Selector;


    public static String googleSearchRatingSelector;


    public static String osSelector;

    public static String downloadsSelector;
    public static String appIconSelector;
    public static String changelogSelector;
    public static String googleSearchAppNameSelector;

    public static String href2Selector;
    public static String googleSearchIconSelector;
    public static String googleSearchPriceSelector;
    public static String categorySelector;

    public static String googleSearchHrefSelector;
    public static String googleSearchAuthorSelector;
    public static String googleSearchRatingInnerSelector;

    public static String href1_2Selector;
    public static String googleSearchDescriptionSelector;

    /**
     * Starts at 0 and is overwritten by applyRemoteSelectors with the remote long value.
     */
    public static long forceFallback;
    public static String href1Selector;

    static {
        // These built-in values stay in force until applyRemoteSelectors runs. The detail
        // selectors address rows by nth-child position, so a row inserted above shifts every
        // index.
        priceStringSelector = ".HPiPcc";
        googleSearchRootSelector = ".mpg5gc";
        googleSearchIconSelector = "img";
        googleSearchAppNameSelector = ".WsMG1c";
        googleSearchHrefSelector = ".b8cIId a";
        googleSearchAuthorSelector = ".KoLSrc";
        googleSearchDescriptionSelector = ".description";
        googleSearchRatingSelector = ".pf5lIe";
        googleSearchRatingInnerSelector = "div .vQHuPe";
        googleSearchPriceSelector = ".VfPpfd span";
        forceFallback = 0L;
        forceFallbackDetails = 0L;
        appIconSelector = "div .xSyT2c > img";
        categorySelector = "span.T32cc:nth-child(2) > a:nth-child(1)";
        category2Selector = "span.T32cc:nth-child(3) > a:nth-child(1)";
        authorSelector = ".T32cc:nth-child(1) > a:nth-child(1)";
        fullDescriptionSelector = "div.PHBdkd:nth-child(4) > div:nth-child(1) > span:nth-child(1) > div:nth-child(1)";
        ratingSelector = ".BHMmbe";
        changelogSelector = "div.PHBdkd:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        publishedSelector = "div.IxB2fe > div:nth-child(1) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        fileSizeSelector = "div.hAyfc:nth-child(2) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        downloadsSelector = "div.hAyfc:nth-child(3) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        versionSelector = "div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        osSelector = "div.hAyfc:nth-child(5) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        pegiSelector = "div.hAyfc:nth-child(6) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(1)";
        // href1Selector and href2Selector differ only in the div index inside row 10, picking the
        // first and the second link block.
        href1Selector = "div.hAyfc:nth-child(10) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(1) > a:nth-child(1)";
        href2Selector = "div.hAyfc:nth-child(10) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(2) > a:nth-child(1)";

        testSelector = "div.IxB2fe > div:nth-child(1) > span:nth-child(2) > div:nth-child(1) > span:nth-child(2) > a:nth-child(1)";
        publishedSelector2 = "div.IxB2fe > div:nth-child(2) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        fileSize2Selector = "div.hAyfc:nth-child(3) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        downloads2Selector = "div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        version2Selector = "div.hAyfc:nth-child(5) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        os2Selector = "div.hAyfc:nth-child(6) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)";
        pegi2Selector = "div.hAyfc:nth-child(7) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(1)";
        // These are the same strings as href1Selector and href2Selector, so only remote values can
        // make the two pairs differ.
        href1_2Selector = "div.hAyfc:nth-child(10) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(1) > a:nth-child(1)";
        href2_2Selector = "div.hAyfc:nth-child(10) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1) > div:nth-child(2) > a:nth-child(1)";

        // Matches any a element with an href and class hrTbp inside an element with class htlgb,
        // whatever the row position.
        href2xSelector = ".htlgb a[href].hrTbp";

    }


    /**
     * Takes the first run of digits, dots and commas as the price and works out a currency symbol.
     * It then stores the price in scrapeResult.score and the result of
     * AppSettings.getCurrencyCodeBySymbol in scrapeResult.url. Strings shorter than 2 characters
     * are ignored. Any exception, including one from a null str, is logged rather than thrown.
     */
    public static void parsePrice(String str, ScrapeResult scrapeResult) {
        String currencyString = "$";
        try {
            if (str.length() > 1) {
                // The prefix class excludes digits, dots and commas, so group 1 starts at the
                // first such character and runs through the contiguous run. Text with none of them
                // does not match, and nothing is set.
                Matcher matcher = Pattern.compile("[^0-9.,]*([0-9.,]+).*").matcher(str);
                if (matcher.matches()) {
                    String priceDigits = str.substring(matcher.start(1), matcher.end(1));
                    // Commas become dots, so 1,99 parses as 1.99. Text with both separators, such
                    // as 1,234.56, becomes 1.234.56, which parseFloat rejects with an exception
                    // that is logged.
                    float price = Float.parseFloat(priceDigits.replace(",", "."));
                    int strLength = str.length();
                    int priceIdx1 = str.indexOf(priceDigits);
                    int priceIdx2 = str.substring(0, priceIdx1).lastIndexOf(32);
                    int priceIdx3 = priceIdx1 + 1;
                    int priceIdx4 = priceIdx3 < strLength ? str.substring(priceIdx3).indexOf(32) : strLength;
                    // A euro or dollar marker anywhere in the string takes priority. The dollar
                    // branch keeps the default $.
                    if (str.contains("\u20ac") || str.contains("EUR")) {
                        currencyString = "\u20ac";
                    } else if (str.contains("$") || str.contains("USD")) {
                        // dollar prices keep the default symbol
                    } else if (priceIdx1 <= 0 || str.charAt(priceIdx1 - 1) == ' ') {
                        // When the price starts the string or follows a space, the currency is the
                        // word after it. For 12.50 CHF the price is at 0 and currencyStart is 5;
                        // there is a space at 5 and no later space, so substring(6, 9) gives CHF.
                        // With no space after the number, as in plain 12.50, the symbol is null.
                        int currencyStart = priceIdx1 + priceDigits.length();
                        int currencyEnd = str.indexOf(' ', currencyStart + 1);
                        currencyString = (currencyStart < strLength && str.charAt(currencyStart) == ' ') ? str.substring(currencyStart + 1, currencyEnd < 0 ? strLength : currencyEnd) : null;
                    } else {
                        // Otherwise the symbol is the text between the last space before the price
                        // and the price itself. £12.50 has no space, so priceIdx2 is -1 and
                        // substring(0, 1) gives £.
                        currencyString = str.substring(priceIdx2 + 1, priceIdx1);
                    }
                    scrapeResult.score = price;
                    // The symbol passed here may be null.
                    scrapeResult.url = AppSettings.getInstance().getCurrencyCodeBySymbol(currencyString);
                }
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Error in parsePrice: " + e.getMessage());
        }
    }


    /**
     * Passes each remote string as the first argument to AppUtils.firstNonEmpty, with the current
     * selector as the second, and stores the result back in the same field. Remote config returns
     * an empty string for a key it does not know.
     */
    public static void applyRemoteSelectors(FirebaseRemoteConfig remoteConfig) {
        appIconSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_APPICON"), appIconSelector);
        categorySelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_CATEGORY"), categorySelector);
        category2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_CATEGORY2"), category2Selector);
        priceStringSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_PRICE_STRING"), priceStringSelector);
        authorSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_AUTHOR"), authorSelector);
        fullDescriptionSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_FULL_DESCR"), fullDescriptionSelector);
        ratingSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_RATING"), ratingSelector);
        changelogSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_CHANGELOG"), changelogSelector);
        publishedSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_PUBLISHED"), publishedSelector);
        fileSizeSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_FILESIZE"), fileSizeSelector);
        downloadsSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_DOWNLOADS"), downloadsSelector);
        versionSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_VERSION"), versionSelector);
        osSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_OS"), osSelector);
        pegiSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_PEGI"), pegiSelector);
        href1Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_HREF_1"), href1Selector);
        href2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_HREF_2"), href2Selector);

        // testSelector and the selectors with a 2 in the name follow the same pattern under their
        // own keys.
        testSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_TEST"), testSelector);
        publishedSelector2 = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_PUBLISHED_2"), publishedSelector2);
        fileSize2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_FILESIZE_2"), fileSize2Selector);
        downloads2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_DOWNLOADS_2"), downloads2Selector);
        version2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_VERSION_2"), version2Selector);
        os2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_OS_2"), os2Selector);
        pegi2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_PEGI_2"), pegi2Selector);

        href1_2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_HREF_1_2"), href1_2Selector);
        href2_2Selector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_HREF_2_2"), href2_2Selector);
        href2xSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_HREF_2_x"), href2xSelector);

        // The googleSearch selectors are refreshed the same way under the CSS_GOOGLE_SEARCH keys.
        googleSearchRootSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_ROOT"), googleSearchRootSelector);
        googleSearchIconSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_ICON"), googleSearchIconSelector);
        googleSearchAppNameSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_APPNAME"), googleSearchAppNameSelector);
        googleSearchHrefSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_HREF"), googleSearchHrefSelector);
        googleSearchAuthorSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_AUTHOR"), googleSearchAuthorSelector);
        googleSearchDescriptionSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_DESCRIPTION"), googleSearchDescriptionSelector);
        googleSearchRatingSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_RATING"), googleSearchRatingSelector);
        googleSearchRatingInnerSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_RATING_INNER"), googleSearchRatingInnerSelector);
        googleSearchPriceSelector = AppUtils.firstNonEmpty(remoteConfig.getString("CSS_GOOGLE_SEARCH_PRICE"), googleSearchPriceSelector);


        // The fallback flags are assigned directly, with no current-value fallback. getLong
        // returns 0 for an unknown key, so a missing key resets the flag to 0.
        forceFallback = remoteConfig.getLong("CSS_force_fallback");
        forceFallbackDetails = remoteConfig.getLong("CSS_force_fallback_details");

    }
}
