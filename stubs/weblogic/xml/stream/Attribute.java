// Stand-in for the XML event stream API's attribute: own code written from its callers.
package weblogic.xml.stream;

public class Attribute {
    private final XMLName name;
    private final String value;

    Attribute(XMLName name, String value) {
        this.name = name;
        this.value = value;
    }

    public XMLName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return " " + name + "=\"" + XMLEvent.escape(value).replace("\"", "&quot;") + "\"";
    }
}
