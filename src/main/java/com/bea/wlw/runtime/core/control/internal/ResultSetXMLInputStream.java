/*
 * Turns a JDBC result set into a lazily filled stream of XML events. It first queues a start
 * document and a rowset element carrying namespace declarations and an optional schema location.
 * Then, for each row, it queues a row element wrapping one element per column, holding text from
 * TypeMapper or an xsi:nil attribute when the value is null. Events wait in a ring-buffer queue,
 * and hasNext reads another row through the root stream only when that queue is empty. Sub streams
 * share the root's result set and get each event the root queues from their creation until their
 * first open element closes.
 */
package com.bea.wlw.runtime.core.control.internal;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaProperty;
import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SchemaTypeSystem;

import weblogic.jdbc.rowset.TypeMapper;
import weblogic.jdbc.rowset.WLRowSetMetaData;
import weblogic.xml.stream.ElementFactory;
import weblogic.xml.stream.ReferenceResolver;
import weblogic.xml.stream.XMLEvent;
import weblogic.xml.stream.XMLInputStream;
import weblogic.xml.stream.XMLName;
import weblogic.xml.stream.XMLStreamException;
import weblogic.xml.stream.events.EndElementEvent;
import weblogic.xml.stream.events.StartElementEvent;

public class ResultSetXMLInputStream
            implements XMLInputStream {

    /**
     * Start, nil start and end events of one element, with the column's SQL type.
     */
    private static class ElementPair {
        /**
         * Plain start event, reused for every row whose column value is not null.
         */
        StartElementEvent start;
        /**
         * Same name plus xsi:nil="true"; queued for null column values so the element stays empty.
         */
        StartElementEvent startNull;
        EndElementEvent end;
        /**
         * SQL type from the result set metadata, passed to TypeMapper to format values; 0 for the
         * row and rowset elements, where it is never read.
         */
        int type;

        ElementPair(String targetNamespace, String tag, int type) {
            XMLName name = ElementFactory.createXMLName(targetNamespace, tag);

            this.start = (StartElementEvent) ElementFactory.createStartElement(name);
            this.startNull = (StartElementEvent) ElementFactory.createStartElement(name);
            this.startNull
                .addAttribute(ElementFactory
                    .createAttribute("http://www.w3.org/2001/XMLSchema-instance", "nil",
                                                "true"));

            this.end = (EndElementEvent) ElementFactory.createEndElement(name);
            this.type = type;
        }
    }

    /**
     * Sub streams registered on the root; null until the first one is created, and only the root's
     * list is used.
     */
    ArrayList _streams = null;
    _ArrayFifo _queue;
    /**
     * The stream that owns the result set; a stream set up by init is its own root.
     */
    ResultSetXMLInputStream _root;
    /**
     * Cleared once as many end tags as start tags have been queued, or by close; add drops every
     * event after that.
     */
    boolean _open = true;
    int _startTags = 0;
    int _endTags = 0;
    ElementPair _resultsetEvents;
    /**
     * Null in sub streams and after close; populateNextRow treats null as no more rows.
     */
    ResultSet _rs;
    /**
     * Index 0 is the row element and index i the element for result set column i, matching JDBC's
     * 1-based column numbers.
     */
    ElementPair[] _colElements;

    public ResultSetXMLInputStream(ResultSet rs)
            throws XMLStreamException {
        this(rs, null, null, null, null);
    }

    public ResultSetXMLInputStream(ResultSet rs, String rowName, String rowsetName,
            String targetNamespace, String schemaLocation)
            throws XMLStreamException {
        if(null == rowName || 0 == rowName.length()) {
            rowName = "Row";
        }
        // With no row name the row element is "Row" and the rowset "RowSet"; a row name "item"
        // gives "itemset", and "Item" gives "ItemSet".
        if(null == rowsetName || 0 == rowsetName.length()) {
            rowsetName = rowName + (Character.isUpperCase(rowName.charAt(0)) ? "Set" : "set");
        }
        if(null == targetNamespace) {
            targetNamespace = "http://www.openuri.org";
        }
        // An empty namespace is kept as is, giving a location such as "/RowSet.xsd" and no default
        // namespace declaration in init.
        if(null == schemaLocation) {
            schemaLocation = targetNamespace + "/" + rowsetName + ".xsd";
        }

        try {
            init(rs, rs.getMetaData(), targetNamespace, schemaLocation, rowsetName, rowName);
        }
        catch(SQLException x) {
            // SQL failures while reading metadata surface as XMLStreamException, the only checked
            // exception the constructor declares.
            throw new XMLStreamException(x);
        }
    }

    /**
     * Takes the namespace, schema location and element names from the rowset metadata.
     */
    public ResultSetXMLInputStream(ResultSet rs, WLRowSetMetaData rowsetMetaData)
            throws XMLStreamException {
        try {
            init(rs, rs.getMetaData(), rowsetMetaData.getDefaultNamespace(), rowsetMetaData
                .getXMLSchemaLocation(), rowsetMetaData.getRowSetName(),
                        rowsetMetaData.getRowName());
        }
        catch(SQLException x) {
            throw new XMLStreamException(x);
        }
    }

    /**
     * Takes the rowset element name and namespace from the document type and the row
     * element name from its first element property, "Row" if there is none.
     */
    public ResultSetXMLInputStream(ResultSet rs, SchemaType docType)
            throws XMLStreamException {
        try {
            String rowName;
            String rowsetName;
            // Stays null, so init adds no xsi:schemaLocation attribute for streams built from a
            // schema type.
            String schemaLocation = null;
            SchemaType rowSetSchemaType;

            SchemaTypeSystem sts = docType.getTypeSystem();

            QName rowSetElementQName = docType.getDocumentElementName();
            rowsetName = rowSetElementQName.getLocalPart();
            String targetNamespace = rowSetElementQName.getNamespaceURI();

            rowSetSchemaType = sts.findElement(rowSetElementQName).getType();

            SchemaProperty[] aSP = rowSetSchemaType.getElementProperties();

            rowName =
                    (null == aSP || 0 >= aSP.length ? "Row" : aSP[0].getName().getLocalPart());

            init(rs, rs.getMetaData(), targetNamespace, schemaLocation, rowsetName, rowName);
        }
        catch(Exception x) {
            // Every failure, checked or not, including those from the schema lookups above, is
            // wrapped in XMLStreamException.
            throw new XMLStreamException(x);
        }
    }

    protected void init(ResultSet rs, ResultSetMetaData metaData,
                                                String targetNamespace,
                                                String schemaLocation,
                                                String rowsetName,
                                                String rowName)
                                                throws XMLStreamException {
        try {
            int count = metaData.getColumnCount();
            _root = this;
            _rs = rs;
            // Room for one full row: up to three events per column (start, text, end) plus the
            // row's start and end. For example, 4 columns give 15 slots for at most 14 events;
            // larger bursts make the ring double.
            _queue = new _ArrayFifo((count + 1) * 3);
            _colElements = new ElementPair[count + 1];
            _colElements[0] = new ElementPair(targetNamespace, rowName, 0);
            for(int i = 1; i <= count; ++i) {
                _colElements[i] = new ElementPair(targetNamespace, 
                                                metaData.getColumnName(i),
                                                metaData.getColumnType(i));
                
                
            }
            _resultsetEvents = new ElementPair(targetNamespace, rowsetName, 0);

            // A non-empty namespace is declared as the default on the rowset element, so the row
            // and column names created with it need no prefix.
            if(null != targetNamespace && 0 < targetNamespace.length()) {
                _resultsetEvents.start.addNamespace(ElementFactory
                    .createNamespaceAttribute(null, targetNamespace));
            }

            // The xsi prefix is always declared, since column elements may carry xsi:nil and the
            // rowset element xsi:schemaLocation.
            _resultsetEvents.start.addNamespace(ElementFactory.createNamespaceAttribute("xsi",
                                                             "http://www.w3.org/2001/XMLSchema-instance"));

            if(null != schemaLocation && 0 < schemaLocation.length()) {
                _resultsetEvents.start.addAttribute(ElementFactory
                    .createAttribute(ElementFactory
                        .createXMLName("http://www.w3.org/2001/XMLSchema-instance",
                                                        "schemaLocation","xsi"),
                                                        schemaLocation));
            }
            // Only the document start and the rowset start are queued here; rows are read later,
            // one at a time, by populateNextRow.
            addEvent(ElementFactory.createStartDocument());
            addEvent(_resultsetEvents.start);
        }
        catch(SQLException x) {
            throw new XMLStreamException(x);
        }
    }

    /**
     * Creates a sub stream sharing the root stream's result set. It receives the root's events
     * from now on, until its first element ends.
     */
    protected ResultSetXMLInputStream(ResultSetXMLInputStream parent) {
        // A sub stream gets no result set or column elements of its own; it relies on the root to
        // read rows and push events.
        _root = parent._root;
        // Default capacity of 32; it grows as needed, since the root may push several rows before
        // this stream is read.
        _queue = new _ArrayFifo();
        if(null == _root._streams) {
            _root._streams = new ArrayList();
        }
        _root._streams.add(this);
    }

    public XMLEvent next()
            throws XMLStreamException {
        // Returns null rather than throwing once the stream is exhausted.
        if(hasNext()) {
            return _queue.removeFirst();
        }
        return null;
    }

    public boolean hasNext()
            throws XMLStreamException {
        if(!_queue.isEmpty()) return true;

        // Reading one more row through the root also pushes its events to the root's own queue and
        // to every registered sub stream. Even when only a sub stream is read, events pile up in
        // an open root's queue.
        _root.populateNextRow();

        return (!_queue.isEmpty());

    }

    public void skip()
            throws XMLStreamException {
        next();
    }

    public XMLEvent peek()
            throws XMLStreamException {
        if(hasNext()) {
            return _queue.getFirst();
        }
        return null;
    }

    /**
     * Discards events until the current element is closed or an END_DOCUMENT
     * event is reached.
     */
    public void skipElement()
            throws XMLStreamException {

        // A leading END_ELEMENT drops the count to -1 and ends at once. For start A, start B, end
        // B, end A the count goes 1, 2, 1, 0, and the skip stops after removing end A.
        int tagCount = 0;
        while(hasNext()) {
            XMLEvent e = _queue.removeFirst();
            switch(e.getType()) {
            case XMLEvent.START_ELEMENT:
                ++tagCount;
                break;
            case XMLEvent.END_ELEMENT:
                if(--tagCount <= 0) return;
                break;
            case XMLEvent.END_DOCUMENT:
                return;
            default:
            }
        }
    }

    /**
     * Discards events until the event on the top of the stream matches
     * one of the specified event types.
     * 
     * @return whether there was a match with the event type or not
     */
    public boolean skip(int elementType)
            throws XMLStreamException {
        while(hasNext()) {
            XMLEvent  e  = _queue.getFirst();
            if( null == e ){ return false; }
            // The test treats elementType as a bit mask, so a caller can combine several event
            // types.
            if((e.getType() & elementType) != 0) {
                return true;
            }
            // A matching event stays on top; every non-matching one is removed.
            _queue.removeFirst();
        }
        return false;
    }

    /**
     * Compares namespace URI and local name of both names; 'null' names never match.
     */
    protected boolean matchName(XMLName name1, XMLName name2) {
        if(name1 == null || name2 == null) return false;

        String  uri1  = name1.getNamespaceUri();
        String  uri2  = name2.getNamespaceUri();
        // Two null URIs count as equal, while one null and one non-null never match; local names
        // follow the same rule.
        if(null != uri1 && null != uri2) {
            if( !uri1.equals(uri2) ){ return false; }
        }
        else if( uri1 != uri2 ){ return false; }

        String  n1  = name1.getLocalName();
        String  n2  = name2.getLocalName();
        if(null != n1 && null != n2) {
            return n1.equals(n2);
        }
        return (n1 == n2);

    }

    /**
     * Discards events until a start or end element with the given name is on top.
     */
    public boolean skip(XMLName name)
            throws XMLStreamException {
        while(hasNext()) {
            XMLEvent e = _queue.getFirst();
            switch(e.getType()) {
            case XMLEvent.START_ELEMENT:
            case XMLEvent.END_ELEMENT:
                if(matchName(name, e.getName())) {
                    return true;
                }
            // Falls through so a start or end element with another name is discarded like any
            // other event.
            default:
            }
            _queue.removeFirst();
        }
        return false;
    }

    /**
     * Discards events until an element with the given name and one of the given
     * event types is on top.
     */
    public boolean skip(XMLName name, int elementType)
            throws XMLStreamException {
        // Each pass leaves a name match on top; one of the wrong type is removed and the search
        // continues.
        while(skip(name)) {
            XMLEvent  e  = _queue.getFirst();
            if((e.getType() & elementType) != 0) {
                return true;
            }
            _queue.removeFirst();
        }
        return false;
    }

    public XMLInputStream getSubStream()
            throws XMLStreamException {
        return new ResultSetXMLInputStream(this);
    }

    public void close()
            throws XMLStreamException {
        try {
            // Only the root holds a result set, so closing a sub stream just marks it closed and
            // unregisters it from the root.
            if(null != _rs) {
                _rs.close();
            }
        }
        catch(SQLException x) {
        //ignore
        }
        _rs = null;
        _open = false;
        if(this != _root) {
            _root._streams.remove(this);
        }
    }

    public ReferenceResolver getReferenceResolver() {
        // No reference resolving is supported: this getter returns null and the setter throws.
        return null;
    }

    public void setReferenceResolver(ReferenceResolver resolver) {
        throw new UnsupportedOperationException();
    }

    /**
     * This method returns whether the enclosing tag is still open and further
     * additions make sense.
     */
    public boolean add(XMLEvent e) {
        // A closed stream accepts nothing and reports false, which addEvent uses to drop it from
        // the root's list.
        if(!_open) return _open;

        switch(e.getType()) {
        case XMLEvent.START_ELEMENT:
            ++_startTags;
            break;
        case XMLEvent.END_ELEMENT:
            ++_endTags;
            // The element that started the count has ended. For a sub stream created between rows,
            // the row start counts 1 and the row end closes it.
            if(_startTags <= _endTags) {
                _open = false;
            }
            break;
        case XMLEvent.END_DOCUMENT:
            // END_DOCUMENT falls through to default after closing the stream.
            _open = false;
        default:
        }
        // The event that closes the stream is still queued before false is returned.
        _queue.add(e);
        return _open;
    }

    protected void addEvent(XMLEvent e) {
        // The root queues first, then passes the event to each sub stream, removing any sub stream
        // once its add reports it closed.
        add(e);
        if(null == _streams) return;

        for(Iterator it = _streams.iterator(); it.hasNext();) {
            if(!((ResultSetXMLInputStream) it.next()).add(e)) {
                it.remove();
            }
        }
    }

    protected void populateNextRow()
            throws XMLStreamException {
        try {
            // A null result set, as after close, is handled as if the last row had been read.
            if(null == _rs || !_rs.next()) {
                // _resultsetEvents is cleared so the rowset end tag and the document end are queued
                // only once.
                if(null != _resultsetEvents) { // no more rows, so close the rowset element
                    addEvent(_resultsetEvents.end);
                    addEvent(ElementFactory.createEndDocument());
                    _resultsetEvents = null;
                }
                return;
            }
        }
        catch(SQLException x) {
            throw new XMLStreamException(x);
        }
        // The row and column ElementPair events are shared objects, queued again for every row.
        addEvent(_colElements[0].start);
        for(int i = 1; i < _colElements.length; ++i) {
            Object v = null;
            String s = null;
            try {
                v = _rs.getObject(i);
            }
            catch(SQLException x) {
                throw new XMLStreamException(x);
            }

            // A SQL NULL gives an empty element with xsi:nil, and no character data is queued.
            if(null == v) {
                addEvent(_colElements[i].startNull);
            }
            else {
                addEvent(_colElements[i].start);

                try {
                    // TypeMapper formats the value according to the column's SQL type, taken from
                    // the metadata in init.
                    s = TypeMapper.getXMLValue(_colElements[i].type, v);
                }
                catch(IOException x) {
                    throw new XMLStreamException(x);
                }
                catch(SQLException x) {
                    throw new XMLStreamException(x);
                }
                addEvent(ElementFactory.createCharacterData(s));
            }
            addEvent(_colElements[i].end);
        }
        addEvent(_colElements[0].end);
    }

    /**
     * Ring-buffer queue: start indexes the oldest event, end the next free slot and size the
     * count, so start equals end both when empty and when full.
     */
    static class _ArrayFifo {

        private XMLEvent[]  events;
        private int   size  = 0;
        private int   start = 0;
        private int   end   = 0;

        _ArrayFifo() {
            this(32);
        }

        _ArrayFifo(int cap) {
            events = new XMLEvent[cap];
        }

        boolean isEmpty() {
            return (size == 0);
        }

        int size() {
            return size;
        }

        void add(XMLEvent e) {
            // A full ring doubles, copying the part from start to the array end first, then the
            // wrapped part before end. For example, capacity 4 with start 2 moves old slots 2-3 to
            // 0-1 and 0-1 to 2-3, then sets start to 0 and end to 4.
            if(size == events.length) {
                XMLEvent[] old = events;
                events = new XMLEvent[events.length * 2];

                System.arraycopy(old, start, events, 0, (old.length - start));
                System.arraycopy(old, 0, events, old.length - start, end);
                start = 0;
                end = old.length;
            }
            ++size;
            events[end] = e;
            // Wraps back to slot 0 past the last index.
            end = (end + 1) % events.length;
        }

        XMLEvent removeFirst() {
            // Callers check hasNext or isEmpty before removing.
            assert size > 0;
            --size;

            XMLEvent e = events[start];
            // The slot is cleared so the queue keeps no reference to removed events.
            events[start] = null;
            start = (start + 1) % events.length;

            return e;
        }

        XMLEvent getFirst() {
            assert size > 0;

            return events[start];
        }
    } //class _ArrayFifo
} //class ResultSetXMLInputStream
