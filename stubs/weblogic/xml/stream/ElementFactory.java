// Stand-in for the XML event stream API's event factory: own code written from its callers.
package weblogic.xml.stream;

import weblogic.xml.stream.events.CharacterDataEvent;
import weblogic.xml.stream.events.EndElementEvent;
import weblogic.xml.stream.events.StartElementEvent;

/**
 * Builds names, events and attributes as plain objects whose toString gives their markup.
 * Attributes in the schema-instance namespace take the xsi prefix, and namespace declarations are
 * written under xmlns.
 */
public class ElementFactory {
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    public static XMLName createXMLName(String namespaceUri, String localName) {
        return createXMLName(namespaceUri, localName, null);
    }

    public static XMLName createXMLName(String namespaceUri, String localName, String prefix) {
        return new XMLName(namespaceUri, localName, prefix);
    }

    public static XMLEvent createStartElement(XMLName name) {
        return new StartElementEvent(name);
    }

    public static XMLEvent createEndElement(XMLName name) {
        return new EndElementEvent(name);
    }

    /** An attribute of the schema-instance namespace is written with its usual prefix, xsi. */
    public static Attribute createAttribute(String namespaceUri, String localName, String value) {
        return createAttribute(createXMLName(namespaceUri, localName, XSI.equals(namespaceUri) ? "xsi" : null), value);
    }

    public static Attribute createAttribute(XMLName name, String value) {
        return new Attribute(name, value);
    }

    /** A null prefix declares the default namespace. */
    public static Attribute createNamespaceAttribute(String prefix, String namespaceUri) {
        return new Attribute(null == prefix ? createXMLName(null, "xmlns") : createXMLName(null, prefix, "xmlns"), namespaceUri);
    }

    public static XMLEvent createStartDocument() {
        return new XMLEvent(XMLEvent.START_DOCUMENT, null);
    }

    public static XMLEvent createEndDocument() {
        return new XMLEvent(XMLEvent.END_DOCUMENT, null);
    }

    public static XMLEvent createCharacterData(String content) {
        return new CharacterDataEvent(content);
    }
}
