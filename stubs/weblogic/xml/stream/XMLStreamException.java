// Stand-in for the XML event stream API's exception: own code written from its callers.
package weblogic.xml.stream;

import java.io.IOException;

public class XMLStreamException extends IOException {
    public XMLStreamException(Throwable cause) {
        super(cause);
    }
}
