/* Stand-in for the maker's commons library (com.tordafen.commons), not served by any registry: only the members this project calls. */
package com.tordafen.commons.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import com.tordafen.commons.net.parameters.RuntimeNetworkParameters;

/**
 * HTTP connection helpers. Connections are opened with the timeouts of the network parameters and
 * without automatic redirection, which {@link #followRedirect} handles.
 */
public final class HttpURLConnectionUtils {

    /** Maximum number of redirections followed. */
    private static final int MAX_REDIRECTS = 5;

    private HttpURLConnectionUtils() {
    }

    /**
     * Opens a GET connection (not yet connected).
     *
     * @param url the URL
     * @param parameters the network parameters
     * @return the connection
     * @throws IOException if the URL is not an HTTP one or cannot be opened
     */
    public static HttpURLConnection openGETConnection(URL url, RuntimeNetworkParameters parameters)
            throws IOException {
        return openConnection(url, parameters, "GET");
    }

    /**
     * Opens a HEAD connection (not yet connected).
     *
     * @param url the URL
     * @param parameters the network parameters
     * @return the connection
     * @throws IOException if the URL is not an HTTP one or cannot be opened
     */
    public static HttpURLConnection openHEADConnection(URL url, RuntimeNetworkParameters parameters)
            throws IOException {
        return openConnection(url, parameters, "HEAD");
    }

    /**
     * Opens a POST connection (not yet connected), ready for output.
     *
     * @param url the URL
     * @param parameters the network parameters
     * @return the connection
     * @throws IOException if the URL is not an HTTP one or cannot be opened
     */
    public static HttpURLConnection openPOSTConnection(URL url, RuntimeNetworkParameters parameters)
            throws IOException {
        HttpURLConnection connection = openConnection(url, parameters, "POST");
        connection.setDoOutput(true);
        return connection;
    }

    /**
     * Follows the redirections (3xx answers with a Location header) of a connection. Each new
     * connection keeps the request method and the If-Modified-Since value; the connections left
     * behind are disconnected.
     *
     * @param connection the connection, not yet connected
     * @param parameters the network parameters
     * @return the last connection, whose answer is not a redirection
     * @throws IOException on a network error or after too many redirections
     */
    public static HttpURLConnection followRedirect(HttpURLConnection connection, RuntimeNetworkParameters parameters)
            throws IOException {
        HttpURLConnection current = connection;
        int redirects = 0;
        while (true) {
            int responseCode = current.getResponseCode();
            String location = current.getHeaderField("Location");
            if (!isRedirect(responseCode) || location == null) {
                return current;
            }
            if (redirects == MAX_REDIRECTS) {
                throw new IOException("Too many redirections from " + connection.getURL());
            }
            redirects++;

            URL target = new URL(current.getURL(), location);
            String method = current.getRequestMethod();
            long ifModifiedSince = current.getIfModifiedSince();
            close(current);

            current = openConnection(target, parameters, method);
            current.setIfModifiedSince(ifModifiedSince);
        }
    }

    /**
     * Disconnects a connection.
     *
     * @param connection the connection, may be null
     */
    public static void close(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    private static boolean isRedirect(int responseCode) {
        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307
                || responseCode == 308;
    }

    private static HttpURLConnection openConnection(URL url, RuntimeNetworkParameters parameters, String method)
            throws IOException {
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(parameters.getConnectionTimeout());
        connection.setReadTimeout(parameters.getReadTimeout());
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        return connection;
    }
}
