// Stand-in for the XML event stream API's stream factory: own code written from its callers. It
// reads the document with the JDK's StAX parser and hands its events on in order.
package weblogic.xml.stream;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import weblogic.xml.stream.events.StartElementEvent;

public class XMLInputStreamFactory {
    public static XMLInputStreamFactory newInstance() {
        return new XMLInputStreamFactory();
    }

    /**
     * Start and end of document, elements with their attributes and namespace declarations, and
     * text that is not only white space.
     */
    public XMLInputStream newInputStream(Reader reader) throws XMLStreamException {
        List<XMLEvent> events = new ArrayList<>();
        try {
            XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(reader);
            events.add(ElementFactory.createStartDocument());
            while (r.hasNext()) {
                switch (r.next()) {
                case XMLStreamConstants.START_ELEMENT:
                    StartElementEvent start = (StartElementEvent) ElementFactory.createStartElement(name(r));
                    for (int i = 0; i < r.getNamespaceCount(); i++) {
                        start.addNamespace(ElementFactory.createNamespaceAttribute(r.getNamespacePrefix(i), r.getNamespaceURI(i)));
                    }
                    for (int i = 0; i < r.getAttributeCount(); i++) {
                        start.addAttribute(ElementFactory.createAttribute(ElementFactory.createXMLName(
                            r.getAttributeNamespace(i), r.getAttributeLocalName(i), r.getAttributePrefix(i)), r.getAttributeValue(i)));
                    }
                    events.add(start);
                    break;
                case XMLStreamConstants.END_ELEMENT:
                    events.add(ElementFactory.createEndElement(name(r)));
                    break;
                case XMLStreamConstants.CHARACTERS:
                case XMLStreamConstants.CDATA:
                    if (!r.isWhiteSpace()) {
                        events.add(ElementFactory.createCharacterData(r.getText()));
                    }
                    break;
                // Comments, processing instructions and white-space-only text are dropped here,
                // while WebLogic's stream hands them on as events of their own.
                default:
                }
            }
            events.add(ElementFactory.createEndDocument());
        }
        catch (javax.xml.stream.XMLStreamException e) {
            throw new XMLStreamException(e);
        }
        Iterator<XMLEvent> it = events.iterator();
        return new XMLInputStream() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public XMLEvent next() {
                return it.hasNext() ? it.next() : null;
            }

            public void close() {
            }
        };
    }

    private static XMLName name(XMLStreamReader r) {
        return ElementFactory.createXMLName(r.getNamespaceURI(), r.getLocalName(), r.getPrefix());
    }
}
