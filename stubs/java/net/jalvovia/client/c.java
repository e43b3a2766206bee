package net.jalvovia.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jalvovia.XmlHandler;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Stand-in for the SOAP library's HTTP transport (shrunk name): posts the envelope to the URL with
 * its SOAPAction and parses the answer, a fault's too, into it.
 */
public class c extends HttpXmlRequest {

    public c(String url) {
        super(null, url);
    }

    /** calls soapAction with the envelope */
    public void a(String soapAction, XmlHandler envelope) throws IOException, XmlPullParserException {
        execute(soapAction, envelope);
    }

    @Override
    public List execute(String method, XmlHandler handler, List headers) throws IOException, XmlPullParserException {
        byte[] request = serializeRequest(handler, "UTF-8");
        UrlHttpConnection connection = new UrlHttpConnection(proxy, url, timeout);
        try {
            connection.setMethod("POST");
            connection.setHeader("SOAPAction", "\"" + method + "\"");
            connection.setHeader("Content-Type", "text/xml;charset=utf-8");
            connection.setFixedLengthMode(request.length);
            OutputStream out = connection.getOutputStream();
            out.write(request);
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null)
                throw new HttpStatusException("HTTP " + code, code);
            parseResponse(handler, in);
            return connection.getHeaders();
        } finally {
            connection.disconnect();
        }
    }
}
