/*
 * Kinds a scraped app can be classed as; UNKNOWN means not yet classified.
 */
package app.scraper;

public enum AppType {
    APP,
    GAME,
    UNKNOWN
}
