// Stand-in for the XML event stream API's start element: own code written from its callers.
package weblogic.xml.stream.events;

import java.util.ArrayList;
import java.util.List;

import weblogic.xml.stream.Attribute;
import weblogic.xml.stream.XMLEvent;
import weblogic.xml.stream.XMLName;

/**
 * Keeps namespace declarations and attributes in the order they were added, and writes the
 * declarations first inside the start tag. getAttributeValue matches only the local name and
 * ignores the namespace.
 */
public class StartElementEvent extends XMLEvent {
    private final List<Attribute> attributes = new ArrayList<>();
    private final List<Attribute> namespaces = new ArrayList<>();

    public StartElementEvent(XMLName name) {
        super(START_ELEMENT, name);
    }

    public void addAttribute(Attribute attribute) {
        attributes.add(attribute);
    }

    public void addNamespace(Attribute namespace) {
        namespaces.add(namespace);
    }

    public List<Attribute> getAttributes() {
        return attributes;
    }

    public List<Attribute> getNamespaces() {
        return namespaces;
    }

    /** The value of the attribute with this local name, or null. */
    public String getAttributeValue(String localName) {
        for (Attribute a : attributes) {
            if (a.getName().getLocalName().equals(localName)) {
                return a.getValue();
            }
        }
        return null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("<").append(getName());
        namespaces.forEach(sb::append);
        attributes.forEach(sb::append);
        return sb.append('>').toString();
    }
}
