// Stand-in for the XML event stream API's input stream: own code written from its callers.
package weblogic.xml.stream;

public interface XMLInputStream {
    boolean hasNext() throws XMLStreamException;

    XMLEvent next() throws XMLStreamException;

    void close() throws XMLStreamException;
}
