/*
 * Runs each request on a freshly built HTTP client with connect and socket timeouts, plus an HTTPS
 * proxy when system properties name one, then closes that client. Failures are logged with the URI
 * stripped of its query and are rethrown unchanged. A 401 response is logged only at debug level.
 */
package net.dranerex.comp.security.openam.rest;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientRequestProcessorImpl implements HttpClientRequestProcessor, Serializable {

    private static final Logger LOG = LoggerFactory.getLogger(RestSsoTokenHolder.class);

    private static final String HTTPS_PROXY_HOST = "https.proxyHost";
    private static final String HTTPS_PROXY_PORT = "https.proxyPort";
    /**
     * Timeouts are in milliseconds and are read on every call, so a setter change applies to the
     * next request.
     */
    private int socketTimeout = 5000;
    private int connectionTimeout = 10000;

    @Override
    public <T> T processRequest(HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException {
        RequestConfig.Builder requestBuilder = RequestConfig.custom();
        requestBuilder.setConnectTimeout(connectionTimeout);
        requestBuilder.setSocketTimeout(socketTimeout);
        HttpClientBuilder httpClientBuilder = HttpClientBuilder.create().setDefaultRequestConfig(requestBuilder.build());
        configureProxy(httpClientBuilder);
        // A new client per call means connections are not reused across requests; the finally
        // block closes it even when execution or handling throws.
        CloseableHttpClient httpclient = httpClientBuilder.build();
        try {
            return httpclient.execute(request, responseHandler);
        } catch (HttpResponseException e) {
            // Log + rethrow
            String msg = String.format("Response code %s for URL '%s', error message '%s'.", e.getStatusCode(),
                    loggableUri(request), e.getMessage());
            if (e.getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                LOG.debug(msg); // processed and translated later
            } else {
                LOG.error(msg);
            }
            // The original exception is rethrown so callers can still read its status code.
            throw e;
        } catch (IOException | RuntimeException e) {
            // Log + rethrow as unknown failure
            LOG.error(loggableUri(request), e);
            throw e;
        } finally {
            httpclient.close();
        }
    }

    private static String loggableUri(HttpRequestBase request) {
        String uri = request.getURI().toString();
        // query parameters may carry the password or the session token
        int queryStart = uri.indexOf('?');
        // For example, .../authenticate?username=a&password=b is logged as .../authenticate.
        return queryStart < 0 ? uri : uri.substring(0, queryStart);
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * A proxy is set only when both system properties are present. A non-numeric port makes
     * Integer.parseInt throw NumberFormatException, which escapes processRequest before any
     * request is sent.
     */
    private void configureProxy(HttpClientBuilder httpClientBuilder) {
        String proxyHost = System.getProperty(HTTPS_PROXY_HOST);
        String proxyPortString = System.getProperty(HTTPS_PROXY_PORT);
        if ((proxyHost != null) && (proxyPortString != null)) {
            int proxyPort = Integer.parseInt(proxyPortString);
            HttpHost proxy = new HttpHost(proxyHost, proxyPort);
            httpClientBuilder.setProxy(proxy);
        }
    }
}
