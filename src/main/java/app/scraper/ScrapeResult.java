/*
 * Mutable holder that the loaders and scrapers fill for one package: categories in local and
 * English form, store details, the app kind and a status.
 */
package app.scraper;

import com.dalrovo.android.justinstalled.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ScrapeResult {
    public String url;
    public float score = 0.0f;
    public boolean cookiesAccepted = false;
    public boolean stopped = false;
    public boolean preloaded = false;
    public String category = null;
    public String categoryEng = null;

    public String categoryTwo = null;
    public String categoryEngTwo = null;

    /**
     * Set true by setCategory with a non-null value and cleared by setStatus; other code also
     * assigns it directly.
     */
    public boolean found = false;

    public List permissions = new ArrayList();
    public List reviews = new ArrayList();
    public List screenshots = new ArrayList();

    public String author = null;
    public String description = null;
    public String contentRating = null;
    public String siteDev = null;
    public float rating = 0.0f;

    public int ratingCount = 0;
    public String iconUrl = null;



    public AppType appType = AppType.UNKNOWN;

    public ScrapeStatus status = ScrapeStatus.UNKNOWN;

    public AppType getAppType() {
        return appType;
    }

    /**
     * Valid only when both category names are non-empty and the kind is known; e.g. "Tools" with
     * categoryEng "TOOLS" but appType UNKNOWN is not valid.
     */
    public boolean isValid() {
        return (AppUtils.isNotEmpty(categoryEng) && AppUtils.isNotEmpty(category)  && appType!=AppType.UNKNOWN);
    }

    public void setAppType(AppType appType) {
        this.appType = appType;
    }

    public void setScore(float score) {
        this.score = score;
    } // setScore

    /**
     * Any status change clears found, so setting a status after setCategory leaves the result
     * marked not found.
     */
    public void setStatus(ScrapeStatus status) {
        this.status = status;
        this.found = false;
    } // setStatus

    public void setCategory(String category) {
        this.category = category;
        if (category!=null) this.found = true;
    }

    public boolean isFound() {
        return found;
    }


    public enum ScrapeStatus {
        BAD_REQUEST,
        NETWORK_ERROR,
        LIMIT_EXCEEDED,
        UNKNOWN, STOPPED, NOT_FOUND, INTERNAL_LIMIT_EXCEEDED, NO_CATEGORY_FOUND, WAS_PRELOADED;
    }
}
