package net.jalvovia;

/**
 * Stand-in for the SOAP library's serializer: kxml2's serializer does the work.
 */
public class XmlWriter extends org.kxml2.io.KXmlSerializer {
}
