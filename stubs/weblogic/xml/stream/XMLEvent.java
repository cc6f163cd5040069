// Stand-in for the XML event stream API's event: own code written from its callers. The types are
// distinct bits, so that a set of them can be given as a mask.
package weblogic.xml.stream;

public class XMLEvent {
    public static final int START_DOCUMENT = 1;
    public static final int END_DOCUMENT = 2;
    public static final int START_ELEMENT = 4;
    public static final int END_ELEMENT = 8;
    public static final int CHARACTER_DATA = 16;

    private final int type;
    private final XMLName name;

    protected XMLEvent(int type, XMLName name) {
        this.type = type;
        this.name = name;
    }

    public int getType() {
        return type;
    }

    /** The element's name; null for events that have none. */
    public XMLName getName() {
        return name;
    }

    /** The event's markup; a document's start and end have none. */
    public String toString() {
        return "";
    }

    protected static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
