/*
 * Implements HttpConnection over java.net.HttpURLConnection. The constructor opens a connection
 * object for the URL, optionally through a proxy, without connecting it, and prepares it for both
 * sending and receiving. The other methods forward to that connection, and getHeaders flattens the
 * response header map into a list.
 */
package net.jalvovia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UrlHttpConnection
        implements HttpConnection {

    private HttpURLConnection connection;

    public UrlHttpConnection(Proxy proxy, String url, int timeout)
            throws IOException {
        if (proxy == null) {
            connection = (HttpURLConnection) new URL(url).openConnection();
        } else {
            connection = (HttpURLConnection) new URL(url).openConnection(proxy);
        }
        // Caching is off and output is enabled so a request body can be written; the same timeout,
        // in milliseconds, applies to connecting and to each read.
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
    }

    @Override
    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void setFixedLengthMode(int len) {
        // Like setMethod and setHeader, this must be called before the connection is made, which
        // getOutputStream, getInputStream or getResponseCode trigger.
        connection.setFixedLengthStreamingMode(len);
    }

    @Override
    public void setMethod(String method)
            throws ProtocolException {
        connection.setRequestMethod(method);
    }

    @Override
    public void setHeader(String attr, String value) {
        connection.setRequestProperty(attr, value);
    }

    @Override
    public List getHeaders() {
        // Each value of a multi-valued header becomes its own HttpHeader, in the map's key order;
        // an absent map yields an empty list.
        List<HttpHeader> headerList = new LinkedList<HttpHeader>();
        Map<String, List<String>> headerMap = this.connection.getHeaderFields();

        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                List<String> values = headerMap.get(key);
                for (int index = 0; index < values.size(); index++) {
                    headerList.add(new HttpHeader(key, values.get(index)));
                }
            }
        }

        return headerList;
    }

    @Override
    public int getResponseCode()
            throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public OutputStream getOutputStream()
            throws IOException {
        return connection.getOutputStream();
    }

    @Override
    public InputStream getInputStream()
            throws IOException {
        return connection.getInputStream();
    }

    @Override
    public InputStream getErrorStream() {
        // Returns null when the server sent no error body.
        return connection.getErrorStream();
    }
}
