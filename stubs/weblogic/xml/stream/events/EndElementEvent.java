// Stand-in for the XML event stream API's end element: own code written from its callers.
package weblogic.xml.stream.events;

import weblogic.xml.stream.XMLEvent;
import weblogic.xml.stream.XMLName;

public class EndElementEvent extends XMLEvent {
    public EndElementEvent(XMLName name) {
        super(END_ELEMENT, name);
    }

    public String toString() {
        return "</" + getName() + ">";
    }
}
