package b.a.a;

import java.io.IOException;

import net.jalvovia.XmlHandler;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for the SOAP library's envelope (shrunk name): writes the request body b_3 as a
 * SOAP 1.1 (version 110) or 1.2 envelope, reads the answer into a, and a() gives the response or
 * throws the fault. p marks a .NET service, whose parameters are namespace-qualified and untyped.
 */
public class j implements XmlHandler {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;
    public Object b_3;
    public Object a;
    public boolean p;
    private String fault;

    public j(int version) {
        this.version = version;
    }

    private String env() {
        return version >= 120 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
    }

    /** the response, or the fault as an exception */
    public Object a() throws IOException {
        if (fault != null)
            throw new IOException(fault);
        return a;
    }

    @Override
    public void write(XmlSerializer s) throws IOException {
        h body = (h) b_3;
        s.setPrefix("soap", env());
        s.setPrefix("xsi", XSI);
        s.setPrefix("xsd", XSD);
        s.setPrefix("", body.namespace);
        s.startTag(env(), "Envelope");
        s.startTag(env(), "Body");
        s.startTag(body.namespace, body.name);
        for (g prop : body.properties) {
            s.startTag(p ? body.namespace : "", prop.name);
            if (!p)
                s.attribute(XSI, "type", "xsd:" + (prop.type == g.c ? "int" : prop.type == g.e ? "boolean" : "string"));
            if (prop.value != null)
                s.text(prop.value.toString());
            s.endTag(p ? body.namespace : "", prop.name);
        }
        s.endTag(body.namespace, body.name);
        s.endTag(env(), "Body");
        s.endTag(env(), "Envelope");
    }

    @Override
    public void parse(XmlPullParser x) throws IOException, XmlPullParserException {
        x.nextTag();
        while (x.nextTag() == XmlPullParser.START_TAG && !x.getName().equals("Body"))
            skip(x);
        if (x.nextTag() != XmlPullParser.START_TAG)
            return;
        h answer = new h(x.getNamespace(), x.getName());
        Object read = read(x, answer);
        if (answer.name.equals("Fault")) {
            String reason = null;
            for (g prop : answer.properties)
                if (prop.name.equals("faultstring") || prop.name.equals("Reason"))
                    reason = String.valueOf(prop.value);
            fault = reason == null ? "SOAP fault" : reason;
        } else {
            a = read instanceof h ? read : answer;
        }
    }

    /** reads the element the parser stands on: its text, or an h of its children */
    private static Object read(XmlPullParser x, h into) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        boolean nested = false;
        for (int t = x.next(); t != XmlPullParser.END_TAG; t = x.next()) {
            if (t == XmlPullParser.TEXT) {
                text.append(x.getText());
            } else if (t == XmlPullParser.START_TAG) {
                g prop = new g();
                prop.a(x.getName());
                prop.a(read(x, new h(x.getNamespace(), x.getName())));
                into.a(prop);
                nested = true;
            }
        }
        return nested ? into : text.toString();
    }

    private static void skip(XmlPullParser x) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int t = x.next();
            if (t == XmlPullParser.START_TAG) depth++;
            else if (t == XmlPullParser.END_TAG) depth--;
        }
    }
}
