/*
 * Performs one HTTPS GET request and returns its status code with the body text. The constructor
 * keeps a base URL and a parameter map, and addHeader collects request headers. execute passes the
 * parameters through encodeParams and buildUrl, opens and configures the connection, sends the
 * headers and drains the body with readStream. Headers must be added before execute reads them.
 * Each execute call opens and disconnects its own connection, so one request object can run more
 * than once.
 */
package app.network;

import logger.AppLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public class HttpRequest {
    private final String url;
    private final Map params;
    private final Map headers;

    /**
     * Joins entries as key=value pairs separated by &, in the map's iteration order. Only values
     * are URL-encoded as UTF-8; keys go in as they are. A null value yields key=, so {q: "a b", n:
     * null} gives q=a+b&n= (order aside). An empty map returns the empty string, a null map throws
     * NullPointerException, and a non-String key or value fails its cast.
     */
    private String encodeParams(Map params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        Iterator iterator = params.entrySet().iterator();
        if (!iterator.hasNext()) {
            return "";
        }
        Map.Entry entry = (Map.Entry) iterator.next();
        sb.append((String) entry.getKey());
        sb.append("=");
        sb.append(entry.getValue() != null ? URLEncoder.encode((String) entry.getValue(), "UTF-8") : "");
        while (iterator.hasNext()) {
            Map.Entry entry2 = (Map.Entry) iterator.next();
            sb.append("&");
            sb.append((String) entry2.getKey());
            sb.append("=");
            sb.append(entry2.getValue() != null ? URLEncoder.encode((String) entry2.getValue(), "UTF-8") : "");
        }
        return sb.toString();
    }

    /**
     * An existing query is extended rather than given a second ?: p?x=1 plus q=a becomes
     * p?x=1&q=a, and p?x=1& becomes p?x=1&q=a without a doubled &. With no parameters the URL is
     * returned untouched.
     */
    private String buildUrl(String str, Map map) throws UnsupportedEncodingException {
        String paramsString = encodeParams(map);
        if(paramsString.isEmpty())
            return str;
        if (str.contains("?")) return str + (!str.endsWith("&") ? "&" + paramsString : paramsString);
        return str + "?" + paramsString;
    }

    /**
     * Decodes the whole stream as UTF-8 in chunks of up to 8192 chars until read returns -1. The
     * reader is not closed here; execute closes the underlying stream.
     */
    private String readStream(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        char[] buffer = new char[8192];
        StringBuilder out = new StringBuilder();
        while (true) {
            int read = reader.read(buffer);
            if (read != -1) {
                out.append(buffer, 0, read);
            } else {
                return out.toString();
            }
        }
    }

    /**
     * The params map is kept by reference, so changes made to it before execute show up in the
     * built URL.
     */
    public HttpRequest(String _url, Map _params) {
        url = _url;
        params = _params;
        headers = new HashMap();
    }

    public HttpResponse execute() throws IOException {
        InputStream in = null;
        String str = null;
        HttpsURLConnection urlConnection = null;

        try {
            String fullUrl = buildUrl(url, params);
            AppLogger.getInstance().i("GET Request URL: " + fullUrl);
            // The cast requires an https URL; any other scheme yields a connection that is not an
            // HttpsURLConnection and throws ClassCastException.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(fullUrl).openConnection();
            urlConnection = connection;
            // Connecting and reading each time out after 10000 ms (10 s), which surfaces as an
            // IOException.
            connection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");
            for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                urlConnection.addRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
            urlConnection.connect();
            // For error status codes getInputStream throws IOException, so the body is read only
            // for successful responses and the exception leaves through the finally block.
            int resCode = urlConnection.getResponseCode();
            in = urlConnection.getInputStream();
            if(in != null) {
                str = readStream(in);
            }

            return new HttpResponse(resCode, str);
        } finally {
            if (in != null)
                in.close();
            if (urlConnection != null)
                urlConnection.disconnect();
        }
    }

    /**
     * Stores or replaces the header for key and returns this so calls can chain. Headers take
     * effect only for execute calls made afterwards.
     */
    public HttpRequest addHeader(String key, String val) {
        this.headers.put(key, val);
        return this;
    }
}
