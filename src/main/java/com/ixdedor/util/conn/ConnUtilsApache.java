/*
 * Sends GET, POST, PUT, DELETE and HEAD requests through one lazily built Apache HttpClient and
 * returns the results as responses, header arrays, streams or strings. Each verb method builds its
 * request and copies the caller's headers onto it. It then passes the request to the sign hook and
 * on to execute, which times the call and hands any failure to onError. onError either throws a
 * NetworkException or calls execute again for a timeout-like failure. The client is created under
 * a lock on first use and kept in a field that every call shares until refreshClient replaces it.
 */
package com.ixdedor.util.conn;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;
import com.ixdedor.util.data.LabelValue;
import com.ixdedor.util.exception.HttpException;
import com.ixdedor.util.exception.I2hException;
import com.ixdedor.util.exception.NetworkException;
import com.ixdedor.util.exception.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ConnUtilsApache extends ConnUtilsBase {

    private static Logger logger = Logger.getLogger("ConnUtilsApache");

    /**
     * Built on the first getClient call and shared by every request from this instance;
     * refreshClient swaps in a new one.
     */
    private DefaultHttpClient client;

    /**
     * Set only by getInputStream, to the status of its last response; it stays 0 until that runs,
     * and get, post and the other verbs leave it alone.
     */
    int responseCode;

    /**
     * With this value of 1, a timed-out request is sent at most twice: first with tries 0, then
     * once more with tries 1, after which onError throws TimeoutException.
     */
    public int getMaxRetriesOnTimeout() {
        return 1;
    }

    /**
     * Multiplied by 1000 in getClient to give the socket read timeout, 30000 ms here.
     */
    public int getDataTimeoutSeconds() {
        return 30;
    }

    /**
     * Overrides the UTF-8 of ConnUtilsBase, so getClient sets ISO-8859-1 as the content charset
     * and the inherited makeString decodes response bodies with it.
     */
    public String getCharset() {
        return "ISO-8859-1";
    }

    /**
     * Starts at try count 0, so the full retry budget is available; the other two-argument and
     * three-argument overloads do the same.
     */
    public HttpResponse get(String url, List<LabelValue> headers)
            throws NetworkException {
        return get(url, headers, 0);
    }

    /**
     * tries counts the attempts already made and is compared against getMaxRetriesOnTimeout in
     * onError, so a caller passing 1 gets no retry with the default limit.
     */
    public HttpResponse get(String url, List<LabelValue> headers, int tries)
            throws NetworkException {

        HttpGet request = new HttpGet(url);
        addHeadersAndSign(headers, request);

        return execute(tries, request);
    }

    public HttpResponse post(String url, String data, List<LabelValue> headers)
            throws NetworkException {
        return post(url, data, headers, 0);
    }

    public HttpResponse post(String url, String data, List<LabelValue> headers,
                             int tries) throws NetworkException {
        try {
            HttpPost request = new HttpPost(url);
            addHeadersAndSign(headers, request);

            // Building this entity is the only step here that declares
            // UnsupportedEncodingException, which is logged and rethrown as a NetworkException.
            request.setEntity(new StringEntity(data));
            return execute(tries, request);
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            throw new NetworkException(e);
        }
    }

    public HttpResponse put(String url, String data, List<LabelValue> headers)
            throws NetworkException {
        return put(url, data, headers, 0);
    }

    public HttpResponse put(String url, String data, List<LabelValue> headers,
                            int tries) throws NetworkException {
        try {
            HttpPut request = new HttpPut(url);
            addHeadersAndSign(headers, request);

            request.setEntity(new StringEntity(data));
            return execute(tries, request);
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage(), e);
            throw new NetworkException(e);
        }
    }

    public HttpResponse delete(String url, List<LabelValue> headers)
            throws NetworkException {
        return delete(url, headers, 0);
    }

    public HttpResponse delete(String url, List<LabelValue> headers, int tries)
            throws NetworkException {
        HttpDelete request = new HttpDelete(url);
        addHeadersAndSign(headers, request);

        return execute(tries, request);
    }

    /**
     * Always starts at try 0 and returns only the response headers; the response object itself is
     * not handed back.
     */
    public org.apache.http.Header[] head(String url, List<LabelValue> headers)
            throws NetworkException {
        HttpHead request = new HttpHead(url);
        addHeadersAndSign(headers, request);

        HttpResponse res = execute(0, request);
        return res.getAllHeaders();
    }

    /**
     * Empty hook run on every request after the caller's headers are set, so an override sees them
     * all and can add or replace headers before sending.
     */
    protected void sign(HttpUriRequest request) throws NetworkException {

    }

    /**
     * setHeader replaces any header of the same name, so if the list holds two entries with the
     * same label, only the later one is sent. A null or empty list adds nothing, but sign still
     * runs.
     */
    private void addHeadersAndSign(List<LabelValue> headers,
                                   HttpUriRequest request) throws NetworkException {
        if (headers != null && headers.size() > 0) {
            for (int i = 0; i < headers.size(); i++) {
                request.setHeader(createHeader(headers.get(i)));
            }
        }

        sign(request);
    }

    /**
     * Any exception from the client, checked or not, is routed to onError, which either throws or
     * returns the response of a repeated call.
     */
    protected HttpResponse execute(int tries, HttpUriRequest request)
            throws NetworkException {

        HttpResponse response = null;
        // A retry calls execute afresh, so its timing starts over, and a TimeoutException receives
        // the start time of the last attempt only.
        long start = System.currentTimeMillis();
        try {
            response = getClient().execute(request);
            // Only successful attempts are timed and logged; a failed one goes straight to the
            // catch.
            showElapsed(start, request);
        } catch (Exception e) {
            response = onError(e, tries, start, request);
        }

        return response;
    }

    private void showElapsed(long start, HttpUriRequest request) {
        showElapsed(start, request.getMethod(), request.getURI().toString());
    }

    /**
     * A SocketTimeoutException, or any exception whose message contains "unreachable", is retried:
     * with tries 0 and the default limit of 1, execute runs again with tries 1, and a second such
     * failure throws TimeoutException. UnknownHostException and every other failure become a
     * NetworkException at once. Each failure is logged before the decision.
     */
    protected HttpResponse onError(Exception e, int tries, long start,
                                   HttpUriRequest request) throws NetworkException {
        logger.error(e.getMessage(), e);
        if (e instanceof UnknownHostException) {
            throw new NetworkException(e);
        } else if (e instanceof SocketTimeoutException
                || (e.getMessage() != null && e.getMessage().contains(
                "unreachable"))) {
            if (tries >= getMaxRetriesOnTimeout()) {
                throw new TimeoutException(start, e);
            }

            if (logger.isDebug()) {
                logger.debug("trying the same call again: ("
                        + request.getMethod() + ") " + request.getURI());
            }

            return execute(tries + 1, request);
        }

        throw new NetworkException(e);
    }

    /**
     * Null headers are treated as none by addHeadersAndSign.
     */
    public InputStream getInputStream(String url) throws NetworkException {
        return getInputStream(url, null);
    }

    public InputStream getInputStream(String url, List<LabelValue> headers)
            throws NetworkException {
        try {
            if (logger.isDebug()) {
                logger.debug("url(" + url + ") headers(" + headers + ")");
            }

            // Goes through get at try 0, so a timeout is retried once with the default limit.
            HttpResponse res = get(url, headers);

            responseCode = res.getStatusLine().getStatusCode();

            // Any status other than 200 is an error here, including other 2xx codes such as 204.
            if (responseCode != 200) {
                // Consuming the body lets the connection go back to the pool before the
                // HttpException is thrown.
                if (res.getEntity() != null) {
                    res.getEntity().consumeContent();
                }
                throw new HttpException(res.getStatusLine().getReasonPhrase(),
                        res.getStatusLine().getStatusCode());
            }

            // The caller owns this stream and must read or close it to free the connection.
            return res.getEntity().getContent();
        } catch (IOException e) {
            logger.warn(e);
            throw new NetworkException(e.getMessage(), e);
        }
    }

    public String getString(CharSequence url) throws I2hException {
        return getString(url, null);
    }

    /**
     * Any failure, a NetworkException from getInputStream included, is logged and wrapped in a new
     * NetworkException, so the cause chain gains one level.
     */
    public String getString(CharSequence url, List<LabelValue> headers)
            throws NetworkException {

        try {
            InputStream is = getInputStream(url.toString(), headers);

            // Decodes with getCharset(), ISO-8859-1 here, whatever charset the response declares.
            return makeString(is);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new NetworkException(e);
        }

    }

    /**
     * Returns null instead of throwing when the body can't be read or decoded, for example when
     * the response has no entity.
     */
    public String getString(HttpResponse res) {
        String s = null;
        try {
            InputStream is = res.getEntity().getContent();
            s = makeString(is);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return s;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Null keeps the client's default user agent; getClient sets http.useragent only for a
     * non-null value.
     */
    protected String getUserAgent() {
        return null;
    }

    /**
     * Wraps a LabelValue as a header that reads the label and value on each call rather than
     * copying them; getElements always yields an empty array, so nothing parses into header
     * elements.
     */
    protected org.apache.http.Header createHeader(final LabelValue header) {
        return new org.apache.http.Header() {

            @Override
            public String getName() {
                return header.getLabel();
            }

            @Override
            public String getValue() {
                return header.getValue();
            }

            @Override
            public HeaderElement[] getElements() throws ParseException {
                return new HeaderElement[]{};
            }
        };
    }

    /**
     * Clearing the field first forces getClient to build a new client, which picks up the current
     * values of the overridable timeout, charset, SSL and user-agent getters.
     */
    protected void refreshClient() {
        DefaultHttpClient old = client;
        client = null;
        client = getClient();
        if (old != null) {
            // Only idle connections are closed: a request still running on the old client keeps its own.
            old.getConnectionManager().closeIdleConnections(0, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single client.
     */
    protected synchronized DefaultHttpClient getClient() {
        if (client == null) {
            if (logger.isDebug()) {
                Printer.printStack("creating DefaultHttpClient");
            }

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, getCharset());
            HttpProtocolParams.setUseExpectContinue(params, true);
            // The connect timeout comes from ConnUtilsBase: 30 s times 1000 gives 30000 ms; the
            // read timeout below is also 30000 ms.
            HttpConnectionParams.setConnectionTimeout(params,
                    getConnTimeoutSeconds() * 1000);
            HttpConnectionParams.setSoTimeout(params, getDataTimeoutSeconds()
                    * 1000);

            SchemeRegistry registry = new SchemeRegistry();
            // Plain http on port 80 is always registered; https on 443 is registered only when
            // isSSLEnabled returns true and getSSLFactory gives a factory, so with the defaults
            // here an https URL has no scheme to use.
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            if (isSSLEnabled()) {
                if (logger.isDebug()) {
                    logger.debug("registering ssl factory...");
                }

                SSLSocketFactory factory = getSSLFactory();
                if (factory != null) {
                    registry.register(new Scheme("https", factory, 443));
                } else {
                    logger.warn("couldn't register ssl socket factory");
                }
            }

            // A thread-safe pooled manager lets several threads send requests through the one
            // shared client.
            ClientConnectionManager connman = new ThreadSafeClientConnManager(
                    params, registry);
            client = createClient(connman, params);

            String ua = getUserAgent();
            if (ua != null) {
                client.getParams().setParameter("http.useragent", ua);
            }
        }
        return client;
    }

    /**
     * Hook for subclasses to supply their own client over the same manager and parameters.
     */
    protected DefaultHttpClient createClient(
            ClientConnectionManager connman, HttpParams params) {
        return new DefaultHttpClient(connman, params);
    }

    protected boolean isSSLEnabled() {
        return false;
    }

    protected SSLSocketFactory getSSLFactory() {
        return null;
    }
}
