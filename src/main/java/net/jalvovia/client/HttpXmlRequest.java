/*
 * Base for XML-over-HTTP requests. Subclasses implement execute to send a request and return a
 * List. They use serializeRequest to build the body from an XmlHandler and parseResponse to hand
 * the reply back to that handler. Proxy, url, timeout, post, userAgent and cookie are kept here
 * for subclasses to apply.
 */
package net.jalvovia.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.List;

import net.jalvovia.XmlHandler;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

abstract public class HttpXmlRequest {

    public boolean post;
    public String userAgent;
    public String cookie;

    protected int timeout = 20000;
    private String prefix = "";
    /**
     * Initial capacity of the body buffer, 262144 bytes; the buffer grows if the XML is larger.
     */
    private int bufferSize = 0x40000;
    protected Proxy proxy;
    protected String url;
    /**
     * Initializes the client.
     *
     * @param proxy  the proxy to connect through, or null.
     * @param url    the url of server.
     */
    public HttpXmlRequest(Proxy proxy, String url) {
        this.proxy = proxy;
        this.url = url;
    }

    public abstract List execute(String method,XmlHandler handler,List headers)
            throws IOException,XmlPullParserException;

    protected void parseResponse(XmlHandler handler, InputStream stream)
            throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        // Namespace processing is on, so the handler sees namespace URIs and local names; a null
        // encoding lets the parser detect it from the stream.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
        parser.setInput(stream, null);
        handler.parse(parser);
        // The stream is closed only after the handler has finished parsing.
        stream.close();
    }
    /*执行HTTP请求,及结果按XML解析
     */
    public void execute(String method,XmlHandler handler)
            throws IOException,XmlPullParserException{
        // Sends no extra headers and discards the list that the full execute returns.
        execute(method,handler,null);
    }

    protected byte[] serializeRequest(XmlHandler handler, String encoding)
            throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(this.bufferSize);
        buffer.write(this.prefix.getBytes());
        XmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(buffer, encoding);
        handler.write(serializer);
        serializer.flush();
        // Ends the body with CR LF after the serialized XML.
        buffer.write(13);
        buffer.write(10);
        buffer.flush();
        return buffer.toByteArray();
    }
}
