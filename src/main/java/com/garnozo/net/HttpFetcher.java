/*
 * Fetches URLs by HTTP GET with Apache HttpClient, on one connection pool that is built lazily and
 * shared by every client this fetcher creates. getConnectionManager registers the http and https
 * schemes and sets protocol params, including the user agent, on first use. createClient wraps
 * that pool. openStream sends the request, maps send failures and non-200 statuses to
 * HttpException subclasses and returns the body stream. readBytes uses openStream to read a capped
 * number of body bytes and always closes the stream.
 */
package com.garnozo.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import com.garnozo.common.Streams;

public final class HttpFetcher {
    private String userAgent;
    private HttpParams params;
    /**
     * Volatile, so the double-checked lazy set-up publishes a fully built manager to other
     * threads.
     */
    private volatile ClientConnectionManager connectionManager;

    private final Object lock = new Object();

    public HttpFetcher(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * The unlocked read is the fast path, and the second check under the lock stops two threads
     * from each building a pool. params is written before the volatile write of connectionManager,
     * so any thread that sees a non-null manager also sees params.
     */
    private ClientConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            synchronized (lock) {
                if (connectionManager == null) {

                    SchemeRegistry schemeRegistry = new SchemeRegistry();
                    schemeRegistry.register(new Scheme("http",
                            PlainSocketFactory.getSocketFactory(), 80));

                    SSLSocketFactory sslSocketFactory = SSLSocketFactory
                            .getSocketFactory();
                    sslSocketFactory.setHostnameVerifier(
                            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                    schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

                    params = new BasicHttpParams();
                    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(params, "UTF-8");
                    HttpProtocolParams.setUserAgent(params, userAgent);

                    connectionManager = new ThreadSafeClientConnManager(params, schemeRegistry);
                }
            }
        }

        return connectionManager;
    }

    /**
     * Sends a GET request and returns the response body stream, or null if the
     * response has no body. HTTP errors are thrown unchecked as {@link HttpException}s.
     */
    @SneakyThrows
    public final InputStream openStream(String url, HttpClient httpClient) {
        // A null client is replaced by a fresh one that shares this fetcher's pool and params.
        if (httpClient == null) {
            httpClient = createClient();
        }
        final HttpGet get = new HttpGet(url);
        HttpResponse response;
        try {
            response = httpClient.execute(get);
        } catch (IOException e) {
            // Not declared by the method; @SneakyThrows lets this checked exception pass out of
            // it.
            throw new RequestException("Error sending HTTP request", e);
        }

        StatusLine statusLine = response.getStatusLine();
        // Any status but 200 is treated as an error, including other 2xx codes such as 204.
        if (statusLine.getStatusCode() != 200) {
            // The error body is read off, so the pooled connection goes back to the manager.
            EntityUtils.consumeQuietly(response.getEntity());
            throw new HttpStatusException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
        }

        InputStream inputStream = null;
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                inputStream = entity.getContent();
            } catch (IOException e) {
                throw new HttpException("Error receiving HTTP response", e);
            }
        }

        // The caller owns the stream and must close it so the connection is released. The result
        // is null when the response carried no entity.
        return inputStream;
    }

    public final DefaultHttpClient createClient() {
        ClientConnectionManager connectionManager = getConnectionManager();
        // The manager's params, user agent included, are the client's too.
        return new DefaultHttpClient(connectionManager, params);
    }

    /**
     * Reads at most maxLen bytes of the response body.
     */
    public final byte[] readBytes(String url, int maxLen) throws HttpException {
        InputStream inputStream = this.openStream(url, null);

        try {
            // maxLen only sets the initial buffer size; a negative value makes this constructor
            // throw IllegalArgumentException.
            ByteArrayOutputStream output = new ByteArrayOutputStream(maxLen);
            int b;
            int read = 0;

            // The byte is read before the count is checked. With maxLen 2 and body "abc", the loop
            // writes a and b, then reads c, finds read equal to 2 and stops with two bytes.
            while ((b = inputStream.read()) != -1 && read++ < maxLen) {
                output.write(b);
            }

            return output.toByteArray();
        } catch (IOException e) {
            throw new HttpException("Error reading response body from input stream");
        } finally {
            Streams.closeQuietly(inputStream);
        }
    }
}
