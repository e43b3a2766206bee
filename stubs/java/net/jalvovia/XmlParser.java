package net.jalvovia;

/**
 * Stand-in for the SOAP library's pull parser: kxml2's parser does the work.
 */
public class XmlParser extends org.kxml2.io.KXmlParser {
}
