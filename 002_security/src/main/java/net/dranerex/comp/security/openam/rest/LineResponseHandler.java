/*
 * Base response handler that accepts only an HTTP 200 with a body, decodes that body line by line
 * into subclass callbacks, then asks the subclass for the result. processLine is called for each
 * line in order and getResult once after that, so a handler instance keeps parse state and serves
 * one response. Any parsing or result failure is reported as a ResponseHandlingException holding
 * the full body received.
 */
package net.dranerex.comp.security.openam.rest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

public abstract class LineResponseHandler<T> implements ResponseHandler<T> {

    @Override
    public T handleResponse(HttpResponse response) throws IOException {
        StatusLine statusLine = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // Any status other than 200, including other 2xx codes, becomes an HttpResponseException.
        // Its message is the reason phrase, followed by a newline and the body when an entity
        // exists.
        if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
            throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase()
                    + (entity == null ? "" : ('\n' + EntityUtils.toString(entity))));
        } else {
            if (entity != null) {
                InputStream inputStream = entity.getContent();
                if (inputStream == null) {
                    throw new ResponseHandlingException("No input stream in response");
                }
                try {
                    String charset = EntityUtils.getContentCharSet(entity);
                    if (charset == null) {
                        // Without a charset in the content type, the body is decoded as
                        // ISO-8859-1.
                        charset = "ISO-8859-1";
                    }

                    // parse the response and keep what was actually received to make debugging easier
                    List<String> responseLines = new ArrayList<String>();
                    RuntimeException processException = null;
                    // the response is processed line by line
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                    try {
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            responseLines.add(line);
                            // stop processing lines after first parsing error - just to keep the whole response body
                            if (processException == null) {
                                try {
                                    processLine(line);
                                } catch (RuntimeException e) {
                                    processException = e; // just remember the exception and stop parsing
                                }
                            }
                        }
                    } finally {
                        reader.close();
                    }
                    // getResult runs only if every line parsed, and its own runtime failure is
                    // wrapped the same way.
                    if (processException == null) {
                        try {
                            return getResult();
                        } catch (RuntimeException e) {
                            processException = e;
                        }
                    }
                    // something went wrong, include the whole response body in the exception
                    StringBuilder sb = new StringBuilder();
                    for (String line : responseLines) {
                        sb.append(line).append('\n');
                    }
                    // The message is every received line, each followed by '\n'; the cause is the
                    // first failure.
                    throw new ResponseHandlingException(sb.toString(), processException);
                } finally {
                    // The stream is closed even when parsing or the wrapping throws; the reader
                    // was already closed above.
                    inputStream.close();
                }
            } else {
                throw new ResponseHandlingException("Missing response entity");
            }
        }
    }

    protected abstract T getResult();

    protected abstract void processLine(String line);
}
