/*
 * Executes an HTTP request and hands the response to a handler, returning the handler's result or
 * throwing IOException.
 */
package net.dranerex.comp.security.openam.rest;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

public interface HttpClientRequestProcessor {
    public <T> T processRequest(HttpRequestBase request, ResponseHandler<T> responseHandler) throws IOException;
}
