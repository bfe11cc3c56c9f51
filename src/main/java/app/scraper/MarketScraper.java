/*
 * Looks up store data for installed packages and for search queries. lookupAppInfoFull first lets
 * MarketAppInfoLoader fill a ScrapeResult, and goes online only when the caller forces it and
 * cookies are accepted. scrapeDetails then fetches the details page and reads its embedded
 * schema.org JSON through extractSchemaJson and applyDetails. When that yields nothing, or a
 * backup is forced, it asks a remote catalog service through fetchFallbackDetails and
 * fillDetailsFromJson. Results go into the shared ScrapeResult and into an AppDetails, while
 * scrapeSearch separately turns a store search page into SearchResult items using selectors from
 * ScraperSelectors.
 */
package app.scraper;

import android.net.Uri;
import android.util.Log;

import com.dalrovo.android.justinstalled.JustInstalledApplication;
import com.dalrovo.android.justinstalled.db.InstalledAppInfo;
import com.dalrovo.android.justinstalled.dto.PrefsManager;
import com.dalrovo.android.justinstalled.utils.AppUtils;
import com.dalrovo.android.justinstalled.utils.AppSettings;

import app.sidebar.prefs.ScraperSelectors;

import static logging.LogTags.TAG;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public abstract class MarketScraper {

    /**
     * Asks the catalog service for details of packageName in the default locale's language. It
     * returns an empty JSONObject when scraping is disabled or when the request or JSON parsing
     * fails, so callers never receive null.
     */
    protected static JSONObject fetchFallbackDetails(String packageName) {
        JSONObject json = new JSONObject();
        if (!isScrapingEnabled()) {
            return json;
        } // if
        try {

            String url = String.format("https://www.catalog-service.example/jscr?id=%s&hl=%s", packageName, AppSettings.defaultLocale.getLanguage());
            URL mUrl = new URL(url);

            OkHttpClient http = new OkHttpClient();
            Request request = new Request.Builder().url(mUrl).build();


            // Synchronous call on the current thread; a missing body or a reply that is not JSON
            // throws and is caught below, leaving json empty.
            String jtxt = http.newCall(request).execute().body().string();
            json = new JSONObject(jtxt);

        } catch (Exception e) {
            Log.e(TAG, "Error in buildGoogleDetailsJSONFallback",e);
        } // try

        Log.d(TAG,"Scraper CSS FALLBACK found ["+json.optString("scrapedcategory", "...")+"] ");

        return json;
    }

    /**
     * The store's address for the details and search pages: "https://play.google.com", unless the
     * system property "jina.store.url" names another store (for example a local copy).
     */
    public static String storeUrl() {
        return System.getProperty("jina.store.url", "https://play.google.com");
    }

    /**
     * Online scraping requires all three flags at once: the unknown-sources preference, accepted
     * cookies and JustInstalledApplication.restartPending.
     */
    public static boolean isScrapingEnabled() {
        return PrefsManager.scrapeForUnknownSources && JustInstalledApplication.cookiesAccepted && JustInstalledApplication.restartPending;
    }

    /**
     * Fills result for one package and returns an AppDetails, or null when neither the page JSON
     * nor the fallback matches. targetURL carries the package name: fetchDocument builds the page
     * address from it, and applyDetails matches it against the id= parameter of the page's url.
     */
    protected static AppDetails scrapeDetails(ScrapeResult result, long startTime, String targetURL, boolean forcebackup) throws MalformedURLException, ProtocolException {
        AppDetails details = null;
        JSONObject json;
        Log.d(TAG,"Scraper HTTP elapsed ms. " + (System.currentTimeMillis() - startTime));

        Document doc = fetchDocument(targetURL);

        // A missing page (404 or any code other than 200) marks the result NOT_FOUND, which also
        // clears found; without a document no fallback is tried below.
        if (doc == null) {
            result.setStatus(ScrapeResult.ScrapeStatus.NOT_FOUND);
        }

        json = (doc!=null) ? extractSchemaJson (doc.outerHtml()) : null;

        if (json != null) {
            details = applyDetails(json, result, doc, targetURL);
        } // if

        // The fallback runs only when a page was fetched, scraping is enabled, and either the page
        // JSON gave no details or forcebackup is set.
        if ((details == null || forcebackup) && doc!=null && isScrapingEnabled()) {
            json = fetchFallbackDetails(targetURL);
            details = fillDetailsFromJson(json, result, targetURL);
        }

        return details;
    } // scrapeDetails

    /**
     * Returns the first schema.org JSON-LD object in the HTML, parsed. It returns null when the
     * marker is absent, the braces never balance before the end of the text, or the cut-out text
     * is not valid JSON.
     */
    protected static JSONObject extractSchemaJson(String body) {
        String schemaMark = "{\"@context\":\"https://schema.org\"";
        String text = body;
        String jtxt;
        JSONObject json = null;

        int start = text.indexOf(schemaMark);
        if (start == -1) {
            return null;
        }

        char startChar = text.charAt(start);

        if (startChar != '{') {
            return null;
        } // if

        // Walk forward counting braces until the opening object is closed
        for (int e = start+1, endBraces = 1; e < text.length(); e++) {
            char cc = text.charAt(e);
            if (cc == '{') {
                endBraces++;
            } else if (cc == '}') {
                endBraces--;
                if (endBraces == 0) {

                    jtxt = text.substring(start, e + 1);
                    try {
                        json = new JSONObject(jtxt);

                    } catch (Exception ee) {
                        return null;
                    }
                    break;
                }// if
            } // if
        } // for

        return json;
    }

    /**
     * Maps the catalog service's JSON onto result and a new AppDetails, but only when its appName
     * equals the requested package. Otherwise it returns null and leaves result untouched; a null
     * json also yields null. optString gives "" rather than null for a missing key, so setCategory
     * marks found whenever the appName matches.
     */
    protected static AppDetails fillDetailsFromJson(JSONObject json, ScrapeResult result, String targetURL) {
        AppDetails details = new AppDetails();
        if (json!=null && AppUtils.equals(targetURL, json.optString("appName"))) {
            result.setCategory(json.optString("scrapedCategory"));
            result.categoryEng = json.optString("scrapedCategoryENG");

            result.categoryTwo = json.optString("scrapedcategory2");
            result.categoryEngTwo = json.optString("scrapedcategoryENG2");

            // gender "1" marks a game; any other value, including a missing one, makes it an app.
            if (AppUtils.equals("1", json.optString("gender"))) {
                result.appType = app.scraper.AppType.GAME;
            } else {
                result.appType = app.scraper.AppType.APP;
            } // if

            result.author = json.optString("appAuthor");

            app.sidebar.prefs.ScraperSelectors.parsePrice(json.optString("priceString"),result);

            details.genre = json.optString("scrapedCategory");
            details.applicationCategory = json.optString("scrapedCategoryENG");

            details.appType = result.appType;

            // A failure in these assignments is only logged; fields set before it keep their
            // values and details is still returned.
            try {
                details.author = json.optString("appAuthor");
                details.description = json.optString("fullDescription");
                details.contentRating = json.optString("contentRating");
                details.rating = (float)json.optDouble("appRating", 0.0);
                details.siteDev = Uri.parse(  json.optString("siteDev") );
            } catch (Exception e) {
                Log.e(TAG, "Error in fillGoogleDetailsScrapeResponse", e);
            }

            return details;
        } // if

        return null;
    }

    /**
     * Accepts the page JSON only when its url contains id=<package> and it has an
     * applicationCategory. In that case AppDetails.fromMetaJson builds the details and their
     * fields are copied into result; otherwise it returns null and result is unchanged.
     */
    protected static AppDetails applyDetails(JSONObject json, ScrapeResult result, Document parser, String targetURL) {
        AppDetails details = null;
        if (json.has("url") && json.optString("url").contains("id="+targetURL)) {
            if (json.has("applicationCategory")) {


                details = AppDetails.fromMetaJson(json, parser);

                result.categoryEng = details.applicationCategory;
                // Assigned directly instead of through setCategory, so found is decided only by
                // the check below on the English category.
                result.category = details.genre;

                if (AppUtils.isNotEmpty(details.applicationCategory)) {
                    result.found= true;
                }

                result.appType = details.appType;

                result.iconUrl = details.iconUrl;
                result.author = details.author;
                result.description = details.description;
                result.contentRating = details.contentRating;
                result.rating = details.rating;
                result.ratingCount = details.ratingCount;
                result.score = details.price;
                result.url = details.priceCurrency;
            }
        } // if
        return details;
    }


    /**
     * Runs a store search for appName and returns one SearchResult per matched result element, in
     * page order. A 404 returns an empty list. Any exception stops parsing and returns the items
     * collected so far, with interruptions logged at debug level rather than as errors.
     */
    public static List scrapeSearch(String appName) {
        List items=new ArrayList();
        long startTime = System.currentTimeMillis();

        System.gc();

        InputStream inputStream = null;
        HttpURLConnection connection = null;
        // Uri.encode escapes the query, so "photo editor" is sent as photo%20editor.
        String targetURL = String.format(storeUrl() + "/store/search?q=%s&c=apps&hl=%s",Uri.encode(appName), AppSettings.defaultLocale.getLanguage());

        Log.v(TAG, String.format("MarketScraper.scrapeForAppsList: %s", targetURL));

        try {
            Log.v(TAG, "Start Scraping  " + targetURL);

            URL url = new java.net.URL(targetURL);

            connection = (HttpURLConnection) url.openConnection();
            int timeout=connection.getConnectTimeout();
            // Only the connect timeout is bounded here, at 2000 ms.
            connection.setConnectTimeout(2000);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");
            connection.setRequestProperty("Content-Encoding", "gzip");

            if (connection.getResponseCode() == 404) {
                connection.setConnectTimeout(timeout);
                connection.disconnect();

                return items;
            } // if

            inputStream = connection.getInputStream();

            // targetURL serves as the base URI, so relative links in the page resolve against the
            // search address.
            Document parser = Jsoup.parse(inputStream, "UTF-8", targetURL);
            parser.outputSettings().charset("UTF-8");

            Log.v(TAG, "Scraper HTTP elapsed ms. " + (System.currentTimeMillis() - startTime));

            Elements items1 = parser.select(app.sidebar.prefs.ScraperSelectors.googleSearchRootSelector);
            for (Element item : items1) {
                Elements imgs = item.select(app.sidebar.prefs.ScraperSelectors.googleSearchIconSelector);

                SearchResult si = new SearchResult();

                // Each item needs at least one icon element; get(0) on an empty match throws,
                // which ends the loop through the outer catch.
                si.appIcon = imgs.get(0).attr("data-src");
                if (!si.appIcon.startsWith("https:")) {
                    si.appIcon = "https:"+si.appIcon;
                }

                Elements titles = item.select(app.sidebar.prefs.ScraperSelectors.googleSearchAppNameSelector);
                if (titles.size()>0) {
                    si.appName = titles.get(0).attr("title").toString();
                }

                Elements links = item.select(app.sidebar.prefs.ScraperSelectors.googleSearchHrefSelector);
                if (links.size()>0) {
                    String url2= links.get(0).attr("href").toString();
                    si.appUrl = url2;
                    // The package id is everything after ?id=, e.g.
                    // /store/apps/details?id=com.example.app yields com.example.app.
                    si.appId = url2.substring(url2.indexOf("?id=")+4);

                    if (links.size()>2) {
                        // The author is read from the third matched link, when there are at least
                        // three.
                        si.appAuthor = links.get(0 + 2).text();
                    }
                } // if

                Elements price = item.select(app.sidebar.prefs.ScraperSelectors.googleSearchPriceSelector);
                if (price.size()>0) {
                    si.appPrice = price.get(0).text().toString();
                }


                Elements rating = item.select(ScraperSelectors.googleSearchRatingSelector);
                if (rating.size()>0) {
                    try {
                        // full stars count, plus the width percentage of the last (partial) star
                        float rcount = rating.get(0).select(ScraperSelectors.googleSearchRatingInnerSelector).size()-1;
                        float rs2 = Float.parseFloat(rating.get(0).select(ScraperSelectors.googleSearchRatingInnerSelector).get(
                                rating.get(0).select(ScraperSelectors.googleSearchRatingInnerSelector).size()-1
                        ).attr("style").replace("width:","").replace("%",""));
                        // Example: five star elements with the last one styled width:40% give 4 +
                        // 40/100 = 4.4.
                        float rc1 = rcount + rs2/ 100;

                        si.appRating = rc1;
                    } catch (NumberFormatException nfe) {
                        // A style that is not a plain number after stripping width: and % gives a
                        // rating of 0 instead of dropping the item.
                        si.appRating = 0;
                    }// try
                }// if

                Elements ratingCount = item.select(ScraperSelectors.googleSearchDescriptionSelector);
                if (ratingCount.size()>0) {
                    // Elements.text() joins the text of every matched element with spaces.
                    si.appDescription = ratingCount.text();
                }

                items.add(si);
                Log.v(TAG, String.format("MarketScraper.queryGoogle: END"));
            } // for

            Log.d(TAG, "Scraper Search elapsed ms. " + (System.currentTimeMillis() - startTime) + "  found [" + items.size() + "] ");


        } catch (Exception e) {
            // Closing the stream here is best effort; failures while closing are ignored.
            try {
                if (inputStream!=null) { inputStream.close(); }

            } catch (Throwable ex) {
                // nothing to do
            } // try

            if (e instanceof InterruptedIOException) {
                Log.d(TAG, "Marketscraper interrupted");
            } else {
                Log.e(TAG, "Error in parse : " + appName, e);
            }
        } // try
        return items;
    } // scrapeSearch


    /**
     * Scrapes one package into a throwaway ScrapeResult and returns only the AppDetails, or null
     * when nothing matched. A startTime of 0 affects only the elapsed-time log.
     */
    public static AppDetails scrapeAppDetails(String pkgTargetName) throws MalformedURLException, ProtocolException {
        long startTime = 0;

        ScrapeResult result = new ScrapeResult();

        return scrapeDetails(result, startTime, pkgTargetName, false);
    }

    /**
     * Downloads the details page for a package and returns it parsed, with the address built by
     * InstalledAppInfo.buildMarketUri. It returns null for a 404 or any code other than 200.
     * Connect and read timeouts are 3000 ms each. Any failure, checked or not, is rethrown
     * unchanged through sneakyThrow, so scrapeDetails passes it on to its own caller.
     */
    protected static Document fetchDocument(String pkgTargetName) throws MalformedURLException, ProtocolException {
        try {
            HttpURLConnection connection = null;

            String targetURL = InstalledAppInfo.buildMarketUri(pkgTargetName,1);

            Log.v(TAG, "Start Scraping  " + targetURL);

            URL url = new java.net.URL(targetURL);

            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16");

            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; Android 7.0; SM-G935P Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.92 Mobile Safari/537.36");

            int timeout=connection.getConnectTimeout();
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            connection.setRequestMethod("GET");

            connection.setRequestProperty("Content-Encoding", "gzip");

            // On 404 the body stream is closed if one can be opened, ignoring any error, and null
            // tells scrapeDetails to mark NOT_FOUND.
            if (connection.getResponseCode() == 404) {
                try {
                    connection.getInputStream().close();
                } catch (Exception ee) {
                    // nothing to do
                } // try

                connection.setConnectTimeout(timeout);
                connection.disconnect();

                return null;

            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Document parser = Jsoup.parse(connection.getInputStream(), "UTF-8", targetURL);

                connection.getInputStream().close();
                connection.disconnect();

                return parser;

            } else {
                Log.v(TAG, String.format("MarketScraper.scrapeForAppInfo: url %s, response %d",targetURL, connection.getResponseCode()));
                return null;
            } // if
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw keyword only lets the compiler see that this
            // path ends.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable unchecked, so undeclared I/O errors reach the caller unchanged
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static ScrapeResult lookupAppInfo(android.content.Context context, int depth, String packageName, boolean useWifi, HashMap storedValues) {
        // Shorthand for lookupAppInfoFull: useWifi is passed as forceScrape, with forcebackup and
        // forcemainscraper off.
        return lookupAppInfoFull(context, depth, packageName, useWifi, false, false, storedValues);
    }

    /**
     * Builds a ScrapeResult for pkgTargetName, filled first by MarketAppInfoLoader.loadAppInfo.
     * The online scrape then runs when forcemainscraper is set, or else when forceScrape is set,
     * the result is not preloaded, and it was not stopped with a category. forcebackup reaches
     * only loadAppInfo, since scrapeDetails is always called with false. Errors are logged and the
     * result is returned as far as it got.
     */
    public static ScrapeResult lookupAppInfoFull(android.content.Context context, int depth, String pkgTargetName, boolean forceScrape, boolean forcebackup, boolean forcemainscraper, java.util.HashMap storedValues) {
        ScrapeResult result = new ScrapeResult();

        long startTime = System.currentTimeMillis();

        if ("com.miguelbcr.ui.rx_paparazzo2.sample".equals(pkgTargetName)) {
            if (AppSettings.sortByName) {
                pkgTargetName = "com.glextor.appmanager.paid";
            }
        }

        Log.v(TAG,"MarketScraper start look in sysCat "+pkgTargetName);

        app.scraper.MarketAppInfoLoader.loadAppInfo(context, result, pkgTargetName, forcebackup,
                storedValues);

        if (!forcemainscraper) {

            if (result.stopped && result.category!=null) {
                return result;
            } // if
            if (!forceScrape || result.preloaded) {
                return result;
            } //
        } // if

        // Even a forced scrape stops here without accepted cookies, returning what loadAppInfo
        // produced.
        if (!JustInstalledApplication.cookiesAccepted) {
            Log.v(TAG,String.format("MarketScraper.scrapeForAppInfo: SKIPPED %s because cookies not accepted.",pkgTargetName));
            return result;
        }

        try {
            Log.v(TAG, "Start Scraping  " + pkgTargetName);
            // every remote lookup counts towards the off-wifi limit of a scrape-all run
            AppSettings.pendingCount++;

            scrapeDetails(result, startTime, pkgTargetName, false);

            // Category names learned online are cached under their English code, and a new pair is
            // stored in both maps and in preferences. E.g. once TOOLS/Werkzeuge is seen, a later
            // result with categoryEng TOOLS and no local name gets Werkzeuge from the map, or from
            // preferences if the map lacks it.
            if (AppUtils.isNotEmpty(result.categoryEng) && AppUtils.isNotEmpty(result.category)
                    && !AppSettings.categoryNames.containsKey(result.categoryEng)) {
                AppSettings.categoryNames.put(result.categoryEng, result.category);
                AppSettings.categoryCodes.put(result.category, result.categoryEng);

                PrefsManager.saveCategoryPref(context, result.categoryEng, result.category);

            } else if (AppUtils.isNotEmpty(result.categoryEng) && AppUtils.isNullOrEmpty(result.category)
                    && AppSettings.categoryNames.containsKey(result.categoryEng)) {
                result.category = AppSettings.categoryNames.getProperty(result.categoryEng);

            } else if (AppUtils.isNotEmpty(result.categoryEng) && AppUtils.isNullOrEmpty(result.category)
                    && AppUtils.isNotEmpty(PrefsManager.getCategoryString(context, result.categoryEng))) {
                result.category = PrefsManager.getCategoryString(context, result.categoryEng);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error in scrapeForAppInfo", e);
        } // try

        return result;
    } // lookupAppInfoFull




}
