// Stand-in for the XML event stream API's qualified name: own code written from its callers.
package weblogic.xml.stream;

public class XMLName {
    private final String namespaceUri;
    private final String localName;
    private final String prefix;

    XMLName(String namespaceUri, String localName, String prefix) {
        this.namespaceUri = namespaceUri;
        this.localName = localName;
        this.prefix = prefix;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getPrefix() {
        return prefix;
    }

    /** The name as written in markup, with its prefix when it has one. */
    public String toString() {
        return null == prefix || 0 == prefix.length() ? localName : prefix + ":" + localName;
    }
}
