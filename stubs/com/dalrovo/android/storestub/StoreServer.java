/*
 * Stand-in for the app store's web pages (play.google.com) that the app reads: the details page
 * of an app (/store/apps/details?id=...) and the search page (/store/search?q=...). It runs on
 * 127.0.0.1 on a free port and builds its pages from a catalog file, one app a line:
 *
 *   package | name | category code | category name | price | currency | author | rating | version | published | changelog
 *
 * (price 0 means free, lines starting with # are skipped). The pages carry what the app's
 * parsers read: the schema.org JSON block and the category links that MarketScraper and
 * AppDetails read, the meta-info block that ChangelogScraper reads, and the result cards with the
 * class names that ScraperSelectors names. A package that is not in the catalog gives a 404.
 * The app is pointed here by the system property "jina.store.url" (see MarketScraper.storeUrl).
 */
package com.dalrovo.android.storestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class StoreServer {

    public static class App {
        public String pkg, name, categoryCode, categoryName, currency, author, version, published, changelog;
        public float price, rating;
    }

    public final Map<String, App> catalog = new LinkedHashMap<>();
    /** Time each details page takes, as on a slow connection. */
    public volatile int delayMillis;
    private HttpServer server;
    private String url;

    public StoreServer(InputStream catalogFile) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(catalogFile, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|");
            App app = new App();
            app.pkg = f[0].trim();
            app.name = f[1].trim();
            app.categoryCode = f[2].trim();
            app.categoryName = f[3].trim();
            app.price = Float.parseFloat(f[4].trim());
            app.currency = f[5].trim();
            app.author = f[6].trim();
            app.rating = Float.parseFloat(f[7].trim());
            app.version = f[8].trim();
            app.published = f[9].trim();
            app.changelog = f[10].trim();
            catalog.put(app.pkg, app);
        }
    }

    /** Starts serving on 127.0.0.1 and returns the base URL, e.g. "http://127.0.0.1:40123". */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/store/apps/details", this::details);
        server.createContext("/store/search", this::search);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        return url;
    }

    public String url() {
        return url;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void details(HttpExchange ex) throws IOException {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        String id = param(ex, "id");
        App app = id == null ? null : catalog.get(id);
        if (app == null) {
            send(ex, 404, "<html><body>Not found</body></html>");
            return;
        }
        String base = url();
        StringBuilder p = new StringBuilder("<html><head><title>").append(esc(app.name)).append("</title>");
        p.append("<script type=\"application/ld+json\">{\"@context\":\"https://schema.org\",\"@type\":\"SoftwareApplication\"")
                .append(",\"name\":").append(json(app.name))
                .append(",\"url\":").append(json(base + "/store/apps/details?id=" + id))
                .append(",\"description\":").append(json(app.name + " by " + app.author))
                .append(",\"image\":").append(json(base + "/icons/" + app.pkg + ".png"))
                .append(",\"operatingSystem\":\"ANDROID\",\"contentRating\":\"Everyone\"")
                .append(",\"softwareVersion\":").append(json(app.version))
                .append(",\"applicationCategory\":").append(json(app.categoryCode))
                .append(",\"author\":{\"@type\":\"Person\",\"name\":").append(json(app.author))
                .append(",\"url\":").append(json(base + "/dev/" + app.pkg)).append("}")
                .append(",\"aggregateRating\":{\"@type\":\"AggregateRating\",\"ratingValue\":").append(app.rating)
                .append(",\"ratingCount\":1000}")
                .append(",\"offers\":{\"@type\":\"Offer\",\"price\":").append(app.price)
                .append(",\"priceCurrency\":").append(json(app.currency)).append("}}</script></head><body>");
        p.append("<h1>").append(esc(app.name)).append("</h1>");
        p.append("<a class='WpHeLc VfPpkd-mRLv6 VfPpkd-RLmnJb' href=\"/store/apps/dev?id=").append(esc(app.author))
                .append("\" aria-label=\"").append(esc(app.author)).append("\">").append(esc(app.author)).append("</a>");
        p.append("<a class='WpHeLc VfPpkd-mRLv6 VfPpkd-RLmnJb' href=\"/store/apps/category/").append(esc(app.categoryCode))
                .append("\" aria-label=\"").append(esc(app.categoryName)).append("\">").append(esc(app.categoryName)).append("</a>");
        p.append("<div data-g-id='description'>").append(esc(app.name)).append(" by ").append(esc(app.author)).append("</div>");
        p.append("<div class=\"xg1aie\">").append(esc(app.published)).append("</div>");
        p.append("<div class=\"ClM7O\">").append(app.rating).append("</div><div class=\"ClM7O\">10K+</div>");
        p.append("<section class=\"HcyOxe\"><div itemprop=\"description\">").append(esc(app.changelog)).append("</div></section>");
        p.append("<img class=\"cover-image\" src=\"//127.0.0.1/icons/").append(esc(app.pkg)).append(".png\">");
        p.append("<div class=\"current-rating\" style=\"width:").append(Math.round(app.rating * 20)).append("%;\"></div>");
        p.append("<div class=\"recent-change\">").append(esc(app.changelog)).append("</div>");
        p.append("<div class=\"meta-info\">")
                .append("<div class=\"content\" itemprop=\"datePublished\">").append(esc(app.published)).append("</div>")
                .append("<div class=\"content\" itemprop=\"softwareVersion\">").append(esc(app.version)).append("</div>")
                .append("<div class=\"content\" itemprop=\"numDownloads\">10,000+</div>")
                .append("<div class=\"content\" itemprop=\"contentRating\">Everyone</div></div>");
        p.append("</body></html>");
        send(ex, 200, p.toString());
    }

    private void search(HttpExchange ex) throws IOException {
        String q = param(ex, "q");
        q = q == null ? "" : q.toLowerCase(Locale.ROOT);
        StringBuilder p = new StringBuilder("<html><body><div class=\"results\">");
        for (App app : catalog.values()) {
            if (q.isEmpty() || !(app.name.toLowerCase(Locale.ROOT).contains(q) || app.pkg.toLowerCase(Locale.ROOT).contains(q))) {
                continue;
            }
            int full = (int) app.rating;
            p.append("<div class=\"mpg5gc\">");
            p.append("<img data-src=\"//127.0.0.1/icons/").append(esc(app.pkg)).append(".png\">");
            p.append("<div class=\"WsMG1c\" title=\"").append(esc(app.name)).append("\">").append(esc(app.name)).append("</div>");
            p.append("<div class=\"b8cIId\"><a href=\"/store/apps/details?id=").append(esc(app.pkg)).append("\">")
                    .append(esc(app.name)).append("</a><a href=\"/store/apps/details?id=").append(esc(app.pkg))
                    .append("\"></a><a class=\"KoLSrc\" href=\"/store/apps/developer?id=").append(esc(app.author)).append("\">")
                    .append(esc(app.author)).append("</a></div>");
            p.append("<div class=\"pf5lIe\"><div>");
            for (int i = 0; i < full; i++) {
                p.append("<div class=\"vQHuPe\" style=\"width:100%\"></div>");
            }
            p.append("<div class=\"vQHuPe\" style=\"width:").append(Math.round((app.rating - full) * 100)).append("%\"></div></div></div>");
            p.append("<div class=\"VfPpfd\"><span>").append(app.price > 0 ? esc(app.currency + " " + app.price) : "").append("</span></div>");
            p.append("<div class=\"description\">").append(esc(app.categoryName)).append("</div>");
            p.append("</div>");
        }
        p.append("</div></body></html>");
        send(ex, 200, p.toString());
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return pair.substring(eq + 1);
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '{' || c == '}' || c == '<') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
