/*
 * Abstracts one HTTP exchange: request code sets the method, headers and fixed body length, writes
 * the body, then reads the status, the headers and the response or error stream. UrlHttpConnection
 * backs it with HttpURLConnection.
 */
package net.jalvovia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.util.List;

public interface HttpConnection {
    void disconnect();

    void setFixedLengthMode(int len);

    void setMethod(String method)
            throws ProtocolException;

    void setHeader(String key, String value);

    List getHeaders();

    int getResponseCode()
            throws IOException;

    OutputStream getOutputStream()
            throws IOException;

    InputStream getInputStream()
            throws IOException;

    InputStream getErrorStream();
}
