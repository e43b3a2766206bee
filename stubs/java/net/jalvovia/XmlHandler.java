package net.jalvovia;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for the SOAP library's XML document contract: a message that writes itself and reads
 * the answer.
 */
public interface XmlHandler {
    void parse(XmlPullParser parser) throws IOException, XmlPullParserException;

    void write(XmlSerializer serializer) throws IOException;
}
