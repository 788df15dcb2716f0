/*
 * Holds the HTTP helpers that the connection classes share: default timeout and charset getters,
 * elapsed-time logging, stream-to-string decoding and conversion of a header map into Headers.
 * Subclasses override the getters, such as getCharset, to change how the inherited methods behave.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility methods for connecting to other servers
 */
public class ConnUtilsBase {

    private static Logger logger = Logger.getLogger("ConnUtilsBase");

    public static final String PUT = "PUT";
    public static final String DELETE = "DELETE";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String HEAD = "HEAD";

    public int getConnTimeoutSeconds() {
        return 30;
    }

    public String getCharset() {
        return "UTF-8";
    }

    /**
     * The log level rises with duration: under 10000 ms logs at info, and only if info is enabled;
     * 10000 to 59999 ms warns; 60000 ms or more is an error. A 12500 ms call, for example, is
     * logged as a warning.
     */
    protected synchronized void showElapsed(long start, String method,
                                            CharSequence uri) {
        long elapsedMS = System.currentTimeMillis() - start;

        String elapsed = elapsedMS + " ms";
        if (elapsedMS < 10000l) {
            if (logger.isInfo()) {
                logger.info(method + " (" + uri + ") elapsed: " + elapsed);
            }
        } else if (elapsedMS < 60000l) {
            logger.warn(method + " (" + uri + ") elapsed: " + elapsed);
        } else {
            logger.error(method + " (" + uri + ") elapsed: " + elapsed);
        }
    }

    /**
     * Returns the stream unchanged; subclasses can override it to wrap the stream.
     */
    protected InputStream convertInputStream(
            HttpURLConnection urlConnection, InputStream is)
            throws IOException {
        return is;
    }

    /**
     * Uses whatever getCharset returns on the runtime class, so a subclass override changes the
     * decoding.
     */
    public String makeString(InputStream is) throws IOException {
        return makeString(is, getCharset());
    }

    /**
     * A null stream yields null, not an empty string. The stream is read to its end in 4096-char
     * chunks but is not closed here.
     */
    public static String makeString(InputStream is, String charset)
            throws IOException {
        String s;

        if (is == null) {
            s = null;
        } else {
            InputStreamReader r = new InputStreamReader(is, charset);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];

            int n = 0;
            // read returns -1 at the end, which ends the loop; a 0 read appends nothing and the
            // loop reads again.
            while (n >= 0) {
                n = r.read(buffer, 0, buffer.length);
                if (n > 0) {
                    sb.append(buffer, 0, n);
                }
            }

            s = sb.toString();
        }

        return s;
    }

    /**
     * Makes formal out of the informal http headers
     *
     * @param map http headers formatted unformally by the Java http code
     * @return Headers
     */
    protected static Headers makeHeaders(Map<String, List<String>> map) {
        Headers result;

        // A null map gives an empty Headers rather than null.
        if (map == null) {
            result = new Headers(1);
        } else {
            result = new Headers(map.size());

            Set<String> headerNames = map.keySet();
            Iterator<String> headerNameIterator = headerNames.iterator();
            while (headerNameIterator.hasNext()) {
                String headerName = headerNameIterator.next();
                // HttpURLConnection maps its status line under a null key, so that entry is
                // skipped; names with no values are also dropped.
                if (headerName != null) {
                    List<String> headerValues = map.get(headerName);
                    if (headerValues != null && headerValues.size() > 0) {
                        result.add(new Header(headerName, headerValues));
                    }
                }
            }

            if (logger.isDebug()) {
                logger.trace("madeHeaders(" + result + ")");
            }
        }

        return result;
    }

    protected String getUserAgent() {
        return null;
    }

    protected boolean isSSLEnabled() {
        return false;
    }

}
